/*
 * Applies a per-key-code cooldown to simulated input actions and keeps timed presses that later
 * tick() calls release. Each public try method checks its arguments first, then calls
 * tryConsumeRateLimit, and only then acts, so an INVALID or RATE_LIMITED result changes nothing.
 * Timed presses store a remaining tick count in one of two maps, one keyed by class_304 and one by
 * class_3675.class_306, and tick() counts both down and releases entries that reach zero. Presses,
 * clicks and tryRunAction all share one timestamp per key code, so they throttle each other. None
 * of the maps is synchronized.
 */
package com.mellemex.minecraft;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * Shared rate-limited keyboard simulation component.
 *
 * All simulated key presses should go through this class to enforce
 * a cooldown (200ms) per GLFW keycode.
 */
public final class KeySimulator {
	/**
	 * A second action on the same key code is refused until 200 ms have passed since the last
	 * accepted one.
	 */
	private static final long RATE_LIMIT_MS = 200L;

	public enum Result {
		EXECUTED,
		RATE_LIMITED,
		INVALID
	}

	/**
	 * Time of the last accepted action per key code; a code never used reads as Long.MIN_VALUE,
	 * the default set in the constructor.
	 */
	private final Int2LongOpenHashMap lastActionMsByGlfwKey = new Int2LongOpenHashMap();
	/**
	 * Identity maps compare by reference, so only the same object counts as the same entry.
	 */
	private final Map<class_304, Integer> remainingTicksByKey = new IdentityHashMap<>();
	private final Map<class_3675.class_306, Integer> remainingTicksByKeyCode = new IdentityHashMap<>();

	public KeySimulator() {
		// Marks a code as never used, a case that tryConsumeRateLimit and getRetryAfterMs check
		// before any subtraction.
		lastActionMsByGlfwKey.defaultReturnValue(Long.MIN_VALUE);
	}

	/**
	 * Simulates a momentary 1-tick key press/release pulse.
	 */
	public Result tryPressForOneTick(int glfwKeyCode, class_304 keyMapping) {
		return tryPressForTicks(glfwKeyCode, keyMapping, 1);
	}

	/**
	 * The arguments are checked before the rate limit, so an invalid call does not use up the
	 * key's cooldown; for example, ticks = 3 holds the press until the third later tick() call.
	 */
	public Result tryPressForTicks(int glfwKeyCode, class_304 keyMapping, int ticks) {
		if (keyMapping == null) {
			return Result.INVALID;
		}
		if (ticks <= 0) {
			return Result.INVALID;
		}
		if (!tryConsumeRateLimit(glfwKeyCode)) {
			return Result.RATE_LIMITED;
		}

		keyMapping.method_23481(true);
		// put replaces any count already held for this mapping, so a repeat press restarts the
		// countdown instead of adding to it.
		remainingTicksByKey.put(keyMapping, ticks);
		return Result.EXECUTED;
	}

	/**
	 * Looks up the key by its code through class_3675.class_307.field_1668.method_1447 and presses
	 * it with the static method_1416, with no mapping involved; it returns INVALID only for a
	 * non-positive tick count.
	 */
	public Result tryPressKeyForTicks(int glfwKeyCode, int ticks) {
		if (ticks <= 0) {
			return Result.INVALID;
		}
		if (!tryConsumeRateLimit(glfwKeyCode)) {
			return Result.RATE_LIMITED;
		}

		class_3675.class_306 key = class_3675.class_307.field_1668.method_1447(glfwKeyCode);
		class_304.method_1416(key, true);
		remainingTicksByKeyCode.put(key, ticks);
		return Result.EXECUTED;
	}

	/**
	 * Executes an arbitrary action under the same rate-limit guard.
	 */
	public Result tryRunAction(int glfwKeyCode, Runnable action) {
		if (action == null) {
			return Result.INVALID;
		}
		if (!tryConsumeRateLimit(glfwKeyCode)) {
			return Result.RATE_LIMITED;
		}
		// The timestamp was recorded before the action runs, so an action that throws still uses
		// up the cooldown.
		action.run();
		return Result.EXECUTED;
	}

