/*
 * Builds a hamster model by streaming coloured boxes and spinning blades to an Out receiver in a
 * fixed order: legs, a lift call, body, rump, fur markings, head, face, ears, outfit, win
 * decorations and finally the hat. Out.lift applies only to parts sent after it, so the legs stay
 * planted while everything from the body onward bobs with the run. Fur, outfit and hat are indices
 * into HamsterLook tables, and outfits and hats are then chosen by name. Mirrored left/right pairs
 * go through sym, and the head faces +Z.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterLook;

/**
 * The hamster, expressed as axis-aligned boxes in pixel units.
 */
public final class HamsterShape {
    static final int PINK = 0xFFF09AA8;
    static final int BLACK = 0xFF16121A;
    static final int GOLD = 0xFFFFC83A;

    private HamsterShape() {
    }

    /** Receives the boxes and blades that make up the shape. */
    public interface Out {
        void box(float x0, float y0, float z0, float x1, float y1, float z1, int color);

        /** A flat blade centered at (cx, cy, z), turned by the given angle. */
        void blade(float cx, float cy, float z, float angle, float length, float width, int color);

        /** Vertical offset for the parts that follow. */
        void lift(float offset);
    }

    /**
     * Build the body at the origin, facing +Z. {@code run} is the walk-cycle phase,
     * {@code move} its 0..1 weight.
     */
    public static void build(Out out, HamsterLook look, int wins, float run, float move, float time) {
        // Each colour is looked up by the fur index, so look.fur() must be a valid index into all
        // four tables.
        int body = HamsterLook.FUR_BODY[look.fur()];
        int belly = HamsterLook.FUR_BELLY[look.fur()];
        int ear = HamsterLook.FUR_EAR[look.fur()];
        int stripe = HamsterLook.FUR_STRIPE[look.fur()];

        // Leg offset along Z. With run = π/2 and move = 1 it is 0.75, so the front-left leg spans
        // z 1.75..2.65 and the front-right 0.25..1.15. With move = 0 all four legs stay at rest.
        float swing = (float) Math.sin(run) * 0.75F * move;

        // ---- Stubby legs, scrambling left/right in opposition (world-aligned) ----
        out.box(-1.5F, 0.0F, 1.0F + swing, -0.8F, 0.5F, 1.9F + swing, PINK);
        // The signs pair the legs diagonally: front-left and back-right move with +swing, while
        // front-right and back-left move with -swing.
        out.box(0.8F, 0.0F, 1.0F - swing, 1.5F, 0.5F, 1.9F - swing, PINK);
        out.box(-1.5F, 0.0F, -1.9F - swing, -0.8F, 0.5F, -1.0F - swing, PINK);
        out.box(0.8F, 0.0F, -1.9F + swing, 1.5F, 0.5F, -1.0F + swing, PINK);

        // ---- Barrel body, bobbing with the run ----
        out.lift((float) Math.abs(Math.sin(run)) * 0.28F * move);
        // The lift just above peaks twice per cycle because of the abs: run = π/2 with move = 1
        // raises the body 0.28 pixel, and run = π raises it 0.
        out.box(-1.6F, 0.45F, -2.2F, 1.6F, 3.0F, 2.0F, body);
        out.box(-1.35F, 0.3F, -1.9F, 1.35F, 0.45F, 1.8F, belly);

        // ---- Rump + tail ----
        out.box(-1.3F, 0.7F, -2.55F, 1.3F, 2.75F, -2.2F, body);
        out.box(-0.25F, 1.3F, -3.05F, 0.25F, 1.75F, -2.55F, PINK);
        // Back stripe, hidden under outfits.
        if (stripe != 0 && look.outfit() == 0) {
            // A stripe colour of 0 means the fur has no stripe; the strip lies 0.07 pixel thick on
            // the top of the body at y 3.0.
            out.box(-0.55F, 3.0F, -2.0F, 0.55F, 3.07F, 1.9F, stripe);
        }
        // Two fur patches, hidden under outfits.
        if (look.fur() == 9 && look.outfit() == 0) {
            // Only fur index 9 gets these patches. They are a hair wider than the body (±1.63
            // against ±1.6), so they show on its sides.
            out.box(-1.63F, 1.7F, -1.6F, -0.3F, 3.03F, 0.3F, 0xFF2E2A30);
            out.box(0.4F, 1.1F, -2.05F, 1.63F, 2.7F, -0.5F, 0xFFE07028);
        }
        // Unlike the stripe and the patches, these markings are drawn even when an outfit is worn.
        if (look.fur() == 8) {
            // Small white markings on the back and flank.
            out.box(-0.15F, 3.0F, 0.4F, 0.15F, 3.06F, 0.7F, 0xFFFFFFFF);
            out.box(-1.62F, 2.2F, -1.0F, -1.58F, 2.4F, -0.8F, 0xFFFFFFFF);
        }

        // ---- Head + chubby cheeks ----
        out.box(-1.4F, 0.9F, 2.0F, 1.4F, 3.15F, 3.6F, body);
        // The cheeks are wider than the head (±1.75 against ±1.4) and overlap its lower front.
        out.box(-1.75F, 0.85F, 2.3F, 1.75F, 2.0F, 3.4F, belly);

        // ---- Muzzle + nose ----
        out.box(-0.65F, 1.05F, 3.6F, 0.65F, 1.9F, 3.95F, belly);
        out.box(-0.25F, 1.6F, 3.95F, 0.25F, 1.92F, 4.08F, 0xFFF07A8E);

        // ---- Face markings in the ear color ----
        if (look.fur() == 7) {
            // Mirrored face patch in the ear colour, laid 0.03 pixel in front of the head's front
            // face at z 3.6.
            sym(out, 0.4F, 2.0F, 3.6F, 1.25F, 2.8F, 3.63F, ear);
        }

        // ---- Dark eyes with a little white highlight, blinking now and then ----
        if ((time + look.pack() * 13) % 80.0F < 3.0F) {
            // Eyes close for 3 of every 80 time units, shifted by 13 per pack value so that
            // hamsters blink out of step. For example, pack 2 at time 54 gives 80 % 80 = 0, so the
            // eyes are closed. Closed eyes are a thin slit (y 2.3..2.42) instead of the full eye
            // (y 2.15..2.65).
            sym(out, 0.55F, 2.3F, 3.6F, 1.05F, 2.42F, 3.67F, BLACK);
        } else {
            sym(out, 0.55F, 2.15F, 3.6F, 1.05F, 2.65F, 3.67F, BLACK);
            sym(out, 0.82F, 2.45F, 3.67F, 1.0F, 2.6F, 3.69F, 0xFFFFFFFF);
        }

        // ---- Whiskers ----
        sym(out, 1.75F, 1.6F, 3.05F, 2.65F, 1.67F, 3.12F, 0xFFEDE6DA);
        // Whiskers start at x 1.75, the outer edge of the cheeks, and stick out sideways.
        sym(out, 1.75F, 1.25F, 3.05F, 2.5F, 1.32F, 3.12F, 0xFFEDE6DA);

        // ---- Ears ----
        sym(out, 0.75F, 3.15F, 2.5F, 1.45F, 3.85F, 2.95F, ear);
        sym(out, 0.9F, 3.25F, 2.95F, 1.3F, 3.7F, 2.99F, PINK);

        // Most outfit boxes are slightly larger than the body, so they enclose the fur drawn
        // above.
        outfit(out, look.outfit());

        // ---- At 5 wins: a sash and a gold medal ----
        if (wins >= 5) {
            // At 5 or more wins the hamster gets a sash across the front of the body and a gold
            // medal with a lighter centre below the muzzle. 25 wins also passes this test, so a
            // champion shows both.
            out.box(-1.8F, 0.86F, 1.76F, 1.8F, 3.2F, 1.98F, 0xFF2A5AD8);
            out.box(-0.42F, 0.28F, 3.63F, 0.42F, 0.86F, 3.86F, GOLD);
            out.box(-0.2F, 0.45F, 3.86F, 0.2F, 0.7F, 3.9F, 0xFFFFF0A8);
        }
        // ---- Champion at 25 wins: a twin-blade spinning star above its head ----
        if (wins >= 25) {
            // The star floats 6.3 pixels up, bobbing by ±0.15 and turning 0.10 radians per time
            // unit. The second blade is offset by π/4 and sits 0.01 higher, so the two blades are
            // not coplanar.
            float bob = (float) Math.sin(time * 0.12F) * 0.15F;
            float spin = time * 0.10F;
            out.blade(0.0F, 6.3F + bob, 2.8F, spin, 0.55F, 0.55F, GOLD);
            out.blade(0.0F, 6.31F + bob, 2.8F, spin + 0.7854F, 0.55F, 0.55F, 0xFFFFE890);
        }

        // The hat's spin value gains 2 per unit of run on top of time, so the propeller turns
        // faster while the hamster walks.
        hat(out, look.hat(), time + run * 2.0F);
    }

