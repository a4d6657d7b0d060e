// Stand-in for Minecraft's Registry (host, not rebuilt): id <-> value <-> Holder.Reference in insertion order; writable until frozen.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A concrete class here, where Minecraft's Registry is an interface; add keeps the id map, the
 * identity map of values and the index list in step, so a value's numeric id is its insertion
 * position.
 */
public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private boolean frozen;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose lookups of unknown ids and values give the entry {@code defaultId} (like Minecraft's defaulted ones). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    // ---- writing ----

    public static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    @SuppressWarnings("unchecked")
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(ResourceKey.create(registry.key, id), value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.add(key, value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.add(ResourceKey.create(registry.key, id), value);
    }

    private Holder.Reference<T> add(ResourceKey<T> entryKey, T value) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + entryKey + ")");
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        if (byId.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.location(), holder);
        byValue.put(value, holder);
        byIndex.add(holder);
        return holder;
    }

    /** Ends writing: later registrations throw. */
    public Registry<T> freeze() {
        // Only sets the flag, whereas Minecraft's freeze also validates the registry, for example
        // throwing when intrusive holders were never registered.
        frozen = true;
        return this;
    }

    /** Adds entries to a tag (stand-in: tags are filled by code, no tag files are read). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        for (T value : values) {
            Holder.Reference<T> holder = byValue.get(value);
            if (holder != null) holder.bindTag(tag);
        }
    }

    // ---- reading ----

    private void ready() {
        // Unlike Minecraft, where reading a registry bootstraps nothing, each lookup here runs the
        // built-in bootstrap first.
        BuiltInRegistries.bootstrap();
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public T get(ResourceLocation id) {
        ready();
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? get((ResourceLocation) null) : get(entryKey.location());
    }

    public Optional<T> getOptional(ResourceLocation id) {
        ready();
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return getOptional(entryKey.location());
    }

    public T getOrThrow(ResourceKey<T> entryKey) {
        return getOptional(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    public ResourceLocation getKey(T value) {
        ready();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ready();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public int getId(T value) {
        ready();
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byIndex.indexOf(holder);
    }

    public T byId(int id) {
        ready();
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null;
    }

    public boolean containsKey(ResourceLocation id) {
        ready();
        return byId.containsKey(id);
    }

    public boolean containsKey(ResourceKey<T> entryKey) {
        return containsKey(entryKey.location());
    }

    public int size() {
        ready();
        return byIndex.size();
    }

    public Set<ResourceLocation> keySet() {
        ready();
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        ready();
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> h : byIndex) out.put(h.key(), h.value());
        // Returns a fresh copy in index order rather than a live view as Minecraft's does, so
        // later registrations never appear in it.
        return out.entrySet();
    }

    public Stream<T> stream() {
        ready();
        return byIndex.stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    public Stream<Holder.Reference<T>> holders() {
        ready();
        return byIndex.stream();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        ready();
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> getHolder(int id) {
        ready();
        return id >= 0 && id < byIndex.size() ? Optional.of(byIndex.get(id)) : Optional.empty();
    }

    /** The registered holder of a value, or a direct holder if it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        ready();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public Codec<T> byNameCodec() {
        // Encoding an unregistered value throws IllegalStateException here, where Minecraft's
        // codec returns an error result instead.
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key + ": " + id)),
                value -> getResourceKey(value).orElseThrow(() -> new IllegalStateException("Unregistered value in " + key + ": " + value)).location());
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return self.getHolder(entryKey); }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
