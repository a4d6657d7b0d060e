// Stand-in for Minecraft's RegistryAccess (host, not rebuilt): the built-in registries plus data-driven ones, which start empty here.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    /** A registry access over a registry of registries (the built-in ones). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(registries);
    }

    /** A registry access that no longer changes its set of registries. */
    interface Frozen extends RegistryAccess {
    }

    /**
     * Looks up registries in the given registry of registries; any other (data-driven, e.g. template pools,
     * painting variants, jukebox songs) is one shared registry per key, created empty on first use.
     */
    final class ImmutableRegistryAccess implements Frozen {
        private static final Map<ResourceKey<?>, Registry<?>> DATA_DRIVEN = new ConcurrentHashMap<>();
        private final Registry<? extends Registry<?>> registries;

        public ImmutableRegistryAccess(Registry<? extends Registry<?>> registries) {
            this.registries = registries;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = registries.get(key.location());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            // Any other key yields a present, empty registry here, so registryOrThrow finds every
            // key; Minecraft returns an empty Optional for an unknown registry.
            return Optional.of((Registry<E>) DATA_DRIVEN.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<E>>) k)));
        }
    }
}
