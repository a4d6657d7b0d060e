package com.example.arcade;

/**
 * The slot machine's three 24-stop reels and its paylines. A reel stop is the symbol in the top
 * row of the 3-row window; line 0 is the middle row, 1 the top, 2 the bottom, 3 and 4 the diagonals.
 * Kinds: 1 cherry on reel one, 2 two cherries, 3 three cherries, 4 lemons, 5 bells, 6 bars,
 * 7 diamonds, 8 sevens (pays from ArcadeEconomy.SLOT_PAYS).
 */
public final class SlotReels {
    private SlotReels() {}

    private static final int CHERRY = 0, LEMON = 1, BELL = 2, BAR = 3, DIAMOND = 4, SEVEN = 5;

    /** One strip shared by all three reels: 4 cherries, 6 lemons, 5 bells, 4 bars, 3 diamonds, 2 sevens. */
    private static final int[] STRIP = {
            CHERRY, LEMON, BELL, BAR, LEMON, DIAMOND, CHERRY, BELL, LEMON, SEVEN, BAR, BELL,
            CHERRY, LEMON, DIAMOND, BELL, BAR, LEMON, SEVEN, CHERRY, BELL, LEMON, BAR, DIAMOND};

    /** Window row (0 top .. 2 bottom) of each reel, per line. */
    private static final int[][] LINES = {{1, 1, 1}, {0, 0, 0}, {2, 2, 2}, {0, 1, 2}, {2, 1, 0}};

    /** Paylines riding a bet of 1..3 (ArcadeEconomy.SLOT_LINES); each line costs one token. */
    public static int lines(int bet) {
        // The bet is clamped to 1..SLOT_MAX_BET before indexing, so any int is safe.
        return ArcadeEconomy.SLOT_LINES[Math.max(1, Math.min(ArcadeEconomy.SLOT_MAX_BET, bet)) - 1];
    }

    private static int symbol(int stop, int row) {
        // floorMod wraps past the strip's end and below zero, e.g. stop 23, row 2 reads index 1
        // (lemon).
        return STRIP[Math.floorMod(stop + row, STRIP.length)];
    }

    /** Reward kind of one line for the reel stops, 0 when the line loses. */
    public static int winOnLine(int s0, int s1, int s2, int line) {
        // Line numbers wrap modulo the five lines as well.
        int[] rows = LINES[Math.floorMod(line, LINES.length)];
        int a = symbol(s0, rows[0]), b = symbol(s1, rows[1]), c = symbol(s2, rows[2]);
        if (a == b && b == c) {
            return switch (a) {
                case CHERRY -> 3;
                case LEMON -> 4;
                case BELL -> 5;
                case BAR -> 6;
                case DIAMOND -> 7;
                // Only SEVEN reaches here, since the other five symbols are matched above.
                default -> 8;
            };
        }
        // Cherries count from reel one only, and three cherries were already caught above, so this
        // yields kind 1 or 2.
        if (a == CHERRY) return b == CHERRY ? 2 : 1;
        return 0;
    }

    /** Tickets a winning line of this kind pays per token. */
    public static int pays(int kind) {
        return kind >= 0 && kind < ArcadeEconomy.SLOT_PAYS.length ? ArcadeEconomy.SLOT_PAYS[kind] : 0;
    }

    /** True when the first two reels line up a diamond or seven pair on any line: the third reel is held back. */
    public static boolean tease(int s0, int s1) {
        for (int[] rows : LINES) {
            int a = symbol(s0, rows[0]);
            // DIAMOND and SEVEN are the two highest codes, so a >= DIAMOND selects exactly those
            // pairs.
            if (a >= DIAMOND && a == symbol(s1, rows[1])) return true;
        }
        return false;
    }
}
