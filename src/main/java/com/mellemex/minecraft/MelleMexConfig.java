/*
 * Keeps the mod's settings as pretty-printed JSON in mellemex.json inside the Fabric config
 * directory. load() reads that file, or creates and writes defaults when the file is missing or
 * cannot be read or parsed. ensureDefaults() runs after every load and before every save. It
 * normalizes the channel, rebuilds the token forms, resets non-positive bit limits, and seeds
 * default tiers and key bindings into empty lists. The plain OAuth token is only held in memory;
 * the file stores a Base64 "v1:" form and a masked form.
 */
package com.mellemex.minecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class MelleMexConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "mellemex.json";

    public String channel = "";
    public boolean enabled = false;
    /**
     * transient makes Gson skip this field in both directions. It is filled by ensureDefaults from
     * oauthTokenProtected, or from a legacy plain "oauthToken" key via importLegacyOauthToken.
     */
    public transient String oauthToken = "";
    public String oauthTokenProtected = "";
    public String oauthTokenMasked = "";
    public boolean debugToChat = false;
    public boolean bitsEnabled = false;
    /**
     * ensureDefaults resets values of 0 or below to these same defaults (6 and 20).
     */
    public int bitsSpawnRadius = 6;
    public int bitsMaxTotalSpawnsPerCheer = 20;
    public boolean bitsRequireCheats = true;
    public List<BitsTier> bitsTiers = new ArrayList<>();
    public List<ControlBinding> controlBindings = new ArrayList<>();

    public static Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    public static MelleMexConfig load() {
        Path path = getPath();
        // A missing file is written out at once with defaults, so the next start takes the parse
        // path.
        if (!Files.exists(path)) {
            MelleMexConfig config = new MelleMexConfig();
            config.ensureDefaults();
            config.save();
            return config;
        }
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            MelleMexConfig config = GSON.fromJson(json, MelleMexConfig.class);
            // Gson returns null for empty or whitespace-only JSON, so the defaults object is used
            // instead.
            if (config == null) {
                config = new MelleMexConfig();
            }
            // Runs before ensureDefaults so that a legacy plain token is already in oauthToken
            // when the protected form is built. This path does not save, so the old plain key
            // stays in the file until the next save().
            config.importLegacyOauthToken(json);
            config.ensureDefaults();
            return config;
        } catch (IOException | JsonSyntaxException e) {
            // On an unreadable file or malformed JSON, the file is overwritten with defaults and
            // its previous content is lost.
            MelleMexConfig config = new MelleMexConfig();
            config.ensureDefaults();
            config.save();
            return config;
        }
    }

    public void save() {
        // Called first so that oauthTokenProtected and oauthTokenMasked reflect the current
        // oauthToken before it is written.
        ensureDefaults();
        Path path = getPath();
        try {
            // Failures to create the directory or write the file are swallowed, so callers get no
            // signal that nothing was saved.
            Files.createDirectories(path.getParent());
        } catch (IOException ignored) {
        }
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        } catch (IOException ignored) {
        }
    }

    private void ensureDefaults() {
        this.channel = TwitchInputSanitizer.normalizeChannel(this.channel);
        // The token must be restored before it is masked and protected, because both of those
        // steps read oauthToken.
        this.oauthToken = restoreOauthToken(this.oauthTokenProtected, this.oauthToken);
        this.oauthTokenMasked = maskOauthToken(this.oauthToken);
        this.oauthTokenProtected = protectOauthToken(this.oauthToken);
        if (this.bitsSpawnRadius <= 0) {
            this.bitsSpawnRadius = 6;
        }
        if (this.bitsMaxTotalSpawnsPerCheer <= 0) {
            this.bitsMaxTotalSpawnsPerCheer = 20;
        }
        if (this.bitsTiers == null) {
            this.bitsTiers = new ArrayList<>();
        }
        // Seeding runs whenever a list is empty, so a list cleared by the user comes back with the
        // defaults on the next load or save; an empty list is never persisted.
        if (this.bitsTiers.isEmpty()) {
            BitsTier t100 = new BitsTier();
            t100.bits = 100;
            t100.spawns = new LinkedHashMap<>();
            t100.spawns.put("minecraft:zombie", 3);
            BitsTier t250 = new BitsTier();
            t250.bits = 250;
            t250.spawns = new LinkedHashMap<>();
            t250.spawns.put("minecraft:skeleton", 4);
            BitsTier t500 = new BitsTier();
            t500.bits = 500;
            t500.spawns = new LinkedHashMap<>();
            t500.spawns.put("minecraft:creeper", 1);
            t500.spawns.put("minecraft:zombie", 6);
            this.bitsTiers.add(t100);
            this.bitsTiers.add(t250);
            this.bitsTiers.add(t500);
        }

        if (this.controlBindings == null) {
            this.controlBindings = new ArrayList<>();
        }
        if (this.controlBindings.isEmpty()) {
            this.controlBindings.add(ControlBinding.of("w", "forward"));
            this.controlBindings.add(ControlBinding.of("a", "left"));
            this.controlBindings.add(ControlBinding.of("s", "back"));
            this.controlBindings.add(ControlBinding.of("d", "right"));
            this.controlBindings.add(ControlBinding.of("space", "jump"));
            this.controlBindings.add(ControlBinding.of("lshift", "sneak"));
            this.controlBindings.add(ControlBinding.of("lctrl", "sprint"));
            this.controlBindings.add(ControlBinding.of("1", "hotbar1"));
            this.controlBindings.add(ControlBinding.of("2", "hotbar2"));
            this.controlBindings.add(ControlBinding.of("3", "hotbar3"));
            this.controlBindings.add(ControlBinding.of("4", "hotbar4"));
            this.controlBindings.add(ControlBinding.of("5", "hotbar5"));
            this.controlBindings.add(ControlBinding.of("6", "hotbar6"));
            this.controlBindings.add(ControlBinding.of("7", "hotbar7"));
            this.controlBindings.add(ControlBinding.of("8", "hotbar8"));
            this.controlBindings.add(ControlBinding.of("9", "hotbar9"));
        }
    }

    public String getMaskedOauthToken() {
        // Calls ensureDefaults, so reading the mask can also change the config, for example by
        // seeding empty lists.
        ensureDefaults();
        return this.oauthTokenMasked == null ? "" : this.oauthTokenMasked;
    }

    // Picks up a plain "oauthToken" field from older config files when no protected token is stored.
    private void importLegacyOauthToken(String json) {
        if (json == null || json.isBlank()) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // If the root is not an object, or a value is not a primitive, a RuntimeException is
            // thrown and caught below, leaving the Gson-populated values in place.
            if (root.has("oauthTokenProtected") && !root.get("oauthTokenProtected").isJsonNull()) {
                this.oauthTokenProtected = root.get("oauthTokenProtected").getAsString();
            }
            if (root.has("oauthTokenMasked") && !root.get("oauthTokenMasked").isJsonNull()) {
                this.oauthTokenMasked = root.get("oauthTokenMasked").getAsString();
            }
            // A stored protected token always wins; the plain legacy key is read only when the
            // protected value is null or blank.
            if ((this.oauthTokenProtected == null || this.oauthTokenProtected.isBlank())
                    && root.has("oauthToken") && !root.get("oauthToken").isJsonNull()) {
                this.oauthToken = root.get("oauthToken").getAsString();
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Base64 encoding with a "v1:" prefix; this only obscures the token, it is not encryption.
    static String protectOauthToken(String token) {
        String normalized = TwitchInputSanitizer.normalizeOauthToken(token);
        // A blank token returns "" rather than a bare "v1:" prefix, which restoreOauthToken treats
        // as "no token".
        if (normalized.isBlank()) {
            return "";
        }
        // Uses the URL-safe alphabet with no '=' padding, e.g. 3 bytes encode to 4 characters and
        // 4 bytes to 6.
        return "v1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(normalized.getBytes(StandardCharsets.UTF_8));
    }

    static String restoreOauthToken(String protectedToken, String fallbackToken) {
        // There are three cases. A blank value falls back to fallbackToken. A "v1:" value is
        // decoded after its 3-character prefix, and invalid Base64 gives "" without using the
        // fallback. Any other non-blank value is treated as an unprotected token.
        String candidate = protectedToken == null ? "" : protectedToken.trim();
        if (!candidate.isBlank()) {
            if (candidate.startsWith("v1:")) {
                try {
                    byte[] decoded = Base64.getUrlDecoder().decode(candidate.substring(3));
                    return TwitchInputSanitizer.normalizeOauthToken(new String(decoded, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException ignored) {
                    return "";
                }
            }
            return TwitchInputSanitizer.normalizeOauthToken(candidate);
        }
        return TwitchInputSanitizer.normalizeOauthToken(fallbackToken);
    }

    static String maskOauthToken(String token) {
        String normalized = TwitchInputSanitizer.normalizeOauthToken(token);
        if (normalized.isBlank()) {
            return "";
        }
        // Shows at most the last 4 characters: a normalized token of length 10 shows 4 characters
        // after "***...", while one of length 3 shows all 3.
        int visibleTail = Math.min(4, normalized.length());
        return "***..." + normalized.substring(normalized.length() - visibleTail);
    }

    /**
     * A cheer amount paired with entity-id-to-count entries; the defaults fill this from
     * ensureDefaults.
     */
    public static final class BitsTier {
        public int bits;
        public Map<String, Integer> spawns = new LinkedHashMap<>();
    }

    public static final class ControlBinding {
        public String command = "";
        public String actions = "";

        /**
         * Builds a binding from a chat command and the action names it triggers, as used for the
         * default key list.
         */
        public static ControlBinding of(String command, String actions) {
            ControlBinding b = new ControlBinding();
            b.command = command;
            b.actions = actions;
            return b;
        }
    }
}
