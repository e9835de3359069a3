/*
 * Lets chat messages and cheers drive the local game client. A message is split into at most three
 * lowercase words, and only if every word is a configured command are those words queued with
 * staggered due times; the end-of-client-tick handler then runs due commands through KeySimulator
 * as key presses or clicks. A cheer picks the highest Bits tier its amount reaches and spawns that
 * tier's entities near the player, through the local server object when one is available and
 * otherwise by sending a summon command. The config setters, the IRC listener callbacks and the
 * tick handler share connection state: the active channel and token, the reconnect attempt and due
 * time, and the manual-disconnect flag. A self-test runs its steps from a daemon thread that
 * sleeps between them and posts each step to the client thread, tagged with a run id so that steps
 * from a finished run are dropped.
 */
package com.mellemex.minecraft;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_1132;
import net.minecraft.class_12099;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

public final class MelleMexMod implements ModInitializer {
	public static final String MOD_ID = "mellemex";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Set only in onInitialize, so getInstance returns null until the mod has been initialised.
	 */
	private static MelleMexMod instance;

	public static MelleMexMod getInstance() {
		return instance;
	}

	private final KeySimulator keySimulator = new KeySimulator();
	private final TwitchIRCClient ircClient = new TwitchIRCClient();
	/**
	 * Ordered by due time, so peek always yields the command that is due earliest. The 64 is only
	 * the starting capacity; the real size cap is MAX_QUEUE_SIZE, which queueControlCommand
	 * enforces.
	 */
	private final PriorityBlockingQueue<QueuedCommand> queuedCommands = new PriorityBlockingQueue<>(
		64,
		Comparator.comparingLong(QueuedCommand::executeAtMs)
	);

	private MelleMexConfig config;
	/**
	 * Replaced only as a whole by reloadControlBindingsFromConfig, with an unmodifiable map, so
	 * readers on listener threads see either the old snapshot or the new one. controlCommands
	 * holds that map's key set and is used for fast membership tests.
	 */
	private volatile Map<String, List<String>> controlBindings = Map.of();
	private volatile Set<String> controlCommands = Set.of();
	private volatile String lastDisconnectReason = "";
	/**
	 * activeChannel and activeOauthToken record the normalized target of the last connect or
	 * disconnect decision. connectIfEnabled and processReconnect pass them as the "previous"
	 * values.
	 */
	private volatile String activeChannel = "";
	private volatile String activeOauthToken = "";
	/**
	 * Set before every disconnect this class asks for, so the following onDisconnected consumes it
	 * and does not schedule a reconnect.
	 */
	private volatile boolean manualDisconnectRequested = false;
	/**
	 * Index into the backoff table in scheduleReconnectIfNeeded. It is reset to 0 on a successful
	 * connect or a requested disconnect.
	 */
	private volatile int reconnectAttempt = 0;
	/**
	 * Wall-clock due time of the next reconnect; 0 means none is pending. processReconnect acts
	 * only on a positive value that has been reached.
	 */
	private volatile long nextReconnectAtMs = 0;
	/**
	 * Each self-test run takes a fresh id from here. The id is stored in SelfTestStatus.runId and
	 * checked by every step.
	 */
	private final AtomicInteger selfTestRunIds = new AtomicInteger();
	/**
	 * Immutable snapshot that is replaced after each step. Readers copy the reference once so that
	 * all of its fields come from the same state.
	 */
	private volatile SelfTestStatus selfTestStatus = SelfTestStatus.idle();

	@Override
	public void onInitialize() {
		instance = this;
		this.config = MelleMexConfig.load();
		// logEvent is static, so it reads this static copy of the config flag.
		debugToChat = config.debugToChat;
		// Must follow the config load; until it runs, controlBindings is empty and every chat word
		// counts as unsupported.
		reloadControlBindingsFromConfig();

		ClientTickEvents.END_CLIENT_TICK.register(this::onEndClientTick);

		MelleMexCommand.register();
		registerLocalChatControl();

		// Auto-connect if configured.
		if (config.enabled && !config.channel.isBlank()) {
			// activeChannel and activeOauthToken are still empty here, so any non-empty configured
			// channel counts as changed and a connect starts.
			connectIfEnabled();
		}
	}

	public MelleMexConfig getConfig() {
		return this.config;
	}

	/**
	 * Re-reads only the debug flag and the bindings from the current config object. Connection
	 * settings take effect only through the connect methods.
	 */
	public void reloadRuntimeConfig() {
		debugToChat = config.debugToChat;
		reloadControlBindingsFromConfig();
	}

	/**
	 * Saves the config first and then updates the static flag, so the echo below is itself subject
	 * to the new setting.
	 */
	public void setDebugToChat(boolean enabled) {
		this.config.debugToChat = enabled;
		this.config.save();
		debugToChat = enabled;
		sendChat(prefixed(class_2561.method_43470("Debug to chat: " + (enabled ? "ON" : "OFF"))
			.method_27692(enabled ? class_124.field_1060 : class_124.field_1061)));
	}

	public boolean isDebugToChat() {
		return debugToChat;
	}

	/**
	 * The running check, the status switch to running, and the first step all happen inside one
	 * client task. A second call made during a run therefore sees running=true and only prints a
	 * warning.
	 */
	public void selfTestRun() {
		class_310 client = class_310.method_1551();
		client.execute(() -> {
			if (selfTestStatus.running) {
				sendChat(prefixed(class_2561.method_43470("Self-test is already running.").method_27692(class_124.field_1054)));
				return;
			}

			class_310 mc = class_310.method_1551();
			if (mc.field_1724 == null) {
				// totalSteps is 0 here, so buildSelfTestStatusComponent shows no progress suffix;
				// failed=0 with passed=1 gives the non-failure colour branch.
				selfTestStatus = SelfTestStatus.finished("Self-test failed: no active player.", 0, 1, 0, 0);
				sendChat(prefixed(class_2561.method_43470("Self-test failed: no active player.").method_27692(class_124.field_1061)));
				return;
			}

			// Reads the raw config list, not the parsed snapshot. A binding whose actions parse to
			// nothing still gets a step, and that step then fails with "No binding configured".
			List<String> selfTestCommands = pickSelfTestCommands(config.controlBindings);
			// Copied, so later edits to the config list do not change what the background thread
			// iterates over.
			List<MelleMexConfig.BitsTier> testTiers = config.bitsTiers == null
					? List.of()
					: new ArrayList<>(config.bitsTiers);

			// The three fixed steps are Client, IRC and Chat Parsing, plus one step per command
			// and one per tier, or a single spawn step when there are no tiers. With 2 commands
			// and 3 tiers this gives 3 + 2 + 3 = 8.
			int totalSteps = 3 + selfTestCommands.size() + (testTiers.isEmpty() ? 1 : testTiers.size());
			int runId = selfTestRunIds.incrementAndGet();
			selfTestStatus = SelfTestStatus.running(runId, totalSteps, "Self-test started");
			sendChat(prefixed(class_2561.method_43470("Self-test started: all checks are now running directly in-game.")
					.method_27692(class_124.field_1065)));

			// The Client check is recorded at once on the client thread, so progress starts at
			// 1/totalSteps.
			recordSelfTestStep(runId, "Client", SelfTestOutcome.PASSED, "Player active, world loaded");

			// The sequence sleeps between steps, so it runs off the client thread. Daemon status
			// keeps it from holding the JVM open.
			Thread t = new Thread(() -> runSelfTestSequence(runId, selfTestCommands, testTiers), "mellemex-selftest");
			t.setDaemon(true);
			t.start();
		});
	}

	/**
	 * Same normalisation and queueing as onPrivmsg, but run on the client thread. A null user is
	 * logged as empty and queued as "selftest".
	 */
	public void simulatePrivmsg(String user, String message) {
		class_310.method_1551().execute(() -> {
			String normalized = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
			if (normalized.isEmpty()) return;
			logEvent("selftest_privmsg", "user", user == null ? "" : user, "message", truncate(normalized, 120));
			queueCommandsFromMessage("twitch", user == null ? "selftest" : user, normalized);
		});
	}

	/**
	 * Routes to handleCheer exactly as a real cheer would, and discards the CheerExecutionResult.
	 */
	public void simulateCheer(int bits, String user, String message) {
		class_310.method_1551().execute(() -> {
			logEvent(
				"selftest_cheer",
				"user", user == null ? "" : user,
				"bits", Integer.toString(bits),
				"message", truncate(message == null ? "" : message, 120)
			);
			handleCheer(bits, user, message == null ? "" : message);
		});
	}

	public boolean isEnabled() {
		return this.config.enabled;
	}

	public boolean isConnected() {
		return this.ircClient.isConnected();
	}

	/**
	 * Built from the configured channel, not the live connection, so it can differ from
	 * ircClient.getChannelWithHash() while a reconnect is pending.
	 */
	public String getChannelWithHash() {
		String c = TwitchInputSanitizer.normalizeChannel(this.config.channel);
		return c.isEmpty() ? "" : "#" + c;
	}

	public String getLastDisconnectReason() {
		return lastDisconnectReason;
	}

