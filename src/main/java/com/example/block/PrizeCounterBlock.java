package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The prize counter: use it to trade prize tickets for prizes. Villagers work at it as the arcade owner. */
public class PrizeCounterBlock extends ArcadeMachineBlock {
    public static final MapCodec<PrizeCounterBlock> CODEC = simpleCodec(PrizeCounterBlock::new);

    public PrizeCounterBlock(BlockBehaviour.Properties properties) {
        // Full footprint, 14 pixels tall.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos pos) {
        // Keyed by this block's own position.
        ShopNetworking.openPrizeCounter(player, pos);
    }
}
