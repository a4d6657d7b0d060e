package com.example.arcade;

import java.util.Random;

/**
 * The skee-ball power meter, the same on both sides: each ball's seed gives a Spec, a needle that
 * sweeps 0..1 with a period of 1.5-2.7 s, speeding up the longer the charge is held (up to x1.5),
 * with a small wobble. {@link #curve} maps the needle to launch power: a drifting sweet band lands
 * the bullseye and a drifting pocket band reaches the corner pockets (ArcadeEconomy.SKEE_*).
 */
public final class SkeeMeter {
    private SkeeMeter() {}

    /** One ball's meter: sweep, wobble, band centres and widths, band drift and the launch noise. */
    public record Spec(double periodMs, double wobble, double wobbleHz, double sweet, double bullWidth,
                       double pocket, double pocketWidth, double drift, double driftHz, double driftPhase,
                       double powerNoise, double aimNoise) {}

    /** Launch powers that land the bullseye (aim straight) and a pocket (aimed at its corner). */
    private static final double[] BULL = band("bullseye", 0.0);
    /**
     * 0.3 is SkeeBallSim's start position along the lane, so this aim points from the start block
     * at the pocket centre. Both bands run the sim up to 2002 times when this class loads.
     */
    private static final double[] POCKET = band("pocket",
            Math.atan2(SkeeBallSim.POCKET_C, SkeeBallSim.POCKET_A - 0.3));

    /** {centre, half-width} of the first power range the sim lands in {@code ring}. */
    private static double[] band(String ring, double aim) {
        double lo = -1, hi = -1;
        // Scans powers 0.000 to 1.000 in 0.001 steps and stops once the first run of hits ends, so
        // only the lowest contiguous range counts.
        for (int i = 0; i <= 1000; i++) {
            boolean in = ring.equals(ringFor(aim, i / 1000.0));
            if (in && lo < 0) lo = i / 1000.0;
            if (in) hi = i / 1000.0;
            if (!in && lo >= 0) break;
        }
        // When no power reaches the ring, this falls back to a narrow band mid-meter.
        if (lo < 0) return new double[]{0.5, 0.01};
        // For example, hits from 0.600 to 0.640 give {0.62, 0.02}. The 0.002 floor keeps a
        // one-step band from having zero width.
        return new double[]{(lo + hi) / 2.0, Math.max(0.002, (hi - lo) / 2.0)};
    }

