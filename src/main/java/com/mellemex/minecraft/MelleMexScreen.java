package com.mellemex.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.class_1041;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_1299;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_6379;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class MelleMexScreen extends class_437 {
    private static final List<String> ACTION_SUGGESTION_TOKENS = buildActionSuggestionTokens();

    private final class_437 parent;

    private class_342 channelBox;
    private class_4185 toggleButton;
    private class_4185 testButton;
    private class_4185 selfTestButton;
    private class_4185 bitsToggleButton;
    private class_4185 editControlsButton;
    private class_4185 guideButton;

    private class_342 tokenBox;
    private class_4185 clearTokenButton;

    private int radiusValueUi;
    private int maxSpawnsValueUi;
    private class_4185 radiusDecreaseButton;
    private class_4185 radiusIncreaseButton;
    private class_4185 maxSpawnsDecreaseButton;
    private class_4185 maxSpawnsIncreaseButton;

    private BitsTierList bitsTierList;
    private class_4185 addTierButton;
    private class_4185 saveCloseButton;

    private PendingUi pendingUi;

    private volatile boolean testing;
    private volatile String testResultText;
    private volatile int testResultColor;
    private volatile int testToken;

    private volatile String configErrorText;
    private volatile int configErrorColor;

    private boolean bitsEnabledUi;
    private String savedTokenMask = "";

    public MelleMexScreen(final class_437 parent) {
        super(class_2561.method_43470("Twitch Plays Einstellungen"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        final MelleMexMod mod = MelleMexMod.getInstance();
        final MelleMexConfig cfg = mod.getConfig();

        final PendingUi pending = this.pendingUi;
        bitsEnabledUi = pending != null ? pending.bitsEnabled : cfg.bitsEnabled;
        savedTokenMask = cfg.getMaskedOauthToken();

        radiusValueUi = pending != null
                ? (parsePositiveInt(pending.radius) == null ? Math.max(1, cfg.bitsSpawnRadius) : parsePositiveInt(pending.radius))
                : Math.max(1, cfg.bitsSpawnRadius);

        maxSpawnsValueUi = pending != null
                ? (parsePositiveInt(pending.maxSpawns) == null ? Math.max(1, cfg.bitsMaxTotalSpawnsPerCheer) : parsePositiveInt(pending.maxSpawns))
                : Math.max(1, cfg.bitsMaxTotalSpawnsPerCheer);

        final int centerX = this.field_22789 / 2;
        final int boxWidth = 220;
        final int smallBoxWidth = 90;
        final int widgetHeight = 20;
        final int spacing = 4;
        final int buttonHeight = 20;
        final int buttonWidth = 220;

        int y = 42;

        final int boxX = centerX - boxWidth / 2;
        this.channelBox = new class_342(this.field_22793, boxX, y, boxWidth, widgetHeight, class_2561.method_43470("Twitch Channel"));
        this.channelBox.method_1852(pending != null ? pending.channel : (cfg.channel == null ? "" : cfg.channel));
        this.channelBox.method_1880(64);
        this.channelBox.method_47404(class_2561.method_43470("#kanalname"));
        this.channelBox.method_1863((v) -> rememberUiState());
        method_37063(this.channelBox);
        y += widgetHeight + spacing;

        this.toggleButton = class_4185.method_46430(buildToggleLabel(mod.isEnabled()), (btn) -> {
            final boolean next = !mod.isEnabled();
            mod.setEnabled(next);
            btn.method_25355(buildToggleLabel(next));
        }).method_46433(centerX - buttonWidth / 2, y).method_46437(buttonWidth, buttonHeight).method_46431();
        method_37063(this.toggleButton);
        y += buttonHeight + spacing;

        final int dualButtonWidth = (buttonWidth - 6) / 2;
        this.testButton = class_4185.method_46430(class_2561.method_43470("Test Connection"), (btn) -> startTestConnection())
                .method_46433(centerX - buttonWidth / 2, y)
                .method_46437(dualButtonWidth, buttonHeight)
                .method_46431();
        method_37063(this.testButton);

        this.selfTestButton = class_4185.method_46430(class_2561.method_43470("Self-Test"), (btn) -> {
            persistAllSettings(mod, false);
            mod.selfTestRun();
            btn.field_22763 = false;
        }).method_46433(centerX - buttonWidth / 2 + dualButtonWidth + 6, y)
                .method_46437(dualButtonWidth, buttonHeight)
                .method_46431();
        this.selfTestButton.field_22763 = !mod.isSelfTestRunning();
        method_37063(this.selfTestButton);
        y += buttonHeight + spacing + this.field_22793.field_2000 + spacing;

        this.bitsToggleButton = class_4185.method_46430(buildBitsToggleLabel(bitsEnabledUi), (btn) -> {
            bitsEnabledUi = !bitsEnabledUi;
            btn.method_25355(buildBitsToggleLabel(bitsEnabledUi));
        }).method_46433(centerX - buttonWidth / 2, y)
                .method_46437(buttonWidth, buttonHeight)
                .method_46431();
        method_37063(this.bitsToggleButton);
        y += buttonHeight + spacing;

        this.editControlsButton = class_4185.method_46430(class_2561.method_43470("Edit Controls"), (btn) -> {
            rememberUiState();
            class_310.method_1551().method_1507(new ControlsScreen(this, mod));
        }).method_46433(centerX - buttonWidth / 2, y)
                .method_46437(buttonWidth, buttonHeight)
                .method_46431();
        method_37063(this.editControlsButton);
        y += buttonHeight + spacing;

        this.guideButton = class_4185.method_46430(class_2561.method_43470("Guide & Help"), (btn) -> {
            rememberUiState();
            class_310.method_1551().method_1507(new GuideScreen(this));
        }).method_46433(centerX - buttonWidth / 2, y)
                .method_46437(buttonWidth, buttonHeight)
                .method_46431();
        method_37063(this.guideButton);
        y += buttonHeight + spacing;

        this.tokenBox = new class_342(this.field_22793, boxX, y, boxWidth, widgetHeight, class_2561.method_43470("Twitch OAuth Token"));
        this.tokenBox.method_1880(180);
        this.tokenBox.method_47404(class_2561.method_43470("Enter a new oauth:... token"));
        this.tokenBox.method_1852(pending != null ? pending.oauthToken : "");
        this.tokenBox.method_1863((v) -> rememberUiState());
        method_37063(this.tokenBox);

        this.clearTokenButton = class_4185.method_46430(class_2561.method_43470("Clear"), (btn) -> {
            final MelleMexConfig activeCfg = mod.getConfig();
            final String prevChannel = activeCfg.channel == null ? "" : activeCfg.channel;
            final String prevToken = activeCfg.oauthToken == null ? "" : activeCfg.oauthToken;
            final boolean prevEnabled = activeCfg.enabled;

            activeCfg.oauthToken = "";
            activeCfg.oauthTokenProtected = "";
            activeCfg.save();
            mod.reloadRuntimeConfig();
            mod.connectIfNeededAfterConfigChange(prevChannel, prevToken, prevEnabled);

            this.tokenBox.method_1852("");
            savedTokenMask = "";
            this.configErrorText = "\u2714 Token cleared";
            this.configErrorColor = 0x55FF55;
        }).method_46433(boxX + boxWidth + 6, y).method_46437(60, widgetHeight).method_46431();
        method_37063(this.clearTokenButton);
        y += widgetHeight + spacing;

        final int rowX = centerX - (smallBoxWidth * 2 + 18) / 2;
        this.radiusDecreaseButton = class_4185.method_46430(class_2561.method_43470("-"), (btn) -> {
            radiusValueUi = Math.max(1, radiusValueUi - 1);
            rememberUiState();
        }).method_46433(rowX, y).method_46437(20, widgetHeight).method_46431();
        method_37063(this.radiusDecreaseButton);

        this.radiusIncreaseButton = class_4185.method_46430(class_2561.method_43470("+"), (btn) -> {
            radiusValueUi = Math.min(32, radiusValueUi + 1);
            rememberUiState();
        }).method_46433(rowX + smallBoxWidth - 20, y).method_46437(20, widgetHeight).method_46431();
        method_37063(this.radiusIncreaseButton);

        this.maxSpawnsDecreaseButton = class_4185.method_46430(class_2561.method_43470("-"), (btn) -> {
            maxSpawnsValueUi = Math.max(1, maxSpawnsValueUi - 1);
            rememberUiState();
        }).method_46433(rowX + smallBoxWidth + 18, y).method_46437(20, widgetHeight).method_46431();
        method_37063(this.maxSpawnsDecreaseButton);

        this.maxSpawnsIncreaseButton = class_4185.method_46430(class_2561.method_43470("+"), (btn) -> {
            maxSpawnsValueUi = Math.min(128, maxSpawnsValueUi + 1);
            rememberUiState();
        }).method_46433(rowX + smallBoxWidth + 18 + smallBoxWidth - 20, y).method_46437(20, widgetHeight).method_46431();
        method_37063(this.maxSpawnsIncreaseButton);
        y += widgetHeight + spacing;

        final int bottomBarY = this.field_22790 - 52;
        final int listTop = y + 6;
        final int listBottom = bottomBarY - 10;
        this.bitsTierList = new BitsTierList(class_310.method_1551(), this.field_22789, listBottom - listTop, listTop, this);
        method_37063(this.bitsTierList);

        if (pending != null && pending.tiers != null && !pending.tiers.isEmpty()) {
            this.bitsTierList.resetEntries();
            for (final PendingTier t : pending.tiers) {
                if (t == null) {
                    continue;
                }
                this.bitsTierList.addTierRaw(t.bitsRaw, t.spawnsRaw);
            }
        } else {
            loadTiersIntoUi(cfg);
        }

        final int halfWidth = (buttonWidth - 6) / 2;
        this.addTierButton = class_4185.method_46430(class_2561.method_43470("+ Tier"), (btn) -> addTierFromUi())
                .method_46433(centerX - buttonWidth / 2, bottomBarY)
                .method_46437(halfWidth, buttonHeight)
                .method_46431();
        method_37063(this.addTierButton);

        this.saveCloseButton = class_4185.method_46430(class_2561.method_43470("Save & Close"), (btn) -> saveAll(mod))
                .method_46433(centerX - buttonWidth / 2 + halfWidth + 6, bottomBarY)
                .method_46437(halfWidth, buttonHeight)
                .method_46431();
        method_37063(this.saveCloseButton);

        rememberUiState();

        method_48265(this.channelBox);
    }

    private void rememberUiState() {
        final List<PendingTier> tiers = new ArrayList<>();
        if (this.bitsTierList != null) {
            for (final BitsTierEntry e : this.bitsTierList.getEntriesSnapshot()) {
                final String bitsRaw = Integer.toString(e.getBitsValue());
                final String spawnsRaw = e.getSpawnsRaw();
                tiers.add(new PendingTier(bitsRaw, spawnsRaw));
            }
        }

        this.pendingUi = new PendingUi(
                this.channelBox == null || this.channelBox.method_1882() == null ? "" : this.channelBox.method_1882(),
                this.tokenBox == null || this.tokenBox.method_1882() == null ? "" : this.tokenBox.method_1882(),
                this.bitsEnabledUi,
                Integer.toString(this.radiusValueUi),
                Integer.toString(this.maxSpawnsValueUi),
                tiers);
    }

    @Override
    public void method_25394(final class_332 guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        drawSection(guiGraphics, this.field_22789 / 2 - 140, 34, this.field_22789 / 2 + 140, 170, "Connection", "Channel, status, and IRC self-test");
        drawSection(guiGraphics, this.field_22789 / 2 - 140, 172, this.field_22789 / 2 + 140, 230, "Controls", "Manage Twitch commands and key bindings");
        drawSection(guiGraphics, 8, 236, this.field_22789 - 8, this.field_22790 - 58, "Bits & Spawns", "Configure spawn rules for cheer events");

        guiGraphics.method_25300(this.field_22793, "Twitch Plays Settings", this.field_22789 / 2, 20, 0xFFFFFF);

        if (this.channelBox != null) {
            final class_2561 label = class_2561.method_43470("Twitch Channel:");
            final int labelWidth = this.field_22793.method_27525(label);
            final int labelX = this.channelBox.method_46426() - labelWidth - 6;
            final int labelY = this.channelBox.method_46427() + 6;
            guiGraphics.method_51439(this.field_22793, label, labelX, labelY, 0xFFFFFF, false);
        }

        if (this.tokenBox != null) {
            final class_2561 label = class_2561.method_43470("OAuth Token:");
            final int labelWidth = this.field_22793.method_27525(label);
            final int labelX = this.tokenBox.method_46426() - labelWidth - 6;
            final int labelY = this.tokenBox.method_46427() + 6;
            guiGraphics.method_51439(this.field_22793, label, labelX, labelY, 0xFFFFFF, false);

            final String stored = savedTokenMask.isBlank() ? "not set" : savedTokenMask;
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Saved: " + stored), this.tokenBox.method_46426(), this.tokenBox.method_46427() - 12, 0xAAAAAA, false);
        }

        if (this.bitsTierList != null) {
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Spawn Radius: " + radiusValueUi), this.field_22789 / 2 - 96, 186, 0xFFFFFF, false);
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Max Spawns: " + maxSpawnsValueUi), this.field_22789 / 2 + 20, 186, 0xFFFFFF, false);
            final PendingUi snapshot = this.pendingUi;
            final int selectedMobTypes = snapshot == null ? 0 : countConfiguredMobTypes(snapshot.tiers());
            final int selectedMobUnits = snapshot == null ? 0 : countConfiguredSpawnUnits(snapshot.tiers());
            guiGraphics.method_51439(this.field_22793,
                    class_2561.method_43470("Total Selected Mobs: " + selectedMobTypes + " types / " + selectedMobUnits + " units"),
                    10,
                    this.bitsTierList.method_46427() - 12,
                    0xAAAAAA,
                    false);
        }

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        if (this.testResultText != null && this.testButton != null) {
            final int resultX = this.field_22789 / 2;
            final int resultY = this.testButton.method_46427() + this.testButton.method_25364() + 6;
            guiGraphics.method_25300(this.field_22793, this.testResultText, resultX, resultY, this.testResultColor);
        }

        if (this.configErrorText != null) {
            guiGraphics.method_25300(this.field_22793, this.configErrorText, this.field_22789 / 2, this.field_22790 - 70, this.configErrorColor);
        }

        final MelleMexMod mod = MelleMexMod.getInstance();
        if (this.selfTestButton != null) {
            final boolean running = mod.isSelfTestRunning();
            this.selfTestButton.field_22763 = !running;
            this.selfTestButton.method_25355(class_2561.method_43470(running ? "Self-Test Running..." : "Self-Test"));
        }
        final class_2561 status = mod.buildStatusComponent();
        final class_2561 selfTestStatus = mod.buildSelfTestStatusComponent();
        if (selfTestStatus != null && !selfTestStatus.getString().isBlank()) {
            guiGraphics.method_51439(this.field_22793, selfTestStatus, 10, this.field_22790 - 32, 0xFFFFFF, false);
        }
        guiGraphics.method_51439(this.field_22793, status, 10, this.field_22790 - 20, 0xFFFFFF, false);
    }

    @Override
    public void method_25419() {
        persistAllSettings(MelleMexMod.getInstance(), true);
        class_310.method_1551().method_1507(this.parent);
    }

    private void startTestConnection() {
        if (this.testing) {
            return;
        }

        final String channel = TwitchInputSanitizer.normalizeChannel(this.channelBox.method_1882());

        if (channel.isBlank()) {
            this.testResultText = "\u2717 Connection failed: channel is empty";
            this.testResultColor = 0xFF5555;
            return;
        }

        saveConnectionDraft(MelleMexMod.getInstance(), false);

        this.testing = true;
        final int token = ++this.testToken;

        this.testResultText = null;
        this.testButton.field_22763 = false;
        this.testButton.method_25355(class_2561.method_43470("Testing..."));
        MelleMexMod.LOGGER.info("Testing Twitch IRC connection to #{}", channel);

        final Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3_100L);
            } catch (InterruptedException ignored) {
                return;
            }
            class_310.method_1551().execute(() -> {
                if (!this.testing || this.testToken != token) {
                    return;
                }
                this.testing = false;
                this.testButton.field_22763 = true;
                this.testButton.method_25355(class_2561.method_43470("Test Connection"));
                this.testResultText = "\u2717 Connection failed: timeout after 3 seconds";
                this.testResultColor = 0xFF5555;
                MelleMexMod.LOGGER.info("Test connection failed (timeout) for #{}", channel);
            });
        }, "mellemex-test-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        final Thread t = new Thread(() -> {
            final TwitchIRCClient.ProbeResult outcome = testConnect(channel);
            class_310.method_1551().execute(() -> {
                if (!this.testing || this.testToken != token) {
                    return;
                }
                this.testing = false;
                this.testButton.field_22763 = true;
                this.testButton.method_25355(class_2561.method_43470("Test Connection"));

                if (outcome.ok()) {
                    this.testResultText = "\u2714 Connected to #" + channel;
                    this.testResultColor = 0x55FF55;
                    MelleMexMod.LOGGER.info("Test connection successful for #{}", channel);
                } else {
                    this.testResultText = "\u2717 Connection failed: " + outcome.message();
                    this.testResultColor = 0xFF5555;
                    MelleMexMod.LOGGER.info("Test connection failed for #{}: {}", channel, outcome.message());
                }
            });
        }, "mellemex-test");
        t.setDaemon(true);
        t.start();
    }

    private static TwitchIRCClient.ProbeResult testConnect(final String channel) {
        final MelleMexConfig cfg = MelleMexMod.getInstance().getConfig();
        return TwitchIRCClient.probeConnection(channel, cfg.oauthToken);
    }

    private static class_2561 buildToggleLabel(final boolean enabled) {
        if (enabled) {
            return class_2561.method_43470("\u23F9 Disable").method_27692(class_124.field_1061);
        }
        return class_2561.method_43470("\u25B6 Enable").method_27692(class_124.field_1060);
    }

    private static class_2561 buildBitsToggleLabel(final boolean enabled) {
        if (enabled) {
            return class_2561.method_43470("Bits Spawns: ON").method_27692(class_124.field_1060);
        }
        return class_2561.method_43470("Bits Spawns: OFF").method_27692(class_124.field_1061);
    }

    private void addTierFromUi() {
        if (this.bitsTierList == null) {
            return;
        }

        // New tiers start 100 bits above the last one.
        int bits = 100;
        final BitsTierEntry last = this.bitsTierList.getLastEntry();
        if (last != null) {
            bits = Math.max(0, last.getBitsValue()) + 100;
        }
        this.bitsTierList.addTier(bits, "minecraft:zombie=3");
    }

    private void loadTiersIntoUi(final MelleMexConfig cfg) {
        if (this.bitsTierList == null) {
            return;
        }

        this.bitsTierList.resetEntries();

        if (cfg.bitsTiers == null || cfg.bitsTiers.isEmpty()) {
            this.bitsTierList.addTier(100, "minecraft:zombie=3");
            this.bitsTierList.addTier(250, "minecraft:skeleton=4");
            this.bitsTierList.addTier(500, "minecraft:creeper=1,minecraft:zombie=6");
            return;
        }

        for (final MelleMexConfig.BitsTier tier : cfg.bitsTiers) {
            if (tier == null) {
                continue;
            }
            final int bits = tier.bits;
            final String spawns = serializeSpawns(tier.spawns);
            this.bitsTierList.addTier(bits, spawns);
        }
    }

    private void saveAll(final MelleMexMod mod) {
        persistAllSettings(mod, true);
        this.pendingUi = null;
        class_310.method_1551().method_1507(this.parent);
    }

    private void persistAllSettings(final MelleMexMod mod, final boolean reconnect) {
        MelleMexMod.LOGGER.info("[MelleMexScreen] Save operation started (persistAllSettings). Reconnect=" + reconnect);
        rememberUiState();
        saveConnectionDraft(mod, reconnect);

        final MelleMexConfig cfg = mod.getConfig();

        cfg.bitsEnabled = bitsEnabledUi;
        cfg.bitsSpawnRadius = Math.max(1, radiusValueUi);
        cfg.bitsMaxTotalSpawnsPerCheer = Math.max(1, maxSpawnsValueUi);

        final List<MelleMexConfig.BitsTier> tiers = new ArrayList<>();
        if (this.bitsTierList != null) {
            for (final BitsTierEntry e : this.bitsTierList.getEntriesSnapshot()) {
                final int bits = e.getBitsValue();
                if (bits < 0) {
                    continue;
                }
                final Map<String, Integer> spawns = parseSpawns(e.getSpawnsRaw());
                if (spawns.isEmpty()) {
                    continue;
                }
                final MelleMexConfig.BitsTier t = new MelleMexConfig.BitsTier();
                t.bits = bits;
                t.spawns = spawns;
                MelleMexMod.LOGGER.info("[MelleMexScreen] Saving tier: bits=" + t.bits + ", spawnsRaw=" + e.getSpawnsRaw() + ", parsed=" + t.spawns);
                tiers.add(t);
            }
        }
        cfg.bitsTiers = tiers;

        try {
            cfg.save();
            MelleMexMod.LOGGER.info("[MelleMexScreen] Save operation completed. Configuration written to disk.");
        } catch (Exception e) {
            MelleMexMod.LOGGER.error("[MelleMexScreen] Error while saving the configuration.", e);
        }
        mod.reloadRuntimeConfig();
    }

    private void saveConnectionDraft(final MelleMexMod mod, final boolean reconnect) {
        final MelleMexConfig cfg = mod.getConfig();

        final String prevChannel = cfg.channel == null ? "" : cfg.channel;
        final String prevToken = cfg.oauthToken == null ? "" : cfg.oauthToken;
        final boolean prevEnabled = cfg.enabled;

        cfg.channel = TwitchInputSanitizer.normalizeChannel(this.channelBox == null ? "" : this.channelBox.method_1882());

        final String maybeToken = this.tokenBox == null || this.tokenBox.method_1882() == null ? "" : this.tokenBox.method_1882().trim();
        if (!maybeToken.isBlank()) {
            final String normalized = TwitchInputSanitizer.normalizeOauthToken(maybeToken);
            if (!normalized.isBlank()) {
                cfg.oauthToken = normalized;
                cfg.oauthTokenProtected = "";
            }
        }

        cfg.save();
        savedTokenMask = cfg.getMaskedOauthToken();
        if (reconnect) {
            mod.reloadRuntimeConfig();
            mod.connectIfNeededAfterConfigChange(prevChannel, prevToken, prevEnabled);
        }
    }

    private static Integer parsePositiveInt(final String s) {
        if (s == null) {
            return null;
        }
        try {
            final int v = Integer.parseInt(s.trim());
            return v > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer parseNonNegativeInt(final String s) {
        if (s == null) {
            return null;
        }
        try {
            final int v = Integer.parseInt(s.trim());
            return v >= 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Integer> parseSpawns(final String s) {
        final LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        if (s == null) {
            return out;
        }
        final String trimmed = s.trim();
        if (trimmed.isEmpty()) {
            return out;
        }

        final String[] parts = trimmed.split(",");
        for (final String p : parts) {
            final String part = p.trim();
            if (part.isEmpty()) {
                continue;
            }
            final int eq = part.indexOf('=');
            if (eq <= 0 || eq == part.length() - 1) {
                continue;
            }
            final String id = part.substring(0, eq).trim();
            final String countRaw = part.substring(eq + 1).trim();
            if (id.isEmpty() || countRaw.isEmpty()) {
                continue;
            }
            try {
                final int count = Integer.parseInt(countRaw);
                if (count > 0) {
                    out.put(id, count);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return out;
    }

    private static String serializeSpawns(final Map<String, Integer> spawns) {
        if (spawns == null || spawns.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, Integer> e : spawns.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null || e.getValue() <= 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    static String buildMobSummary(final String spawnsRaw) {
        final Map<String, Integer> spawns = parseSpawns(spawnsRaw);
        if (spawns.isEmpty()) {
            return "(no mobs)";
        }

        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, Integer> e : spawns.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            final String id = e.getKey();
            final int colon = id.indexOf(':');
            final String shortName = colon >= 0 ? id.substring(colon + 1) : id;
            sb.append(shortName).append(" x").append(e.getValue());
        }
        return sb.toString();
    }

    static List<class_2960> sortIdentifiers(final Iterable<class_2960> ids) {
        final ArrayList<class_2960> out = new ArrayList<>();
        if (ids == null) {
            return out;
        }
        for (class_2960 id : ids) {
            if (id != null) {
                out.add(id);
            }
        }
        out.sort(Comparator.comparing(class_2960::toString));
        return out;
    }

    static String formatActionPreview(final String actionsRaw) {
        if (actionsRaw == null) {
            return "(none)";
        }

        final String trimmed = actionsRaw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return "(none)";
        }

        final String[] parts = trimmed.split(" +");
        final ArrayList<String> labels = new ArrayList<>(Math.min(parts.length, 3));
        for (int i = 0; i < parts.length && labels.size() < 3; i++) {
            final String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }

            if (part.startsWith("key:")) {
                final String keyName = part.substring("key:".length()).trim();
                labels.add(keyName.isEmpty() ? "KEY" : keyName.toUpperCase(Locale.ROOT));
                continue;
            }

            labels.add(part.toUpperCase(Locale.ROOT).replace('_', ' '));
        }

        return labels.isEmpty() ? "(none)" : String.join(" + ", labels);
    }

    static ActionSuggestionState buildActionSuggestions(final String rawValue) {
        if (rawValue == null) {
            return ActionSuggestionState.empty("");
        }

        final int cursor = rawValue.length();
        final int tokenStart = rawValue.lastIndexOf(' ') + 1;
        final String prefix = rawValue.substring(Math.max(0, tokenStart)).trim().toLowerCase(Locale.ROOT);
        if (prefix.isEmpty()) {
            return ActionSuggestionState.empty(rawValue);
        }

        final List<String> suggestions = ACTION_SUGGESTION_TOKENS.stream()
                .filter(token -> token.startsWith(prefix))
                .filter(token -> !token.equals(prefix))
                .limit(8)
                .collect(Collectors.toList());

        if (suggestions.isEmpty()) {
            return ActionSuggestionState.empty(rawValue);
        }

        return new ActionSuggestionState(rawValue, tokenStart, cursor, suggestions);
    }

    static String applyActionSuggestion(final ActionSuggestionState state, final int suggestionIndex) {
        if (state == null || !state.hasSuggestions() || suggestionIndex < 0 || suggestionIndex >= state.suggestions().size()) {
            return state == null ? "" : state.originalValue();
        }

        final String suggestion = state.suggestions().get(suggestionIndex);
        final String before = state.originalValue().substring(0, Math.max(0, state.replaceStart()));
        final String after = state.originalValue().substring(Math.max(0, state.replaceEnd()));
        return before + suggestion + after;
    }

    private static List<String> buildActionSuggestionTokens() {
        final ArrayList<String> tokens = new ArrayList<>();
        tokens.add("forward");
        tokens.add("back");
        tokens.add("left");
        tokens.add("right");
        tokens.add("jump");
        tokens.add("sneak");
        tokens.add("sprint");

        for (int i = 1; i <= 9; i++) {
            tokens.add("hotbar" + i);
        }

        for (char c = 'a'; c <= 'z'; c++) {
            tokens.add("key:" + c);
        }

        for (char c = '0'; c <= '9'; c++) {
            tokens.add("key:" + c);
        }

        tokens.addAll(List.of(
                "key:space",
                "key:tab",
                "key:enter",
                "key:backspace",
                "key:esc",
                "key:lshift",
                "key:rshift",
                "key:lctrl",
                "key:rctrl",
                "key:lalt",
                "key:ralt",
                "key:up",
                "key:down",
                "key:left",
                "key:right",
                "key:insert",
                "key:delete",
                "key:home",
                "key:end",
                "key:pageup",
                "key:pagedown",
                "key:minus",
                "key:equal",
                "key:semicolon",
                "key:apostrophe",
                "key:comma",
                "key:period",
                "key:slash",
                "key:leftbracket",
                "key:rightbracket",
                "key:backslash",
                "key:grave",
                "key:kp0",
                "key:kp1",
                "key:kp2",
                "key:kp3",
                "key:kp4",
                "key:kp5",
                "key:kp6",
                "key:kp7",
                "key:kp8",
                "key:kp9",
                "key:kpdot",
                "key:kpadd",
                "key:kpsub",
                "key:kpmul",
                "key:kpdiv",
                "key:kpenter"));

        for (int i = 1; i <= 12; i++) {
            tokens.add("key:f" + i);
        }

        return List.copyOf(tokens);
    }

    static int getConfiguredSpawnCount(final String spawnsRaw, final String entityId) {
        if (entityId == null || entityId.isBlank()) {
            return 0;
        }
        return parseSpawns(spawnsRaw).getOrDefault(entityId.trim().toLowerCase(Locale.ROOT), 0);
    }

    static String updateSpawnCount(final String spawnsRaw, final String entityId, final int delta) {
        if (entityId == null || entityId.isBlank() || delta == 0) {
            return serializeSpawns(parseSpawns(spawnsRaw));
        }

        final LinkedHashMap<String, Integer> spawns = new LinkedHashMap<>(parseSpawns(spawnsRaw));
        final String key = entityId.trim().toLowerCase(Locale.ROOT);
        final int next = Math.max(0, Math.min(999, spawns.getOrDefault(key, 0) + delta));
        if (next > 0) {
            spawns.put(key, next);
        } else {
            spawns.remove(key);
        }

        final LinkedHashMap<String, Integer> singleMobSpawns = new LinkedHashMap<>();
        if (spawns.containsKey(key)) {
            singleMobSpawns.put(key, spawns.get(key));
        }

        return serializeSpawns(singleMobSpawns);
    }

    static int countConfiguredMobTypes(final String spawnsRaw) {
        return parseSpawns(spawnsRaw).size();
    }

    static int countConfiguredSpawnUnits(final String spawnsRaw) {
        int total = 0;
        for (final Integer value : parseSpawns(spawnsRaw).values()) {
            total += value == null ? 0 : value;
        }
        return total;
    }

    static int countConfiguredSpawnUnits(final List<PendingTier> tiers) {
        if (tiers == null) {
            return 0;
        }
        int total = 0;
        for (final PendingTier tier : tiers) {
            if (tier == null) {
                continue;
            }
            total += countConfiguredSpawnUnits(tier.spawnsRaw());
        }
        return total;
    }

    static int countConfiguredMobTypes(final List<PendingTier> tiers) {
        if (tiers == null) {
            return 0;
        }
        int total = 0;
        for (final PendingTier tier : tiers) {
            if (tier == null) {
                continue;
            }
            total += countConfiguredMobTypes(tier.spawnsRaw());
        }
        return total;
    }

    private static List<String> defaultCommandOptions() {
        final ArrayList<String> out = new ArrayList<>();
        out.addAll(List.of("w", "a", "s", "d", "space", "lshift", "lctrl"));
        for (int i = 1; i <= 9; i++) {
            out.add(Integer.toString(i));
        }
        out.addAll(List.of("up", "down", "left", "right", "q", "e", "r", "f", "g", "x", "c", "v", "b", "z"));
        return List.copyOf(out);
    }

    static List<String> buildCommandOptions(final List<String> existingCommands) {
        final LinkedHashSet<String> out = new LinkedHashSet<>(defaultCommandOptions());
        if (existingCommands != null) {
            for (final String command : existingCommands) {
                if (command == null || command.isBlank()) {
                    continue;
                }
                out.add(command.trim().toLowerCase(Locale.ROOT));
            }
        }
        return List.copyOf(out);
    }

    static boolean isControlDown() {
        final class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_CONTROL) || class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    static String nextCommandValue(final String currentCommand, final List<String> existingCommands) {
        final List<String> options = buildCommandOptions(existingCommands);
        if (options.isEmpty()) {
            return "w";
        }

        final String normalized = currentCommand == null ? "" : currentCommand.trim().toLowerCase(Locale.ROOT);
        final int currentIndex = options.indexOf(normalized);
        if (currentIndex < 0) {
            return options.get(0);
        }
        return options.get((currentIndex + 1) % options.size());
    }

    static String firstUnusedCommandValue(final List<String> existingCommands) {
        final List<String> options = buildCommandOptions(existingCommands);
        final LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (existingCommands != null) {
            for (final String command : existingCommands) {
                if (command == null || command.isBlank()) {
                    continue;
                }
                normalized.add(command.trim().toLowerCase(Locale.ROOT));
            }
        }

        for (final String option : options) {
            if (!normalized.contains(option)) {
                return option;
            }
        }

        return "";
    }

    private void drawSection(final class_332 guiGraphics, final int left, final int top, final int right, final int bottom, final String title, final String subtitle) {
        guiGraphics.method_25294(left, top, right, bottom, 0x66151515);
        guiGraphics.method_25294(left, top, right, top + 1, 0xFF3A8F3A);
        guiGraphics.method_25294(left, top, left + 1, bottom, 0xFF2A2A2A);
        guiGraphics.method_25294(right - 1, top, right, bottom, 0xFF2A2A2A);
        guiGraphics.method_25294(left, bottom - 1, right, bottom, 0xFF2A2A2A);
        guiGraphics.method_51433(this.field_22793, title, left + 8, top + 6, 0xFFFFFF, false);
        if (subtitle != null && !subtitle.isBlank()) {
            guiGraphics.method_51433(this.field_22793, subtitle, left + 8, top + 18, 0xAAAAAA, false);
        }
    }

    private record PendingUi(
            String channel,
            String oauthToken,
            boolean bitsEnabled,
            String radius,
            String maxSpawns,
            List<PendingTier> tiers) {
    }

    private record PendingBinding(String command, String actions) {
    }

    private record PendingTier(String bitsRaw, String spawnsRaw) {
    }

    private static final class BitsTierList extends class_4265<BitsTierEntry> {
        private final MelleMexScreen screen;

        public BitsTierList(final class_310 minecraft, final int width, final int height, final int top, final MelleMexScreen screen) {
            super(minecraft, width, height, top, 28);
            this.screen = screen;
        }

        public void addTier(final int bits, final String spawns) {
            method_25321(new BitsTierEntry(this.screen, Integer.toString(bits), spawns));
        }

        public void addTierRaw(final String bitsRaw, final String spawnsRaw) {
            method_25321(new BitsTierEntry(this.screen, bitsRaw, spawnsRaw));
        }

        public void resetEntries() {
            method_73373(new ArrayList<>(method_25396()));
        }

        public void removeTier(final BitsTierEntry entry) {
            method_25330(entry);
        }

        public BitsTierEntry getLastEntry() {
            if (method_25396().isEmpty()) {
                return null;
            }
            return method_25396().get(method_25396().size() - 1);
        }

        public List<BitsTierEntry> getEntriesSnapshot() {
            return new ArrayList<>(method_25396());
        }

        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }
    }

    private static final class BitsTierEntry extends class_4265.class_4266<BitsTierEntry> {
        private final MelleMexScreen screen;
        private int bitsValue;
        private String spawnsRaw;
        private final class_4185 bitsDownButton;
        private final class_4185 bitsUpButton;
        private final class_4185 mobsButton;
        private final class_4185 removeButton;
        private final class_4185 bitsDisplayButton;

        public BitsTierEntry(MelleMexScreen screen, String bitsRaw, String spawnsRaw) {
            this.screen = screen;

            Integer parsedBits = MelleMexScreen.parseNonNegativeInt(bitsRaw);
            this.bitsValue = parsedBits == null ? 100 : parsedBits;
            this.spawnsRaw = spawnsRaw == null ? "" : spawnsRaw;

            this.bitsDownButton = class_4185.method_46430(class_2561.method_43470("-"), (btn) -> {
                bitsValue = Math.max(0, bitsValue - 100);
                updateDisplay();
                screen.rememberUiState();
            }).method_46433(0, 0).method_46437(20, 20).method_46431();

            this.bitsDisplayButton = class_4185.method_46430(class_2561.method_43470("Bits: " + bitsValue), (btn) -> {})
                    .method_46433(0, 0)
                    .method_46437(60, 20)
                    .method_46431();
            this.bitsDisplayButton.field_22763 = false;

            this.bitsUpButton = class_4185.method_46430(class_2561.method_43470("+"), (btn) -> {
                bitsValue = Math.min(100_000, bitsValue + 100);
                updateDisplay();
                screen.rememberUiState();
            }).method_46433(0, 0).method_46437(20, 20).method_46431();

            this.mobsButton = class_4185.method_46430(class_2561.method_43470(getMobSummaryText()), (btn) -> {
                screen.rememberUiState();
                class_310.method_1551().method_1507(new MobPickerScreen(screen, this));
            }).method_46433(0, 0).method_46437(100, 20).method_46431();

            this.removeButton = class_4185.method_46430(class_2561.method_43470("X"), (btn) -> {
                if (screen.bitsTierList != null) {
                    screen.bitsTierList.removeTier(this);
                    screen.rememberUiState();
                    screen.persistAllSettings(MelleMexMod.getInstance(), false);
                }
            }).method_46433(0, 0).method_46437(20, 20).method_46431();
        }

        private void updateDisplay() {
            this.bitsDisplayButton.method_25355(class_2561.method_43470("Bits: " + bitsValue));
            this.mobsButton.method_25355(class_2561.method_43470(getMobSummaryText()));
        }

        private String getMobSummaryText() {
            final String summary = MelleMexScreen.buildMobSummary(this.spawnsRaw);
            return summary.isBlank() || summary.startsWith("(") ? "Select Mobs" : summary;
        }

        public int getBitsValue() {
            return this.bitsValue;
        }

        public String getSpawnsRaw() {
            return this.spawnsRaw == null ? "" : this.spawnsRaw;
        }

        public void setSpawnsRaw(String spawnsRaw) {
            this.spawnsRaw = spawnsRaw == null ? "" : spawnsRaw;
            updateDisplay();
            screen.rememberUiState();
        }

        private String getFirstMobId(String spawnsRaw) {
            if (spawnsRaw == null || spawnsRaw.isBlank()) {
                return null;
            }
            Map<String, Integer> map = MelleMexScreen.parseSpawns(spawnsRaw);
            if (map.isEmpty()) {
                return null;
            }
            return map.keySet().iterator().next();
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubled) {
            if (this.mobsButton.method_25405(event.comp_4798(), event.comp_4799())) {
                if (MelleMexScreen.isControlDown()) {
                    String currentMob = getFirstMobId(this.spawnsRaw);
                    if (currentMob != null && !currentMob.isBlank()) {
                        if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                            String newSpawns = MelleMexScreen.updateSpawnCount(this.spawnsRaw, currentMob, 1);
                            MelleMexMod.LOGGER.info("[BitsTierEntry] CTRL+LeftClick: Increase mob count. Old: " + this.spawnsRaw + " New: " + newSpawns);
                            this.setSpawnsRaw(newSpawns);
                            this.screen.persistAllSettings(MelleMexMod.getInstance(), false);
                            return true;
                        } else if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                            String newSpawns = MelleMexScreen.updateSpawnCount(this.spawnsRaw, currentMob, -1);
                            MelleMexMod.LOGGER.info("[BitsTierEntry] CTRL+RightClick: Decrease mob count. Old: " + this.spawnsRaw + " New: " + newSpawns);
                            this.setSpawnsRaw(newSpawns);
                            this.screen.persistAllSettings(MelleMexMod.getInstance(), false);
                            return true;
                        }
                    }
                    return true;
                } else if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    this.mobsButton.method_25402(event, doubled);
                    return true;
                }
            }
            return super.method_25402(event, doubled);
        }

        @Override
        public void method_25343(final class_332 guiGraphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
            final int x = this.method_73380();
            final int y = this.method_73382();
            final int rowWidth = this.method_73387();

            final int removeW = 20;
            final int removeX = x + rowWidth - removeW;

            final int bitsDownW = 20;
            final int bitsDispW = 60;
            final int bitsUpW = 20;

            final int bitsDownX = x;
            final int bitsDispX = bitsDownX + bitsDownW + 2;
            final int bitsUpX = bitsDispX + bitsDispW + 2;

            final int mobsX = bitsUpX + bitsUpW + 6;
            final int mobsW = removeX - mobsX - 4;

            this.bitsDownButton.method_46421(bitsDownX);
            this.bitsDownButton.method_46419(y);

            this.bitsDisplayButton.method_46421(bitsDispX);
            this.bitsDisplayButton.method_46419(y);

            this.bitsUpButton.method_46421(bitsUpX);
            this.bitsUpButton.method_46419(y);

            this.mobsButton.method_46421(mobsX);
            this.mobsButton.method_46419(y);
            this.mobsButton.method_25358(mobsW);

            this.removeButton.method_46421(removeX);
            this.removeButton.method_46419(y);

            this.bitsDownButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            this.bitsDisplayButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            this.bitsUpButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            this.mobsButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            this.removeButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(this.bitsDownButton, this.bitsUpButton, this.mobsButton, this.removeButton);
        }

        @Override
        public List<? extends class_364> method_25396() {
            return List.of(this.bitsDownButton, this.bitsUpButton, this.mobsButton, this.removeButton);
        }
    }

    private static final class MobPickerScreen extends class_437 {
        private final MelleMexScreen parent;
        private final BitsTierEntry entry;

        private class_342 searchBox;
        private MobListWidget list;
        private class_4185 doneButton;
        private class_4185 spawnTestButton;
        private class_4185 decreaseCountButton;
        private class_4185 increaseCountButton;
        private class_4185 removeMobButton;

        private List<class_2960> allMobs = List.of();
        private String lastQuery = "";
        private String debugLine = "";

        protected MobPickerScreen(final MelleMexScreen parent, final BitsTierEntry entry) {
            super(class_2561.method_43470("Mob Selection"));
            this.parent = parent;
            this.entry = entry;
        }

        @Override
        protected void method_25426() {
            final int centerX = this.field_22789 / 2;
            final int top = 42;
            final int bottomBarY = this.field_22790 - 52;

            this.searchBox = new class_342(this.field_22793, centerX - 140, 20, 280, 20, class_2561.method_43470("Search"));
            this.searchBox.method_1880(80);
            this.searchBox.method_47404(class_2561.method_43470("Search mob ID..."));
            this.searchBox.method_1852("");
            this.searchBox.method_1863((s) -> refreshList());
            method_37063(this.searchBox);

            final int listTop = top;
            final int listHeight = Math.max(60, (bottomBarY - 10) - listTop);
            this.list = new MobListWidget(class_310.method_1551(), 280, listHeight, listTop, centerX - 140, this);
            method_37063(this.list);

            loadAllMobsWithDebug();
            refreshList();

            final int buttonWidth = 220;
            final int halfWidth = (buttonWidth - 6) / 2;

            final int controlY = bottomBarY - 24;

            this.decreaseCountButton = class_4185.method_46430(class_2561.method_43470("-"), (btn) -> adjustSelectedMobCount(-1))
                    .method_46433(centerX - buttonWidth / 2, controlY)
                    .method_46437(20, 20)
                    .method_46431();
            method_37063(this.decreaseCountButton);

            this.increaseCountButton = class_4185.method_46430(class_2561.method_43470("+"), (btn) -> adjustSelectedMobCount(1))
                    .method_46433(centerX - buttonWidth / 2 + 26, controlY)
                    .method_46437(20, 20)
                    .method_46431();
            method_37063(this.increaseCountButton);

            this.removeMobButton = class_4185.method_46430(class_2561.method_43470("Remove"), (btn) -> clearSelectedMob())
                    .method_46433(centerX - buttonWidth / 2 + 52, controlY)
                    .method_46437(buttonWidth - 52, 20)
                    .method_46431();
            method_37063(this.removeMobButton);

            this.spawnTestButton = class_4185.method_46430(class_2561.method_43470("Test Spawn"), (btn) -> testSpawnSelected())
                    .method_46433(centerX - buttonWidth / 2, bottomBarY)
                    .method_46437(halfWidth, 20)
                    .method_46431();
            method_37063(this.spawnTestButton);

            this.doneButton = class_4185.method_46430(class_2561.method_43470("Save & Back"), (btn) -> {
                MelleMexMod.LOGGER.info("[MobPickerScreen] Save & Back clicked. Current spawns: " + this.entry.getSpawnsRaw());
                this.parent.rememberUiState();
                this.parent.persistAllSettings(MelleMexMod.getInstance(), false);
                class_310.method_1551().method_1507(this.parent);
            }).method_46433(centerX - buttonWidth / 2 + halfWidth + 6, bottomBarY)
                    .method_46437(halfWidth, 20)
                    .method_46431();
            method_37063(this.doneButton);

            refreshSelectionButtons();
            method_48265(this.searchBox);
        }

        private void loadAllMobsWithDebug() {
            final class_310 mc = class_310.method_1551();
            int builtInKeys = -1;
            int builtInEntries = -1;
            int levelKeys = -1;
            String error = "";

            try {
                builtInKeys = class_7923.field_41177.method_10235().size();
                builtInEntries = class_7923.field_41177.method_29722().size();

                // Try the built-in registry first, then fall back to the level registry.
                List<class_2960> out = MelleMexScreen.sortIdentifiers(class_7923.field_41177.method_10235());
                if (out.isEmpty() && builtInEntries > 0) {
                    out = MelleMexScreen.sortIdentifiers(class_7923.field_41177.method_29722().stream()
                            .map(Map.Entry::getKey)
                            .filter(Objects::nonNull)
                            .map(class_5321::method_29177)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList()));
                }

                if (out.isEmpty() && mc.field_1687 != null) {
                    levelKeys = mc.field_1687.method_30349().method_30530(class_7924.field_41266).method_10235().size();
                    out = MelleMexScreen.sortIdentifiers(mc.field_1687.method_30349().method_30530(class_7924.field_41266).method_10235().stream()
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList()));
                }

                this.allMobs = out;
                // Keep only summonable entity types.
                if (!this.allMobs.isEmpty()) {
                    this.allMobs = this.allMobs.stream()
                            .filter(MobPickerScreen::isSummonableEntity)
                            .collect(Collectors.toList());
                }
            } catch (Throwable t) {
                error = t.getClass().getSimpleName() + ": " + (t.getMessage() == null ? "" : t.getMessage());
                this.allMobs = List.of();
            }

            this.debugLine = "dbg builtInKeys=" + builtInKeys
                    + " builtInEntries=" + builtInEntries
                    + " levelKeys=" + levelKeys
                    + " loaded=" + this.allMobs.size()
                    + (error.isBlank() ? "" : " err=" + error);

            if (mc.field_1724 != null && MelleMexMod.getInstance().isDebugToChat()) {
                mc.field_1724.method_7353(class_2561.method_43470("[MelleMex] " + this.debugLine), false);
            }
        }

        private static boolean isSummonableEntity(class_2960 id) {
            if (id == null) {
                return false;
            }
            return class_1299.method_5898(id.toString())
                    .map(class_1299::method_5896)
                    .orElse(false);
        }

        private void refreshList() {
            if (this.searchBox == null || this.list == null) {
                return;
            }

            final String q = this.searchBox.method_1882() == null
                    ? ""
                    : this.searchBox.method_1882().trim().toLowerCase(Locale.ROOT);

            // If the list is still empty while mobs are loaded, force a refresh even if the query is unchanged.
            if (this.list.getEntryCount() == 0 && !this.allMobs.isEmpty() && q.equals(this.lastQuery)) {
                this.lastQuery = "\u0000";
            }

            if (q.equals(this.lastQuery) && this.list.getEntryCount() > 0) {
                return;
            }
            this.lastQuery = q;

            List<class_2960> filtered;
            if (q.isEmpty()) {
                filtered = this.allMobs;
            } else {
                filtered = this.allMobs.stream()
                        .filter(id -> id.toString().toLowerCase(Locale.ROOT).contains(q))
                        .collect(Collectors.toList());
            }

            this.list.setEntries(filtered);
            refreshSelectionButtons();
        }

        private void addMob(class_2960 id) {
            if (id == null) {
                return;
            }
            this.entry.setSpawnsRaw(MelleMexScreen.updateSpawnCount(this.entry.getSpawnsRaw(), id.toString(), 1));
            this.parent.persistAllSettings(MelleMexMod.getInstance(), false);
            refreshSelectionButtons();
        }

        private void adjustSelectedMobCount(int delta) {
            class_2960 selected = this.list == null ? null : this.list.getSelectedMob();
            if (selected == null) {
                this.parent.configErrorText = "Please select a mob first.";
                this.parent.configErrorColor = 0xFF5555;
                return;
            }

            this.entry.setSpawnsRaw(MelleMexScreen.updateSpawnCount(this.entry.getSpawnsRaw(), selected.toString(), delta));
            this.parent.configErrorText = "Count set: " + selected + " x" + MelleMexScreen.getConfiguredSpawnCount(this.entry.getSpawnsRaw(), selected.toString());
            this.parent.configErrorColor = 0x55FF55;
            this.parent.persistAllSettings(MelleMexMod.getInstance(), false);
            refreshSelectionButtons();
        }

        private void clearSelectedMob() {
            class_2960 selected = this.list == null ? null : this.list.getSelectedMob();
            if (selected == null) {
                return;
            }
            this.entry.setSpawnsRaw(MelleMexScreen.updateSpawnCount(this.entry.getSpawnsRaw(), selected.toString(), -999));
            this.parent.configErrorText = "Mob removed: " + selected;
            this.parent.configErrorColor = 0x55FF55;
            this.parent.persistAllSettings(MelleMexMod.getInstance(), false);
            refreshSelectionButtons();
        }

        private void refreshSelectionButtons() {
            class_2960 selected = this.list == null ? null : this.list.getSelectedMob();
            final boolean hasSelection = selected != null;
            if (this.spawnTestButton != null) {
                this.spawnTestButton.field_22763 = hasSelection;
            }
            if (this.decreaseCountButton != null) {
                this.decreaseCountButton.field_22763 = hasSelection;
                this.increaseCountButton.field_22763 = hasSelection;
                this.removeMobButton.field_22763 = hasSelection;
            }
        }

        private void testSpawnSelected() {
            class_2960 id = this.list.getSelectedMob();
            if (id == null) {
                this.parent.configErrorText = "Please select a mob first.";
                this.parent.configErrorColor = 0xFF5555;
                return;
            }

            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.method_1562() == null) {
                this.parent.configErrorText = "No active player or connection available.";
                this.parent.configErrorColor = 0xFF5555;
                return;
            }

            this.parent.persistAllSettings(MelleMexMod.getInstance(), false);
            final MelleMexMod.SpawnExecutionResult result = MelleMexMod.getInstance().spawnEntityNearPlayer(id.toString(), 0, 1, 0);
            this.parent.configErrorText = result.success()
                    ? "Test spawn executed: " + id + (result.executedLocally() ? " (local)" : "")
                    : "Test spawn failed: " + result.message();
            this.parent.configErrorColor = result.success() ? 0x55FF55 : 0xFF5555;
        }

        @Override
        public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
            guiGraphics.method_25300(this.field_22793, "Mob Selection", this.field_22789 / 2, 6, 0xFFFFFF);
            final int count = this.list == null ? 0 : this.list.getEntryCount();
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Mobs: " + count + " / " + this.allMobs.size()), 10, 6, 0xAAAAAA, false);

            final int panelY = this.field_22790 - 94;
            final int panelLeft = 8;
            final int panelRight = this.field_22789 - 8;
            guiGraphics.method_25294(panelLeft, panelY, panelRight, this.field_22790 - 56, 0xAA0A1A0A);
            guiGraphics.method_25294(panelLeft, panelY, panelRight, panelY + 1, 0xFF3A8F3A);

            final class_2960 selected = this.list == null ? null : this.list.getSelectedMob();
            final int configuredCount = selected == null ? 0 : MelleMexScreen.getConfiguredSpawnCount(this.entry.getSpawnsRaw(), selected.toString());
            final String selLine = selected == null
                    ? "Click a mob, then use CTRL+Left/Right to change the count"
                    : "Selected: " + selected + "   Count: " + configuredCount;
            guiGraphics.method_25300(this.field_22793, this.field_22793.method_27523(selLine, this.field_22789 - 20), this.field_22789 / 2, panelY + 6,
                    selected == null ? 0xAAAAAA : 0x88FF88);

            final String configured = MelleMexScreen.buildMobSummary(this.entry.getSpawnsRaw());
            final String configLine = "Configured: " + configured;
            guiGraphics.method_25300(this.field_22793, this.field_22793.method_27523(configLine, this.field_22789 - 20), this.field_22789 / 2, panelY + 22,
                    configured.startsWith("(") ? 0x666666 : 0xFFFF55);

            if (!this.debugLine.isBlank() && MelleMexMod.getInstance().isDebugToChat()) {
                guiGraphics.method_51439(this.field_22793, class_2561.method_43470(this.debugLine), 10, 18, 0xFF777777, false);
            }
            if (count == 0) {
                guiGraphics.method_25300(this.field_22793, "No summonable mobs found", this.field_22789 / 2, this.field_22790 / 2, 0xFF5555);
            }

            super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void method_25419() {
            MelleMexMod.LOGGER.info("[MobPickerScreen] onClose() called.");
            this.parent.persistAllSettings(MelleMexMod.getInstance(), false);
            class_310.method_1551().method_1507(this.parent);
        }

        private static final class MobListWidget extends class_4265<MobListEntry> {
            private final MobPickerScreen screen;

            public MobListWidget(final class_310 minecraft, final int width, final int height, final int top, final int left, final MobPickerScreen screen) {
                super(minecraft, width, height, top, 20);
                this.screen = screen;
                method_46421(left);
            }

            public void setEntries(final List<class_2960> ids) {
                method_73373(new ArrayList<>(method_25396()));
                if (ids == null) {
                    return;
                }
                for (final class_2960 id : ids) {
                    if (id != null) {
                        method_25321(new MobListEntry(this.screen, this, id));
                    }
                }
                method_25313(null);
            }

            public class_2960 getSelectedMob() {
                final MobListEntry selected = method_25334();
                return selected == null ? null : selected.id();
            }

            public int getEntryCount() {
                return method_25396().size();
            }

            @Override
            public int method_25322() {
                return this.field_22758 - 6;
            }

            @Override
            protected int method_65507() {
                return method_55442() - 6;
            }

            public @Nullable class_364 method_25399() {
                return super.method_25336();
            }
        }

        private static final class MobListEntry extends class_4265.class_4266<MobListEntry> {
            private final MobPickerScreen screen;
            private final MobListWidget list;
            private final class_2960 id;
            private final class_4185 selectButton;

            private MobListEntry(final MobPickerScreen screen, final MobListWidget list, final class_2960 id) {
                this.screen = screen;
                this.list = list;
                this.id = id;
                this.selectButton = class_4185.method_46430(class_2561.method_43470(id.toString()), (btn) -> select())
                        .method_46433(0, 0)
                        .method_46437(200, 18)
                        .method_46431();
            }

            private class_2960 id() {
                return this.id;
            }

            private void select() {
                this.list.method_25313(this);
                if (!MelleMexScreen.isControlDown()) {
                    final int count = Math.max(1, MelleMexScreen.countConfiguredSpawnUnits(this.screen.entry.getSpawnsRaw()));
                    this.screen.entry.setSpawnsRaw(this.id.toString() + "=" + count);
                    MelleMexMod.LOGGER.info("[MobListEntry] select() called: switched mob to " + this.id + " with count " + count);
                }
                this.screen.parent.configErrorText = "Mob selected: " + this.id + " | Count: " + MelleMexScreen.getConfiguredSpawnCount(this.screen.entry.getSpawnsRaw(), this.id.toString());
                this.screen.parent.configErrorColor = 0x55FF55;
                this.screen.refreshSelectionButtons();
            }

            @Override
            public boolean method_25402(class_11909 event, boolean doubled) {
                if (MelleMexScreen.isControlDown()) {
                    if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                        this.screen.entry.setSpawnsRaw(MelleMexScreen.updateSpawnCount(this.screen.entry.getSpawnsRaw(), this.id.toString(), 1));
                        this.screen.parent.persistAllSettings(MelleMexMod.getInstance(), false);
                        select();
                        return true;
                    } else if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                        this.screen.entry.setSpawnsRaw(MelleMexScreen.updateSpawnCount(this.screen.entry.getSpawnsRaw(), this.id.toString(), -1));
                        this.screen.parent.persistAllSettings(MelleMexMod.getInstance(), false);
                        select();
                        return true;
                    }
                }
                return super.method_25402(event, doubled);
            }

            @Override
            public void method_25343(final class_332 guiGraphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
                final int x = this.method_73380();
                final int y = this.method_73382();
                final int width = Math.max(60, this.method_73387() - 2);
                final boolean selected = this.list.method_25334() == this;
                if (selected || hovered) {
                    guiGraphics.method_25294(x, y, x + width, y + 18, selected ? 0xFF204020 : 0xFF202020);
                }
                this.selectButton.method_46421(x);
                this.selectButton.method_46419(y);
                this.selectButton.method_25358(width);
                String clipped = this.screen.field_22793.method_27523(this.id.toString(), Math.max(40, width - 16));
                if (!clipped.equals(this.id.toString())) {
                    clipped = clipped + "...";
                }
                this.selectButton.method_25355(class_2561.method_43470(clipped));
                this.selectButton.field_22763 = true;
                this.selectButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends class_6379> method_37025() {
                return List.of(this.selectButton);
            }

            @Override
            public List<? extends class_364> method_25396() {
                return List.of(this.selectButton);
            }
        }
    }

    private static final class GuideScreen extends class_437 {
        private static final int GUIDE_TITLE_COLOR = 0xFFFFFFFF;
        private static final int GUIDE_SUBTITLE_COLOR = 0xFFAAAAAA;
        private static final int GUIDE_PAGE_COLOR = 0xFF88FF88;
        private static final int GUIDE_BODY_COLOR = 0xFFDDDDDD;

        private final MelleMexScreen parent;
        private class_4185 backButton;
        private class_4185 previousButton;
        private class_4185 nextButton;
        private int pageIndex;

        private GuideScreen(MelleMexScreen parent) {
            super(class_2561.method_43470("Guide & Help"));
            this.parent = parent;
        }

        @Override
        protected void method_25426() {
            final int centerX = this.field_22789 / 2;
            final int bottomBarY = this.field_22790 - 52;

            this.previousButton = class_4185.method_46430(class_2561.method_43470("Previous"), (btn) -> {
                this.pageIndex = Math.max(0, this.pageIndex - 1);
                updateButtonState();
            }).method_46433(centerX - 220, bottomBarY).method_46437(100, 20).method_46431();
            method_37063(this.previousButton);

            this.backButton = class_4185.method_46430(class_2561.method_43470("Close"), (btn) -> class_310.method_1551().method_1507(this.parent))
                    .method_46433(centerX - 50, bottomBarY)
                    .method_46437(100, 20)
                    .method_46431();
            method_37063(this.backButton);

            this.nextButton = class_4185.method_46430(class_2561.method_43470("Next"), (btn) -> {
                this.pageIndex = Math.min(buildGuideEntries().size() - 1, this.pageIndex + 1);
                updateButtonState();
            }).method_46433(centerX + 120, bottomBarY).method_46437(100, 20).method_46431();
            method_37063(this.nextButton);

            updateButtonState();
        }

        @Override
        public void method_25394(final class_332 guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            guiGraphics.method_25300(this.field_22793, "Guide & Help", this.field_22789 / 2, 18, GUIDE_TITLE_COLOR);
            guiGraphics.method_25300(this.field_22793, "This guide explains the mod step by step.", this.field_22789 / 2, 32, GUIDE_SUBTITLE_COLOR);

            List<GuideEntryData> entries = buildGuideEntries();
            GuideEntryData current = entries.get(class_3532.method_15340(this.pageIndex, 0, Math.max(0, entries.size() - 1)));

            final int panelLeft = 16;
            final int panelRight = this.field_22789 - 16;
            final int panelTop = 52;
            final int panelBottom = this.field_22790 - 62;
            final int textWidth = panelRight - panelLeft - 20;
            guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelBottom, 0xAA151515);
            guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 1, 0xFF3A8F3A);
            guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 1, panelBottom, 0xFF2A2A2A);
            guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, panelBottom, 0xFF2A2A2A);
            guiGraphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF2A2A2A);

            guiGraphics.method_25300(this.field_22793, current.title, this.field_22789 / 2, panelTop + 10, GUIDE_TITLE_COLOR);
            guiGraphics.method_25300(this.field_22793, "Page " + (this.pageIndex + 1) + " of " + entries.size(), this.field_22789 / 2, panelTop + 24, GUIDE_PAGE_COLOR);

            int textY = panelTop + 46;
            for (final String line : current.lines) {
                textY = drawWrappedBullet(guiGraphics, line, panelLeft + 10, textY, textWidth, GUIDE_BODY_COLOR);
                textY += 8;
            }

            super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void method_25419() {
            class_310.method_1551().method_1507(this.parent);
        }

        private void updateButtonState() {
            List<GuideEntryData> entries = buildGuideEntries();
            if (this.previousButton != null) {
                this.previousButton.field_22763 = this.pageIndex > 0;
            }
            if (this.nextButton != null) {
                this.nextButton.field_22763 = this.pageIndex < entries.size() - 1;
            }
        }

        private int drawWrappedBullet(final class_332 guiGraphics, final String text, final int x, final int y, final int width, final int color) {
            if (text == null || text.isBlank()) {
                return y;
            }

            String prefix = "- ";
            int lineWidth = Math.max(40, width - 12);
            String remaining = text.trim();
            boolean firstLine = true;
            int currentY = y;

            while (!remaining.isEmpty()) {
                String availablePrefix = firstLine ? prefix : "  ";
                int availableWidth = lineWidth - this.field_22793.method_1727(availablePrefix);
                if (availableWidth < 20) {
                    availableWidth = lineWidth;
                    availablePrefix = "";
                }

                String part = this.field_22793.method_27523(remaining, availableWidth);
                if (part.isEmpty()) {
                    part = remaining;
                } else if (part.length() < remaining.length()) {
                    int split = part.lastIndexOf(' ');
                    if (split > 0) {
                        part = part.substring(0, split);
                    }
                }

                guiGraphics.method_51433(this.field_22793, availablePrefix + part, x, currentY, color, false);
                remaining = remaining.substring(Math.min(part.length(), remaining.length())).trim();
                currentY += this.field_22793.field_2000 + 2;
                firstLine = false;
            }

            return currentY;
        }

        private static List<GuideEntryData> buildGuideEntries() {
            return List.of(
                    new GuideEntryData(
                            "1. What the Mod Does",
                            List.of(
                                    "This mod connects your Minecraft client to Twitch chat.",
                                    "Chat messages can trigger key actions, and Bits cheers can spawn mobs.",
                                    "It is designed to let viewers actively influence the current game.",
                                    "All settings are configured in the settings screen and are only applied permanently after saving.")),
                    new GuideEntryData(
                            "2. Set Up the Connection",
                            List.of(
                                    "Enter your Twitch channel at the top without mistakes, for example #yourchannel.",
                                    "Enter your OAuth token below it.",
                                    "Use \"Test Connection\" to check whether the channel and token work.",
                                    "Use the enable or disable button to turn the mod on or off.",
                                    "If the connection fails, first verify the channel name, token, and internet connection.")),
                    new GuideEntryData(
                            "3. Getting an OAuth Token",
                            List.of(
                                    "Sign in to Twitch in your web browser.",
                                    "Then create an OAuth token that can be used for Twitch chat or IRC access.",
                                    "Make sure the token belongs to the Twitch account that is allowed to send chat messages.",
                                    "Copy the full token into the mod's \"OAuth Token\" field.",
                                    "After pasting it in, use \"Test Connection\" to verify that the token works.")),
                    new GuideEntryData(
                            "4. Using the Self-Test",
                            List.of(
                                    "The self-test checks important parts of the mod directly in-game.",
                                    "It tests chat commands, parsing, and the configured Bits-based spawning behavior.",
                                    "Use the self-test after making changes so you can detect problems more quickly.",
                                    "This helps confirm that the current configuration behaves as expected.")),
                    new GuideEntryData(
                            "5. Editing Controls",
                            List.of(
                                    "Under \"Edit Controls\" you define which chat trigger runs which in-game action.",
                                    "Choose the action on the left and the key trigger on the right.",
                                    "Example: the chat trigger \"w\" can run the action \"forward\".",
                                    "Use clear and distinct triggers so viewers do not send conflicting inputs.")),
                    new GuideEntryData(
                            "6. Understanding Bits & Spawns",
                            List.of(
                                    "Each Bits tier is a separate entry with a Bits value and a mob selection.",
                                    "The Bits value determines the minimum cheer amount required for that spawn rule to apply.",
                                    "Radius and Max Spawns control where mobs may appear and how many can spawn.",
                                    "This lets you define how strongly a cheer event affects the game.")),
                    new GuideEntryData(
                            "7. Selecting Mobs",
                            List.of(
                                    "Click the mob button for a Bits tier to open the mob list.",
                                    "A normal click on a mob selects that mob for the current Bits tier.",
                                    "The previously configured count is preserved so you do not have to start over each time.",
                                    "Only summonable mobs are shown in the list.")),
                    new GuideEntryData(
                            "8. Changing Mob Counts",
                            List.of(
                                    "In the main menu and in the mob list, use CTRL + left-click to increase the count.",
                                    "Use CTRL + right-click to decrease the count again.",
                                    "Only one mob type can be active per Bits tier at a time.",
                                    "If you select another mob normally, it replaces the current mob for that tier.")),
                    new GuideEntryData(
                            "9. Do Not Forget to Save",
                            List.of(
                                    "\"Save & Close\" in the main menu saves all settings permanently.",
                                    "\"Save & Back\" in submenus applies those changes immediately.",
                                    "If you only select values without saving, or if an old JAR is still loaded, your changes will not appear later.",
                                    "After updating the mod, fully restart Minecraft.")),
                    new GuideEntryData(
                            "10. Important Notes",
                            List.of(
                                    "If you run into problems, first check the token, channel, self-test result, and whether the newest JAR is actually loaded.",
                                    "If text or changes are not visible, an older mod file is often still running.",
                                    "This guide describes the current GUI and applies directly to the built-in menus.")));
        }

        private record GuideEntryData(String title, List<String> lines) {
        }
    }

    record ActionSuggestionState(String originalValue, int replaceStart, int replaceEnd, List<String> suggestions) {
        static ActionSuggestionState empty(final String originalValue) {
            return new ActionSuggestionState(originalValue == null ? "" : originalValue, 0, 0, List.of());
        }

        boolean hasSuggestions() {
            return this.suggestions != null && !this.suggestions.isEmpty();
        }
    }

    private static final class ControlsScreen extends class_437 {
        private final class_437 parent;
        private final MelleMexMod mod;

        private ControlBindingList list;
        private class_4185 addButton;
        private class_4185 saveBackButton;

        private List<PendingBinding> pendingBindings;

        protected ControlsScreen(final class_437 parent, final MelleMexMod mod) {
            super(class_2561.method_43470("Twitch Controls"));
            this.parent = parent;
            this.mod = mod;
        }

        @Override
        protected void method_25426() {
            final int centerX = this.field_22789 / 2;
            final int buttonWidth = 220;
            final int buttonHeight = 20;

            final int bottomBarY = this.field_22790 - 52;
            final int listTop = 42;
            final int listBottom = bottomBarY - 10;

            this.list = new ControlBindingList(class_310.method_1551(), this.field_22789, listBottom - listTop, listTop, this);
            method_37063(this.list);

            loadFromPendingOrConfig();

            final int halfWidth = (buttonWidth - 6) / 2;
            this.addButton = class_4185.method_46430(class_2561.method_43470("+ Binding"), (btn) -> addBinding())
                    .method_46433(centerX - buttonWidth / 2, bottomBarY)
                    .method_46437(halfWidth, buttonHeight)
                    .method_46431();
            method_37063(this.addButton);

            this.saveBackButton = class_4185.method_46430(class_2561.method_43470("Save & Back"), (btn) -> saveAndBack())
                    .method_46433(centerX - buttonWidth / 2 + halfWidth + 6, bottomBarY)
                    .method_46437(halfWidth, buttonHeight)
                    .method_46431();
            method_37063(this.saveBackButton);
        }

        @Override
        public void method_25394(final class_332 guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            guiGraphics.method_25300(this.field_22793, "Twitch Controls", this.field_22789 / 2, 20, 0xFFFFFF);
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470("Action: choose in-game action | Key: choose chat trigger"), 10, 30, 0xAAAAAA, false);
            super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        }

        private void rememberUiState() {
            if (this.list == null) {
                return;
            }
            final List<PendingBinding> out = new ArrayList<>();
            for (final ControlBindingEntry e : this.list.getEntriesSnapshot()) {
                final String cmd = e.getCommandValue() == null ? "" : e.getCommandValue();
                final String actions = e.getActionsValue() == null ? "" : e.getActionsValue();
                out.add(new PendingBinding(cmd, actions));
            }
            this.pendingBindings = out;
        }

        @Override
        public void method_25419() {
            persistBindingsDraft();
            class_310.method_1551().method_1507(this.parent);
        }

        private void loadFromPendingOrConfig() {
            if (this.pendingBindings != null && !this.pendingBindings.isEmpty()) {
                this.list.resetEntries();
                for (final PendingBinding b : this.pendingBindings) {
                    if (b == null) {
                        continue;
                    }
                    this.list.addBinding(b.command, b.actions);
                }
                return;
            }

            loadFromConfig();
        }

        private void loadFromConfig() {
            final MelleMexConfig cfg = this.mod.getConfig();
            this.list.resetEntries();

            if (cfg.controlBindings == null || cfg.controlBindings.isEmpty()) {
                this.list.addBinding("w", "forward");
                this.list.addBinding("space", "jump");
                return;
            }

            for (final MelleMexConfig.ControlBinding b : cfg.controlBindings) {
                if (b == null) {
                    continue;
                }
                this.list.addBinding(b.command == null ? "" : b.command, b.actions == null ? "" : b.actions);
            }
        }

        private void addBinding() {
            final ControlBindingEntry entry = this.list.addBinding("", "");
            rememberUiState();
            persistBindingsDraft();
            openActionPicker(entry);
        }

        private void openKeyPicker(final ControlBindingEntry entry) {
            rememberUiState();
            class_310.method_1551().method_1507(new KeyPickerScreen(this, entry));
        }

        private void openActionPicker(final ControlBindingEntry entry) {
            rememberUiState();
            class_310.method_1551().method_1507(new ActionPickerScreen(this, entry));
        }

        private void saveAndBack() {
            persistBindingsDraft();
            this.pendingBindings = null;
            class_310.method_1551().method_1507(this.parent);
        }

        private void persistBindingsDraft() {
            final MelleMexConfig cfg = this.mod.getConfig();

            final List<MelleMexConfig.ControlBinding> out = new ArrayList<>();
            for (final ControlBindingEntry e : this.list.getEntriesSnapshot()) {
                final String cmd = e.getCommandValue().trim().toLowerCase(Locale.ROOT);
                if (cmd.isEmpty()) {
                    continue;
                }
                final String actions = e.getActionsValue().trim().toLowerCase(Locale.ROOT);
                if (actions.isEmpty()) {
                    continue;
                }
                final MelleMexConfig.ControlBinding b = new MelleMexConfig.ControlBinding();
                b.command = cmd;
                b.actions = actions;
                out.add(b);
            }

            cfg.controlBindings = out;
            cfg.save();
            this.mod.reloadRuntimeConfig();
        }

        private List<String> currentCommands() {
            final ArrayList<String> commands = new ArrayList<>();
            if (this.list != null) {
                for (final ControlBindingEntry entry : this.list.getEntriesSnapshot()) {
                    commands.add(entry.getCommandValue());
                }
            }
            return commands;
        }

        private static final class KeyPickerScreen extends class_437 {
            private final ControlsScreen parent;
            private final ControlBindingEntry entry;

            private String selectedKey = "";

            protected KeyPickerScreen(ControlsScreen parent, ControlBindingEntry entry) {
                super(class_2561.method_43470("Select Key"));
                this.parent = parent;
                this.entry = entry;
            }

            @Override
            protected void method_25426() {
                this.selectedKey = this.entry.getCommandValue();

                final int centerX = this.field_22789 / 2;
                final int topY = 78;
                final int bh = 14;
                final int bottomBarY = this.field_22790 - 52;
                final int listBottom = bottomBarY - 10;

                final KeyboardRowList rows = new KeyboardRowList(class_310.method_1551(), this.field_22789, listBottom - topY, topY, this, bh);
                method_37063(rows);

                // One list entry per keyboard row.
                rows.addRow(List.of("ESC", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"));
                rows.addRow(List.of("`", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "=", "BACK"));
                rows.addRow(List.of("TAB", "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "[", "]", "\\"));
                rows.addRow(List.of("CAPS", "A", "S", "D", "F", "G", "H", "J", "K", "L", ";", "'", "ENTER"));
                rows.addRow(List.of("LSHIFT", "Z", "X", "C", "V", "B", "N", "M", ",", ".", "/", "RSHIFT"));
                rows.addRow(List.of("LCTRL", "ALT", "SPACE", "RALT", "RCTRL"));
                rows.addRow(List.of("INS", "DEL", "HOME", "END", "PGUP", "PGDN"));
                rows.addRow(List.of("↑", "←", "↓", "→"));
                rows.addRow(List.of("PRINT", "PAUSE", "NUM"));
                rows.addRow(List.of("KP7", "KP8", "KP9", "KPDIV"));
                rows.addRow(List.of("KP4", "KP5", "KP6", "KPMUL"));
                rows.addRow(List.of("KP1", "KP2", "KP3", "KPSUB"));
                rows.addRow(List.of("KP0", "KPDOT", "KPENTER", "KPADD"));

                final int buttonWidth = 220;
                final int halfWidth = (buttonWidth - 6) / 2;

                method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), (btn) -> {
                    this.entry.setCommandValue("");
                    this.parent.rememberUiState();
                    this.parent.persistBindingsDraft();
                    class_310.method_1551().method_1507(this.parent);
                }).method_46433(centerX - buttonWidth / 2, bottomBarY)
                        .method_46437(halfWidth, 20)
                        .method_46431());

                method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), (btn) -> class_310.method_1551().method_1507(this.parent))
                        .method_46433(centerX - buttonWidth / 2 + halfWidth + 6, bottomBarY)
                        .method_46437(halfWidth, 20)
                        .method_46431());
            }

            private void addKeyRow(final int centerX, final int y, final int bw, final int bh, final int gap, final List<String> keys) {
                final int totalW = keys.size() * bw + (keys.size() - 1) * gap;
                int x = centerX - totalW / 2;
                for (final String k : keys) {
                    final class_4185 b = class_4185.method_46430(class_2561.method_43470(k), (btn) -> toggle(k))
                            .method_46433(x, y)
                            .method_46437(bw, bh)
                            .method_46431();
                    final String cmd = keyToCommand(k);
                    if (cmd.equals(this.selectedKey)) {
                        b.method_25355(class_2561.method_43470(k).method_27692(class_124.field_1060));
                    }
                    method_37063(b);
                    x += bw + gap;
                }
            }

            private String keyToCommand(final String k) {
                final String lower = k.toLowerCase(Locale.ROOT);
                if (lower.equals("back")) {
                    return "backspace";
                }
                if (lower.equals("space")) {
                    return "space";
                }
                if (lower.equals("lctrl")) {
                    return "lctrl";
                }
                if (lower.equals("rctrl")) {
                    return "rctrl";
                }
                if (lower.equals("lshift")) {
                    return "lshift";
                }
                if (lower.equals("rshift")) {
                    return "rshift";
                }
                if (lower.equals("ralt")) {
                    return "ralt";
                }
                if (lower.equals("ins")) {
                    return "insert";
                }
                if (lower.equals("del")) {
                    return "delete";
                }
                if (lower.equals("pgup")) {
                    return "pageup";
                }
                if (lower.equals("pgdn")) {
                    return "pagedown";
                }
                if (lower.equals("print")) {
                    return "printscreen";
                }
                if (lower.equals("num")) {
                    return "numlock";
                }
                if (lower.equals("`")) {
                    return "grave";
                }
                if (lower.equals("-")) {
                    return "minus";
                }
                if (lower.equals("=")) {
                    return "equal";
                }
                if (lower.equals("[")) {
                    return "leftbracket";
                }
                if (lower.equals("]")) {
                    return "rightbracket";
                }
                if (lower.equals("\\")) {
                    return "backslash";
                }
                if (lower.equals(";")) {
                    return "semicolon";
                }
                if (lower.equals("'")) {
                    return "apostrophe";
                }
                if (lower.equals(",")) {
                    return "comma";
                }
                if (lower.equals(".")) {
                    return "period";
                }
                if (lower.equals("/")) {
                    return "slash";
                }
                if (lower.equals("↑")) {
                    return "up";
                }
                if (lower.equals("↓")) {
                    return "down";
                }
                if (lower.equals("←")) {
                    return "left";
                }
                if (lower.equals("→")) {
                    return "right";
                }
                return lower;
            }

            private void toggle(final String keyLabel) {
                this.entry.setCommandValue(keyToCommand(keyLabel));
                this.parent.rememberUiState();
                this.parent.persistBindingsDraft();
                class_310.method_1551().method_1507(this.parent);
            }

            @Override
            public void method_25394(final class_332 guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
                guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
                guiGraphics.method_25300(this.field_22793, "Select Key for Action: " + MelleMexScreen.formatActionPreview(this.entry.getActionsValue()), this.field_22789 / 2, 20, 0xFFFFFF);

                final int panelLeft = Math.max(16, this.field_22789 / 2 - 180);
                final int panelRight = Math.min(this.field_22789 - 16, this.field_22789 / 2 + 180);
                guiGraphics.method_25294(panelLeft, 30, panelRight, 66, 0xAA1A1A1A);
                guiGraphics.method_25294(panelLeft, 30, panelRight, 31, 0xFF3A8F3A);
                guiGraphics.method_25300(this.field_22793, "Current Key", this.field_22789 / 2, 36, 0x88FF88);
                guiGraphics.method_25300(this.field_22793, this.selectedKey.isBlank() ? "(none)" : this.selectedKey, this.field_22789 / 2, 50, 0xFFFFFF);

                super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }

            @Override
            public void method_25419() {
                class_310.method_1551().method_1507(this.parent);
            }

            private static final class KeyboardRowList extends class_4265<KeyboardRowEntry> {
                private final KeyPickerScreen screen;
                private final int buttonHeight;

                public KeyboardRowList(final class_310 minecraft, final int width, final int height, final int top, final KeyPickerScreen screen, final int buttonHeight) {
                    super(minecraft, width, height, top, Math.max(17, buttonHeight + 3));
                    this.screen = screen;
                    this.buttonHeight = buttonHeight;
                }

                public void addRow(final List<String> labels) {
                    method_25321(new KeyboardRowEntry(this.screen, labels, this.buttonHeight));
                }

                public @Nullable class_364 method_25399() {
                    return super.method_25336();
                }
            }

            private static final class KeyboardRowEntry extends class_4265.class_4266<KeyboardRowEntry> {
                private final KeyPickerScreen screen;
                private final List<class_4185> buttons;
                private final List<String> labels;
                private final int buttonHeight;

                private KeyboardRowEntry(final KeyPickerScreen screen, final List<String> labels, final int buttonHeight) {
                    this.screen = screen;
                    this.labels = labels;
                    this.buttonHeight = buttonHeight;
                    this.buttons = new ArrayList<>();

                    for (final String l : labels) {
                        final class_4185 b = class_4185.method_46430(class_2561.method_43470(l), (btn) -> this.screen.toggle(l))
                                .method_46433(0, 0)
                                .method_46437(36, buttonHeight)
                                .method_46431();
                        final String cmd = this.screen.keyToCommand(l);
                        if (cmd.equals(this.screen.selectedKey)) {
                            b.method_25355(class_2561.method_43470(l).method_27692(class_124.field_1060));
                        }
                        this.buttons.add(b);
                    }
                }

                @Override
                public void method_25343(final class_332 guiGraphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
                    final int x = this.method_73380() + 2;
                    final int y = this.method_73382();
                    final int rightLimit = this.method_73389() - 2;
                    final int rowWidth = Math.max(40, rightLimit - x);
                    final int gap = 1;
                    final int n = this.labels.size();
                    int w = (n <= 0) ? 0 : (rowWidth - (n - 1) * gap) / n;
                    if (w < 16) {
                        w = 16;
                    }
                    int cx = x;
                    for (int i = 0; i < this.buttons.size(); i++) {
                        final class_4185 b = this.buttons.get(i);
                        b.method_46421(cx);
                        b.method_46419(y);
                        b.method_25358(w);
                        b.method_53533(this.buttonHeight);
                        b.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                        cx += w + gap;
                    }
                }

                @Override
                public List<? extends class_6379> method_37025() {
                    return this.buttons;
                }

                @Override
                public List<? extends class_364> method_25396() {
                    return this.buttons;
                }
            }
        }

        private static final class ActionPickerScreen extends class_437 {
            private final ControlsScreen parent;
            private final ControlBindingEntry entry;

            private ActionList list;
            private class_4185 doneButton;

            protected ActionPickerScreen(ControlsScreen parent, ControlBindingEntry entry) {
                super(class_2561.method_43470("Select Action"));
                this.parent = parent;
                this.entry = entry;
            }

            @Override
            protected void method_25426() {
                final int centerX = this.field_22789 / 2;
                final int topY = 54;
                final int bottomBarY = this.field_22790 - 52;
                final int listHeight = Math.max(80, (bottomBarY - 10) - topY);
                this.list = new ActionList(class_310.method_1551(), 260, listHeight, topY, centerX - 130, this);
                method_37063(this.list);

                this.list.setEntries(List.of(
                        "forward",
                        "left",
                        "back",
                        "right",
                        "jump",
                        "sneak",
                        "sprint",
                        "hotbar1",
                        "hotbar2",
                        "hotbar3",
                        "hotbar4",
                        "hotbar5",
                        "hotbar6",
                        "hotbar7",
                        "hotbar8",
                        "hotbar9"));

                final int buttonWidth = 220;
                this.doneButton = class_4185.method_46430(class_2561.method_43470("Cancel"), (btn) -> class_310.method_1551().method_1507(this.parent))
                        .method_46433(centerX - buttonWidth / 2, bottomBarY)
                        .method_46437(buttonWidth, 20)
                        .method_46431();
                method_37063(this.doneButton);
            }

            private void selectAction(String action) {
                this.entry.setActionsValue(action);
                this.parent.rememberUiState();
                this.parent.persistBindingsDraft();
                class_310.method_1551().method_1507(this.parent);
            }

            @Override
            public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
                guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
                guiGraphics.method_25300(this.field_22793, "Select Action", this.field_22789 / 2, 20, 0xFFFFFF);
                guiGraphics.method_25300(this.field_22793,
                        "Current: " + (this.entry.getActionsValue().isBlank() ? "(empty)" : MelleMexScreen.formatActionPreview(this.entry.getActionsValue())),
                        this.field_22789 / 2,
                        34,
                        0x88FF88);
                super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }

            @Override
            public void method_25419() {
                class_310.method_1551().method_1507(this.parent);
            }

            private static final class ActionList extends class_4265<ActionEntry> {
                private final ActionPickerScreen screen;

                private ActionList(final class_310 minecraft, final int width, final int height, final int top, final int left, final ActionPickerScreen screen) {
                    super(minecraft, width, height, top, 20);
                    this.screen = screen;
                    method_46421(left);
                }

                private void setEntries(final List<String> actions) {
                    method_73373(new ArrayList<>(method_25396()));
                    if (actions == null) {
                        return;
                    }
                    for (final String action : actions) {
                        if (action == null || action.isBlank()) {
                            continue;
                        }
                        method_25321(new ActionEntry(this.screen, this, action));
                    }
                }

                @Override
                public int method_25322() {
                    return this.field_22758 - 6;
                }

                @Override
                protected int method_65507() {
                    return method_55442() - 6;
                }

                @Override
                public boolean method_25402(final class_11909 event, final boolean doubled) {
                    if (event.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                        final ActionEntry clicked = this.method_25308(event.comp_4798(), event.comp_4799());
                        if (clicked != null) {
                            clicked.select();
                            this.method_25395(clicked);
                            return true;
                        }
                    }
                    return super.method_25402(event, doubled);
                }

                public @Nullable class_364 method_25399() {
                    return super.method_25336();
                }
            }

            private static final class ActionEntry extends class_4265.class_4266<ActionEntry> {
                private final ActionPickerScreen screen;
                private final ActionList list;
                private final String action;
                private final class_4185 selectButton;

                private ActionEntry(final ActionPickerScreen screen, final ActionList list, final String action) {
                    this.screen = screen;
                    this.list = list;
                    this.action = action;
                    this.selectButton = class_4185.method_46430(class_2561.method_43470(MelleMexScreen.formatActionPreview(action)), (btn) -> select())
                            .method_46433(0, 0)
                            .method_46437(220, 18)
                            .method_46431();
                }

                private void select() {
                    this.list.method_25313(this);
                    this.screen.selectAction(this.action);
                }

                @Override
                public boolean method_25402(final class_11909 event, final boolean doubled) {
                    if (event.method_74245() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                        return false;
                    }
                    select();
                    return true;
                }

                @Override
                public void method_25343(final class_332 guiGraphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
                    final int x = this.method_73380();
                    final int y = this.method_73382();
                    final int width = Math.max(60, this.method_73387() - 2);
                    final boolean selected = this.list.method_25334() == this;
                    if (selected || hovered) {
                        guiGraphics.method_25294(x, y, x + width, y + 18, selected ? 0xFF204020 : 0xFF202020);
                    }
                    this.selectButton.method_46421(x);
                    this.selectButton.method_46419(y);
                    this.selectButton.method_25358(width);
                    this.selectButton.method_25355(class_2561.method_43470(MelleMexScreen.formatActionPreview(this.action)));
                    this.selectButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                }

                @Override
                public List<? extends class_6379> method_37025() {
                    return List.of(this.selectButton);
                }

                @Override
                public List<? extends class_364> method_25396() {
                    return List.of(this.selectButton);
                }
            }
        }

        private static final class ControlBindingList extends class_4265<ControlBindingEntry> {
            private final ControlsScreen screen;

            public ControlBindingList(final class_310 minecraft, final int width, final int height, final int top, final ControlsScreen screen) {
                super(minecraft, width, height, top, 40);
                this.screen = screen;
            }

            public ControlBindingEntry addBinding(final String command, final String actions) {
                final ControlBindingEntry entry = new ControlBindingEntry(this.screen, command, actions);
                method_25321(entry);
                return entry;
            }

            public void resetEntries() {
                method_73373(new ArrayList<>(method_25396()));
            }

            public void removeBinding(final ControlBindingEntry entry) {
                method_25330(entry);
            }

            public List<ControlBindingEntry> getEntriesSnapshot() {
                return new ArrayList<>(method_25396());
            }

            public @Nullable class_364 method_25399() {
                return super.method_25336();
            }
        }

        private static final class ControlBindingEntry extends class_4265.class_4266<ControlBindingEntry> {
            private final ControlsScreen screen;
            private String commandValue;
            private String actionsValue;
            private final class_4185 commandPickButton;
            private final class_4185 pickButton;
            private final class_4185 removeButton;

            private ControlBindingEntry(final ControlsScreen screen, final String command, final String actions) {
                this.screen = screen;
                this.commandValue = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
                this.actionsValue = actions == null ? "" : actions.trim().toLowerCase(Locale.ROOT);

                this.pickButton = class_4185.method_46430(class_2561.method_43470(this.actionsValue.isBlank() ? "Select Action" : MelleMexScreen.formatActionPreview(this.actionsValue)), (btn) -> this.screen.openActionPicker(this))
                        .method_46433(0, 0)
                        .method_46437(100, 20)
                        .method_46431();

                this.commandPickButton = class_4185.method_46430(class_2561.method_43470(this.commandValue.isBlank() ? "Select Key" : "Key: " + this.commandValue), (btn) -> this.screen.openKeyPicker(this))
                        .method_46433(0, 0)
                        .method_46437(80, 20)
                        .method_46431();

                this.removeButton = class_4185.method_46430(class_2561.method_43470("X"), (btn) -> {
                    if (this.screen.list != null) {
                        this.screen.list.removeBinding(this);
                        this.screen.rememberUiState();
                        this.screen.persistBindingsDraft();
                    }
                }).method_46433(0, 0).method_46437(20, 20).method_46431();
            }

            private String getCommandValue() {
                return this.commandValue;
            }

            private String getActionsValue() {
                return this.actionsValue;
            }

            private void setCommandValue(String value) {
                this.commandValue = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
                this.commandPickButton.method_25355(class_2561.method_43470(this.commandValue.isBlank() ? "Select Key" : "Key: " + this.commandValue));
                this.screen.rememberUiState();
                this.screen.persistBindingsDraft();
            }

            private void setActionsValue(String value) {
                this.actionsValue = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
                this.pickButton.method_25355(class_2561.method_43470(this.actionsValue.isBlank() ? "Select Action" : MelleMexScreen.formatActionPreview(this.actionsValue)));
            }

            @Override
            public void method_25343(final class_332 guiGraphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
                final int x = this.method_73380();
                final int y = this.method_73382();
                final int rowWidth = this.method_73387();

                final int removeW = 20;
                final int removeX = x + rowWidth - removeW;

                final int pickX = x;
                final int pickW = 100;

                final int commandX = pickX + pickW + 4;
                final int commandW = removeX - commandX - 4;

                this.pickButton.method_46421(pickX);
                this.pickButton.method_46419(y);
                this.pickButton.method_25358(pickW);

                this.commandPickButton.method_46421(commandX);
                this.commandPickButton.method_46419(y);
                this.commandPickButton.method_25358(commandW);

                this.removeButton.method_46421(removeX);
                this.removeButton.method_46419(y);

                this.pickButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                this.commandPickButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
                this.removeButton.method_25394(guiGraphics, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends class_6379> method_37025() {
                return List.of(this.commandPickButton, this.pickButton, this.removeButton);
            }

            @Override
            public List<? extends class_364> method_25396() {
                return List.of(this.commandPickButton, this.pickButton, this.removeButton);
            }
        }
    }
}
