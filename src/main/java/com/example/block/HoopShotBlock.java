/*
 * The Hoop Shot machine is four cells of one block type, told apart by PART and sharing one
 * FACING. Each part finds START from its own offsets, and partPos gives every cell's position from
 * START. Placement, the pairing check in updateShape, creative breaking and both use handlers all
 * work through START this way. Placement is refused unless the three other cells are free;
 * setPlacedBy then fills them. After that, a missing or mismatched cell turns its neighbours to
 * air, and the loss spreads through the machine. Tokens and clicks on any part go to HoopManager
 * keyed by START, where the block entity lives.
 */
package com.example.block;

import com.example.ModItems;
import com.example.arcade.HoopManager;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.compat.Interact;
import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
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
 * The Hoop Shot machine, laid out away from the player who placed it:
 *
 *   [ START ]  the throw line, where the player stands; holds the {@link HoopMachineBlockEntity}
 *   [ RAMP  ]  the ball-return ramp
 *   [ BACK  ]  the net cage, with TOP (backboard and hoop) on it
 *
 * FACING points from START toward the hoop.
 */
public class HoopShotBlock extends Block implements EntityBlock {
    public static final MapCodec<HoopShotBlock> CODEC = simpleCodec(HoopShotBlock::new);
    /**
     * Unlike in ArcadeMachineBlock, this FACING points away from the player who placed the
     * machine.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * The serialized names start, ramp, back and top are the values written into the block state.
     */
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public enum Part implements StringRepresentable {
        /**
         * The offsets give each part's cell. For example, facing east with START at (0, 64, 0),
         * RAMP is at (1, 64, 0), BACK at (2, 64, 0) and TOP at (2, 65, 0).
         */
        START("start", 0, 0), RAMP("ramp", 1, 0), BACK("back", 2, 0), TOP("top", 2, 1);

        private final String name;
        /** Blocks from START along FACING. */
        final int along;
        /** Blocks above START. */
        final int up;

        Part(String name, int along, int up) {
            this.name = name;
            this.along = along;
            this.up = up;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    // Drawn facing north, so the hoop end is toward z = 0.
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(Part.class);

    static {
        // START is a 2-pixel floor slab.
        SHAPES.put(Part.START, ShapeCompat.rotateHorizontal(Block.box(0, 0, 0, 16, 2, 16)));
        // RAMP is a 3-pixel floor with 1-pixel side rails that reach 8 pixels high.
        SHAPES.put(Part.RAMP, ShapeCompat.rotateHorizontal(Shapes.or(
                Block.box(0, 0, 0, 16, 3, 16),
                Block.box(0, 3, 0, 1, 8, 16),
                Block.box(15, 3, 0, 16, 8, 16))));
        // BACK is a floor with full-height side walls and a 4-pixel wall across the hoop edge.
        SHAPES.put(Part.BACK, ShapeCompat.rotateHorizontal(Shapes.or(
                Block.box(0, 0, 0, 16, 3, 16),
                Block.box(0, 3, 0, 16, 16, 4),
                Block.box(0, 3, 0, 1, 16, 16),
                Block.box(15, 3, 0, 16, 16, 16))));
        // TOP is a 3-pixel panel on the hoop edge, directly above the back wall.
        SHAPES.put(Part.TOP, ShapeCompat.rotateHorizontal(Block.box(0, 0, 0, 16, 16, 3)));
    }

    public HoopShotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement overwrites both defaults.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.START));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The START block of the machine that holds this part. */
    public static BlockPos startPos(BlockState state, BlockPos pos) {
        // startPos steps back against FACING by along and down by up. For example, TOP facing east
        // at (2, 65, 0) goes back 2 and down 1, to (0, 64, 0).
        Part part = state.getValue(PART);
        return pos.relative(state.getValue(FACING).getOpposite(), part.along).below(part.up);
    }

    /** Where {@code part} sits, given START; the inverse of {@link #startPos}. */
    public static BlockPos partPos(BlockPos start, Direction facing, Part part) {
        // For START both offsets are 0, so partPos returns start itself.
        return start.relative(facing, part.along).above(part.up);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every Part has a map covering all four horizontal facings, so this lookup cannot miss.
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The machine runs away from the player.
        Direction facing = context.getHorizontalDirection();
        BlockPos start = context.getClickedPos();
        Level level = context.getLevel();
        // Each of the three other cells must lie within the build height and the world border and
        // must hold a replaceable block. Any failure returns null, and nothing is placed at all.
        for (Part part : Part.values()) {
            if (part == Part.START) continue;
            BlockPos p = partPos(start, facing, part);
            if (level.isOutsideBuildHeight(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(context)) {
                return null;
            }
        }
        // FACING is the direction the player looks, not its opposite, so the hoop ends up farthest
        // from them.
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.START);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        // The cells are written in enum order, RAMP, BACK, TOP, each from START's state, so FACING
        // matches. A part's updateShape only runs when a neighbour changes, so a cell that is not
        // written yet does not tear down the parts placed before it.
        for (Part part : Part.values()) {
            if (part == Part.START) continue;
            level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /** A neighbour on one of this machine's cells must be the matching part, or this part turns to air. */
    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        Direction facing = state.getValue(FACING);
        BlockPos start = startPos(state, pos);
        // The loop also reaches this part's own cell, but that never equals neighbourPos. A
        // neighbour outside the machine's cells goes to the vanilla handling.
        for (Part part : Part.values()) {
            if (partPos(start, facing, part).equals(neighbourPos)) {
                // The neighbour must match block, facing and part, so another machine's cell with
                // a different facing does not count. For example, if BACK is broken, RAMP gets air
                // from BACK's cell and turns to air. START then loses RAMP, and TOP loses BACK,
                // until all four cells are gone.
                boolean ok = neighbourState.is(this)
                        && neighbourState.getValue(FACING) == facing
                        && neighbourState.getValue(PART) == part;
                return ok ? state : Blocks.AIR.defaultBlockState();
            }
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking another part removes START without drops; the rest follows.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != Part.START) {
            // Suppressing drops here keeps the START cell from dropping in creative; the remaining
            // cells then clear one another through updateShape.
            BlockPos start = startPos(state, pos);
            if (level.getBlockState(start).is(this)) {
                level.setBlock(start, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The basketball's own charged throw runs instead of the machine's use.
        if (stack.is(ModItems.ARCADE_BASKETBALL)) return Interact.item(InteractionResult.PASS);
        // Any item other than a token or the basketball is answered as if the hand were empty.
        if (!stack.is(ModItems.ARCADE_TOKEN)) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Whichever part was clicked, the token goes to HoopManager with START's position. The
            // client only returns SUCCESS.
            HoopManager.insertToken(sp, startPos(state, pos));
        }
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Clicks on any of the four parts reach HoopManager under the same START position.
            HoopManager.clicked(sp, startPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only START carries a HoopMachineBlockEntity, so startPos always leads to the block
        // entity.
        return state.getValue(PART) == Part.START ? new HoopMachineBlockEntity(pos, state) : null;
    }

    /**
     * This always returns true, so no part needs a block beneath it to stay in place.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The parts hold each other up through updateShape.
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; PART stays the same, because the offsets are measured along FACING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring goes through the rotation that Mirror gives for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Four facings times four parts gives 16 block states.
        builder.add(FACING, PART);
    }
}
