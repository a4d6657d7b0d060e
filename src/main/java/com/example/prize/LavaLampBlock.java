package com.example.prize;

import com.example.block.decor.ShapedDecorBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;

/** A lava lamp: a base, the glass bottle and a cap. It glows; the wax is drawn by its model. */
public class LavaLampBlock extends ShapedDecorBlock {

    public LavaLampBlock(BlockBehaviour.Properties properties) {
        // The boxes are in pixels from 0 to 16. The base is 6 wide and 3 tall, the bottle runs up
        // to y 12, and the cap tops out at y 14.
        super(properties, Shapes.or(
                Block.box(5, 0, 5, 11, 3, 11),
                Block.box(6, 3, 6, 10, 12, 10),
                Block.box(6.5, 12, 6.5, 9.5, 14, 9.5)));
    }
}
