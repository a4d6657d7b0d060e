/*
 * The change machine is a one-block ArcadeMachineBlock: it supplies a shape, and a server-side use
 * passes the player and position to ShopNetworking.openChangeMachine.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The change machine: use it to buy arcade tokens with emeralds. */
public class ChangeMachineBlock extends ArcadeMachineBlock {
    public static final MapCodec<ChangeMachineBlock> CODEC = simpleCodec(ChangeMachineBlock::new);

    public ChangeMachineBlock(BlockBehaviour.Properties properties) {
        // The north-facing shape is 12 pixels wide and full height, and it runs from z 3 to the
        // block's south edge.
        super(properties, Block.box(2, 0, 3, 14, 16, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos pos) {
        ShopNetworking.openChangeMachine(player, pos);
    }
}
