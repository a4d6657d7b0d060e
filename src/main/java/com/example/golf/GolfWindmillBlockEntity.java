package com.example.golf;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The windmill's block entity. It holds no data of its own.
 */
public class GolfWindmillBlockEntity extends BlockEntity {
  /**
   * The block entity exists only so the windmill block has a block entity. Nothing is saved.
   */
  public GolfWindmillBlockEntity(BlockPos pos, BlockState state) {
    super(ModGolf.WINDMILL_ENTITY, pos, state);
  }
}
