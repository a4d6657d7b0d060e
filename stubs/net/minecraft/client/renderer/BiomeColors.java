// Stand-in for Minecraft's BiomeColors (host, not rebuilt): biome tints; the stand-in world has one biome with the plains colours.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public final class BiomeColors {
    private BiomeColors() {
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        // A fixed colour, unlike Minecraft's biome blend.
        return 0x3F76E4;
    }
}
