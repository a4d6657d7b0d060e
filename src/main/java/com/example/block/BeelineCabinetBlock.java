package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A cabinet dedicated to Beeline: it opens like any arcade cabinet, and
 * ArcadeNetworking.playableAt lets it run only that game.
 */
public class BeelineCabinetBlock extends ArcadeCabinetBlock {
    /**
     * Its own codec, so the block serializes as this type rather than as a plain arcade cabinet.
     */
    public static final MapCodec<BeelineCabinetBlock> CODEC = simpleCodec(BeelineCabinetBlock::new);

    public BeelineCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
