// Stand-in for the game: the components of an item stack, iterated as typed entries.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    <T> T get(DataComponentType<? extends T> type);

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** A read-only view of the map (type to value). */
    static DataComponentMap of(Map<DataComponentType<?>, Object> values) {
        Map<DataComponentType<?>, Object> view = Collections.unmodifiableMap(values);
        return new DataComponentMap() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(DataComponentType<? extends T> type) {
                return (T) view.get(type);
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public Iterator<TypedDataComponent<?>> iterator() {
                List<TypedDataComponent<?>> entries = new ArrayList<>();
                for (Map.Entry<DataComponentType<?>, Object> e : view.entrySet()) {
                    entries.add(new TypedDataComponent(e.getKey(), e.getValue()));
                }
                return entries.iterator();
            }
        };
    }

    static Map<DataComponentType<?>, Object> copyOf(DataComponentMap map) {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        for (TypedDataComponent<?> c : map) out.put(c.type(), c.value());
        return out;
    }
}
