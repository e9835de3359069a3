/*
 * Checks how MelleMexConfig loads, repairs and saves its JSON file. Each test writes raw text to
 * the config path and then loads it. The game directory property is set once for the class, so
 * every test shares one file and overwrites it.
 */
package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MelleMexConfigTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void useTempGameDir() {
        // Set before any config path is resolved, so the file goes into the temporary directory.
        System.setProperty("gameDir", gameDir.toString());
    }

    private static MelleMexConfig loadFrom(String json) throws Exception {
        // The temporary directory starts empty, so the config folder must exist before the write.
        Files.createDirectories(MelleMexConfig.getPath().getParent());
        Files.writeString(MelleMexConfig.getPath(), json);
        return MelleMexConfig.load();
    }

    @Test
    void aMalformedFileIsReplacedWithDefaults() throws Exception {
        // Unparseable JSON gives in-memory defaults, and the file is rewritten with them, as the
        // bitsTiers key now present shows.
        MelleMexConfig config = loadFrom("{ not json");
        assertEquals(16, config.controlBindings.size());
        assertTrue(Files.readString(MelleMexConfig.getPath()).contains("\"bitsTiers\""));
    }

    @Test
    void anEmptyFileGetsDefaultsWithoutBeingSaved() throws Exception {
        // An empty file also gives defaults, but it is left empty on disk.
        MelleMexConfig config = loadFrom("");
        assertEquals(3, config.bitsTiers.size());
        assertEquals("", Files.readString(MelleMexConfig.getPath()));
    }

    @Test
    void loadNormalizesAndRefillsWhatIsMissingOrOutOfRange() throws Exception {
        // '#Chan' becomes 'chan', a radius of 0 is replaced by 6 and an empty tier list by the 3
        // defaults. A single binding is kept as given rather than refilled to 16.
        MelleMexConfig config = loadFrom("{\"channel\":\"#Chan\",\"bitsSpawnRadius\":0,\"bitsTiers\":[],\"controlBindings\":[{\"command\":\"x\",\"actions\":\"jump\"}]}");
        assertEquals("chan", config.channel);
        assertEquals(6, config.bitsSpawnRadius);
        assertEquals(3, config.bitsTiers.size());
        assertEquals(1, config.controlBindings.size());
    }

    @Test
    void saveWritesTheTokenOnlyProtectedAndMasked() throws Exception {
        MelleMexConfig config = loadFrom("{}");
        // The saved file holds the token only in protected form plus a mask of its last four
        // characters. Loading restores it with the "oauth:" prefix added.
        config.oauthToken = "secrettoken1234";
        config.save();
        String file = Files.readString(MelleMexConfig.getPath());
        assertFalse(file.contains("secrettoken"));
        assertTrue(file.contains("\"oauthTokenMasked\": \"***...1234\""));
        assertEquals("oauth:secrettoken1234", MelleMexConfig.load().oauthToken);
    }

    @Test
    void aLegacyPlainTokenIsImportedOnlyWithoutAProtectedOne() throws Exception {
        // A plain legacy token is read when nothing protected exists. When both are present, the
        // protected one wins.
        assertEquals("oauth:legacy", loadFrom("{\"oauthToken\":\"legacy\"}").oauthToken);
        String protectedToken = MelleMexConfig.protectOauthToken("current");
        assertEquals("oauth:current", loadFrom("{\"oauthToken\":\"legacy\",\"oauthTokenProtected\":\"" + protectedToken + "\"}").oauthToken);
    }

    @Test
    void tokenProtectionRoundTripsAndRejectsBadData() {
        // Restoring gives the prefixed token. Bad data after "v1:" gives "", a value without that
        // marker is taken as a plain token, and a blank value falls back to the second argument.
        assertEquals("v1:b2F1dGg6YWJj", MelleMexConfig.protectOauthToken("abc"));
        assertEquals("oauth:abc", MelleMexConfig.restoreOauthToken("v1:b2F1dGg6YWJj", "other"));
        assertEquals("", MelleMexConfig.restoreOauthToken("v1:%%%", "other"));
        assertEquals("oauth:plain", MelleMexConfig.restoreOauthToken("plain", "other"));
        assertEquals("oauth:other", MelleMexConfig.restoreOauthToken(" ", "other"));
        // A token containing a space cannot be protected and yields "". The mask keeps only the
        // last four characters.
        assertEquals("", MelleMexConfig.protectOauthToken("a b"));
        assertEquals("***...f123", MelleMexConfig.maskOauthToken("abcdef123"));
    }
}
