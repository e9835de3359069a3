// Stand-in for Minecraft's Registries (intermediary class_7923): a small entity type registry, eight
// summonable mobs and the player, which is not summonable.
package net.minecraft;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class class_7923 {
    public static final Registry<class_1299<?>> field_41177 = new Registry<>();

    static {
        for (String mob : new String[] {"zombie", "skeleton", "creeper", "spider", "pig", "cow", "chicken", "sheep"}) {
            field_41177.add(new class_2960(mob), new class_1299<>(new class_2960(mob), true));
        }
        field_41177.add(new class_2960("player"), new class_1299<>(new class_2960("player"), false));
    }

    private class_7923() {
    }

    public static final class Registry<T> {
        private final Map<class_2960, T> entries = new LinkedHashMap<>();

        void add(class_2960 id, T value) {
            entries.put(id, value);
        }

        public T get(class_2960 id) {
            // An unknown id gives null here; Minecraft's entity type registry is a defaulted one
            // and gives the pig.
            return entries.get(id);
        }

        public Set<class_2960> method_10235() {
            return entries.keySet();
        }

        public Set<Map.Entry<class_5321<T>, T>> method_29722() {
            Set<Map.Entry<class_5321<T>, T>> out = new LinkedHashSet<>();
            entries.forEach((id, value) -> out.add(new AbstractMap.SimpleImmutableEntry<>(new class_5321<>(id), value)));
            return out;
        }
    }

    /** The registries a world holds, looked up by registry key. */
    public static final class RegistryManager {
        public Registry<?> method_30530(class_5321<?> key) {
            // Any other key gives a new empty registry here, where Minecraft's lookup throws.
            return key.equals(class_7924.field_41266) ? field_41177 : new Registry<>();
        }
    }
}
