// Stand-in for DataFixerUpper's DynamicOps (host, not rebuilt): how a codec reads and writes one data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    /** Entries keep their order; keys are string values of this format. */
    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Writes {@code input} in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    default T createShort(short value) { return createNumeric(value); }

    default T createByte(byte value) { return createNumeric(value); }

    default DataResult<Boolean> getBooleanValue(T input) {
        // Tests intValue, so 256 reads as true, whereas DataFixerUpper's default tests byteValue,
        // where 256 gives 0 and so false.
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    default T createMap(Stream<Pair<T, T>> entries) {
        Map<T, T> map = new LinkedHashMap<>();
        entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
        return createMap(map);
    }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> {
            Optional<T> found = entries
                    .filter(p -> getStringValue(p.getFirst()).result().map(key::equals).orElse(false))
                    .map(Pair::getSecond).findFirst();
            return found.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input));
        });
    }

    /** Converts the usual shapes (map, list, string, number) with the given ops; formats call it from convertTo. */
    static <T, U> U convertWith(DynamicOps<T> in, DynamicOps<U> out, T input) {
        if (input.equals(in.empty())) return out.empty();
        DataResult<Stream<Pair<T, T>>> map = in.getMapValues(input);
        if (map.isSuccess()) {
            Map<U, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach(p -> converted.put(in.convertTo(out, p.getFirst()), in.convertTo(out, p.getSecond())));
            return out.createMap(converted);
        }
        DataResult<Stream<T>> list = in.getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(e -> in.convertTo(out, e)));
        DataResult<String> string = in.getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = in.getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        return out.empty();
    }
}
