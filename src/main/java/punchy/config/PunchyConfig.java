/*
 * Holds the live config as one volatile Data object plus a list of compiled blacklist rules, and
 * setLive replaces them together. Getters read the current Data. The selection setters edit the
 * live maps in place and then write the whole Data back as JSON. Blacklist checks look up an
 * item's registry id and test it against the precompiled rules, with a dual-handed-only pass for
 * the other hand. Copies are made by a Gson round trip, so snapshot and applyAndSave hand over
 * fresh collections rather than the live ones.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user config, stored as config/punchy/punchy.json. The live values are only replaced through
 * load and applyAndSave; callers that edit take a snapshot first.
 */
public final class PunchyConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/PunchyConfig");
    /**
     * Also used for the deep copies in copy, not only for reading and writing the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy.json";
    /**
     * Slot ids contain ':', so per-type selections are stored flat under slotId + "|" + type.
     */
    private static final String TYPE_SELECTION_SEPARATOR = "|";

    /**
     * Swapped as a whole only by setLive. The selection setters instead mutate its maps in place.
     */
    private static volatile Data data = new Data();
    /**
     * Derived from data.itemBlacklist and blacklistApplyDualHanded and rebuilt only in setLive.
     * Edits to those fields on the live Data only take effect after the next load or applyAndSave.
     */
    private static volatile List<BlacklistRule> blacklistRules = List.of();

    private PunchyConfig() {
    }

    /**
     * Field names form the JSON keys; keys missing from the file keep these initial values, which
     * are also what the config screen's reset buttons restore.
     */
    public static final class Data {
        public boolean renderArmorArmsFP = false;
        public boolean disableEnhancedFireArmEffects = false;
        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public float animationSpeed = 5.5f;
        public boolean disableBoatFirstPersonAnimations = false;
        public boolean enableCustomWalk = true;
        public boolean enableSprintArmSwing = true;
        public boolean enableFallArmAnimation = true;
        public float sprintArmSwingIntensity = 1.0f;
        public float sprintArmSwingSpeed = 0.0f;
        public boolean enableCrawlAnimation = true;
        public boolean enableClimbAnimation = true;
        public boolean enableSwimAnimation = true;
        public boolean enableWalkOnWaterAnimation = true;
        public boolean enableDryOutAnimation = true;
        public boolean enableElytraFlightAnimation = true;
        public boolean enableFreezeShake = true;
        public boolean enableFreezeArmOverlay = true;
        public boolean enableMud = true;
        public boolean enableSweat = true;
        public boolean enableBurn = true;
        public boolean disableArmPhysics = false;
        public boolean disableNativeItemPhysics = false;
        public boolean disableBoatMinecartRaftModels = false;
        public boolean disablePistonModels = false;
        public boolean disableChestModels = false;
        public boolean disableEnchantingTableModels = false;
        public boolean disableResourcePackModelParts = false;
        public boolean interactiveStuffCompat = false;
        public boolean firstPersonModelHideEnabled = true;
        public float firstPersonModelHidePitch = 60.0f;
        public boolean enableMod = true;
        public boolean enableTuning = false;
        public boolean bettercombatCompat = false;
        public boolean swordBlockingCompat = false;
        /**
         * Entries are a namespace ("mod", every item of it) or namespace:path, where the path may
         * use * and ? wildcards ("minecraft:diamond_*").
         */
        public List<String> itemBlacklist = new ArrayList<>();
        /**
         * Per blacklist entry: while an item it matches is held, the other hand counts as
         * blacklisted too.
         */
        public Map<String, Boolean> blacklistApplyDualHanded = new LinkedHashMap<>();
        /**
         * Slot id to option id. An absent key means no selection, and the getter returns null.
         */
        public Map<String, String> animationPackSelections = new LinkedHashMap<>();
        /**
         * Keyed by typeSelectionKey, for example slot "a" and type "b" give "a|b".
         */
        public Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        /**
         * Only true is ever stored, because setting false removes the key, so
         * isMixSpecificForceOverride treats a missing key as false.
         */
        public Map<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    /**
     * Reads the file into the live config. An absent or unreadable file gives the defaults; the
     * file is not written here.
     */
    public static void load() {
        Path file = configFile();
        Data loaded = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson returns null for an empty file, which falls through to the defaults below.
                loaded = GSON.fromJson(reader, Data.class);
            } catch (Exception e) {
                // A parse failure is only logged. The defaults go live and the unreadable file
                // stays until the next save overwrites it.
                LOGGER.error("[config] failed to read path={}", file, e);
            }
        }
        setLive(loaded != null ? loaded : new Data());
    }

    /**
     * Deep copy of the live config; edits to it change nothing until applyAndSave.
     */
    public static Data snapshot() {
        // Returns a copy so that a screen editing it does not change the live maps while the user
        // is still deciding.
        return copy(data);
    }

    public static void applyAndSave(Data newData) {
        // Copied again so that later edits the caller makes to newData do not reach the live
        // config.
        setLive(copy(newData));
        save();
    }

    public static boolean isModEnabled() {
        return data.enableMod;
    }

    public static boolean enableSwimAnimation() {
        return data.enableSwimAnimation;
    }

    public static boolean enableWalkOnWaterAnimation() {
        return data.enableWalkOnWaterAnimation;
    }

    public static boolean enableDryOutAnimation() {
        return data.enableDryOutAnimation;
    }

    public static boolean enableMud() {
        return data.enableMud;
    }

    public static boolean enableElytraFlightAnimation() {
        return data.enableElytraFlightAnimation;
    }

    public static boolean enableFallArmAnimation() {
        return data.enableFallArmAnimation;
    }

    public static boolean enableSprintArmSwing() {
        return data.enableSprintArmSwing;
    }

    public static boolean enableCustomWalk() {
        return data.enableCustomWalk;
    }

    public static boolean enableCrawlAnimation() {
        return data.enableCrawlAnimation;
    }

    public static boolean enableClimbAnimation() {
        return data.enableClimbAnimation;
    }

    public static boolean enableModelPartsGlow() {
        return data.enableModelPartsGlow;
    }

    public static boolean disableResourcePackModelParts() {
        return data.disableResourcePackModelParts;
    }

    public static boolean disableBoatFirstPersonAnimations() {
        return data.disableBoatFirstPersonAnimations;
    }

    public static boolean disableNativeItemPhysics() {
        return data.disableNativeItemPhysics;
    }

    public static boolean isBetterCombatCompatEnabled() {
        return data.bettercombatCompat;
    }

    public static boolean isSwordBlockingCompatEnabled() {
        return data.swordBlockingCompat;
    }

    public static float getAnimationSpeed() {
        return data.animationSpeed;
    }

    public static float getSprintArmSwingIntensity() {
        return data.sprintArmSwingIntensity;
    }

    public static float getSprintArmSwingSpeed() {
        return data.sprintArmSwingSpeed;
    }

    /**
     * Tests every rule, whatever its dual-handed flag.
     */
    public static boolean isItemBlacklisted(ItemStack stack) {
        return findBlacklistRule(stack, false) != null;
    }

    /**
     * A hand is blacklisted when its own item is, or when the other hand holds an item matched by
     * an entry whose dual-handed flag is on.
     */
    public static boolean isHandBlacklisted(Player player, InteractionHand hand) {
        // Example: an entry "minecraft:shield" with the dual-handed flag on, a sword in the main
        // hand and a shield in the off hand. For MAIN_HAND the sword matches no rule, but the
        // other hand's shield matches a dual-handed rule, so the result is true.
        if (player == null || hand == null) {
            return false;
        }
        if (isItemBlacklisted(player.getItemInHand(hand))) {
            return true;
        }
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Only rules with the flag on are tried for the other hand.
        return findBlacklistRule(player.getItemInHand(other), true) != null;
    }

    public static String getAnimationPackSelection(String slotId) {
        return data.animationPackSelections.get(slotId);
    }

    /**
     * Stores the option as given, "punchy_default" included; null removes the selection.
     */
    public static void setAnimationPackSelection(String slotId, String optionId) {
        if (optionId == null) {
            data.animationPackSelections.remove(slotId);
        } else {
            // Each change rewrites the whole file at once.
            data.animationPackSelections.put(slotId, optionId);
        }
        save();
    }

    public static String getAnimationPackTypeSelection(String slotId, String entryType) {
        return data.animationPackTypeSelections.get(typeSelectionKey(slotId, entryType));
    }

    public static void setAnimationPackTypeSelection(String slotId, String entryType, String optionId) {
        String key = typeSelectionKey(slotId, entryType);
        if (optionId == null) {
            data.animationPackTypeSelections.remove(key);
        } else {
            data.animationPackTypeSelections.put(key, optionId);
        }
        save();
    }

    public static void clearAnimationPackTypeSelections(String slotId) {
        // The separator is part of the prefix, so clearing slot "a" leaves keys of slot "ab"
        // alone.
        String prefix = slotId + TYPE_SELECTION_SEPARATOR;
        // removeIf reports whether anything was removed, so the file is only written on a real
        // change.
        if (data.animationPackTypeSelections.keySet().removeIf(key -> key.startsWith(prefix))) {
            save();
        }
    }

    /**
     * Back to resource-pack order: selections, type selections and force overrides all go. This
     * runs on every tuning reload, so the file is written only when something was cleared.
     */
    public static void clearAnimationPackSelections() {
        // The volatile field is read once, so the emptiness check and the clears act on the same
        // object even if setLive swaps data meanwhile.
        Data current = data;
        boolean changed = !current.animationPackSelections.isEmpty()
                || !current.animationPackTypeSelections.isEmpty()
                || !current.mixSpecificForceOverride.isEmpty();
        if (!changed) {
            return;
        }
        current.animationPackSelections.clear();
        current.animationPackTypeSelections.clear();
        current.mixSpecificForceOverride.clear();
        save();
    }

    public static boolean isMixSpecificForceOverride(String slotId) {
        // A missing key or a null value counts as false.
        return Boolean.TRUE.equals(data.mixSpecificForceOverride.get(slotId));
    }

    public static void setMixSpecificForceOverride(String slotId, boolean force) {
        if (force) {
            data.mixSpecificForceOverride.put(slotId, true);
        } else {
            data.mixSpecificForceOverride.remove(slotId);
        }
        save();
    }

    private static String typeSelectionKey(String slotId, String entryType) {
        return slotId + TYPE_SELECTION_SEPARATOR + entryType;
    }

    /**
     * Serializes whatever Data is live at call time. A write failure is only logged, so the
     * in-memory change remains while the file keeps its old content.
     */
    private static void save() {
        Path file = configFile();
        try {
            // Creates config/punchy on the first write.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            LOGGER.error("[config] failed to write path={}", file, e);
        }
    }

    /**
     * Null collections (an explicit null in the file) become empty ones, then the blacklist
     * patterns are compiled once for the per-frame checks.
     */
    private static void setLive(Data newData) {
        if (newData.itemBlacklist == null) {
            newData.itemBlacklist = new ArrayList<>();
        }
        if (newData.blacklistApplyDualHanded == null) {
            newData.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        if (newData.animationPackSelections == null) {
            newData.animationPackSelections = new LinkedHashMap<>();
        }
        if (newData.animationPackTypeSelections == null) {
            newData.animationPackTypeSelections = new LinkedHashMap<>();
        }
        if (newData.mixSpecificForceOverride == null) {
            newData.mixSpecificForceOverride = new LinkedHashMap<>();
        }
        // Blank entries parse to null and are dropped. The dual-handed flag is looked up by the
        // raw entry string, before any trimming or lowercasing, so its key must match the list
        // entry exactly.
        List<BlacklistRule> rules = new ArrayList<>();
        for (String entry : newData.itemBlacklist) {
            BlacklistRule rule = BlacklistRule.parse(entry, Boolean.TRUE.equals(newData.blacklistApplyDualHanded.get(entry)));
            if (rule != null) {
                rules.add(rule);
            }
        }
        // Both fields are assigned only after all normalization, so a reader never sees the new
        // Data with a null collection.
        data = newData;
        blacklistRules = List.copyOf(rules);
    }

    private static Data copy(Data source) {
        // A JSON tree round trip gives fully separate lists and maps. Only fields that Gson
        // serializes are carried over, which here means all the public fields of Data.
        return GSON.fromJson(GSON.toJsonTree(source), Data.class);
    }

    private static BlacklistRule findBlacklistRule(ItemStack stack, boolean dualHandedOnly) {
        // Null and empty stacks never match, so an empty hand is never blacklisted.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Read once into a local so the loop keeps a single consistent list even if setLive
        // replaces it mid-check.
        List<BlacklistRule> rules = blacklistRules;
        if (rules.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return null;
        }
        // Rules are tried in list order and the first match is returned. Callers only test the
        // result for null.
        for (BlacklistRule rule : rules) {
            if ((!dualHandedOnly || rule.dualHanded()) && rule.matches(id)) {
                return rule;
            }
        }
        return null;
    }

    private static Path configFile() {
        Minecraft client = Minecraft.getInstance();
        // Falls back to a "config" path relative to the working directory when there is no client
        // or game directory.
        Path configDir = client != null && client.gameDirectory != null
                ? client.gameDirectory.toPath().resolve("config")
                : Path.of("config");
        return configDir.resolve("punchy").resolve(FILE_NAME);
    }

    /**
     * One blacklist entry: a bare namespace matches every item of it; with a path, * matches any
     * run of characters and ? exactly one.
     */
    private record BlacklistRule(String namespace, Pattern path, boolean dualHanded) {
        static BlacklistRule parse(String entry, boolean dualHanded) {
            if (entry == null || entry.isBlank()) {
                return null;
            }
            // Example: " Minecraft:Diamond_* " becomes "minecraft:diamond_*".
            String value = entry.trim().toLowerCase(Locale.ROOT);
            // One trailing colon is cut, so "mod:" is treated like the bare namespace "mod".
            if (value.endsWith(":")) {
                value = value.substring(0, value.length() - 1);
            }
            // Only the first colon splits the entry, so any later colon becomes part of the path
            // pattern.
            int colon = value.indexOf(':');
            if (colon < 0) {
                return new BlacklistRule(value, null, dualHanded);
            }
            StringBuilder regex = new StringBuilder();
            for (char c : value.substring(colon + 1).toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    // Every other character is quoted, so '.' or '+' in an id are matched
                    // literally. For example "diamond_*" compiles to quoted d, i, a, m, o, n, d, _
                    // followed by ".*", which matches "diamond_sword" but not "golden_sword".
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return new BlacklistRule(value.substring(0, colon), Pattern.compile(regex.toString()), dualHanded);
        }

        boolean matches(Identifier id) {
            // matches() must cover the whole path. The namespace is compared exactly against the
            // lowercased entry, and a null pattern means the bare-namespace form.
            return this.namespace.equals(id.getNamespace())
                    && (this.path == null || this.path.matcher(id.getPath()).matches());
        }
    }
}
