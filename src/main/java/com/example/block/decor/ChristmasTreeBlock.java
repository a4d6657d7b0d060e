package com.example.block.decor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;

/** A small decorated christmas tree: a trunk and three tiers narrowing to the top. */
public class ChristmasTreeBlock extends ShapedDecorBlock {

    public ChristmasTreeBlock(BlockBehaviour.Properties properties) {
        // A 2-pixel trunk, then tiers 12, 8 and 4 pixels wide, reaching the full block height of
        // 16.
        super(properties, Shapes.or(
                Block.box(7, 0, 7, 9, 2, 9),
                Block.box(2, 2, 2, 14, 7, 14),
                Block.box(4, 7, 4, 12, 12, 12),
                Block.box(6, 12, 6, 10, 16, 10)));
    }
}
