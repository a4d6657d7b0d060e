/*
 * Gives the two-block Stacker cabinet its shapes and places the block entity in the LOWER half
 * alone. open passes the player and that lower position to StackerNetworking.openMachine.
 */
package com.example.block;

import com.example.block.entity.StackerMachineBlockEntity;
import com.example.network.StackerNetworking;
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
 * Shell for the Stacker cabinet. The 1x2 body's master is the LOWER half, which
 * holds the {@link StackerMachineBlockEntity}; opening from either half goes
 * through the lower position.
 */
public class StackerMachineBlock extends TallMachineBlock implements EntityBlock {
    public static final MapCodec<StackerMachineBlock> CODEC = simpleCodec(StackerMachineBlock::new);

    public StackerMachineBlock(BlockBehaviour.Properties properties) {
        // Both boxes are 14 pixels wide. LOWER spans z 1 to 16 and UPPER spans z 3 to 16, so the
        // upper body starts two pixels further in on the low-z side.
        super(properties,
                box(1, 0, 1, 15, 16, 16),  // LOWER
                box(1, 0, 3, 15, 16, 16)); // UPPER
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        StackerNetworking.openMachine(player, lowerPos);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The UPPER half gets no block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new StackerMachineBlockEntity(pos, state) : null;
    }
}
