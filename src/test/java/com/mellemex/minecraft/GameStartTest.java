/*
 * Checks that the first start in an empty game directory writes a default config with 16 control
 * bindings and 3 bits tiers. A second start must then read back a value edited into that file,
 * which status shows with the '#' restored.
 */
package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameStartTest {
    @TempDir
    Path gameDir;

    @Test
    void firstStartWritesDefaultsAndALaterStartReadsThemBack() throws Exception {
        // With a null config the harness writes no file, so any file that exists afterwards was
        // written by the mod.
        GameHarness.start(gameDir, null);
        JsonObject written = JsonParser.parseString(GameHarness.config(gameDir)).getAsJsonObject();
        assertEquals(16, written.getAsJsonArray("controlBindings").size());
        assertEquals(3, written.getAsJsonArray("bitsTiers").size());

        written.addProperty("channel", "saved_chan");
        Files.writeString(gameDir.resolve("config/mellemex.json"), written.toString());
        GameHarness.start(gameDir, null);
        GameHarness.run("/mellemex status");
        GameHarness.await("Channel: #saved_chan");
    }
}
