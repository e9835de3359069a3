// Stand-in for Minecraft's RegistryKeys (intermediary class_7924): the key of the entity type registry.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_7923.Registry<class_1299<?>>> field_41266 = new class_5321<>(new class_2960("entity_type"));

    private class_7924() {
    }
}
