package com.example.arcade;

/** Server-side sanity limits on a client-played pinball game (ArcadeEconomy.PINBALL_*). */
public final class PinballRules {
    private PinballRules() {}

    private static final int ALL_FLAGS = ArcadeEconomy.PINBALL_FLAG_MULTIBALL | ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT
            | ArcadeEconomy.PINBALL_FLAG_FRENZY | ArcadeEconomy.PINBALL_FLAG_EXTRA_BALL
            | ArcadeEconomy.PINBALL_FLAG_SKILL_SHOT | ArcadeEconomy.PINBALL_FLAG_BEACON;

    /**
     * A game of sane length, known flags only, and a score within the base allowance plus the
     * per-second rate and the per-jackpot allowance, never above the cap.
     */
    public static boolean plausible(int score, int jackpots, int flags, long elapsedMs) {
        // Any flag bit outside the known set rejects the game.
        if (score < 0 || jackpots < 0 || (flags & ~ALL_FLAGS) != 0) return false;
        if (elapsedMs < ArcadeEconomy.PINBALL_MIN_GAME_MS || elapsedMs > ArcadeEconomy.PINBALL_MAX_GAME_MS) return false;
        // The rate term uses long arithmetic on milliseconds. For example, 100 points per second
        // over 2500 ms allows 250.
        long allowed = ArcadeEconomy.PINBALL_BASE_ALLOWANCE
                + ArcadeEconomy.PINBALL_MAX_POINTS_PER_SEC * elapsedMs / 1000L
                + ArcadeEconomy.PINBALL_JACKPOT_ALLOWANCE * jackpots;
        // The cap applies even when the allowance is larger.
        return score <= Math.min(ArcadeEconomy.PINBALL_SCORE_CAP, allowed);
    }
}
