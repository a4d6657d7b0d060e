/*
 * Builds, shapes and tears down a three-cell racing cabinet whose LOWER cell is the master, with
 * partPos and its inverse masterPos deriving every cell from the master and FACING. Placement
 * checks the UPPER and SEAT cells, then setPlacedBy fills them with copies of the master's state.
 * Each part clears itself in updateShape when an adjacent cabinet cell stops matching, and use on
 * any cell reaches RaceManager with the master position.
 */
package com.example.block;

import com.example.arcade.RaceManager;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.compat.ShapeCompat;
import com.example.entity.SeatProvider;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Pig Rush racing cabinet: LOWER (the master, with the {@link RaceCabinetBlockEntity}),
 * UPPER (the screen) above it, and SEAT in front of it, toward the player who placed it. The seat
 * holds the racer's {@link com.example.entity.SeatEntity}, so the block is a {@link SeatProvider}.
 */
public class RaceCabinetBlock extends Block implements EntityBlock, SeatProvider {
    public static final MapCodec<RaceCabinetBlock> CODEC = simpleCodec(RaceCabinetBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public enum Part implements StringRepresentable {
        LOWER("lower"), UPPER("upper"), SEAT("seat");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    // Drawn facing north: the front (and the seat) toward z = 0.
    private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(Part.class);

    static {
        // LOWER leaves a one-pixel margin at the front and sides, UPPER starts further back at z =
        // 4, and SEAT is a 12 by 12 pixel footprint seven pixels high; each box is turned into a
        // map keyed by facing.
        SHAPES.put(Part.LOWER, ShapeCompat.rotateHorizontal(Block.box(1, 0, 1, 15, 16, 16)));
        SHAPES.put(Part.UPPER, ShapeCompat.rotateHorizontal(Block.box(1, 0, 4, 15, 16, 16)));
        SHAPES.put(Part.SEAT, ShapeCompat.rotateHorizontal(Block.box(2, 0, 2, 14, 7, 14)));
    }

    public RaceCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.LOWER));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Where {@code part} sits, given the master (LOWER). */
    public static BlockPos partPos(BlockPos master, Direction facing, Part part) {
        return switch (part) {
            case LOWER -> master;
            case UPPER -> master.above();
            case SEAT -> master.relative(facing);
        };
    }

    /** The master (LOWER) of the cabinet that holds this part; the inverse of {@link #partPos}. */
    public static BlockPos masterPos(BlockState state, BlockPos pos) {
        return switch (state.getValue(PART)) {
            case LOWER -> pos;
            case UPPER -> pos.below();
            case SEAT -> pos.relative(state.getValue(FACING).getOpposite());
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The cabinet's front, and so its seat, points back at the placing player: a player
        // looking north gives FACING SOUTH and a seat one cell south of the master.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos master = context.getClickedPos();
        Level level = context.getLevel();
        // LOWER goes in the clicked cell, so only UPPER and SEAT are checked; either one being
        // outside build height or the world border, or not replaceable, returns null and cancels
        // the placement.
        for (Part part : Part.values()) {
            if (part == Part.LOWER) continue;
            BlockPos p = partPos(master, facing, part);
            if (level.isOutsideBuildHeight(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(context)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Each other part gets a copy of the master state with only PART changed, so all three
        // share FACING and pass each other's checks in updateShape.
        Direction facing = state.getValue(FACING);
        for (Part part : Part.values()) {
            if (part == Part.LOWER) continue;
            level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    /** A neighbour on one of this cabinet's cells must be the matching part, or this part turns to air. */
    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Only adjacent cells reach here: UPPER and SEAT each touch LOWER alone, while LOWER
        // touches both, so breaking UPPER clears LOWER, which in turn clears SEAT.
        Direction facing = state.getValue(FACING);
        BlockPos master = masterPos(state, pos);
        for (Part part : Part.values()) {
            if (partPos(master, facing, part).equals(neighbourPos)) {
                // A partner must be this block, face the same way and be exactly the part partPos
                // puts at that cell.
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
        // In creative, breaking another part removes the master without drops; the rest follows.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != Part.LOWER) {
            // The flag keeps the master's removal from dropping anything; the part still left then
            // loses its LOWER neighbour and clears itself in updateShape.
            BlockPos master = masterPos(state, pos);
            if (level.getBlockState(master).is(this)) {
                level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports SUCCESS without acting; the server hands RaceManager the master
        // position, the same from every cell.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            RaceManager.use(sp, masterPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master gets a block entity, so code needing it must resolve masterPos first.
        return state.getValue(PART) == Part.LOWER ? new RaceCabinetBlockEntity(pos, state) : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No support rule: parts are cleared by the partner checks in updateShape and the creative
        // break, not by what lies beneath.
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; the layout follows because partPos and masterPos read FACING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The cells lie along the facing axis and upward, so a mirror is matched by turning FACING
        // alone and PART stays as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
