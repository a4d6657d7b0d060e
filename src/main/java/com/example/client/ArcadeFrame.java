package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.GuiGraphicsExtractor;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

/**
 * The arcade drawing toolkit shared by the screens, the HUDs and the renderers: a millisecond
 * clock, colour helpers, scaled and glowing text, item icons, and the cabinet frame (marquee,
 * screen, CRT overlay, wallet and score table). Everything is drawn with fills and text.
 */
public final class ArcadeFrame {
    private ArcadeFrame() {
    }

    /** Height of the marquee above a cabinet screen, and the gap between them. */
    public static final int MARQUEE_H = 22;
    public static final int MARQUEE_GAP = 6;

    // --- clock and colours --------------------------------------------------------------------

    /** Milliseconds for UI animation (monotonic). */
    public static long now() {
        // Util.getMillis is monotonic, so animations don't jump when the system clock changes.
        return Util.getMillis();
    }

    /** {@code rgb} with its alpha replaced by {@code alpha} (0-255, clamped); the input alpha is ignored. */
    public static int withAlpha(int rgb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        // Example: alpha 300 clamps to 255, giving 0xFF112233 from 0x00112233. Alpha -5 gives
        // 0x00112233.
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Per-channel blend of two ARGB colours; {@code t} is clamped to 0..1 (0 gives a, 1 gives b). */
    public static int lerpColor(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        int out = 0;
        // Four passes blend blue, green, red and alpha, at shifts 0, 8, 16 and 24.
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            // Example: 0xFF000000 to 0xFFFFFFFF at 0.5 gives 0xFF808080, because 127.5 rounds to
            // 128.
            out |= (Math.round(ca + (cb - ca) * k) & 0xFF) << shift;
        }
        return out;
    }

    /** An opaque colour cycling through the hues once every 3 s; the offset (in turns) shifts the hue. */
    public static int rainbow(long ms, float phaseOffset) {
        // Example: ms 4500 with offset 0.75 gives 0.5 + 0.75 = 1.25, which wraps to hue 0.25.
        float h = (ms % 3000L) / 3000f + phaseOffset;
        return hsv(h - (float) Math.floor(h), 0.75f, 1f);
    }

    /** An opaque ARGB colour from hue (turns, 0..1), saturation and value (0..1). */
    public static int hsv(float h, float s, float v) {
        // floor wraps any hue into 0..1, so -0.25 becomes 0.75.
        float hh = (h - (float) Math.floor(h)) * 6f;
        // % 6 keeps the sector at 0..5 when float rounding pushes hh up to 6.0.
        int sector = (int) hh % 6;
        float f = hh - (int) hh;
        float p = v * (1f - s);
        float q = v * (1f - f * s);
        float t = v * (1f - (1f - f) * s);
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return 0xFF000000 | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(float c) {
        // Clamped so rounding can never spill into the neighbouring channel.
        return Math.max(0, Math.min(255, Math.round(c * 255f)));
    }

    // --- text ---------------------------------------------------------------------------------

    /** Text scaled about its top centre: centred horizontally on {@code cx}, top edge at {@code y}. */
    public static void scaledText(GuiGraphicsExtractor g, Font font, String s, float cx, float y, float scale,
                                  int argb, boolean shadow) {
        if (s == null || s.isEmpty()) return;
        g.pose().pushMatrix();
        // The translation comes before the scale, so cx and y are in unscaled pixels and the width
        // is scaled to centre.
        g.pose().translate(cx - font.width(s) * scale / 2f, y);
        g.pose().scale(scale, scale);
        g.text(font, s, 0, 0, argb, shadow);
        g.pose().popMatrix();
    }

    /** Text with a soft halo: the text at the four one-pixel offsets in the colour at {@code glowAlpha},
     *  then the text itself on top. */
    public static void glowText(GuiGraphicsExtractor g, Font font, String s, int x, int y, int argb, int glowAlpha) {
        // The halo copies are drawn first so the text itself lands on top.
        int glow = withAlpha(argb, glowAlpha);
        g.text(font, s, x - 1, y, glow, false);
        g.text(font, s, x + 1, y, glow, false);
        g.text(font, s, x, y - 1, glow, false);
        g.text(font, s, x, y + 1, glow, false);
        g.text(font, s, x, y, argb, true);
    }

    /** {@link #glowText} centred on {@code cx}. */
    public static void glowTextCentered(GuiGraphicsExtractor g, Font font, String s, int cx, int y, int argb,
                                        int glowAlpha) {
        glowText(g, font, s, cx - font.width(s) / 2, y, argb, glowAlpha);
    }

    /** A big title: each letter in its own rainbow hue, with a halo that breathes over time;
     *  centred on {@code cx} like {@link #scaledText}. */
    public static void neonTitle(GuiGraphicsExtractor g, Font font, String s, float cx, float y, float scale, long now) {
        if (s == null || s.isEmpty()) return;
        // The halo alpha swings between 40 and 70, one cycle about every 1885 ms (2π × 300).
        int glowAlpha = 40 + (int) (30 * (0.5 + 0.5 * Math.sin(now / 300.0)));
        g.pose().pushMatrix();
        g.pose().translate(cx - font.width(s) * scale / 2f, y);
        g.pose().scale(scale, scale);
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            // Each letter's hue is shifted 0.06 turns from the one before, then lightened 25%
            // toward white.
            int col = lerpColor(rainbow(now, i * 0.06f), 0xFFFFFFFF, 0.25f);
            glowText(g, font, ch, x, 0, col, glowAlpha);
            // The pen advances by the unscaled width because the pose is already scaled.
            x += font.width(ch);
        }
        g.pose().popMatrix();
    }

