package com.example.hamster;

/**
 * Hamster Racing — the shared rules. Order and timing are deterministic from the race seed.
 */
public final class HamsterRace {

    private HamsterRace() {}

    public static final int LANES = 4;
    /** Stake per runner. */
    public static final int[] STAKES = {1, 2, 5};
    /** Stake multipliers paid for first and second place. */
    public static final int WIN_PAYS = 3;
    public static final int PLACE_PAYS = 1;

    public static final int LOBBY_TICKS = 20 * 5;
    public static final int COUNTDOWN_TICKS = 30;
    public static final int RESULT_TICKS = 30 * 5;

    /** Price of a hamster. */
    public static final int HAMSTER_PRICE = 80;

    /** Win counts for medals. */
    public static final int MEDAL_WINS = 5;
    public static final int STAR_WINS = 25;

    public static final int PHASE_IDLE = 0;
    public static final int PHASE_LOBBY = 1;
    public static final int PHASE_RACING = 2;
    public static final int PHASE_RESULT = 3;

    /** Names for house runners. */
    public static final String[] HOUSE_NAMES = {"Nibbles", "Peanut", "Biscuit", "Whiskers",
            "Turbo", "Mochi", "Pickle", "Gizmo", "Waffles", "Nugget", "Sprout", "Zoom",
            "Pudding", "Rocket", "Button", "Cheddar"};

    /** SplitMix64-style mix: the same (seed, salt) always yields the same variate. */
    private static long mix(long seed, int salt) {
        // The salt spreads the stream, so different salts from one seed give unrelated values.
        long h = seed + salt * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** (seed, salt) → a float in [-1, 1). */
    private static float unit(long seed, int salt) {
        // The top 24 bits become a float in [0, 1), which is then stretched to [-1, 1).
        return (mix(seed, salt) >>> 40) / (float) (1 << 24) * 2.0F - 1.0F;
    }

    /** The tick (counting from racing start) a place crosses the line — places ascending. */
    public static int finishTick(long seed, int place) {
        // First place finishes between tick 185 and 210.
        int t = 185 + (int) Math.floorMod(mix(seed, 99), 26L);
        for (int p = 1; p <= place; p++) {
            // Each later place adds 5-13 ticks over the one before, so finish ticks strictly
            // increase with place.
            t += 5 + (int) Math.floorMod(mix(seed, 100 + p), 9L);
        }
        return t;
    }

    /** The whole race, until last place is home. */
    public static int raceTicks(long seed) {
        // Place 3 is the last of the four lanes, so this is when the whole field is home.
        return finishTick(seed, 3);
    }

    /**
     * The eased 0..1 progress of a lane at an elapsed tick: phase-shifted sine bursts make
     * the positions lurch and reorder instead of sliding in parallel.
     */
    public static float progress(long seed, int lane, int place, float t) {
        // Progress is measured against this place's own finish tick and clamped, so every runner
        // reaches exactly 1 at its finish and stays there.
        float u = Math.max(0.0F, Math.min(1.0F, t / finishTick(seed, place)));
        float a1 = unit(seed, lane * 3 + 1) * 0.11F;
        float a2 = unit(seed, lane * 3 + 2) * 0.06F;
        float a3 = unit(seed, lane * 3 + 3) * 0.025F;
        double pi = Math.PI * u;
        // Every sine term is 0 at u = 0 and u = 1, so the wobble never moves the start or the
        // finish, and finishing order follows place alone.
        return (float) (u + a1 * Math.sin(pi) + a2 * Math.sin(2 * pi) + a3 * Math.sin(3 * pi));
    }

    /** Instantaneous pace: the progress slope, scaled by the place's finish tick. */
    public static float pace(long seed, int lane, int place, float t) {
        // A central difference over two ticks, multiplied by the finish tick so that an even run
        // at full length reads about 1.
        return (progress(seed, lane, place, t + 1.0F) - progress(seed, lane, place, t - 1.0F))
                * 0.5F * finishTick(seed, place);
    }
}
