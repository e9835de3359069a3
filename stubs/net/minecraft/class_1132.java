// Stand-in for Minecraft's IntegratedServer (intermediary class_1132): one world holding the player,
// and a command manager that runs "summon <entity id> <x> <y> <z>", "~" offsets included.
package net.minecraft;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_1132 {
    private final ServerWorld world = new ServerWorld();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();

    public PlayerList method_3760() {
        return playerList;
    }

    public class_12099.PermissionSet method_74994() {
        return new class_12099.PermissionSet(4);
    }

    public Commands method_3734() {
        return commands;
    }

    public final class PlayerList {
        private final List<class_3222> players = new CopyOnWriteArrayList<>();

        public class_3222 method_14602(UUID uuid) {
            return players.stream().filter(p -> p.uuid.equals(uuid)).findFirst().orElse(null);
        }

        public class_3222 join(UUID uuid, double x, double y, double z) {
            class_3222 player = new class_3222(uuid, world, x, y, z);
            players.add(player);
            return player;
        }
    }

    public static final class ServerWorld {
        public final List<class_1297> entities = new CopyOnWriteArrayList<>();

        void spawn(class_1297 entity) {
            entities.add(entity);
            System.out.println("[world] spawned " + entity.type + " at " + entity.pos);
        }
    }

    public static final class Commands {
        /**
         * Only summon is understood, and failures throw; the game's command manager runs any
         * registered command and reports errors to the source instead of throwing.
         */
        public void method_44252(class_2168 source, String command) {
            String[] parts = command.trim().split(" +");
            if (!parts[0].equals("summon") || (parts.length != 2 && parts.length != 5)) {
                throw new IllegalArgumentException("Unknown or incomplete command: " + command);
            }
            class_1299<?> type = class_1299.method_5898(parts[1].toLowerCase(Locale.ROOT)).orElse(null);
            if (type == null || !type.method_5896()) {
                throw new IllegalArgumentException("Can't summon " + parts[1]);
            }
            class_243 at = source.position();
            if (parts.length == 5) {
                at = new class_243(coordinate(parts[2], at.x()), coordinate(parts[3], at.y()), coordinate(parts[4], at.z()));
            }
            type.method_47821(source.world(), class_2338.method_49637(at.x(), at.y(), at.z()), class_3730.field_16462);
        }

        private static double coordinate(String value, double origin) {
            // Only absolute and '~' values are read; the game's summon also takes '^' local
            // coordinates.
            if (value.startsWith("~")) {
                return origin + (value.length() == 1 ? 0 : Double.parseDouble(value.substring(1)));
            }
            return Double.parseDouble(value);
        }
    }
}
