package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.RouletteBlockEntity;
import com.example.network.RouletteNetworking;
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

import org.jetbrains.annotations.Nullable;

/**
 * A roulette table two blocks wide. The main half holds the {@link RouletteBlockEntity},
 * which runs the rounds on the server tick; using either half opens the table.
 */
public class RouletteTableBlock extends WideMachineBlock implements EntityBlock {
    /**
     * The codec rebuilds the block from its properties alone; the shape is fixed in the
     * constructor.
     */
    public static final MapCodec<RouletteTableBlock> CODEC = simpleCodec(RouletteTableBlock::new);

    public RouletteTableBlock(BlockBehaviour.Properties properties) {
        // Each half is a full block wide and deep and 14 pixels tall.
        super(properties, Block.box(0, 0, 0, 16, 14, 16));
    }

    @Override
    protected MapCodec<RouletteTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos mainPos) {
        RouletteNetworking.open(player, mainPos);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the main half (SIDE false) gets a block entity; the secondary half has none, so the
        // ticker below only ever sees the main half's entity.
        return state.getValue(SIDE) ? null : new RouletteBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Rounds run on the server only, and only for the roulette type, so the cast holds.
        if (level.isClientSide() || type != ModBlockEntities.ROULETTE) return null;
        return (l, p, s, be) -> RouletteBlockEntity.serverTick(l, p, s, (RouletteBlockEntity) be);
    }
}
