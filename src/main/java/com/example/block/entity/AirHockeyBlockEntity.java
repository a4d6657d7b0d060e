package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks the master (A_LEFT) of an air hockey table. The match itself lives in AirHockeyManager
 * and reaches clients through AirHockeyNetworking, so the block entity holds no state.
 */
public class AirHockeyBlockEntity extends CompatBlockEntity {

    /**
     * It has no load, save or update-packet overrides because it holds no state.
     */
    public AirHockeyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AIR_HOCKEY, pos, state);
    }
}
