/*
 * Defines a two-part machine with no block entity. Opening it hands the player and the lower-half
 * position to CrashNetworking.open.
 */
package com.example.block;

import com.example.network.CrashNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A two-block crash rocket machine. Opening it sends the crash game screen to
 * the player.
 */
public class CrashRocketBlock extends TallMachineBlock {
    public static final MapCodec<CrashRocketBlock> CODEC = simpleCodec(CrashRocketBlock::new);

    public CrashRocketBlock(BlockBehaviour.Properties properties) {
        // Both boxes leave one pixel free on each x side, and the second starts four pixels in
        // along z, so it is shallower than the first.
        super(properties,
            Block.box(1, 0, 0, 15, 16, 16),
            Block.box(1, 0, 4, 15, 16, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        CrashNetworking.open(player, lowerPos);
    }
}
