/*
 * Tests KeySimulator directly with no running game: a per-key 200 ms rate limit shared by every
 * kind of action, timed key holds advanced by tick(), and reading a key's current code from a
 * class_304 mapping.
 */
package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.junit.jupiter.api.Test;

class KeySimulatorTest {
    private final KeySimulator keys = new KeySimulator();
    private final class_304 forward = new class_304("key.test.forward", 87);

    @Test
    void aKeyIsRateLimitedFor200MsAcrossEveryKindOfAction() throws InterruptedException {
        // After the press of key 87, a click or a custom action on the same key code is refused.
        // Key 65 has its own limit and still runs.
        assertEquals(KeySimulator.Result.EXECUTED, keys.tryPressForTicks(87, forward, 5));
        assertEquals(KeySimulator.Result.RATE_LIMITED, keys.tryClick(87, forward));
        assertEquals(KeySimulator.Result.RATE_LIMITED, keys.tryRunAction(87, () -> { }));
        assertTrue(keys.getRetryAfterMs(87) > 0);
        assertEquals(KeySimulator.Result.EXECUTED, keys.tryClickKey(65));
        // 210 ms is just past the 200 ms window, after which the retry time drops to 0.
        Thread.sleep(210);
        assertEquals(0, keys.getRetryAfterMs(87));
        assertEquals(KeySimulator.Result.EXECUTED, keys.tryClick(87, forward));
    }

    @Test
    void invalidCallsStartNoCooldown() {
        // A null key, zero ticks and a null action are each rejected without starting the
        // cooldown, so a press right after still executes.
        assertEquals(KeySimulator.Result.INVALID, keys.tryPressForTicks(87, null, 5));
        assertEquals(KeySimulator.Result.INVALID, keys.tryPressForTicks(87, forward, 0));
        assertEquals(KeySimulator.Result.INVALID, keys.tryRunAction(87, null));
        assertEquals(0, keys.getRetryAfterMs(87));
        assertEquals(KeySimulator.Result.EXECUTED, keys.tryPressForOneTick(87, forward));
    }

    @Test
    void aPressForNTicksEndsOnTheNthTickAndAnotherPressRestartsIt() throws InterruptedException {
        // A 3-tick press is still down after two ticks and released on the third.
        keys.tryPressForTicks(87, forward, 3);
        keys.tick();
        keys.tick();
        assertTrue(forward.isPressed());
        keys.tick();
        assertFalse(forward.isPressed());

        Thread.sleep(210);
        // A new 1-tick press replaces the running 3-tick one rather than adding to it. After one
        // more tick the key is up, with two ticks of the older press unused. The sleeps get past
        // the rate limit between presses.
        keys.tryPressForTicks(87, forward, 3);
        keys.tick();
        Thread.sleep(210);
        keys.tryPressForTicks(87, forward, 1);
        keys.tick();
        assertFalse(forward.isPressed());
    }

    @Test
    void theCurrentKeyIsReadFromTheMapping() {
        // A null mapping gives -1. After method_1422 is called with code 265, the method reports
        // 265, so it reads the mapping's current state rather than the code given to the
        // constructor.
        assertEquals(87, KeySimulator.getCurrentGlfwKeyCode(forward));
        assertEquals(-1, KeySimulator.getCurrentGlfwKeyCode(null));
        forward.method_1422(class_3675.class_307.field_1668.method_1447(265));
        assertEquals(265, KeySimulator.getCurrentGlfwKeyCode(forward));
    }
}
