package com.example.client;

import com.example.network.ClawNetworking;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Other players' claws, as the server relays them: the gantry position while someone steers
 * ({@link ClawNetworking.ClawMovePayload}) and the timed grab show after a drop
 * ({@link ClawNetworking.ClawShowPayload}). {@link ClawMachineRenderer} draws both, so a claw
 * machine animates for everyone standing near it.
 */
public final class ClawWorldState {
    /** How long a grab show lasts (the server pays out at 3.3 s). */
    public static final long SHOW_MS = 3300L;

    /** Gantry position in case units (x 0..100, z 0..60); {@code steering} false means at home. */
    public record Gantry(boolean steering, float x, float z, long atMs) {}

    /** A grab show and when it started. */
    public record Show(ClawNetworking.ClawShowPayload payload, long startMs) {
        /** Milliseconds since the show started. */
        public long age() {
            return System.currentTimeMillis() - startMs;
        }
    }

    private static final Map<BlockPos, Gantry> GANTRIES = new HashMap<>();
    private static final Map<BlockPos, Show> SHOWS = new HashMap<>();

    private ClawWorldState() {}

    public static void onMove(ClawNetworking.ClawMovePayload p) {
        // Positions arrive in tenths of a case unit, so x10 = 455 becomes 45.5.
        GANTRIES.put(p.pos(), new Gantry(p.steering(), p.x10() / 10F, p.z10() / 10F, System.currentTimeMillis()));
    }

    public static void onShow(ClawNetworking.ClawShowPayload p) {
        SHOWS.put(p.pos(), new Show(p, System.currentTimeMillis()));
        // A show also parks the gantry at the drop point and marks it steering, so the claw is
        // drawn where it grabbed for as long as the show runs.
        GANTRIES.put(p.pos(), new Gantry(true, p.x10() / 10F, p.z10() / 10F, System.currentTimeMillis()));
    }

    /** The gantry of the machine at {@code pos}, or null when it rests at home. */
    @Nullable
    public static Gantry gantry(BlockPos pos) {
        Gantry g = GANTRIES.get(pos);
        return g == null || !g.steering() ? null : g;
    }

    /** The running grab show of the machine at {@code pos}, or null. */
    @Nullable
    public static Show show(BlockPos pos) {
        Show s = SHOWS.get(pos);
        // Expiry happens only here, on lookup. Clearing the gantry with the show sends the claw
        // home once the show's 3.3 s are up.
        if (s != null && s.age() > SHOW_MS) {
            SHOWS.remove(pos);
            GANTRIES.remove(pos);
            return null;
        }
        return s;
    }
}
