// Stand-in for Minecraft's Identifier (intermediary class_2960): "namespace:path", minecraft by default.
package net.minecraft;

public final class class_2960 {
    private final String id;

    public class_2960(String id) {
        // Unlike Minecraft's Identifier, no check rejects invalid characters here.
        this.id = id.contains(":") ? id : "minecraft:" + id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && other.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
