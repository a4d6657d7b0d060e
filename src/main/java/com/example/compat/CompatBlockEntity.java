package com.example.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that loads and saves through {@link ValueInput} / {@link ValueOutput}, bridged
 * onto 1.21.1's tag-based load and save.
 */
public class CompatBlockEntity extends BlockEntity {

    public CompatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Subclasses override the ValueInput overload. It reads the same tag after the base class
        // has read its own part.
        loadAdditional(new ValueInput(tag, registries));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Subclass keys go into the same compound the base class just filled, so they share its
        // key space.
        saveAdditional(new ValueOutput(tag, registries));
    }

    /**
     * Does nothing by default, so an entity with no extra data need not override it.
     */
    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    /** Runs before the block is removed; 1.21.1 has no such hook, so blocks call it from onRemove. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }
}
