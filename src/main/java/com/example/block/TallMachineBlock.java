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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A machine two blocks tall. The LOWER half stands for the whole machine: subclasses keep
 * their block entity there and {@link #open} receives its position. Both halves are placed
 * and broken together; the item is a DoubleHighBlockItem, which clears the cell above, and
 * {@link #setPlacedBy} sets the upper half there.
 */
public abstract class TallMachineBlock extends Block {
    /** The vanilla two-high property, so code that knows only vanilla doors and plants finds the lower half too. */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * The vanilla horizontal facing, so FACING only ever holds NORTH, SOUTH, EAST or WEST, and the
     * shape lookups always find an entry.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    private final Map<Direction, VoxelShape> lowerShapes;
    private final Map<Direction, VoxelShape> upperShapes;

    /** Both shapes are drawn facing north (the front at z = 0) and turned to each facing. */
    protected TallMachineBlock(BlockBehaviour.Properties properties, VoxelShape lowerShape, VoxelShape upperShape) {
        super(properties);
        // One shape per horizontal facing; getShape picks from these by FACING and HALF.
        this.lowerShapes = ShapeCompat.rotateHorizontal(lowerShape);
        this.upperShapes = ShapeCompat.rotateHorizontal(upperShape);
        // HALF and FACING must be registered in createBlockStateDefinition before this default
        // state can set them.
        registerDefaultState(stateDefinition.any()
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(FACING, Direction.NORTH));
    }

    /** Opens the machine for the player; runs on the server only. */
    protected abstract void open(ServerPlayer player, BlockPos lowerPos);

    /** The position of the LOWER half of the machine that holds this half. */
    public static BlockPos lowerPos(BlockState state, BlockPos pos) {
        // The UPPER half always sits directly above the LOWER one, so one step down reaches it; a
        // LOWER state returns its own position.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client does nothing but still gets SUCCESS, so the hand swings while the server
        // opens the screen.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            open(sp, lowerPos(state, pos));
        }
        // Both sides report SUCCESS for either half.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        // The two halves have separate shapes, each turned to the same facing.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? upperShapes.get(facing) : lowerShapes.get(facing);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        BlockPos above = pos.above();
        // The upper cell must be buildable and free, or nothing is placed.
        if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        // The front faces the player.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper half copies every other property of the lower one.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // Each half needs its partner: the lower half above it, the upper half below it.
        boolean partnerSide = half == DoubleBlockHalf.LOWER ? dir == Direction.UP : dir == Direction.DOWN;
        if (partnerSide) {
            // Only this block with the opposite HALF counts as a partner. Air or anything else
            // turns this half into air, which in turn removes its partner on the next shape
            // update.
            boolean ok = neighbourState.is(this) && neighbourState.getValue(HALF) != half;
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking the upper half removes the lower one without drops; the lower
        // half's removal then takes the upper one with it through updateShape.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.below();
            // The cell below is cleared only if it is still this block, so an unrelated block
            // below an orphaned upper half is never touched.
            if (level.getBlockState(lower).is(this)) {
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation only turns FACING; HALF is vertical and stays as it is.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A vertical stack looks the same in a mirror, so turning FACING to its mirrored direction
        // is all that is needed.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING);
    }
}
