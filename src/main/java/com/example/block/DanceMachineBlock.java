package com.example.block;

import com.example.arcade.DanceManager;
import com.example.block.entity.DanceMachineBlockEntity;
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
 * Dance machine — a thin floor pad plus a cabinet of three stacked blocks (base / mid / top)
 * standing one block in front of the pad along the facing:
 *   - FACING : the horizontal direction from the pad to the cabinet (NORTH/SOUTH/EAST/WEST)
 *   - PART   : which slice of the machine this block is             (PAD/BASE/MID/TOP)
 *
 * The BlockEntity itself lives ONLY on the PAD (the floor tile). Right-clicking any of
 * the upper cells is forwarded to the pad via {@link #padPos}.
 *
 * Clicking any cell opens the dance menu. See {@link DanceManager}.
 */
public class DanceMachineBlock extends Block implements EntityBlock {

    /** Which slice of the machine this cell is. */
    public enum Part implements StringRepresentable {
        /**
         * Declaration order matters: getStateForPlacement and setPlacedBy walk values() and skip
         * PAD, so BASE, MID and TOP are checked and placed bottom-up.
         */
        PAD, BASE, MID, TOP;

        private final String name;
        /**
         * Locale.ROOT keeps the serialized names ("pad", "base", "mid", "top") independent of the
         * JVM locale; state files and models depend on these exact strings.
         */
        Part() { this.name = this.name().toLowerCase(java.util.Locale.ROOT); }
        @Override public String getSerializedName() { return name; }
    }

    /**
     * Codec only rebuilds the block from its properties; FACING and PART live in the block state,
     * not in the codec.
     */
    public static final MapCodec<DanceMachineBlock> CODEC = simpleCodec(DanceMachineBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** Height of the floor tile (3/16 of a block). */
    public static final double PAD_HEIGHT = 3.0 / 16.0;

    // Per-part hitboxes; {@link ShapeCompat#rotateHorizontal} derives the per-facing variants.
    private static final VoxelShape PAD_SHAPE  = Block.box(0, 0, 0, 16, PAD_HEIGHT * 16, 16);
    /**
     * Shapes are built for the NORTH-facing layout and rotated per facing. The back strip at z
     * 14..16 (x 1..15, 12 tall) gives the base a narrower lower edge than its 14-deep body.
     */
    private static final VoxelShape BASE_SHAPE = Shapes.or(Block.box(0, 0, 0, 16, 16, 14),
            Block.box(1, 0, 14, 15, 12, 16));
    private static final VoxelShape MID_SHAPE  = Block.box(0, 0, 0, 16, 16, 14);
    /**
     * The top's overhang, 16 deep from height 13 upward, reaches past the 14-deep body of the
     * cells below.
     */
    private static final VoxelShape TOP_SHAPE  = Shapes.or(Block.box(0, 0, 0, 16, 13, 14),
            Block.box(0, 13, 0, 16, 16, 16));

    /**
     * The PAD has no facing map because its slab is full-width on both axes, so rotation cannot
     * change it.
     */
    private static final Map<Direction, VoxelShape> BASE_SHAPE_BY_FACING = ShapeCompat.rotateHorizontal(BASE_SHAPE);
    private static final Map<Direction, VoxelShape> MID_SHAPE_BY_FACING = ShapeCompat.rotateHorizontal(MID_SHAPE);
    private static final Map<Direction, VoxelShape> TOP_SHAPE_BY_FACING = ShapeCompat.rotateHorizontal(TOP_SHAPE);

    public DanceMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.PAD));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    /**
     * Resolve the PAD (the only block-entity-bearing cell) from any cell of the dance machine.
     */
    public static BlockPos padPos(BlockState state, BlockPos clicked) {
        // padPos is the exact inverse of partPos: partPos steps forward along FACING and up, so
        // this steps down and back. Changing one without the other makes clicks and creative
        // breaks resolve to the wrong cell.
        Direction back = state.getValue(FACING).getOpposite();
        return switch (state.getValue(PART)) {
            case PAD  -> clicked;
            case BASE -> clicked.relative(back);
            case MID  -> clicked.below().relative(back);
            case TOP  -> clicked.below(2).relative(back);
        };
    }

    /** World position of the given part, assuming `pad` is the floor-tile anchor. */
    private static BlockPos partPos(BlockPos pad, Direction f, Part part) {
        return switch (part) {
            case PAD  -> pad;
            case BASE -> pad.relative(f);
            case MID  -> pad.relative(f).above();
            case TOP  -> pad.relative(f).above(2);
        };
    }

    /**
     * The PAD returns the same shape for every facing; the other parts look up their rotated
     * variant by FACING.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        Direction f = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case PAD  -> PAD_SHAPE;
            case BASE -> BASE_SHAPE_BY_FACING.get(f);
            case MID  -> MID_SHAPE_BY_FACING.get(f);
            case TOP  -> TOP_SHAPE_BY_FACING.get(f);
        };
    }

    /**
     * Only the click cell (= PAD) drives placement; we set the other three parts from
     * the centralised {@link #partPos} helper. Returning null cancels the click if any
     * of the other three cells is out of the world or can't be replaced.
     */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // FACING is the player's look direction, so the cabinet stands one block ahead of the pad,
        // away from the player.
        Direction f = ctx.getHorizontalDirection();
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // All three upper cells must be in build height, inside the world border and replaceable
        // before the pad is accepted. Otherwise a partial machine would be placed and would fall
        // apart in updateShape.
        for (var part : Part.values()) {
            if (part == Part.PAD) continue;
            BlockPos p = partPos(pos, f, part);
            if (level.isOutsideBuildHeight(p)
                    || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(ctx)) return null;
        }
        return this.defaultBlockState().setValue(FACING, f).setValue(PART, Part.PAD);
    }

    /** Place the other three parts once the PAD lands. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        Direction f = state.getValue(FACING);
        for (var part : Part.values()) {
            if (part == Part.PAD) continue;
            // Flag 3 is UPDATE_ALL, which notifies neighbours and clients. Each new part matches
            // what its already-placed lower neighbour expects, so updateShape does not tear it
            // down mid-placement.
            level.setBlock(partPos(pos, f, part), state.setValue(PART, part), 3);
        }
    }

    /**
     * The part that must be the neighbour in direction `dir` for an intact machine:
     * Pad to Base in Facing, Base to Pad back (opposite of Facing) and Mid above,
     * Mid to Base below and Top above, Top to Mid below; null means no part is
     * required in that direction.
     */
    @Nullable
    private static Part linked(Part part, Direction f, Direction dir) {
        // The links form one chain: PAD ↔ BASE ↔ MID ↔ TOP. Breaking any cell turns its linked
        // neighbours to air, and they in turn remove the rest.
        return switch (part) {
            case PAD  -> dir == f ? Part.BASE : null;
            case BASE -> dir == f.getOpposite() ? Part.PAD : dir == Direction.UP ? Part.MID : null;
            case MID  -> dir == Direction.DOWN ? Part.BASE : dir == Direction.UP ? Part.TOP : null;
            case TOP  -> dir == Direction.DOWN ? Part.MID : null;
        };
    }

    /**
     * Keep the machine together: if the neighbour in a linked direction is no longer the
     * expected part of this machine, this part turns to air.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        Direction f = state.getValue(FACING);
        Part expected = linked(state.getValue(PART), f, dir);
        if (expected != null) {
            // FACING must match as well, so two adjacent machines facing different ways never
            // count as each other's parts.
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == f
                    && neighbourState.getValue(PART) == expected;
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    /**
     * Creative break of an upper part: remove the pad without drops; updateShape then
     * collapses the remaining parts to air.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server, for creative players and for non-pad cells: the pad is removed with
        // UPDATE_SUPPRESS_DROPS, so the chain collapse drops no item. Breaking the pad itself goes
        // through the normal path.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != Part.PAD) {
            BlockPos pad = padPos(state, pos);
            // The pad is checked first, so a pad that is already gone or replaced is left
            // untouched.
            if (level.getBlockState(pad).is(this)) {
                level.setBlock(pad, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any held item is treated as an empty-hand click, so useWithoutItem opens the menu
        // whatever the player holds.
        return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu opens only on the server. SUCCESS is still returned on the client so the hand
        // swings and the click is consumed.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Every cell forwards the pad position, because only the pad carries the block entity.
            DanceManager.open(sp, padPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A block entity exists only on the PAD; the other three cells return null and hold no
        // data.
        return state.getValue(PART) == Part.PAD ? new DanceMachineBlockEntity(pos, state) : null;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }
    /**
     * Mirroring is expressed as a rotation of FACING. PART needs no change because the layout is
     * defined relative to FACING.
     */
    @Override @SuppressWarnings("deprecation") protected BlockState mirror(BlockState state, Mirror m) { return state.rotate(m.getRotation(state.getValue(FACING))); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Parts never check for support below; their survival is governed only by the links in
        // updateShape.
        return true;
    }
}
