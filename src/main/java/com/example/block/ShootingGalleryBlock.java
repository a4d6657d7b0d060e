/*
 * Defines the twelve-part shooting gallery cabinet and the arithmetic that converts between a part
 * index and a world position. A part index splits into a layer (index / 3) and a column (index %
 * 3). partPos and masterPos undo each other by stepping sideways along right(facing), stepping
 * backward by depth(layer), and lifting the top layer one block. Placement checks and fills the
 * eleven other positions from the master. updateShape removes any part whose cabinet neighbour no
 * longer matches, so breaking one part spreads through the whole cabinet. A click on any part is
 * forwarded to GalleryManager at the master position, where the only block entity lives.
 */
package com.example.block;

import com.example.arcade.GalleryManager;
import com.example.block.entity.ShootingGalleryBlockEntity;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Shooting Gallery cabinet: a 3-wide multiblock of twelve parts, laid out
 * as four layers of three columns each:
 *
 *   layer 0 : the counter, in front
 *   layer 1 : the floor, one block back
 *   layer 2 : the back wall, two blocks back
 *   layer 3 : the top, above the back wall
 *
 * The MASTER part (the middle counter block) owns the one
 * {@link ShootingGalleryBlockEntity}.
 */
public class ShootingGalleryBlock extends Block implements EntityBlock {
    public static final MapCodec<ShootingGalleryBlock> CODEC = simpleCodec(ShootingGalleryBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final int PARTS = 12;
    /**
     * Values run 0 to 11, and the index alone fixes a part's slot: part 4 is layer 1, column 1,
     * the middle floor block.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);
    /** the middle column of the counter layer */
    public static final int MASTER = 1;
    public static final int LAYER_COUNTER = 0;
    public static final int LAYER_FLOOR = 1;
    public static final int LAYER_WALL = 2;
    public static final int LAYER_TOP = 3;

    // each shape is rotated for every horizontal facing
    private static final Map<Direction, VoxelShape> COUNTER =
            ShapeCompat.rotateHorizontal(Shapes.or(box(0, 0, 1, 16, 13, 16), box(0, 13, 0, 16, 15, 16)));
    /**
     * Boxes are in pixels of one block, 0 to 16, drawn for a single orientation and then rotated.
     * The floor is a one-pixel slab, and the wall keeps its four-pixel panel at z 12 to 16.
     */
    private static final Map<Direction, VoxelShape> FLOOR =
            ShapeCompat.rotateHorizontal(box(0, 0, 0, 16, 1, 16));
    private static final Map<Direction, VoxelShape> WALL =
            ShapeCompat.rotateHorizontal(Shapes.or(box(0, 0, 12, 16, 16, 16), box(0, 0, 0, 16, 1, 16)));
    /**
     * The top repeats the wall panel and adds a three-pixel ledge from z 4 to 12 along its upper
     * edge.
     */
    private static final Map<Direction, VoxelShape> TOP =
            ShapeCompat.rotateHorizontal(Shapes.or(box(0, 0, 12, 16, 16, 16), box(0, 13, 4, 16, 16, 12)));

    public ShootingGalleryBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, MASTER));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    // ---- geometry relative to facing: right = counter-clockwise-of-facing --

    public static int layer(int part) {
        return part / 3;
    }

    public static int column(int part) {
        // Column 0 is one end, column 2 the other, and column 1 the middle column shared by the
        // master.
        return part % 3;
    }

    /** the direction "right" when looking the same way the player does */
    public static Direction right(Direction facing) {
        // For facing north this gives west, which is the right-hand side of a player looking south
        // at the front of the cabinet.
        return facing.getCounterClockWise();
    }

    /**
     * Maps layers 0, 1, 2 and 3 to 0, 1, 2 and 2 blocks behind the counter row.
     */
    private static int depth(int layer) {
        return layer >= 2 ? 2 : layer; // layer 3 sits above the wall, at the same depth
    }

    public static BlockPos partPos(BlockPos master, Direction facing, int part) {
        int layer = layer(part);
        // Example: facing north (right = west), part 11 (layer 3, column 2) is one block west, two
        // blocks south and one block up from the master.
        BlockPos p = master.relative(right(facing), column(part) - 1).relative(facing.getOpposite(), depth(layer));
        return layer == LAYER_TOP ? p.above() : p;
    }

    public static BlockPos masterPos(BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        int part = state.getValue(PART);
        int layer = layer(part);
        // For that same part 11, this steps one block east, two north and one down, which lands
        // back on the master.
        BlockPos p = pos.relative(right(facing), 1 - column(part)).relative(facing, depth(layer));
        return layer == LAYER_TOP ? p.below() : p;
    }

    /**
     * World position at {@code dr} blocks right of the cabinet's left edge,
     * {@code df} blocks back from the master's front face and {@code dy}
     * above the master's bottom. The master is the middle column, so
     * {@code dr = 1.5} is its center line.
     */
    public static Vec3 toWorld(BlockPos master, Direction facing, double dr, double df, double dy) {
        Direction r = right(facing);
        // The master's center is the origin, (dr - 1.5) moves along right and (0.5 - df) moves
        // along facing. Example: facing north with the master at (10, 64, 20), dr 1.5 and df 0
        // give x 10.5 and z 20.0, which is the master's north face.
        double x = master.getX() + 0.5 + r.getStepX() * (dr - 1.5) + facing.getStepX() * (0.5 - df);
        double z = master.getZ() + 0.5 + r.getStepZ() * (dr - 1.5) + facing.getStepZ() * (0.5 - df);
        return new Vec3(x, master.getY() + dy, z);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        // The shape depends only on the layer, so all three columns of a layer share one shape.
        // The default branch handles layer 3, the only value left for parts 0 to 11.
        return switch (layer(state.getValue(PART))) {
            case LAYER_COUNTER -> COUNTER.get(facing);
            case LAYER_FLOOR -> FLOOR.get(facing);
            case LAYER_WALL -> WALL.get(facing);
            default -> TOP.get(facing);
        };
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing is the opposite of the player's look direction, so the counter's front faces the
        // player who placed it.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockPos master = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // the master's own spot was validated by placement; the other 11
        // must be replaceable too, or we don't fit here at all
        for (int part = 0; part < PARTS; part++) {
            if (part == MASTER) continue;
            BlockPos p = partPos(master, facing, part);
            // Returning null cancels the whole placement when any of the eleven positions is above
            // or below build height, outside the world border, or holds a block that cannot be
            // replaced.
            if (level.isOutsideBuildHeight(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.getBlockState(p).canBeReplaced(ctx)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, MASTER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        Direction facing = state.getValue(FACING);
        for (int part = 0; part < PARTS; part++) {
            if (part == MASTER) continue;
            // Each part copies the master's state with only PART changed, so every part shares one
            // facing.
            level.setBlock(partPos(pos, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // break one part, lose the whole cabinet (mirrors SkeeBallBlock)
        BlockPos master = masterPos(state, pos);
        Direction facing = state.getValue(FACING);
        // Only a change at one of this cabinet's own part positions is judged. That neighbour must
        // be this block, with the same facing and the exact index expected there, or else this
        // part turns to air. That change notifies its own neighbours, so the removal spreads
        // through the connected grid.
        for (int part = 0; part < PARTS; part++) {
            if (partPos(master, facing, part).equals(neighbourPos)) {
                boolean ok = neighbourState.is(this) && neighbourState.getValue(FACING) == facing
                        && neighbourState.getValue(PART) == part;
                return ok ? state : Blocks.AIR.defaultBlockState();
            }
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode, breaking a non-master part also removes the master, with its drops
        // suppressed. The other parts then collapse through updateShape.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) != MASTER) {
            BlockPos master = masterPos(state, pos);
            if (level.getBlockState(master).is(this)) {
                level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand is handled. Returning SKIP_DEFAULT_BLOCK_INTERACTION also keeps the
        // off-hand from reaching useWithoutItem.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // A stack that is not a token falls through to useWithoutItem, so it acts like an
        // empty-hand click.
        if (!GalleryManager.isToken(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Tokens are processed only on the server, always at the master position. SUCCESS is
            // returned on both sides.
            GalleryManager.insertToken(sp, masterPos(state, pos));
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // Whichever of the twelve parts is clicked, GalleryManager receives the same master
            // position.
            GalleryManager.clicked(sp, masterPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == MASTER ? new ShootingGalleryBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Part indices are measured from facing, so changing only the facing carries the whole
        // layout with it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // mirror.getRotation turns the facing 180 degrees when the mirror reverses it. Any mirror
        // other than NONE then swaps columns 0 and 2 within the same layer, so part 5 becomes 3.
        // Middle-column parts, the master among them, keep their index.
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        if (mirror == Mirror.NONE) return rotated;
        int part = state.getValue(PART);
        return rotated.setValue(PART, layer(part) * 3 + 2 - column(part));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
