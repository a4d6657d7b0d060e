/*
 * The claw machine is a two-block TallMachineBlock. It supplies one shape for each of the two
 * cells and creates a ClawMachineBlockEntity only when the state's HALF is LOWER. A use passes the
 * player and lower position to ClawNetworking.open. Because the block entity sits only on the
 * lower half, that one position holds the stock for both halves.
 */
package com.example.block;

import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * The claw machine: a prize case on a two-block cabinet. The LOWER half holds the
 * {@link ClawMachineBlockEntity} with the stock; using either half opens the claw.
 */
public class ClawMachineBlock extends TallMachineBlock implements EntityBlock {
    public static final MapCodec<ClawMachineBlock> CODEC = simpleCodec(ClawMachineBlock::new);

    public ClawMachineBlock(BlockBehaviour.Properties properties) {
        // The first shape is a full cube; the second is set in by half a pixel on every horizontal
        // side.
        super(properties,
                Block.box(0, 0, 0, 16, 16, 16),
                Block.box(0.5, 0, 0.5, 15.5, 16, 15.5));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        // The lower position is passed on because newBlockEntity places the stock's block entity
        // there.
        ClawNetworking.open(player, lowerPos);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ClawMachineBlockEntity(pos, state) : null;
    }
}
