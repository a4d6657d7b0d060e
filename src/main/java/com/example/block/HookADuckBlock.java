package com.example.block;

import com.example.arcade.DuckPondManager;
import com.example.block.entity.HookADuckBlockEntity;
import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Hook a Duck — a 3×3 single-layer pond made of nine parts. The centre part
 * ({@link #MASTER}) holds the one BlockEntity for the whole pond.
 */
public class HookADuckBlock extends Block implements EntityBlock {

    public static final MapCodec<HookADuckBlock> CODEC = simpleCodec(HookADuckBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Nine parts in a 3×3 grid: part % 3 is the column, part / 3 the row. */
    public static final int PARTS = 9;
    /**
     * PART values 0..8 map to the grid with column = part % 3 and row = part / 3. Part 4 is column
     * 1, row 1, the centre.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);
    /** Middle part that hosts the BlockEntity. */
    public static final int MASTER = 4;

    /**
     * One facing-to-shape map per part index, filled once in the static block below.
     */
    private static final Map<Direction, VoxelShape>[] SHAPES = new Map[PARTS];
    static {
        for (int part = 0; part < PARTS; part++) {
            // Column 0 gives e = +1 and column 2 gives e = -1. Row 0 gives n = -1 and row 2 gives
            // n = +1. The rims are added only on the outer edges of the 3×3 pond.
            int e = 1 - part % 3;         // +1 east ··· 0 middle ··· -1 west
            int n = part / 3 - 1;         // -1 north ·· 0 middle ··· +1 south
            // floor block: 16 wide, 9 tall, full depth; rims on the outer edges
            var s = Shapes.empty();
            s = Shapes.or(s, Block.box(0, 0, 0, 16, 9, 16));
            if (n < 0) s = Shapes.or(s, Block.box(0,  0,  0,  16, 12, 2));
            if (n > 0) s = Shapes.or(s, Block.box(0,  0, 14,  16, 12, 16));
            if (e > 0) s = Shapes.or(s, Block.box(14, 0,  0,  16, 12, 16));
            if (e < 0) s = Shapes.or(s, Block.box(0,  0,  0,  2,  12, 16));
            // Only the centre cell gets the raised 6×6 post, 13 tall.
            if (part == MASTER) s = Shapes.or(s, Block.box(5, 0, 5, 11, 13, 11));
            SHAPES[part] = ShapeCompat.rotateHorizontal(s);
        }
    }

    public HookADuckBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, MASTER));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    // Grid helpers: each part sits at its column offset along right(f) and its row offset
    // along the back of the pond, relative to the master.
    public static Direction right(Direction f) { return f.getCounterClockWise(); }

    public static BlockPos partPos(BlockPos master, Direction f, int part) {
        // Part index to world position. For example, part 0 sits at column offset -1 along
        // right(f) and row offset -1 toward the back.
        return master.relative(right(f), part % 3 - 1).relative(f.getOpposite(), part / 3 - 1);
    }

    public static BlockPos masterPos(BlockState state, BlockPos anyPart) {
        Direction f = state.getValue(FACING);
        int part = state.getValue(PART);
        // This is the exact inverse of partPos: it negates both offsets. Part 0 steps +1 along
        // right(f) and -1 along f, back to the master. Both methods must change together.
        return anyPart.relative(right(f), 1 - part % 3).relative(f, part / 3 - 1);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.getValue(PART)].get(state.getValue(FACING));
    }

    /** Only the master (click cell) drives placement; the other eight parts are set from its pos. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // FACING is opposite to the player's look, so the pond faces the player who placed it.
        Direction f = ctx.getHorizontalDirection().getOpposite();
        BlockPos master = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // All eight outer cells must be in build height, inside the world border and replaceable,
        // or the placement is cancelled and no partial pond is left.
        for (int part = 0; part < PARTS; part++) {
            if (part == MASTER) continue;
            BlockPos p = partPos(master, f, part);
            if (level.isOutsideBuildHeight(p)
                    || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(ctx)) return null;
        }
        return defaultBlockState().setValue(FACING, f).setValue(PART, MASTER);
    }

    /** Place the other eight parts once MASTER lands. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity by, ItemStack stack) {
        Direction f = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            if (part == MASTER) continue;
            // The outer parts copy the master's FACING and differ only in PART.
            level.setBlock(partPos(pos, f, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /**
     * Exact-counterpart only: if the neighbour sits on one of the pond's grid cells but is
     * not the matching part of this pond, this part turns to air.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState,
                                     LevelAccessor level, BlockPos currentPos, BlockPos neighbourPos) {
        BlockPos master = masterPos(state, currentPos);
        Direction f = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            // Only neighbours on one of this pond's nine cells are checked. The first matching
            // cell decides the result, keeping the part when the neighbour is the exact
            // counterpart and turning it to air otherwise. A neighbour outside the grid falls
            // through to super.
            if (partPos(master, f, part).equals(neighbourPos)) {
                boolean ok = neighbourState.is(this)
                        && neighbourState.getValue(FACING) == f
                        && neighbourState.getValue(PART) == part;
                return ok ? state : Blocks.AIR.defaultBlockState();
            }
        }
        return super.updateShape(state, dir, neighbourState, level, currentPos, neighbourPos);
    }

    // Same creative cleanup as DanceMachineBlock — see its playerWillDestroy javadoc.
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The centre cell is the master here, where the dance machine uses its pad. Breaking the
        // master itself follows the normal drop path.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != MASTER) {
            BlockPos master = masterPos(state, pos);
            if (level.getBlockState(master).is(this)) level.setBlock(master, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Fishing rods and off-hand items skip the block; a token in the main hand is inserted into the pond. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                              Level level, BlockPos pos,
                                              Player player,
                                              InteractionHand hand,
                                              BlockHitResult hit) {
        // Fishing rods skip the block's interaction, so the rod's own use runs instead.
        if (stack.getItem() instanceof FishingRodItem)
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // Off-hand clicks are skipped, so a single right-click is never handled twice.
        if (hand != InteractionHand.MAIN_HAND)
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // Only a token is inserted; any other item falls through to the default interaction.
        if (!DuckPondManager.isToken(stack))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Token insertion runs only on the server. SUCCESS is returned on both sides so the click
        // is consumed.
        if (!level.isClientSide() && player instanceof ServerPlayer sp)
            DuckPondManager.insertToken(sp, masterPos(state, pos));
        // Every part forwards to the master position, which holds the one block entity.
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos,
                                               Player player,
                                               BlockHitResult hit) {
        // Bare-hand clicks on any part are forwarded to the pond manager at the master.
        if (!level.isClientSide() && player instanceof ServerPlayer sp)
            DuckPondManager.clicked(sp, masterPos(state, pos));
        // SUCCESS is returned on the client as well, so the hand swings even though nothing runs
        // there.
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master cell, part 4, creates a block entity.
        return state.getValue(PART) == MASTER ? new HookADuckBlockEntity(pos, state) : null;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * Mirroring is expressed as a rotation of FACING. Rows stay because the grid is defined relative
     * to FACING, but a reflection reverses handedness, so each part takes column 2 - column.
     */
    @Override @SuppressWarnings("deprecation") protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        if (mirror == Mirror.NONE) return rotated;
        int part = state.getValue(PART);
        return rotated.setValue(PART, part / 3 * 3 + 2 - part % 3);
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART); }
}