    private static void shell(Out out, int color) {
        // Covers the body with a margin (x ±1.7 against ±1.6, top at 3.1 against 3.0), from behind
        // the rump up to z 1.7.
        out.box(-1.7F, 0.95F, -2.65F, 1.7F, 3.1F, 1.7F, color);
    }

    private static void band(Out out, float z0, float z1, int color) {
        // A full-height ring between z0 and z1, a little wider than the shell (±1.76 against ±1.7)
        // so it shows on top of it.
        out.box(-1.76F, 0.9F, z0, 1.76F, 3.16F, z1, color);
    }

    private static void outfit(Out out, int outfit) {
        // The outfit is chosen by name from the table, and any name without a case draws nothing.
        // The index must be valid for HamsterLook.OUTFITS.
        switch (HamsterLook.OUTFITS[outfit]) {
            case "tuxedo" -> {
                shell(out, 0xFF1E1C24);
                band(out, 1.2F, 1.75F, 0xFFF4F4F4);
                out.box(-0.6F, 0.4F, 3.2F, 0.6F, 0.88F, 3.62F, 0xFFD01830);
                sym(out, 0.2F, 0.8F, -3.25F, 1.2F, 1.9F, -2.65F, 0xFF1E1C24);
            }
            case "racing_jersey" -> {
                shell(out, 0xFFE02A3A);
                band(out, -1.0F, -0.4F, 0xFFF4F4F4);
                band(out, 0.4F, 1.0F, 0xFFF4F4F4);
                out.box(-0.7F, 3.1F, -0.3F, 0.7F, 3.17F, 0.3F, GOLD);
            }
            case "cape" -> {
                band(out, 1.1F, 1.7F, 0xFFD01830);
                // The cape lies along the top of the back (y 3.02..3.16) and hangs behind the rump
                // as a darker panel at z -3.45..-3.3.
                out.box(-1.5F, 3.02F, -3.3F, 1.5F, 3.16F, 1.1F, 0xFFD01830);
                out.box(-1.5F, 0.9F, -3.45F, 1.5F, 3.16F, -3.3F, 0xFFA80E22);
                out.box(-0.5F, 3.16F, -1.3F, 0.5F, 3.21F, -0.3F, GOLD);
            }
            case "hoodie" -> {
                shell(out, 0xFF3A6AE0);
                band(out, -2.7F, -2.2F, 0xFF284AA8);
                out.box(-1.2F, 3.1F, 0.4F, 1.2F, 3.7F, 1.7F, 0xFF284AA8);
                sym(out, 0.3F, 0.5F, 1.7F, 0.45F, 0.95F, 1.82F, 0xFFF4F4F4);
            }
            case "tutu" -> {
                // The tutu has no shell: its bodice covers only the front part of the body, and
                // the three skirt tiers above it narrow as they rise.
                out.box(-1.7F, 0.95F, -0.4F, 1.7F, 3.1F, 1.7F, 0xFFFF7EB8);
                out.box(-2.8F, 1.35F, -1.8F, 2.8F, 1.6F, 0.0F, 0xFFFF90C4);
                out.box(-2.5F, 1.6F, -1.6F, 2.5F, 1.85F, -0.2F, 0xFFFFA8D0);
                out.box(-2.2F, 1.85F, -1.4F, 2.2F, 2.1F, -0.4F, 0xFFFFC8E0);
            }
            case "bee_suit" -> {
                shell(out, 0xFFFFD030);
                band(out, -1.6F, -0.9F, BLACK);
                band(out, -0.2F, 0.5F, BLACK);
                sym(out, 0.3F, 3.16F, -1.3F, 1.9F, 3.24F, 0.1F, 0xFFE8F4FF);
            }
            case "christmas_sweater" -> {
                shell(out, 0xFF1E8A3A);
                band(out, -1.7F, -1.15F, 0xFFD8202C);
                band(out, 0.55F, 1.1F, 0xFFD8202C);
                out.box(-0.4F, 3.1F, -0.35F, 0.4F, 3.15F, -0.15F, 0xFFF4F4F4);
                out.box(-0.1F, 3.1F, -0.65F, 0.1F, 3.15F, 0.15F, 0xFFF4F4F4);
                sym(out, 1.7F, 1.8F, -0.45F, 1.75F, 2.1F, -0.15F, 0xFFF4F4F4);
                sym(out, 1.7F, 2.4F, 0.05F, 1.75F, 2.7F, 0.35F, 0xFFF4F4F4);
            }
            default -> {
            }
        }
    }

