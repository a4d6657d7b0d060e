/*
 * One class serves both the post and the rope, chosen per block instance by the post flag. Both
 * carry a horizontal AXIS, set from the placer's view and turned by rotate, but only the rope's
 * outline depends on it.
 */
package com.example.block.decor;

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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Queue barrier: either a brass post or the velvet rope slung between two posts. A rope runs
 * across the placer's view (AXIS); a post stands the same whichever way it is placed.
 */
public class VelvetRopeBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * A 6-pixel base plate, a 2-pixel shaft up to 14 pixels, and a 4-pixel cap.
     */
    private static final VoxelShape POST = Shapes.or(Block.box(5, 0, 5, 11, 1, 11), Block.box(7, 1, 7, 9, 14, 9),
            Block.box(6, 14, 6, 10, 16, 10));
    /**
     * The rope hangs 9 to 12 pixels up and is 2 pixels thick, spanning the full cell along its
     * axis.
     */
    private static final VoxelShape ROPE_X = Block.box(0, 9, 7, 16, 12, 9);
    private static final VoxelShape ROPE_Z = Block.box(7, 9, 0, 9, 12, 16);

    /**
     * True for the post variant, whose outline ignores AXIS.
     */
    private final boolean post;

    public VelvetRopeBlock(BlockBehaviour.Properties properties, boolean post) {
        super(properties);
        this.post = post;
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (post) {
            return POST;
        }
        return state.getValue(AXIS) == Direction.Axis.X ? ROPE_X : ROPE_Z;
    }

    /**
     * A player looking east gets SOUTH from getClockWise, so the axis is Z and the rope spans
     * north to south, across their view.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Across the view: a player looking north strings the rope east to west.
        return defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getClockWise().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Quarter turns swap X and Z so a rope in a rotated structure still lines up with the
        // rotated build; half turns keep the axis.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            return state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }
}
