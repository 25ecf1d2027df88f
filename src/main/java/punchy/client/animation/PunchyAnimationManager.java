/*
 * Loads animation clips with their per-pack variants, layers each pack variant over the bundled
 * "punchy_default" clip, and publishes one active clip per name in static fields. The resolver
 * methods look clips up by name, by hand and by preferred pack option, falling back to the bundled
 * default or to resource-pack order; type aliases map an entry type to the clip names tried for
 * it. Per-tick update methods read the clip, time and arm of the shared POSE_HANDLER to drive item
 * render overrides, use-mesh suppression and animation sounds. resolveRenderStack then combines
 * those overrides with equip overrides, the hand blacklist and the source arm to choose what each
 * arm shows. loadAnimations must run before any lookup can return a clip, and the mix-pack
 * selection methods store choices through PunchyTuningConfig and then reapply it.
 */
package punchy.client.animation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import punchy.client.PunchyClient;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.ConsumeStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class PunchyAnimationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/MixPacks");
    /**
     * Every per-tick update and render query in this class reads its current clip, time, playing
     * state and active arm from POSE_HANDLER; SWIM_HANDLER is read only by isSwimDualHandedActive.
     */
    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();

    /**
     * Active clip for each known name, reassigned on each load by assignKnownClips; a field is
     * null when no clip of that name was selected.
     */
    public static AnimationClip PUNCH_CLIP;
    public static AnimationClip INTERACT_CLIP;
    public static AnimationClip USE_BOW_RIGHT_CLIP;
    public static AnimationClip USE_BOW_LEFT_CLIP;
    public static AnimationClip ATTACK_CLIP;
    public static AnimationClip ATTACK_SPEAR_CLIP;
    public static AnimationClip ATTACK_TRIDENT_CLIP;
    public static AnimationClip ATTACK_MACE_CLIP;
    public static AnimationClip USE_SPEAR_POSE_1;
    public static AnimationClip USE_SPEAR_POSE_2;
    public static AnimationClip USE_SPEAR_POSE_3_RIGHT;
    public static AnimationClip USE_SPEAR_POSE_3_LEFT;
    public static AnimationClip USE_SHIELD_RIGHT_CLIP;
    public static AnimationClip USE_SHIELD_LEFT_CLIP;
    public static AnimationClip USE_CROSSBOW_RIGHT_CLIP;
    public static AnimationClip USE_CROSSBOW_LEFT_CLIP;
    public static AnimationClip USE_CROSSBOW_SHOT_CLIP;
    public static AnimationClip USE_TRIDENT_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_CLIP;
    public static AnimationClip USE_EAT_CLIP;
    public static AnimationClip USE_DRINK_CLIP;
    public static AnimationClip SWIMING_CLIP;
    public static AnimationClip ROWING_CLIP;
    public static AnimationClip ROWING_BACK_CLIP;
    public static AnimationClip FALLING_IN_WATER_CLIP;
    public static AnimationClip WALK_ON_WATER_CLIP;
    public static AnimationClip DRY_OUT_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_LOYALTY_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_RIPTIDE_CLIP;
    public static AnimationClip MINING_FORWARD_CLIP;
    public static AnimationClip MINING_SIDEWAYS_CLIP;
    public static AnimationClip MINING_DIGGING_CLIP;
    public static AnimationClip MINING_USE_FORWARD_CLIP;
    public static AnimationClip MINING_USE_DIGGING_CLIP;
    public static AnimationClip PUT_OUT_FIRE_CLIP;
    public static AnimationClip HAND_IN_CLIP;
    public static AnimationClip HAND_OUT_CLIP;
    public static AnimationClip WAKE_UP_CLIP;

    /**
     * Global playback speed, clamped to 0.5..7.0 when set through setAnimationSpeed;
     * clipSpeedMultiplier divides by it, so at 5.5 the bow multiplier is 1/5.5 ≈ 0.18.
     */
    public static float ANIMATION_SPEED = 5.5f;
    /**
     * Per-arm render overrides, rebuilt from the current clip's effects by updateItemOverrides and
     * emptied when there is no player or no clip.
     */
    private static final EnumMap<HumanoidArm, ItemOverrideState> ITEM_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm equip overrides, set and cleared by callers; once an arm's entry exists it stays in
     * the map and is only toggled inactive.
     */
    private static final EnumMap<HumanoidArm, EquipOverrideState> EQUIP_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    /**
     * Arm the current action started from; applyHideItemEffect, shouldHideBaseItem,
     * shouldBlockClip and the trident-throw check in resolveRenderStack compare against it, and
     * syncSourceHandToActiveClip drops it when no dual-handed clip plays.
     */
    private static HumanoidArm activeSourceArm;
    /**
     * Clip and time seen by the previous updateSoundEffects call, so that each tick plays only the
     * sound keys crossed since the last one.
     */
    private static AnimationClip lastSoundClip;
    private static float lastSoundTime;
    /**
     * While false, updateSoundEffects plays nothing and keeps resetting its tracking state.
     */
    public static boolean SOUND_ENABLED = false;
    /**
     * Offhand suppression is bound to one clip instance; shouldSuppressOffhandForAttack drops it
     * once that clip stops being the playing clip.
     */
    private static boolean suppressOffhandForAttack;
    private static AnimationClip suppressOffhandClip;
    /**
     * One chosen clip per name; ALL_CLIP_VARIANTS keeps, per clip name, each option id mapped to
     * its composed clip in insertion order, and ALL_PACK_OPTIONS is the union of those ids with
     * "punchy_default" first after each rebuild.
     */
    private static final Map<String, AnimationClip> ALL_CLIPS = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, AnimationClip>> ALL_CLIP_VARIANTS = new HashMap<>();
    private static final Set<String> ALL_PACK_OPTIONS = new LinkedHashSet<>();
    /**
     * Built once at class load; the keys are normalized, so "useItem", "use_item" and "use-item"
     * all reach the same entry.
     */
    private static final Map<String, List<String>> TYPE_CLIP_ALIASES = buildTypeClipAliases();

    /**
     * Effect names are matched against these after lowercasing and trimming; for the switch
     * prefixes, the rest of the name is parsed as an item id.
     */
    private static final String LEFT_SWITCH_PREFIX = "left_switch_item_";
    private static final String RIGHT_SWITCH_PREFIX = "right_switch_item_";
    private static final String HIDE_LEFT_SWITCH_PREFIX = "hide_left_switch_item_";
    private static final String HIDE_RIGHT_SWITCH_PREFIX = "hide_right_switch_item_";
    private static final String SHOW_LEFT_SWITCH = "show_left_switch_item";
    private static final String SHOW_RIGHT_SWITCH = "show_right_switch_item";
    private static final String SHOW_LEFT_SWITCH_PREFIX = "show_left_switch_item_";
    private static final String SHOW_RIGHT_SWITCH_PREFIX = "show_right_switch_item_";
    private static final String HIDE_ITEM_EFFECT = "hide_item";

    /**
     * Pairs a raw option id with the display label that packOptionLabel derives from it.
     */
    public record PackOption(String optionId, String label) {
    }

    /**
     * Resolved clip (which may be null), the option id it came from, and a note naming the
     * resolution branch that produced it.
     */
    public record ClipResolution(AnimationClip clip, String optionId, String note) {
    }

    /**
     * Each normalized entry type maps to clip names tried in list order by
     * resolveTypeFallbackClipWithSource, and the first name that resolves wins. Both
     * "mining_foward" and "mining_forward" are listed, so either clip name a pack provides is
     * found.
     */
    private static Map<String, List<String>> buildTypeClipAliases() {
        Map<String, List<String>> aliases = new HashMap<>();
        aliases.put(normalizeTypeKey("attack"), List.of("attack"));
        aliases.put(normalizeTypeKey("mining"), List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        aliases.put(normalizeTypeKey("useItem"), List.of("use_item", "useitem", "interaction", "interact", "mining_use_foward", "mining_use_forward", "mining_use_digging"));
        aliases.put(normalizeTypeKey("interaction"), List.of("interaction", "interact", "use_item", "useitem"));
        aliases.put(normalizeTypeKey("inspect"), List.of("inspect"));
        aliases.put(normalizeTypeKey("hand_in"), List.of("hand_in", "handin"));
        aliases.put(normalizeTypeKey("hand_out"), List.of("hand_out", "handout"));
        aliases.put(normalizeTypeKey("falling"), List.of("falling"));
        aliases.put(normalizeTypeKey("triggerable"), List.of("triggerable"));
        aliases.put(normalizeTypeKey("useEat"), List.of("use_eat", "useeat"));
        aliases.put(normalizeTypeKey("useDrink"), List.of("use_drink", "usedrink"));
        aliases.put(normalizeTypeKey("idle"), List.of("idle"));
        return aliases;
    }

    /**
     * Replaces all variant data from the loader, then composes overlays before choosing active
     * clips, because the selection reads the merged variants; assignKnownClips at the end of the
     * rebuild republishes the static fields.
     */
    public static void loadAnimations(ResourceManager manager) {
        ALL_CLIP_VARIANTS.clear();
        ALL_CLIP_VARIANTS.putAll(PunchyAnimationLoader.loadAllWithPackVariants(manager));
        composePackOverlays();
        rebuildActiveClipsFromSelections();
    }

    // Layers every pack variant over the bundled default clip of the same name.
    private static void composePackOverlays() {
        for (var entry : ALL_CLIP_VARIANTS.entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> variants = entry.getValue();
            // A clip name with no "punchy_default" variant is left exactly as loaded, with no
            // merging.
            AnimationClip bundled = variants.get("punchy_default");
            if (bundled == null) {
                continue;
            }

            // A fresh map is built and then copied back, which keeps the option order and drops
            // entries with null keys; the default entry becomes AnimationClip.copyOf of the
            // bundled clip, and each pack entry becomes AnimationClip.merge with the bundled clip
            // as its base.
            LinkedHashMap<String, AnimationClip> merged = new LinkedHashMap<>();
            for (var variantEntry : variants.entrySet()) {
                if (variantEntry == null || variantEntry.getKey() == null) {
                    continue;
                }
                String optionId = variantEntry.getKey();
                AnimationClip clip = variantEntry.getValue();
                if ("punchy_default".equals(optionId)) {
                    merged.put(optionId, AnimationClip.copyOf(bundled));
                } else {
                    merged.put(optionId, AnimationClip.merge(bundled, clip));
                }
            }
            // Clearing and refilling the inner map inside the loop is allowed because only the
            // value map changes; ALL_CLIP_VARIANTS itself gains or loses no entries.
            variants.clear();
            variants.putAll(merged);
        }
    }

    public static List<String> getMixPackAnimationNames() {
        return PunchyTuningConfig.getMixPackSlotIds();
    }

    public static String getMixPackEntryLabel(String entryId) {
        return PunchyTuningConfig.getMixPackSlotLabel(entryId);
    }

    /**
     * Returns an empty list when the config knows no options for the slot; otherwise one
     * PackOption per id, in config order.
     */
    public static List<PackOption> getMixPackOptions(String animationName) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotOptionIds(animationName);
        if (optionIds == null || optionIds.isEmpty()) {
            return List.of();
        }

        List<PackOption> options = new ArrayList<>();
        for (String optionId : optionIds) {
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return options;
    }

    public static String getSelectedMixPackOption(String animationName) {
        return PunchyTuningConfig.getMixPackSelectedOption(animationName);
    }

    /**
     * A reload happens only when the selection actually changed; it uses the client's resource
     * manager and falls back to the no-argument loadAndApply when no client or manager is
     * available.
     */
    public static boolean selectMixPackOption(String animationName, String optionId) {
        boolean changed = PunchyTuningConfig.setMixPackSelection(animationName, optionId);
        if (!changed) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getResourceManager() != null) {
            PunchyTuningConfig.loadAndApply(client.getResourceManager());
        } else {
            PunchyTuningConfig.loadAndApply();
        }
        return true;
    }

    public static List<String> getMixPackEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackSlotEntryTypes(animationName);
    }

    public static List<String> getMixPackExpandableEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackExpandableEntryTypes(animationName);
    }

    /**
     * If the slot's selected main option is missing from the per-type list, it is put at the
     * front: ids [a, b] with main selection c give [c, a, b]. A null list from the config returns
     * empty before this insertion.
     */
    public static List<PackOption> getMixPackTypeOptions(String animationName, String entryType) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(animationName, entryType);
        if (optionIds == null) {
            return List.of();
        }

        List<String> normalizedOptionIds = new ArrayList<>(optionIds);
        String selectedMain = getSelectedMixPackOption(animationName);
        if (selectedMain != null && !selectedMain.isBlank() && !normalizedOptionIds.contains(selectedMain)) {
            normalizedOptionIds.add(0, selectedMain);
        }
        if (normalizedOptionIds.isEmpty()) {
            return List.of();
        }

        List<PackOption> options = new ArrayList<>();
        for (String optionId : normalizedOptionIds) {
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return options;
    }

    public static String getSelectedMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
    }

    public static boolean hasExplicitMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.hasMixPackEntryTypeOverride(animationName, entryType);
    }

    /**
     * Same reload path as selectMixPackOption, but for one entry type inside a slot.
     */
    public static boolean selectMixPackTypeOption(String animationName, String entryType, String optionId) {
        boolean changed = PunchyTuningConfig.setMixPackEntryTypeSelection(animationName, entryType, optionId);
        if (!changed) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getResourceManager() != null) {
            PunchyTuningConfig.loadAndApply(client.getResourceManager());
        } else {
            PunchyTuningConfig.loadAndApply();
        }
        return true;
    }

    /**
     * Unlike the select methods, this reloads unconditionally after the reset.
     */
    public static void resetMixPacksToResourcePackOrder() {
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.getResourceManager() != null) {
            PunchyTuningConfig.loadAndApply(client.getResourceManager());
        } else {
            PunchyTuningConfig.loadAndApply();
        }
    }

    /**
     * Collects all option ids first, then picks one clip per name by resource-pack order: the last
     * non-default option, else the default, else the first key. Variants {punchy_default, packA,
     * packB} select packB.
     */
    private static void rebuildActiveClipsFromSelections() {
        ALL_CLIPS.clear();
        ALL_PACK_OPTIONS.clear();
        ALL_PACK_OPTIONS.add("punchy_default");
        for (LinkedHashMap<String, AnimationClip> variants : ALL_CLIP_VARIANTS.values()) {
            if (variants == null || variants.isEmpty()) {
                continue;
            }
            ALL_PACK_OPTIONS.addAll(variants.keySet());
        }
        for (var entry : ALL_CLIP_VARIANTS.entrySet()) {
            String clipName = entry.getKey();
            LinkedHashMap<String, AnimationClip> variants = entry.getValue();
            if (clipName == null || variants == null || variants.isEmpty()) {
                continue;
            }
            String selected = resourcePackOrderOption(variants);
            AnimationClip clip = selected == null ? null : variants.get(selected);
            if (clip == null) {
                String fallbackOption = resourcePackOrderOption(variants);
                if (fallbackOption != null) {
                    clip = variants.get(fallbackOption);
                }
            }
            // If the chosen key maps to a null clip, the first variant value is used instead; if
            // that is also null, the name is left out of ALL_CLIPS.
            if (clip == null) {
                clip = variants.values().iterator().next();
            }
            if (clip != null) {
                ALL_CLIPS.put(clipName, clip);
            }
        }
        // Runs last so the static clip fields read the rebuilt map.
        assignKnownClips();
    }

    /**
     * A name missing from ALL_CLIPS sets its field to null, replacing any clip kept from an
     * earlier load.
     */
    private static void assignKnownClips() {
        PUNCH_CLIP = ALL_CLIPS.get("punch");
        INTERACT_CLIP = ALL_CLIPS.get("interact");
        USE_BOW_RIGHT_CLIP = ALL_CLIPS.get("use_bow_right");
        USE_BOW_LEFT_CLIP = ALL_CLIPS.get("use_bow_left");
        ATTACK_CLIP = ALL_CLIPS.get("attack");
        ATTACK_SPEAR_CLIP = ALL_CLIPS.get("attack_spear");
        ATTACK_TRIDENT_CLIP = ALL_CLIPS.get("attack_trident");
        ATTACK_MACE_CLIP = ALL_CLIPS.get("attack_mace");
        USE_SPEAR_POSE_1 = ALL_CLIPS.get("use_spear_pose_1");
        USE_SPEAR_POSE_2 = ALL_CLIPS.get("use_spear_pose_2");
        USE_SPEAR_POSE_3_RIGHT = ALL_CLIPS.get("use_spear_pose_3_right");
        USE_SPEAR_POSE_3_LEFT = ALL_CLIPS.get("use_spear_pose_3_left");
        USE_SHIELD_RIGHT_CLIP = ALL_CLIPS.get("use_shield_right");
        USE_SHIELD_LEFT_CLIP = ALL_CLIPS.get("use_shield_left");
        USE_CROSSBOW_RIGHT_CLIP = ALL_CLIPS.get("use_crossbow_right");
        USE_CROSSBOW_LEFT_CLIP = ALL_CLIPS.get("use_crossbow_left");
        USE_CROSSBOW_SHOT_CLIP = ALL_CLIPS.get("use_crossbow_shot");
        USE_TRIDENT_CLIP = ALL_CLIPS.get("use_trident");
        USE_TRIDENT_THROW_CLIP = ALL_CLIPS.get("use_trident_throw");
        USE_EAT_CLIP = ALL_CLIPS.get("use_eat");
        USE_DRINK_CLIP = ALL_CLIPS.get("use_drink");
        SWIMING_CLIP = ALL_CLIPS.get("swiming");
        ROWING_CLIP = ALL_CLIPS.get("rowing");
        ROWING_BACK_CLIP = ALL_CLIPS.get("rowing_back");
        FALLING_IN_WATER_CLIP = ALL_CLIPS.get("falling_in_water");
        WALK_ON_WATER_CLIP = ALL_CLIPS.get("walk_on_water");
        DRY_OUT_CLIP = ALL_CLIPS.get("dry_out");
        USE_TRIDENT_THROW_LOYALTY_CLIP = ALL_CLIPS.get("use_trident_throw_loyalty");
        USE_TRIDENT_THROW_RIPTIDE_CLIP = ALL_CLIPS.get("use_trident_throw_riptide");
        MINING_FORWARD_CLIP = ALL_CLIPS.get("mining_foward");
        MINING_SIDEWAYS_CLIP = ALL_CLIPS.get("mining_sideways");
        MINING_DIGGING_CLIP = ALL_CLIPS.get("mining_digging");
        MINING_USE_FORWARD_CLIP = ALL_CLIPS.get("mining_use_foward");
        MINING_USE_DIGGING_CLIP = ALL_CLIPS.get("mining_use_digging");
        PUT_OUT_FIRE_CLIP = ALL_CLIPS.get("put_out_fire");
        HAND_IN_CLIP = ALL_CLIPS.get("hand_in");
        HAND_OUT_CLIP = ALL_CLIPS.get("hand_out");
        WAKE_UP_CLIP = ALL_CLIPS.get("wake_up");
    }

    /**
     * Blank input gives null, which resolveClipByOption treats as having no preference.
     */
    private static String normalizeOptionId(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return null;
        }
        return optionId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank input gives "", which has no alias entry; " Use-Item " becomes "useitem".
     */
    private static String normalizeTypeKey(String type) {
        if (type == null || type.isBlank()) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
    }

    /**
     * Strips a "pack:" prefix, one "file/" or "file\" prefix and a ".zip" or ".jar" suffix, then
     * title-cases the words. "pack:file/My_Cool-Pack.zip" becomes "My_Cool-Pack" and then "My Cool
     * Pack".
     */
    private static String packOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }
        if ("punchy_default".equals(optionId)) {
            return "Punchy Default";
        }

        String cleaned = optionId;
        if (cleaned.startsWith("pack:")) {
            cleaned = cleaned.substring("pack:".length());
        }
        if (cleaned.startsWith("file/")) {
            cleaned = cleaned.substring("file/".length());
        }
        if (cleaned.startsWith("file\\")) {
            cleaned = cleaned.substring("file\\".length());
        }
        if (cleaned.endsWith(".zip")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.endsWith(".jar")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.isBlank()) {
            return "Unknown";
        }

        // Separators turn into spaces, and each word is lowercased and then capitalized, so
        // "MY_PACK" becomes "My Pack"; a word equal to "file" in any case is dropped.
        cleaned = cleaned.replace('_', ' ').replace('-', ' ').replace('/', ' ').replace('\\', ' ');
        String[] parts = cleaned.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if ("file".equalsIgnoreCase(part)) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            String lowered = part.toLowerCase(Locale.ROOT);
            builder.append(Character.toUpperCase(lowered.charAt(0)));
            if (lowered.length() > 1) {
                builder.append(lowered.substring(1));
            }
        }
        return builder.isEmpty() ? "Unknown" : builder.toString();
    }

    /**
     * Puts the default first and sorts the other options case-insensitively by display label, not
     * by raw id.
     */
    private static List<String> orderedPackOptions() {
        if (ALL_PACK_OPTIONS.isEmpty()) {
            return List.of();
        }
        List<String> ordered = new ArrayList<>();
        if (ALL_PACK_OPTIONS.contains("punchy_default")) {
            ordered.add("punchy_default");
        }
        List<String> others = new ArrayList<>();
        for (String option : ALL_PACK_OPTIONS) {
            if (option == null || option.isBlank() || "punchy_default".equals(option)) {
                continue;
            }
            others.add(option);
        }
        others.sort((a, b) -> packOptionLabel(a).compareToIgnoreCase(packOptionLabel(b)));
        ordered.addAll(others);
        return ordered;
    }

    // The last non-default variant wins, mirroring resource pack order.
    private static String resourcePackOrderOption(LinkedHashMap<String, AnimationClip> variants) {
        if (variants == null || variants.isEmpty()) {
            return null;
        }
        String lastNonDefault = null;
        for (String optionId : variants.keySet()) {
            if (optionId == null || optionId.isBlank()
                || "punchy_default".equals(optionId)) {
                continue;
            }
            lastNonDefault = optionId;
        }
        if (lastNonDefault != null) {
            return lastNonDefault;
        }
        if (variants.containsKey("punchy_default")) {
            return "punchy_default";
        }
        // Reached only when every key is null or blank, so the id returned may itself be null or
        // blank.
        return variants.keySet().iterator().next();
    }

    /**
     * A name with no variants falls back to the active clip. With a preference, the result is that
     * variant, else the bundled default, else null; another pack is never substituted. Without a
     * preference, the resource-pack-order variant is used, else the first one.
     */
    private static AnimationClip resolveClipByOption(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return null;
        }
        LinkedHashMap<String, AnimationClip> variants = ALL_CLIP_VARIANTS.get(clipName);
        if (variants == null || variants.isEmpty()) {
            return ALL_CLIPS.get(clipName);
        }

        // The preference is lowercased before the lookup, so a variant stored under a mixed-case
        // key is not matched by it.
        String normalized = normalizeOptionId(preferredOptionId);
        if (normalized != null) {
            AnimationClip preferred = variants.get(normalized);
            if (preferred != null) {
                return preferred;
            }
            AnimationClip bundled = variants.get("punchy_default");
            if ("punchy_default".equals(normalized)) {
                if (bundled != null) {
                    return bundled;
                }
                return null;
            }
            if (bundled != null) {
                return bundled;
            }
            return null;
        }

        String fallback = resourcePackOrderOption(variants);
        if (fallback != null) {
            AnimationClip chosen = variants.get(fallback);
            if (chosen != null) {
                return chosen;
            }
        }
        return variants.values().iterator().next();
    }

    /**
     * Exact lookup of the trimmed name among the active clips, with no hand suffix or option
     * handling.
     */
    public static AnimationClip resolveCustomClip(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim();
        return ALL_CLIPS.get(key);
    }

    public static AnimationClip resolveHandedClip(String baseName, Minecraft client, InteractionHand hand) {
        return resolveHandedClip(baseName, client, hand, null);
    }

    /**
     * With no explicit preference, the option the config maps to the item held in that hand is
     * used. Once any "_right" or "_left" variant exists, the base clip is ignored; the result is
     * null without a player and hand, and also null when only the opposite side exists.
     */
    public static AnimationClip resolveHandedClip(String baseName, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (baseName == null || baseName.isBlank()) {
            return null;
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = baseName.trim();
        AnimationClip base = resolveClipByOption(key, preferred);
        AnimationClip right = resolveClipByOption(key + "_right", preferred);
        AnimationClip left = resolveClipByOption(key + "_left", preferred);
        boolean hasSuffixed = right != null || left != null;

        if (hasSuffixed) {
            if (client == null || client.player == null || hand == null) {
                return null;
            }
            // True when the main hand is used by a right-handed player, or the off hand by a
            // left-handed one: off hand with left main arm gives (false)==(false), so the right
            // clip.
            boolean useRight = (hand == InteractionHand.MAIN_HAND) == (client.player.getMainArm() == HumanoidArm.RIGHT);
            return useRight ? right : left;
        }

        return base;
    }

    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand) {
        return resolveNamedClip(name, client, hand, null);
    }

    /**
     * Names already ending in "_left" or "_right" are resolved directly; other names go through
     * handed resolution so the side follows the hand.
     */
    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = name.trim();
        if (!key.endsWith("_left") && !key.endsWith("_right")) {
            return resolveHandedClip(key, client, hand, preferred);
        }
        return resolveClipByOption(key, preferred);
    }

    /**
     * Mirrors resolveNamedClip step by step, but returns the option id and a note recording which
     * branch chose the clip.
     */
    public static ClipResolution resolveNamedClipWithSource(String name, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (name == null || name.isBlank()) {
            return new ClipResolution(null, null, "name_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = name.trim();
        if (!key.endsWith("_left") && !key.endsWith("_right")) {
            return resolveHandedClipWithSource(key, client, hand, preferred);
        }
        return resolveClipByOptionWithSource(key, preferred);
    }

    /**
     * Same side selection as resolveHandedClip; the note "suffixed_no_context" marks the case
     * where sided variants exist but there is no player or hand to pick one.
     */
    public static ClipResolution resolveHandedClipWithSource(String baseName, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (baseName == null || baseName.isBlank()) {
            return new ClipResolution(null, null, "base_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = baseName.trim();
        ClipResolution base = resolveClipByOptionWithSource(key, preferred);
        ClipResolution right = resolveClipByOptionWithSource(key + "_right", preferred);
        ClipResolution left = resolveClipByOptionWithSource(key + "_left", preferred);
        boolean hasSuffixed = right.clip() != null || left.clip() != null;

        if (hasSuffixed) {
            if (client == null || client.player == null || hand == null) {
                return new ClipResolution(null, null, "suffixed_no_context");
            }
            boolean useRight = (hand == InteractionHand.MAIN_HAND) == (client.player.getMainArm() == HumanoidArm.RIGHT);
            return useRight ? right : left;
        }

        return base;
    }

    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand) {
        return resolveTypeFallbackClip(type, client, hand, null);
    }

    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand, String preferredOptionId) {
        return resolveTypeFallbackClipWithSource(type, client, hand, preferredOptionId).clip();
    }

    /**
     * Normalizes the type, then tries each alias in order. "Mining" becomes "mining" and tries
     * "mining", "mining_foward" and so on; a hit is noted like
     * "type_fallback:mining_sideways:preferred". An unknown type gives "type_unmapped", and no hit
     * gives "type_missing".
     */
    public static ClipResolution resolveTypeFallbackClipWithSource(String type, Minecraft client, InteractionHand hand, String preferredOptionId) {
        String key = normalizeTypeKey(type);
        List<String> candidates = TYPE_CLIP_ALIASES.get(key);
        if (candidates == null || candidates.isEmpty()) {
            return new ClipResolution(null, null, "type_unmapped");
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            ClipResolution resolution = resolveNamedClipWithSource(candidate, client, hand, preferredOptionId);
            if (resolution != null && resolution.clip() != null) {
                return new ClipResolution(resolution.clip(), resolution.optionId(), "type_fallback:" + candidate + ":" + resolution.note());
            }
        }
        return new ClipResolution(null, null, "type_missing");
    }

    /**
     * Checks existence without any player context: a candidate counts when its base, "_left" or
     * "_right" clip resolves, and no preference is inferred from held items.
     */
    public static boolean hasTypeFallbackClip(String type, String preferredOptionId) {
        String key = normalizeTypeKey(type);
        List<String> candidates = TYPE_CLIP_ALIASES.get(key);
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (hasNamedOrHandedClip(candidate, preferredOptionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The notes map to resolveClipByOption's branches: "variants_missing" and
     * "fallback_first_variant" carry a null option id, and "preferred_missing_fallback_default"
     * reports "punchy_default" as the source.
     */
    private static ClipResolution resolveClipByOptionWithSource(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return new ClipResolution(null, null, "clip_blank");
        }
        LinkedHashMap<String, AnimationClip> variants = ALL_CLIP_VARIANTS.get(clipName);
        if (variants == null || variants.isEmpty()) {
            AnimationClip fallback = ALL_CLIPS.get(clipName);
            return new ClipResolution(fallback, null, "variants_missing");
        }

        String normalized = normalizeOptionId(preferredOptionId);
        if (normalized != null) {
            AnimationClip preferred = variants.get(normalized);
            if (preferred != null) {
                return new ClipResolution(preferred, normalized, "preferred");
            }
            AnimationClip bundled = variants.get("punchy_default");
            if ("punchy_default".equals(normalized)) {
                if (bundled != null) {
                    return new ClipResolution(bundled, "punchy_default", "preferred_default");
                }
                return new ClipResolution(null, "punchy_default", "preferred_default_missing");
            }
            if (bundled != null) {
                return new ClipResolution(bundled, "punchy_default", "preferred_missing_fallback_default");
            }
            return new ClipResolution(null, normalized, "preferred_missing_no_default");
        }

        String fallback = resourcePackOrderOption(variants);
        if (fallback != null) {
            AnimationClip chosen = variants.get(fallback);
            if (chosen != null) {
                return new ClipResolution(chosen, fallback, "fallback_resource_order");
            }
        }
        AnimationClip first = variants.values().iterator().next();
        return new ClipResolution(first, null, "fallback_first_variant");
    }

    private static boolean hasNamedOrHandedClip(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return false;
        }
        if (resolveClipByOption(clipName, preferredOptionId) != null) {
            return true;
        }
        return resolveClipByOption(clipName + "_left", preferredOptionId) != null
            || resolveClipByOption(clipName + "_right", preferredOptionId) != null;
    }

    /**
     * Null when the player or hand is absent, which callers treat as having no preference.
     */
    private static String inferPreferredOptionFromHand(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return null;
        }
        ItemStack stack = client.player.getItemInHand(hand);
        return PunchyTuningConfig.getMixPreferredOptionForStack(stack);
    }

    public static void logMixSelectionTrace(String context, String key, String clipName, String preferredOptionId, ClipResolution resolution) {
    }

    /**
     * Matches the exact name or the name with "_left" or "_right"; "use_crossbow" matches
     * "use_crossbow_left" but not "use_crossbow_shot".
     */
    public static boolean isClipNamed(AnimationClip clip, String baseName) {
        if (clip == null || baseName == null || baseName.isBlank()) {
            return false;
        }
        String name = clip.getName();
        String key = baseName.trim();
        return key.equals(name)
            || (key + "_left").equals(name)
            || (key + "_right").equals(name);
    }

    /**
     * Turns the physical arm into main or off hand through the player's main arm before asking the
     * config.
     */
    public static boolean isHandBlacklisted(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        InteractionHand hand = getHandForArm(mc, arm);
        return PunchyConfig.isHandBlacklisted(mc.player, hand);
    }

    /**
     * A null hand is checked as the main hand.
     */
    public static boolean isHandBlacklisted(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) {
            return false;
        }
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return PunchyConfig.isHandBlacklisted(client.player, resolved);
    }

    public static boolean isAnyHandBlacklisted() {
        return isHandBlacklisted(HumanoidArm.RIGHT) || isHandBlacklisted(HumanoidArm.LEFT);
    }

    /**
     * Blocks when the playing arm is blacklisted. A dual-handed clip with any blacklisted hand is
     * blocked when the source arm is unknown or blacklisted: right blacklisted and source left
     * gives not blocked.
     */
    public static boolean shouldBlockClip(AnimationClip clip, HumanoidArm activeArm) {
        if (clip == null) {
            return false;
        }
        if (activeArm != null && isHandBlacklisted(activeArm)) {
            return true;
        }
        if (clip.hasEffectAny("dual_handed") && isAnyHandBlacklisted()) {
            HumanoidArm sourceArm = getSourceArm();
            if (sourceArm == null) {
                return true;
            }
            return isHandBlacklisted(sourceArm);
        }
        return false;
    }

    /**
     * Stops the current clip with a blend-out when shouldBlockClip rejects it; looping is switched
     * off before the stop.
     */
    public static void enforceBlacklist(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            return;
        }
        HumanoidArm arm = POSE_HANDLER.getActiveArm();
        if (shouldBlockClip(clip, arm)) {
            POSE_HANDLER.setLooping(false);
            POSE_HANDLER.stopImmediateWithBlendOut();
        }
    }

    /**
     * Maps a physical arm to the main-hand or offhand item using the player's main arm; empty
     * stack when the player or arm is null.
     */
    private static ItemStack getStackForArm(Player player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT
            ? (mainRight ? player.getMainHandItem() : player.getOffhandItem())
            : (mainRight ? player.getOffhandItem() : player.getMainHandItem());
    }

    /**
     * Values outside the range are pulled in, so 10 becomes 7.0 and 0 becomes 0.5.
     */
    public static void setAnimationSpeed(float speed) {
        ANIMATION_SPEED = Mth.clamp(speed, 0.5f, 7.0f);
    }

    /**
     * Passes the handler's current time to isEffectActive, while shouldBlockClip and
     * syncSourceHandToActiveClip ask hasEffectAny with no time.
     */
    public static boolean isDualHandedActive() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        float time = POSE_HANDLER.getCurrentTime();
        return clip.isEffectActive("dual_handed", time);
    }

    /**
     * Counts only while the swim handler plays with no active arm and its clip carries
     * "dual_handed".
     */
    public static boolean isSwimDualHandedActive() {
        if (!SWIM_HANDLER.isPlaying()) {
            return false;
        }
        if (SWIM_HANDLER.getActiveArm() != null) {
            return false;
        }
        AnimationClip clip = SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        return clip.hasEffectAny("dual_handed");
    }

    /**
     * True only when the given hand is blacklisted, a dual-handed clip is playing, and the source
     * arm maps to the other hand; for example, off hand blacklisted and the clip started from the
     * main hand.
     */
    public static boolean shouldKeepBlacklistedOppositeHandForDualHanded(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return false;
        }
        if (!PunchyConfig.isHandBlacklisted(client.player, hand)) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !clip.hasEffectAny("dual_handed")) {
            return false;
        }
        HumanoidArm sourceArm = getSourceArm();
        if (sourceArm == null) {
            return false;
        }
        return getHandForArm(client, sourceArm) != hand;
    }

    /**
     * Each tick sets UseAnimationSuppressor: clear with no player or no clip, force(false) when
     * the used hand is blacklisted, suppress for shield and trident clips, otherwise decided by
     * the mesh-trigger effects.
     */
    public static void updateUseMeshSuppression(Minecraft client) {
        if (client == null || client.player == null) {
            UseAnimationSuppressor.clear();
            return;
        }

        if (client.player.isUsingItem()
            && PunchyConfig.isHandBlacklisted(client.player, client.player.getUsedItemHand())) {
            UseAnimationSuppressor.clear();
            UseAnimationSuppressor.force(false);
            return;
        }

        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            UseAnimationSuppressor.clear();
            return;
        }

        // Shield and trident clips, sided or not, suppress the mesh animation no matter what
        // effects they carry.
        if (isClipNamed(clip, "use_shield") || isClipNamed(clip, "use_trident")) {
            UseAnimationSuppressor.suppress();
            return;
        }

        float time = POSE_HANDLER.getCurrentTime();
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
            || clip.hasEffectAny("loadstart")
            || clip.hasEffectAny("load_start")
            || clip.hasEffectAny("suppress_mesh_animation");
        if (!hasTrigger) {
            UseAnimationSuppressor.clear();
            return;
        }

        // Compares the latest suppress key with the latest start key up to the current time, and
        // clip-wide effects count as +infinity. With start at 0.2 and suppress at 0.5, time 0.6
        // suppresses, while time 0.3 releases; clip-wide start and suppress tie, so it releases.
        float lastSuppress = getLastEffectTime(clip, "suppress_mesh_animation", time);
        float lastStart = Math.max(getLastEffectTime(clip, "start_mesh_animation", time),
            Math.max(getLastEffectTime(clip, "loadstart", time),
                getLastEffectTime(clip, "load_start", time)));
        if (lastSuppress > lastStart) {
            UseAnimationSuppressor.suppress();
            return;
        }

        // A trigger exists but no start key has been reached yet, so suppression holds until the
        // first one.
        boolean started = lastStart >= 0.0f;
        if (!started) {
            UseAnimationSuppressor.suppress();
            return;
        }

        // Zero when no item is in use; while one is, a non-empty use stack's full use duration
        // replaces the remaining tick count. That value is passed to release with the level's game
        // time.
        int remaining = client.player.isUsingItem() ? client.player.getUseItemRemainingTicks() : 0;
        if (client.player.isUsingItem()) {
            ItemStack useStack = client.player.getUseItem();
            if (!useStack.isEmpty()) {
                remaining = useStack.getUseDuration(client.player);
            }
        }
        UseAnimationSuppressor.release(client.level.getGameTime(), remaining);
    }

    // A clip-wide effect counts as always active; otherwise the latest timeline key up to the given time.
    private static float getLastEffectTime(AnimationClip clip, String effect, float time) {
        if (clip == null || effect == null || effect.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        if (clip.hasEffect(effect)) {
            return Float.POSITIVE_INFINITY;
        }
        float lastTime = Float.NEGATIVE_INFINITY;
        // The key of the last matching entry in iteration order is kept.
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            if (entry.getValue().contains(effect)) {
                lastTime = entry.getKey();
            }
        }
        return lastTime;
    }

    /**
     * Builds fresh states each tick: clip-wide effects first, then each timeline entry up to the
     * current time in order, so later keys override earlier ones. Both arms are written, replacing
     * the previous tick's states.
     */
    public static void updateItemOverrides(Minecraft client) {
        if (client == null || client.player == null) {
            clearItemOverrides();
            return;
        }

        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            clearItemOverrides();
            return;
        }

        float time = POSE_HANDLER.getCurrentTime();
        ItemOverrideState left = new ItemOverrideState();
        ItemOverrideState right = new ItemOverrideState();
        applyItemEffectsOrdered(clip.getEffects(), left, right);
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            applyItemEffectsOrdered(entry.getValue(), left, right);
        }
        ITEM_OVERRIDES.put(HumanoidArm.RIGHT, right);
        ITEM_OVERRIDES.put(HumanoidArm.LEFT, left);
    }

    /**
     * Plays each sound key crossed since the previous tick. A disabled state, no client, or a
     * stopped clip resets the tracking, so the next playing clip counts as new.
     */
    public static void updateSoundEffects(Minecraft client) {
        if (!SOUND_ENABLED) {
            lastSoundClip = null;
            lastSoundTime = 0.0f;
            return;
        }
        if (client == null) {
            lastSoundClip = null;
            lastSoundTime = 0.0f;
            return;
        }

        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            lastSoundClip = null;
            lastSoundTime = 0.0f;
            return;
        }

        float currentTime = POSE_HANDLER.getCurrentTime();
        // A new clip resets tracking and plays the sounds keyed exactly at time 0 before the range
        // playback below.
        if (clip != lastSoundClip) {
            lastSoundClip = clip;
            lastSoundTime = 0.0f;
            playSoundsAtTime(clip, 0.0f, client);
        }

        // Time went backwards: the clip looped, so replay from its start.
        if (currentTime < lastSoundTime) {
            playSoundsBetween(clip, 0.0f, currentTime, client);
        } else {
            playSoundsBetween(clip, lastSoundTime, currentTime, client);
        }

        // Stored so the next tick plays from here onward.
        lastSoundTime = currentTime;
    }

    /**
     * Checks run in order: the arm that is using an item keeps its stack; then a forced consume
     * stack; then offhand suppression unless force-shown; then a trident-throw clip hides the
     * source arm; then the hidden override, override stack, active equip override and dual-handed
     * hiding; else the base stack.
     */
    public static ItemStack resolveRenderStack(Player player, HumanoidArm arm, ItemStack baseStack) {
        if (player == null || arm == null) {
            return baseStack;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        boolean forceShow = override != null && override.forceShow;

        if (player.isUsingItem()) {
            InteractionHand usedHand = player.getUsedItemHand();
            HumanoidArm usedArm = usedHand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : opposite(player.getMainArm());
            if (usedArm == arm) {
                return baseStack;
            }
        }

        // The consume state machine's stack wins over all animation overrides, but not over an arm
        // currently using an item.
        ItemStack forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
        if (forcedConsumeStack != null && !forcedConsumeStack.isEmpty()) {
            return forcedConsumeStack;
        }
        if (!forceShow && PunchyClient.shouldSuppressOffhandRender(player)) {
            HumanoidArm offArm = player.getMainArm() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            if (arm == offArm) {
                return ItemStack.EMPTY;
            }
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if ((isClipNamed(clip, "use_trident_throw")
            || isClipNamed(clip, "use_trident_throw_loyalty")
            || isClipNamed(clip, "use_trident_throw_riptide"))
            && activeSourceArm != null
            && arm == activeSourceArm) {
            return ItemStack.EMPTY;
        }
        if (override != null && override.hidden) {
            return ItemStack.EMPTY;
        }
        if (override != null && !override.stack.isEmpty()) {
            return override.stack;
        }
        EquipOverrideState equipOverride = EQUIP_OVERRIDES.get(arm);
        // An active equip override returns its stack even when it is empty, which hides the arm's
        // item.
        if (equipOverride != null && equipOverride.active) {
            return equipOverride.stack;
        }
        if (shouldHideBaseItem(player, arm)) {
            return ItemStack.EMPTY;
        }
        return baseStack;
    }

    /**
     * During a dual-handed clip, the arm opposite the source arm is hidden, unless its override
     * force-shows it or the clip is a shield clip.
     */
    private static boolean shouldHideBaseItem(Player player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return false;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        if (override != null && override.forceShow) {
            return false;
        }
        if (!isDualHandedActive()) {
            return false;
        }
        if (activeSourceArm == null) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (isClipNamed(clip, "use_shield")) {
            return false;
        }
        return arm != activeSourceArm;
    }

    /**
     * Stores the physical arm for the hand; with no player, getUseArm reports RIGHT.
     */
    public static void setSourceHand(Minecraft client, InteractionHand hand) {
        activeSourceArm = getUseArm(client, hand);
    }

    public static void clearSourceHand() {
        activeSourceArm = null;
    }

    public static HumanoidArm getSourceArm() {
        return activeSourceArm;
    }

    /**
     * Only clears: the source arm is kept while a dual-handed clip plays and dropped otherwise,
     * and it is never set here.
     */
    public static void syncSourceHandToActiveClip() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!POSE_HANDLER.isPlaying() || clip == null || !clip.hasEffectAny("dual_handed")) {
            activeSourceArm = null;
        }
    }

    /**
     * Enabling requires a clip; a null clip or enable=false clears both fields.
     */
    public static void setSuppressOffhandForAttack(AnimationClip clip, boolean enable) {
        if (enable && clip != null) {
            suppressOffhandForAttack = true;
            suppressOffhandClip = clip;
        } else {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
        }
    }

    /**
     * Clears the flag as soon as the handler stops or moves on to another clip instance, so a
     * stale request never outlives its clip.
     */
    public static boolean shouldSuppressOffhandForAttack() {
        if (!suppressOffhandForAttack) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || clip != suppressOffhandClip) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        return true;
    }

    /**
     * True only while the current overrides for that arm carry forceShow.
     */
    public static boolean isItemForceShown(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        ItemOverrideState state = ITEM_OVERRIDES.get(arm);
        return state != null && state.forceShow;
    }

    private static void clearItemOverrides() {
        ITEM_OVERRIDES.clear();
    }

    /**
     * Plays every sound name at each key that getSoundEffectsBetween returns for the range.
     */
    private static void playSoundsBetween(AnimationClip clip, float start, float end, Minecraft client) {
        if (clip == null || client == null) {
            return;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getSoundEffectsBetween(start, end).entrySet()) {
            for (String name : entry.getValue()) {
                playAnimationSound(name, client);
            }
        }
    }

    private static void playSoundsAtTime(AnimationClip clip, float time, Minecraft client) {
        if (clip == null || client == null) {
            return;
        }
        for (String name : clip.getSoundEffectsAt(time)) {
            playAnimationSound(name, client);
        }
    }

    /**
     * Plays only if "punchy:sounds/animationssounds/<name>.ogg" exists in the loaded resources; a
     * missing file or a failed lookup skips silently. The event id drops the "sounds/" folder and
     * the extension, and the sound plays as a UI sound at pitch 1.0.
     */
    private static void playAnimationSound(String name, Minecraft client) {
        if (name == null || name.isBlank() || client == null) {
            return;
        }
        String clean = name.trim();
        Identifier fileId = Identifier.fromNamespaceAndPath("punchy",
            "sounds/animationssounds/" + clean + ".ogg");
        try {
            if (client.getResourceManager().getResource(fileId).isEmpty()) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        Identifier soundId = Identifier.fromNamespaceAndPath("punchy",
            "animationssounds/" + clean);
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        client.getSoundManager().play(
            SimpleSoundInstance.forUI(event, 1.0f)
        );
    }

    /**
     * A null stack is stored as empty but still counts as active, so resolveRenderStack shows
     * nothing in that arm.
     */
    public static void setEquipOverride(HumanoidArm arm, ItemStack stack) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.computeIfAbsent(arm, key -> new EquipOverrideState());
        state.active = true;
        state.stack = stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Deactivates the arm and empties its stack, keeping the map entry.
     */
    public static void clearEquipOverride(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        if (state == null) {
            return;
        }
        state.active = false;
        state.stack = ItemStack.EMPTY;
    }

    public static void clearAllEquipOverrides() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            clearEquipOverride(arm);
        }
    }

    public static boolean isEquipOverrideActive(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active;
    }

    /**
     * Separates an active override holding an item from an active override that only hides the
     * arm.
     */
    public static boolean hasRenderableEquipOverride(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active && state.stack != null && !state.stack.isEmpty();
    }

    // Switch effects are applied first so hide/show effects can override them.
    private static void applyItemEffectsOrdered(Iterable<String> effects, ItemOverrideState left, ItemOverrideState right) {
        if (effects == null) {
            return;
        }
        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(Locale.ROOT).trim();
            if (normalized.startsWith(LEFT_SWITCH_PREFIX) || normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
        }

        // Hide, show and "hide_item" effects share this second pass in effect order, so among them
        // the last one listed for an arm wins.
        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(Locale.ROOT).trim();
            if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX) || normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (normalized.equals(SHOW_LEFT_SWITCH)
                || normalized.equals(SHOW_RIGHT_SWITCH)
                || normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)
                || normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (HIDE_ITEM_EFFECT.equals(normalized)) {
                applyHideItemEffect(left, right);
            }
        }
    }

    /**
     * Switch effects put a named item in the arm and force-show it; hide effects empty and hide
     * the arm; show effects with no item or "*" force-show with an empty stack, so rendering falls
     * through to the equip override or base item. "right_switch_item_minecraft:stick" gives a
     * stick on the right; an unknown id gives an empty stack that is still force-shown.
     */
    private static void applyItemEffect(String effect, ItemOverrideState left, ItemOverrideState right) {
        if (effect == null || effect.isBlank()) {
            return;
        }
        String normalized = effect.toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith(LEFT_SWITCH_PREFIX)) {
            left.stack = resolveItemStack(normalized.substring(LEFT_SWITCH_PREFIX.length()));
            left.hidden = false;
            left.forceShow = true;
        } else if (normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
            right.stack = resolveItemStack(normalized.substring(RIGHT_SWITCH_PREFIX.length()));
            right.hidden = false;
            right.forceShow = true;
        } else if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX)) {
            left.stack = ItemStack.EMPTY;
            left.hidden = true;
            left.forceShow = false;
        } else if (normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
            right.stack = ItemStack.EMPTY;
            right.hidden = true;
            right.forceShow = false;
        } else if (normalized.equals(SHOW_LEFT_SWITCH)) {
            left.stack = ItemStack.EMPTY;
            left.hidden = false;
            left.forceShow = true;
        } else if (normalized.equals(SHOW_RIGHT_SWITCH)) {
            right.stack = ItemStack.EMPTY;
            right.hidden = false;
            right.forceShow = true;
        } else if (normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_LEFT_SWITCH_PREFIX.length()).trim();
            if (suffix.isBlank() || "*".equals(suffix)) {
                left.stack = ItemStack.EMPTY;
            } else {
                left.stack = resolveItemStack(suffix);
            }
            left.hidden = false;
            left.forceShow = true;
        } else if (normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_RIGHT_SWITCH_PREFIX.length()).trim();
            if (suffix.isBlank() || "*".equals(suffix)) {
                right.stack = ItemStack.EMPTY;
            } else {
                right.stack = resolveItemStack(suffix);
            }
            right.hidden = false;
            right.forceShow = true;
        }
    }

    /**
     * Hides the arm opposite the source arm without touching its forceShow flag; it does nothing
     * when no source arm is set.
     */
    private static void applyHideItemEffect(ItemOverrideState left, ItemOverrideState right) {
        if (activeSourceArm == null) {
            return;
        }
        if (activeSourceArm == HumanoidArm.RIGHT) {
            left.stack = ItemStack.EMPTY;
            left.hidden = true;
        } else {
            right.stack = ItemStack.EMPTY;
            right.hidden = true;
        }
    }

    /**
     * Ids arrive lowercased from the effect name; unparseable or unregistered ids, and ids that
     * resolve to air, give an empty stack, otherwise a single-item stack.
     */
    private static ItemStack resolveItemStack(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(itemId.trim());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Per-arm result of one tick's effect pass: a replacement stack, a hide flag, and a forceShow
     * flag that overrides offhand suppression and dual-handed hiding.
     */
    private static final class ItemOverrideState {
        ItemStack stack = ItemStack.EMPTY;
        boolean hidden;
        boolean forceShow;
    }

    /**
     * An active state replaces the arm's item with its stack, even an empty one.
     */
    private static final class EquipOverrideState {
        ItemStack stack = ItemStack.EMPTY;
        boolean active;
    }

    /**
     * Listed clips are scaled by the inverse of ANIMATION_SPEED, and the 0.01 floor avoids
     * dividing by zero. At 5.5, bow gives about 0.18 and interact 5.4/5.5 ≈ 0.98; eat, drink,
     * falling_in_water and unlisted clips stay at 1.0.
     */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        if (clip == null) {
            return 1.0f;
        }
        if (isClipNamed(clip, "use_bow")
            || isClipNamed(clip, "use_shield")
            || isClipNamed(clip, "use_crossbow")
            || isClipNamed(clip, "use_crossbow_shot")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "use_trident")
            || isClipNamed(clip, "use_trident_throw")
            || isClipNamed(clip, "use_trident_throw_loyalty")
            || isClipNamed(clip, "use_trident_throw_riptide")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "attack_mace")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "use_eat")
            || isClipNamed(clip, "use_drink")) {
            return 1.0f;
        }
        // Swimming, walk-on-water and dry-out are matched by identity with the active static
        // clips, so a different variant instance of the same name falls through to 1.0.
        if (clip == SWIMING_CLIP || clip == WALK_ON_WATER_CLIP) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "falling_in_water")) {
            return 1.0f;
        }
        if (clip == DRY_OUT_CLIP) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "hand_in")
            || isClipNamed(clip, "hand_out")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "interact")) {
            return 5.4f / Math.max(0.01f, ANIMATION_SPEED);
        }
        return 1.0f;
    }

    /**
     * Mining uses the player's main arm, or RIGHT when there is no player.
     */
    public static HumanoidArm getMiningArm() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? HumanoidArm.RIGHT : mc.player.getMainArm();
    }

    public static HumanoidArm getUseArm(Minecraft mc, InteractionHand hand) {
        if (mc == null || mc.player == null) {
            return HumanoidArm.RIGHT;
        }
        return hand == InteractionHand.OFF_HAND ? opposite(mc.player.getMainArm()) : mc.player.getMainArm();
    }

    /**
     * Right arm is the main hand for a right-handed player and the off hand otherwise, and the
     * left arm the reverse; MAIN_HAND when context is missing.
     */
    public static InteractionHand getHandForArm(Minecraft mc, HumanoidArm arm) {
        if (mc == null || mc.player == null || arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        boolean mainRight = mc.player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Any input other than LEFT, including null, yields LEFT.
     */
    private static HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

}
