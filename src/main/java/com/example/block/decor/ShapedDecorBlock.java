/*
 * Holds a single outline given by the subclass and returns it for every state, since the block
 * adds no state properties.
 */
package com.example.block.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A decor block with one fixed shape, the same whichever way it is placed. */
public class ShapedDecorBlock extends Block {
    /**
     * Shared by every placed block of this instance and set once in the constructor.
     */
    private final VoxelShape shape;

    public ShapedDecorBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }
}
