package com.example.block.decor;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A strip of marquee bulbs hung on a wall. Clicking a wall face hangs it there, facing out;
 * otherwise it faces the player like other facing decor.
 */
public class MarqueeLightsBlock extends FacingDecorBlock {

    public MarqueeLightsBlock(BlockBehaviour.Properties properties) {
        // Drawn facing north: the strip's back sits against the wall on the south side.
        super(properties, Block.box(0, 5, 14, 16, 11, 16));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A wall face points away from the wall. Facing it turns the strip's back, south in the
        // drawn shape, onto that wall. Clicking an east face hangs it facing east.
        Direction face = context.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            return defaultBlockState().setValue(FACING, face);
        }
        // Floor and ceiling clicks fall back to facing the player.
        return super.getStateForPlacement(context);
    }
}
