/*
 * Reads the main render target as a screenshot and crops a centred square whose side is PHOTO_CROP
 * times the shorter edge. It samples that square nearest-neighbour onto a SIZE by SIZE grid and
 * scales each channel by PHOTO_BRIGHTNESS. quantize then matches each pixel to the closest entry
 * of a 256-entry map palette, diffusing the error forward; the palette is built once and cached in
 * a static field. shoot captures, stamps flashMs, plays a sound and sends the bytes with the
 * session token and shot index. The HUD element added by register reads flashMs to draw a fading
 * white overlay.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.HudElementRegistry;
import com.example.client.compat.Pixels;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.PhotoNetworking;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.material.MapColor;

/**
 * The photo booth's camera: reads the last rendered frame, crops its centre square
 * ({@link ArcadeEconomy#PHOTO_CROP}), scales it to 128x128, brightens it and dithers it onto map
 * colours (a byte is base colour id * 4 + shade), then uploads it as a
 * {@link PhotoNetworking.ShotPayload}. A white flash on the HUD follows each shot.
 */
public final class PhotoCapture {
    /**
     * Side of the output image; the float and byte buffers and all index maths use SIZE * SIZE
     * pixels.
     */
    private static final int SIZE = ArcadeEconomy.PHOTO_SIZE;
    /** Map shade multipliers for shades 0..3, out of 255. */
    private static final int[] SHADE = {180, 220, 255, 135};
    /**
     * How long the white overlay takes to fade out after a shot.
     */
    private static final long FLASH_MS = 350L;

    /**
     * Null until the first quantize call fills it.
     */
    private static int[] palette;   // rgb per map byte, -1 where the byte is unused
    /**
     * Wall-clock time of the last shot; at 0 the age is huge, so no flash is drawn before the
     * first shot.
     */
    private static long flashMs;

    private PhotoCapture() {}

