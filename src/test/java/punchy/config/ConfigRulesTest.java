/*
 * Tests how PunchyConfig loads its file and matches blacklist entries. A missing file or broken
 * JSON must give the defaults, compared as the Gson JSON of a fresh Data. Blacklist entries match
 * as a bare namespace, an exact id, or an id with * and ? wildcards, and near misses must not
 * match. Defaults are saved back after each test.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class ConfigRulesTest extends GameHarness {
    private static final Gson GSON = new Gson();

    @AfterEach
    void restoreConfig() {
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void loadOfAMissingOrBrokenFileGivesTheDefaults() throws IOException {
        Path file = gameDir.resolve("config/punchy/punchy.json");
        // The defaults as Gson JSON, so the comparisons below check every field of the loaded data
        // at once.
        String defaults = GSON.toJson(new PunchyConfig.Data());

        // Live values are made non-default before each load, so a load that kept them instead of
        // falling back would fail.
        nonDefaultLive();
        Files.delete(file);
        PunchyConfig.load();
        assertEquals(defaults, GSON.toJson(PunchyConfig.snapshot()));

        // A truncated document, a JSON array instead of an object, and an object whose blacklist
        // is null.
        for (String broken : List.of("{ \"enableMod\": fal", "[1, 2]", "{\"itemBlacklist\": null}")) {
            nonDefaultLive();
            Files.writeString(file, broken);
            PunchyConfig.load();
            assertEquals(defaults, GSON.toJson(PunchyConfig.snapshot()), broken);
            // Even the null-blacklist case must leave a usable, empty blacklist, so stone is not
            // matched.
            assertFalse(PunchyConfig.isItemBlacklisted(new ItemStack(Items.STONE)), broken);
        }
    }

    @Test
    void blacklistPatterns() {
        // A bare namespace matches every item of that namespace.
        blacklist("minecraft");
        assertTrue(blacklisted(Items.STONE));
        assertTrue(blacklisted(Items.DIAMOND_SWORD));

        blacklist("minecraft:diamond_*");
        assertTrue(blacklisted(Items.DIAMOND_SWORD));
        assertTrue(blacklisted(Items.DIAMOND_PICKAXE));
        // diamond_* needs the underscore, so the plain diamond item does not match.
        assertFalse(blacklisted(Items.DIAMOND));
        assertFalse(blacklisted(Items.IRON_SWORD));

        blacklist("minecraft:*_sword");
        assertTrue(blacklisted(Items.WOODEN_SWORD));
        assertFalse(blacklisted(Items.WOODEN_AXE));

        // ? stands for exactly one character: ?ron_axe matches iron_axe, while ?_hoe would need a
        // one-letter material before _hoe.
        blacklist("minecraft:?ron_axe", "minecraft:?_hoe");
        assertTrue(blacklisted(Items.IRON_AXE));
        assertFalse(blacklisted(Items.IRON_HOE));
        assertFalse(blacklisted(Items.IRON_PICKAXE));

        blacklist("minecraft:stone");
        assertTrue(blacklisted(Items.STONE));
        assertFalse(blacklisted(Items.STICK));

        // None of these match: an unknown namespace, an id needing one more character after
        // diamond_sword_, and a partial path without a wildcard, which is no prefix match. These
        // falses also rely on each call's entries not adding to those of earlier calls, since
        // diamond_* would still match the sword.
        blacklist("othermod", "other:*", "minecraft:diamond_sword_?", "minecraft:dia");
        assertFalse(blacklisted(Items.DIAMOND_SWORD));
        assertFalse(blacklisted(Items.DIAMOND));
        // The empty stack is not blacklisted even by these entries.
        assertFalse(PunchyConfig.isItemBlacklisted(ItemStack.EMPTY));
    }

    private static void nonDefaultLive() {
        config(data -> {
            data.enableMod = false;
            data.animationSpeed = 2.0f;
            data.itemBlacklist.add("minecraft:stone");
        });
    }

    private static void blacklist(String... entries) {
        config(data -> data.itemBlacklist.addAll(List.of(entries)));
    }

    private static boolean blacklisted(Item item) {
        return PunchyConfig.isItemBlacklisted(new ItemStack(item));
    }
}
