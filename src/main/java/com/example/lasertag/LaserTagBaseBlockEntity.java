package com.example.lasertag;

import com.example.ModLaserTag;
import com.example.compat.CompatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Marks a laser tag base; the manager finds bases by this block entity. It holds no state. */
public class LaserTagBaseBlockEntity extends CompatBlockEntity {

    public LaserTagBaseBlockEntity(BlockPos pos, BlockState state) {
        // No fields to save; the block entity exists so scanBases can find the base by its class.
        super(ModLaserTag.BASE_BE, pos, state);
    }
}
