package com.example.arcade;

import java.util.Random;

/**
 * The plinko board: a ball dropped at x (board units, 0..160) bounces down twelve peg rows and lands
 * in one of the thirteen slots of ArcadeEconomy.PLINKO_MULTIPLIERS. Every bounce comes from the seed,
 * so the server and the client follow the same path.
 */
public final class PlinkoSim {
    private PlinkoSim() {}

    public static final double WIDTH = 160.0;
    public static final int ROWS = 12;
    /** Horizontal peg spacing; a bounce moves the ball half to one spacing left or right. */
    private static final double PEG = WIDTH / ArcadeEconomy.PLINKO_MULTIPLIERS.length;

    /** Slot 0..12 the ball starting at {@code x} ends in. */
    public static int resolve(double x, long seed) {
        Random r = new Random(seed);
        // The start is clamped to 8..152, so a drop at the very edge still begins on the board.
        double at = Math.max(8.0, Math.min(WIDTH - 8.0, x));
        for (int row = 0; row < ROWS; row++) {
            // Each row moves the ball between half of one peg spacing and a full one (160 / slot
            // count) to a random side.
            double step = PEG * (0.5 + 0.5 * r.nextDouble());
            at += r.nextBoolean() ? step : -step;
            // The side walls bounce the ball back in.
            if (at < 0.0) at = -at;
            if (at > WIDTH) at = 2.0 * WIDTH - at;
        }
        int slots = ArcadeEconomy.PLINKO_MULTIPLIERS.length;
        // At exactly 160 the index would equal the slot count; the clamp keeps it on the last
        // slot.
        return Math.max(0, Math.min(slots - 1, (int) (at / WIDTH * slots)));
    }
}
