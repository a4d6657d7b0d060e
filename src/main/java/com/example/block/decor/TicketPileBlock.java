package com.example.block.decor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;

/** A loose heap of prize tickets, for dressing the redemption counter. */
public class TicketPileBlock extends ShapedDecorBlock {

    public TicketPileBlock(BlockBehaviour.Properties properties) {
        // A 14 by 14 base three pixels high, with an 8 by 8 mound on top, six pixels tall in all.
        super(properties, Shapes.or(Block.box(1, 0, 1, 15, 3, 15), Block.box(4, 3, 4, 12, 6, 12)));
    }
}
