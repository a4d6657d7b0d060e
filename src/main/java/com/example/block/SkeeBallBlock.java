/*
 * Defines a three-block skee-ball cabinet laid out in a line along facing: START where it was
 * placed, LANE one block ahead and TARGET two blocks ahead. Each part's ordinal is also its
 * distance from START, which lets startPos find the START from any part. Placement fills the two
 * forward blocks. updateShape checks only the front and back neighbours, so breaking one part
 * collapses the rest. Token use and empty-hand clicks from any part are forwarded to
 * SkeeBallManager at the START position, which holds the only block entity.
 */
package com.example.block;

import com.example.ModItems;
import com.example.arcade.SkeeBallManager;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.compat.Interact;
import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One solid multiblock cabinet occupying three blocks along the player's
 * forward axis:
 *
 *   [ START ]  where the player stands
 *   [ LANE  ]  the ramp
 *   [ TARGET]  the board you throw at
 *
 * The START part owns the {@link SkeeLaneBlockEntity}.
 */
public class SkeeBallBlock extends Block implements EntityBlock {
    public static final MapCodec<SkeeBallBlock> CODEC = simpleCodec(SkeeBallBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** Deck height, in pixels. */
    public static final double DECK_PX = 6;

    /**
     * Before rotation, START and LANE share a four-pixel deck with one-pixel side rails at x 0 and
     * x 15, and TARGET raises its deck to six pixels.
     */
    private static final Map<Direction, VoxelShape> START_SHAPE =
            ShapeCompat.rotateHorizontal(Shapes.or(
                    box(0, 0, 0, 16, 4, 16),   // start-line deck
                    box(0, 4, 0, 1, 7, 16),    // side rail -x
                    box(15, 4, 0, 16, 7, 16),  // side rail +x
                    box(0, 4, 13, 16, 10, 16)  // player-facing back wall
            ));
    private static final Map<Direction, VoxelShape> LANE_SHAPE =
            ShapeCompat.rotateHorizontal(Shapes.or(
                    box(0, 0, 0, 16, 4, 16),
                    box(0, 4, 0, 1, 7, 16),
                    box(15, 4, 0, 16, 7, 16),
                    box(1, 4, 0, 15, 7, 2),    // far wall
                    box(1, 4, 2, 15, 6, 4),    // lip steps up 1px each
                    box(1, 4, 4, 15, 5, 6)
            ));
    private static final Map<Direction, VoxelShape> TARGET_SHAPE =
            ShapeCompat.rotateHorizontal(Shapes.or(
                    box(0, 0, 0, 16, 6, 16),   // far deck
                    box(0, 0, 0, 16, 16, 2),   // board
                    box(0, 6, 0, 1, 12, 16),   // pit rail -x
                    box(15, 6, 0, 16, 12, 16)  // pit rail +x
            ));

    public SkeeBallBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.START));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public enum Part implements StringRepresentable {
        START("start"), LANE("lane"), TARGET("target");
        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * The ordinal doubles as the block distance from START along facing, so the declared order
         * START, LANE, TARGET carries meaning.
         */
        public int index() {
            return ordinal();
        }
    }

    /** The START corner of the cabinet that holds this part. */
    public static BlockPos startPos(BlockState state, BlockPos pos) {
        // Steps back against facing by that distance. Example: a TARGET at (0, 64, -2) facing
        // north gives START at (0, 64, 0).
        return pos.relative(state.getValue(FACING).getOpposite(), state.getValue(PART).index());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case START -> START_SHAPE.get(facing);
            case LANE -> LANE_SHAPE.get(facing);
            case TARGET -> TARGET_SHAPE.get(facing);
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true; // floating is your problem
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Here facing is the player's own look direction, so LANE and TARGET extend away from the
        // player.
        Direction facing = ctx.getHorizontalDirection();
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        BlockPos lane = pos.relative(facing);
        BlockPos target = pos.relative(facing, 2);
        // All three blocks share the clicked Y, so no separate build-height check is made.
        // Returning null cancels placement when LANE or TARGET is occupied or when TARGET lies
        // outside the world border.
        if (!level.getBlockState(lane).canBeReplaced(ctx)
                || !level.getBlockState(target).canBeReplaced(ctx)
                || !level.getWorldBorder().isWithinBounds(target)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.START);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        // Both parts copy START's state with only PART changed, so all three share one facing.
        level.setBlock(pos.relative(facing), state.setValue(PART, Part.LANE), Block.UPDATE_ALL);
        level.setBlock(pos.relative(facing, 2), state.setValue(PART, Part.TARGET), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // break one part, lose the whole cabinet
        Direction facing = state.getValue(FACING);
        int index = state.getValue(PART).index();
        // START and LANE check their forward neighbour, and LANE and TARGET check their backward
        // neighbour.
        boolean needForward = index != Part.TARGET.index() && dir == facing;
        boolean needBack = index != Part.START.index() && dir == facing.getOpposite();
        if (needForward || needBack) {
            // The expected part is one index further on or one back. Example: LANE, hearing from
            // its facing side, expects TARGET. A mismatch, including a different facing, turns
            // this part to air, which notifies the next part in turn.
            Part expected = Part.values()[index + (needForward ? 1 : -1)];
            boolean ok = neighbourState.is(this) && neighbourState.getValue(FACING) == facing
                    && neighbourState.getValue(PART) == expected;
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        // Changes from the sides, above or below are left to the default handling.
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // creative breaks one part instantly — break the rest too
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != Part.START) {
            // START is removed with its drops suppressed, and the other parts then fail their
            // neighbour check in updateShape.
            BlockPos start = startPos(state, pos);
            BlockState startState = level.getBlockState(start);
            if (startState.is(this)) {
                level.setBlock(start, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only arcade tokens are handled. Any other stack returns before any server work.
        if (!stack.is(ModItems.ARCADE_TOKEN)) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // The token stack itself is passed along with the START position, and only on the
            // server.
            SkeeBallManager.insertToken(sp, startPos(state, pos), stack);
        }
        return Interact.item(InteractionResult.CONSUME);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Whichever part is clicked, SkeeBallManager receives the same START position.
            SkeeBallManager.clicked(sp, startPos(state, pos));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the START state creates a SkeeLaneBlockEntity, and the other two parts get null.
        return state.getValue(PART) == Part.START ? new SkeeLaneBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Only the facing turns. The parts lie in one line along facing, so no part index changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, PART);
    }
}
