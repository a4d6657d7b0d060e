package com.example.arcade;

import java.util.Random;

/**
 * Deterministic bowling physics in lane coordinates: forward in blocks from the back of the start
 * block (foul line at 1.0, head pin at 5.47), lateral in blocks right of the lane's centre line.
 * Pins are bits of a 10-bit rack (bit 0 the head pin, then rows 2-3, 4-6, 7-10 left to right;
 * 1023 = all ten). The seed adds the small scatter of real pin action, so the lane replays a throw
 * exactly from (rack, throw, seed).
 */
public final class BowlingSim {
    private BowlingSim() {}

    public static final double FOUL_LINE = 1.0;
    public static final double HEAD_PIN = 5.47;
    /** Where the deck ends and the ball drops into the pit. */
    public static final double PIT = 6.35;
    /** Lane half-width; a ball centre beyond it has dropped into the gutter. */
    public static final double LANE_HALF = 0.40;
    public static final double BALL_R = 0.083;
    public static final double PIN_R = 0.046;
    /** A falling pin reaches this far past its own radius. */
    private static final double TOPPLE = 0.09;
    private static final double PIN_SPACING = 0.23;
    private static final double ROW_DEPTH = 0.2;
    /** Four physics steps per 50 ms tick, so neither ball nor pin skips past a pin. */
    private static final int SUBSTEPS = 4;
    private static final double DT = 0.05 / SUBSTEPS;
    /** Sideways acceleration of a full hook, blocks/s². */
    private static final double HOOK = 0.12;
    private static final int MAX_TICKS = 200;

    /**
     * One throw: start offset across the lane, aim angle (radians, positive to the right), speed in
     * blocks per second and spin -1..1 (positive hooks right).
     */
    public record Throw(double startC, double aimRad, double speed, double spin) {
        /** The throw held to the approach width and the BOWL_* limits. */
        public Throw clamp() {
            double aim = Math.toRadians(ArcadeEconomy.BOWL_MAX_AIM_DEGREES);
            return new Throw(clampD(startC, -LANE_HALF + BALL_R, LANE_HALF - BALL_R), clampD(aimRad, -aim, aim),
                    clampD(speed, ArcadeEconomy.BOWL_MIN_SPEED, ArcadeEconomy.BOWL_MAX_SPEED), clampD(spin, -1.0, 1.0));
        }
    }

    /**
     * The outcome: ticks until everything settled, the tick of the first pin hit (-1 if none), the
     * pins knocked and left standing (masks within the rack), and whether the ball went in the gutter.
     */
    public record Result(int ticks, int hitTick, int knocked, int standing, boolean gutter) {}