	/**
	 * Convenience helper for keyMapping-based clicks.
	 */
	public Result tryClick(int glfwKeyCode, class_304 keyMapping) {
		if (keyMapping == null) {
			return Result.INVALID;
		}
		if (!tryConsumeRateLimit(glfwKeyCode)) {
			return Result.RATE_LIMITED;
		}
		// The click goes to the key currently bound to the mapping, not to glfwKeyCode, which only
		// picks the cooldown bucket.
		class_304.method_1420(getCurrentKey(keyMapping));
		return Result.EXECUTED;
	}

	public Result tryClickKey(int glfwKeyCode) {
		if (!tryConsumeRateLimit(glfwKeyCode)) {
			return Result.RATE_LIMITED;
		}
		class_304.method_1420(class_3675.class_307.field_1668.method_1447(glfwKeyCode));
		return Result.EXECUTED;
	}

	/**
	 * Records nothing. For example, if the last accepted action was 150 ms ago it returns 50, and
	 * it returns 0 once 200 ms have passed or for a code never used.
	 */
	public long getRetryAfterMs(int glfwKeyCode) {
		long now = System.currentTimeMillis();
		long last = lastActionMsByGlfwKey.get(glfwKeyCode);
		if (last == Long.MIN_VALUE) {
			return 0L;
		}
		long elapsed = now - last;
		long remaining = RATE_LIMIT_MS - elapsed;
		return Math.max(0L, remaining);
	}

	/**
	 * Each call removes one tick from every timed press; an entry pressed with ticks = 1 is
	 * released and removed on the first call. removeIf allows removing entries during the
	 * iteration.
	 */
	public void tick() {
		remainingTicksByKey.entrySet().removeIf(entry -> {
			int remaining = entry.getValue() - 1;
			if (remaining <= 0) {
				entry.getKey().method_23481(false);
				return true;
			}
			entry.setValue(remaining);
			return false;
		});

		remainingTicksByKeyCode.entrySet().removeIf(entry -> {
			int remaining = entry.getValue() - 1;
			if (remaining <= 0) {
				class_304.method_1416(entry.getKey(), false);
				return true;
			}
			entry.setValue(remaining);
			return false;
		});
	}

	/**
	 * The time is stored only when the action is accepted, so refused attempts do not push the
	 * window back: accepted at 1000, then 1150 is refused and 1200 is accepted, since 200 is not
	 * less than 200.
	 */
	private boolean tryConsumeRateLimit(int glfwKeyCode) {
		long now = System.currentTimeMillis();
		long last = lastActionMsByGlfwKey.get(glfwKeyCode);
		if (last == Long.MIN_VALUE) {
			lastActionMsByGlfwKey.put(glfwKeyCode, now);
			return true;
		}
		if (now - last < RATE_LIMIT_MS) {
			return false;
		}
		lastActionMsByGlfwKey.put(glfwKeyCode, now);
		return true;
	}

	private static class_3675.class_306 getCurrentKey(class_304 keyMapping) {
		try {
			// Reads the bound key's declared field (field_1655 at run time) directly; any reflective
			// failure or a value of another type falls back to method_1429().
			Field f = class_304.class.getDeclaredField("field_1655");
			f.setAccessible(true);
			Object v = f.get(keyMapping);
			if (v instanceof class_3675.class_306 k) {
				return k;
			}
		} catch (ReflectiveOperationException ignored) {
		}
		return keyMapping.method_1429();
	}

	/**
	 * Returns -1 for a null mapping or when no key is bound, otherwise method_1444() of the
	 * current key.
	 */
	public static int getCurrentGlfwKeyCode(class_304 keyMapping) {
		if (keyMapping == null) {
			return -1;
		}
		class_3675.class_306 key = getCurrentKey(keyMapping);
		return key == null ? -1 : key.method_1444();
	}
}