	/**
	 * When connected it names the channel the client reports. Otherwise it appends the last
	 * disconnect reason in parentheses if there is one.
	 */
	public class_2561 buildStatusComponent() {
		class_5250 base;
		if (this.ircClient.isConnected()) {
			base = class_2561.method_43470("Status: Connected to " + this.ircClient.getChannelWithHash());
		} else {
			base = class_2561.method_43470("Status: Disconnected");
			if (!this.lastDisconnectReason.isBlank()) {
				base = base.method_10852(class_2561.method_43470(" (" + this.lastDisconnectReason + ")"));
			}
		}
		return base;
	}

	/**
	 * Returns empty text while the message is blank, which is the idle state. The colour reflects
	 * running, then any failure; for example completedSteps 3 of 8 gives the suffix " [3/8]".
	 */
	public class_2561 buildSelfTestStatusComponent() {
		SelfTestStatus snapshot = this.selfTestStatus;
		if (snapshot.message == null || snapshot.message.isBlank()) {
			return class_2561.method_43470("");
		}

		class_124 color = snapshot.running
				? class_124.field_1065
				: (snapshot.failed > 0 ? class_124.field_1061 : class_124.field_1060);
		String prefix = snapshot.running ? "Self-Test: " : "Last Self-Test: ";
		String progress = snapshot.totalSteps > 0
				? " [" + snapshot.completedSteps + "/" + snapshot.totalSteps + "]"
				: "";
		return class_2561.method_43470(prefix + snapshot.message + progress).method_27692(color);
	}

	public boolean isSelfTestRunning() {
		return this.selfTestStatus.running;
	}

