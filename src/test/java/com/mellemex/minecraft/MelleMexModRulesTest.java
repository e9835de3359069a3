/*
 * Tests MelleMexMod's static rule helpers on hand-built tiers and bindings: choosing the cheer
 * tier and mob for the self-test, choosing its commands, deduplicating actions by key, and
 * summarizing spawns.
 */
package com.mellemex.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MelleMexModRulesTest {
    /**
     * Builds a tier directly, so tests can include zero bits or empty spawn maps that loading
     * would not keep.
     */
    private static MelleMexConfig.BitsTier tier(int bits, Map<String, Integer> spawns) {
        MelleMexConfig.BitsTier tier = new MelleMexConfig.BitsTier();
        tier.bits = bits;
        tier.spawns = spawns;
        return tier;
    }

    @Test
    void theSelfTestCheersTheCheapestTierWithSpawns() {
        // The zero-bit tier, the tier with no spawns and the null entry are all skipped. Of the
        // rest, 100 bits beats 500, so the cheapest wins regardless of list position.
        MelleMexConfig.BitsTier cheapest = tier(100, Map.of("minecraft:pig", 1));
        List<MelleMexConfig.BitsTier> tiers = new ArrayList<>(Arrays.asList(
                tier(0, Map.of("minecraft:cow", 1)), tier(50, Map.of()), null, tier(500, Map.of("minecraft:cow", 1)), cheapest));
        assertEquals(cheapest, MelleMexMod.pickSelfTestCheerTier(tiers));
        // With no tier holding both bits and spawns, the result is null.
        assertNull(MelleMexMod.pickSelfTestCheerTier(List.of(tier(50, Map.of()))));
    }

    @Test
    void theSelfTestSpawnsTheFirstSummonableMobOfThatTier() {
        // minecraft:player is passed over as not summonable, so sheep, the next entry in insertion
        // order, is picked. When the tier has only a player, the fallback is minecraft:zombie.
        Map<String, Integer> spawns = new LinkedHashMap<>();
        spawns.put("minecraft:player", 1);
        spawns.put("minecraft:sheep", 1);
        assertEquals("minecraft:sheep", MelleMexMod.pickSelfTestSpawnEntityId(List.of(tier(100, spawns), tier(200, Map.of("minecraft:cow", 1)))));
        assertEquals("minecraft:zombie", MelleMexMod.pickSelfTestSpawnEntityId(List.of(tier(100, Map.of("minecraft:player", 1)))));
    }

    @Test
    void selfTestCommandsAreDistinctNormalizedAndInConfigOrder() {
        // " W " is trimmed and lowercased, the blank command is dropped, and the second "w" is
        // dropped as a duplicate, so config order decides which binding stays.
        assertEquals(List.of("w", "space"), MelleMexMod.pickSelfTestCommands(List.of(
                MelleMexConfig.ControlBinding.of(" W ", "forward"), MelleMexConfig.ControlBinding.of("", "jump"),
                MelleMexConfig.ControlBinding.of("space", "jump"), MelleMexConfig.ControlBinding.of("w", "back"))));
    }

    @Test
    void actionsOfOneKeyAreDedupedWhateverTheirSpelling() {
        // "forward" and "key:w" count as one key, as do "hotbar1" and "KEY:1" despite the case.
        // The first spelling of each is kept.
        assertEquals(List.of("forward", "hotbar1", "key:q"),
                MelleMexMod.dedupeActionIds(List.of("forward", "key:w", "hotbar1", "KEY:1", "key:q")));
        // An unknown key name is not mapped to a key, so it gets a literal-prefixed rate limit key
        // of its own.
        assertEquals("literal:key:nope", MelleMexMod.canonicalActionRateLimitKey("key:nope"));
    }

    @Test
    void spawnSummariesListAtMostTwoMobs() {
        Map<String, Integer> spawns = new LinkedHashMap<>();
        spawns.put("minecraft:creeper", 1);
        spawns.put("minecraft:zombie", 6);
        spawns.put("minecraft:pig", 2);
        // Only the first two entries in map order are listed, so the pig is left out.
        assertEquals("minecraft:creeper x1, minecraft:zombie x6", MelleMexMod.summarizeSpawns(spawns));
    }
}
