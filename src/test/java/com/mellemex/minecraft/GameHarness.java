package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GameLauncher;

/** Starts the game with the mod as the launcher does, feeds it input lines and reads what it prints. */
final class GameHarness {
    record Line(long atMs, String text) {
    }

    private static final List<Line> LINES = new CopyOnWriteArrayList<>();
    private static volatile int mark;

    private GameHarness() {
    }

    /** Starts the game in gameDir; a non-null config is written to config/mellemex.json first. */
    static void start(Path gameDir, String config) throws Exception {
        System.setProperty("gameDir", gameDir.toString());
        if (config != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/mellemex.json"), config);
        }
        if (LINES.isEmpty()) {
            PrintStream original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    original.write(b);
                    if (b != '\n') {
                        bytes.write(b);
                        return;
                    }
                    LINES.add(new Line(System.currentTimeMillis(), bytes.toString(StandardCharsets.UTF_8)));
                    bytes.reset();
                }
            }, true, StandardCharsets.UTF_8));
        }
        GameLauncher.start();
    }

    /** Runs one input line and marks the output from there on. */
    static void run(String line) throws Exception {
        mark = LINES.size();
        GameLauncher.handle(line);
    }

    static List<Line> since() {
        List<Line> all = new ArrayList<>(LINES);
        return all.subList(mark, all.size());
    }

    static Line await(String text) throws InterruptedException {
        return await(text, 1, 10_000).get(0);
    }

    /** Waits until count lines after the mark contain text and returns them. */
    static List<Line> await(String text, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Line> found = since().stream().filter(l -> l.text().contains(text)).toList();
            if (found.size() >= count) {
                return found;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("expected " + count + " line(s) with \"" + text + "\", got " + found.size() + " in:\n"
                        + String.join("\n", since().stream().map(Line::text).toList()));
            }
            Thread.sleep(20);
        }
    }

    /** Looks at the screen until a string drawn on it contains text, as a player watches it. */
    static void awaitOnScreen(String text, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            run("look");
            if (since().stream().anyMatch(l -> l.text().startsWith("  | ") && l.text().contains(text))) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        fail("the screen never showed \"" + text + "\"");
    }

    /** Waits the time out and then checks that no line after the mark contains text. */
    static void assertNone(String text, long waitMs) throws InterruptedException {
        Thread.sleep(waitMs);
        assertTrue(since().stream().noneMatch(l -> l.text().contains(text)), "unexpected \"" + text + "\"");
    }

    static int count(String text) {
        return (int) since().stream().filter(l -> l.text().contains(text)).count();
    }

    static String config(Path gameDir) throws Exception {
        return Files.readString(gameDir.resolve("config/mellemex.json"));
    }
}
