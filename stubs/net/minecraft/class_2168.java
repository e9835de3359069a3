// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): where a server command runs and who runs it.
package net.minecraft;

public record class_2168(class_243 position, class_1132.ServerWorld world, class_12099.PermissionSet permissions, boolean silent) {
    public class_2168 method_9230(class_12099.PermissionSet permissions) {
        return new class_2168(position, world, permissions, silent);
    }

    public class_2168 method_9217() {
        return new class_2168(position, world, permissions, true);
    }

    public class_2168 method_9208(class_243 position) {
        return new class_2168(position, world, permissions, silent);
    }
}
