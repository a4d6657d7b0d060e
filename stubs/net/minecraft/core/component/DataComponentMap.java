// Stand-in for Minecraft's DataComponentMap (host, not rebuilt): component values by type.
package net.minecraft.core.component;

import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public int size() { return values.size(); }

    public boolean isEmpty() { return values.isEmpty(); }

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
