/*
 * Works the settings screen and its sub-screens through the harness's text input. "look" prints
 * the open screen as a "[screen]" title with "[button]", "[text field]" and "  | " text lines,
 * while "click", "type", "esc" and the ctrl-click forms act on them. The tests run in order on one
 * shared game and config, so values saved by one test are what the next one opens with. The IRC
 * host property points at the loopback address before the game starts.
 */
package com.mellemex.minecraft;

import static com.mellemex.minecraft.GameHarness.await;
import static com.mellemex.minecraft.GameHarness.awaitOnScreen;
import static com.mellemex.minecraft.GameHarness.config;
import static com.mellemex.minecraft.GameHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startGame() throws Exception {
        System.setProperty("mellemex.twitch.ircHost", "127.0.0.1");
        // Only two bindings are configured, so the controls editor in test 7 starts with just w
        // and space.
        GameHarness.start(gameDir, "{\"controlBindings\": [{\"command\": \"w\", \"actions\": \"forward\"}, {\"command\": \"space\", \"actions\": \"jump\"}]}");
    }

    /**
     * The screen is printed only on "look", so the title can be awaited only after that.
     */
    static void openSettings() throws Exception {
        run("/mellemex gui");
        run("look");
        await("[screen] Twitch Plays Einstellungen");
    }

    /**
     * Clicks the same label repeatedly, each as its own input line, which moves the output mark
     * every time.
     */
    static void clickTimes(String label, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            run("click " + label);
        }
    }

    @Test
    @Order(1)
    void theSettingsScreenShowsItsSectionsFieldsButtonsAndStatus() throws Exception {
        openSettings();
        for (String shown : new String[] {"| Twitch Plays Settings", "| Connection", "| Controls", "| Bits & Spawns",
                "[text field] Twitch Channel: \"\"", "[text field] Twitch OAuth Token: \"\"", "[button] Test Connection",
                "[button] Edit Controls", "[button] + Tier", "[button] Save & Close", "| Status: Disconnected"}) {
            // Each item is awaited in turn, but since await looks at every line after the mark,
            // the order they print in does not matter.
            await(shown);
        }
        run("esc");
    }

    @Test
    @Order(2)
    void theChannelIsSavedNormalizedBySaveAndCloseAndByEscape() throws Exception {
        openSettings();
        // Save & Close stores the channel normalized the same way the chat command does.
        run("click Twitch Channel");
        run("type #My_Chan");
        run("click Save & Close");
        await("[screen] no screen is open");
        assertTrue(config(gameDir).contains("\"channel\": \"my_chan\""));

        openSettings();
        run("click Twitch Channel");
        // Typing appends to the existing text, giving my_chan2, and Escape saves it too.
        run("type 2");
        run("esc");
        assertTrue(config(gameDir).contains("\"channel\": \"my_chan2\""));
    }

    @Test
    @Order(3)
    void enableAndDisableToggleTheFlagAndTheLabel() throws Exception {
        openSettings();
        // The toggle saves at once, with no Save & Close, and swaps the button label.
        run("click \u25B6 Enable");
        await("[button] \u23F9 Disable");
        assertTrue(config(gameDir).contains("\"enabled\": true"));
        run("click \u23F9 Disable");
        await("[button] \u25B6 Enable");
        assertTrue(config(gameDir).contains("\"enabled\": false"));
        run("esc");
    }

    @Test
    @Order(4)
    void bitsSpawnsRadiusAndMaxSpawnsChangeWithinTheirBoundsAndAreSaved() throws Exception {
        openSettings();
        run("click Bits Spawns: OFF");
        await("[button] Bits Spawns: ON");
        // The radius starts at 6, so seven clicks on "-" stop at the floor of 1. From there, 33
        // clicks on "+" stop at the ceiling of 32.
        clickTimes("-", 7);
        await("| Spawn Radius: 1");
        clickTimes("+", 33);
        await("| Spawn Radius: 32");
        // "2 +" clicks the second "+" button, the one for max spawns.
        run("click 2 +");
        await("| Max Spawns: 21");
        run("click Save & Close");
        String saved = config(gameDir);
        assertTrue(saved.contains("\"bitsEnabled\": true") && saved.contains("\"bitsSpawnRadius\": 32")
                && saved.contains("\"bitsMaxTotalSpawnsPerCheer\": 21"), saved);
    }

    @Test
    @Order(5)
    void tiersAreAddedChangedRemovedAndShownAgainAfterReopening() throws Exception {
        openSettings();
        // A new tier starts at 600 bits.
        run("click + Tier");
        await("| Bits: 600");
        // Each "+" or "-" on a tier moves its bits by 100. 200 drops to 0 after two clicks, and
        // one "+" brings it back to 100 for the tier saved below.
        run("click 3 +");
        await("| Bits: 200");
        run("click 3 -");
        run("click 3 -");
        await("| Bits: 0");
        run("click 3 +");
        // Removes the 600 tier. The exact-line check then shows no such tier is printed any more.
        run("click 4 X");
        assertFalse(GameHarness.since().stream().anyMatch(l -> l.text().equals("  | Bits: 600")));
        // A fresh 600 tier is added and saved, so reopening shows both 600 and 100.
        run("click + Tier");
        run("click Save & Close");
        openSettings();
        await("| Bits: 600");
        await("| Bits: 100");
        run("esc");
    }

    @Test
    @Order(6)
    void theMobPickerChoosesCountsAndTestSpawnsTheTiersMob() throws Exception {
        openSettings();
        // Clicking the tier's mob button opens the picker, which offers 8 mobs but never the
        // player.
        run("click zombie x3");
        await("[screen] Mob Selection");
        assertEquals(8, GameHarness.count("[button] minecraft:"));
        assertEquals(0, GameHarness.count("minecraft:player"));
        run("click Search");
        run("type sk");
        assertEquals(1, GameHarness.count("[button] minecraft:"));
        // Picking a mob keeps the tier's count of 3. Ctrl-click adds one and ctrl-right-click
        // takes one away.
        run("click minecraft:skeleton");
        await("| Configured: skeleton x3");
        run("ctrl-click minecraft:skeleton");
        await("| Configured: skeleton x4");
        run("ctrl-right-click minecraft:skeleton");
        await("| Configured: skeleton x3");
        run("click +");
        await("| Selected: minecraft:skeleton   Count: 4");
        run("click -");
        await("| Configured: skeleton x3");
        // The test spawn uses the tier's mob at the origin and height 65.
        run("click Test Spawn");
        await("[world] spawned minecraft:skeleton at 0 65 0");
        run("click Remove");
        await("| Configured: (no mobs)");
        // Once the tier has no mobs, it is dropped from the saved file.
        assertFalse(config(gameDir).contains("\"bits\": 100"), "a tier without mobs is not saved");
        run("click minecraft:skeleton");
        // Re-picking after Remove starts the count at 1. Save & Back returns to settings and saves
        // the tier.
        run("click Save & Back");
        await("[button] skeleton x1");
        assertTrue(config(gameDir).contains("\"minecraft:skeleton\": 1"));

        // Ctrl-clicks on the tier button in the settings screen change the count without opening
        // the picker.
        run("ctrl-click skeleton x1");
        await("[button] skeleton x2");
        run("ctrl-right-click skeleton x2");
        await("[button] skeleton x1");
        run("esc");
    }

    @Test
    @Order(7)
    void theControlsEditorAddsPicksClearsRemovesAndSavesBindings() throws Exception {
        openSettings();
        run("click Edit Controls");
        await("[button] Key: w");
        await("[button] JUMP");
        // A new binding starts by choosing an action, then a key. Clicking the key button and then
        // Clear resets it to "Select Key".
        run("click + Binding");
        await("[screen] Select Action");
        run("click SPRINT");
        await("[screen] Twitch Controls");
        run("click Select Key");
        await("[screen] Select Key");
        run("click Q");
        await("[button] Key: q");
        run("click Key: q");
        run("click Clear");
        await("[button] Select Key");
        run("click Select Key");
        run("click Q");
        // X removes the original w binding, so no "Key: w" remains.
        run("click X");
        assertEquals(0, GameHarness.count("Key: w"));
        run("click Save & Back");
        await("[screen] Twitch Plays Einstellungen");
        run("esc");

        // After saving, "q" triggers sprint, while "w" is no longer a command and goes to chat as
        // text.
        run("/mellemex enable");
        run("q");
        await("[input] key.sprint down", 1, 3000);
        run("w");
        await("[chat] <Player> w");
        run("/mellemex disable");
    }

    @Test
    @Order(8)
    void theGuideHasTenPagesAndClosesBackToTheSettings() throws Exception {
        openSettings();
        run("click Guide & Help");
        // On the first and last pages the Previous and Next buttons are inactive. Nine clicks on
        // Next go from page 1 to page 10.
        await("| Page 1 of 10");
        await("[button] Previous (inactive)");
        clickTimes("Next", 9);
        await("| Page 10 of 10");
        await("[button] Next (inactive)");
        run("click Previous");
        await("| Page 9 of 10");
        run("click Close");
        await("[screen] Twitch Plays Einstellungen");
        run("esc");
    }

    @Test
    @Order(9)
    void aNewTokenReplacesTheSavedOneAndClearClearsIt() throws Exception {
        openSettings();
        run("click Twitch OAuth Token");
        // Whether typed with or without the "oauth:" prefix, the token is stored with it. The
        // screen shows only its masked last four characters.
        run("type oauth:firsttokenabcd");
        run("click Save & Close");
        openSettings();
        await("| Saved: ***...abcd");
        run("click Twitch OAuth Token");
        run("type secondtokenwxyz");
        run("click Save & Close");
        openSettings();
        await("| Saved: ***...wxyz");
        assertEquals("oauth:secondtokenwxyz", MelleMexConfig.load().oauthToken);
        // Clear takes effect at once: the stored token is empty and the protected field is written
        // as an empty string.
        run("click Clear");
        await("| \u2714 Token cleared");
        await("| Saved: not set");
        run("esc");
        assertEquals("", MelleMexConfig.load().oauthToken);
        assertTrue(config(gameDir).contains("\"oauthTokenProtected\": \"\""));
    }

    @Test
    @Order(10)
    void theSelfTestButtonWaitsForTheRunAndShowsItsProgress() throws Exception {
        openSettings();
        run("click Self-Test");
        // The run continues after the click. While it runs, the progress text shows on screen and
        // the button is inactive. awaitOnScreen keeps sending "look" until the text appears.
        awaitOnScreen("Self-Test: Client: Player active", 2000);
        await("[button] Self-Test Running... (inactive)");
        // The result of the finished run stays on screen, and the button is back to plain
        // "Self-Test".
        awaitOnScreen("Last Self-Test: complete - ok:", 30_000);
        run("look");
        await("[button] Self-Test");
        assertEquals(0, GameHarness.count("Self-Test Running"));
        run("esc");
    }

    @Test
    @Order(11)
    void testConnectionWithoutAChannelFails() throws Exception {
        // The invalid name clears the stored channel, so the connection test fails before any
        // connect.
        run("/mellemex channel bad name!");
        openSettings();
        run("click Test Connection");
        await("| \u2717 Connection failed: channel is empty");
        run("esc");
    }

    @Test
    void spawnTextIsParsedCountedAndKeptToOneMob() {
        // Entries with no id, a zero count or a non-numeric count are ignored. Of the rest, zombie
        // 3 and sheep 2 give 2 mob types and 5 spawn units, and the summary drops the "minecraft:"
        // prefix.
        String raw = "minecraft:zombie=3, bad, =2, minecraft:pig=0,minecraft:cow=x , minecraft:sheep=2";
        assertEquals("zombie x3, sheep x2", MelleMexScreen.buildMobSummary(raw));
        assertEquals("(no mobs)", MelleMexScreen.buildMobSummary(" "));
        assertEquals(2, MelleMexScreen.countConfiguredMobTypes(raw));
        assertEquals(5, MelleMexScreen.countConfiguredSpawnUnits(raw));
        // The lookup trims the id and ignores case.
        assertEquals(2, MelleMexScreen.getConfiguredSpawnCount(raw, " MINECRAFT:SHEEP"));
        // The update keeps only the named mob: sheep 2 plus 1 becomes 3. A count is capped at 999,
        // and a result of zero or less leaves an empty string.
        assertEquals("minecraft:sheep=3", MelleMexScreen.updateSpawnCount(raw, "minecraft:sheep", 1));
        assertEquals("minecraft:pig=999", MelleMexScreen.updateSpawnCount("", "minecraft:pig", 5000));
        assertEquals("", MelleMexScreen.updateSpawnCount(raw, "minecraft:zombie", -3));
        // Actions are upper-cased with the "key:" prefix removed. Here the fourth action, jump, is
        // left out of the preview.
        assertEquals("LSHIFT + FORWARD + HOTBAR1", MelleMexScreen.formatActionPreview(" key:lshift  forward hotbar1 jump"));
    }
}