    public static void register() {
        // Added last, so the flash is drawn over the other HUD elements.
        HudElementRegistry.addLast(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "photo_flash"), PhotoCapture::flash);
    }

    /** Takes one shot now and sends it as shot {@code index} of session {@code token}. */
    public static void shoot(Minecraft mc, long token, int index) {
        // The frame is read before flashMs is stamped, so the captured frame was rendered without
        // this shot's flash.
        byte[] pixels = capture(mc);
        flashMs = System.currentTimeMillis();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.6F, 0.9F));
        // The payload holds one map byte per pixel, row by row.
        ClientPlayNetworking.send(new PhotoNetworking.ShotPayload(token, index, pixels));
    }

    /** The last rendered frame as 128x128 map-colour bytes. */
    public static byte[] capture(Minecraft mc) {
        // Floats let brightness and dithering error push values past 0..255; they are clamped only
        // when matched.
        float[] rgb = new float[SIZE * SIZE * 3];
        // Try-with-resources closes the NativeImage and frees its native pixel memory.
        try (NativeImage img = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            int w = img.getWidth(), h = img.getHeight();
            // With a 1920x1080 frame and a crop factor of 0.5, side = 540; the floor of 1 keeps
            // the sampling step non-zero for a tiny factor.
            int side = Math.max(1, (int) (Math.min(w, h) * ArcadeEconomy.PHOTO_CROP));
            // Centring offsets; for the example above, x0 = (1920 - 540) / 2 = 690 and y0 = 270.
            int x0 = (w - side) / 2, y0 = (h - side) / 2;
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Nearest-neighbour sampling with integer division: with side 540, x = 127
                    // reads column 690 + 127 * 540 / 128 = 690 + 535. Math.min keeps the index
                    // inside the image.
                    int c = Pixels.get(img, Math.min(w - 1, x0 + x * side / SIZE), Math.min(h - 1, y0 + y * side / SIZE));
                    int i = (y * SIZE + x) * 3;
                    // Bits 16..23, 8..15 and 0..7 are read as red, green and blue; alpha is
                    // ignored.
                    rgb[i] = ((c >> 16) & 0xFF) * ArcadeEconomy.PHOTO_BRIGHTNESS;
                    rgb[i + 1] = ((c >> 8) & 0xFF) * ArcadeEconomy.PHOTO_BRIGHTNESS;
                    rgb[i + 2] = (c & 0xFF) * ArcadeEconomy.PHOTO_BRIGHTNESS;
                }
            }
        }
        return quantize(rgb);
    }

    /** Nearest map colour per pixel, with Floyd-Steinberg error diffusion scaled by PHOTO_DITHER. */
    static byte[] quantize(float[] rgb) {
        // Unused bytes hold -1 and are skipped in the search below.
        int[] pal = palette();
        byte[] out = new byte[SIZE * SIZE];
        float k = ArcadeEconomy.PHOTO_DITHER;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int i = (y * SIZE + x) * 3;
                float r = clamp(rgb[i]), g = clamp(rgb[i + 1]), b = clamp(rgb[i + 2]);
                // Entry 0 is always -1 and is skipped, so the first usable entry replaces it
                // because every distance is below Float.MAX_VALUE.
                int best = 0;
                float bestD = Float.MAX_VALUE;
                for (int p = 0; p < pal.length; p++) {
                    if (pal[p] < 0) continue;
                    // Squared Euclidean distance in RGB; the square root is not needed to compare
                    // distances.
                    float dr = r - ((pal[p] >> 16) & 0xFF), dg = g - ((pal[p] >> 8) & 0xFF), db = b - (pal[p] & 0xFF);
                    float d = dr * dr + dg * dg + db * db;
                    if (d < bestD) {
                        bestD = d;
                        best = p;
                    }
                }
                // Indexes 128..255 become negative Java bytes but keep the same bit pattern, so
                // the byte still equals id * 4 + shade.
                out[y * SIZE + x] = (byte) best;
                // Error is taken from the clamped value minus the chosen colour and scaled by
                // PHOTO_DITHER; a factor of 0 turns dithering off and 1 gives full
                // Floyd-Steinberg.
                float[] err = {(r - ((pal[best] >> 16) & 0xFF)) * k, (g - ((pal[best] >> 8) & 0xFF)) * k, (b - (pal[best] & 0xFF)) * k};
                // Weights 7, 3, 5 and 1 sixteenths add up to one and only reach pixels not yet
                // quantized: right, below-left, below and below-right.
                spread(rgb, x + 1, y, err, 7 / 16F);
                spread(rgb, x - 1, y + 1, err, 3 / 16F);
                spread(rgb, x, y + 1, err, 5 / 16F);
                spread(rgb, x + 1, y + 1, err, 1 / 16F);
            }
        }
        return out;
    }

    private static void spread(float[] rgb, int x, int y, float[] err, float f) {
        // y is never negative here because callers pass only y or y + 1.
        if (x < 0 || x >= SIZE || y >= SIZE) return;
        int i = (y * SIZE + x) * 3;
        for (int c = 0; c < 3; c++) rgb[i + c] += err[c] * f;
    }

    private static float clamp(float v) {
        return Math.max(0F, Math.min(255F, v));
    }

    private static int[] palette() {
        // Built on first use and reused for later shots.
        if (palette == null) {
            int[] pal = new int[256];
            // 64 base ids times 4 shades fill all 256 entries at index id * 4 + shade.
            for (int b = 0; b < 64; b++) {
                MapColor mc = MapColor.byId(b);
                for (int s = 0; s < 4; s++) {
                    int col = mc.col;
                    // Id 0 and MapColor.NONE are marked -1 so they are never chosen. Each channel
                    // is scaled by SHADE[s] / 255 with integer division; channel 200 at shade 0
                    // becomes 200 * 180 / 255 = 141.
                    pal[b * 4 + s] = b == 0 || mc == MapColor.NONE ? -1
                            : (((col >> 16) & 0xFF) * SHADE[s] / 255) << 16
                            | (((col >> 8) & 0xFF) * SHADE[s] / 255) << 8
                            | ((col & 0xFF) * SHADE[s] / 255);
                }
            }
            palette = pal;
        }
        return palette;
    }

    private static void flash(GuiGraphicsExtractor g, DeltaTracker delta) {
        // A negative age, from the clock going backwards, draws nothing instead of a stuck
        // overlay.
        long age = System.currentTimeMillis() - flashMs;
        if (age < 0 || age > FLASH_MS) return;
        // Alpha falls linearly from 220 to 0; at age 175 ms it is 220 * 0.5 = 110.
        int alpha = (int) (220 * (1F - age / (float) FLASH_MS));
        // Covers the whole GUI area.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), ArcadeFrame.withAlpha(0xFFFFFF, alpha));
    }
}
