/*
 * Keeps an in-memory, static index of tee and hole markers for each dimension, keyed by block
 * position. Blocks register with put() and unregister with remove(). find() picks the nearest
 * marker of a given kind and number, and clear() drops every dimension's data at once.
 */
package com.example.golf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Registry of golf tee and hole markers, kept per dimension and keyed by position.
 */
public final class GolfCourses {
    /**
     * Hole numbers cycle through 1 to 18, and par through 2 to 6, in GolfHoleBlock.
     */
    public static final int MAX_HOLES = 18;
    public static final int MIN_PAR = 2;
    public static final int MAX_PAR = 6;
    public static final double COURSE_RADIUS = 128;

    /**
     * The hole field is true for a hole and false for a tee.
     */
    public record Marker(BlockPos pos, boolean hole, int number, int par) {}

    private static final Map<ResourceKey<Level>, Map<BlockPos, Marker>> MARKERS = new HashMap<>();

    private GolfCourses() {}

    static void put(Level level, BlockPos pos, boolean hole, int number, int par) {
        // The key and the stored position are immutable copies, so a mutable BlockPos that the
        // caller later changes cannot corrupt the map. A second put at the same position replaces
        // the first.
        MARKERS.computeIfAbsent(level.dimension(), k -> new HashMap<>())
                .put(pos.immutable(), new Marker(pos.immutable(), hole, number, par));
    }

    static void remove(Level level, BlockPos pos) {
        Map<BlockPos, Marker> map = MARKERS.get(level.dimension());
        if (map != null) {
            // A lookup with a mutable position still matches, because BlockPos equality compares
            // coordinates.
            map.remove(pos);
        }
    }

    public static void clear() {
        MARKERS.clear();
    }

    /** Nearest marker of the given kind and number, within 128 blocks of {@code near}. */
    @Nullable
    public static Marker find(Level level, boolean hole, int number, BlockPos near) {
        Map<BlockPos, Marker> map = MARKERS.get(level.dimension());
        if (map == null) {
            return null;
        }
        Marker best = null;
        // The search starts at 128² = 16384, so only markers within 128 blocks qualify. On ties, a
        // later marker in iteration order wins because the comparison uses <=.
        double bestD = COURSE_RADIUS * COURSE_RADIUS;
        for (Marker m : map.values()) {
            if (m.hole() == hole && m.number() == number) {
                double d = m.pos().distSqr(near);
                if (d <= bestD) {
                    bestD = d;
                    best = m;
                }
            }
        }
        return best;
    }
}