    private static void hat(Out out, int hat, float spin) {
        // Same name-based selection as for outfits; unknown names draw nothing.
        switch (HamsterLook.HATS[hat]) {
            case "top_hat" -> {
                out.box(-1.1F, 3.15F, 1.8F, 1.1F, 3.33F, 3.8F, 0xFF1E1C24);
                out.box(-0.72F, 3.33F, 2.15F, 0.72F, 4.9F, 3.45F, 0xFF1E1C24);
                out.box(-0.76F, 3.33F, 2.11F, 0.76F, 3.7F, 3.49F, 0xFFD01830);
            }
            case "crown" -> {
                out.box(-0.72F, 3.15F, 2.1F, 0.72F, 3.6F, 3.5F, GOLD);
                sym(out, 0.42F, 3.6F, 2.1F, 0.72F, 4.05F, 2.4F, GOLD);
                sym(out, 0.42F, 3.6F, 3.2F, 0.72F, 4.05F, 3.5F, GOLD);
                out.box(-0.15F, 3.6F, 3.2F, 0.15F, 4.2F, 3.5F, GOLD);
                out.box(-0.18F, 3.25F, 3.5F, 0.18F, 3.5F, 3.56F, 0xFFE8283A);
            }
            case "party_hat" -> {
                out.box(-0.7F, 3.15F, 2.1F, 0.7F, 3.7F, 3.5F, 0xFFFF5AA0);
                out.box(-0.5F, 3.7F, 2.3F, 0.5F, 4.3F, 3.3F, 0xFF3EF0FF);
                out.box(-0.3F, 4.3F, 2.5F, 0.3F, 4.9F, 3.1F, 0xFFFFE04A);
                out.box(-0.22F, 4.9F, 2.58F, 0.22F, 5.3F, 3.02F, 0xFFFFFFFF);
            }
            case "cowboy_hat" -> {
                out.box(-2.0F, 3.15F, 1.5F, 2.0F, 3.3F, 4.2F, 0xFF8A5A2C);
                sym(out, 1.7F, 3.3F, 1.5F, 2.0F, 3.65F, 4.2F, 0xFF8A5A2C);
                out.box(-0.75F, 3.3F, 2.15F, 0.75F, 4.3F, 3.45F, 0xFF8A5A2C);
                out.box(-0.79F, 3.3F, 2.11F, 0.79F, 3.55F, 3.49F, 0xFF3A2414);
            }
            case "wizard_hat" -> {
                out.box(-1.2F, 3.15F, 1.7F, 1.2F, 3.3F, 3.9F, 0xFF6A3CC8);
                out.box(-0.7F, 3.3F, 2.1F, 0.7F, 4.0F, 3.5F, 0xFF6A3CC8);
                out.box(-0.5F, 4.0F, 2.0F, 0.5F, 4.7F, 3.0F, 0xFF6A3CC8);
                out.box(-0.3F, 4.7F, 1.8F, 0.3F, 5.3F, 2.4F, 0xFF6A3CC8);
                out.box(-0.74F, 3.3F, 2.06F, 0.74F, 3.45F, 3.54F, GOLD);
                out.box(-0.2F, 3.55F, 3.5F, 0.2F, 3.9F, 3.57F, 0xFFFFE04A);
            }
            case "chef_hat" -> {
                out.box(-0.7F, 3.15F, 2.15F, 0.7F, 3.9F, 3.45F, 0xFFE8E8EE);
                out.box(-1.15F, 3.9F, 1.8F, 1.15F, 4.8F, 3.8F, 0xFFF8F8FA);
                out.box(-0.8F, 4.8F, 2.1F, 0.8F, 5.05F, 3.5F, 0xFFF8F8FA);
            }
            case "propeller_cap" -> {
                out.box(-0.75F, 3.15F, 2.05F, 0.0F, 3.6F, 3.55F, 0xFF3A6AE0);
                out.box(0.0F, 3.15F, 2.05F, 0.75F, 3.6F, 3.55F, 0xFFE8283A);
                out.box(-0.45F, 3.6F, 2.35F, 0.45F, 3.8F, 3.25F, 0xFFFFE04A);
                out.box(-0.6F, 3.15F, 3.55F, 0.6F, 3.27F, 4.15F, 0xFFFFE04A);
                out.box(-0.08F, 3.8F, 2.72F, 0.08F, 4.15F, 2.88F, 0xFF9A9CA6);
                // Two blades at right angles (π/2 apart), 0.01 apart in height, turning at 0.9
                // times the spin value.
                out.blade(0.0F, 4.16F, 2.8F, spin * 0.9F, 1.0F, 0.17F, 0xFF5CFF7A);
                out.blade(0.0F, 4.17F, 2.8F, spin * 0.9F + 1.5708F, 1.0F, 0.17F, 0xFFFF8A3E);
            }
            case "bow" -> {
                out.box(-0.2F, 3.15F, 2.6F, 0.2F, 3.6F, 3.0F, 0xFFE0408A);
                sym(out, 0.2F, 3.2F, 2.5F, 0.95F, 3.8F, 3.1F, 0xFFFF7EB8);
            }
            case "santa_hat" -> {
                int red = 0xFFD8202C;
                out.box(-1.15F, 3.15F, 1.85F, 1.15F, 3.5F, 3.75F, 0xFFF4F4F4);
                out.box(-0.85F, 3.5F, 2.05F, 0.85F, 4.1F, 3.55F, red);
                out.box(-0.6F, 4.1F, 1.85F, 0.6F, 4.55F, 3.05F, red);
                // Each tier of the tip moves further back in z, so the hat droops toward the rear
                // and ends in the white bobble.
                out.box(-0.38F, 4.45F, 1.35F, 0.38F, 4.85F, 2.15F, red);
                out.box(-0.32F, 4.6F, 0.85F, 0.32F, 5.15F, 1.4F, 0xFFFFFFFF);
            }
            case "reindeer_antlers" -> {
                int antler = 0xFF8A5A2C;
                out.box(-1.0F, 3.15F, 2.55F, 1.0F, 3.3F, 2.85F, 0xFF5A3A1E);
                sym(out, 0.6F, 3.3F, 2.55F, 0.82F, 4.45F, 2.8F, antler);
                sym(out, 0.82F, 3.85F, 2.55F, 1.45F, 4.05F, 2.8F, antler);
                sym(out, 1.25F, 4.05F, 2.55F, 1.45F, 4.55F, 2.8F, antler);
                sym(out, 0.82F, 4.3F, 2.55F, 1.1F, 4.5F, 2.8F, antler);
                // This red box in front of the muzzle fully encloses the nose (x ±0.25, z
                // 3.95..4.08).
                out.box(-0.32F, 1.5F, 3.95F, 0.32F, 2.02F, 4.2F, 0xFFE8202C);
            }
            default -> {
            }
        }
    }

    /**
     * Emits the box and then its mirror across x = 0. The mirror negates and swaps the x bounds so
     * they stay ordered; for example, 0.55..1.05 becomes -1.05..-0.55.
     */
    private static void sym(Out out, float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        out.box(x0, y0, z0, x1, y1, z1, color);
        out.box(-x1, y0, z0, -x0, y1, z1, color);
    }
}
