// Stand-in for Minecraft's Holder (host, not rebuilt): a registry entry (Reference: key, value, tags) or a direct value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public interface Holder<T> {
    T value();

    boolean is(ResourceLocation id);

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    boolean is(Predicate<ResourceKey<T>> predicate);

    default boolean is(Holder<T> other) {
        return other == this || other.unwrapKey().isPresent() && other.unwrapKey().equals(unwrapKey());
    }

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value not in any registry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(ResourceLocation id) { return false; }

        @Override
        public boolean is(ResourceKey<T> key) { return false; }

        @Override
        public boolean is(TagKey<T> tag) { return false; }

        @Override
        public boolean is(Predicate<ResourceKey<T>> predicate) { return false; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A registered entry: made by Registry.register, so every Reference has its key and value. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        /** Adds this entry to a tag (the stand-in's way of filling tags; no tag files are loaded). */
        public void bindTag(TagKey<T> tag) { tags.add(tag); }

        @Override
        public boolean is(ResourceLocation id) { return key.location().equals(id); }

        @Override
        public boolean is(ResourceKey<T> other) { return key == other; }

        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override
        public boolean is(Predicate<ResourceKey<T>> predicate) { return predicate.test(key); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
