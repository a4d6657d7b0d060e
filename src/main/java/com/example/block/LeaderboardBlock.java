package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.compat.ShapeCompat;
import com.example.network.LeaderboardNetworking;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A leaderboard panel. Panels that touch side by side or stacked, facing the same way, form one
 * wall; its bottom-left panel is the controller that holds the wall's settings and boards
 * (see {@link LeaderboardBlockEntity}). Using any panel opens the wall's settings.
 */
public class LeaderboardBlock extends Block implements EntityBlock {
    public static final MapCodec<LeaderboardBlock> CODEC = simpleCodec(LeaderboardBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Drawn facing north: a panel at the south edge, its face to the north. */
    private static final Map<Direction, VoxelShape> SHAPES = ShapeCompat.rotateHorizontal(Block.box(0, 0, 13, 16, 16, 16));

    public LeaderboardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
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
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.isClientSide()) return;
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be) {
            be.setOwner(player.getUUID());
        }
        LeaderboardBlockEntity.rebuildWall(level, pos, null);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The wall's settings, read before this panel's block entity goes, in case it was the controller.
        LeaderboardBlockEntity settings = null;
        if (level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be
                && level.getBlockEntity(be.controllerPos()) instanceof LeaderboardBlockEntity ctrl) {
            settings = ctrl;
        }
        super.onRemove(state, level, pos, newState, moved);
        if (level.isClientSide() || state.is(newState.getBlock())) return;
        // The wall may have split: every neighbour in the wall's plane regroups its own part.
        Direction right = state.getValue(FACING).getCounterClockWise();
        for (Direction d : new Direction[] {right, right.getOpposite(), Direction.UP, Direction.DOWN}) {
            LeaderboardBlockEntity.rebuildWall(level, pos.relative(d), settings);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            LeaderboardNetworking.openConfig(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LeaderboardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Boards are refreshed on the server only; the cast holds because the type is checked.
        if (level.isClientSide() || type != ModBlockEntities.LEADERBOARD) return null;
        return (l, p, s, be) -> LeaderboardBlockEntity.serverTick(l, p, s, (LeaderboardBlockEntity) be);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
