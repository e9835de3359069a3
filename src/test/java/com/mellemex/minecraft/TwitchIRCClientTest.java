/*
 * Tests the IRC client against servers on this machine: an HTTP endpoint for token validation and
 * a one-connection IRC server on port 6667. The system properties set before any test point the
 * client at them. Each test sets the validation status and body in static fields before probing,
 * and the IRC server records everything the client sends.
 */
package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TwitchIRCClientTest {
    static HttpServer validate;
    static volatile int validateStatus;
    static volatile String validateBody;

    @BeforeAll
    static void pointTheClientAtThisMachine() throws Exception {
        // Port 0 lets the system pick a free port, and the validate URL is then built from the
        // actual port.
        validate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        validate.createContext("/validate", exchange -> {
            // Each request answers with whatever status and body the running test last set. An
            // empty body is sent as length -1, meaning no body.
            byte[] body = validateBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(validateStatus, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        validate.start();
        System.setProperty("mellemex.twitch.ircHost", "127.0.0.1");
        System.setProperty("mellemex.twitch.validateUrl", "http://127.0.0.1:" + validate.getAddress().getPort() + "/validate");
    }

    @AfterAll
    static void stop() {
        validate.stop(0);
    }

    /** A one-connection IRC server on 6667 that answers JOIN with the given lines and returns what the client sent. */
    static CompletableFuture<List<String>> serveOnce(String... lines) throws Exception {
        // The socket is bound before the future is returned, so the client can connect at once.
        // Only one such server can hold port 6667 at a time.
        ServerSocket server = new ServerSocket(6667, 1, InetAddress.getLoopbackAddress());
        return CompletableFuture.supplyAsync(() -> {
            try (server; Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                List<String> received = new ArrayList<>();
                // Everything before JOIN is recorded. The canned lines are then sent, one more
                // line from the client is read as the reply to them, and closing the socket ends
                // the session.
                for (String line; (line = in.readLine()) != null && !line.startsWith("JOIN"); ) {
                    received.add(line);
                }
                for (String line : lines) {
                    out.print(line + "\r\n");
                }
                out.flush();
                String reply = in.readLine();
                received.add(reply);
                return received;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void privmsgsAreParsedWithTheirBitsAndMalformedLinesAreSkipped() throws Exception {
        // These lines cover a welcome, non-numeric bits, a cheer of 250 whose text itself contains
        // " :", a line with no nick, a line with no message text, and a PING.
        CompletableFuture<List<String>> server = serveOnce(
                ":tmi.twitch.tv 001 justinfan12345 :Welcome, GLHF!",
                "@badge-info=;bits=abc :ann!ann@ann.tmi.twitch.tv PRIVMSG #chan :no cheer",
                "@flag;bits=250 :bob!bob@bob.tmi.twitch.tv PRIVMSG #chan :cheer250 hi :x",
                ":!x PRIVMSG #chan :no nick",
                ":cid!cid@cid PRIVMSG #chan",
                "PING :tmi.twitch.tv");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TwitchIRCClient client = new TwitchIRCClient();
        // An empty token makes the client log in with the anonymous nick and send no PASS line.
        client.connect("#Chan", "", new TwitchIRCClient.Listener() {
            public void onConnected(String channel) {
                events.add("connected " + channel);
            }

            public void onDisconnected(String reason) {
                events.add("disconnected " + reason);
            }

            public void onPrivmsg(String user, String channel, String message) {
                events.add("privmsg " + user + " " + channel + " " + message);
            }

            public void onCheer(String user, String channel, int bits, String message) {
                events.add("cheer " + user + " " + bits + " " + message);
            }
        });
        // The server finishes after reading the PONG, so by then every event has been queued.
        List<String> sent = server.get(10, TimeUnit.SECONDS);
        assertTrue(sent.contains("NICK justinfan12345") && sent.stream().noneMatch(l -> l.startsWith("PASS")));
        assertEquals("PONG :tmi.twitch.tv", sent.get(sent.size() - 1));
        // The channel is reported normalized to "#chan". Bits of "abc" give a plain message with
        // no cheer, while bits=250 gives the message followed by a cheer event.
        assertEquals("connected #chan", events.poll(5, TimeUnit.SECONDS));
        assertEquals("privmsg ann #chan no cheer", events.poll(5, TimeUnit.SECONDS));
        assertEquals("privmsg bob #chan cheer250 hi :x", events.poll(5, TimeUnit.SECONDS));
        assertEquals("cheer bob 250 cheer250 hi :x", events.poll(5, TimeUnit.SECONDS));
        // The two malformed lines produce no events, and the server closing the socket gives this
        // reason.
        assertEquals("disconnected Connection closed", events.poll(5, TimeUnit.SECONDS));
        assertTrue(!client.isConnected());
    }

    @Test
    void onlyAWelcomeLineMakesAProbeSucceed() throws Exception {
        // With no welcome line, the probe fails on its read timeout. Waiting on that server frees
        // port 6667 for the next one.
        CompletableFuture<List<String>> noWelcome = serveOnce(":tmi.twitch.tv NOTICE * :Login unsuccessful");
        assertEquals("Read timed out", TwitchIRCClient.probeConnection("chan", "").message());
        noWelcome.get(5, TimeUnit.SECONDS);
        serveOnce(":tmi.twitch.tv 001 justinfan12345 :Welcome, GLHF!");
        // A welcome line makes the probe succeed with the normalized channel and an empty message.
        assertEquals(new TwitchIRCClient.ProbeResult(true, "#chan", ""), TwitchIRCClient.probeConnection("#chan", ""));
        // No server is listening any more, so this failure comes from the name check alone.
        assertEquals("channel is empty", TwitchIRCClient.probeConnection("bad name!", "").message());
    }

    @Test
    void tokenCheckErrorsBecomeTheFailureReason() {
        // On a 401, the message field of the JSON body becomes the reason. A 500 with no body
        // gives a generic reason with the status code. A 200 whose login contains a space and '!'
        // is rejected as invalid.
        validateStatus = 401;
        validateBody = "{\"status\":401,\"message\":\"invalid access token\"}";
        assertEquals("invalid access token", TwitchIRCClient.probeConnection("chan", "oauth:tok").message());
        validateStatus = 500;
        validateBody = "";
        assertEquals("Token validation failed (HTTP 500)", TwitchIRCClient.probeConnection("chan", "oauth:tok").message());
        validateStatus = 200;
        validateBody = "{\"client_id\":\"x\",\"login\":\"Bad Login!\"}";
        assertEquals("OAuth token validation returned an invalid login", TwitchIRCClient.probeConnection("chan", "oauth:tok").message());
    }
}
