package com.example.block;

import com.example.compat.ShapeCompat;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A table two blocks wide. The main half (SIDE false) is where the player clicked when placing
 * it and stands for the whole table; the secondary half (SIDE true) sits to the placing
 * player's right. A plain BlockItem places it, so {@link #setPlacedBy} sets the second half.
 */
public abstract class WideMachineBlock extends Block {
    /**
     * The vanilla horizontal facing, so the shape map always has an entry for it.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** True on the secondary half, which holds no block entity. */
    public static final BooleanProperty SIDE = BooleanProperty.create("side");

    private final Map<Direction, VoxelShape> shapes;

    /** The shape of each half, drawn facing north (the front at z = 0). */
    protected WideMachineBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shapes = ShapeCompat.rotateHorizontal(shape);
        // The default state is the main half facing NORTH.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SIDE, false));
    }

    /** Opens the table for the player; runs on the server only. */
    protected abstract void open(ServerPlayer player, BlockPos mainPos);

    /** Seen from the front, the secondary half lies to the right of the main half. */
    private static Direction sideDir(Direction facing) {
        // FACING points out of the front, so the viewer's right is the counter-clockwise turn.
        // Example: facing NORTH gives WEST.
        return facing.getCounterClockWise();
    }

    /** The main half of the table that holds this half. */
    public static BlockPos mainPos(BlockState state, BlockPos pos) {
        // The secondary half is always one step toward sideDir from the main half, so stepping
        // back the other way reaches the main half.
        return state.getValue(SIDE) ? pos.relative(sideDir(state.getValue(FACING)).getOpposite()) : pos;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // The client does nothing but still gets SUCCESS; the server opens the table at the
            // main half for clicks on either half.
            open(sp, mainPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both halves share one shape, turned to FACING.
        return shapes.get(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who places the table.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos side = context.getClickedPos().relative(sideDir(facing));
        Level level = context.getLevel();
        // The second cell must be buildable and free, or nothing is placed.
        if (level.isOutsideBuildHeight(side) || !level.getWorldBorder().isWithinBounds(side)
                || !level.getBlockState(side).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(SIDE, false);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The secondary half copies FACING, which updateShape later requires to match.
        level.setBlock(pos.relative(sideDir(state.getValue(FACING))), state.setValue(SIDE, true), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        Direction facing = state.getValue(FACING);
        boolean side = state.getValue(SIDE);
        // Each half needs the other one next to it, facing the same way.
        Direction partner = side ? sideDir(facing).getOpposite() : sideDir(facing);
        if (dir == partner) {
            // The neighbour must be this block, facing the same way, with the other SIDE value. If
            // not, this half becomes air, and that removes the partner in turn.
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == facing
                    && neighbourState.getValue(SIDE) != side;
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking the secondary half removes the main one without drops.
        if (!level.isClientSide() && player.isCreative() && state.getValue(SIDE)) {
            BlockPos main = mainPos(state, pos);
            if (level.getBlockState(main).is(this)) {
                // The main cell is cleared only if it is still this block.
                level.setBlock(main, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation only turns FACING; SIDE keeps its value.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        // A mirror swaps the viewer's left and right, so SIDE is flipped on both halves to keep
        // the secondary half on the viewer's right.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING))).setValue(SIDE, !state.getValue(SIDE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE);
    }
}
