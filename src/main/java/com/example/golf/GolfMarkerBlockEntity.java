/*
 * Stores a course marker's number (1 to 18) and par (2 to 6), saves both, and sends them to
 * clients through the update tag and packet. On the server it mirrors itself into GolfCourses:
 * added on load and whenever number or par change, removed when the block entity is removed or its
 * chunk unloads, so the course list holds only loaded markers. Whether it is a hole or a tee comes
 * from the block it sits in.
 */
package com.example.golf;

import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A labelled tee or a hole. It keeps the hole number and par, and registers
 * itself in the course list on the server the moment it loads.
 */
public class GolfMarkerBlockEntity extends CompatBlockEntity {
  private int number = 1;
  private int par = 3;

  public GolfMarkerBlockEntity(BlockPos pos, BlockState state) {
    super(ModGolf.MARKER_ENTITY, pos, state);
  }

  /**
   * Tee and hole blocks share this block entity type, so the block alone decides which one this
   * is.
   */
  public boolean isHole() {
    return getBlockState().getBlock() instanceof GolfHoleBlock;
  }

  public int number() {
    return number;
  }

  public int par() {
    return par;
  }

  public void setNumber(int number) {
    this.number = Math.max(1, Math.min(18, number));
    changed();
  }

  public void setPar(int par) {
    this.par = Math.max(2, Math.min(6, par));
    changed();
  }

  /**
   * Marks the data dirty, refreshes the GolfCourses entry and sends a block update with flag 2 so
   * clients receive the new number and par.
   */
  private void changed() {
    setChanged();
    if (level != null && !level.isClientSide()) {
      GolfCourses.put(level, worldPosition, isHole(), number, par);
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }
  }

  @Override
  public void onLoad() {
    super.onLoad();
    if (level != null && !level.isClientSide()) {
      GolfCourses.put(level, worldPosition, isHole(), number, par);
    }
  }

  @Override
  public void setRemoved() {
    super.setRemoved();
    if (level != null && !level.isClientSide()) {
      GolfCourses.remove(level, worldPosition);
    }
  }

  @Override
  public void onChunkUnloaded() {
    super.onChunkUnloaded();
    if (level != null && !level.isClientSide()) {
      GolfCourses.remove(level, worldPosition);
    }
  }

  @Override
  protected void loadAdditional(ValueInput input) {
    super.loadAdditional(input);
    // Loaded values are only clamped from below, e.g. a stored number of 0 becomes 1.
    number = Math.max(1, input.getIntOr("number", 1));
    par = Math.max(2, input.getIntOr("par", 3));
  }

  @Override
  protected void saveAdditional(ValueOutput output) {
    super.saveAdditional(output);
    output.putInt("number", number);
    output.putInt("par", par);
  }

  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Clients get only this entity's own saved fields, number and par.
    return saveCustomOnly(registries);
  }
}
