package com.example.arcade;

import java.util.List;
import java.util.Random;

/**
 * The prize wheel: 16 weighted segments (ArcadeEconomy.WHEEL_SEGMENTS), three paid tiers. Angles are
 * degrees of wheel rotation; segment i covers [i, i + 1) * 22.5 degrees, and the pointer reads the
 * segment at the wheel's angle modulo 360.
 */
public final class PrizeWheel {
    private PrizeWheel() {}

    public static int tiers() { return ArcadeEconomy.WHEEL_COSTS.length; }

    public static List<ArcadeEconomy.WheelSegment> segments() { return ArcadeEconomy.WHEEL_SEGMENTS; }

    private static int weight(ArcadeEconomy.WheelSegment s, int tier) {
        // An out-of-range tier uses the nearest valid jackpot multiplier.
        int mult = ArcadeEconomy.WHEEL_JACKPOT_WEIGHT_MULT[Math.max(0, Math.min(tiers() - 1, tier))];
        return s.kind() == ArcadeEconomy.WheelKind.JACKPOT ? s.weight() * mult : s.weight();
    }

    /** Weighted pick of a segment index; higher tiers weigh the jackpot more. */
    public static int roll(Random random, int tier) {
        List<ArcadeEconomy.WheelSegment> segs = segments();
        int total = 0;
        for (ArcadeEconomy.WheelSegment s : segs) total += weight(s, tier);
        // An all-zero weight total still draws from a range of one, and the fall-through then
        // gives segment 0.
        int r = random.nextInt(Math.max(1, total));
        for (int i = 0; i < segs.size(); i++) {
            // Each segment takes a share of the draw equal to its weight, in list order.
            r -= weight(segs.get(i), tier);
            if (r < 0) return i;
        }
        return 0;
    }

    /**
     * End angle of a spin from {@code from}: at least {@code turns} full turns forward, landing
     * {@code offset} segment widths off the centre of segment {@code seg}.
     */
    public static float target(float from, int seg, int turns, float offset) {
        float span = 360.0F / segments().size();
        float want = (seg + 0.5F + offset) * span;
        float base = from + turns * 360.0F;
        // This double modulo keeps the extra between 0 and 360 even when want < base. For example,
        // from 10 with three turns, segment 0 and offset 0 gives base 1090 and extra 1.25, ending
        // at 1091.25 = 3 * 360 + 11.25.
        float extra = ((want - base) % 360.0F + 360.0F) % 360.0F;
        return base + extra;
    }
}
