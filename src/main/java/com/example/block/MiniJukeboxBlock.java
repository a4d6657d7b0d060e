/*
 * Turns player clicks, redstone changes and removal into calls on MiniJukeboxBlockEntity, which
 * holds the disc and the play state, while the block state keeps FACING and PLAYING for shape and
 * rendering. A click holding a disc goes to useItemOn; every other click, including a disc click
 * on a full jukebox, falls through to useWithoutItem. On the server, a ticker hands each tick to
 * MiniJukeboxBlockEntity.serverTick, and breaking the block drops any held disc.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.compat.Interact;
import com.example.compat.ShapeCompat;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The mini jukebox. A music disc goes in with a click; a click toggles the music, a sneaking
 * empty-handed click takes the disc out, and a rising redstone signal toggles the music too.
 * While it plays it runs a party (see {@link MiniJukeboxBlockEntity}); PLAYING lights it up.
 */
public class MiniJukeboxBlock extends Block implements EntityBlock {
    public static final MapCodec<MiniJukeboxBlock> CODEC = simpleCodec(MiniJukeboxBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty PLAYING = BooleanProperty.create("playing");

    /**
     * The box is drawn facing north: 10 pixels wide, 12 tall and 8 deep. getShape looks it up by
     * FACING, so the map needs an entry for each horizontal direction.
     */
    private static final Map<Direction, VoxelShape> SHAPES = ShapeCompat.rotateHorizontal(Block.box(3, 0, 4, 13, 12, 12));

    public MiniJukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new jukebox starts silent, because placement sets only FACING and keeps PLAYING false
        // from this default.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PLAYING, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placer: a player looking north gets a jukebox facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a disc does something of its own; anything else uses the jukebox as an empty hand.
        if (!stack.has(DataComponents.JUKEBOX_PLAYABLE)
                || !(level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) || be.hasDisc()) {
            // This covers an item that is not a disc, a missing block entity and a jukebox that
            // already has a disc, so clicking a full jukebox with a second disc toggles it or
            // ejects instead of swapping.
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        // Only the server changes the world; the client still returns SUCCESS so the hand swings.
        if (!level.isClientSide()) {
            // The one-disc copy is taken before the held stack shrinks, so the jukebox keeps its
            // own stack; in creative the held disc is not used up.
            ItemStack disc = stack.copyWithCount(1);
            if (!player.getAbilities().instabuild) stack.shrink(1);
            be.insert(disc);
        }
        return Interact.item(InteractionResult.SUCCESS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) {
            // Sneaking ejects only when there is a disc; a sneaking click on an empty jukebox
            // falls to the toggle below.
            if (player.isSecondaryUseActive() && be.hasDisc()) {
                be.eject();
            } else {
                // This flips whatever isPlaying reports, whether or not a disc is inside.
                be.setPlaying(!be.isPlaying());
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be) {
            // powered gets the current signal level on every neighbour update, including updates
            // that leave it unchanged, so telling a rising edge apart is left to the block entity.
            be.powered(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The disc drops when the jukebox goes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity be
                && be.hasDisc()) {
            // This check runs before super.onRemove, while the block entity still exists. The
            // same-block test keeps the disc inside when only the state changes, such as PLAYING
            // flipping.
            Block.popResource(level, pos, be.disc().copy());
        }
        // The disc has already dropped by this point, so the default removal can now discard the
        // block entity.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiniJukeboxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The party runs on the server; the cast holds because the type is checked.
        if (level.isClientSide() || type != ModBlockEntities.MINI_JUKEBOX) return null;
        // No ticker runs on the client or for any other block entity type, so the cast to
        // MiniJukeboxBlockEntity cannot fail.
        return (l, p, s, be) -> MiniJukeboxBlockEntity.serverTick(l, p, s, (MiniJukeboxBlockEntity) be);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; PLAYING carries over unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the matching rotation of the current facing, so the shape map and
        // FACING stay consistent.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting them in the constructor's default
        // state would fail.
        builder.add(FACING, PLAYING);
    }
}
