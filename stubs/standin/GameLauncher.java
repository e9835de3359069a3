// Stand-in for the game's launcher and Fabric Loader's start: it does the host's part and no more.
// It reads fabric.mod.json, creates the main entrypoint and calls onInitialize, fires the client
// command registration, starts the client thread, and reads lines from standard input:
//   /...                      a client command
//   look                      prints the current screen
//   click [N] LABEL           clicks the centre of the (Nth) widget showing LABEL
//   ctrl-click / ctrl-right-click [N] LABEL, type TEXT, esc
//   quit                      ends
//   anything else             a chat line, asked of ALLOW_CHAT first
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.ClickableWidget;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_437;

public final class GameLauncher {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource();
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private GameLauncher() {
    }

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            handle(line);
        }
    }

    /** Starts the game with the mod; a second start begins a fresh game session in this JVM. */
    public static void start() throws Exception {
        ClientTickEvents.END_CLIENT_TICK.listeners().clear();
        ClientSendMessageEvents.ALLOW_CHAT.listeners().clear();
        ClientCommandRegistrationCallback.EVENT.listeners().clear();
        class_310.method_1551().method_1507(null);

        JsonObject modJson;
        try (InputStream json = GameLauncher.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only the first main entrypoint is run, and only in plain string form; Fabric Loader runs
        // every main entrypoint, also accepts the object form with a value field, and calls client
        // entrypoints too.
        String entrypoint = modJson.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ModInitializer mod = (ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
        mod.onInitialize();

        dispatcher = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // The registry access argument is null here; Fabric passes a real command registry
            // access.
            callback.register(dispatcher, null);
        }
        class_310.method_1551().startClientThread();
        System.out.println("[game] started " + modJson.get("name").getAsString() + " " + modJson.get("version").getAsString()
                + ", config in " + net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir());
    }

    /** Handles one input line on the client thread and waits for it. */
    public static void handle(String line) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        class_310.method_1551().execute(() -> {
            try {
                handleOnClientThread(line.trim());
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }

    private static void handleOnClientThread(String line) {
        class_310 client = class_310.method_1551();
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "look" -> look(client.field_1755);
            case "click" -> click(client, rest, 0, false);
            case "ctrl-click" -> click(client, rest, 0, true);
            case "ctrl-right-click" -> click(client, rest, 1, true);
            case "type" -> {
                if (client.field_1755 != null && client.field_1755.focused() instanceof class_342 field) {
                    field.type(rest);
                }
                look(client.field_1755);
            }
            case "esc" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
                look(client.field_1755);
            }
            default -> {
                if (line.startsWith("/")) {
                    try {
                        dispatcher.execute(line.substring(1), SOURCE);
                    } catch (CommandSyntaxException e) {
                        SOURCE.sendError(class_2561.method_43470(e.getMessage()));
                    }
                } else if (!line.isEmpty()) {
                    chat(line);
                }
            }
        }
    }

    private static void chat(String line) {
        // Only ALLOW_CHAT is asked here; Fabric's other send events, such as MODIFY_CHAT and CHAT,
        // are never fired.
        for (ClientSendMessageEvents.AllowChat listener : ClientSendMessageEvents.ALLOW_CHAT.listeners()) {
            if (!listener.allowSendChatMessage(line)) {
                return;
            }
        }
        System.out.println("[chat] <" + class_310.method_1551().field_1724.method_5477().getString() + "> " + line);
    }

    private static void click(class_310 client, String args, int button, boolean ctrl) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[screen] no screen is open");
            return;
        }
        int nth = 1;
        String label = args;
        String[] parts = args.split(" ", 2);
        if (parts.length == 2 && parts[0].matches("\\d+")) {
            nth = Integer.parseInt(parts[0]);
            label = parts[1];
        }
        screen.method_25394(new class_332(), 0, 0, 0);
        ClickableWidget target = null;
        for (ClickableWidget widget : widgets(screen)) {
            if (widget.getMessage().getString().equals(label) && --nth == 0) {
                target = widget;
                break;
            }
        }
        if (target == null) {
            System.out.println("[screen] no widget shows \"" + label + "\"");
            return;
        }
        if (ctrl) {
            client.method_22683().heldKeys.add(341);
        }
        try {
            screen.method_25402(new class_11909(target.method_46426() + target.getWidth() / 2.0,
                    target.method_46427() + target.method_25364() / 2.0, button), false);
        } finally {
            client.method_22683().heldKeys.remove(341);
        }
        look(client.field_1755);
    }

    /** Every widget of the screen, list entries' children included, in the order they are drawn. */
    public static List<ClickableWidget> widgets(class_437 screen) {
        List<ClickableWidget> out = new ArrayList<>();
        for (class_364 child : screen.children()) {
            if (child instanceof class_4265<?> list) {
                for (class_4265.class_4266<?> entry : list.method_25396()) {
                    for (class_364 entryChild : entry.method_25396()) {
                        out.add((ClickableWidget) entryChild);
                    }
                }
            } else if (child instanceof ClickableWidget widget) {
                out.add(widget);
            }
        }
        return out;
    }

    private static void look(class_437 screen) {
        if (screen == null) {
            System.out.println("[screen] no screen is open");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0);
        StringBuilder sb = new StringBuilder("[screen] " + screen.title.getString() + "\n");
        for (String text : context.strings) {
            sb.append("  | ").append(text).append('\n');
        }
        for (ClickableWidget widget : widgets(screen)) {
            if (widget instanceof class_342 field) {
                sb.append("  [text field] ").append(widget.getMessage().getString()).append(": \"").append(field.method_1882()).append("\"\n");
            } else {
                sb.append("  [button] ").append(widget.getMessage().getString()).append(widget.field_22763 ? "" : " (inactive)").append('\n');
            }
        }
        System.out.print(sb);
    }
}
