/*
 * Provides the cage block, which leaves all hamster handling to its HamsterCageBlockEntity.
 * Server-side uses are forwarded to its use method, and a server-only ticker calls its serverTick.
 * Just before the block is replaced by a different block, the entity gets preRemoveSideEffects if
 * it is a CompatBlockEntity. The block itself only keeps a horizontal FACING, set toward the
 * placer and carried through structure rotation and mirroring.
 */
package com.example.hamster;

import com.example.compat.CompatBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A hamster's home with a wheel. Right-click with a hamster to put it in, with an empty hand to
 * take it out; breaking the cage drops the hamster.
 */
public class HamsterCageBlock extends Block implements EntityBlock {
    public static final MapCodec<HamsterCageBlock> CODEC = simpleCodec(HamsterCageBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Inset one pixel on every side and twelve pixels tall; the same box serves as the outline
     * and, through the default collision, as the collision shape.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 12, 15);

    public HamsterCageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; placement always sets FACING from the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's look direction, so the cage front faces them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * Runs for the main hand only (a held item falls through to here first), which is the hand
     * the cage reads, so a hamster in hand goes into the cage instead of being released.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only on the server; with no cage block entity here, or with a non-server player, nothing
        // happens, yet the click still counts as handled.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof HamsterCageBlockEntity cage) {
            cage.use(sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // While the block entity can still be found, let it drop the hamster.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof CompatBlockEntity be) {
            // Skipped when the new state is the same block, such as a FACING change from rotate,
            // so a plain state update keeps the hamster in place.
            be.preRemoveSideEffects(pos, state);
        }
        // Must follow the call above: the super method removes the block entity when the block
        // changes, after which getBlockEntity finds nothing.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HamsterCageBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels and other block entity types get no ticker, so serverTick runs only on the
        // server; the cast is sound because the type has just been checked.
        return !level.isClientSide() && type == ModHamsters.CAGE_ENTITY
                ? (tickLevel, pos, blockState, be) -> HamsterCageBlockEntity.serverTick(
                        tickLevel, pos, blockState, (HamsterCageBlockEntity) be)
                : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that maps FACING to its mirrored direction, reusing rotate
        // above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
