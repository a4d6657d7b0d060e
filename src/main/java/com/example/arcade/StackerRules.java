package com.example.arcade;

/**
 * Block Stacker geometry on the 7-column grid (ArcadeEconomy.STACKER_*): the slice width per row,
 * the bouncing slice of each row (faster every row), the overlap that is kept, and the run's score.
 */
public final class StackerRules {
    private StackerRules() {}

    /** Slice width of row {@code row} (0-based) after keeping {@code prevWidth} on the row below. */
    public static int width(int row, int prevWidth) {
        // The width never exceeds what was kept on the row below and shrinks to the row's cap, and
        // zero stays zero.
        int cap = row >= ArcadeEconomy.STACKER_ONE_WIDE_ROW ? 1
                : row >= ArcadeEconomy.STACKER_TWO_WIDE_ROW ? 2 : ArcadeEconomy.STACKER_START_WIDTH;
        return Math.max(0, Math.min(cap, prevWidth));
    }

    /** Starting step of a row's oscillator, from the run seed (never negative). */
    public static int phase0(long seed, int row) {
        long h = (seed ^ 0x9E3779B97F4A7C15L) + row * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 31)) * 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // Range is 0..2·(COLS - 1) - 1, which is 0..11 on 7 columns. leftAt reduces it again by
        // its own span.
        return (int) Math.floorMod(h, 2L * (ArcadeEconomy.STACKER_COLS - 1));
    }

    /** Milliseconds per one-column step on this row. */
    private static long stepMs(int row) {
        double ms = ArcadeEconomy.STACKER_START_STEP_MS * Math.pow(ArcadeEconomy.STACKER_STEP_DECAY, row);
        // Steps shrink geometrically per row but never drop below STACKER_MIN_STEP_MS.
        return Math.max(ArcadeEconomy.STACKER_MIN_STEP_MS, Math.round(ms));
    }

    /** Left column of the moving slice {@code tMs} after the row started: it bounces wall to wall. */
    public static int leftAt(long seed, int row, int width, long tMs) {
        // A slice as wide as the grid has no room to move and stays at column 0.
        int span = ArcadeEconomy.STACKER_COLS - Math.max(1, width);
        if (span <= 0) return 0;
        // Integer division means the slice moves only in whole-column steps.
        long steps = phase0(seed, row) + Math.max(0L, tMs) / stepMs(row);
        int p = (int) (steps % (2L * span));
        // Triangle wave: with span 4, p runs 0..7 and the left column goes 0,1,2,3,4,3,2,1.
        return p <= span ? p : 2 * span - p;
    }

    /** {keptLeft, keptWidth} of a slice over the row below; width 0 when it missed entirely. */
    public static int[] overlap(int left, int width, int prevLeft, int prevWidth) {
        int l = Math.max(left, prevLeft);
        int r = Math.min(left + width, prevLeft + prevWidth);
        // On a miss the slice's own left is kept with width 0.
        return r > l ? new int[]{l, r - l} : new int[]{left, 0};
    }

    /**
     * 1000 points per kept row; a major win adds a speed bonus of up to 999 (one point less per
     * 100 ms), so the tiers (ROW 5, ROW 8, MINOR, MAJOR) stay on row counts.
     */
    public static int score(int rows, boolean major, long elapsedMs) {
        int score = Math.max(0, rows) * 1000;
        // For example, 25,000 ms elapsed adds 749. The bonus reaches 0 at 99.9 s and never goes
        // negative.
        if (major) score += (int) Math.max(0L, 999L - Math.max(0L, elapsedMs) / 100L);
        return score;
    }
}
