/*
 * The Garden Defense cabinet is a two-block TallMachineBlock with no block entity. It supplies two
 * shapes, and a use hands the player and the lower position to GardenManager.open.
 */
package com.example.block;

import com.example.arcade.GardenManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The two-block Garden Defense cabinet; using either half opens the game, keyed by the lower half. */
public class GardenDefenseBlock extends TallMachineBlock {
    public static final MapCodec<GardenDefenseBlock> CODEC = simpleCodec(GardenDefenseBlock::new);

    public GardenDefenseBlock(BlockBehaviour.Properties properties) {
        // These are the same boxes as the arcade cabinet: a full-height 14 by 14 footprint, with
        // the second box starting 2 pixels further back along z.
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
        GardenManager.open(player, lowerPos);
    }
}
