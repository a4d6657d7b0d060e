package com.example.arcade;

/**
 * Roulette bets on a single-zero wheel. Spots 0..36 are straight numbers; 37..39 the dozens,
 * 40..42 the columns, then 43 low (1-18), 44 even, 45 red, 46 black, 47 odd, 48 high (19-36).
 * Zero loses every outside bet.
 */
public final class RouletteRules {
    private RouletteRules() {}

    private static final boolean[] RED = new boolean[37];

    static {
        for (int n : new int[]{1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36}) RED[n] = true;
    }

    /** Whether a chip on {@code spot} wins when the ball lands on {@code number}. */
    public static boolean wins(int spot, int number) {
        // A number off the wheel wins nothing, so any int is accepted.
        if (number < 0 || number > 36) return false;
        if (spot >= 0 && spot <= 36) return spot == number;
        if (number == 0) return false;
        return switch (spot) {
            // Dozen index is (number - 1) / 12, so 13 gives 1, which is spot 38.
            case 37, 38, 39 -> (number - 1) / 12 == spot - 37;
            // Column index is (number - 1) % 3, so 35 gives 1, which is spot 41.
            case 40, 41, 42 -> (number - 1) % 3 == spot - 40;
            case 43 -> number <= 18;
            case 44 -> number % 2 == 0;
            case 45 -> RED[number];
            // Black as "not red" holds only because zero has already returned false above.
            case 46 -> !RED[number];
            case 47 -> number % 2 == 1;
            case 48 -> number >= 19;
            default -> false;
        };
    }

    /** Tickets paid per token on a winning spot, stake included. */
    public static int pays(int spot) {
        if (spot >= 0 && spot <= 36) return ArcadeEconomy.ROULETTE_PAYS_NUMBER;
        if (spot >= 37 && spot <= 42) return ArcadeEconomy.ROULETTE_PAYS_DOZEN;
        if (spot >= 43 && spot <= 48) return ArcadeEconomy.ROULETTE_PAYS_EVEN;
        return 0;
    }
}
