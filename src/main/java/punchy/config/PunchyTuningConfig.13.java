package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final String[] BUNDLED_COMPAT_PROFILES = new String[] {"items_compat"};

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = {"defaultAnimations"})
        public List<CustomAnimationEntry> default_animations;
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = {"custom_groups"})
        public List<CustomGroupDefinition> customGroups;
    }

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    /**
     * True when an item-specific entry or the first matching group entry already defines a right
     * or left item transform, so lower-priority transforms should yield; null data or id gives
     * false.
     */
    private static boolean hasHigherPriorityTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) {
            return false;
        }
        SpecificEntry specific = data.itemSpecific == null ? null : data.itemSpecific.get(itemId.toString());
        if (specific != null && hasSideSetData(specific.transforms)) {
            return true;
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.transforms);
    }

    /**
     * Same check as for item transforms, but on armTransforms: a specific entry wins first, then
     * the first matching group.
     */
    private static boolean hasHigherPriorityArmTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) {
            return false;
        }
        SpecificEntry specific = data.itemSpecific == null ? null : data.itemSpecific.get(itemId.toString());
        if (specific != null && hasSideSetData(specific.armTransforms)) {
            return true;
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.armTransforms);
    }

    /**
     * Returns the first group in data.item whose key matches the item, in the map's iteration
     * order; with a HashMap that order is not the file order, so two matching groups give no
     * guaranteed winner.
     */
    private static GroupEntry resolveHighestPriorityGroupEntryForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null || data.item == null || data.item.isEmpty()) {
            return null;
        }
        String itemKey = itemId.toString();
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            // Skip malformed entries so one null key or value from JSON does not stop the lookup.
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (groupEntryMatchesItem(data, entry.getKey(), itemKey, itemId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * A group key matches either by naming a custom group that lists the item's full id string, or
     * by naming a ToolKind constant that the item resolves to.
     */
    private static boolean groupEntryMatchesItem(Data data, String groupKey, String itemKey, Identifier itemId) {
        if (groupKey == null || itemKey == null || itemId == null) {
            return false;
        }
        // Custom groups are checked first, so a custom group named like a ToolKind constant wins
        // for the items it lists.
        List<String> customGroupItems = resolveCustomGroupItems(data == null ? null : data.customGroups, groupKey);
        if (customGroupItems != null && customGroupItems.contains(itemKey)) {
            return true;
        }
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for any key that is
            // not a ToolKind name; the catch turns that into "no match".
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(groupKey);
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
            // Unknown ids fall back to AIR, which never matches, so a stale id in config cannot
            // claim a group.
            if (item == Items.AIR) {
                return false;
            }
            ItemStack stack = safeStack(item);
            // Overrides are left out here, so this lookup does not recurse back into config-driven
            // kind overrides; a missing stack counts as INGREDIENT.
            VanillaFirstPersonItemLayer.ToolKind resolvedKind = stack != null
                ? ToolKindResolver.resolveItemKindWithoutOverrides(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT)
                : VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
            return resolvedKind == kind;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Name match ignores case; the first definition with that name wins, and entries missing a
     * name or item list are skipped.
     */
    private static List<String> resolveCustomGroupItems(List<CustomGroupDefinition> customGroups, String name) {
        if (customGroups == null || customGroups.isEmpty() || name == null) {
            return null;
        }
        for (CustomGroupDefinition entry : customGroups) {
            if (entry == null || entry.name == null || entry.items == null) {
                continue;
            }
            if (entry.name.equalsIgnoreCase(name)) {
                return entry.items;
            }
        }
        return null;
    }

    private static boolean hasSideSetData(SideSet set) {
        // A side set counts as data only if at least one side is set; an empty object in JSON is
        // treated as absent.
        return set != null && (set.right != null || set.left != null);
    }

    /**
     * Adds overlay groups only when their lowercased name is new, so base definitions win on name
     * clashes; unnamed overlay entries are always appended. The base list is changed in place.
     */
    private static List<CustomGroupDefinition> mergeCustomGroupsPreferBase(List<CustomGroupDefinition> base, List<CustomGroupDefinition> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        List<CustomGroupDefinition> merged = base;
        if (merged == null) {
            merged = new ArrayList<>();
        }
        Set<String> knownNames = new HashSet<>();
        for (CustomGroupDefinition entry : merged) {
            if (entry != null && entry.name != null && !entry.name.isBlank()) {
                knownNames.add(entry.name.toLowerCase(Locale.ROOT));
            }
        }
        for (CustomGroupDefinition entry : overlay) {
            if (entry == null) {
                continue;
            }
            if (entry.name != null && !entry.name.isBlank()) {
                String key = entry.name.toLowerCase(Locale.ROOT);
                if (knownNames.add(key)) {
                    merged.add(entry);
                }
            } else {
                merged.add(entry);
            }
        }
        return merged;
    }

    /**
     * Folds overlay into base in place and returns base; fields the overlay leaves null or empty
     * keep the base value. Either side null returns the other unchanged.
     */
    private static Data mergeData(Data base, Data overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        base.globalItem = mergeSideSet(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSet(base.globalArm, overlay.globalArm);
        base.default_animations = mergeCustomAnimationEntryLists(base.default_animations, overlay.default_animations);
        base.emptyHand = mergeEmptyHand(base.emptyHand, overlay.emptyHand);
        base.item = mergeGroupEntryMap(base.item, overlay.item);
        base.armMesh = mergeSideSetMap(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMap(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMap(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMap(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMap(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMap(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMap(base.itemSpecific, overlay.itemSpecific);
        // Custom groups are appended here without name dedupe; since lookup takes the first name
        // match, base definitions still win over later ones with the same name.
        if (overlay.customGroups != null && !overlay.customGroups.isEmpty()) {
            if (base.customGroups == null) {
                base.customGroups = new ArrayList<>();
            }
            base.customGroups.addAll(overlay.customGroups);
        }
        return base;
    }

    /**
     * Per-side override: a side the overlay leaves null keeps the base pose, so an overlay can
     * change just the left or right hand.
     */
    private static SideSet mergeSideSet(SideSet base, SideSet overlay) {
        if (overlay == null) {
            return base;
        }
        // An overlay with both sides null counts as absent and never replaces an existing base
        // set.
        if (overlay.right == null && overlay.left == null) {
            return base;
        }
        SideSet result = base == null ? new SideSet() : base;
        if (overlay.right != null) {
            result.right = overlay.right;
        }
        if (overlay.left != null) {
            result.left = overlay.left;
        }
        return result;
    }

    /**
     * Same overlay rules as the group merge: nullable flags only overwrite when set, JSON null
     * physics is ignored, and an empty betterCombat value keeps the base.
     */
    private static EmptyHandEntry mergeEmptyHand(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) {
            return base;
        }
        EmptyHandEntry result = base == null ? new EmptyHandEntry() : base;
        result.transforms = mergeSideSet(result.transforms, overlay.transforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            result.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            result.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            result.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            result.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            result.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            result.keepArmTuningR = overlay.keepArmTuningR;
        }
        result.armTransforms = mergeSideSet(result.armTransforms, overlay.armTransforms);
        result.customAnimation = mergeCustomAnimationEntryLists(result.customAnimation, overlay.customAnimation);
        result.customItemAnimations = mergeCustomAnimationEntryLists(result.customItemAnimations, overlay.customItemAnimations);
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            result.betterCombat = overlay.betterCombat;
        }
        return result;
    }

    /**
     * Whole-entry replace per key: an overlay armMesh set replaces the base set for that key
     * outright rather than merging sides.
     */
    private static Map<String, SideSet> mergeSideSetMap(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, SideSet> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Whole-entry replace per key for proxy poses; null keys or values in the overlay are skipped.
     */
    private static Map<String, Pose> mergePoseMap(Map<String, Pose> base, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, Pose> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Unlike the pose maps, group entries with the same key are merged field by field.
     */
    private static Map<String, GroupEntry> mergeGroupEntryMap(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, GroupEntry> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            GroupEntry merged = mergeGroupEntry(result.get(entry.getKey()), entry.getValue());
            result.put(entry.getKey(), merged);
        }
        return result;
    }

    /**
     * Field-wise merge of one group entry into base, which is changed and returned.
     */
    private static GroupEntry mergeGroupEntry(GroupEntry base, GroupEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        // Top-level right/left on the overlay are folded into transforms first, so the shorthand
        // form still merges side by side; this also writes into the overlay object.
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        base.customAnimation = mergeCustomAnimationEntryLists(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryLists(base.customItemAnimations, overlay.customItemAnimations);
        // The particle fields are replaced as whole JSON values, never merged inside.
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if (overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if (overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SpecificEntry> mergeSpecificMap(Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, SpecificEntry> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            SpecificEntry merged = mergeSpecificEntry(result.get(entry.getKey()), entry.getValue());
            result.put(entry.getKey(), merged);
        }
        return result;
    }

    /**
     * Field-wise merge of an item-specific entry; any overlay value that is null, JSON null or
     * empty leaves the base value in place.
     */
    private static SpecificEntry mergeSpecificEntry(SpecificEntry base, SpecificEntry overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        if (overlay.kind != null) {
            base.kind = overlay.kind;
        }
        if (overlay.armKind != null) {
            base.armKind = overlay.armKind;
        }
        if (overlay.renamed != null) {
            base.renamed = overlay.renamed;
        }
        if (overlay.model != null) {
            base.model = overlay.model;
        }
        if (overlay.customModelData != null) {
            base.customModelData = overlay.customModelData;
        }
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        if (overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        base.customAnimation = mergeCustomAnimationEntryLists(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryLists(base.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if (overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if (overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        return base;
    }

    /**
     * Turns a specific-entry key into an item id. A key that parses as an id is used as is;
     * otherwise the text before the first '#', '|' or '@' is tried. Example:
     * "minecraft:stick#named" gives "minecraft:stick".
     */
    private static Identifier resolveSpecificItemId(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }
        String trimmed = rawKey.trim();
        Identifier direct = Identifier.tryParse(trimmed);
        if (direct != null) {
            return direct;
        }
        // Keys may carry a qualifier after '#', '|' or '@'; cut at the earliest one.
        int cut = -1;
        int hash = trimmed.indexOf('#');
        int pipe = trimmed.indexOf('|');
        int at = trimmed.indexOf('@');
        // Only positions above zero count, so a key that starts with a separator has no id part
        // and yields null.
        if (hash > 0) {
            cut = hash;
        }
        if (pipe > 0 && (cut < 0 || pipe < cut)) {
            cut = pipe;
        }
        if (at > 0 && (cut < 0 || at < cut)) {
            cut = at;
        }
        // No usable separator means the key cannot be turned into an id.
        if (cut <= 0) {
            return null;
        }
        return Identifier.tryParse(trimmed.substring(0, cut).trim());
    }

    /**
     * True only when the key resolves to an id equal to itemId; null item or unparsable key gives
     * false.
     */
    private static boolean specificKeyTargetsItem(String rawKey, Identifier itemId) {
        if (itemId == null) {
            return false;
        }
        Identifier parsed = resolveSpecificItemId(rawKey);
        return parsed != null && parsed.equals(itemId);
    }

    private static Data finalizeCompatData(String profile, Data data) {
        return data;
    }

    private static Path getCompatDirectory() {
        Path configDir = getConfigDirectory();
        return configDir.resolve("minecraft/punchy/compat");
    }

    /**
     * Puts every tuning table back to its defaults before applying config, so values from a
     * previous load do not carry over. Proxy tunings taking a boolean are reset for both values of
     * that flag.
     */
    private static void resetAllTunings() {
        ToolTuning.resetDefaults();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.reset(kind);
        }
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.reset(kind);
        }
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.reset(kind, false);
            EnchantParticleProxyTuning.reset(kind, true);
        }
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.reset(kind, false);
            PaddleProxyTuning.reset(kind, true);
        }
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.reset(kind, false);
            FishingLineProxyTuning.reset(kind, true);
        }
    }

    /**
     * Falls back to a relative "config" path when no client instance is available.
     */
    private static Path getConfigDirectory() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            return client.gameDirectory.toPath().resolve("config");
        }
        return Path.of("config");
    }

    /**
     * Copies each bundled compat profile into the config compat folder, replacing what is there,
     * so these files are rewritten on every install call.
     */
    private static void installBundledCompatProfiles() {
        for (String profile : BUNDLED_COMPAT_PROFILES) {
            copyBundledCompatProfile(profile);
        }
    }

    /**
     * Any I/O error is swallowed, so a failed copy leaves the old file, or none, without stopping
     * load. A missing bundled resource is skipped.
     */
    private static void copyBundledCompatProfile(String profile) {
        try (InputStream stream = openBundledCompatStream(profile)) {
            if (stream == null) {
                return;
            }
            Path compatDir = getCompatDirectory();
            Files.createDirectories(compatDir);
            Path target = compatDir.resolve(profile + ".json");
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the resource manager, so a resource pack can supply the profile; falls back to the
     * classpath copy under assets when the client is absent or the lookup fails. May return null.
     */
    private static InputStream openBundledCompatStream(String profile) {
        Identifier id = Identifier.fromNamespaceAndPath("punchy", "compat/" + profile + ".json");
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            try {
                Optional<Resource> resource = client.getResourceManager().getResource(id);
                if (resource.isPresent()) {
                    return resource.get().open();
                }
            } catch (Exception ignored) {
            }
        }
        return PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/compat/" + profile + ".json");
    }
}