    // --- shapes and icons ---------------------------------------------------------------------

    /** An item drawn at {@code size} pixels (16 is the natural size) with its top-left at (x, y). */
    public static void itemIcon(GuiGraphicsExtractor g, ItemStack stack, float x, float y, int size) {
        if (stack == null || stack.isEmpty()) return;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Example: size 32 scales by 2, and size 8 by 0.5.
        g.pose().scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** A filled circle of radius {@code r} around (cx, cy), drawn as one-pixel rows. */
    public static void disc(GuiGraphicsExtractor g, float cx, float cy, float r, int argb) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        int rows = (int) Math.ceil(r);
        // Rows run from -ceil(r) to ceil(r) - 1, each sampled at its centre. For r = 2 the
        // half-widths round to 1, 2, 2 and 1.
        for (int i = -rows; i < rows; i++) {
            float yy = i + 0.5f;
            float half = (float) Math.sqrt(Math.max(0f, r * r - yy * yy));
            int w = Math.round(half);
            // Rows narrower than half a pixel are skipped.
            if (w > 0) g.fill(-w, i, w, i + 1, argb);
        }
        g.pose().popMatrix();
    }

    // --- the cabinet --------------------------------------------------------------------------

    /**
     * An arcade cabinet around the screen rectangle (x0, y0)-(x1, y1): a dark body with a neon
     * edge, the marquee with its glowing title above the screen, the screen's black glass and
     * bezel, and, when {@code panelH > 0}, the control panel {@link #MARQUEE_GAP} below the screen.
     * The caller draws the screen contents afterwards.
     */
    public static void drawCabinet(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1,
                                   String marquee, int panelH) {
        long now = now();
        // The body starts 4 px above the marquee.
        int top = y0 - MARQUEE_H - MARQUEE_GAP - 4;
        // With a panel the body extends past it by 6 px, and without one it ends 8 px below the
        // screen.
        int bottom = panelH > 0 ? y1 + MARQUEE_GAP + panelH + 6 : y1 + 8;
        // Body.
        g.fillGradient(x0 - 12, top, x1 + 12, bottom, 0xF0241A3A, 0xF00C0816);
        // outline takes a width and height, not a second corner.
        g.outline(x0 - 12, top, x1 - x0 + 24, bottom - top, withAlpha(rainbow(now, 0f), 200));
        // Marquee.
        int my0 = y0 - MARQUEE_H - MARQUEE_GAP;
        int my1 = y0 - MARQUEE_GAP;
        g.fillGradient(x0 - 4, my0, x1 + 4, my1, 0xFF3A1050, 0xFF180828);
        g.outline(x0 - 4, my0, x1 - x0 + 8, MARQUEE_H, withAlpha(0xFFFF3EC8, 220));
        // Chasing marquee bulbs along the top and bottom edges.
        for (int bx = x0; bx < x1; bx += 8) {
            // Every third bulb is lit, and the pattern shifts one bulb every 150 ms.
            boolean on = ((bx - x0) / 8 + now / 150) % 3 == 0;
            int c = on ? 0xFFFFE04A : 0xFF5A4A20;
            g.fill(bx, my0 + 1, bx + 2, my0 + 3, c);
            g.fill(bx, my1 - 3, bx + 2, my1 - 1, c);
        }
        if (marquee != null && !marquee.isEmpty()) {
            // (MARQUEE_H - 8) / 2 centres the 8-pixel-high text, giving 7 px with MARQUEE_H 22.
            glowTextCentered(g, font, marquee, (x0 + x1) / 2, my0 + (MARQUEE_H - 8) / 2, 0xFFFFE6F8, 90);
        }
        // Screen glass and bezel.
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF05050A);
        g.outline(x0 - 3, y0 - 3, x1 - x0 + 6, y1 - y0 + 6, withAlpha(0xFF3EF0FF, 160));
        g.fill(x0, y0, x1, y1, 0xFF0A0A14);
        // Control panel.
        if (panelH > 0) {
            int py = y1 + MARQUEE_GAP;
            g.fillGradient(x0, py, x1, py + panelH, 0xFF1C1630, 0xFF100C1C);
            g.outline(x0, py, x1 - x0, panelH, withAlpha(0xFFFF3EC8, 140));
        }
    }

    /** The CRT look over a screen rectangle, drawn after its contents and widgets: scanlines, dark
     *  corners and a faint glare along the top. */
    public static void drawCrt(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // Every second row is darkened for the scanlines.
        for (int y = y0; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, 0x14000000);
        }
        g.fill(x0, y0, x1, y0 + 3, 0x0CFFFFFF);
        g.fill(x0, y0, x0 + 3, y1, 0x20000000);
        g.fill(x1 - 3, y0, x1, y1, 0x20000000);
        g.fill(x0, y1 - 3, x1, y1, 0x20000000);
    }

    /** A wallet chip: the play-token icon and the token count, or FREE in free play. */
    public static void drawWallet(GuiGraphicsExtractor g, Font font, int x, int y, int w, int tokens, boolean freePlay) {
        int h = 18;
        int accent = 0xFFFFD54F;
        g.fill(x, y, x + w, y + h, 0xE0080810);
        g.outline(x, y, w, h, withAlpha(accent, 180));
        itemIcon(g, new ItemStack(ArcadeEconomy.playItem()), x + 2, y + 1, 16);
        // In free play the token count is replaced by FREE, shown in green.
        g.text(font, freePlay ? "FREE" : "x " + tokens, x + 20, y + 5, freePlay ? 0xFF39FF6A : accent, true);
    }

    /**
     * A leaderboard centred on {@code cx} from {@code y} down: a rank, name and score per line, at most
     * {@link #SCORE_ROWS} lines. The line at {@code highlightRank} (0-based; -1 for none) is lit.
     */
    public static void drawScoreTable(GuiGraphicsExtractor g, Font font, List<ScoreEntry> entries, int cx, int y,
                                      int highlightRank) {
        int w = 180;
        int x0 = cx - w / 2;
        long now = now();
        // At most SCORE_ROWS lines are drawn; any further entries are ignored.
        int rows = Math.min(SCORE_ROWS, entries.size());
        for (int i = 0; i < rows; i++) {
            ScoreEntry e = entries.get(i);
            int ry = y + i * 10;
            boolean hi = i == highlightRank;
            // The highlight's rainbow overrides the gold colour of first place.
            int col = hi ? rainbow(now, 0f) : i == 0 ? 0xFFFFD54F : 0xFFE6ECFF;
            if (hi) {
                g.fill(x0, ry - 1, x0 + w, ry + 9, withAlpha(col, 48));
            } else if (i % 2 == 0) {
                g.fill(x0, ry - 1, x0 + w, ry + 9, 0x18FFFFFF);
            }
            String rank = (i + 1) + ".";
            String name = e.name();
            // 70 px are kept for the rank column (names start at +24) and the right-aligned score.
            int maxName = w - 70;
            // Names lose one character at a time until they fit, but never drop below three
            // characters, so they can still overflow.
            while (font.width(name) > maxName && name.length() > 3) {
                name = name.substring(0, name.length() - 1);
            }
            String score = String.valueOf(e.score());
            g.text(font, rank, x0 + 4, ry, col, false);
            g.text(font, name, x0 + 24, ry, col, false);
            g.text(font, score, x0 + w - 4 - font.width(score), ry, col, false);
        }
    }

    /** Lines shown by {@link #drawScoreTable}. */
    public static final int SCORE_ROWS = 6;
}
