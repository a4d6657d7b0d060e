package com.example.block;

import com.example.ModItems;
import com.example.arcade.BowlingManager;
import com.example.block.entity.BowlingLaneBlockEntity;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A multi-block bowling alley. The start block carries the block entity; every
 * other part is placed relative to it and redirects interaction back to it.
 */
public class BowlingAlleyBlock extends Block implements EntityBlock {
    public static final MapCodec<BowlingAlleyBlock> CODEC = simpleCodec(BowlingAlleyBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /** Set on an alley placed mirrored, whose return sits counter-clockwise of the start. */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");

    /**
     * The parts of the alley. {@link #along} is the distance from the start
     * block in the facing direction.
     */
    public enum Part implements StringRepresentable {
        /** Carries the block entity; all other parts refer back to it. */
        START("start", 0),
        /** The ball return, beside the start block. */
        RETURN("return", 0),
        LANE1("lane1", 1),
        LANE2("lane2", 2),
        LANE3("lane3", 3),
        LANE4("lane4", 4),
        DECK("deck", 5),
        PIT("pit", 6),
        /** Sits on top of the pit. */
        HOOD("hood", 6);

        private final String name;
        private final int along;

        Part(String name, int along) {
            this.name = name;
            this.along = along;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }

        public int along() {
            return this.along;
        }

        public boolean isLane() {
            return this == LANE1 || this == LANE2 || this == LANE3 || this == LANE4;
        }
    }

    public static final double SURFACE = 2.0 / 16.0;

    // Shapes are drawn for one facing and rotated to each horizontal direction.
    private static final Map<Direction, VoxelShape> START_SHAPE = ShapeCompat.rotateHorizontal(
            Block.box(0, 0, 0, 16, 2, 16)
    );
    /** Lane surface, low gutters on both sides and thin side rails. */
    private static final Map<Direction, VoxelShape> LANE_SHAPE = ShapeCompat.rotateHorizontal(
            Shapes.or(
                    Block.box(2, 0, 0, 14, 2, 16),
                    Block.box(0, 0, 0, 2, 0.5, 16),
                    Block.box(14, 0, 0, 16, 0.5, 16),
                    Block.box(0, 0, 0, 0.5, 3, 16),
                    Block.box(15.5, 0, 0, 16, 3, 16)
            )
    );
    /** Pit floor with a back wall and two side walls. */
    private static final Map<Direction, VoxelShape> PIT_SHAPE = ShapeCompat.rotateHorizontal(
            Shapes.or(
                    Block.box(0, 0, 0, 16, 1, 16),
                    Block.box(0, 0, 0, 16, 16, 2),
                    Block.box(0, 0, 0, 1, 16, 16),
                    Block.box(15, 0, 0, 16, 16, 16)
            )
    );
    private static final Map<Direction, VoxelShape> HOOD_SHAPE = ShapeCompat.rotateHorizontal(
            Shapes.or(
                    Block.box(0, 0, 0, 16, 16, 15),
                    Block.box(0, 4, 15, 16, 16, 16)
            )
    );

    private static final Map<Direction, VoxelShape> RETURN_SHAPE = ShapeCompat.rotateHorizontal(
            Shapes.or(
                    Block.box(2, 0, 1, 14, 9, 15),
                    Block.box(4, 9, 3, 12, 11, 13)
            )
    );

    public BowlingAlleyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.START)
                .setValue(MIRRORED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

	    /** The start block of the alley that the given part belongs to. */
	    public static BlockPos startPos(BlockState state, BlockPos pos) {
	        Part part = state.getValue(PART);
	        Direction facing = state.getValue(FACING);
	        // Each non-start part walks back to the start block. With facing NORTH, a LANE3 at
	        // z=10 leads to the start at z=13, three blocks to the south.
	        return switch (part) {
	            case START -> pos;
	            // RETURN is placed clockwise of the start (counter-clockwise once mirrored), so the
	            // way back is the other way. This must mirror partPos.
	            case RETURN -> pos.relative(state.getValue(MIRRORED) ? facing.getClockWise() : facing.getCounterClockWise());
	            // The hood is one block above the pit, so drop one block before walking back along
	            // the lane.
	            case HOOD -> pos.below().relative(facing.getOpposite(), part.along());
	            default -> pos.relative(facing.getOpposite(), part.along());
	        };
	    }

    /** Where {@code part} sits, given the start block. */
	    public static BlockPos partPos(BlockPos start, Direction facing, Part part) {
	        // Inverse of startPos. Changing an offset here without changing it there breaks
	        // redirection to the start block.
	        return switch (part) {
	            case START -> start;
	            case RETURN -> start.relative(facing.getClockWise());
	            // HOOD and PIT share along = 6, and the hood is one block higher.
	            case HOOD -> start.relative(facing, part.along()).above();
	            default -> start.relative(facing, part.along());
	        };
	    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(PART)) {
            case START -> START_SHAPE.get(state.getValue(FACING));
            case RETURN -> RETURN_SHAPE.get(state.getValue(FACING));
            case PIT -> PIT_SHAPE.get(state.getValue(FACING));
            case HOOD -> HOOD_SHAPE.get(state.getValue(FACING));
            default -> LANE_SHAPE.get(state.getValue(FACING));
        };
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        BlockPos start = context.getClickedPos();
        Level level = context.getLevel();
        // Every part except START must land in a replaceable spot inside the build height and
        // world border. If any one fails, placement is refused, so no part of the alley is left
        // half-built.
        for (Part part : Part.values()) {
            if (part == Part.START) {
                continue;
            }
            BlockPos pos = partPos(start, facing, part);
            if (level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.START);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (Part part : Part.values()) {
            if (part == Part.START) {
                continue;
            }
            // Each part copies the start state, so it keeps the same FACING and only PART changes.
            level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /** The lane-line part at the given distance from the start block, or null past the pit. */
    @Nullable
    private static Part byAlong(int along) {
        // Only parts on the lane line are listed. RETURN and HOOD share an along value with START
        // and PIT, so they are left out to keep each value mapped to one part.
        return switch (along) {
            case 0 -> Part.START;
            case 1 -> Part.LANE1;
            case 2 -> Part.LANE2;
            case 3 -> Part.LANE3;
            case 4 -> Part.LANE4;
            case 5 -> Part.DECK;
            case 6 -> Part.PIT;
            default -> null;
        };
    }

    /**
     * Which part must lie to the {@code dir} of {@code part}, or null if
     * nothing is required on that side.
     */
    @Nullable
    private static Part linked(Part part, Direction facing, boolean mirrored, Direction dir) {
        Direction side = mirrored ? facing.getCounterClockWise() : facing.getClockWise();
        // The return and the hood link only back to their anchor. Any other side is free.
        if (part == Part.RETURN) {
            return dir == side.getOpposite() ? Part.START : null;
        }
        if (part == Part.HOOD) {
            return dir == Direction.DOWN ? Part.PIT : null;
        }
        if (part == Part.START && dir == side) {
            return Part.RETURN;
        }
        if (part == Part.PIT && dir == Direction.UP) {
            return Part.HOOD;
        }
        // Along the lane each part is joined to the next and the previous one.
        if (dir == facing) {
            // PIT has along 6, so byAlong(7) gives null and nothing is required beyond the pit.
            return byAlong(part.along() + 1);
        }
        if (dir == facing.getOpposite()) {
            // START has along 0, so nothing is required behind it.
            return part.along() > 0 ? byAlong(part.along() - 1) : null;
        }
        return null;
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction dir,
            BlockState neighbourState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighbourPos
    ) {
        Direction facing = state.getValue(FACING);
        // A part with no required neighbour on this side is never removed by that neighbour's
        // change.
        Part expected = linked(state.getValue(PART), facing, state.getValue(MIRRORED), dir);
        if (expected != null) {
            // The neighbour must be this block, face the same way and be the expected part.
            // Otherwise this part turns to air, and that change spreads along the links until the
            // whole alley is gone.
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == facing
                    && neighbourState.getValue(PART) == expected;
            if (!ok) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking any part removes the start block without drops,
        // so the rest of the alley goes with it.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != Part.START) {
            BlockPos start = startPos(state, pos);
            BlockState there = level.getBlockState(start);
            // Guard against the start already being gone or replaced by some other block.
            if (there.is(this)) {
                // Suppressing drops keeps creative breaking from dropping items. The cascade from
                // updateShape then clears the other parts.
                level.setBlock(start, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // The bowling ball is left to its own item use.
        if (stack.is(ModItems.BOWLING_BALL)) {
            // PASS lets the ball item's own use run instead of the block's.
            return Interact.item(InteractionResult.PASS);
        }
        if (!stack.is(ModItems.ARCADE_TOKEN)) {
            // Any other item falls through to the empty-hand interaction.
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        // Tokens are always sent to the start block, whichever part was clicked, so one lane keeps
        // one state.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            BowlingManager.insertToken(sp, startPos(state, pos));
        }
        // Returns SUCCESS on both sides, so the client shows the swing even though only the server
        // acts.
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            BowlingManager.clicked(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only START carries a block entity, and startPos is how every other part finds it.
        return state.getValue(PART) == Part.START ? new BowlingLaneBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring turns the facing as a rotation does, and puts the return on the other side.
        BlockState turned = state.rotate(mirror.getRotation(state.getValue(FACING)));
        return mirror == Mirror.NONE ? turned : turned.setValue(MIRRORED, !state.getValue(MIRRORED));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, PART, MIRRORED});
    }

    /** Parts are held together by {@link #updateShape}, not by support. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Survival is handled through neighbour links, so a part never breaks for lack of a block
        // below it.
        return true;
    }
}
