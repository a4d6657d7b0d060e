/*
 * Builds a four-block race track from a single placed block. Placement succeeds only when the
 * three following positions are free and inside the world border, and setPlacedBy then fills them
 * with the same FACING and their PART index. Each part watches its neighbours along the track in
 * updateShape and turns to air if one no longer matches. Only part 0 gets a HamsterRaceBlockEntity
 * and a server ticker, and clicks on every part reach it through mainPos.
 */
package com.example.hamster;

import com.mojang.serialization.MapCodec;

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
 * The hamster race track: four blocks in a row, facing the player who placed it and running to
 * their right. Part 0 (the main block) holds the race; a click on any part goes to it.
 */
public class HamsterRaceBlock extends Block implements EntityBlock {
    public static final MapCodec<HamsterRaceBlock> CODEC = simpleCodec(HamsterRaceBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final int PARTS = 4;
    /**
     * Index along the track, 0 to PARTS - 1; 0 is the main block, the only part with a block
     * entity.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);

    /** A low tray with the lanes inside. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 5, 16);

    public HamsterRaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The direction from the main block along the track to parts 1, 2 and 3. */
    public static Direction along(BlockState state) {
        // For FACING north this is west: a player looking south places a north-facing track that
        // runs west, to their right.
        return state.getValue(FACING).getCounterClockWise();
    }

    /** The main block (part 0) of the track that holds this part. */
    public static BlockPos mainPos(BlockState state, BlockPos pos) {
        // Steps back PART blocks: part 2 of a north-facing track at x = 10 finds its main block at
        // x = 12.
        return pos.relative(along(state).getOpposite(), state.getValue(PART));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        Direction along = along(state);
        Level level = context.getLevel();
        // Every other part needs room, or nothing is placed.
        for (int part = 1; part < PARTS; part++) {
            // Parts 1 to 3 go 1, 2 and 3 blocks along from the clicked position, where part 0 will
            // go.
            BlockPos p = context.getClickedPos().relative(along, part);
            // Returning null cancels the placement, so no partial track is placed when any spot is
            // blocked.
            if (!level.getWorldBorder().isWithinBounds(p) || !level.getBlockState(p).canBeReplaced(context)) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Placed in order 1 to 3, each new part is the matching next neighbour of the one before,
        // so the shape updates its setBlock sends remove nothing.
        for (int part = 1; part < PARTS; part++) {
            level.setBlock(pos.relative(along(state), part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Each part checks the next and previous parts along the track; losing one loses the track.
        Direction along = along(state);
        int part = state.getValue(PART);
        // Part PARTS - 1 has no next and part 0 no previous, so the end parts only check inward;
        // updates from the sides, above or below skip the check.
        boolean needNext = part < PARTS - 1 && dir == along;
        boolean needPrev = part > 0 && dir == along.getOpposite();
        if (needNext || needPrev) {
            // For part 1, an update from along must show part 2, and one from the opposite side
            // must show part 0.
            int expected = part + (needNext ? 1 : -1);
            boolean ok = neighbourState.is(this) && neighbourState.getValue(FACING) == state.getValue(FACING)
                    && neighbourState.getValue(PART) == expected;
            // The removed part then fails the same check in its own neighbours, so the whole row
            // goes part by part.
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking any other part removes the main block without a drop.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != 0) {
            // Clearing the main block starts the updateShape chain that removes the other parts
            // too.
            BlockPos main = mainPos(state, pos);
            if (level.getBlockState(main).is(this)) {
                level.setBlock(main, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Any part forwards to the main block entity; if none is found there, the click does
        // nothing but still counts as handled.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(mainPos(state, pos)) instanceof HamsterRaceBlockEntity race) {
            race.use(sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Parts 1 to 3 carry no block entity, which keeps the race state in one place.
        return state.getValue(PART) == 0 ? new HamsterRaceBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only; since only part 0 has a block entity, only it ticks.
        return !level.isClientSide() && type == ModHamsters.RACE_TRACK_ENTITY
                ? (tickLevel, pos, blockState, be) -> HamsterRaceBlockEntity.serverTick(
                        tickLevel, pos, blockState, (HamsterRaceBlockEntity) be)
                : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // PART is kept: rotating FACING also rotates the along direction, so the numbering still
        // runs from the main block.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        if (mirror == Mirror.NONE) return rotated;
        // A real mirror reverses the row relative to the new along direction, so part p becomes
        // PARTS - 1 - p: 0 and 3 swap, as do 1 and 2.
        return rotated.setValue(PART, PARTS - 1 - state.getValue(PART));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
