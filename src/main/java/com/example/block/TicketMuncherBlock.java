/*
 * Passes the player and the block's position to ShopNetworking.openMuncher when the machine is
 * opened; the rest of its behaviour comes from ArcadeMachineBlock.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The ticket muncher: use it to feed in prize tickets and print a ticket voucher. */
public class TicketMuncherBlock extends ArcadeMachineBlock {
    public static final MapCodec<TicketMuncherBlock> CODEC = simpleCodec(TicketMuncherBlock::new);

    public TicketMuncherBlock(BlockBehaviour.Properties properties) {
        // The box is in pixels: a 12 by 12 footprint inset two pixels on every side, 15 pixels
        // tall.
        super(properties, Block.box(2, 0, 2, 14, 15, 14));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos pos) {
        ShopNetworking.openMuncher(player, pos);
    }
}
