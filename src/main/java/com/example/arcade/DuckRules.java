package com.example.arcade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The duck pond, entirely implied by a seed. Each duck swims a circle around
 * the centre of the water in its lane, so its position is a pure function of
 * (lane, phase, session time).
 */
public final class DuckRules {
    private DuckRules() {}

    // Duck classes.
    public static final int YELLOW = 0;
    public static final int BLUE = 1;
    public static final int PINK = 2;
    public static final int GOLDEN = 3;

    /** Inner-lane duck count; the rest swim the outer ring. */
    public static final int INNER = 5;
    /**
     * Outer-lane duck count; INNER plus OUTER gives 12 ducks.
     */
    public static final int OUTER = 7;
    public static final int COUNT = INNER + OUTER;

    /** Swim radius per lane — both comfortably inside the basin. */
    public static final double INNER_R = 0.78;
    public static final double OUTER_R = 1.13;

    /** Ticks per lap at the starting speed, per lane. */
    private static final double INNER_LAP = 190.0;
    private static final double OUTER_LAP = 250.0;
    /** Pond water surface height above the master block's floor. */
    public static final double WATER_Y = 0.5625;

    /**
     * phase is the starting angle in radians; inner selects both the lane radius and the swim
     * direction.
     */
    public record Duck(int kind, boolean inner, double phase) {}

    /**
     * The session's ducks in a fixed order: a golden duck in place of one
     * yellow at 50/50 (seed 0 is "no golden"), two pink, three blue, the rest
     * plain yellow — always 12, shuffled. The first five swim the inner lane.
     */
    public static List<Duck> ducks(long seed) {
        List<Integer> kinds = new ArrayList<>();
        // The same seed always gives the same ducks, so server and client can rebuild the pond
        // from the seed alone.
        Random r = new Random(seed * 31L + 7L);
        boolean golden = seed != 0 && r.nextInt(100) < 50;
        kinds.add(golden ? GOLDEN : YELLOW);
        kinds.add(PINK);
        kinds.add(PINK);
        kinds.add(BLUE);
        kinds.add(BLUE);
        kinds.add(BLUE);
        while (kinds.size() < COUNT) kinds.add(YELLOW);
        // The shuffle uses the same Random after the golden roll, so kinds are tied to lanes by
        // the seed.
        Collections.shuffle(kinds, r);
        List<Duck> out = new ArrayList<>(COUNT);
        for (int i = 0; i < COUNT; i++) {
            boolean inner = i < INNER;
            int n = inner ? INNER : OUTER;
            int k = inner ? i : i - INNER;
            // Evenly spread per lane; the outer lane is offset from the inner one.
            double phase = 2.0 * Math.PI * k / n + (inner ? 0.0 : 0.3);
            out.add(new Duck(kinds.get(i), inner, phase));
        }
        return out;
    }

    public static int tickets(int kind) {
        return switch (kind) {
            case PINK -> 3;
            case BLUE -> 2;
            case GOLDEN -> 8;
            default -> 1;
        };
    }

    /**
     * Angle travelled (radians) at session-time t. The speed ramps up linearly
     * over the session to RAMP times the starting speed.
     */
    private static final double RAMP = 1.6;

    private static double travel(double t, double lap) {
        double w0 = 2.0 * Math.PI / lap;
        // Must equal the session length set in DuckPondManager (800 ticks).
        double len = 800.0;
        double tc = Math.max(0.0, Math.min(t, len));
        // Linear ramp from full up to RAMP·full over the game: the integral.
        double a = w0 * (tc + (RAMP - 1.0) * tc * tc / (2.0 * len));
        // ...then hold the top speed for the outro to keep the water looking alive.
        if (t > len) a += w0 * RAMP * (t - len);
        return a;
    }

    /** Angle of a duck at session-time t (ticks since the session started, any real number). */
    public static double angle(Duck d, double t) {
        // Inner ducks run clockwise (angle falls) and outer ducks run counter-clockwise.
        return d.inner ? d.phase - travel(t, INNER_LAP) : d.phase + travel(t, OUTER_LAP);
    }

    /** Angle of a duck while no session runs, at a slow constant speed. */
    public static double idleAngle(Duck d, double time) {
        // The modulo keeps t small so the double stays precise on worlds with a large game time.
        double t = time % 1E06;
        return d.inner ? d.phase - t * 0.6 * Math.PI * 2.0 / INNER_LAP
                : d.phase + t * 0.6 * Math.PI * 2.0 / OUTER_LAP;
    }

    public static double radius(Duck d) {
        return d.inner ? INNER_R : OUTER_R;
    }

    /** Water-space position of a duck at session-time t. */
    public static double x(Duck d, double t) {
        return Math.cos(angle(d, t)) * radius(d);
    }

    public static double z(Duck d, double t) {
        return Math.sin(angle(d, t)) * radius(d);
    }
}
