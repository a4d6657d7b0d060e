package com.example.compat;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Newer Minecraft's {@code ValueInput} over a 1.21.1 {@link CompoundTag}: each {@code ...Or} getter
 * gives its default when the key is absent or holds another kind of tag.
 */
public final class ValueInput {

    private final CompoundTag tag;
    private final HolderLookup.Provider registries;

    public ValueInput(CompoundTag tag, HolderLookup.Provider registries) {
        this.tag = tag;
        this.registries = registries;
    }

    public int getIntOr(String key, int fallback) {
        // Any numeric tag kind counts, so a value saved as a byte, short or long is still read,
        // through the numeric conversion.
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getInt(key) : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getLong(key) : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getDouble(key) : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        // Booleans are stored as numeric tags, so the numeric check applies here too. Any nonzero
        // value reads as true.
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getBoolean(key) : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return tag.contains(key, Tag.TAG_STRING) ? tag.getString(key) : fallback;
    }

    public Optional<int[]> getIntArray(String key) {
        // Only an int array tag matches; a list of ints or a long array gives empty.
        return tag.contains(key, Tag.TAG_INT_ARRAY) ? Optional.of(tag.getIntArray(key)) : Optional.empty();
    }

    /** Decodes the key's tag with the codec; absent or unreadable gives empty. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) {
            return Optional.empty();
        }
        // The registries go into the ops so codecs that refer to registry entries can resolve
        // them. A parse error is dropped, not thrown.
        return codec.parse(registries.createSerializationContext(NbtOps.INSTANCE), value).result();
    }
}
