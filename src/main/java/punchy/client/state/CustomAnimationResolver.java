/*
 * Chooses the custom animation entry that applies to a held item for one animation type, then
 * reads clip names and flags from it. findEntries tries three sources in turn: the item's own
 * entries, the entries of its tool kind, then the defaults. Each source is filtered by type and by
 * context checks on the item, water, targeted block, nearby blocks, weather, time of day and
 * biome. Once an entry is chosen, callers read its names, loop speed and skip flags, and
 * resolveNamedOrTypeFallback turns a name into a clip through PunchyAnimationManager. Type strings
 * on both sides go through normalizeType, so differently spelled types compare equal.
 */
package punchy.client.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Finds the custom animation entries of a held item and resolves their clip names.
 */
public final class CustomAnimationResolver {
    /**
     * Folds the level's day time into 0..23999 and is the open upper bound of a time range.
     */
    private static final long TICKS_PER_DAY = 24000L;

    private CustomAnimationResolver() {}

    /**
     * usedTypeFallback is set when the clip came from the type's clip aliases rather than from the
     * entry's own name.
     */
    public record ClipLookup(AnimationClip clip, String resolvedName, boolean usedTypeFallback) {}

    /**
     * The first entry of findEntries in source order, or null when no source has a matching entry.
     */
    public static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String type) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = findEntries(stack, type);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Item-specific entries win over the item's kind, and the kind over the defaults: the first
     * source with an entry of the type whose context matches gives the whole list. Never null.
     */
    public static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String type) {
        // This early empty list is immutable, unlike the lists that collectMatching builds.
        if (stack == null || type == null || type.isBlank()) {
            return List.of();
        }
        // Normalised once here so that each entry's type is compared in the same form.
        String key = normalizeType(type);
        Minecraft client = Minecraft.getInstance();
        List<PunchyTuningConfig.CustomAnimationEntry> found =
            collectMatching(ToolTuning.getSpecificCustomAnimation(stack), key, stack, client);
        // A source also counts as empty when it has entries of the type but every one fails its
        // context, so the search falls through to the next source.
        if (found.isEmpty()) {
            VanillaFirstPersonItemLayer.ToolKind kind =
                ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            // With no resolvable kind, the kind step is skipped and only the defaults remain.
            if (kind != null) {
                found = collectMatching(ToolTuning.getGroupAnimation(kind), key, stack, client);
            }
        }
        if (found.isEmpty()) {
            found = collectMatching(ToolTuning.getDefaultAnimations(), key, stack, client);
        }
        return found;
    }

    /**
     * Better Combat entries carry no context, so the first entry of the type wins, item-specific
     * before kind.
     */
    public static PunchyTuningConfig.BetterCombatEntry findBetterCombatEntry(ItemStack stack, String type) {
        // Returns null rather than an empty result for a missing stack or a blank type.
        if (stack == null || type == null || type.isBlank()) {
            return null;
        }
        String key = normalizeType(type);
        // There is no defaults source here and no context filtering.
        PunchyTuningConfig.BetterCombatEntry entry = firstOfType(ToolTuning.getSpecificBetterCombat(stack), key);
        if (entry != null) {
            return entry;
        }
        VanillaFirstPersonItemLayer.ToolKind kind =
            ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return kind == null ? null : firstOfType(ToolTuning.getGroupBetterCombat(kind), key);
    }

    /**
     * The entry's own name is tried first; when it is missing or resolves no clip, the type's
     * clip aliases are tried. A null entry goes straight to the aliases.
     */
    public static ClipLookup resolveNamedOrTypeFallback(ItemStack stack, String type,
            PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client, InteractionHand hand) {
        // One preferred option, taken from the stack and entry, serves both the named attempt and
        // the type fallback.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        String name = resolveSingleName(entry);
        if (name != null) {
            AnimationClip clip = PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOption);
            if (clip != null) {
                return new ClipLookup(clip, name, false);
            }
        }
        AnimationClip fallback = PunchyAnimationManager.resolveTypeFallbackClip(type, client, hand, preferredOption);
        if (fallback == null) {
            // With neither a name nor a fallback, the result holds a null clip and
            // usedTypeFallback is false, so callers must check the clip itself.
            return new ClipLookup(null, null, false);
        }
        // The resolved name is the fallback clip's own name, not the type string.
        return new ClipLookup(fallback, fallback.getName(), true);
    }

    /**
     * "name" wins over "animation".
     */
    public static String resolveSingleName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        // A blank name counts as missing; for example, name "  " with animation "jab" gives "jab".
        String name = clean(entry.name);
        return name != null ? name : clean(entry.animation);
    }

    /**
     * This and the next three getters return the trimmed field, or null when the entry is null or
     * the field is blank.
     */
    public static String resolveStartName(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry == null ? null : clean(entry.start);
    }

    public static String resolveLoopingName(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry == null ? null : clean(entry.looping);
    }

    public static String resolveEndName(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry == null ? null : clean(entry.end);
    }

    public static String resolveCriticalName(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry == null ? null : clean(entry.critical_hit);
    }

    /**
     * var_1..var_3 in order, blanks dropped; an entry with none of them but a single name gives
     * that name alone.
     */
    public static List<String> resolveComboNames(PunchyTuningConfig.CustomAnimationEntry entry) {
        // Always a new mutable list, empty for a null entry.
        List<String> names = new ArrayList<>();
        if (entry == null) {
            return names;
        }
        addName(names, entry.var_1);
        addName(names, entry.var_2);
        addName(names, entry.var_3);
        // The single name is used only when all three var fields are blank; var_2 "b" alone gives
        // ["b"].
        if (names.isEmpty()) {
            addName(names, resolveSingleName(entry));
        }
        return names;
    }

    /**
     * attack_1..attack_6 in order with blanks dropped and no single-name fallback, so with only
     * attack_1 and attack_3 set, attack_3 sits at index 1.
     */
    public static List<String> resolveBetterCombatComboNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> names = new ArrayList<>();
        if (entry == null) {
            return names;
        }
        addName(names, entry.attack_1);
        addName(names, entry.attack_2);
        addName(names, entry.attack_3);
        addName(names, entry.attack_4);
        addName(names, entry.attack_5);
        addName(names, entry.attack_6);
        return names;
    }

    /**
     * A null entry restores the pose handler's default loop speed.
     */
    public static void applyLoopSpeed(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            PunchyAnimationManager.POSE_HANDLER.resetLoopSpeedParams();
            return;
        }
        // Both fields are passed as stored.
        PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
    }

    public static boolean shouldSkipBlendIn(PunchyTuningConfig.CustomAnimationEntry entry) {
        // This and the three checks below read a null field as false.
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    public static boolean shouldSkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    public static boolean shouldSkipHandEquip(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    public static boolean shouldStopImmediately(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    /**
     * Keeps the source's order; null entries and entries of other types are skipped before any
     * context check.
     */
    private static List<PunchyTuningConfig.CustomAnimationEntry> collectMatching(
            List<PunchyTuningConfig.CustomAnimationEntry> entries, String key, ItemStack stack, Minecraft client) {
        List<PunchyTuningConfig.CustomAnimationEntry> out = new ArrayList<>();
        if (entries == null) {
            return out;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || !key.equals(normalizeType(entry.type))) {
                continue;
            }
            if (matchesContext(entry, stack, client)) {
                out.add(entry);
            }
        }
        return out;
    }

    private static PunchyTuningConfig.BetterCombatEntry firstOfType(
            List<PunchyTuningConfig.BetterCombatEntry> entries, String key) {
        // Returns the first non-null entry whose normalised type equals the key, or null.
        if (entries == null) {
            return null;
        }
        for (PunchyTuningConfig.BetterCombatEntry entry : entries) {
            if (entry != null && key.equals(normalizeType(entry.type))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Every context field that is set must hold; unset fields do not restrict. Without a player or
     * level, an entry with any situation field never matches.
     */
    private static boolean matchesContext(PunchyTuningConfig.CustomAnimationEntry entry, ItemStack stack,
            Minecraft client) {
        // An empty item list restricts nothing, just as a null one does.
        if (entry.items != null && !entry.items.isEmpty()
                && !PunchyTuningConfig.matchesItemList(stack, entry.items)) {
            return false;
        }
        boolean needsWorld = entry.in_water != null
            || entry.inside_water != null
            || entry.blockState != null
            || entry.block_detection != null
            || entry.weather_detection != null
            || entry.time_detection != null
            || entry.biome_detection != null;
        // Entries that restrict only by item match without a player or level.
        if (!needsWorld) {
            return true;
        }
        Player player = client == null ? null : client.player;
        Level level = player == null ? null : player.level();
        if (level == null) {
            return false;
        }
        // in_water is tested against isInWater and inside_water against isUnderWater; for example,
        // in_water false fails while the player stands in water.
        if (entry.in_water != null && player.isInWater() != entry.in_water) {
            return false;
        }
        if (entry.inside_water != null && player.isUnderWater() != entry.inside_water) {
            return false;
        }
        // The checks run in order and the first one that fails ends the test.
        if (entry.blockState != null && !matchesTargetBlock(entry.blockState, client, level)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlockDetection(entry.block_detection, player, level)) {
            return false;
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, level)) {
            return false;
        }
        return entry.biome_detection == null || matchesBiomeDetection(entry.biome_detection, player, level);
    }

    /**
     * blockState names the block under the crosshair: "block", "name" or "id" hold one block id,
     * "blocks" a list. Other keys are not read.
     */
    private static boolean matchesTargetBlock(JsonObject blockState, Minecraft client, Level level) {
        HitResult hit = client.hitResult;
        // Only a block hit qualifies; a miss or an entity hit fails the entry.
        if (hit == null || hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            return false;
        }
        // Ids from all four keys are pooled;
        // {"block":"minecraft:stone","blocks":["minecraft:dirt"]} gives two ids.
        List<String> ids = new ArrayList<>();
        addJsonIds(ids, blockState.get("block"));
        addJsonIds(ids, blockState.get("name"));
        addJsonIds(ids, blockState.get("id"));
        addJsonIds(ids, blockState.get("blocks"));
        // No ids means any targeted block matches, but a block must still be under the crosshair.
        if (ids.isEmpty()) {
            return true;
        }
        // Ids that do not parse or are not registered are dropped; if none remain, the block list
        // is empty and nothing matches.
        return matchesAnyBlock(level.getBlockState(blockHit.getBlockPos()), resolveBlocks(ids));
    }

    /**
     * True when any block in the cube of the given radius around the player's block, moved by the
     * offsets, is one of the listed blocks. Radius 0 checks that one block.
     */
    private static boolean matchesBlockDetection(PunchyTuningConfig.BlockDetection detection, Player player,
            Level level) {
        List<String> ids = names(detection.block, detection.blocks);
        if (ids.isEmpty()) {
            // No listed ids means no restriction.
            return true;
        }
        List<Block> blocks = resolveBlocks(ids);
        // Listed ids that all fail to resolve make the entry fail rather than pass.
        if (blocks.isEmpty()) {
            return false;
        }
        // Radius 1 tests 3×3×3 = 27 positions around the offset centre, and radius 2 tests 125.
        return anyAround(player, detection.offsetX, detection.offsetY, detection.offsetZ, detection.radius,
                pos -> matchesAnyBlock(level.getBlockState(pos), blocks));
    }

    /**
     * The single value comes first, then the list, each trimmed, with blanks dropped.
     */
    private static List<String> names(String one, List<String> many) {
        List<String> ids = new ArrayList<>();
        addName(ids, one);
        if (many != null) {
            for (String id : many) {
                addName(ids, id);
            }
        }
        return ids;
    }

    /**
     * Whether any position in the cube of the radius around the player's block, moved by the
     * offsets, passes the test.
     */
    private static boolean anyAround(Player player, Integer offsetX, Integer offsetY, Integer offsetZ, Integer radius,
            Predicate<BlockPos> test) {
        BlockPos center = player.blockPosition();
        int cx = center.getX() + orZero(offsetX);
        int cy = center.getY() + orZero(offsetY);
        int cz = center.getZ() + orZero(offsetZ);
        // A negative or missing radius becomes 0, leaving only the centre block; the scan stops at
        // the first passing position.
        int r = Math.max(0, orZero(radius));
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (test.test(new BlockPos(cx + dx, cy + dy, cz + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection detection, Level level) {
        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        if (detection.raining != null && raining != detection.raining) {
            return false;
        }
        if (detection.thundering != null && thundering != detection.thundering) {
            return false;
        }
        // clear means neither rain nor thunder; clear true while it rains fails.
        return detection.clear == null || (!raining && !thundering) == detection.clear;
    }

    /**
     * Time of day in ticks (0-23999). min/max come from the fields, or from a two-value range;
     * a min above max wraps past midnight, e.g. 13000..1000.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection detection, Level level) {
        Integer min = detection.min;
        Integer max = detection.max;
        // A range of at least two values overrides min and max and ignores any further values; a
        // one-value range is ignored.
        if (detection.range != null && detection.range.size() >= 2) {
            min = detection.range.get(0);
            max = detection.range.get(1);
        }
        if (min == null && max == null) {
            return true;
        }
        // floorMod keeps the value in 0..23999 even for negative day times; a day time of 50000
        // gives 2000.
        long time = Math.floorMod(level.getDayTime(), TICKS_PER_DAY);
        long low = min == null ? 0L : min;
        // A missing bound leaves that end open; min 13000 alone covers 13000..23999.
        long high = max == null ? TICKS_PER_DAY - 1 : max;
        if (low <= high) {
            return time >= low && time <= high;
        }
        // Wrapped range: with 13000..1000, time 500 passes and time 6000 fails.
        return time >= low || time <= high;
    }

    private static boolean matchesBiomeDetection(PunchyTuningConfig.BiomeDetection detection, Player player,
            Level level) {
        List<String> ids = names(detection.biome, detection.biomes);
        if (ids.isEmpty()) {
            return true;
        }
        List<Identifier> biomes = new ArrayList<>();
        for (String id : ids) {
            // Ids that do not parse are dropped; parsed ids are not checked against a registry.
            Identifier parsed = Identifier.tryParse(id);
            if (parsed != null) {
                biomes.add(parsed);
            }
        }
        if (biomes.isEmpty()) {
            return false;
        }
        return anyAround(player, detection.offsetX, detection.offsetY, detection.offsetZ, detection.radius,
                pos -> biomes.stream().anyMatch(level.getBiome(pos)::is));
    }

    private static List<Block> resolveBlocks(List<String> ids) {
        List<Block> blocks = new ArrayList<>();
        for (String id : ids) {
            Identifier parsed = Identifier.tryParse(id);
            if (parsed != null) {
                // Ids not present in the block registry are skipped without error.
                BuiltInRegistries.BLOCK.getOptional(parsed).ifPresent(blocks::add);
            }
        }
        return blocks;
    }

    /**
     * A null state matches nothing.
     */
    private static boolean matchesAnyBlock(BlockState state, List<Block> blocks) {
        if (state == null) {
            return false;
        }
        for (Block block : blocks) {
            if (state.is(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Primitive values, numbers included, are read as text; objects and nested arrays are ignored.
     */
    private static void addJsonIds(List<String> out, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item != null && item.isJsonPrimitive()) {
                    addName(out, item.getAsString());
                }
            }
        } else if (element.isJsonPrimitive()) {
            addName(out, element.getAsString());
        }
    }

    private static void addName(List<String> out, String name) {
        String cleaned = clean(name);
        if (cleaned != null) {
            out.add(cleaned);
        }
    }

    /**
     * Blank counts as absent and comes back null; other values are trimmed.
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    private static int orZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Same form as the type keys of PunchyAnimationManager: "useItem", "use_item" and "Use Item"
     * are one type.
     */
    public static String normalizeType(String type) {
        // Null or blank gives "". Otherwise the value is lower-cased and underscores, hyphens and
        // spaces are removed, so "Use Item" becomes "useitem".
        if (type == null || type.isBlank()) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
    }
}
