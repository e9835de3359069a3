// Stand-in for a Minecraft permission (intermediary class_12099): a level a player's permissions reach or not.
package net.minecraft;

public final class class_12099 {
    public static final class_12099 field_63210 = new class_12099(2);

    private final int level;

    private class_12099(int level) {
        this.level = level;
    }

    /** What one player or command source may do: cheats give level 4, none give 0. */
    public record PermissionSet(int level) {
        public boolean hasPermission(class_12099 permission) {
            return level >= permission.level;
        }
    }
}
