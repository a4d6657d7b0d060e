package com.example.lasertag;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A laser tag team base: a full block whose {@link LaserTagBaseBlockEntity} lets
 * {@link LaserTagManager} find it near a console. Red takes the nearest base, blue the next.
 */
public class LaserTagBaseBlock extends Block implements EntityBlock {

    public static final MapCodec<LaserTagBaseBlock> CODEC = simpleCodec(LaserTagBaseBlock::new);

    public LaserTagBaseBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<LaserTagBaseBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every base gets the marker block entity. scanBases looks for it, so a base without one
        // would not count.
        return new LaserTagBaseBlockEntity(pos, state);
    }
}
