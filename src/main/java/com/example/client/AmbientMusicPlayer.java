package com.example.client;

import com.example.arcade.AmbientMusic;
import com.example.client.platform.ClientChunkEvents;
import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.client.platform.ClientWorldEvents;
import com.example.client.platform.KeyBindingHelper;
import com.example.network.AmbientNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Plays the ambient tracks of arcade machines near the player as looping
 * sounds. Machines are found by scanning the loaded chunks around the player;
 * only the nearest few in range play, with a volume that falls off with
 * distance, and loops fade in and out instead of cutting.
 */
public final class AmbientMusicPlayer {
    private AmbientMusicPlayer() {
    }

    /** What a scan remembers about one machine found in range. */
    record Candidate(BlockPos pos, String track, Vec3 at) {
    }

    /**
     * Loops now playing or fading, keyed by the machine's primary position as a packed long; a
     * machine never has two loops because every lookup and insert goes through this key.
     */
    private static final Long2ObjectOpenHashMap<Loop> ACTIVE = new Long2ObjectOpenHashMap<>();
    /** Machines the player muted, as sent by the server. */
    private static final LongOpenHashSet MUTED = new LongOpenHashSet();

    /** Machines found near the player, re-scanned every 10 ticks. */
    private static List<Candidate> nearby = List.of();
    /**
     * Client ticks counted only while a world and player exist; the scan cadence, retry cool-downs
     * and loop birth times all read it.
     */
    private static int ticks;
    /** Rescan on the next tick: a loop lost its machine. */
    private static boolean rescan;
    /** Tick before which a loop that failed to play is not started again. */
    private static final Long2IntOpenHashMap RETRY = new Long2IntOpenHashMap();
    /** Blocks above and below the player that are still scanned. */
    private static final int VERTICAL = 6;
    @Nullable
    private static KeyMapping toggleKey;

