// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): the player's place on the integrated server.
package net.minecraft;

import java.util.UUID;

public final class class_3222 {
    final UUID uuid;
    private final class_1132.ServerWorld world;
    private final double x;
    private final double y;
    private final double z;

    class_3222(UUID uuid, class_1132.ServerWorld world, double x, double y, double z) {
        this.uuid = uuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_1132.ServerWorld method_51469() {
        return world;
    }

    public class_2168 method_64396() {
        // Level 4 is fixed in this stub; Minecraft takes the player's operator level from the
        // server.
        return new class_2168(new class_243(x, y, z), world, new class_12099.PermissionSet(4), false);
    }
}
