package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.compat.ShapeCompat;
import com.example.network.WheelNetworking;
import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The prize wheel: a 3×3 wall of nine parts standing upright and facing the player who placed it.
 * PART 0..8 gives column (part % 3, left to right seen from the front) and row (part / 3, bottom
 * to top). The centre part ({@link #CENTER}) holds the {@link PrizeWheelBlockEntity}; the clicked
 * cell becomes the bottom middle.
 */
public class PrizeWheelBlock extends Block implements EntityBlock {
    public static final MapCodec<PrizeWheelBlock> CODEC = simpleCodec(PrizeWheelBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final int PARTS = 9;
    /**
     * Parts 0..8: column = part % 3, row = part / 3.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);
    /** Column 1, row 1: the hub, which holds the block entity. */
    public static final int CENTER = 4;
    /** The part placed where the player clicked: column 1, row 0. */
    private static final int BOTTOM = 1;

    /** The board stands in the back half of each cell; the front is at z = 0 when facing north. */
    private static final Map<Direction, VoxelShape> SHAPES = ShapeCompat.rotateHorizontal(Block.box(0, 0, 8, 16, 16, 16));

    public PrizeWheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement always replaces this with BOTTOM; the other parts are set in setPlacedBy.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, CENTER));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The viewer's right when standing in front of a wheel that faces {@code facing}. */
    public static Direction right(Direction facing) {
        // Facing north, the viewer stands to the north looking south, so their right is west,
        // which is north's counter-clockwise neighbour.
        return facing.getCounterClockWise();
    }

    /** Where {@code part} sits, given the centre. */
    public static BlockPos partPos(BlockPos center, Direction facing, int part) {
        // Column and row become offsets -1..1 from the centre. Part 0 is one left and one down;
        // part 1 is just below the centre; part 8 is one right and one up.
        return center.relative(right(facing), part % 3 - 1).relative(Direction.UP, part / 3 - 1);
    }

    /** The centre of the wheel that holds this part; the exact inverse of {@link #partPos}. */
    public static BlockPos center(BlockState state, BlockPos pos) {
        int part = state.getValue(PART);
        // The same offsets negated. Part 1 gives pos one block up; part 6 gives one right and one
        // down.
        return pos.relative(right(state.getValue(FACING)), 1 - part % 3).relative(Direction.UP, 1 - part / 3);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        // The clicked cell becomes the bottom middle, so the centre is one above it.
        BlockPos center = context.getClickedPos().above();
        // Every other cell must be buildable and free, or nothing is placed.
        for (int part = 0; part < PARTS; part++) {
            // The BOTTOM cell is checked by ordinary placement itself.
            if (part == BOTTOM) continue;
            BlockPos p = partPos(center, facing, part);
            if (level.isOutsideBuildHeight(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(context)) {
                // Returning null cancels placement outright, so a wheel is never left partly
                // built.
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, BOTTOM);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        BlockPos center = center(state, pos);
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            if (part == BOTTOM) continue;
            // Every part takes FACING from the placed state and only changes PART, so the matching
            // test in updateShape holds for all nine.
            level.setBlock(partPos(center, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /** A neighbour on one of this wheel's cells must be the matching part, or this part turns to air. */
    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        BlockPos center = center(state, pos);
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            // updateShape only reports face-adjacent neighbours, so only the wheel cells beside
            // this one can match here.
            if (partPos(center, facing, part).equals(neighbourPos)) {
                boolean ok = neighbourState.is(this)
                        && neighbourState.getValue(FACING) == facing
                        && neighbourState.getValue(PART) == part;
                // Turning to air updates this part's own neighbours in turn. One broken or wrong
                // part therefore takes down the whole wheel, cell by cell.
                return ok ? state : Blocks.AIR.defaultBlockState();
            }
        }
        // Neighbours outside the wheel don't affect it.
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking any other part removes the bottom middle (the part the item
        // placed) without drops, and the rest follows through updateShape.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != BOTTOM) {
            BlockPos bottom = partPos(center(state, pos), state.getValue(FACING), BOTTOM);
            // Skipped if the bottom is already gone, for instance mid-cascade.
            if (level.getBlockState(bottom).is(this)) {
                // UPDATE_SUPPRESS_DROPS keeps creative breaking from yielding the wheel item.
                level.setBlock(bottom, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            WheelNetworking.open(sp, center(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The parts hold each other up through updateShape.
        return true;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the centre gets a block entity; the other eight parts have none.
        return state.getValue(PART) == CENTER ? new PrizeWheelBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A landed spin is paid on the server; the cast holds because the type is checked.
        if (level.isClientSide() || type != ModBlockEntities.PRIZE_WHEEL) return null;
        return (l, p, s, be) -> PrizeWheelBlockEntity.serverTick(l, p, s, (PrizeWheelBlockEntity) be);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        // With no mirror, columns stay as they are.
        if (mirror == Mirror.NONE) return rotated;
        int part = state.getValue(PART);
        // Keeps the row and flips the column (0 and 2 swap). Part 3 becomes 5 and part 8 becomes
        // 6, while 1, 4 and 7 stay put.
        return rotated.setValue(PART, part / 3 * 3 + 2 - part % 3);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