	/**
	 * Validates and normalizes the id, tries the local server path when it applies, and otherwise
	 * sends a summon command with offsets relative to the player. A "command" result means the
	 * command was sent, not that an entity appeared.
	 */
	public SpawnExecutionResult spawnEntityNearPlayer(String entityId, int dx, int dy, int dz) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) {
			return SpawnExecutionResult.failed("No active player");
		}

		// For example " Minecraft:Zombie " becomes "minecraft:zombie". A bare "zombie" fails
		// ENTITY_ID_PATTERN because that pattern requires a namespace and a colon.
		String safeEntityId = entityId == null ? "" : entityId.trim().toLowerCase(Locale.ROOT);
		if (safeEntityId.isBlank() || safeEntityId.length() > 128 || !ENTITY_ID_PATTERN.matcher(safeEntityId).matches()) {
			return SpawnExecutionResult.failed("Invalid entity ID");
		}

		// The local path is tried only when both of these client checks are true. A failure there
		// is logged and the code falls through to the command path.
		if (mc.method_1542() && mc.method_1496()) {
			SpawnExecutionResult local = trySpawnOnIntegratedServer(mc, safeEntityId, dx, dy, dz);
			if (local.success) {
				return local;
			}
			logEvent("spawn_integrated_fallback_failed",
				"entityId", safeEntityId,
				"reason", truncate(local.message, 100));
		}

		if (mc.method_1562() == null) {
			return SpawnExecutionResult.failed("No active connection");
		}
		// Checked before sending, so a command without permission is never sent and the caller
		// gets a readable reason.
		if (!mc.field_1724.method_75004().hasPermission(class_12099.field_63210)) {
			return SpawnExecutionResult.failed("Cheats or operator permissions are missing");
		}

		// With dx=2, dy=1, dz=-3 this sends "summon minecraft:zombie ~2 ~1 ~-3", relative to the
		// player.
		mc.method_1562().method_45730("summon " + safeEntityId + " ~" + dx + " ~" + dy + " ~" + dz);
		return SpawnExecutionResult.command("Spawn command sent");
	}

	/**
	 * The old normalized values are captured before the config is overwritten and saved, so the
	 * comparison can tell whether anything changed.
	 */
	public void setChannelAndReconnect(String channelInput) {
		String prevChannel = TwitchInputSanitizer.normalizeChannel(this.config.channel);
		String prevToken = TwitchInputSanitizer.normalizeOauthToken(this.config.oauthToken);
		boolean prevEnabled = this.config.enabled;
		this.config.channel = TwitchInputSanitizer.normalizeChannel(channelInput);
		this.config.save();
		connectIfNeededAfterConfigChange(prevChannel, prevToken, prevEnabled);
	}

	public void setEnabled(boolean enabled) {
		String prevChannel = TwitchInputSanitizer.normalizeChannel(this.config.channel);
		String prevToken = TwitchInputSanitizer.normalizeOauthToken(this.config.oauthToken);
		boolean prevEnabled = this.config.enabled;
		this.config.enabled = enabled;
		this.config.save();
		connectIfNeededAfterConfigChange(prevChannel, prevToken, prevEnabled);
	}

	/**
	 * The active values serve as "previous", and the current flag is passed for both sides of the
	 * enabled check, so "changed" is true only when the configured channel or token differs from
	 * what was last used.
	 */
	public void connectIfEnabled() {
		connectIfNeededAfterConfigChange(this.activeChannel, this.activeOauthToken, this.config.enabled);
	}

	/**
	 * All connect and disconnect decisions go through here: settings changes, startup, and timed
	 * reconnects.
	 */
	public void connectIfNeededAfterConfigChange(String prevChannel, String prevToken, boolean prevEnabled) {
		String desiredChannel = TwitchInputSanitizer.normalizeChannel(this.config.channel);
		String desiredToken = TwitchInputSanitizer.normalizeOauthToken(this.config.oauthToken);
		// Disabled, or no channel: the disconnect is marked as requested so that no reconnect
		// follows, any pending backoff is cleared, and the desired values are stored for later
		// comparisons.
		if (!this.config.enabled || desiredChannel.isEmpty()) {
			this.manualDisconnectRequested = true;
			this.reconnectAttempt = 0;
			this.nextReconnectAtMs = 0;
			this.activeChannel = desiredChannel;
			this.activeOauthToken = desiredToken;
			this.ircClient.disconnect(!this.config.enabled ? "Disabled" : "No channel configured");
			return;
		}

		// The comparison is against the caller's previous values, not against the live connection.
		boolean changed = !desiredChannel.equals(prevChannel)
				|| !desiredToken.equals(prevToken)
				|| (this.config.enabled != prevEnabled);

		// True only while the client is connected with exactly the desired channel and token.
		boolean alreadyConnectedSame = this.ircClient.isConnected()
				&& desiredChannel.equals(this.activeChannel)
				&& desiredToken.equals(this.activeOauthToken);
		if (!changed && alreadyConnectedSame) {
			return;
		}

		// Never reconnect while already connected to the same channel with the same token.
		if (this.ircClient.isConnected() && alreadyConnectedSame) {
			return;
		}

		// Disconnect previous connection if it is active but should change.
		if (this.ircClient.isConnected() && (!desiredChannel.equals(this.activeChannel) || !desiredToken.equals(this.activeOauthToken))) {
			// The flag is set before disconnect so the onDisconnected from this teardown does not
			// schedule a backoff reconnect.
			this.manualDisconnectRequested = true;
			this.ircClient.disconnect("Reconnecting");
		}

		// The new target is recorded before connecting, so listener callbacks and later calls
		// compare against it. Clearing the flag means a later unexpected drop triggers a
		// reconnect.
		this.activeChannel = desiredChannel;
		this.activeOauthToken = desiredToken;
		this.manualDisconnectRequested = false;
		this.nextReconnectAtMs = 0;

		logEvent("irc_connect_attempt", "channel", "#" + desiredChannel);
		sendChat(prefixed(class_2561.method_43470("Connecting to #" + desiredChannel + "...").method_27692(class_124.field_1054)));
		// onConnected, onDisconnected and onCheer hand chat output and spawning to the client
		// thread through execute. onPrivmsg queues directly, which relies on the queue being a
		// PriorityBlockingQueue.
		this.ircClient.connect(desiredChannel, desiredToken, new TwitchIRCClient.Listener() {
			@Override
			public void onConnected(String channelWithHash) {
				lastDisconnectReason = "";
				// Resets the backoff so the next unexpected drop waits 2000 ms again.
				reconnectAttempt = 0;
				logEvent("irc_connect_success", "channel", channelWithHash);
				class_310.method_1551().execute(() -> sendChat(prefixed(
					class_2561.method_43470("Connected to " + channelWithHash).method_27692(class_124.field_1060))));
			}

			@Override
			public void onDisconnected(String reason) {
				// Stored before the lambda below reads it, so the chat line shows this reason.
				lastDisconnectReason = reason == null ? "" : reason;
				logEvent("irc_disconnect", "reason", lastDisconnectReason.isBlank() ? "(none)" : lastDisconnectReason);
				class_310.method_1551().execute(() -> sendChat(prefixed(
					class_2561.method_43470("Disconnected: " + (lastDisconnectReason.isBlank() ? "(no reason)" : lastDisconnectReason))
						.method_27692(class_124.field_1061))));

				// Auto-reconnect unless the disconnect was requested.
				if (manualDisconnectRequested) {
					// The flag covers only one disconnect; clearing it means the next unexpected
					// drop is retried.
					manualDisconnectRequested = false;
					reconnectAttempt = 0;
					nextReconnectAtMs = 0;
					return;
				}

				scheduleReconnectIfNeeded();
			}

			@Override
			public void onPrivmsg(String user, String channelWithHash, String message) {
				// Lowercased and trimmed before parsing, because binding keys are stored
				// lowercase.
				String normalized = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
				if (normalized.isEmpty()) return;
				logEvent(
					"irc_privmsg",
					"channel", channelWithHash,
					"user", user,
					"message", truncate(normalized, 120)
				);
				queueCommandsFromMessage("twitch", user, normalized);
			}

			@Override
			public void onCheer(String user, String channelWithHash, int bits, String message) {
				// The cheer text is only trimmed. handleCheer spawns entities, so it is posted to
				// the client thread.
				String normalized = message == null ? "" : message.trim();
				logEvent(
					"irc_cheer",
					"channel", channelWithHash,
					"user", user,
					"bits", Integer.toString(bits),
					"message", truncate(normalized, 120)
				);
				class_310.method_1551().execute(() -> handleCheer(bits, user, normalized));
			}
		});
	}

	/**
	 * Runs once per client tick in a fixed order: advance the key simulator, fire a due reconnect,
	 * then drain due commands.
	 */
	private void onEndClientTick(class_310 client) {
		this.keySimulator.tick();
		processReconnect();

		// Bounded processing keeps spam/flood resistant and prevents rare big bursts.
		int processed = 0;
		// Caps the work per tick at MAX_COMMANDS_PER_TICK, so a large backlog is spread over
		// several ticks.
		while (processed < MAX_COMMANDS_PER_TICK) {
			QueuedCommand cmd = this.queuedCommands.peek();
			if (cmd == null) return;

			long now = System.currentTimeMillis();
			// The head has the earliest due time, so if it is not due, nothing behind it is due
			// either.
			if (cmd.executeAtMs > now) return;

			this.queuedCommands.poll();
			// A deferred Twitch command is re-queued with a due time later than now, so it cannot
			// run again in this tick.
			handleControlCommand(cmd.source, cmd.user, cmd.command, cmd.executeAtMs);
			processed++;
		}

		// Reached only after 64 commands ran in this tick. Whatever remains in the queue waits for
		// later ticks.
		logEvent("queue_overflow", "dropped", "false", "remaining", ">=1");
	}

	/**
	 * Backoff by attempt count: 0→2000, 1→5000, 2→10000, 3→20000, 4→30000, and 5 or more→60000 ms.
	 * For example, the third drop in a row (attempt 2) schedules the retry 10 s out.
	 */
	private void scheduleReconnectIfNeeded() {
		if (!this.config.enabled) return;
		String ch = TwitchInputSanitizer.normalizeChannel(this.config.channel);
		if (ch.isEmpty()) return;

		long now = System.currentTimeMillis();
		// The cap keeps the switch on its last entry for long runs of failures, while the counter
		// itself keeps growing for the logs.
		int attempt = Math.min(this.reconnectAttempt, 5);
		long delay = switch (attempt) {
			case 0 -> 2000;
			case 1 -> 5000;
			case 2 -> 10000;
			case 3 -> 20000;
			case 4 -> 30000;
			default -> 60000;
		};

		// Incremented after the delay is chosen, so the first retry uses the 2000 ms entry.
		this.reconnectAttempt++;
		this.nextReconnectAtMs = now + delay;
		logEvent("irc_reconnect_scheduled", "attempt", Integer.toString(this.reconnectAttempt), "delayMs", Long.toString(delay));
	}

	/**
	 * Polled every tick. It does nothing while connected or when no reconnect is pending.
	 */
	private void processReconnect() {
		if (this.ircClient.isConnected()) return;
		long at = this.nextReconnectAtMs;
		if (at <= 0) return;

		long now = System.currentTimeMillis();
		if (now < at) return;
		// Cleared before connecting, so the next tick does not fire a second attempt.
		this.nextReconnectAtMs = 0;

		logEvent("irc_reconnect_attempt", "attempt", Integer.toString(this.reconnectAttempt));
		// Passing the active values makes "changed" false, but the client is disconnected, so
		// alreadyConnectedSame is false too and the connect proceeds.
		connectIfNeededAfterConfigChange(this.activeChannel, this.activeOauthToken, this.config.enabled);
	}

	/**
	 * Fabric's ALLOW_CHAT lets a message through on true and cancels it on false, which keeps
	 * control words out of public chat.
	 */
	private void registerLocalChatControl() {
		ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
			String normalized = message == null ? "" : message.trim().toLowerCase(Locale.ROOT);
			if (normalized.isEmpty()) return true;

			List<String> cmds = parseCommands(normalized);
			// A message containing any unbound word goes out as normal chat. For example "jump
			// hello" is sent unchanged when "hello" is not a command.
			if (cmds.isEmpty() || !areAllCommandsSupported(cmds)) return true;

			class_310 mc = class_310.method_1551();
			// The player's display name labels the commands; "player" is used when there is no
			// player.
			String user = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "player";
			logEvent("local_chat_command", "user", user, "message", truncate(normalized, 120), "cmds", Integer.toString(cmds.size()));
			queueCommands("minecraft_chat", user, cmds);

			// Close the chat screen and keep the control input out of normal chat.
			if (mc.field_1755 != null) {
				// The chat screen is closed by hand because the message was cancelled.
				mc.method_1507(null);
			}
			return false;
		});
	}

	/**
	 * Drops the command and logs it once the queue holds MAX_QUEUE_SIZE entries; the sender gets
	 * no other feedback.
	 */
	private void queueControlCommand(String source, String user, String cmd, long executeAtMs) {
		// Hard guard against unbounded memory growth in spam scenarios.
		if (this.queuedCommands.size() >= MAX_QUEUE_SIZE) {
			logEvent("queue_drop", "reason", "max_size", "source", source, "user", user == null ? "" : user, "command", cmd);
			return;
		}
		// A null user is stored as empty so the log and handler calls never see null.
		this.queuedCommands.add(new QueuedCommand(source, user == null ? "" : user, cmd, executeAtMs));
		logEvent("queue_enqueue", "source", source, "user", user == null ? "" : user, "command", cmd, "executeAtMs", Long.toString(executeAtMs));
	}

	/**
	 * All or nothing: if one word is unbound, the whole message is ignored and none of its words
	 * are queued.
	 */
	private void queueCommandsFromMessage(String source, String user, String normalizedMessage) {
		List<String> cmds = parseCommands(normalizedMessage);
		if (cmds.isEmpty()) return;

		if (!areAllCommandsSupported(cmds)) {
			logEvent("message_ignored", "source", source, "user", user == null ? "" : user, "reason", "unsupported_token", "message", truncate(normalizedMessage, 120));
			return;
		}

		queueCommands(source, user, cmds);
	}

	/**
	 * The due times are staggered so each command's input finishes before the next starts. For
	 * "jump forward w", all hold actions, jump runs at t, forward at t+1050 and w at t+2100 ms.
	 */
	private void queueCommands(String source, String user, List<String> cmds) {
		long t = System.currentTimeMillis();
		for (String cmd : cmds) {
			queueControlCommand(source, user, cmd, t);
			// Each gap comes from the command just queued, so the last command's gap is never
			// used.
			t += delayForCommandMs(cmd);
		}
	}

	/**
	 * Returns true once the actions were attempted, even if some of them were rate limited or
	 * invalid. Returns false when nothing was attempted or the command was deferred; the self-test
	 * relies on this split.
	 */
	private boolean handleControlCommand(String source, String user, String cmd, long executeAtMs) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) {
			logEvent("command_ignored", "reason", "no_player", "source", source, "user", user, "command", cmd);
			return false;
		}
		// "selftest" commands run even when control is disabled. Only local chat tells the user
		// why a command was dropped.
		if (!this.config.enabled && !"selftest".equals(source)) {
			logEvent("command_ignored", "reason", "disabled", "source", source, "user", user, "command", cmd);
			if ("minecraft_chat".equals(source)) {
				sendChat(prefixed(class_2561.method_43470("Disabled. Use /mellemex enable").method_27692(class_124.field_1061)));
			}
			return false;
		}

		// Merges action ids that map to the same key and mode, so "forward" and "key:w" in one
		// binding press W once.
		List<String> actionIds = dedupeActionIds(this.controlBindings.get(cmd));
		if (actionIds == null || actionIds.isEmpty()) {
			logEvent("command_ignored", "reason", "unknown", "source", source, "user", user, "command", cmd);
			return false;
		}

		List<Action> actions = new ArrayList<>();
		// Ids that cannot be resolved are dropped one by one. The command fails only when none of
		// them resolve.
		for (String actionId : actionIds) {
			Action action = resolveAction(mc, actionId);
			if (action != null) {
				actions.add(action);
			}
		}
		if (actions.isEmpty()) {
			logEvent("command_ignored", "reason", "no_actions", "source", source, "user", user, "command", cmd);
			return false;
		}

		// Only Twitch commands wait for the rate limit; chat and self-test commands try at once
		// and may get RATE_LIMITED.
		if ("twitch".equals(source)) {
			long maxRetryMs = 0L;
			for (Action action : actions) {
				maxRetryMs = Math.max(maxRetryMs, this.keySimulator.getRetryAfterMs(action.glfwKeyCode));
			}
			if (maxRetryMs > 0L) {
				// The longest wait among the actions decides the delay. For example, executeAtMs
				// 1000, now 1200 and a longest wait of 300 give nextAt = 1500.
				long nextAt = Math.max(System.currentTimeMillis(), executeAtMs) + maxRetryMs;
				logEvent("action_delayed", "source", source, "user", user, "command", cmd, "delayMs", Long.toString(maxRetryMs), "nextAtMs", Long.toString(nextAt));
				// Re-queued through queueControlCommand, so the size cap applies and a full queue
				// drops the command.
				queueControlCommand(source, user, cmd, nextAt);
				return false;
			}
		}

		boolean anyRateLimited = false;
		boolean anyInvalid = false;
		for (Action action : actions) {
			KeySimulator.Result result;
			// A null mapping means a raw GLFW key. Click or press-for-ticks is picked from the
			// Action in both the mapped and the raw case.
			if (action.keyMapping == null) {
				if (action.click) {
					result = this.keySimulator.tryClickKey(action.glfwKeyCode);
				} else {
					result = this.keySimulator.tryPressKeyForTicks(action.glfwKeyCode, action.holdTicks);
				}
			} else if (action.click) {
				result = this.keySimulator.tryClick(action.glfwKeyCode, action.keyMapping);
			} else {
				result = this.keySimulator.tryPressForTicks(action.glfwKeyCode, action.keyMapping, action.holdTicks);
			}
			logEvent("action_result", "source", source, "user", user, "command", cmd, "action", action.actionId, "result", result.name(), "holdTicks", Integer.toString(action.holdTicks), "click", Boolean.toString(action.click));
			if (result == KeySimulator.Result.RATE_LIMITED) {
				anyRateLimited = true;
			} else if (result != KeySimulator.Result.EXECUTED) {
				anyInvalid = true;
			}
		}

		// Only local chat gets chat feedback. Rate limiting is reported ahead of invalid results
		// when both occur.
		if ("minecraft_chat".equals(source)) {
			if (anyRateLimited) {
				sendChat(prefixed(class_2561.method_43470("Rate limited: " + cmd).method_27692(class_124.field_1061)));
			} else if (anyInvalid) {
				sendChat(prefixed(class_2561.method_43470("Invalid action: " + cmd).method_27692(class_124.field_1061)));
			}
		}
		// True here even when every action failed, because the actions were attempted.
		return true;
	}

	/**
	 * Returns a result for the self-test; real cheers ignore it. Spawns are capped per cheer, and
	 * spawns that fail do not count toward the cap.
	 */
	private CheerExecutionResult handleCheer(int bits, String user, String message) {
		if (!this.config.bitsEnabled) {
			logEvent("cheer_ignored", "reason", "bits_disabled", "user", user == null ? "" : user, "bits", Integer.toString(bits));
			return CheerExecutionResult.skipped("Bits spawns are disabled");
		}
		// Checked after bitsEnabled, so a zero-bit cheer with Bits disabled reports SKIPPED rather
		// than FAILED.
		if (bits <= 0) {
			return CheerExecutionResult.failed("Bits must be greater than 0");
		}

		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null || mc.method_1562() == null) {
			logEvent("cheer_ignored", "reason", "no_player_or_connection", "user", user == null ? "" : user, "bits", Integer.toString(bits));
			return CheerExecutionResult.failed("No active player or connection");
		}

		// The highest tier the amount reaches. A tier with no spawns is reported as skipped, not
		// failed.
		MelleMexConfig.BitsTier tier = pickBitsTier(bits);
		if (tier == null || tier.spawns == null || tier.spawns.isEmpty()) {
			logEvent("cheer_ignored", "reason", "no_matching_tier", "user", user == null ? "" : user, "bits", Integer.toString(bits));
			return CheerExecutionResult.skipped("No matching Bits tier with configured spawns");
		}

		// Clamped to at least 1, so a zero or negative config value still allows one spawn and a
		// radius of 1.
		int maxTotal = Math.max(1, this.config.bitsMaxTotalSpawnsPerCheer);
		int radius = Math.max(1, this.config.bitsSpawnRadius);

		List<String> commands = new ArrayList<>();
		int total = 0;

		// Entries are visited in the map's own iteration order, which decides which entity types
		// are cut off by the cap.
		for (Map.Entry<String, Integer> entry : tier.spawns.entrySet()) {
			String entityId = entry.getKey();
			if (entityId == null || entityId.isBlank()) continue;

			String safeEntityId = entityId.trim().toLowerCase(Locale.ROOT);
			// Hard validation: prevents command injection and junk through config.
			if (safeEntityId.length() > 128 || !ENTITY_ID_PATTERN.matcher(safeEntityId).matches()) {
				logEvent("cheer_spawn_invalid_entity",
					"user", user == null ? "" : user,
					"entityId", truncate(safeEntityId, 64));
				continue;
			}

			// A null or non-positive count skips the entry.
			int count = entry.getValue() == null ? 0 : entry.getValue();
			if (count <= 0) continue;

			// A failed spawn is logged but does not raise total, so the loop still tries the
			// remaining count.
			for (int i = 0; i < count; i++) {
				if (total >= maxTotal) {
					break;
				}

				// nextInt(-r, r+1) is inclusive of both ends. With radius 3, dx and dz are each in
				// -3..3.
				int dx = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
				int dz = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
				// dy is always 1, one block above the player.
				SpawnExecutionResult result = spawnEntityNearPlayer(safeEntityId, dx, 1, dz);
				if (result.success) {
					total++;
					commands.add(safeEntityId);
				} else {
					logEvent("cheer_spawn_failed",
						"user", user == null ? "" : user,
						"entityId", safeEntityId,
						"reason", truncate(result.message, 100));
				}
			}

			if (total >= maxTotal) {
				break;
			}
		}

		// Every configured spawn was invalid or failed, so the cheer counts as failed.
		if (commands.isEmpty()) {
			logEvent("cheer_ignored", "reason", "no_commands", "user", user == null ? "" : user, "bits", Integer.toString(bits));
			return CheerExecutionResult.failed("No valid spawns are possible");
		}

		logEvent("cheer_spawn", "user", user == null ? "" : user, "bits", Integer.toString(bits), "tierBits", Integer.toString(tier.bits), "commands", Integer.toString(commands.size()));
		// The count is the number of successful spawns. The summary describes the tier's config,
		// not which spawns succeeded.
		return CheerExecutionResult.passed(commands.size(), summarizeSpawns(tier.spawns));
	}

	/**
	 * Chooses the tier with the largest threshold that is still no greater than bits. With tiers
	 * of 100, 500 and 1000 and bits 750, tier 500 wins; bits 50 gives null.
	 */
	private MelleMexConfig.BitsTier pickBitsTier(int bits) {
		if (this.config.bitsTiers == null || this.config.bitsTiers.isEmpty()) return null;
		MelleMexConfig.BitsTier best = null;
		for (MelleMexConfig.BitsTier tier : this.config.bitsTiers) {
			if (tier == null) continue;
			if (bits < tier.bits) continue;
			// The comparison is strict, so among tiers with equal thresholds the first one listed
			// is kept.
			if (best == null || tier.bits > best.bits) {
				best = tier;
			}
		}
		return best;
	}

	/**
	 * Maps hotbarN to index N-1 of field_1852. Returns null when the array is shorter than that,
	 * so the action is dropped.
	 */
	private static Action hotbarAction(class_310 mc, String actionId, int slotIndex, int glfwKey) {
		if (slotIndex < 0 || slotIndex >= mc.field_1690.field_1852.length) {
			return null;
		}
		return Action.click(actionId, glfwKey, mc.field_1690.field_1852[slotIndex]);
	}

	private boolean isSupportedControlCommand(String cmd) {
		return this.controlCommands.contains(cmd);
	}

	private boolean areAllCommandsSupported(List<String> cmds) {
		for (String c : cmds) {
			if (!isSupportedControlCommand(c)) return false;
		}
		return true;
	}

	/**
	 * Only the first three words are used; for example "a b c d" yields [a, b, c].
	 */
	private static List<String> parseCommands(String message) {
		// Split the message into tokens and interpret up to 3 commands.
		if (message == null) return List.of();
		String trimmed = message.trim().toLowerCase(Locale.ROOT);
		if (trimmed.isEmpty()) return List.of();

		// Collapse whitespace.
		String[] parts = trimmed.split(" +");
		int count = Math.min(parts.length, 3);
		if (count <= 0) return List.of();

		return switch (count) {
			case 1 -> List.of(parts[0]);
			case 2 -> List.of(parts[0], parts[1]);
			default -> List.of(parts[0], parts[1], parts[2]);
		};
	}

	/**
	 * Uses the raw binding list. If any action holds, the gap is 20 × 50 + 50 = 1050 ms;
	 * otherwise, and for unbound commands, it is 250 ms.
	 */
	private long delayForCommandMs(String cmd) {
		List<String> actions = this.controlBindings.get(cmd);
		if (actions == null) return 250;
		for (String action : actions) {
			if (isHoldAction(action)) {
				return MOVE_HOLD_TICKS * 50L + 50L;
			}
		}
		return 250;
	}

	/**
	 * Accepts the "key:" form, lowercased after the prefix, and the named movement ids. Both forms
	 * of W, space, ctrl and shift count as holds.
	 */
	private static boolean isHoldAction(String actionId) {
		if (actionId == null) return false;

		if (actionId.startsWith("key:")) {
			String k = actionId.substring("key:".length()).trim().toLowerCase(Locale.ROOT);
			return switch (k) {
				case "w", "a", "s", "d", "space", "lctrl", "lshift" -> true;
				default -> false;
			};
		}

		return switch (actionId) {
			case "forward", "back", "left", "right", "jump", "sneak", "sprint" -> true;
			default -> false;
		};
	}

	/**
	 * Turns one configured action id into an Action. Names that cannot be resolved give null, and
	 * handleControlCommand skips them.
	 */
	private Action resolveAction(class_310 mc, String actionId) {
		if (actionId == null) return null;
		String normalized = actionId.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty()) return null;

		if (normalized.startsWith("key:")) {
			String keyName = normalized.substring("key:".length()).trim();
			int glfwKey = keyNameToGlfwKey(keyName);
			// keyNameToGlfwKey returns GLFW_KEY_UNKNOWN for any name it does not know.
			if (glfwKey == GLFW.GLFW_KEY_UNKNOWN) return null;
			// A raw key that a current game binding uses is pressed through that binding. For
			// example "key:w" drives whatever mapping is bound to W.
			Action mapped = resolveCurrentGameBinding(mc, normalized, glfwKey);
			if (mapped != null) {
				return mapped;
			}
			// isHoldAction receives the id with its "key:" prefix, which it expects; unknown raw
			// keys get a single-tick press.
			int holdTicks = isHoldAction(normalized) ? MOVE_HOLD_TICKS : 1;
			return Action.press(normalized, glfwKey, null, holdTicks);
		}

		// Named ids always use these mappings together with a fixed key code, not the key the
		// mapping is currently bound to.
		return switch (normalized) {
			case "forward" -> Action.press("forward", GLFW.GLFW_KEY_W, mc.field_1690.field_1894, MOVE_HOLD_TICKS);
			case "left" -> Action.press("left", GLFW.GLFW_KEY_A, mc.field_1690.field_1913, MOVE_HOLD_TICKS);
			case "back" -> Action.press("back", GLFW.GLFW_KEY_S, mc.field_1690.field_1881, MOVE_HOLD_TICKS);
			case "right" -> Action.press("right", GLFW.GLFW_KEY_D, mc.field_1690.field_1849, MOVE_HOLD_TICKS);
			case "jump" -> Action.press("jump", GLFW.GLFW_KEY_SPACE, mc.field_1690.field_1903, MOVE_HOLD_TICKS);
			case "sneak" -> Action.press("sneak", GLFW.GLFW_KEY_LEFT_SHIFT, mc.field_1690.field_1832, MOVE_HOLD_TICKS);
			case "sprint" -> Action.press("sprint", GLFW.GLFW_KEY_LEFT_CONTROL, mc.field_1690.field_1867, MOVE_HOLD_TICKS);

			case "hotbar1" -> hotbarAction(mc, "hotbar1", 0, GLFW.GLFW_KEY_1);
			case "hotbar2" -> hotbarAction(mc, "hotbar2", 1, GLFW.GLFW_KEY_2);
			case "hotbar3" -> hotbarAction(mc, "hotbar3", 2, GLFW.GLFW_KEY_3);
			case "hotbar4" -> hotbarAction(mc, "hotbar4", 3, GLFW.GLFW_KEY_4);
			case "hotbar5" -> hotbarAction(mc, "hotbar5", 4, GLFW.GLFW_KEY_5);
			case "hotbar6" -> hotbarAction(mc, "hotbar6", 5, GLFW.GLFW_KEY_6);
			case "hotbar7" -> hotbarAction(mc, "hotbar7", 6, GLFW.GLFW_KEY_7);
			case "hotbar8" -> hotbarAction(mc, "hotbar8", 7, GLFW.GLFW_KEY_8);
			case "hotbar9" -> hotbarAction(mc, "hotbar9", 8, GLFW.GLFW_KEY_9);
			default -> null;
		};
	}

	/**
	 * The seven mappings are checked in a fixed order, then the field_1852 array; the first one
	 * whose key matches wins. Movement matches hold for MOVE_HOLD_TICKS, and array matches are
	 * clicks.
	 */
	private static Action resolveCurrentGameBinding(class_310 mc, String actionId, int glfwKey) {
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1894) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1894, MOVE_HOLD_TICKS);
		}
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1913) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1913, MOVE_HOLD_TICKS);
		}
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1881) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1881, MOVE_HOLD_TICKS);
		}
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1849) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1849, MOVE_HOLD_TICKS);
		}
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1903) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1903, MOVE_HOLD_TICKS);
		}
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1832) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1832, MOVE_HOLD_TICKS);
		}
		if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1867) == glfwKey) {
			return Action.press(actionId, glfwKey, mc.field_1690.field_1867, MOVE_HOLD_TICKS);
		}

		for (int i = 0; i < mc.field_1690.field_1852.length; i++) {
			if (KeySimulator.getCurrentGlfwKeyCode(mc.field_1690.field_1852[i]) == glfwKey) {
				return Action.click(actionId, glfwKey, mc.field_1690.field_1852[i]);
			}
		}
		return null;
	}

	/**
	 * Returns GLFW_KEY_UNKNOWN for null, blank or unlisted names; callers test for that value.
	 */
	private static int keyNameToGlfwKey(String key) {
		if (key == null) return GLFW.GLFW_KEY_UNKNOWN;
		String k = key.trim().toLowerCase(Locale.ROOT);
		if (k.isEmpty()) return GLFW.GLFW_KEY_UNKNOWN;

		if (k.length() == 1) {
			char c = k.charAt(0);
			if (c >= 'a' && c <= 'z') {
				// GLFW gives letter and digit keys consecutive codes, so "d" becomes GLFW_KEY_A +
				// 3 = GLFW_KEY_D, and "7" becomes GLFW_KEY_0 + 7.
				return GLFW.GLFW_KEY_A + (c - 'a');
			}
			if (c >= '0' && c <= '9') {
				return GLFW.GLFW_KEY_0 + (c - '0');
			}
		}

		return switch (k) {
			case "space" -> GLFW.GLFW_KEY_SPACE;
			case "tab" -> GLFW.GLFW_KEY_TAB;
			case "enter" -> GLFW.GLFW_KEY_ENTER;
			case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
			case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
			case "lshift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
			case "rshift" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
			case "lctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
			case "rctrl" -> GLFW.GLFW_KEY_RIGHT_CONTROL;
			case "lalt" -> GLFW.GLFW_KEY_LEFT_ALT;
			case "ralt" -> GLFW.GLFW_KEY_RIGHT_ALT;
			case "capslock" -> GLFW.GLFW_KEY_CAPS_LOCK;
			case "grave" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
			case "minus" -> GLFW.GLFW_KEY_MINUS;
			case "equal" -> GLFW.GLFW_KEY_EQUAL;
			case "leftbracket" -> GLFW.GLFW_KEY_LEFT_BRACKET;
			case "rightbracket" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
			case "backslash" -> GLFW.GLFW_KEY_BACKSLASH;
			case "semicolon" -> GLFW.GLFW_KEY_SEMICOLON;
			case "apostrophe" -> GLFW.GLFW_KEY_APOSTROPHE;
			case "comma" -> GLFW.GLFW_KEY_COMMA;
			case "period" -> GLFW.GLFW_KEY_PERIOD;
			case "slash" -> GLFW.GLFW_KEY_SLASH;
			case "insert" -> GLFW.GLFW_KEY_INSERT;
			case "delete" -> GLFW.GLFW_KEY_DELETE;
			case "home" -> GLFW.GLFW_KEY_HOME;
			case "end" -> GLFW.GLFW_KEY_END;
			case "pageup" -> GLFW.GLFW_KEY_PAGE_UP;
			case "pagedown" -> GLFW.GLFW_KEY_PAGE_DOWN;
			case "up" -> GLFW.GLFW_KEY_UP;
			case "down" -> GLFW.GLFW_KEY_DOWN;
			case "left" -> GLFW.GLFW_KEY_LEFT;
			case "right" -> GLFW.GLFW_KEY_RIGHT;
			case "f1" -> GLFW.GLFW_KEY_F1;
			case "f2" -> GLFW.GLFW_KEY_F2;
			case "f3" -> GLFW.GLFW_KEY_F3;
			case "f4" -> GLFW.GLFW_KEY_F4;
			case "f5" -> GLFW.GLFW_KEY_F5;
			case "f6" -> GLFW.GLFW_KEY_F6;
			case "f7" -> GLFW.GLFW_KEY_F7;
			case "f8" -> GLFW.GLFW_KEY_F8;
			case "f9" -> GLFW.GLFW_KEY_F9;
			case "f10" -> GLFW.GLFW_KEY_F10;
			case "f11" -> GLFW.GLFW_KEY_F11;
			case "f12" -> GLFW.GLFW_KEY_F12;
			case "printscreen" -> GLFW.GLFW_KEY_PRINT_SCREEN;
			case "pause" -> GLFW.GLFW_KEY_PAUSE;
			case "numlock" -> GLFW.GLFW_KEY_NUM_LOCK;
			case "world1" -> GLFW.GLFW_KEY_WORLD_1;
			case "world2" -> GLFW.GLFW_KEY_WORLD_2;
			case "kp0" -> GLFW.GLFW_KEY_KP_0;
			case "kp1" -> GLFW.GLFW_KEY_KP_1;
			case "kp2" -> GLFW.GLFW_KEY_KP_2;
			case "kp3" -> GLFW.GLFW_KEY_KP_3;
			case "kp4" -> GLFW.GLFW_KEY_KP_4;
			case "kp5" -> GLFW.GLFW_KEY_KP_5;
			case "kp6" -> GLFW.GLFW_KEY_KP_6;
			case "kp7" -> GLFW.GLFW_KEY_KP_7;
			case "kp8" -> GLFW.GLFW_KEY_KP_8;
			case "kp9" -> GLFW.GLFW_KEY_KP_9;
			case "kpadd" -> GLFW.GLFW_KEY_KP_ADD;
			case "kpsub" -> GLFW.GLFW_KEY_KP_SUBTRACT;
			case "kpmul" -> GLFW.GLFW_KEY_KP_MULTIPLY;
			case "kpdiv" -> GLFW.GLFW_KEY_KP_DIVIDE;
			case "kpenter" -> GLFW.GLFW_KEY_KP_ENTER;
			case "kpdot" -> GLFW.GLFW_KEY_KP_DECIMAL;
			default -> GLFW.GLFW_KEY_UNKNOWN;
		};
	}


	/**
	 * Builds a new map from config and swaps it in, so concurrent readers never see a half-built
	 * map.
	 */
	private void reloadControlBindingsFromConfig() {
		// Build an immutable snapshot of the configured bindings.
		if (this.config.controlBindings == null) {
			this.controlBindings = Map.of();
			this.controlCommands = Set.of();
			return;
		}

		HashMap<String, List<String>> map = new HashMap<>();
		for (MelleMexConfig.ControlBinding b : this.config.controlBindings) {
			if (b == null || b.command == null || b.actions == null) continue;
			String cmd = b.command.trim().toLowerCase(Locale.ROOT);
			if (cmd.isEmpty()) continue;
			List<String> actions = parseActions(b.actions);
			if (actions.isEmpty()) continue;
			// A later binding with the same command replaces the earlier one.
			map.put(cmd, actions);
		}
		this.controlBindings = Collections.unmodifiableMap(map);
		// The key set is copied into an immutable set for isSupportedControlCommand.
		this.controlCommands = Set.copyOf(map.keySet());
		logEvent("bindings_reload", "commands", Integer.toString(this.controlCommands.size()));
	}

	/**
	 * Uses the same splitting as parseCommands, so a binding holds at most three actions and any
	 * extra words are dropped.
	 */
	private static List<String> parseActions(String actionsRaw) {
		if (actionsRaw == null) return List.of();
		String trimmed = actionsRaw.trim().toLowerCase(Locale.ROOT);
		if (trimmed.isEmpty()) return List.of();
		String[] parts = trimmed.split(" +");
		int count = Math.min(parts.length, 3);
		if (count <= 0) return List.of();
		return switch (count) {
			case 1 -> List.of(parts[0]);
			case 2 -> List.of(parts[0], parts[1]);
			default -> List.of(parts[0], parts[1], parts[2]);
		};
	}

	private static String truncate(String s, int maxLen) {
		if (s == null) return "";
		if (s.length() <= maxLen) return s;
		// The result keeps the length limit: truncate(s, 120) keeps 119 characters and adds one
		// ellipsis character.
		return s.substring(0, Math.max(0, maxLen - 1)) + "…";
	}

	/**
	 * Every chat line this class sends goes through here to get the same styled tag in front.
	 */
	private static class_2561 prefixed(class_2561 message) {
		return class_2561.method_43470("[MelleMex] ")
			.method_27692(class_124.field_1064)
			.method_10852(message);
	}

	/**
	 * The queue orders entries only by executeAtMs; PriorityBlockingQueue does not keep insertion
	 * order for equal times.
	 */
	private record QueuedCommand(String source, String user, String command, long executeAtMs) {
	}

	/**
	 * Outcome of one self-test step, which decides the counter, colour and label used in
	 * recordSelfTestStep.
	 */
	private enum SelfTestOutcome {
		PASSED,
		FAILED,
		SKIPPED
	}

	/**
	 * success is true for both the local and the command path; executedLocally tells them apart.
	 */
	public record SpawnExecutionResult(boolean success, boolean executedLocally, String message) {
		static SpawnExecutionResult local(String message) {
			return new SpawnExecutionResult(true, true, message);
		}

		static SpawnExecutionResult command(String message) {
			return new SpawnExecutionResult(true, false, message);
		}

		static SpawnExecutionResult failed(String message) {
			return new SpawnExecutionResult(false, false, message);
		}
	}

	/**
	 * Immutable; each change builds a new instance and assigns it to the volatile field.
	 */
	private record SelfTestStatus(int runId, boolean running, int totalSteps, int completedSteps, int passed, int failed, int skipped, String message) {
		static SelfTestStatus idle() {
			return new SelfTestStatus(0, false, 0, 0, 0, 0, 0, "");
		}

		static SelfTestStatus running(int runId, int totalSteps, String message) {
			return new SelfTestStatus(runId, true, totalSteps, 0, 0, 0, 0, message);
		}

		/**
		 * runId 0 with running false makes isCurrentSelfTest reject every step of the run that
		 * just ended.
		 */
		static SelfTestStatus finished(String message, int totalSteps, int passed, int failed, int skipped) {
			return new SelfTestStatus(0, false, totalSteps, totalSteps, passed, failed, skipped, message);
		}
	}

	/**
	 * Reuses SelfTestOutcome, so a cheer result can be recorded directly as a self-test step.
	 */
	private record CheerExecutionResult(SelfTestOutcome outcome, String message, int commandsSent) {
		static CheerExecutionResult passed(int commandsSent, String summary) {
			return new CheerExecutionResult(SelfTestOutcome.PASSED, "Spawn test executed: " + summary, commandsSent);
		}

		static CheerExecutionResult failed(String message) {
			return new CheerExecutionResult(SelfTestOutcome.FAILED, message, 0);
		}

		static CheerExecutionResult skipped(String message) {
			return new CheerExecutionResult(SelfTestOutcome.SKIPPED, message, 0);
		}
	}

	/**
	 * A null keyMapping means a raw GLFW key. Clicks always carry holdTicks 1.
	 */
	private record Action(String actionId, int glfwKeyCode, class_304 keyMapping, int holdTicks, boolean click) {
		static Action press(String actionId, int glfwKeyCode, class_304 keyMapping, int holdTicks) {
			return new Action(actionId, glfwKeyCode, keyMapping, holdTicks, false);
		}

		static Action click(String actionId, int glfwKeyCode, class_304 keyMapping) {
			return new Action(actionId, glfwKeyCode, keyMapping, 1, true);
		}
	}

	/**
	 * Most commands run in one client tick.
	 */
	private static final int MAX_COMMANDS_PER_TICK = 64;
	private static final int MOVE_HOLD_TICKS = 20; // 1.0s if WASD held on 20 TPS
	/**
	 * Most commands waiting in the queue; further ones are dropped.
	 */
	private static final int MAX_QUEUE_SIZE = 5000;

	/**
	 * Most debug chat lines per one-second window in logEvent.
	 */
	private static final int DEBUG_CHAT_MAX_PER_SEC = 8;
	private static volatile boolean debugToChat = false;
	/**
	 * Both fields are guarded by the MelleMexMod class lock in logEvent.
	 */
	private static long debugWindowStartMs = 0L;
	private static int debugWindowCount = 0;

	/**
	 * Requires lowercase "namespace:path". This keeps spaces and other separators out of the
	 * summon command string.
	 */
	private static final Pattern ENTITY_ID_PATTERN = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");

	/**
	 * Unique commands in first-seen config order. Commands are included even when their actions
	 * are missing.
	 */
	static List<String> pickSelfTestCommands(List<MelleMexConfig.ControlBinding> bindings) {
		ArrayList<String> out = new ArrayList<>();
		if (bindings == null) {
			return out;
		}
		for (MelleMexConfig.ControlBinding binding : bindings) {
			if (binding == null || binding.command == null) {
				continue;
			}
			String command = binding.command.trim().toLowerCase(Locale.ROOT);
			if (command.isEmpty() || out.contains(command)) {
				continue;
			}
			out.add(command);
		}
		return out;
	}

	/**
	 * The opposite of pickBitsTier: the smallest positive threshold that has spawns, with the
	 * first one kept on a tie.
	 */
	static MelleMexConfig.BitsTier pickSelfTestCheerTier(List<MelleMexConfig.BitsTier> tiers) {
		if (tiers == null) {
			return null;
		}
		MelleMexConfig.BitsTier best = null;
		for (MelleMexConfig.BitsTier tier : tiers) {
			if (tier == null || tier.bits <= 0 || tier.spawns == null || tier.spawns.isEmpty()) {
				continue;
			}
			// The strict comparison keeps the first of equal thresholds.
			if (best == null || tier.bits < best.bits) {
				best = tier;
			}
		}
		return best;
	}

	/**
	 * Shows at most two named entries, for example "minecraft:zombie x3, minecraft:skeleton x2"; a
	 * null count shows as x0.
	 */
	static String summarizeSpawns(Map<String, Integer> spawns) {
		if (spawns == null || spawns.isEmpty()) {
			return "(keine Spawns)";
		}
		StringBuilder sb = new StringBuilder();
		int shown = 0;
		for (Map.Entry<String, Integer> entry : spawns.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isBlank()) {
				continue;
			}
			if (shown > 0) {
				sb.append(", ");
			}
			sb.append(entry.getKey()).append(" x").append(entry.getValue() == null ? 0 : entry.getValue());
			shown++;
			// Stops after two entries so the chat line stays short.
			if (shown >= 2) {
				break;
			}
		}
		return shown == 0 ? "(keine Spawns)" : sb.toString();
	}

	/**
	 * Returns the first valid, summonable id of the cheapest spawning tier.
	 */
	static String pickSelfTestSpawnEntityId(List<MelleMexConfig.BitsTier> tiers) {
		MelleMexConfig.BitsTier tier = pickSelfTestCheerTier(tiers);
		if (tier != null && tier.spawns != null) {
			for (Map.Entry<String, Integer> entry : tier.spawns.entrySet()) {
				if (entry.getKey() == null) {
					continue;
				}
				String entityId = entry.getKey().trim().toLowerCase(Locale.ROOT);
				if (entityId.isBlank() || !ENTITY_ID_PATTERN.matcher(entityId).matches()) {
					continue;
				}
				if (isSummonableEntityId(entityId)) {
					return entityId;
				}
			}
		}
		// Fallback when no tier yields a usable id.
		return "minecraft:zombie";
	}

	/**
	 * Looks the id up in the entity type registry and accepts it only if that type's method_5896
	 * check holds. The same check gates the direct spawn in trySpawnOnIntegratedServer.
	 */
	static boolean isSummonableEntityId(String entityId) {
		if (entityId == null || entityId.isBlank()) {
			return false;
		}
		return class_1299.method_5898(entityId.trim().toLowerCase(Locale.ROOT))
			.map(class_1299::method_5896)
			.orElse(false);
	}

	/**
	 * Keeps order and the first id for each canonical key. For example ["forward", "key:w",
	 * "jump"] becomes ["forward", "jump"].
	 */
	static List<String> dedupeActionIds(List<String> actionIds) {
		if (actionIds == null || actionIds.isEmpty()) {
			return List.of();
		}

		LinkedHashMap<String, String> out = new LinkedHashMap<>();
		for (String actionId : actionIds) {
			if (actionId == null) {
				continue;
			}
			String trimmed = actionId.trim().toLowerCase(Locale.ROOT);
			if (trimmed.isEmpty()) {
				continue;
			}
			String dedupeKey = canonicalActionRateLimitKey(trimmed);
			// putIfAbsent lets the first spelling win.
			out.putIfAbsent(dedupeKey, trimmed);
		}
		return List.copyOf(out.values());
	}

	/**
	 * Maps equivalent ids to one key so they are deduplicated together. Unknown ids keep their own
	 * "literal:" key.
	 */
	static String canonicalActionRateLimitKey(String actionId) {
		if (actionId == null) {
			return "unknown:";
		}
		String normalized = actionId.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty()) {
			return "unknown:";
		}
		if (normalized.startsWith("key:")) {
			int glfwKey = keyNameToGlfwKey(normalized.substring("key:".length()).trim());
			if (glfwKey != GLFW.GLFW_KEY_UNKNOWN) {
				// The prefix follows the same hold rule as resolveAction, so "key:w" and "forward"
				// both give "press:" plus the W code.
				return (isHoldAction(normalized) ? "press:" : "click:") + glfwKey;
			}
		}

		// Named ids are keyed by their fixed key codes, so they match their "key:" counterparts.
		return switch (normalized) {
			case "forward" -> "press:" + GLFW.GLFW_KEY_W;
			case "left" -> "press:" + GLFW.GLFW_KEY_A;
			case "back" -> "press:" + GLFW.GLFW_KEY_S;
			case "right" -> "press:" + GLFW.GLFW_KEY_D;
			case "jump" -> "press:" + GLFW.GLFW_KEY_SPACE;
			case "sneak" -> "press:" + GLFW.GLFW_KEY_LEFT_SHIFT;
			case "sprint" -> "press:" + GLFW.GLFW_KEY_LEFT_CONTROL;
			case "hotbar1" -> "click:" + GLFW.GLFW_KEY_1;
			case "hotbar2" -> "click:" + GLFW.GLFW_KEY_2;
			case "hotbar3" -> "click:" + GLFW.GLFW_KEY_3;
			case "hotbar4" -> "click:" + GLFW.GLFW_KEY_4;
			case "hotbar5" -> "click:" + GLFW.GLFW_KEY_5;
			case "hotbar6" -> "click:" + GLFW.GLFW_KEY_6;
			case "hotbar7" -> "click:" + GLFW.GLFW_KEY_7;
			case "hotbar8" -> "click:" + GLFW.GLFW_KEY_8;
			case "hotbar9" -> "click:" + GLFW.GLFW_KEY_9;
			default -> "literal:" + normalized;
		};
	}

	/**
	 * Writes to the player's message output when mc.field_1724 exists, and otherwise through
	 * field_1705, if that is present.
	 */
	private static void sendChat(class_2561 message) {
		class_310 mc = class_310.method_1551();
		if (mc == null) return;
		if (mc.field_1724 != null) {
			mc.field_1724.method_7353(message, false);
			return;
		}
		if (mc.field_1705 != null) {
			mc.field_1705.method_1743().method_1812(message);
		}
	}

	/**
	 * Writes one "event=name k=v ..." log line. With debug on, it also echoes that line to chat at
	 * a limited rate.
	 */
	private static void logEvent(String event, String... kv) {
		// event=<name> key=value ...
		StringBuilder sb = new StringBuilder();
		// An odd trailing key has no value and is left out.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (!sb.isEmpty()) sb.append(' ');
			sb.append(kv[i]).append('=').append(kv[i + 1]);
		}
		LOGGER.info("mellemex event={} {}", event, sb);

		// Optional lightweight debug echo to in-game chat for faster testing.
		if (!debugToChat) return;

		long now = System.currentTimeMillis();
		boolean allow;
		synchronized (MelleMexMod.class) {
			// Fixed one-second window: it restarts the first time a call arrives 1000 ms or more
			// after the window started, and allows 8 echoes per window.
			if (now - debugWindowStartMs >= 1000L) {
				debugWindowStartMs = now;
				debugWindowCount = 0;
			}
			allow = debugWindowCount < DEBUG_CHAT_MAX_PER_SEC;
			if (allow) debugWindowCount++;
		}
		if (!allow) return;

		class_310 mc = class_310.method_1551();
		if (mc == null) return;
		// Capped at 220 characters so a debug line stays readable in chat.
		String msg = truncate(sb.isEmpty() ? "dbg event=" + event : ("dbg event=" + event + " " + sb), 220);
		// Posted to the client thread because logEvent is also called from listener and self-test
		// threads.
		mc.execute(() -> sendChat(prefixed(class_2561.method_43470(msg).method_27692(class_124.field_1063))));
	}

	/**
	 * Uses the local server object to spawn beside the server-side copy of the player. If a direct
	 * spawn is not possible, it runs a summon command as that player.
	 */
	private SpawnExecutionResult trySpawnOnIntegratedServer(class_310 mc, String entityId, int dx, int dy, int dz) {
		class_1132 server = mc.method_1576();
		if (server == null || mc.field_1724 == null) {
			return SpawnExecutionResult.failed("No local server available");
		}

		// The server-side player is found by the client player's method_5667 value.
		class_3222 serverPlayer = server.method_3760().method_14602(mc.field_1724.method_5667());
		if (serverPlayer == null) {
			return SpawnExecutionResult.failed("Local player not found");
		}

		class_1299<?> type = class_1299.method_5898(entityId).orElse(null);
		// The direct spawn is tried only for types that pass method_5896. A null entity falls
		// through to the command.
		if (type != null && type.method_5896()) {
			class_2338 spawnPos = class_2338.method_49637(
				serverPlayer.method_23317() + dx,
				serverPlayer.method_23318() + dy,
				serverPlayer.method_23321() + dz
			);
			class_1297 entity = type.method_47821(serverPlayer.method_51469(), spawnPos, class_3730.field_16462);

			if (entity != null) {
				return SpawnExecutionResult.local("Entity spawned locally");
			}
		}

		// The command source is moved to the offset position, so "~ ~ ~" in the command resolves
		// there.
		class_2168 source = serverPlayer.method_64396()
			.method_9230(server.method_74994())
			.method_9217()
			.method_9208(new class_243(serverPlayer.method_23317() + dx, serverPlayer.method_23318() + dy, serverPlayer.method_23321() + dz));

		try {
			server.method_3734().method_44252(source, "summon " + entityId + " ~ ~ ~");
			return SpawnExecutionResult.local("Summon executed locally through command");
		} catch (RuntimeException e) {
			// A RuntimeException from the dispatcher becomes a failed result with its message, or
			// a fixed text when the message is null.
			return SpawnExecutionResult.failed(e.getMessage() == null ? "Local summon failed" : e.getMessage());
		}
	}

	/**
	 * Timeline: IRC probe, 250 ms, chat parsing, 500 ms, then each command followed by its gap,
	 * then the cheer or spawn steps 1 s apart, and the finish 250 ms later. Every step checks its
	 * run id first.
	 */
	private void runSelfTestSequence(int runId, List<String> selfTestCommands, List<MelleMexConfig.BitsTier> testTiers) {
		// Runs on this background thread so the probe does not block the client; only its result
		// is posted back.
		runSelfTestIrcStep(runId);
		long delayMs = 250L;
		sleepQuietly(delayMs);

		class_310.method_1551().execute(() -> runSelfTestChatCommandStep(runId));
		delayMs = 500L;

		for (String command : selfTestCommands) {
			sleepQuietly(delayMs);
			class_310.method_1551().execute(() -> runSelfTestCommandStep(runId, command));
			// The gap waits for the command's input to finish: a hold command gives 1050 + 300 =
			// 1350 ms, any other 550 ms.
			delayMs = delayForCommandMs(command) + 300L;
		}

		// Without tiers, a single plain spawn stands in for the cheer steps.
		if (testTiers.isEmpty()) {
			sleepQuietly(delayMs);
			class_310.method_1551().execute(() -> runSelfTestSpawnStep(runId, "minecraft:zombie"));
		} else {
			for (MelleMexConfig.BitsTier tier : testTiers) {
				if (tier == null) {
					continue;
				}
				sleepQuietly(delayMs);
				int bits = tier.bits;
				class_310.method_1551().execute(() -> runSelfTestCheerStep(runId, bits));
				// After the first tier, the gap is fixed at 1 s.
				delayMs = 1000L;
			}
		}

		// The last step is allowed to land before the summary is built.
		sleepQuietly(250L);
		class_310.method_1551().execute(() -> finishSelfTest(runId));
	}

	/**
	 * Checks, then queues, a fixed three-word message through the normal parse path; the commands
	 * themselves run later from the tick handler.
	 */
	private void runSelfTestChatCommandStep(int runId) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}
		String testMessage = "jump forward w";
		// Queued under the "selftest" source, so these commands run even when control is disabled.
		// A message with a token the bindings lack is ignored as a whole, and the step fails.
		boolean queued = areAllCommandsSupported(parseCommands(testMessage));
		// Queued under "selftest", so these commands skip the Twitch rate-limit deferral as well
		// as the disabled check.
		queueCommandsFromMessage("selftest", "selftest_user", testMessage);
		recordSelfTestStep(runId, "Chat Parsing", queued ? SelfTestOutcome.PASSED : SelfTestOutcome.FAILED,
			(queued ? "Message parsed and queued: " : "Message ignored, a word is no bound command: ") + testMessage);
	}

	/**
	 * Runs a real cheer for the tier's threshold, so the tier's configured spawns appear in the
	 * world.
	 */
	private void runSelfTestCheerStep(int runId, int bits) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}
		CheerExecutionResult result = handleCheer(bits, "selftest", "Test cheer");
		recordSelfTestStep(runId, "Cheer (" + bits + " Bits)", result.outcome(), result.message());
	}

	/**
	 * Probes with the configured channel and token, whatever the live connection state. The live
	 * connection is only preferred in the detail text.
	 */
	private void runSelfTestIrcStep(int runId) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}

		String channel = TwitchInputSanitizer.normalizeChannel(this.config.channel);
		String token = TwitchInputSanitizer.normalizeOauthToken(this.config.oauthToken);
		// Runs on the self-test thread; the run id is checked again on the client thread before
		// recording.
		TwitchIRCClient.ProbeResult probe = TwitchIRCClient.probeConnection(channel, token);

		// Recording happens on the client thread, where the other steps update the status too.
		class_310.method_1551().execute(() -> {
			if (!isCurrentSelfTest(runId)) {
				return;
			}
			if (probe.ok()) {
				String detail = this.ircClient.isConnected()
					? "Live connected to " + this.ircClient.getChannelWithHash()
					: "Probe succeeded for " + probe.channelWithHash();
				recordSelfTestStep(runId, "IRC", SelfTestOutcome.PASSED, detail);
				return;
			}
			recordSelfTestStep(runId, "IRC", SelfTestOutcome.FAILED, probe.message());
		});
	}

	/**
	 * Runs one command straight away through handleControlCommand, without the queue.
	 */
	private void runSelfTestCommandStep(int runId, String command) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}
		boolean ok = handleControlCommand("selftest", "selftest", command, System.currentTimeMillis());
		if (ok) {
			// Lists the raw configured actions, not just those that resolved.
			List<String> actions = this.controlBindings.getOrDefault(command, List.of());
			recordSelfTestStep(runId,
				"Control " + command,
				SelfTestOutcome.PASSED,
				actions.isEmpty() ? "Input executed" : "Actions: " + String.join(" + ", actions));
			return;
		}
		recordSelfTestStep(runId, "Control " + command, SelfTestOutcome.FAILED, describeSelfTestControlFailure(command));
	}

	/**
	 * Tries the given id, then minecraft:zombie once if that fails. The fallback is reported as
	 * passed.
	 */
	private void runSelfTestSpawnStep(int runId, String entityId) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}
		String targetEntityId = entityId == null || entityId.isBlank() ? "minecraft:zombie" : entityId;
		SpawnExecutionResult result = spawnEntityNearPlayer(targetEntityId, 1, 1, 1);
		// No second try when the target already was the zombie.
		if (!result.success && !"minecraft:zombie".equals(targetEntityId)) {
			SpawnExecutionResult fallback = spawnEntityNearPlayer("minecraft:zombie", 1, 1, 1);
			if (fallback.success) {
				recordSelfTestStep(runId,
					"Spawn",
					SelfTestOutcome.PASSED,
					"Fallback entity spawned: minecraft:zombie after failure for " + targetEntityId);
				return;
			}
		}
		recordSelfTestStep(runId,
			"Spawn",
			result.success ? SelfTestOutcome.PASSED : SelfTestOutcome.FAILED,
			result.success
				? "Test entity spawned: " + targetEntityId + (result.executedLocally ? " (local)" : "")
				: "Spawn failed for " + targetEntityId + ": " + result.message);
	}

	/**
	 * Freezes the counters into a finished status and prints the summary in the failure colour if
	 * any step failed.
	 */
	private void finishSelfTest(int runId) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}
		SelfTestStatus snapshot = this.selfTestStatus;
		String summary = "complete - ok: " + snapshot.passed + ", failed: " + snapshot.failed + ", skipped: " + snapshot.skipped;
		// From here isCurrentSelfTest is false for this run, so late tasks from the background
		// thread do nothing.
		this.selfTestStatus = SelfTestStatus.finished(summary, snapshot.totalSteps, snapshot.passed, snapshot.failed, snapshot.skipped);
		class_124 color = snapshot.failed > 0 ? class_124.field_1061 : class_124.field_1060;
		sendChat(prefixed(class_2561.method_43470("Self-test completed: " + summary).method_27692(color)));
	}

	/**
	 * Adds one to the matching counter, advances progress, and echoes the step to chat, all only
	 * for the current run.
	 */
	private void recordSelfTestStep(int runId, String label, SelfTestOutcome outcome, String detail) {
		if (!isCurrentSelfTest(runId)) {
			return;
		}
		SelfTestStatus snapshot = this.selfTestStatus;
		int passed = snapshot.passed + (outcome == SelfTestOutcome.PASSED ? 1 : 0);
		int failed = snapshot.failed + (outcome == SelfTestOutcome.FAILED ? 1 : 0);
		int skipped = snapshot.skipped + (outcome == SelfTestOutcome.SKIPPED ? 1 : 0);
		// Capped so progress never shows more completed steps than totalSteps.
		int completed = Math.min(snapshot.totalSteps, snapshot.completedSteps + 1);
		String message = label + ": " + detail;
		this.selfTestStatus = new SelfTestStatus(runId, true, snapshot.totalSteps, completed, passed, failed, skipped, message);

		class_124 color = switch (outcome) {
			case PASSED -> class_124.field_1060;
			case FAILED -> class_124.field_1061;
			case SKIPPED -> class_124.field_1054;
		};
		String prefix = switch (outcome) {
			case PASSED -> "OK";
			case FAILED -> "ERROR";
			case SKIPPED -> "SKIP";
		};
		sendChat(prefixed(class_2561.method_43470("Self-test " + prefix + " | " + message).method_27692(color)));
	}

	/**
	 * Repeats the early checks of handleControlCommand to name a reason. All other failures share
	 * one generic message.
	 */
	private String describeSelfTestControlFailure(String command) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) {
			return "No active player";
		}

		List<String> actions = this.controlBindings.get(command);
		if (actions == null || actions.isEmpty()) {
			return "No binding configured for '" + command + "'";
		}
		return "Action could not be executed";
	}

	/**
	 * A step is current only while its run is marked running with the same id.
	 */
	private boolean isCurrentSelfTest(int runId) {
		SelfTestStatus snapshot = this.selfTestStatus;
		return snapshot.running && snapshot.runId == runId;
	}

	/**
	 * Restores the interrupt flag. Every later sleep then throws at once, so the remaining steps
	 * run without pauses.
	 */
	private static void sleepQuietly(long delayMs) {
		try {
			Thread.sleep(Math.max(0L, delayMs));
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
	}

}
