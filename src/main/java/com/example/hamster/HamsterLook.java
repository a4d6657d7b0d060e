package com.example.hamster;

import java.util.Random;

import net.minecraft.util.RandomSource;

/**
 * A hamster's look: fur, hat and outfit, packed into a single int.
 */
public record HamsterLook(int fur, int hat, int outfit) {

    /** Fur theme names; the colour tables below are indexed the same way. */
    public static final String[] FURS = {"golden", "white", "grey", "brown", "black", "cream",
            "ginger", "panda", "snowy", "calico"};
    /** How many base themes; indices at or above this are the rare furs. */
    public static final int BASE_FURS = 8;
    public static final String[] HATS = {"none", "top_hat", "crown", "party_hat", "cowboy_hat",
            "wizard_hat", "chef_hat", "propeller_cap", "bow", "santa_hat", "reindeer_antlers"};
    public static final String[] OUTFITS = {"none", "tuxedo", "racing_jersey", "cape", "hoodie",
            "tutu", "bee_suit", "christmas_sweater"};

    /**
     * Parallel colour tables, one entry per fur theme: body, belly, ear, stripe
     * (the stripe is 0 for themes without one).
     */
    public static final int[] FUR_BODY = {-2056112, -724758, -6644570, -7710156, -13751760, -993112,
            -2068440, -724242, -1379073, -725276};
    public static final int[] FUR_BELLY = {-3364, -1, -1907478, -1519704, -10857378, -1816, -6456, -1,
            -1, -1};
    public static final int[] FUR_EAR = {-4163528, -997168, -9407876, -10601954, -14935778, -2574208,
            -5222892, -14409176, -6502160, -2068440};
    public static final int[] FUR_STRIPE = {-4687824, 0, -10460564, -10601954, 0, 0, -3872, -14409176,
            -4662017, -13751760};

    public HamsterLook {
        // Any int maps into the fur table, so a negative value wraps instead of failing; an
        // unknown hat or outfit falls back to 0, "none".
        fur = Math.floorMod(fur, FURS.length);
        if (hat < 0 || hat >= HATS.length) hat = 0;
        if (outfit < 0 || outfit >= OUTFITS.length) outfit = 0;
    }

    /** Whether {@code fur} is one of the rare themes. */
    public static boolean rareFur(int fur) {
        return fur >= BASE_FURS;
    }

    public static final HamsterLook PLAIN = new HamsterLook(0, 0, 0);

    /** fur in bits 0-7, hat bits 8-15, outfit bits 16-23. */
    public int pack() {
        // Each field is assumed to fit in 8 bits; the constructor keeps all three within their
        // table sizes, so no field spills into its neighbour. Example: fur 7, hat 2, outfit 1
        // packs to 7 | 512 | 65536 = 66055.
        return fur | (hat << 8) | (outfit << 16);
    }

    public static HamsterLook unpack(int packed) {
        // Masking with 0xFF keeps each field in 0-255 regardless of the sign of the packed int;
        // the constructor then clamps out-of-range values.
        return new HamsterLook(packed & 0xFF, (packed >> 8) & 0xFF, (packed >> 16) & 0xFF);
    }

    public HamsterLook withHat(int newHat) {
        return new HamsterLook(fur, newHat, outfit);
    }

    public HamsterLook withOutfit(int newOutfit) {
        return new HamsterLook(fur, hat, newOutfit);
    }

    /** A random base fur with no hat or outfit. */
    public static HamsterLook randomFur(RandomSource random) {
        // Only base furs are rolled here, so rare furs never come from this path.
        return new HamsterLook(random.nextInt(BASE_FURS), 0, 0);
    }

    /** Racing lanes: a base fur plus, most of the time, a hat and an outfit. */
    public static HamsterLook randomRacer(Random random) {
        // One chance in three of no hat; otherwise an index from 1 upward, so "none" is never
        // picked in that branch.
        int hat = random.nextInt(3) == 0 ? 0 : 1 + random.nextInt(HATS.length - 1);
        int outfit = random.nextInt(3) == 0 ? 0 : 1 + random.nextInt(OUTFITS.length - 1);
        return new HamsterLook(random.nextInt(BASE_FURS), hat, outfit);
    }
}
