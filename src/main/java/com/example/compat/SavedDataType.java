package com.example.compat;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;

/** Newer Minecraft's {@code SavedDataType}: the id, a fresh instance, and the codec of saved data. */
public record SavedDataType<T extends CompatSavedData>(ResourceLocation id, Supplier<T> constructor, Codec<T> codec,
                                                       DataFixTypes dataFixType) {
}
