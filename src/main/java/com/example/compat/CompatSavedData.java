package com.example.compat;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Saved data stored with its type's codec, on 1.21.1's tag-based {@link SavedData}.
 */
public abstract class CompatSavedData extends SavedData {

    /**
     * Set by attach on every instance that get hands out. save needs it, so instances must come
     * through get.
     */
    private Codec<CompatSavedData> codec;

    protected CompatSavedData() {
    }

    /** The data of the type in the storage, made fresh or decoded from the stored tag on first use. */
    public static <T extends CompatSavedData> T get(DimensionDataStorage storage, SavedDataType<T> type) {
        // Stored under the namespace and path joined by an underscore: id example:scores is kept
        // as example_scores. A tag the codec cannot parse throws instead of giving fresh data.
        return storage.computeIfAbsent(new SavedData.Factory<>(
                () -> attach(type.constructor().get(), type),
                (tag, registries) -> attach(type.codec().parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                        .getOrThrow(), type),
                type.dataFixType()), type.id().getNamespace() + "_" + type.id().getPath());
    }

    @SuppressWarnings("unchecked")
    private static <T extends CompatSavedData> T attach(T data, SavedDataType<T> type) {
        ((CompatSavedData) data).codec = (Codec<CompatSavedData>) type.codec();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only a compound result is merged. A failed encode or any other tag kind leaves the tag
        // as it was passed in.
        codec.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).result()
                .filter(t -> t instanceof CompoundTag).ifPresent(t -> tag.merge((CompoundTag) t));
        return tag;
    }
}
