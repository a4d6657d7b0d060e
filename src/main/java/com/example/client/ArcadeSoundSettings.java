package com.example.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/**
 * Arcade volume: the layer gains derived from {@link ArcadeClientConfig}'s sliders (global, sound
 * effects, music, attract) and the per-machine level the sound tuner cycles. {@link #volume} gives
 * the effective gain for one sound kind at one machine; 0 means silent.
 */
public final class ArcadeSoundSettings {
    private ArcadeSoundSettings() {
    }

    /** Sound kinds: machine sound effects, attract-mode sounds, machine music. */
    public static final int KIND_SFX = 0;
    public static final int KIND_ATTRACT = 1;
    public static final int KIND_MUSIC = 2;

    /** The tuner's per-machine levels, in cycle order; the last step (0) mutes the machine. */
    public static final int[] LEVEL_PERCENT = {100, 75, 50, 25, 0};

    /** A sound instance that belongs to an arcade machine; the sound engine scales it by {@link #volume}. */
    public interface Tagged {
        /** One of the KIND_* values. */
        int arcadeKind();

        /** The machine's primary block. */
        BlockPos arcadePos();
    }

    /** Effective gain per kind, from the sliders and the mute-all switch. */
    private static final float[] LAYER = {1f, 1f, 1f};
    /** Step index into LEVEL_PERCENT per machine (by packed position); absent = step 0 (100 %). */
    private static final Map<Long, Integer> STEPS = new HashMap<>();
    private static ClientLevel lastLevel;

    /** Re-derives the layer gains from the config; call after a slider or switch changes. */
    public static void recompute() {
        // Mute-all zeroes every layer, whatever the sliders say.
        float global = ArcadeClientConfig.muteAllMachines ? 0f : clamp(ArcadeClientConfig.arcadeVolume);
        LAYER[KIND_SFX] = global * clamp(ArcadeClientConfig.sfxVolume);
        LAYER[KIND_ATTRACT] = global * clamp(ArcadeClientConfig.attractVolume);
        LAYER[KIND_MUSIC] = global * clamp(ArcadeClientConfig.musicVolume);
    }

    /** The gain for a sound of {@code kind} from the machine at {@code pos} (0 = silent). */
    public static float volume(int kind, BlockPos pos) {
        // An unknown kind falls back to the sound-effects gain instead of throwing.
        float layer = kind >= 0 && kind < LAYER.length ? LAYER[kind] : LAYER[KIND_SFX];
        // Layer gain times the machine's level: a layer of 0.8 at step 2 (50 %) gives 0.4.
        return layer * LEVEL_PERCENT[step(pos)] / 100f;
    }

    /** Moves the machine to its next level and returns the new step (an index into LEVEL_PERCENT). */
    public static int cycle(BlockPos primary) {
        // Wraps from the muted step (index 4) back to step 0, full volume.
        int next = (step(primary) + 1) % LEVEL_PERCENT.length;
        if (next == 0) {
            // Step 0 is stored as absence, so the map only ever holds machines not at full volume.
            STEPS.remove(primary.asLong());
        } else {
            STEPS.put(primary.asLong(), next);
        }
        return next;
    }

    /** A machine the player used without the tuner; no setting depends on it, so nothing is kept. */
    public static void noteMachine(BlockPos primary) {
    }

    /** End-tick upkeep: machine levels belong to one world, so they are dropped when the level changes. */
    public static void tick(Minecraft client) {
        // Compared by identity, so leaving to the menu (null level) or joining any other level
        // instance also clears the steps.
        if (client.level != lastLevel) {
            lastLevel = client.level;
            STEPS.clear();
        }
    }

    private static int step(BlockPos pos) {
        // A null position always plays at full machine level.
        return pos == null ? 0 : STEPS.getOrDefault(pos.asLong(), 0);
    }

    private static float clamp(float v) {
        // Keeps each slider within 0..1, so no gain is negative or above 1.
        return Math.max(0f, Math.min(1f, v));
    }
}
