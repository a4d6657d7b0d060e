/*
 * Builds and tears down a two-cell tabletop game whose LEFT cell is the master, and converts
 * table-local positions to world positions. right(facing) fixes which side RIGHT sits on, and
 * masterPos, placement, updateShape and mirror all derive from it. Each part clears itself when
 * its partner beside it stops matching; token items go to WhackManager.insertToken and empty-hand
 * use to WhackManager.clicked, both with the master position.
 */
package com.example.block;

import com.example.arcade.WhackManager;
import com.example.block.entity.WhackMachineBlockEntity;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Silverfish Smash machine: a table two blocks wide facing the player who placed it, with
 * eight holes in two rows of four on top. LEFT (seen from the front) is the master and holds the
 * {@link WhackMachineBlockEntity}; RIGHT sits to its right.
 *
 * Machine-local coordinates: x runs from the left edge of LEFT (0) to the right edge of RIGHT
 * (2), y up from the floor, z from the back (0) to the front (1).
 */
public class WhackMachineBlock extends Block implements EntityBlock {
    public static final MapCodec<WhackMachineBlock> CODEC = simpleCodec(WhackMachineBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public enum Part implements StringRepresentable {
        LEFT("left"), RIGHT("right");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Height of the playing surface, in blocks. */
    private static final double TOP = 0.75;

    /**
     * A full 16 by 16 pixel footprint 12 pixels tall, so its top sits at 0.75 blocks, the same
     * height as TOP used for the holes.
     */
    private static final Map<Direction, VoxelShape> SHAPES = ShapeCompat.rotateHorizontal(Block.box(0, 0, 0, 16, 12, 16));

    public WhackMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, Part.LEFT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The front viewer's right. */
    private static Direction right(Direction facing) {
        // A viewer in front looks opposite to FACING; for FACING NORTH they look south, and
        // counter-clockwise from north gives WEST, their right hand.
        return facing.getCounterClockWise();
    }

    /** The LEFT (master) block of the machine that holds this part. */
    public static BlockPos masterPos(BlockState state, BlockPos pos) {
        // RIGHT steps back against right(facing): facing NORTH, RIGHT at (-1, 64, 0) steps east to
        // LEFT at (0, 64, 0).
        return state.getValue(PART) == Part.RIGHT ? pos.relative(right(state.getValue(FACING)).getOpposite()) : pos;
    }

    /** Machine-local (x, y, z) to world. */
    public static Vec3 toWorld(BlockPos master, Direction facing, double x, double y, double z) {
        // Local x and z are measured from the master cell's centre at 0.5 and laid along
        // right(facing) and FACING; y adds straight to the master's Y. Example: master (0, 64, 0)
        // facing NORTH, local (1.75, 0.75, 0.7) gives x = 0.5 - 1.25 = -0.75, y = 64.75, z = 0.5 -
        // 0.2 = 0.3, inside the RIGHT cell toward the north front.
        Direction r = right(facing);
        return new Vec3(
                master.getX() + 0.5 + r.getStepX() * (x - 0.5) + facing.getStepX() * (z - 0.5),
                master.getY() + y,
                master.getZ() + 0.5 + r.getStepZ() * (x - 0.5) + facing.getStepZ() * (z - 0.5));
    }

    /** Centre of hole 0..7 (back row 0-3, front row 4-7, left to right), {@code lift} above the surface. */
    public static Vec3 holeWorld(BlockPos master, Direction facing, int hole, double lift) {
        // hole % 4 picks the column, giving x = 0.25, 0.75, 1.25 or 1.75, two holes per cell; hole
        // / 4 picks the row, z = 0.3 at the back for 0 and 0.7 at the front otherwise, so hole 8
        // would land on hole 4.
        double x = 0.25 + 0.5 * (hole % 4);
        double z = hole / 4 == 0 ? 0.3 : 0.7;
        return toWorld(master, facing, x, TOP + lift, z);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player, and RIGHT goes on that player's right as they look
        // at the table.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos other = context.getClickedPos().relative(right(facing));
        Level level = context.getLevel();
        // The RIGHT cell must be inside build height and the world border and be replaceable;
        // otherwise null cancels the placement.
        if (level.isOutsideBuildHeight(other) || !level.getWorldBorder().isWithinBounds(other)
                || !level.getBlockState(other).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.LEFT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // RIGHT copies the master state with only PART changed, so both share FACING for
        // updateShape.
        level.setBlock(pos.relative(right(state.getValue(FACING))), state.setValue(PART, Part.RIGHT), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbourState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        Direction facing = state.getValue(FACING);
        Part part = state.getValue(PART);
        // Each part checks only the side its partner sits on: LEFT looks toward right(facing),
        // RIGHT the other way, and breaking either half fails the other's test, which turns it to
        // air.
        Direction partner = part == Part.LEFT ? right(facing) : right(facing).getOpposite();
        if (dir == partner) {
            boolean ok = neighbourState.is(this)
                    && neighbourState.getValue(FACING) == facing
                    && neighbourState.getValue(PART) != part;
            if (!ok) return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbourState, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking RIGHT removes LEFT without drops.
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) == Part.RIGHT) {
            // The flag keeps LEFT's removal from dropping anything; the RIGHT cell is then broken
            // by the player as usual.
            BlockPos master = masterPos(state, pos);
            if (level.getBlockState(master).is(this)) {
                level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Non-token items return early with the try-with-empty-hand result and insert nothing; a
        // token acts only on the server, with the master position.
        if (!WhackManager.isToken(stack)) return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            WhackManager.insertToken(sp, masterPos(state, pos));
        }
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // A click on either cell reaches WhackManager on the server with the LEFT position.
            WhackManager.clicked(sp, masterPos(state, pos));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only LEFT gets a block entity; RIGHT reaches it through masterPos.
        return state.getValue(PART) == Part.LEFT ? new WhackMachineBlockEntity(pos, state) : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No support rule: only the partner check and the creative break remove a part.
        return true;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror swaps the two cells across the table, so every mirror except NONE also swaps
        // PART. Example: FACING NORTH with RIGHT west of LEFT under FRONT_BACK keeps NORTH, but
        // the old RIGHT cell ends up east, the viewer's left, so it must become LEFT.
        BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
        if (mirror == Mirror.NONE) return rotated;
        return rotated.setValue(PART, state.getValue(PART) == Part.LEFT ? Part.RIGHT : Part.LEFT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
