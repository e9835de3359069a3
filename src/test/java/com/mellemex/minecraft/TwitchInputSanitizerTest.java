package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TwitchInputSanitizerTest {
    @Test
    void channelsAreTrimmedLowercasedAndStrippedOfOneHash() {
        assertEquals("my_chan", TwitchInputSanitizer.normalizeChannel("  #My_Chan "));
        assertEquals("name", TwitchInputSanitizer.normalizeChannel("# name"));
        assertEquals("", TwitchInputSanitizer.normalizeChannel("##name"));
    }

    @Test
    void channelsOutsideTheRulesBecomeEmpty() {
        assertEquals("", TwitchInputSanitizer.normalizeChannel(null));
        assertEquals("", TwitchInputSanitizer.normalizeChannel("bad name!"));
        assertEquals("", TwitchInputSanitizer.normalizeChannel("a".repeat(26)));
        assertEquals("a".repeat(25), TwitchInputSanitizer.normalizeChannel("a".repeat(25)));
    }

    @Test
    void tokensGetOneOauthPrefix() {
        assertEquals("oauth:abc", TwitchInputSanitizer.normalizeOauthToken(" abc "));
        assertEquals("oauth:abc", TwitchInputSanitizer.normalizeOauthToken("oauth: abc"));
    }

    @Test
    void tokensThatWouldBreakTheIrcLineBecomeEmpty() {
        assertEquals("", TwitchInputSanitizer.normalizeOauthToken(null));
        assertEquals("", TwitchInputSanitizer.normalizeOauthToken("oauth:"));
        assertEquals("", TwitchInputSanitizer.normalizeOauthToken("ab cd"));
        assertEquals("", TwitchInputSanitizer.normalizeOauthToken("ab\u0007cd"));
        assertEquals("", TwitchInputSanitizer.normalizeOauthToken("oauth:oauth:x"));
    }
}
