/*
 * Registers a client-side "mellemex" command tree with Brigadier through the Fabric client command
 * callback. Each leaf hands its parsed arguments to the MelleMexMod singleton and then sends one
 * or more feedback lines to the command source. The leaves cover opening the settings screen, the
 * debug-to-chat flag, self-test simulations, the channel, and the enabled flag, plus a read-only
 * status report. The tree is built inside the callback, so it exists only once register() has run
 * and the event has fired.
 */
package com.mellemex.minecraft;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class MelleMexCommand {
    /**
     * Private so the class cannot be instantiated; its only entry point is the static register().
     */
    private MelleMexCommand() {}

    /**
     * Only adds a listener to the registration event; no command node is created until that event
     * fires and calls the lambda with a dispatcher.
     */
    public static void register() {
        // Each subcommand is a literal under "mellemex". Every executes block returns 1, which
        // Brigadier counts as one success.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("mellemex")
                        .then(ClientCommandManager.literal("gui")
                                .executes(ctx -> {
                                    // The new MelleMexScreen is built and set inside the Runnable
                                    // given to execute, and its constructor receives the
                                    // field_1755 value read at that moment. The feedback line
                                    // after this is sent without waiting for that Runnable.
                                    class_310.method_1551().execute(() ->
                                            class_310.method_1551().method_1507(new MelleMexScreen(class_310.method_1551().field_1755))
                                    );
                                    ctx.getSource().sendFeedback(class_2561.method_43470("Opened Twitch Plays settings."));
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("debug")
                                .then(ClientCommandManager.literal("on")
                                        .executes(ctx -> {
                                            // "on" and "off" are separate literals that pass a
                                            // fixed boolean, so no argument parsing can fail here.
                                            // The two replies differ only in text and in the
                                            // class_124 constant given to method_27692.
                                            MelleMexMod.getInstance().setDebugToChat(true);
                                            ctx.getSource().sendFeedback(class_2561.method_43470("Debug to chat enabled.").method_27692(class_124.field_1060));
                                            return 1;
                                        })
                                )
                                .then(ClientCommandManager.literal("off")
                                        .executes(ctx -> {
                                            MelleMexMod.getInstance().setDebugToChat(false);
                                            ctx.getSource().sendFeedback(class_2561.method_43470("Debug to chat disabled.").method_27692(class_124.field_1061));
                                            return 1;
                                        })
                                )
                        )
                        .then(ClientCommandManager.literal("selftest")
                                .then(ClientCommandManager.literal("run")
                                        .executes(ctx -> {
                                            // The reply says the test "started" because it is sent
                                            // as soon as selfTestRun returns.
                                            MelleMexMod.getInstance().selfTestRun();
                                            ctx.getSource().sendFeedback(class_2561.method_43470("Self-test started.").method_27692(class_124.field_1065));
                                            return 1;
                                        })
                                )
                                .then(ClientCommandManager.literal("privmsg")
                                        .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // greedyString takes the whole rest of the input,
                                                    // spaces included, so "/mellemex selftest privmsg
                                                    // hello world" yields "hello world". The sender name
                                                    // is always the literal "selftest".
                                                    String message = StringArgumentType.getString(ctx, "message");
                                                    MelleMexMod.getInstance().simulatePrivmsg("selftest", message);
                                                    ctx.getSource().sendFeedback(class_2561.method_43470("Simulated PRIVMSG: " + message).method_27692(class_124.field_1065));
                                                    return 1;
                                                })
                                        )
                                )
                                .then(ClientCommandManager.literal("cheer")
                                        .then(ClientCommandManager.argument("bits", IntegerArgumentType.integer(1))
                                                .executes(ctx -> {
                                                    // integer(1) makes Brigadier reject 0 and negative
                                                    // values while parsing, so this call only ever gets
                                                    // bits >= 1. With no message node, the message is
                                                    // built from the amount, e.g. bits 100 gives
                                                    // "cheer100".
                                                    int bits = IntegerArgumentType.getInteger(ctx, "bits");
                                                    MelleMexMod.getInstance().simulateCheer(bits, "selftest", "cheer" + bits);
                                                    ctx.getSource().sendFeedback(class_2561.method_43470("Simulated CHEER: " + bits + " bits").method_27692(class_124.field_1065));
                                                    return 1;
                                                })
                                                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // When a message follows the amount, it is passed
                                                            // exactly as typed, and no "cheer" prefix is added.
                                                            int bits = IntegerArgumentType.getInteger(ctx, "bits");
                                                            String message = StringArgumentType.getString(ctx, "message");
                                                            MelleMexMod.getInstance().simulateCheer(bits, "selftest", message);
                                                            ctx.getSource().sendFeedback(class_2561.method_43470("Simulated CHEER: " + bits + " bits (" + message + ")").method_27692(class_124.field_1065));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
                        .then(ClientCommandManager.literal("channel")
                                .then(ClientCommandManager.argument("channel", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // The raw greedy text goes to setChannelAndReconnect.
                                            // The echoed name is computed separately: it is
                                            // trimmed and one leading '#' is removed before '#' is
                                            // prepended again, so "  #foo " is shown as "#foo" and
                                            // "##foo" as "##foo".
                                            String channel = StringArgumentType.getString(ctx, "channel");
                                            MelleMexMod.getInstance().setChannelAndReconnect(channel);
                                            ctx.getSource().sendFeedback(class_2561.method_43470("Channel set to #" + channel.trim().replaceFirst("^#", ""))
                                                    .method_27692(class_124.field_1060));
                                            return 1;
                                        })
                                )
                        )
                        .then(ClientCommandManager.literal("enable")
                                .executes(ctx -> {
                                    MelleMexMod.getInstance().setEnabled(true);
                                    ctx.getSource().sendFeedback(class_2561.method_43470("Twitch Plays enabled.").method_27692(class_124.field_1060));
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("disable")
                                .executes(ctx -> {
                                    MelleMexMod.getInstance().setEnabled(false);
                                    ctx.getSource().sendFeedback(class_2561.method_43470("Twitch Plays disabled.").method_27692(class_124.field_1061));
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("status")
                                .executes(ctx -> {
                                    // The status command sends three separate feedback lines: the
                                    // channel, the enabled flag, and the component from
                                    // buildStatusComponent. A blank channel is shown as "(none)"
                                    // so the first line is never empty.
                                    MelleMexMod mod = MelleMexMod.getInstance();
                                    String channel = mod.getChannelWithHash();
                                    if (channel.isBlank()) {
                                        channel = "(none)";
                                    }
                                    ctx.getSource().sendFeedback(class_2561.method_43470("Channel: " + channel));
                                    ctx.getSource().sendFeedback(class_2561.method_43470("Enabled: " + mod.isEnabled()));
                                    ctx.getSource().sendFeedback(mod.buildStatusComponent());
                                    return 1;
                                })
                        )
                )
        );
    }
}
