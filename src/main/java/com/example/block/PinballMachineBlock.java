/*
 * A two-block machine that supplies its shapes to TallMachineBlock and sends a using player, with
 * the lower half's position, to PinballNetworking.open.
 */
package com.example.block;

import com.example.network.PinballNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A two-block pinball table; using either half opens the board, keyed by the lower half. */
public class PinballMachineBlock extends TallMachineBlock {
    public static final MapCodec<PinballMachineBlock> CODEC = simpleCodec(PinballMachineBlock::new);

    public PinballMachineBlock(BlockBehaviour.Properties properties) {
        // Both boxes leave a pixel free on each side; the first spans the full depth, the second
        // only z 6 to 16, the back 10 pixels when drawn north.
        super(properties,
                Block.box(1, 0, 0, 15, 16, 16),
                Block.box(1, 0, 6, 15, 16, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        // The lower-half position passed in is the key PinballNetworking receives.
        PinballNetworking.open(player, lowerPos);
    }
}
