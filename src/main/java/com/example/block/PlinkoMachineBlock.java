/*
 * A two-block machine that supplies its shapes to TallMachineBlock and sends a using player, with
 * the lower half's position, to PlinkoNetworking.open.
 */
package com.example.block;

import com.example.network.PlinkoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A two-block plinko board; using either half opens the board, keyed by the lower half. */
public class PlinkoMachineBlock extends TallMachineBlock {
    public static final MapCodec<PlinkoMachineBlock> CODEC = simpleCodec(PlinkoMachineBlock::new);

    public PlinkoMachineBlock(BlockBehaviour.Properties properties) {
        // Both boxes are 14 pixels wide; the first is 14 deep from z 1, the second 13 deep from z
        // 2, and both end at z 15.
        super(properties,
                Block.box(1, 0, 1, 15, 16, 15),
                Block.box(1, 0, 2, 15, 16, 15));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        // The lower-half position passed in is the key PlinkoNetworking receives.
        PlinkoNetworking.open(player, lowerPos);
    }
}
