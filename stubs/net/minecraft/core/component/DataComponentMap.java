// Stand-in for Minecraft's DataComponentMap (host, not rebuilt): component values by type.
package net.minecraft.core.component;

import org.jetbrains.annotations.Nullable;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * build copies the builder's map, so later builder calls leave built maps unchanged; EMPTY wraps
 * an immutable empty map.
 */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    /** Collects component values. */
    public static class Builder {
        private final Map<DataComponentType<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value != null) values.put(type, value);
            else values.remove(type);
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            values.putAll(other.values);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(new IdentityHashMap<>(values));
        }
    }
}
