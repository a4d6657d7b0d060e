/*
 * Defines a two-part machine whose lower half alone holds a CoinPusherBlockEntity. Opening the
 * machine looks that entity up at the lower position and passes the player to its insert method.
 * On the server, the same entity is ticked every game tick through
 * CoinPusherBlockEntity.serverTick.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.CoinPusherBlockEntity;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * A two-block coin pusher machine. The lower half carries the block entity,
 * which takes the player's token when the machine is opened.
 */
public class CoinPusherBlock extends TallMachineBlock implements EntityBlock {
    public static final MapCodec<CoinPusherBlock> CODEC = simpleCodec(CoinPusherBlock::new);

    public CoinPusherBlock(BlockBehaviour.Properties properties) {
        // The first box is inset half a pixel on each horizontal side, while the second fills the
        // whole block.
        super(properties,
            Block.box(0.5, 0, 0.5, 15.5, 16, 15.5),
            Block.box(0, 0, 0, 16, 16, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        // If the block at lowerPos holds no CoinPusherBlockEntity, opening does nothing.
        if (player.level().getBlockEntity(lowerPos) instanceof CoinPusherBlockEntity be) {
            be.insert(player);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half carries the block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new CoinPusherBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for any other block entity type, so serverTick
        // runs only server-side and the cast below only sees a coin pusher entity.
        if (level.isClientSide() || type != ModBlockEntities.COIN_PUSHER) {
            return null;
        }
        return (l, pos, s, be) -> CoinPusherBlockEntity.serverTick(l, pos, s, (CoinPusherBlockEntity) be);
    }
}
