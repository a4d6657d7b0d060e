// Stand-in for DataFixerUpper's MapLike (host, not rebuilt): read access to one map of a DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.stream.Stream;

public interface MapLike<T> {
    /** The value under {@code key}, or null. */
    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> DataResult<MapLike<T>> of(DynamicOps<T> ops, T input) {
        if (input.equals(ops.empty())) return DataResult.success(of(ops, List.of()));
        return ops.getMapValues(input).map(s -> of(ops, s.toList()));
    }

    private static <T> MapLike<T> of(DynamicOps<T> ops, List<Pair<T, T>> list) {
        return new MapLike<T>() {
            @Override
            public T get(String key) {
                for (Pair<T, T> p : list) {
                    if (ops.getStringValue(p.getFirst()).result().map(key::equals).orElse(false)) return p.getSecond();
                }
                return null;
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return list.stream();
            }
        };
    }
}
