// Stand-in for Minecraft's RegistryOps (host, not rebuilt): another DynamicOps that also carries the registries for codecs that need them.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.Map;
import java.util.stream.Stream;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, registries);
    }

    /**
     * Minecraft's RegistryOps looks registries up through owner and getter lookups per registry
     * key; this stub only holds the provider and hands it out whole.
     */
    public HolderLookup.Provider registries() { return registries; }

    @Override
    public T empty() { return delegate.empty(); }

    @Override
    public T createNumeric(Number value) { return delegate.createNumeric(value); }

    @Override
    public T createInt(int value) { return delegate.createInt(value); }

    @Override
    public T createLong(long value) { return delegate.createLong(value); }

    @Override
    public T createFloat(float value) { return delegate.createFloat(value); }

    @Override
    public T createDouble(double value) { return delegate.createDouble(value); }

    @Override
    public T createShort(short value) { return delegate.createShort(value); }

    @Override
    public T createByte(byte value) { return delegate.createByte(value); }

    @Override
    public T createString(String value) { return delegate.createString(value); }

    @Override
    public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override
    public T createList(Stream<T> values) { return delegate.createList(values); }

    @Override
    public T createMap(Map<T, T> entries) { return delegate.createMap(entries); }

    @Override
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }

    @Override
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }

    @Override
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) { return delegate.convertTo(outOps, input); }
}
