package com.example.arcade;

/**
 * Claw machine rules in case units: the case floor is 100 wide (x) by 60 deep (z) and the gantry
 * starts each run at its centre (50, 30).
 */
public final class ClawRules {
    private ClawRules() {}

    public static final float WIDTH = 100.0F;
    public static final float DEPTH = 60.0F;
    /** Gantry travel speed, case units per second. */
    private static final float GANTRY_SPEED = 40.0F;
    /** A run's drop must come before the machine stops counting the run as busy. */
    private static final long MAX_RUN_MS = 17_000L;
    /** Farthest a prize's centre may be from the claw's centre and still be caught. */
    private static final float JAW_REACH = 9.0F;

    /** The drop lies inside the case and the gantry could have travelled there from the start in the time. */
    public static boolean plausible(float x, float z, long elapsedMs) {
        // Written as a negation so that NaN coordinates also fail.
        if (!(x >= 0.0F && x <= WIDTH && z >= 0.0F && z <= DEPTH)) return false;
        if (elapsedMs < 0L || elapsedMs > MAX_RUN_MS) return false;
        double travel = Math.hypot(x - WIDTH / 2.0F, z - DEPTH / 2.0F);
        // A drop at corner (0, 0) is hypot(50, 30) ≈ 58.3 units away. That needs at least 58.3 /
        // 40 ≈ 1458 ms.
        return travel / GANTRY_SPEED * 1000.0 <= elapsedMs;
    }

    /**
     * Chance to lift a prize whose centre is {@code dist} from the claw: luck times grip at dead
     * centre, falling off with the square of the distance to nothing at the jaw's reach.
     */
    public static float grabChance(float dist, float grip, float luck) {
        if (dist >= JAW_REACH || grip <= 0.0F || luck <= 0.0F) return 0.0F;
        float r = dist / JAW_REACH;
        // At dist 4.5, r = 0.5, giving 1 - 0.25 = 0.75 of luck times grip. Grip above 1 counts as
        // 1.
        return Math.max(0.0F, Math.min(1.0F, luck * Math.min(1.0F, grip) * (1.0F - r * r)));
    }
}
