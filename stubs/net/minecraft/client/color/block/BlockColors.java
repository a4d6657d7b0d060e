// Stand-in for Minecraft's BlockColors (host, not rebuilt): the tint provider per block; untinted blocks give -1.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;


public class BlockColors {
    private final Map<Block, BlockColor> colors = new HashMap<>();

    public void register(BlockColor color, Block... blocks) {
        for (Block b : blocks) {
            colors.put(b, color);
        }
    }
}
