// Stand-in for the game: the registry implementation, insertion-ordered, with an optional default value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> idByValue = new IdentityHashMap<>();
    private Runnable bootstrap;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /** The bootstrap (loading the class that registers the content) runs before the first lookup. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    private void bootstrap() {
        Runnable run = bootstrap;
        if (run != null) {
            bootstrap = null;
            run.run();
        }
    }

    /**
     * This stub never freezes, so register still works after lookups, unlike the game, whose
     * registries throw once frozen.
     */
    public Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        idByValue.put(value, id);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        bootstrap();
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    @Override
    public T getValue(Identifier id) {
        return getOptional(id).orElseGet(() -> defaultId == null ? null : byId.get(defaultId).value());
    }

    @Override
    public Identifier getKey(T value) {
        // Unregistered values give null even when a default id is set, unlike the game's defaulted
        // registry, which returns the default's id.
        bootstrap();
        return idByValue.get(value);
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        bootstrap();
        Holder.Reference<T> holder = byId.get(entryKey.identifier());
        if (holder == null) {
            throw new IllegalStateException("Missing key in " + key.identifier() + ": " + entryKey.identifier());
        }
        return holder;
    }
}
