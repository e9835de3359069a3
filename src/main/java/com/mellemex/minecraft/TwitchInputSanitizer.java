/*
 * Normalizes user-entered channel names and OAuth tokens, returning "" for anything unusable so
 * that callers test for emptiness instead of catching errors.
 */
package com.mellemex.minecraft;

import java.util.Locale;
import java.util.regex.Pattern;

final class TwitchInputSanitizer {
	/**
	 * Between 1 and 25 characters, each a lowercase letter, digit or underscore.
	 */
	private static final Pattern CHANNEL_PATTERN = Pattern.compile("^[a-z0-9_]{1,25}$");

	private TwitchInputSanitizer() {
	}

	/**
	 * "  #MyChan " gives "mychan", while "my chan" or a 26-character name gives "".
	 */
	static String normalizeChannel(String channelInput) {
		if (channelInput == null) {
			return "";
		}
		String channel = channelInput.trim();
		if (channel.startsWith("#")) {
			channel = channel.substring(1);
		}
		channel = channel.trim().toLowerCase(Locale.ROOT);
		if (!CHANNEL_PATTERN.matcher(channel).matches()) {
			return "";
		}
		return channel;
	}

	/**
	 * "abc" and "oauth: abc" both give "oauth:abc"; any remaining colon, whitespace or control
	 * character gives "", so the token cannot break the PASS line into more lines.
	 */
	static String normalizeOauthToken(String token) {
		if (token == null) {
			return "";
		}
		String normalized = token.trim();
		if (normalized.isBlank()) {
			return "";
		}
		if (normalized.startsWith("oauth:")) {
			normalized = normalized.substring("oauth:".length());
		}
		normalized = normalized.trim();
		if (normalized.isBlank() || containsUnsafeIrcCharacters(normalized) || normalized.indexOf(':') >= 0) {
			return "";
		}
		return "oauth:" + normalized;
	}

	private static boolean containsUnsafeIrcCharacters(String value) {
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (Character.isWhitespace(ch) || Character.isISOControl(ch)) {
				return true;
			}
		}
		return false;
	}
}
