/*
 * A base for one-block machines with a horizontal FACING state. Placement turns the front back
 * toward the player who placed it. The collision and outline shape is looked up in a table that
 * the constructor builds once by turning a north-facing shape. rotate and mirror keep FACING
 * correct when structures are transformed. A use with an empty hand does work only on the server,
 * where it hands the player and this block's position to the subclass's open; both sides return
 * SUCCESS.
 */
package com.example.block;

import com.example.compat.ShapeCompat;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A single-block machine that faces the player who placed it. Using it on the server
 * calls {@link #open} with the block's own position.
 */
public abstract class ArcadeMachineBlock extends Block {
    /**
     * Reuses the vanilla horizontal facing property, so FACING only takes the four horizontal
     * directions.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** The shape, drawn facing north, turned to each horizontal facing. */
    private final Map<Direction, VoxelShape> shapes;

    /**
     * The subclass passes one north-facing shape. It is turned here once per block instance, so
     * getShape is only a map lookup.
     */
    protected ArcadeMachineBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shapes = ShapeCompat.rotateHorizontal(shape);
        // NORTH is the default because it matches the shape as drawn, before any turning.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Opens the machine for the player; runs on the server only. */
    protected abstract void open(ServerPlayer player, BlockPos pos);

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client, and for any player that is not a ServerPlayer, nothing opens; the result
        // is still SUCCESS.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            open(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING can only hold horizontal values, so the lookup always finds one of the four
        // turned shapes.
        return shapes.get(state.getValue(FACING));
    }

    /**
     * For example, a player looking north gets a machine facing south, with its front toward them.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A rotation changes only FACING; for example, CLOCKWISE_90 turns NORTH into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror gives a rotation for the current facing, so mirroring goes through the same
        // FACING update as rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Subclasses that add properties must call super, or FACING is lost from the state
        // definition.
        builder.add(FACING);
    }
}
