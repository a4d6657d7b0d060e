/*
 * Mutable per-draw snapshot of a block entity's position, block state, type and packed light,
 * filled by extractRenderState and read by submit.
 */
package com.example.client.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Just enough render-state carrier for {@code BlockEntityRenderer}. */
public class BlockEntityRenderState {

    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState = Blocks.AIR.defaultBlockState();
    /**
     * Stays null until extractRenderState copies the entity's type.
     */
    public @Nullable BlockEntityType<?> blockEntityType;
    public int lightCoords = 15_728_880;
}
