// Stand-in for Minecraft's EntityType (intermediary class_1299): looked up by id in the registry; a
// summonable type spawns a plain entity into a world.
package net.minecraft;

import java.util.Optional;

public final class class_1299<T extends class_1297> {
    private final class_2960 id;
    private final boolean summonable;

    class_1299(class_2960 id, boolean summonable) {
        this.id = id;
        this.summonable = summonable;
    }

    public static Optional<class_1299<?>> method_5898(String id) {
        return Optional.ofNullable(class_7923.field_41177.get(new class_2960(id)));
    }

    public boolean method_5896() {
        return summonable;
    }

    @SuppressWarnings("unchecked")
    public T method_47821(class_1132.ServerWorld world, class_2338 pos, class_3730 reason) {
        class_1297 entity = new class_1297(this, pos);
        world.spawn(entity);
        return (T) entity;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
