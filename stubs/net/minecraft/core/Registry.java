// Stand-in for the game: a registry of values keyed by Identifier.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    Optional<T> getOptional(Identifier id);

    /** The value, or the registry's default (null when it has none). */
    T getValue(Identifier id);

    /** Null when the value is not registered. */
    Identifier getKey(T value);

    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
