package com.example.client.compat;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Pixel access on a {@code NativeImage} in 0xAARRGGBB: the red and blue
 * channels are swapped at this boundary to match the image's own layout.
 */
public final class Pixels {

    private Pixels() {
    }

    // Swaps the red and blue bytes, leaving alpha and green in place.
    private static int swap(final int c) {
        // Keeps alpha and green (mask ~0xff00ff) and swaps bytes 0 and 2: 0xAARRGGBB becomes
        // 0xAABBGGRR. Applying it twice restores the input.
        return c & ~0xff00ff | c >> 16 & 0xff | (c & 0xff) << 16;
    }

    public static void set(final NativeImage img, final int x, final int y, final int argb) {
        // Swapped on write and on read, so set then get returns the same argb.
        img.setPixelRGBA(x, y, swap(argb));
    }

    public static int get(final NativeImage img, final int x, final int y) {
        return swap(img.getPixelRGBA(x, y));
    }
}
