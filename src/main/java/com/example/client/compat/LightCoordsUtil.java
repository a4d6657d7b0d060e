package com.example.client.compat;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * Packed light coordinates (block light in bits 4-7, sky light in bits 20-23), under the newer
 * name for the 1.21.1 helpers.
 */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** The packed light at a position of the level, as the world renderer lights it. */
    public static int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        return LevelRenderer.getLightColor(level, pos);
    }

    /** Packs block and sky light (0-15 each). */
    public static int pack(int block, int sky) {
        // Out-of-range inputs are masked to their low four bits, not clamped: a block light of 17
        // packs as 1; pack(15, 15) gives 0xF000F0.
        return (block & 0xF) << 4 | (sky & 0xF) << 20;
    }

    /** The brighter of two packed values, per channel: block and sky each take their maximum. */
    public static int max(int a, int b) {
        // Each channel is compared separately, so pack(10, 2) and pack(3, 12) give pack(10, 12),
        // which matches neither input.
        int block = Math.max((a >> 4) & 0xF, (b >> 4) & 0xF);
        int sky = Math.max((a >> 20) & 0xF, (b >> 20) & 0xF);
        return pack(block, sky);
    }
}