    /**
     * Must run once on client start, before the first tick; the key starts unbound so the toggle
     * does nothing until the player binds it.
     */
    public static void register() {
        toggleKey = KeyBindingHelper.registerKeyBinding(new KeyMapping(
                "key.minigamesarcade.ambient_toggle", InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(), "key.category.minigamesarcade.arcade"));
        ClientTickEvents.END_CLIENT_TICK.register(AmbientMusicPlayer::tick);
        // Loops hold the level they were made in, so a world change stops them all rather than
        // letting them play on in the new world.
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, level) -> stopAll());
        // Disconnect callbacks may arrive off the client thread, so the clearing is handed to it;
        // the mute list belongs to the server left behind.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(() -> {
                    stopAll();
                    MUTED.clear();
                }));
        ClientChunkEvents.CHUNK_UNLOAD.register(AmbientMusicPlayer::onChunkUnload);
        // The player's per-source opt-outs, and changes as they make them elsewhere.
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.MutedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // A full list replaces the old one, so an empty payload unmutes every machine.
                    MUTED.clear();
                    for (long p : payload.muted()) {
                        MUTED.add(p);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.TogglePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (payload.muted()) {
                        MUTED.add(payload.pos().asLong());
                    } else {
                        MUTED.remove(payload.pos().asLong());
                    }
                }));
    }

    /**
     * One looping voice, faded toward its target gain every tick.
     */
    private static final class Loop extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
        final BlockPos pos;
        final String track;
        final ClientLevel level;
        float gain;
        float target;
        boolean dying;
        int age;
        /**
         * Taken from the shared tick counter at construction; cleanup waits 40 ticks after this
         * before judging whether the engine really plays the sound.
         */
        final int born = ticks;

        Loop(SoundEvent event, SoundSource source, BlockPos pos, String track, Vec3 at,
                ClientLevel level) {
            super(event, source, SoundInstance.createUnseededRandom());
            this.pos = pos;
            this.track = track;
            this.level = level;
            this.looping = true;
            this.delay = 0;
            // No engine attenuation: the distance falloff is done by hand in the target gain, so
            // attenuating here would apply it twice.
            this.attenuation = Attenuation.NONE;
            this.relative = false;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            // Starts silent and fades in from tick; canStartSilent lets the engine accept a sound
            // at volume zero.
            this.volume = 0.0F;
            this.pitch = 1.0F;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public int arcadeKind() {
            return 2;
        }

        @Override
        public BlockPos arcadePos() {
            return pos;
        }

        @Override
        public void tick() {
            age++;
            Minecraft mc = Minecraft.getInstance();
            // The sound outlives a world switch inside the engine, so it stops itself when the
            // level it was made for is no longer current.
            if (mc.level != level) {
                stop();
                return;
            }
            // Rise to the target over 30 ticks, fall over 20; a dying loop
            // stops once it has faded out.
            float full = Math.max(0.05F, ArcadeClientConfig.ambientVolume);
            float t = dying ? 0.0F : target;
            if (gain < t) {
                gain = Math.min(t, gain + full / 30.0F);
            } else if (gain > t) {
                gain = Math.max(t, gain - full / 20.0F);
            }
            volume = gain;
            // A tiny threshold rather than zero guards against the float stepping stopping just
            // above it.
            if (dying && gain <= 1.0e-4F) {
                stop();
            }
        }

        /** Stops the loop from outside the instance. */
        void kill() {
            stop();
        }
    }

    /**
     * Unknown or misspelled category names fall back to the records source.
     */
    private static SoundSource category() {
        for (SoundSource s : SoundSource.values()) {
            if (s.getName().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) {
                return s;
            }
        }
        return SoundSource.RECORDS;
    }

    private static void tick(Minecraft mc) {
        // Drains every queued press; two quick presses in one tick turn it off and on again.
        while (toggleKey != null && toggleKey.consumeClick()) {
            ArcadeClientConfig.ambientMusic = !ArcadeClientConfig.ambientMusic;
            ArcadeClientConfig.save();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(ArcadeClientConfig.ambientMusic
                        ? "minigamesarcade.ambient.all_on" : "minigamesarcade.ambient.all_off"), true);
            }
        }
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // No world: stop and drop everything still playing.
        if (level == null || player == null) {
            if (!ACTIVE.isEmpty()) {
                stopAll();
            }
            return;
        }
        ticks++;
        cleanup(mc, level);
        // Loops are only marked dying so they fade out; cleanup removes them once stopped.
        if (!ArcadeClientConfig.ambientMusic || ArcadeClientConfig.ambientVolume <= 0.0F) {
            for (Loop loop : ACTIVE.values()) {
                loop.dying = true;
            }
            // Forget the scan too.
            nearby = List.of();
            return;
        }
        int range = ArcadeClientConfig.ambientRange;
        // Rescan every 10 ticks, or at once when a loop lost its machine.
        if (rescan || ticks % 10 == 0) {
            rescan = false;
            // Scanning two blocks past the range lets a machine just outside be ready as the
            // player walks toward it.
            nearby = scan(level, player.blockPosition(), range + 2);
        }
        Vec3 ear = player.getEyePosition();
        // The nearest machines win the slots, kept sorted by distance.
        List<Candidate> chosen = new ArrayList<>(ArcadeClientConfig.ambientMaxSources);
        List<Double> dist = new ArrayList<>(ArcadeClientConfig.ambientMaxSources);
        for (Candidate c : nearby) {
            if (MUTED.contains(c.pos.asLong())) {
                continue;
            }
            // Skip machines whose own volume is turned down to nothing.
            if (ArcadeSoundSettings.volume(2, c.pos) <= 0.0F) {
                continue;
            }
            double d = c.at.distanceTo(ear);
            if (d > range) {
                continue;
            }
            int at = 0;
            while (at < dist.size() && dist.get(at) <= d) {
                at++;
            }
            // Insertion sort capped at ambientMaxSources: a candidate past the last slot is
            // dropped, and a new nearer one pushes the farthest out. Ties keep the earlier one
            // first.
            if (at < ArcadeClientConfig.ambientMaxSources) {
                chosen.add(at, c);
                dist.add(at, d);
                if (chosen.size() > ArcadeClientConfig.ambientMaxSources) {
                    chosen.remove(chosen.size() - 1);
                    dist.remove(dist.size() - 1);
                }
            }
            // Never break: candidates arrive in whatever order the scan found
            // them, so the slots have to be taken on distance, not by order.
        }
        // Silence behind open screens other than chat, if configured.
        float duck = 1.0F;
        Screen s = mc.screen;
        if (s != null && !(s instanceof ChatScreen) && ArcadeClientConfig.ambientDuckScreens) {
            duck = 0.0F;
        }
        // While a game's music is playing, machines next to it go silent and
        // the others play quieter.
        BlockPos playing = ClientSkee.playingAt();
        if (playing == null) {
            playing = ClientHoop.playingAt();
        }
        if (playing == null) {
            playing = ClientAirHockey.playingAt();
        }
        if (playing == null) {
            playing = ClientBowling.playingAt();
        }
        SoundManager sounds = mc.getSoundManager();
        LongOpenHashSet keep = new LongOpenHashSet();
        for (int i = 0; i < chosen.size(); i++) {
            Candidate c = chosen.get(i);
            long k = c.pos.asLong();
            // Full volume within 2.5 blocks, then a squared falloff toward the
            // edge of the range.
            float near = 2.5F;
            // Example with range 10: at 6.25 blocks f is 1 - 3.75/7.5 = 0.5, so the gain is 0.25
            // times the volume. The Math.max keeps the divisor at least 1.
            double f = dist.get(i) <= near ? 1.0
                    : Math.max(0.0, 1.0 - (dist.get(i) - near) / Math.max(1.0, range - near));
            // Lead loud, cover quiet.
            float g = (float) (f * f) * ArcadeClientConfig.ambientVolume * duck
                    * (i == 0 ? 1.0F : 0.45F) * ClientJukebox.ambientDuck();
            if (playing != null) {
                // Machines within 6 blocks (36 squared) of a playing game are silenced outright;
                // the rest drop to a quarter.
                g *= c.pos.distSqr(playing) <= 36.0 ? 0.0F : 0.25F;
            }
            Loop loop = ACTIVE.get(k);
            // A stopped loop still in the map is replaced here with a fresh one under the same
            // key.
            if (loop == null || loop.isStopped()) {
                // A loop that refuses to start gets a cool-down, or it rebuilds
                // and dies again over and over while it stays in range.
                if (RETRY.get(k) > ticks) {
                    continue;
                }
                SoundEvent event = AmbientMusic.event(c.track);
                if (event == null) {
                    continue;
                }
                loop = new Loop(event, category(), c.pos, c.track, c.at, level);
                ACTIVE.put(k, loop);
                sounds.play(loop);
            }
            loop.dying = false;
            loop.target = g;
            keep.add(k);
        }
        // Everything not chosen this tick fades out rather than cutting off.
        for (var e : ACTIVE.long2ObjectEntrySet()) {
            if (!keep.contains(e.getLongKey())) {
                e.getValue().dying = true;
            }
        }
    }

    /** Drop loops that no longer have a primary-position machine under them. */
    private static void cleanup(Minecraft mc, ClientLevel level) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        SoundManager sounds = mc.getSoundManager();
        var it = ACTIVE.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Loop loop = e.getValue();
            // Removal is the only way an entry leaves the map besides stopAll and chunk unload, so
            // stopped loops are pruned here every tick.
            if (loop.isStopped() || loop.level != level) {
                // Already stopped, or from another world.
                sounds.stop(loop);
                it.remove();
                continue;
            }
            var state = level.isLoaded(loop.pos) ? level.getBlockState(loop.pos) : null;
            if (state == null || !AmbientMusic.isPrimary(state, loop.pos)
                    || !loop.track.equals(AmbientMusic.track(state))) {
                // The block under the loop is gone, or stopped being this
                // machine or playing this track.
                rescan = true;
                loop.kill();
                sounds.stop(loop);
                it.remove();
            } else if (ticks - loop.born > 40 && ticks % 20 == 0 && !sounds.isActive(loop)) {
                // The block is still here but the engine is no longer playing
                // the sound. Drop the entry and hold off restarting it for a
                // while.
                long k = e.getLongKey();
                loop.kill();
                it.remove();
                RETRY.put(k, ticks + 100);
            }
        }
        // The map is bounded by clearing it wholesale; any pending cool-downs are lost with it.
        if (RETRY.size() > 64) {
            RETRY.clear();
        }
    }

    /** Collects the ambient machines around centre, one candidate per primary position. */
    static List<Candidate> scan(ClientLevel level, BlockPos centre, int r) {
        List<Candidate> out = new ArrayList<>();
        int x0 = centre.getX() - r;
        int x1 = centre.getX() + r;
        int z0 = centre.getZ() - r;
        int z1 = centre.getZ() + r;
        // Vertical extent is clamped to the build height, so sections below or above the world are
        // not asked for.
        int y0 = Math.max(level.getMinBuildHeight(), centre.getY() - VERTICAL);
        int y1 = Math.min(level.getMaxBuildHeight() - 1, centre.getY() + VERTICAL);
        var m = new BlockPos.MutableBlockPos();
        for (int cx = SectionPos.blockToSectionCoord(x0); cx <= SectionPos.blockToSectionCoord(x1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(z0); cz <= SectionPos.blockToSectionCoord(z1); cz++) {
                // Non-loading lookup: chunks that aren't there are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (int sy = SectionPos.blockToSectionCoord(y0); sy <= SectionPos.blockToSectionCoord(y1); sy++) {
                    int idx = level.getSectionIndexFromSectionY(sy);
                    if (idx < 0 || idx >= level.getSectionsCount()) {
                        continue;
                    }
                    var section = chunk.getSection(idx);
                    // Cheap palette checks skip sections that cannot hold a machine before any
                    // block is read.
                    if (section.hasOnlyAir() || !section.maybeHas(AmbientMusic::isMachine)) {
                        continue;
                    }
                    // Only walk the part of the section inside the scan box.
                    int ax = Math.max(x0, cx << 4);
                    int bx = Math.min(x1, (cx << 4) | 15);
                    int ay = Math.max(y0, sy << 4);
                    int by = Math.min(y1, (sy << 4) | 15);
                    int az = Math.max(z0, cz << 4);
                    int bz = Math.min(z1, (cz << 4) | 15);
                    for (int y = ay; y <= by; y++) {
                        for (int z = az; z <= bz; z++) {
                            for (int x = ax; x <= bx; x++) {
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (!AmbientMusic.isMachine(state)) {
                                    continue;
                                }
                                m.set(x, y, z);
                                // Multi-block machines are counted once, only at the block their
                                // primary position names.
                                if (!AmbientMusic.primary(state, m).equals(m)) {
                                    continue;
                                }
                                String track = AmbientMusic.track(state);
                                if (track != null) {
                                    // The mutable position is copied out, as it is reused for
                                    // every block.
                                    out.add(new Candidate(m.immutable(), track,
                                            new Vec3(x + 0.5, y + AmbientMusic.sourceHeight(state), z + 0.5)));
                                }
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * A chunk was unloaded: stop the loops of the machines in it and drop
     * them from the scan results.
     */
    private static void onChunkUnload(ClientLevel level, LevelChunk chunk) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        var it = ACTIVE.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Loop loop = it.next().getValue();
            if (new ChunkPos(loop.pos).equals(chunk.getPos())) {
                loop.kill();
                sounds.stop(loop);
                it.remove();
            }
        }
        // Removes scan results in the unloaded chunk so they are not picked again until the next
        // scan.
        nearby = nearby.stream()
                .filter(c -> !new ChunkPos(c.pos).equals(chunk.getPos()))
                .toList();
    }

    /**
     * Also clears cool-downs and the scan, so a new world starts with nothing pending.
     */
    public static void stopAll() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Loop loop : ACTIVE.values()) {
            loop.kill();
            sounds.stop(loop);
        }
        ACTIVE.clear();
        RETRY.clear();
        nearby = List.of();
    }
}
