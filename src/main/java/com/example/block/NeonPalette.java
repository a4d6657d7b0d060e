package com.example.block;

/**
 * The neon sign colours. Indices 0..COLORS.length-1 are fixed colours (ARGB); {@link #RAINBOW}
 * is the one extra, animated entry. {@link #COUNT} counts both.
 */
public final class NeonPalette {
    /** Pink, cyan, purple, lime, yellow, orange, red, white. */
    public static final int[] COLORS = {
            0xFFFF4FD8, 0xFF3EF0FF, 0xFF9B5CFF, 0xFF39FF6A,
            0xFFFFD54F, 0xFFFFB74D, 0xFFFF5252, 0xFFFFFFFF
    };
    /** The index of the rainbow entry, just past the fixed colours. */
    public static final int RAINBOW = COLORS.length;
    /**
     * With 8 fixed colours, COUNT is 9 and the valid indices are 0..8, where 8 is RAINBOW.
     */
    public static final int COUNT = COLORS.length + 1;
    /** Longest line a sign shows. */
    public static final int MAX_LENGTH = 16;

    private NeonPalette() {
    }

    /** A sign line as stored: formatting codes and control characters dropped, trimmed, at most 16 characters. */
    public static String sanitize(String text) {
        StringBuilder out = new StringBuilder();
        // The 16-character cap is counted before trimming. Leading spaces use up room, so "   "
        // followed by 16 letters keeps only 13 letters.
        for (int i = 0; i < text.length() && out.length() < MAX_LENGTH; i++) {
            char c = text.charAt(i);
            // A formatting code is the section sign and the character after it.
            if (c == '\u00a7') {
                // Skips the code character as well. A section sign at the very end just ends the
                // loop.
                i++;
                continue;
            }
            if (!Character.isISOControl(c)) out.append(c);
        }
        return out.toString().trim();
    }
}
