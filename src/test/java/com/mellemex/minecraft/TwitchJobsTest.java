package com.mellemex.minecraft;

import static com.mellemex.minecraft.GameHarness.assertNone;
import static com.mellemex.minecraft.GameHarness.await;
import static com.mellemex.minecraft.GameHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.TwitchStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwitchJobsTest {
    @TempDir
    static Path gameDir;
    static TwitchStandIn twitch;

    static TwitchStandIn startTwitch() throws Exception {
        // Maps tokens to user names. A lookup of slow456 waits one second before answering, which
        // lets test 7 change the channel while that token is still being checked.
        Map<String, String> logins = new HashMap<>(Map.of("abc123", "streamer", "slow456", "slowpoke")) {
            @Override
            public String get(Object token) {
                if ("slow456".equals(token)) {
                    try {
                        Thread.sleep(1000); // a token check over a slow network
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return super.get(token);
            }
        };
        // The keystore path and port 6680 match the trustStore and validateUrl properties set
        // below.
        return new TwitchStandIn(logins, gameDir.resolve("twitch-standin.p12"), 6680);
    }

    @BeforeAll
    static void startTwitchAndGame() throws Exception {
        twitch = startTwitch();
        System.setProperty("mellemex.twitch.ircHost", "127.0.0.1");
        System.setProperty("mellemex.twitch.validateUrl", "http://127.0.0.1:6680/oauth2/validate");
        System.setProperty("javax.net.ssl.trustStore", gameDir.resolve("twitch-standin.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TwitchStandIn.KEYSTORE_PASSWORD);
        // Binds w to forward and d to right, and makes a 100-bit cheer spawn three zombies, the
        // count that test 4 awaits.
        GameHarness.start(gameDir, "{\"bitsEnabled\": true, \"controlBindings\": [{\"command\": \"w\", \"actions\": \"forward\"},"
                + " {\"command\": \"d\", \"actions\": \"right\"}], \"bitsTiers\": [{\"bits\": 100, \"spawns\": {\"minecraft:zombie\": 3}}]}");
    }

    @AfterAll
    static void stopTwitch() {
        twitch.close();
    }

    @BeforeEach
    void letKeysCoolDown() throws InterruptedException {
        // 250 ms is longer than the 200 ms gap between presses of one key that test 3 checks.
        Thread.sleep(250);
    }

    /** A viewer in the channel, as a raw IRC client. */
    static void viewerSays(String channel, String... messages) throws Exception {
        // A plain IRC connection with no TLS; the 300 ms sleep keeps the socket open long enough
        // for the lines to be read before it closes.
        try (Socket socket = new Socket("127.0.0.1", 6667)) {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            out.write("NICK viewer\r\nJOIN #" + channel + "\r\n");
            for (String message : messages) {
                out.write("PRIVMSG #" + channel + " :" + message + "\r\n");
            }
            out.flush();
            Thread.sleep(300);
        }
    }

    @Test
    @Order(1)
    void enablingConnectsToTheChannel() throws Exception {
        run("/mellemex channel mychan");
        run("/mellemex enable");
        await("Connecting to #mychan...");
        await("Connected to #mychan");
        run("/mellemex status");
        await("Status: Connected to #mychan");
    }

    @Test
    @Order(2)
    void viewerWordsPressKeysAndOtherChatPressesNothing() throws Exception {
        run("look");
        viewerSays("mychan", "w d");
        long forward = await("[input] key.forward down").atMs();
        // The right press must come after the forward one, in the order the words were typed.
        assertTrue(await("[input] key.right down", 1, 3000).get(0).atMs() > forward);

        run("look");
        // No word here is a bound command, and the w inside "now" must not count, so no key may go
        // down for 1.5 s.
        viewerSays("mychan", "go left now");
        assertNone(" down", 1500);
    }

    @Test
    @Order(3)
    void aBurstIsQueuedAndTheSameKeyWaits200Ms() throws Exception {
        run("look");
        viewerSays("mychan", "w", "w", "w");
        List<GameHarness.Line> presses = await("[input] key.forward down", 3, 3000);
        for (int i = 1; i < 3; i++) {
            assertTrue(presses.get(i).atMs() - presses.get(i - 1).atMs() >= 190, "presses 200 ms apart");
        }
    }

    @Test
    @Order(4)
    void aCheerSpawnsItsTierOnlyWhileBitsSpawnsAreOn() throws Exception {
        run("look");
        viewerSays("mychan", "cheer100 spawn");
        await("[world] spawned minecraft:zombie", 3, 5000);

        MelleMexMod.getInstance().getConfig().bitsEnabled = false;
        run("look");
        viewerSays("mychan", "cheer100 spawn");
        // With the flag off, the same cheer must spawn nothing for one second; the flag is then
        // set back for the later tests.
        assertNone("spawned", 1000);
        MelleMexMod.getInstance().getConfig().bitsEnabled = true;
    }

    @Test
    @Order(5)
    void selfTestPassesItsIrcStepAndTestConnectionSucceeds() throws Exception {
        run("/mellemex selftest run");
        await("Self-test OK | IRC: Live connected to #mychan");
        await("Self-test completed", 1, 20_000);

        run("/mellemex gui");
        run("click Test Connection");
        GameHarness.awaitOnScreen("\u2714 Connected to #mychan", 5000);
        run("esc");
    }

    @Test
    @Order(6)
    void aNewChannelMovesTheConnection() throws Exception {
        run("/mellemex channel other");
        await("Connected to #other");
        // The channel changes on the live connection, so no Disconnected line may show within 500
        // ms.
        assertNone("Disconnected", 500);
        run("/mellemex status");
        await("Status: Connected to #other");
    }

    @Test
    @Order(7)
    void aTokenFromTheScreenIsCheckedAndUsedOverTls() throws Exception {
        run("/mellemex gui");
        run("click Twitch OAuth Token");
        run("type oauth:abc123");
        run("click Save & Close");
        await("[twitch] streamer joined #other over TLS");
        await("Connected to #other");

        run("/mellemex gui");
        run("click Twitch OAuth Token");
        run("type oauth:slow456");
        run("click Save & Close");
        // Changed right after saving, while the slow token is still being checked for one second;
        // the extra 500 ms wait then gives a second join time to show, and exactly one join must
        // appear.
        run("/mellemex channel late");
        await("Connected to #late", 1, 8000);
        Thread.sleep(500);
        assertEquals(1, GameHarness.count("slowpoke joined #late"));
        run("/mellemex channel other");
        await("Connected to #other", 1, 8000);

        run("/mellemex gui");
        run("click Twitch OAuth Token");
        run("type wrongtoken");
        run("click Save & Close");
        await("Disconnected: invalid access token");

        run("/mellemex gui");
        run("click Clear");
        // With no token, the mod joins as an anonymous justinfan user.
        await("[twitch] justinfan12345 joined #other");
        run("esc");
    }

    @Test
    @Order(8)
    void aDroppedConnectionReconnectsWithGrowingDelays() throws Exception {
        run("/mellemex debug on");
        twitch.close();
        await("Disconnected: ");
        await("irc_reconnect_scheduled attempt=1 delayMs=2000");
        await("irc_reconnect_scheduled attempt=2 delayMs=5000", 1, 5000);
        twitch = startTwitch();
        await("Connected to #other", 1, 8000);
        run("/mellemex debug off");
    }

    @Test
    @Order(9)
    void disablingDisconnectsForGood() throws Exception {
        run("/mellemex disable");
        run("/mellemex status");
        await("Status: Disconnected");
        twitch.close();
        run("/mellemex gui");
        run("click Test Connection");
        GameHarness.awaitOnScreen("\u2717 Connection failed: ", 5000);
        run("esc");
        assertNone("Connecting", 3000);
        assertEquals(0, GameHarness.count("Connected to"));
        twitch = startTwitch();
    }
}
