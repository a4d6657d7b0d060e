/*
 * Sets a tube's axis from the face it is placed against and shows a thin bar along that axis.
 * rotate swaps the horizontal axes on quarter turns, so tubes in rotated structures keep running
 * the right way.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A glowing glass tube running along one axis, set by the face it is placed against. */
public class NeonTubeBlock extends Block {
    /**
     * Built from the properties-only constructor.
     */
    public static final MapCodec<NeonTubeBlock> CODEC = simpleCodec(NeonTubeBlock::new);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    /**
     * Each bar is 2 pixels square and runs the full 16 pixels through the centre of the cell along
     * its axis.
     */
    private static final VoxelShape X_SHAPE = Block.box(0, 7, 7, 16, 9, 9);
    private static final VoxelShape Y_SHAPE = Block.box(7, 0, 7, 9, 16, 9);
    private static final VoxelShape Z_SHAPE = Block.box(7, 7, 0, 9, 9, 16);

    public NeonTubeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(AXIS)) {
            case X -> X_SHAPE;
            case Z -> Z_SHAPE;
            // Y is the only value left after X and Z, so default covers the vertical tube.
            default -> Y_SHAPE;
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placing against the top or bottom of a block gives a vertical tube; against an east or
        // west face it runs along X, and against a north or south face along Z.
        return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        Direction.Axis axis = state.getValue(AXIS);
        // A quarter turn swaps the two horizontal axes; a vertical tube stays vertical.
        if (axis != Direction.Axis.Y
                && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            return state.setValue(AXIS, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        // A half turn or no turn leaves every axis as it was, and Y never changes.
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }
}
