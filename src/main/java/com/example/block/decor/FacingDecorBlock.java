/*
 * Gives decor blocks a horizontal facing. Placement turns the front towards the player, and rotate
 * and mirror keep FACING in step with structure transforms. getShape picks the outline for the
 * current facing from shapes built once in the constructor. Subclasses pass one north-facing shape
 * and may override placement.
 */
package com.example.block.decor;

import com.example.compat.ShapeCompat;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decor block that faces one of the four horizontal directions. Its shape is drawn facing
 * NORTH (the front on the north side) and turned to the facing; it is placed facing the player.
 */
public class FacingDecorBlock extends Block {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * One outline per facing, made once from the north-facing shape so that getShape is a plain
     * lookup.
     */
    private final Map<Direction, VoxelShape> shapes;

    public FacingDecorBlock(BlockBehaviour.Properties properties, VoxelShape northShape) {
        super(properties);
        this.shapes = ShapeCompat.rotateHorizontal(northShape);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, a player looking north places the block facing south, and the south entry
        // of the map is returned.
        return shapes.get(state.getValue(FACING));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns towards the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation gives the turn that maps FACING to its mirror image: FRONT_BACK turns
        // an EAST-facing block 180 degrees to WEST and leaves a NORTH-facing one as it is. rotate
        // then applies that turn.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
