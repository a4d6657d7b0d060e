package com.example.golf;

import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The windmill obstacle: a mill house with a low tunnel along FACING for the ball, and four sails
 * turning in front of it. While a sail hangs down across the tunnel mouth the ball bounces back.
 * The sails are a pure function of game time, so server and clients agree without syncing.
 */
public class GolfWindmillBlock extends Block implements EntityBlock {
    public static final MapCodec<GolfWindmillBlock> CODEC = simpleCodec(GolfWindmillBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Sail speed: one turn every 90 ticks, so a sail passes the tunnel every 22.5 ticks. */
    private static final float DEGREES_PER_TICK = 4f;
    /** A sail blocks while within this many degrees of hanging straight down. */
    private static final float BLOCK_HALF_ANGLE = 15f;

    /** Drawn with the tunnel along Z: two side walls and a roof over an 8 x 6 pixel passage. */
    private static final Map<Direction, VoxelShape> SHAPES = ShapeCompat.rotateHorizontal(Shapes.or(
            Block.box(0, 0, 0, 4, 16, 16),
            Block.box(12, 0, 0, 16, 16, 16),
            Block.box(4, 6, 0, 12, 16, 16)));

    public GolfWindmillBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New windmills face north until placement sets FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Sail angle in degrees, 0 to 360, at a (partial) game time; at 0 a sail hangs straight down. */
    public static float angle(float time) {
        // At 4 degrees a tick, time 100 gives 400 % 360 = 40 degrees; a fractional time gives an
        // angle between ticks.
        return (time * DEGREES_PER_TICK) % 360f;
    }

    /** Whether a sail closes the tunnel at this game tick. */
    public static boolean blocked(long gameTime) {
        // The time is reduced first so a large game time keeps full float precision.
        float a = angle(gameTime % (long) (360f / DEGREES_PER_TICK)) % 90f;
        // The four sails sit 90 degrees apart, so only the angle modulo 90 matters, and the tunnel
        // is shut within 15 degrees either side of it. Tick 3 gives 12 degrees (shut), tick 4
        // gives 16 (open), tick 18 gives 72 (open) and tick 19 gives 76 (shut).
        return a < BLOCK_HALF_ANGLE || a > 90f - BLOCK_HALF_ANGLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each horizontal facing has its own rotated copy of the tunnel shape.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The sails face the player; the tunnel runs towards them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every windmill gets a block entity, whatever its facing.
        return new GolfWindmillBlockEntity(pos, state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation it causes on this facing, so FACING is the only property
        // that changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
