package punchy.client.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.resources.Identifier;

/**
 * The store behind ToolTuning and ArmToolTuning: a global profile per side, a profile per kind and
 * side (attached to the global or detached), and per-item specific entries.
 */
public final class TuningStore<K extends Enum<K>, P, S extends TuningStore.Specific<K, P>> {

    /**
     * An item's specific entry. A null side falls back to the kind profile, a null kind to the item's.
     */
    public static class Specific<K, P> {
        public K kind;
        public P right;
        public P left;

        public P side(boolean left) {
            return left ? this.left : right;
        }
    }

    /**
     * Per-side state. A kind in attached has its profile rebuilt from the global by follow; any
     * other kind keeps its own profile.
     */
    private final class Side {
        P global;
        final Map<K, P> kinds = new HashMap<>();
        final Set<K> attached = new HashSet<>();
    }

    private final K[] kinds;
    private final Supplier<P> identity;
    private final UnaryOperator<P> copy;
    private final BinaryOperator<P> follow;
    private final Consumer<P> refresh;
    private final Supplier<S> newSpecific;
    private final Side right = new Side();
    private final Side left = new Side();
    /**
     * The specific entries by item id, in the order they were made.
     */
    public final Map<Identifier, S> specifics = new LinkedHashMap<>();

    /**
     * copy takes null to null; follow gives an attached kind profile from (global, kind profile).
     */
    public TuningStore(Class<K> kindType, Supplier<P> identity, UnaryOperator<P> copy, BinaryOperator<P> follow,
                       Consumer<P> refresh, Supplier<S> newSpecific) {
        // Enum order fixes the order in which followGlobal and reset visit the kinds.
        this.kinds = kindType.getEnumConstants();
        this.identity = identity;
        this.copy = copy;
        this.follow = follow;
        this.refresh = refresh;
        this.newSpecific = newSpecific;
        // After construction every kind on both sides has a profile and is attached.
        reset();
    }

    private Side side(boolean left) {
        return left ? this.left : right;
    }

    public P getGlobal(boolean left) {
        return side(left).global;
    }

    public void setGlobal(boolean left, P profile) {
        side(left).global = profile;
    }

    public void followGlobal(boolean left, Consumer<P> detached) {
        Side side = side(left);
        for (K kind : kinds) {
            if (side.attached.contains(kind)) {
                follow(side, kind);
            } else {
                detached.accept(side.kinds.get(kind));
            }
        }
    }

    private void follow(Side side, K kind) {
        // The result of follow replaces the kind profile. It gets the current kind profile as its
        // second argument.
        side.kinds.put(kind, follow.apply(side.global, side.kinds.get(kind)));
    }

    public P get(K kind, boolean left) {
        return side(left).kinds.get(kind);
    }

    public void apply(K kind, boolean left, P profile) {
        // A null kind or profile is ignored. refresh runs before storing, so every profile stored
        // here has been refreshed.
        if (kind != null && profile != null) {
            refresh.accept(profile);
            side(left).kinds.put(kind, profile);
        }
    }

    /**
     * A copy of the kind's current profile; never null for a kind.
     */
    public P snapshot(K kind, boolean left) {
        P profile = get(kind, left);
        // A null kind has no entry in the map, so it yields a copy of the global.
        return copy.apply(profile != null ? profile : getGlobal(left));
    }

    /**
     * An attached kind side takes the global at once.
     */
    public void attach(K kind, boolean left, boolean attach) {
        Side side = side(left);
        // Detaching accepts any kind, and a null kind is a no-op. Attaching needs a kind and
        // follows at once, so the kind matches the global right away.
        if (!attach) {
            side.attached.remove(kind);
        } else if (kind != null) {
            side.attached.add(kind);
            follow(side, kind);
        }
    }

    public boolean isKindAttached(K kind, boolean left) {
        return side(left).attached.contains(kind);
    }

    /**
     * The live profile of an item's side. When the item has no entry, or no profile on that side,
     * a copy of the kind's profile is stored and returned; such an entry sets no kind override.
     */
    public P getSpecificProfile(Identifier id, K kind, boolean left) {
        if (id == null) {
            return null;
        }
        // Even a read creates the entry, which adds the id to specifics and fixes its place in
        // their order.
        S entry = specifics.computeIfAbsent(id, key -> newSpecific.get());
        P profile = entry.side(left);
        if (profile == null) {
            // The entry's own kind wins over the caller's. With both null, the side becomes a copy
            // of the global.
            profile = snapshot(entry.kind != null ? entry.kind : kind, left);
            // Only the requested side is filled. The other side stays as it was, possibly null.
            if (left) {
                entry.left = profile;
            } else {
                entry.right = profile;
            }
        }
        return profile;
    }

    /**
     * Null for a null id.
     */
    public S putSpecific(Identifier id, K kind, P right, P left) {
        if (id == null) {
            return null;
        }
        S entry = specifics.computeIfAbsent(id, key -> newSpecific.get());
        // Null arguments leave the stored fields alone, so this method can never clear a kind or a
        // side.
        if (kind != null) {
            entry.kind = kind;
        }
        if (right != null) {
            refresh.accept(right);
            entry.right = right;
        }
        if (left != null) {
            refresh.accept(left);
            entry.left = left;
        }
        return entry;
    }

    public <R> Map<Identifier, R> snapshotSpecifics(Function<S, R> snapshot) {
        Map<Identifier, R> out = new LinkedHashMap<>();
        // The copy keeps the creation order of specifics.
        specifics.forEach((id, entry) -> out.put(id, snapshot.apply(entry)));
        return out;
    }

    public void reset() {
        for (Side side : List.of(right, left)) {
            // Every slot gets its own identity instance, so no kind shares an object with the
            // global or with another kind.
            side.global = identity.get();
            for (K kind : kinds) {
                side.kinds.put(kind, identity.get());
                side.attached.add(kind);
            }
        }
        specifics.clear();
    }
}
