package com.example.client;

import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PartyMode;
import com.example.block.MiniJukeboxBlock;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientTickEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Mini jukebox playback on the client. Every half second the loaded blocks around the player are
 * scanned for playing mini jukeboxes; each one plays its disc's {@code music_disc.<id>} sound and
 * runs a beat clock at the disc's BPM. Renderers read the clock: {@link #envelope} (loudness, 1 on
 * the beat and decaying), {@link #beat} (beat index), {@link #hype} (the beat of a jukebox within
 * party range, -1 for none) and {@link #ambientDuck} (machine ambience is lowered under music).
 */
public final class ClientJukebox {
    private static final class Playing {
        /**
         * The beat clock starts when this client starts the sound, not when the server started the
         * jukebox.
         */
        final long startMs = System.currentTimeMillis();
        final double bpm;
        final ItemStack disc;
        @Nullable final SimpleSoundInstance sound;

        Playing(double bpm, ItemStack disc, @Nullable SimpleSoundInstance sound) {
            this.bpm = bpm;
            this.disc = disc;
            this.sound = sound;
        }

        double beats(long now) {
            // Elapsed ms times bpm over 60000. For example, 1500 ms at 120 bpm is 3 beats.
            return (now - startMs) * bpm / 60000.0;
        }
    }

    private static final Map<BlockPos, Playing> PLAYING = new HashMap<>();
    private static int scanTick;

    private ClientJukebox() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientJukebox::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(() -> stopAll(c)));
    }

    /** Loudness 0..1 of the music at a playing jukebox: 1 on each beat, decaying until the next. */
    public static float envelope(BlockPos pos) {
        Playing p = PLAYING.get(pos);
        if (p == null) return 0F;
        double phase = p.beats(System.currentTimeMillis()) % 1.0;
        // exp(-4 * phase) is 1 on the beat and about 0.018 just before the next one.
        return (float) Math.exp(-4.0 * phase);
    }

    /** The beat index of a playing jukebox (0 when it isn't playing). */
    public static long beat(BlockPos pos) {
        Playing p = PLAYING.get(pos);
        return p == null ? 0L : (long) Math.floor(p.beats(System.currentTimeMillis()));
    }

    /** The beat envelope of the nearest playing jukebox within party range of {@code pos}, or -1. */
    public static float hype(BlockPos pos) {
        BlockPos best = null;
        // Starting at the squared party range means only jukeboxes within that range, boundary
        // included, can win. On equal distances the later one in map order wins.
        double bestD = (double) ArcadeEconomy.PARTY_RANGE * ArcadeEconomy.PARTY_RANGE;
        for (BlockPos p : PLAYING.keySet()) {
            double d = p.distSqr(pos);
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        return best == null ? -1F : envelope(best);
    }

    /** Gain for the machines' ambient loops: lowered while a jukebox plays within hearing range. */
    public static float ambientDuck() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || PLAYING.isEmpty()) return 1F;
        double r = ArcadeEconomy.JUKEBOX_HEAR_RANGE;
        for (BlockPos p : PLAYING.keySet()) {
            if (p.getCenter().distanceToSqr(mc.player.position()) <= r * r) return ArcadeEconomy.JUKEBOX_AMBIENT_DUCK;
        }
        return 1F;
    }

    private static void tick(Minecraft mc) {
        // With no world or player, every sound is stopped so none outlives the session.
        if (mc.level == null || mc.player == null) {
            if (!PLAYING.isEmpty()) stopAll(mc);
            return;
        }
        // The scan runs on every 10th tick, which is twice a second at 20 ticks per second.
        if (++scanTick % 10 != 0) return;
        Set<BlockPos> found = new HashSet<>();
        PartyMode.scan(mc.level, mc.player.blockPosition(), ArcadeEconomy.JUKEBOX_HEAR_RANGE, 8,
                s -> s.getBlock() instanceof MiniJukeboxBlock && s.getValue(MiniJukeboxBlock.PLAYING),
                (pos, state) -> found.add(pos.immutable()));
        // Jukeboxes that are no longer found have their sound stopped and are forgotten.
        PLAYING.entrySet().removeIf(e -> {
            if (found.contains(e.getKey())) return false;
            if (e.getValue().sound != null) mc.getSoundManager().stop(e.getValue().sound);
            return true;
        });
        for (BlockPos pos : found) {
            Playing was = PLAYING.get(pos);
            // Skipped when the block entity is not playing or still holds the same disc. This
            // keeps the running sound and beat clock from restarting on every scan.
            if (!(mc.level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) || !be.isPlaying()
                    || was != null && ItemStack.isSameItemSameComponents(was.disc, be.disc())) continue;
            // The disc changed, so the old sound is stopped before the new one replaces it.
            if (was != null && was.sound != null) mc.getSoundManager().stop(was.sound);
            ArcadeDiscs.Disc disc = be.hasDisc() ? ArcadeDiscs.of(be.disc()) : null;
            SimpleSoundInstance sound = null;
            SoundEvent event = be.hasDisc() ? song(be.disc()) : null;
            if (event != null) {
                sound = new SimpleSoundInstance(event, SoundSource.RECORDS, ArcadeEconomy.JUKEBOX_GAIN, 1F,
                        RandomSource.create(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                mc.getSoundManager().play(sound);
            }
            // A disc unknown to ArcadeDiscs falls back to the default BPM. A jukebox with no
            // resolvable sound is still tracked, so its beat clock drives the visuals.
            PLAYING.put(pos, new Playing(disc != null ? disc.bpm() : ArcadeEconomy.JUKEBOX_DISC_BPM, be.disc(), sound));
        }
    }

    /** A disc item {@code ns:music_disc_x} plays the sound event {@code ns:music_disc.x}. */
    @Nullable
    private static SoundEvent song(ItemStack disc) {
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(disc.getItem());
        // Items not named music_disc_… get no sound. For example, example:music_disc_foo maps to
        // example:music_disc.foo.
        if (item == null || !item.getPath().startsWith("music_disc_")) return null;
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath(item.getNamespace(),
                "music_disc." + item.getPath().substring("music_disc_".length())));
    }

    private static void stopAll(Minecraft mc) {
        for (Playing p : PLAYING.values()) {
            if (p.sound != null) mc.getSoundManager().stop(p.sound);
        }
        PLAYING.clear();
    }
}
