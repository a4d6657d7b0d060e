package com.example.arcade;

import java.util.List;
import java.util.Random;

/**
 * Photo booth prints on 128x128 map-colour bytes (a byte is base colour id * 4 + shade 0..3):
 * cleaning a client upload, the frame styles of ArcadeEconomy.PHOTO_STYLES with a date stamp,
 * and the 2x2 collage of a photo strip.
 */
public final class PhotoFrames {
    private PhotoFrames() {}

    private static final int SIZE = ArcadeEconomy.PHOTO_SIZE;
    /** Highest base colour id a 1.21.1 map knows (glow lichen). */
    private static final int MAX_BASE = 61;

    // Base colour ids used by the frames.
    private static final int SNOW = 8, ORANGE = 15, MAGENTA = 16, LIGHT_BLUE = 17, YELLOW = 18, LIME = 19,
            GRAY = 21, CYAN = 23, GREEN = 27, BLACK = 29;

    /** 3x5 digits 0-9 and '.', one row per 3-bit line, top first. */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {0, 0, 0, 0, 2}};

    /** The creeper face, 8x8, 1 = dark. */
    private static final int[] CREEPER = {0, 0x66, 0x66, 0x18, 0x3C, 0x3C, 0x24, 0};

    public static int styles() { return ArcadeEconomy.PHOTO_STYLES.length; }

    public static String styleKey(int style) {
        return ArcadeEconomy.PHOTO_STYLES[Math.max(0, Math.min(styles() - 1, style))];
    }

    private static byte colour(int base, int shade) { return (byte) (base * 4 + shade); }

    /** Replaces transparent or unknown colours with black, so every pixel prints. */
    public static void sanitize(byte[] px) {
        for (int i = 0; i < px.length; i++) {
            // The top six bits are the base colour id and the low two bits the shade; base 0 is
            // the transparent colour.
            int base = (px[i] & 0xFF) >> 2;
            if (base == 0 || base > MAX_BASE) px[i] = colour(BLACK, 1);
        }
    }

    private static void set(byte[] px, int x, int y, byte c) {
        // Writes outside the 128x128 picture or past a short array are dropped, so callers may
        // draw partly off-edge.
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE && y * SIZE + x < px.length) px[y * SIZE + x] = c;
    }

    private static void rect(byte[] px, int x0, int y0, int w, int h, byte c) {
        for (int y = y0; y < y0 + h; y++) for (int x = x0; x < x0 + w; x++) set(px, x, y, c);
    }

    /** Draws a frame of thickness t. */
    private static void border(byte[] px, int t, byte c) {
        rect(px, 0, 0, SIZE, t, c);
        rect(px, 0, SIZE - t, SIZE, t, c);
        rect(px, 0, 0, t, SIZE, c);
        rect(px, SIZE - t, 0, t, SIZE, c);
    }

    /** Writes the date stamp with its right edge at x, top at y. */
    private static void text(byte[] px, String s, int right, int y, byte c) {
        // Each glyph takes 3 columns plus 1 gap. With five characters and right = 117, drawing
        // starts at x = 98 and the last glyph fills 114..116.
        int x = right - s.length() * 4 + 1;
        for (int i = 0; i < s.length(); i++, x += 4) {
            char ch = s.charAt(i);
            // Characters other than digits and '.' draw nothing but still take their 4-pixel slot.
            int[] g = ch >= '0' && ch <= '9' ? GLYPHS[ch - '0'] : ch == '.' ? GLYPHS[10] : null;
            if (g == null) continue;
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((g[row] >> (2 - col) & 1) != 0) set(px, x + col, y + row, c);
        }
    }

    /** Frames the shot in a style and stamps the date; the seed places the style's random touches. */
    public static void apply(byte[] px, int style, String stamp, long seed) {
        // The same seed gives the same grain, mottling and sparkles, so a print can be redrawn
        // identically.
        Random r = new Random(seed);
        switch (styleKey(style)) {
            case "film" -> {
                // Grain first, then the black film edge with sprocket holes top and bottom.
                for (int i = 0; i < px.length; i++) {
                    // About one pixel in twelve keeps its base colour but switches to shade 3 or
                    // 2.
                    if (r.nextInt(12) == 0) {
                        int base = (px[i] & 0xFF) >> 2;
                        px[i] = colour(base, r.nextBoolean() ? 3 : 2);
                    }
                }
                border(px, 8, colour(BLACK, 0));
                // Holes start every 10 pixels from x = 4; the last one covers 114..117, inside the
                // black edge.
                for (int x = 4; x < SIZE - 4; x += 10) {
                    rect(px, x, 2, 4, 3, colour(SNOW, 2));
                    rect(px, x, SIZE - 5, 4, 3, colour(SNOW, 2));
                }
            }
            case "creeper" -> {
                border(px, 6, colour(GREEN, 1));
                // Mottled creeper skin on the frame.
                for (int i = 0; i < 400; i++) {
                    int x = r.nextInt(SIZE), y = r.nextInt(SIZE);
                    // Random points inside the picture are discarded, so the mottling lands only
                    // on the 6-pixel frame.
                    if (x < 6 || y < 6 || x >= SIZE - 6 || y >= SIZE - 6) set(px, x, y, colour(LIME, r.nextInt(3)));
                }
                // A creeper face in the top-left corner, 2 px per face pixel.
                rect(px, 6, 6, 16, 16, colour(LIME, 1));
                // The 16x16 face sits just inside the 6-pixel frame, over the picture's corner.
                for (int y = 0; y < 8; y++)
                    for (int x = 0; x < 8; x++)
                        if ((CREEPER[y] >> (7 - x) & 1) != 0) rect(px, 6 + x * 2, 6 + y * 2, 2, 2, colour(BLACK, 1));
            }
            default -> {
                // Neon: a magenta tube inside a cyan one, with sparkles scattered on the frame.
                border(px, 6, colour(CYAN, 2));
                rect(px, 2, 2, SIZE - 4, 2, colour(MAGENTA, 2));
                rect(px, 2, SIZE - 4, SIZE - 4, 2, colour(MAGENTA, 2));
                rect(px, 2, 2, 2, SIZE - 4, colour(MAGENTA, 2));
                rect(px, SIZE - 4, 2, 2, SIZE - 4, colour(MAGENTA, 2));
                for (int i = 0; i < 10; i++) {
                    int x = 8 + r.nextInt(SIZE - 16), y = 8 + r.nextInt(SIZE - 16);
                    // Sparkles are kept only in the left, right or top bands, so the middle and
                    // bottom stay clear and fewer than ten may be drawn.
                    if (x < 24 || x > SIZE - 24 || y < 24) {
                        set(px, x, y, colour(SNOW, 2));
                        set(px, x - 1, y, colour(LIGHT_BLUE, 2));
                        set(px, x + 1, y, colour(LIGHT_BLUE, 2));
                        set(px, x, y - 1, colour(LIGHT_BLUE, 2));
                        set(px, x, y + 1, colour(LIGHT_BLUE, 2));
                    }
                }
            }
        }
        // The orange date stamp of an old camera, bottom right inside the frame.
        text(px, stamp, SIZE - 11, SIZE - 16, colour(ORANGE, 2));
    }

    /** A strip print: up to four clean shots, scaled into a 2x2 grid on white, with the date below. */
    public static byte[] collage(List<byte[]> shots, String stamp) {
        byte[] out = new byte[SIZE * SIZE];
        // Areas not covered by a shot stay white.
        java.util.Arrays.fill(out, colour(SNOW, 2));
        // Cells are 58 pixels: columns at 4 and 66, rows at 2 and 62. The lower row ends at 119,
        // above the grey band at 121..127.
        int cell = 58;
        int[] xs = {4, 66};
        int[] ys = {2, 62};
        // Shots past the fourth are ignored; an empty list gives a white strip with only the date.
        for (int i = 0; i < Math.min(4, shots.size()); i++) {
            byte[] shot = shots.get(i);
            int ox = xs[i % 2], oy = ys[i / 2];
            for (int y = 0; y < cell; y++) {
                for (int x = 0; x < cell; x++) {
                    // Nearest-neighbour downscale from 128 to 58: cell column 57 reads source
                    // column 57 * 128 / 58 = 125.
                    int src = (y * SIZE / cell) * SIZE + x * SIZE / cell;
                    // A short shot array leaves the rest of its cell white.
                    if (src < shot.length) out[(oy + y) * SIZE + ox + x] = shot[src];
                }
            }
        }
        rect(out, 0, 121, SIZE, 7, colour(GRAY, 2));
        text(out, stamp, SIZE - 5, 122, colour(YELLOW, 2));
        return out;
    }
}
