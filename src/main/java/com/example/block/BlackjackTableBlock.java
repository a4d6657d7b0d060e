/*
 * A blackjack table built on WideMachineBlock. Opening it hands the player and position to
 * BlackjackNetworking. Only the state with SIDE false gets a BlackjackBlockEntity, and only that
 * entity is ticked, on the server.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.BlackjackBlockEntity;
import com.example.network.BlackjackNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A blackjack table; only the main half carries the game's block entity. */
public class BlackjackTableBlock extends WideMachineBlock implements EntityBlock {

    public static final MapCodec<BlackjackTableBlock> CODEC = simpleCodec(BlackjackTableBlock::new);

    public BlackjackTableBlock(BlockBehaviour.Properties properties) {
        // Passes the base class a full-width box 14.5 pixels tall.
        super(properties, Block.box(0, 0, 0, 16, 14.5, 16));
    }

    @Override
    protected MapCodec<BlackjackTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos pos) {
        BlackjackNetworking.open(player, pos);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The half with SIDE true gets no block entity, so code that needs the game state must
        // reach it through the half with SIDE false.
        return state.getValue(SIDE) ? null : new BlackjackBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is null on the client and for any other block entity type, so the cast below
        // only ever sees a BlackjackBlockEntity.
        if (level.isClientSide() || type != ModBlockEntities.BLACKJACK) return null;
        return (l, p, s, blockEntity) -> BlackjackBlockEntity.serverTick(l, p, s, (BlackjackBlockEntity) blockEntity);
    }
}