    /** The seed of ball {@code thrown} of a session. */
    public static long ballSeed(long sessionSeed, int thrown) {
        // SplitMix64 mixing. thrown + 1 keeps ball 0 from hashing the bare session seed.
        long h = sessionSeed + 0x9E3779B97F4A7C15L * (thrown + 1);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    private static double between(Random r, double lo, double hi) { return lo + (hi - lo) * r.nextDouble(); }

    public static Spec spec(long seed) {
        // Both sides get the same Spec only while the draws below keep this exact order and count.
        Random r = new Random(seed);
        return new Spec(
                between(r, ArcadeEconomy.SKEE_METER_PERIOD_MIN_MS, ArcadeEconomy.SKEE_METER_PERIOD_MAX_MS),
                between(r, ArcadeEconomy.SKEE_WOBBLE_MIN, ArcadeEconomy.SKEE_WOBBLE_MAX),
                between(r, ArcadeEconomy.SKEE_WOBBLE_HZ_MIN, ArcadeEconomy.SKEE_WOBBLE_HZ_MAX),
                ArcadeEconomy.SKEE_SWEET_CENTER + between(r, -1, 1) * ArcadeEconomy.SKEE_SWEET_SHIFT,
                between(r, ArcadeEconomy.SKEE_BULL_WIDTH_MIN, ArcadeEconomy.SKEE_BULL_WIDTH_MAX),
                ArcadeEconomy.SKEE_POCKET_CENTER + between(r, -1, 1) * ArcadeEconomy.SKEE_POCKET_SHIFT,
                between(r, ArcadeEconomy.SKEE_POCKET_WIDTH_MIN, ArcadeEconomy.SKEE_POCKET_WIDTH_MAX),
                between(r, ArcadeEconomy.SKEE_BAND_DRIFT_MIN, ArcadeEconomy.SKEE_BAND_DRIFT_MAX),
                between(r, ArcadeEconomy.SKEE_BAND_DRIFT_HZ_MIN, ArcadeEconomy.SKEE_BAND_DRIFT_HZ_MAX),
                between(r, 0, 2 * Math.PI),
                between(r, -1, 1) * ArcadeEconomy.SKEE_POWER_NOISE,
                Math.toRadians(between(r, -1, 1) * ArcadeEconomy.SKEE_AIM_NOISE_DEG));
    }

    /** Sweep phase in radians after {@code ms} of charge; the sweep speeds up by SKEE_METER_ACCEL a second. */
    private static double phase(Spec s, long ms) {
        double t = Math.max(0L, ms) / 1000.0;
        double accel = ArcadeEconomy.SKEE_METER_ACCEL, max = ArcadeEconomy.SKEE_METER_MAX_SPEEDUP;
        // tm is when the speedup reaches max. cycles integrates a sweep speed of 1 + accel·t, held
        // at max afterwards. For instance, with accel 0.25 and max 1.5, tm is 2 s.
        double tm = (max - 1.0) / accel;
        double cycles = t <= tm ? t + accel * t * t / 2.0 : tm + accel * tm * tm / 2.0 + max * (t - tm);
        return 2.0 * Math.PI * cycles * 1000.0 / s.periodMs();
    }

    /** The needle 0..1 after {@code ms} of charge. */
    public static double meter(Spec s, long ms) {
        double t = Math.max(0L, ms) / 1000.0;
        // The needle starts at 0 (cos 0 = 1) and rises first. The wobble can push it past 0..1,
        // hence the clamp.
        double m = 0.5 - 0.5 * Math.cos(phase(s, ms)) + s.wobble() * Math.sin(2.0 * Math.PI * s.wobbleHz() * t);
        return Math.max(0.0, Math.min(1.0, m));
    }

    /** Index of the half sweep the needle is in (0 rising, 1 falling, ...). */
    public static int halfSweep(Spec s, long ms) {
        // Even indices are rising halves and odd indices are falling halves.
        return (int) Math.floor(phase(s, ms) / Math.PI);
    }

    public static float clampAim(float aim) {
        return Math.max(-SkeeBallSim.maxAim(), Math.min(SkeeBallSim.maxAim(), aim));
    }

    /**
     * Launch power for a needle value at hold time {@code hold}: piecewise linear, with the sweet
     * band onto the bullseye powers and the pocket band onto the pocket powers, both bands drifting.
     */
    public static double curve(Spec s, double meter, long hold) {
        double t = Math.max(0L, hold) / 1000.0;
        double w = 2.0 * Math.PI * s.driftHz() * t + s.driftPhase();
        double sweet = s.sweet() + s.drift() * Math.sin(w);
        double pocket = s.pocket() + s.drift() * Math.sin(w + 1.7);
        // Needle knots map onto the power knots in ys below, so hitting the sweet band yields
        // bullseye powers.
        double[] xs = {0.0, sweet - s.bullWidth() / 2, sweet + s.bullWidth() / 2,
                pocket - s.pocketWidth() / 2, pocket + s.pocketWidth() / 2, 1.0};
        double[] ys = {0.0, BULL[0] - BULL[1], BULL[0] + BULL[1], POCKET[0] - POCKET[1], POCKET[0] + POCKET[1], 1.0};
        double m = Math.max(0.0, Math.min(1.0, meter));
        for (int i = 1; i < xs.length; i++) {
            if (m <= xs[i]) {
                // Coinciding knots take the upper value rather than dividing by zero.
                double f = xs[i] > xs[i - 1] ? (m - xs[i - 1]) / (xs[i] - xs[i - 1]) : 1.0;
                return ys[i - 1] + (ys[i] - ys[i - 1]) * f;
            }
        }
        return 1.0;
    }

    /** Power a throw held {@code holdMs} launches with, the ball's noise included. */
    public static float launchPower(Spec s, int holdMs) {
        // Noise is added after the curve, so a needle inside the sweet band can still land off the
        // bullseye.
        double p = curve(s, meter(s, holdMs), holdMs) + s.powerNoise();
        return (float) Math.max(0.0, Math.min(1.0, p));
    }

    /** Aim the ball leaves with: the player's aim held to the limit, plus the ball's noise. */
    public static float launchAim(Spec s, float aim) {
        // Clamped again after the noise, so the launch aim never exceeds maxAim.
        return clampAim((float) (clampAim(aim) + s.aimNoise()));
    }

    /** The ring a ball launched at this power and aim lands in (the sim run to the end). */
    public static String ringFor(double aim, double curve) {
        SkeeBallSim sim = new SkeeBallSim((float) curve, (float) aim);
        // Capped at 400 steps. A sim that has not landed by then still reads "miss".
        for (int i = 0; i < 400 && !sim.done(); i++) sim.step();
        return sim.ring;
    }

    /** Display colour of a ring. */
    public static int ringColor(String ring) {
        return switch (ring) {
            case "pocket" -> 0xFFFF4FD8;
            case "bullseye" -> 0xFFFFD54F;
            case "40" -> 0xFFFF5252;
            case "30" -> 0xFFFF9800;
            case "20" -> 0xFF66BB6A;
            case "10" -> 0xFF42A5F5;
            default -> 0xFF707070;
        };
    }
}
