package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.decor.FacingDecorBlock;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.LeaderboardNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A leaderboard panel. Panels that touch side by side or stacked, facing the same way, form one
 * wall; its bottom-left panel is the controller that holds the wall's settings and boards
 * (see {@link LeaderboardBlockEntity}). Using any panel opens the wall's settings.
 */
public class LeaderboardBlock extends FacingDecorBlock implements EntityBlock {
    public static final MapCodec<LeaderboardBlock> CODEC = simpleCodec(LeaderboardBlock::new);

    public LeaderboardBlock(BlockBehaviour.Properties properties) {
        // Drawn facing north: a panel at the south edge, its face to the north.
        super(properties, Block.box(0, 0, 13, 16, 16, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.isClientSide()) return;
        // The owner is set only when a player places the panel; any other placer leaves it unset.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be) {
            be.setOwner(player.getUUID());
        }
        // A new panel carries no settings of its own; null is passed for the carried settings.
        LeaderboardBlockEntity.rebuildWall(level, pos, null);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The wall's settings, read before this panel's block entity goes, in case it was the controller.
        LeaderboardBlockEntity settings = null;
        // Either lookup can fail, which leaves settings null for the regroup below.
        if (level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be
                && level.getBlockEntity(be.controllerPos()) instanceof LeaderboardBlockEntity ctrl) {
            settings = ctrl;
        }
        // Super removes this panel's block entity, which is why the controller was read first.
        super.onRemove(state, level, pos, newState, moved);
        // A change to another state of the same block is not a removal, so the wall keeps its
        // shape.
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
        // Every panel has a block entity, controller or not; the controller is the bottom-left one
        // of the wall.
        return new LeaderboardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Boards are refreshed on the server only; the cast holds because the type is checked.
        if (level.isClientSide() || type != ModBlockEntities.LEADERBOARD) return null;
        return (l, p, s, be) -> LeaderboardBlockEntity.serverTick(l, p, s, (LeaderboardBlockEntity) be);
    }
}