    private static double clampD(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Forward position of pin i. */
    static double pinForward(int i) { return HEAD_PIN + row(i) * ROW_DEPTH; }

    /** Lateral position of pin i. */
    static double pinLateral(int i) {
        int r = row(i);
        int k = i - r * (r + 1) / 2;
        return (k - r / 2.0) * PIN_SPACING;
    }

    private static int row(int i) { return i < 1 ? 0 : i < 3 ? 1 : i < 6 ? 2 : 3; }

    /** Rolls the throw at the pins of {@code rack}. */
    public static Result run(int rack, Throw t, long seed) {
        // Each throw gets its own Random. The order of draws fixes the outcome, so adding or
        // moving a draw changes every replay.
        Random rnd = new Random(seed);
        double bf = FOUL_LINE, bl = t.startC();
        double vf = t.speed() * Math.cos(t.aimRad()), vl = t.speed() * Math.sin(t.aimRad());
        double[] pf = new double[10], pl = new double[10], uf = new double[10], ul = new double[10];
        boolean[] down = new boolean[10], moving = new boolean[10];
        for (int i = 0; i < 10; i++) {
            pf[i] = pinForward(i);
            pl[i] = pinLateral(i);
        }
        // The lane's oil is never quite the same: a small seeded drift across the lane.
        double drift = (rnd.nextDouble() - 0.5) * 0.3;
        int knocked = 0, hitTick = -1, tick = 0;
        boolean gutter = false, ballLive = true;
        int step = 0;
        while (tick < MAX_TICKS) {
            // The first step already counts as tick 1. Every four steps make one 50 ms tick of
            // 0.0125 s steps.
            if (step++ % SUBSTEPS == 0) tick++;
            if (ballLive) {
                // The hook bites harder as the ball slows down the lane.
                if (!gutter) vl += (t.spin() * HOOK * (1.0 + (bf - FOUL_LINE) / 4.0) + drift) * DT;
                bf += vf * DT;
                bl += vl * DT;
                // A ball only goes into the gutter before 5.27, a row short of the head pin. Past
                // that, a wide ball is not guttered.
                if (!gutter && Math.abs(bl) > LANE_HALF && bf < HEAD_PIN - ROW_DEPTH) {
                    // In the gutter: the ball runs straight to the pit and touches no pin.
                    gutter = true;
                    // Parked just outside the lane edge, so it can never reach a pin.
                    bl = Math.signum(bl) * (LANE_HALF + BALL_R);
                    vl = 0.0;
                }
                if (!gutter) {
                    for (int i = 0; i < 10; i++) {
                        if ((rack >> i & 1) == 0 || down[i]) continue;
                        double df = pf[i] - bf, dl = pl[i] - bl;
                        double d = Math.hypot(df, dl);
                        // Contact is when the centres are closer than 0.083 + 0.046 = 0.129.
                        if (d < BALL_R + PIN_R) {
                            if (hitTick < 0) hitTick = tick;
                            double nf = df / d, nl = dl / d;
                            double along = vf * nf + vl * nl;
                            // The pin takes most of the ball's speed along the contact line, plus scatter.
                            double kick = Math.max(0.6, along) * (1.1 + 0.3 * rnd.nextDouble());
                            double spread = (rnd.nextDouble() - 0.5) * 0.8;
                            uf[i] = kick * (nf - nl * spread);
                            ul[i] = kick * (nl + nf * spread);
                            down[i] = true;
                            moving[i] = true;
                            knocked |= 1 << i;
                            // The heavy ball deflects a little and loses some speed.
                            vl -= nl * along * 0.45;
                            vf *= 0.88;
                        }
                    }
                }
                // The ball leaves play past the pit or 0.3 beyond the lane edge.
                if (bf > PIT || Math.abs(bl) > LANE_HALF + 0.3) ballLive = false;
            }
            boolean any = false;
            for (int i = 0; i < 10; i++) {
                if (!moving[i]) continue;
                pf[i] += uf[i] * DT;
                pl[i] += ul[i] * DT;
                // This is per step. Four steps give about 0.86 per tick.
                uf[i] *= 0.963;
                ul[i] *= 0.963;
                for (int j = 0; j < 10; j++) {
                    if (j == i || (rack >> j & 1) == 0 || down[j]) continue;
                    double df = pf[j] - pf[i], dl = pl[j] - pl[i];
                    double d = Math.hypot(df, dl);
                    double speed = Math.hypot(uf[i], ul[i]);
                    // The reach of 0.092 + 0.09 = 0.182 is under the 0.23 spacing, so a pin has to
                    // move before it can topple a neighbour.
                    if (d < 2 * PIN_R + TOPPLE && speed > 0.3) {
                        double nf = df / d, nl = dl / d;
                        // Only a pin flying toward its neighbour takes it down, harder the straighter it hits.
                        double aim = (uf[i] * nf + ul[i] * nl) / speed;
                        // aim is a cosine, so 0.85 allows a heading within about 32 degrees of the
                        // neighbour.
                        if (aim < 0.85) continue;
                        double kick = speed * aim * (0.4 + 0.3 * rnd.nextDouble());
                        double spread = (rnd.nextDouble() - 0.5) * 1.0;
                        uf[j] = kick * (nf - nl * spread);
                        ul[j] = kick * (nl + nf * spread);
                        down[j] = true;
                        moving[j] = true;
                        knocked |= 1 << j;
                        uf[i] *= 0.6;
                        ul[i] *= 0.6;
                    }
                }
                // A pin sliding off the deck or slowed to a stop comes to rest.
                if (Math.hypot(uf[i], ul[i]) < 0.05 || pf[i] > PIT || Math.abs(pl[i]) > LANE_HALF + 0.2) moving[i] = false;
                else any = true;
            }
            // The run ends once the ball is out and no pin moves, or at MAX_TICKS (10 s).
            if (!ballLive && !any) break;
        }
        // The result stays within the rack.
        knocked &= rack;
        return new Result(tick, hitTick, knocked, rack & ~knocked, gutter);
    }

    /**
     * A split: the head pin is down and the pins left standing fall into two or more groups with no
     * standing pin between them (neighbours are pins one spacing apart).
     */
    public static boolean isSplit(int standing) {
        // Bits above the ten pins are ignored.
        standing &= 1023;
        // A standing head pin, or fewer than two standing pins, is never a split.
        if ((standing & 1) != 0 || Integer.bitCount(standing) < 2) return false;
        int first = Integer.numberOfTrailingZeros(standing);
        int seen = 1 << first, frontier = seen;
        while (frontier != 0) {
            int next = 0;
            for (int i = 0; i < 10; i++) {
                if ((frontier >> i & 1) == 0) continue;
                for (int j = 0; j < 10; j++) {
                    if ((standing >> j & 1) == 0 || (seen >> j & 1) != 0) continue;
                    double d = Math.hypot(pinForward(i) - pinForward(j), pinLateral(i) - pinLateral(j));
                    // The 0.276 limit takes in row neighbours (0.23) and diagonal ones (hypot(0.2,
                    // 0.115) ≈ 0.23), but not pins two apart (0.46).
                    if (d < PIN_SPACING * 1.2) next |= 1 << j;
                }
            }
            seen |= next;
            frontier = next;
        }
        // seen holds only the group of the lowest standing pin, so any pin it lacks forms a second
        // group.
        return seen != standing;
    }
}
