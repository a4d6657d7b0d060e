package com.example.compat;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/**
 * Newer Minecraft's {@code ValueOutput} over a 1.21.1 {@link CompoundTag}: every put writes
 * straight into the given tag.
 */
public final class ValueOutput {

    private final CompoundTag tag;
    private final HolderLookup.Provider registries;

    /**
     * Writes go into the caller's tag itself; the caller is the one that stores it.
     */
    public ValueOutput(CompoundTag tag, HolderLookup.Provider registries) {
        this.tag = tag;
        this.registries = registries;
    }

    public void putInt(String key, int value) {
        // Replaces any earlier value under the key, whatever its tag kind.
        tag.putInt(key, value);
    }

    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    public void putIntArray(String key, int[] value) {
        tag.putIntArray(key, value);
    }

    /** Encodes the value with the codec; a value the codec refuses is left out. */
    public <T> void store(String key, Codec<T> codec, T value) {
        // Uses the same registry-aware ops as ValueInput.read, so the same codec reads the value
        // back. If the encode fails, an earlier value under the key stays.
        codec.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), value).result()
                .ifPresent(t -> tag.put(key, t));
    }
}
