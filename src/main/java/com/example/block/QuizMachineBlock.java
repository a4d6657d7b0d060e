/*
 * Hands the player and the lower half's position to the quiz networking code when either half is
 * used; placement, breaking and shapes come from TallMachineBlock.
 */
package com.example.block;

import com.example.network.QuizNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A two-block trivia cabinet; using either half opens the quiz, keyed by the lower half. */
public class QuizMachineBlock extends TallMachineBlock {
    public static final MapCodec<QuizMachineBlock> CODEC = simpleCodec(QuizMachineBlock::new);

    public QuizMachineBlock(BlockBehaviour.Properties properties) {
        // Both boxes are in pixels, drawn facing north with the front at z = 0; the upper box
        // starts at z = 3, so its front sits two pixels behind the lower half's.
        super(properties,
                Block.box(1, 0, 1, 15, 16, 15),
                Block.box(1, 0, 3, 15, 16, 15));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        QuizNetworking.open(player, lowerPos);
    }
}
