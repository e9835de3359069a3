/*
 * Drives one running game through chat commands and plain chat lines, checking both the printed
 * output and the saved config file. The tests run in @Order sequence because state carries over
 * between them. The channel cleared in test 2 is still empty for the self-test in test 11, and
 * test 10 relies on test 5 having enabled the mod. Each input goes through GameHarness.run, which
 * moves the output mark, so await, assertNone and count only look at lines printed after the
 * latest input.
 */
package com.mellemex.minecraft;

import static com.mellemex.minecraft.GameHarness.assertNone;
import static com.mellemex.minecraft.GameHarness.await;
import static com.mellemex.minecraft.GameHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startGame() throws Exception {
        // Bit spawns are on from the first start, so the cheer tests spawn mobs without toggling
        // anything first.
        GameHarness.start(gameDir, "{\"bitsEnabled\": true}");
    }

    @BeforeEach
    void letKeysCoolDown() throws InterruptedException {
        // A key stays rate-limited for 200 ms after any action (see KeySimulatorTest). The 250 ms
        // pause stops a key used at the end of one test from refusing the first press of the next.
        Thread.sleep(250);
    }

    @Test
    @Order(1)
    void statusOfAFreshConfig() throws Exception {
        run("/mellemex status");
        await("Channel: (none)");
        await("Enabled: false");
        await("Status: Disconnected");
    }

    @Test
    @Order(2)
    void channelIsStoredNormalizedAndABadNameStoresNothing() throws Exception {
        // The reply echoes the name as typed, while the file holds it lowercased and without the
        // '#'.
        run("/mellemex channel #My_Chan");
        await("Channel set to #My_Chan");
        assertTrue(GameHarness.config(gameDir).contains("\"channel\": \"my_chan\""));
        // A name with a space and '!' is rejected by clearing the stored channel to an empty
        // string, not by keeping the previous my_chan.
        run("/mellemex channel bad name!");
        assertTrue(GameHarness.config(gameDir).contains("\"channel\": \"\""));
    }

    @Test
    @Order(3)
    void enableAndDisableAreSavedAndShownByStatus() throws Exception {
        run("/mellemex enable");
        assertTrue(GameHarness.config(gameDir).contains("\"enabled\": true"));
        run("/mellemex status");
        await("Enabled: true");
        run("/mellemex disable");
        assertTrue(GameHarness.config(gameDir).contains("\"enabled\": false"));
        run("/mellemex status");
        await("Enabled: false");
    }

    @Test
    @Order(4)
    void debugEchoesEventsInChatWhileOn() throws Exception {
        run("/mellemex debug on");
        // selftest privmsg injects a chat message from user "selftest", which the debug echo
        // reports as event selftest_privmsg.
        run("/mellemex selftest privmsg hello");
        await("dbg event=selftest_privmsg user=selftest message=hello");
        run("/mellemex debug off");
        run("/mellemex selftest privmsg hello");
        assertNone("dbg event=", 500);
    }

    @Test
    @Order(5)
    void privmsgHoldsForwardThenJumpsThenClicksHotbar() throws Exception {
        run("/mellemex enable");
        // "w space 3" is three commands: hold forward, jump, select hotbar slot 3.
        run("/mellemex selftest privmsg w space 3");
        long down = await("[input] key.forward down").atMs();
        long up = await("[input] key.forward up").atMs();
        long jump = await("[input] key.jump down").atMs();
        long hotbar = await("[input] key.hotbar.3 clicked").atMs();
        // 20 ticks at 20 ticks per second is 1000 ms, and the 900 to 2000 ms window allows for
        // scheduling delay. The jump is likewise no earlier than 900 ms after forward went down,
        // so the words run one after another.
        assertTrue(up - down >= 900 && up - down < 2000, "forward is held 20 ticks");
        assertTrue(jump - down >= 900 && hotbar > jump);

        // A message whose first word is not a command produces no input at all, even though the
        // later "w" is one.
        run("/mellemex selftest privmsg hello w");
        assertNone("[input]", 1500);
    }

    @Test
    @Order(6)
    void onlyTheFirstThreeWordsOfAMessageCount() throws Exception {
        // The double space does not count as a word, so the first three words are w, a and s. That
        // gives a key.back press, while d (key.right) never fires.
        run("/mellemex selftest privmsg w  a s d");
        await("[input] key.back down", 1, 5000);
        assertNone("[input] key.right", 1300);
    }

    @Test
    @Order(7)
    void cheersSpawnTheHighestTierTheyReach() throws Exception {
        run("/mellemex selftest cheer 250");
        // A cheer of 250 yields four skeletons. Each one must lie within 6 blocks of the origin on
        // x and z and at height 65, which matches the default spawn radius of 6.
        List<GameHarness.Line> skeletons = await("[world] spawned minecraft:skeleton at", 4, 5000);
        for (GameHarness.Line line : skeletons) {
            // Takes the text after " at " and splits it into the x, y and z fields.
            String[] xyz = line.text().substring(line.text().indexOf(" at ") + 4).split(" ");
            assertTrue(Math.abs(Integer.parseInt(xyz[0])) <= 6 && xyz[1].equals("65") && Math.abs(Integer.parseInt(xyz[2])) <= 6);
        }
        Thread.sleep(300);
        // The extra 300 ms lets any late spawn show up, so exactly 4 proves no lower tier was
        // added on top.
        assertEquals(4, GameHarness.count("spawned"));

        // 600 reaches a higher tier of 1 creeper and 6 zombies, and no skeletons appear, so only
        // the highest tier reached spawns.
        run("/mellemex selftest cheer 600 hi");
        await("[world] spawned minecraft:creeper", 1, 5000);
        await("[world] spawned minecraft:zombie", 6, 5000);
        assertNone("skeleton", 300);

        // 99 bits is below every tier, so nothing spawns.
        run("/mellemex selftest cheer 99");
        assertNone("spawned", 500);
    }

    @Test
    @Order(8)
    void aCheerOfZeroIsRefusedByTheParser() throws Exception {
        // The command argument has a minimum of 1, so 0 is refused with the parser's message
        // before any cheer is simulated.
        run("/mellemex selftest cheer 0");
        await("Integer must not be less than 1");
        assertNone("Simulated CHEER", 200);
    }

    @Test
    @Order(9)
    void withBitsSpawnsOffNothingSpawns() throws Exception {
        // The flag is flipped in memory rather than by command and set back at the end, so later
        // tests see bits enabled again.
        MelleMexMod.getInstance().getConfig().bitsEnabled = false;
        run("/mellemex selftest cheer 250");
        await("Simulated CHEER: 250 bits");
        assertNone("spawned", 500);
        MelleMexMod.getInstance().getConfig().bitsEnabled = true;
    }

    @Test
    @Order(10)
    void chatControlsKeysWhileEnabled() throws Exception {
        // The mod is still enabled from test 5. "w" presses forward and "a" presses left after it,
        // and the line is kept out of chat.
        run("w a");
        long forward = await("[input] key.forward down").atMs();
        long left = await("[input] key.left down", 1, 3000).get(0).atMs();
        assertTrue(left > forward);
        assertEquals(0, GameHarness.count("<Player> w a"));

        // A line that is not a control command passes through to chat.
        run("hello world");
        await("[chat] <Player> hello world");

        run("/mellemex disable");
        // Once disabled, a command word prints a hint and is still kept out of chat.
        run("w");
        await("Disabled. Use /mellemex enable");
        assertNone("<Player> w", 100);
    }

    @Test
    @Order(11)
    void selfTestReportsEveryStepAndCompletes() throws Exception {
        run("/mellemex selftest run");
        // The run may take up to 60 s. Once the completion line is there, the per-step lines are
        // already printed, which is why the later awaits only allow 100 ms.
        await("Self-test completed: complete - ok:", 1, 60_000);
        await("Self-test OK | Client");
        // The channel has been empty since test 2, so the IRC step reports that instead of
        // connecting.
        await("| IRC: channel is empty");
        await("Self-test ERROR | Chat Parsing: Message ignored");
        // 16 control steps and 3 cheer steps match the 16 default bindings and 3 default tiers
        // filled in because the starting config names neither.
        await("| Control ", 16, 100);
        await("| Cheer (", 3, 100);
    }
}
