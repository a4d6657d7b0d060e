package com.example.client;

import com.example.client.platform.ClientTickEvents;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Seasonal decorations ({@link ArcadeClientConfig#holiday()}: the Christmas season, or forced on or
 * off in the Sound Tuner). While they are on, the machine renderers top their machines with
 * {@link #garland}: a green garland with blinking coloured bulbs and a snow cap.
 */
public final class HolidayDecor {
    private static final int[] BULBS = {0xFFFF3A3A, 0xFFFFD54F, 0xFF4AE0FF, 0xFF7CFF4C};
    private static boolean on;
    private static int tick;

    private HolidayDecor() {}

    public static void register() {
        on = ArcadeClientConfig.holiday();
        // holiday() re-reads the season at most once a minute; the flag is refreshed once a second.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Every 20 ticks, so at most a second out of date.
            if (++tick % 20 == 0) on = ArcadeClientConfig.holiday();
        });
    }

    /**
     * A garland along the top edge of a machine, centred on x = 0 and lying in z {@code z0..z1} at
     * height {@code y}, in the caller's pose. Does nothing out of season.
     */
    public static void garland(PoseStack.Pose pose, VertexConsumer vc, float halfWidth, float y, float z0, float z1,
                               int light, long ms) {
        if (!on) return;
        BoxDraw.box(pose, vc, -halfWidth, y, z0, halfWidth, y + 0.05f, z1, 0xFFF4F8FF, light);          // snow cap
        BoxDraw.box(pose, vc, -halfWidth - 0.02f, y - 0.06f, z1, halfWidth + 0.02f, y, z1 + 0.04f, 0xFF1F7A3A, light);
        // About 10 bulbs per block of half width, never fewer than 2. For halfWidth 0.55 that is 5
        // bulbs.
        int n = Math.max(2, (int) (halfWidth * 10));
        for (int i = 0; i < n; i++) {
            // Each bulb sits in the middle of an equal share of the width.
            float x = -halfWidth + (i + 0.5f) * (2 * halfWidth / n);
            // Every third bulb is dark. The pattern shifts every 400 ms, so the dark bulbs march
            // along.
            boolean lit = (ms / 400 + i) % 3 != 0;
            int c = BULBS[i % BULBS.length];
            // Lit bulbs use full brightness so they glow regardless of world light; dark bulbs
            // take the machine's light.
            BoxDraw.box(pose, vc, x - 0.02f, y - 0.11f, z1 + 0.01f, x + 0.02f, y - 0.06f, z1 + 0.05f,
                    lit ? c : BoxDraw.shade(c, 0.4f), lit ? 15728880 : light);
        }
    }
}
