/*
 * A two-block machine that supplies its shapes to TallMachineBlock and sends a using player, with
 * the lower half's position, to PhotoNetworking.openBooth.
 */
package com.example.block;

import com.example.network.PhotoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A two-block photo booth; using either half opens the booth, keyed by the lower half. */
public class PhotoBoothBlock extends TallMachineBlock {
    public static final MapCodec<PhotoBoothBlock> CODEC = simpleCodec(PhotoBoothBlock::new);

    public PhotoBoothBlock(BlockBehaviour.Properties properties) {
        // Both boxes are full cubes, so the two halves have the same solid shape.
        super(properties,
                Block.box(0, 0, 0, 16, 16, 16),
                Block.box(0, 0, 0, 16, 16, 16));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void open(ServerPlayer player, BlockPos lowerPos) {
        // The lower-half position passed in is the key PhotoNetworking receives.
        PhotoNetworking.openBooth(player, lowerPos);
    }
}
