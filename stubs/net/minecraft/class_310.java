// Stand-in for Minecraft's MinecraftClient (intermediary class_310): no rendering and no game
// simulation. A client thread runs 20 ticks a second: queued tasks, then the END_CLIENT_TICK
// listeners. A single-player world is loaded: the player "Player" at 0 64 0 with cheats allowed,
// the integrated server, the options' key mappings, and the current screen. Chat prints as "[chat] text".
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final Player field_1724 = new Player();
    public final Hud field_1705 = new Hud();
    public final Options field_1690 = new Options();
    public final ClientWorld field_1687 = new ClientWorld();
    public class_437 field_1755;

    private final class_1132 server = new class_1132();
    private final NetworkHandler networkHandler = new NetworkHandler();
    private final class_1041 window = new class_1041();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private Thread thread;

    private class_310() {
        server.method_3760().join(field_1724.uuid, 0, 64, 0);
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Runs the task on the client thread at its next tick, whichever thread calls this. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public synchronized void startClientThread() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            while (true) {
                long next = System.currentTimeMillis() + 50;
                for (Runnable task; (task = tasks.poll()) != null; ) {
                    runSafely(task);
                }
                for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                    // A listener that throws is only printed in this stub, and the tick goes on;
                    // Minecraft's client crashes when an exception escapes a tick.
                    runSafely(() -> listener.onEndTick(this));
                }
                try {
                    Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.out.println("[client] " + e);
        }
    }

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            // The size is fixed at 960 by 1080 in this stub; Minecraft passes the window's scaled
            // size and first calls the old screen's removed.
            screen.init(960, 1080);
        }
    }

    public boolean method_1542() {
        return true;
    }

    public boolean method_1496() {
        return true;
    }

    public class_1132 method_1576() {
        return server;
    }

    public NetworkHandler method_1562() {
        return networkHandler;
    }

    public class_1041 method_22683() {
        return window;
    }

    public final class Player {
        private final UUID uuid = UUID.randomUUID();

        public class_2561 method_5477() {
            return class_2561.method_43470("Player");
        }

        public UUID method_5667() {
            return uuid;
        }

        /**
         * The overlay flag is ignored in this stub; Minecraft shows an overlay message above the
         * hotbar instead of in chat.
         */
        public void method_7353(class_2561 message, boolean overlay) {
            System.out.println("[chat] " + message.getString());
        }

        public class_12099.PermissionSet method_75004() {
            // Level 4 is fixed in this stub; Minecraft's player has whatever level the server
            // grants.
            return new class_12099.PermissionSet(4);
        }
    }

    public static final class Hud {
        private final ChatHud chatHud = new ChatHud();

        public ChatHud method_1743() {
            return chatHud;
        }
    }

    public static final class ChatHud {
        public void method_1812(class_2561 message) {
            System.out.println("[chat] " + message.getString());
        }
    }

    public static final class Options {
        public final class_304 field_1894 = new class_304("key.forward", 87);
        public final class_304 field_1913 = new class_304("key.left", 65);
        public final class_304 field_1881 = new class_304("key.back", 83);
        public final class_304 field_1849 = new class_304("key.right", 68);
        public final class_304 field_1903 = new class_304("key.jump", 32);
        public final class_304 field_1832 = new class_304("key.sneak", 340);
        public final class_304 field_1867 = new class_304("key.sprint", 341);
        public final class_304[] field_1852 = new class_304[9];

        Options() {
            for (int i = 0; i < 9; i++) {
                field_1852[i] = new class_304("key.hotbar." + (i + 1), 49 + i);
            }
        }
    }

    /** Sends commands to the integrated server as the player. */
    public final class NetworkHandler {
        public void method_45730(String command) {
            class_3222 player = server.method_3760().method_14602(field_1724.uuid);
            try {
                server.method_3734().method_44252(player.method_64396(), command);
            } catch (RuntimeException e) {
                field_1724.method_7353(class_2561.method_43470(e.getMessage()), false);
            }
        }
    }

    public static final class ClientWorld {
        private final class_7923.RegistryManager registries = new class_7923.RegistryManager();

        public class_7923.RegistryManager method_30349() {
            return registries;
        }
    }
}
