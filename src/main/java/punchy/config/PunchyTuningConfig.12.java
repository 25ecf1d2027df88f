package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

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

        // Optional empty-hand arm tuning.
        public EmptyHandEntry emptyHand;

        // Proxy overrides keyed by model identifier.
        public Map<String, Pose> chestProxy = new HashMap<>();

        public Map<String, Pose> fluidProxy = new HashMap<>();

        public Map<String, Pose> enchantParticleProxy = new HashMap<>();

        public Map<String, Pose> paddleProxy = new HashMap<>();

        public Map<String, Pose> fishingLineProxy = new HashMap<>();

        // Explicit overrides keyed by item identifier.
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();

        // List of custom groups in compat JSON
        @SerializedName(value = "customGroups", alternate = {"custom_groups"})
        public List<CustomGroupDefinition> customGroups;
    }

    /**
     * A trailing ".json" is stripped, so "foo.json" and "foo" load the same profile. Sources are
     * merged in a fixed order: the punchy namespace, then the minecraft namespace, then the local
     * config file.
     */
    private static Data loadCompatProfile(ResourceManager resourceManager, String profile) {
        String p = profile;
        if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);

        Data out = null;

        if (resourceManager != null) {
            Data rpPunchy = loadCompatProfileFromResource(resourceManager, "punchy", "compat/" + p + ".json", p);
            out = mergeData(out, rpPunchy);

            Data rpMinecraft = loadCompatProfileFromResource(resourceManager, "minecraft", "punchy/compat/" + p + ".json", p);
            out = mergeData(out, rpMinecraft);
        }

        // Optional config directory override.
        Path dir = getCompatDirectory();
        try {
            Files.createDirectories(dir);
        } catch (Exception ignored) {}

        Path file = dir.resolve(p + ".json");
        // A local file that cannot be read or parsed is skipped, and the pack result is kept.
        if (Files.exists(file)) {
            try (FileReader r = new FileReader(file.toFile())) {
                Data local = GSON.fromJson(r, Data.class);
                out = mergeData(out, local);
            } catch (Exception ignored) {}
        }

        return finalizeCompatData(p, out);
    }

    /**
     * Returns null when nothing is found or any step throws, so callers treat a failed source the
     * same as an absent one.
     */
    private static Data loadCompatProfileFromResource(ResourceManager resourceManager, String namespace, String relPath, String logName) {
        Identifier id = Identifier.fromNamespaceAndPath(namespace, relPath);
        try {
            List<Resource> stack = tryGetResourceStack(resourceManager, id);
            // When the stack lookup yields nothing, all stacks under the parent folder are listed
            // and this id is picked out. For example, "compat/foo.json" lists "compat". A path
            // with no slash lists the whole relPath.
            if ((stack == null || stack.isEmpty()) && resourceManager != null) {
                String listPrefix = relPath.contains("/") ? relPath.substring(0, relPath.lastIndexOf('/')) : relPath;
                Map<Identifier, List<Resource>> discovered = tryListResourceStacks(resourceManager, listPrefix);
                if (discovered != null && !discovered.isEmpty()) {
                    stack = discovered.get(id);
                }
            }
            if (stack != null && !stack.isEmpty()) {
                Data out = null;
                // Merge the stack from its last entry to its first.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Resource resource = stack.get(i);
                    Data layer = readCompatResource(resource);
                    out = mergeData(out, layer);
                }
                return finalizeCompatData(logName, out);
            }

            // This is the single-resource fallback used when neither stack lookup produced
            // entries.
            Optional<Resource> resourceOpt = resourceManager.getResource(id);
            if (resourceOpt.isEmpty()) return null;
            return finalizeCompatData(logName, readCompatResource(resourceOpt.get()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The method is looked up reflectively by name, so any lookup or invoke failure yields null
     * rather than an exception. Entries that are not Resource instances are dropped.
     */
    private static List<Resource> tryGetResourceStack(ResourceManager resourceManager, Identifier id) {
        if (resourceManager == null || id == null) return null;
        try {
            Method m = resourceManager.getClass().getMethod("getResourceStack", Identifier.class);
            Object out = m.invoke(resourceManager, id);
            if (!(out instanceof List<?> raw)) return null;
            List<Resource> result = new ArrayList<>();
            for (Object entry : raw) {
                if (entry instanceof Resource resource) {
                    result.add(resource);
                }
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Listing uses an accept-all filter. Non-Identifier keys and empty or non-Resource stacks are
     * dropped, and an empty result is returned as null.
     */
    private static Map<Identifier, List<Resource>> tryListResourceStacks(ResourceManager resourceManager, String path) {
        if (resourceManager == null || path == null || path.isBlank()) return null;
        try {
            Method m = resourceManager.getClass().getMethod("listResourceStacks", String.class, Predicate.class);
            Object out = m.invoke(resourceManager, path, (Predicate<Identifier>) ignored -> true);
            if (!(out instanceof Map<?, ?> raw) || raw.isEmpty()) return null;
            Map<Identifier, List<Resource>> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                if (!(entry.getKey() instanceof Identifier key)) continue;
                if (!(entry.getValue() instanceof List<?> values) || values.isEmpty()) continue;
                List<Resource> stack = new ArrayList<>();
                for (Object value : values) {
                    if (value instanceof Resource resource) {
                        stack.add(resource);
                    }
                }
                if (!stack.isEmpty()) {
                    result.put(key, stack);
                }
            }
            return result.isEmpty() ? null : result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Files are decoded as UTF-8. Any read or parse error gives null, which the merge callers
     * accept as an absent layer.
     */
    private static Data readCompatResource(Resource resource) {
        if (resource == null) return null;
        try (InputStream is = resource.open(); InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            Data parsed = GSON.fromJson(r, Data.class);
            mixpacksInfo("[mixpacks] resource-read sourcePack={} data={}", resource.sourcePackId(), summarizeCompatData(parsed));
            return parsed;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data copyData(Data in) {
        if (in == null) return null;
        return GSON.fromJson(GSON.toJsonTree(in), Data.class);
    }

    /**
     * This is a deep copy through a Gson tree, followed by restoring mix_pack_option on both
     * animation lists.
     */
    private static GroupEntry copyGroupEntry(GroupEntry in) {
        if (in == null) return null;
        GroupEntry out = GSON.fromJson(GSON.toJsonTree(in), GroupEntry.class);
        restoreCustomAnimationMixPackOptions(in.customAnimation, out.customAnimation);
        restoreCustomAnimationMixPackOptions(in.customItemAnimations, out.customItemAnimations);
        return out;
    }

    private static EmptyHandEntry copyEmptyHandEntry(EmptyHandEntry in) {
        if (in == null) return null;
        EmptyHandEntry out = GSON.fromJson(GSON.toJsonTree(in), EmptyHandEntry.class);
        restoreCustomAnimationMixPackOptions(in.customAnimation, out.customAnimation);
        restoreCustomAnimationMixPackOptions(in.customItemAnimations, out.customItemAnimations);
        return out;
    }

    private static SpecificEntry copySpecificEntry(SpecificEntry in) {
        if (in == null) return null;
        SpecificEntry out = GSON.fromJson(GSON.toJsonTree(in), SpecificEntry.class);
        restoreCustomAnimationMixPackOptions(in.customAnimation, out.customAnimation);
        restoreCustomAnimationMixPackOptions(in.customItemAnimations, out.customItemAnimations);
        return out;
    }

    /**
     * Gson round trips do not carry mix_pack_option back, so it is copied over by list index. Only
     * the first min(source, copy) entries are touched, and null entries are skipped.
     */
    private static void restoreCustomAnimationMixPackOptions(List<CustomAnimationEntry> source, List<CustomAnimationEntry> copy) {
        if (source == null || copy == null || source.isEmpty() || copy.isEmpty()) return;
        int n = Math.min(source.size(), copy.size());
        for (int i = 0; i < n; i++) {
            CustomAnimationEntry sourceEntry = source.get(i);
            CustomAnimationEntry copyEntry = copy.get(i);
            if (sourceEntry == null || copyEntry == null) continue;
            copyEntry.mix_pack_option = sourceEntry.mix_pack_option;
        }
    }

    /**
     * Base takes precedence; overlay only fills what base lacks. Base is mutated in place and
     * returned. If either side is null, the other is returned without copying.
     */
    private static Data mergeDataPreferBase(Data base, Data overlay) {
        if (overlay == null) return base;
        if (base == null) return overlay;

        base.globalItem = mergeSideSetPreferBase(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSetPreferBase(base.globalArm, overlay.globalArm);
        base.emptyHand = mergeEmptyHandPreferBase(base.emptyHand, overlay.emptyHand);

        base.item = mergeGroupEntryMapPreferBase(base.item, overlay.item);
        base.armMesh = mergeSideSetMapPreferBase(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMapPreferBase(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMapPreferBase(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMapPreferBase(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMapPreferBase(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMapPreferBase(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMapPreferBase(base, base.itemSpecific, overlay.itemSpecific);
        base.customGroups = mergeCustomGroupsPreferBase(base.customGroups, overlay.customGroups);
        return base;
    }

    /**
     * Each side is taken from the overlay only when the base side is null. An overlay with both
     * sides null is ignored, so it never creates an empty SideSet.
     */
    private static SideSet mergeSideSetPreferBase(SideSet base, SideSet overlay) {
        if (overlay == null || (overlay.right == null && overlay.left == null)) return base;
        if (base == null) base = new SideSet();
        if (base.right == null && overlay.right != null) base.right = overlay.right;
        if (base.left == null && overlay.left != null) base.left = overlay.left;
        return base;
    }

    private static EmptyHandEntry mergeEmptyHandPreferBase(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) return base;
        if (base == null) base = new EmptyHandEntry();

        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    /**
     * Existing keys are merged side by side; new keys take the overlay SideSet object itself, not
     * a copy.
     */
    private static Map<String, SideSet> mergeSideSetMapPreferBase(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SideSet> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            SideSet cur = base.get(e.getKey());
            if (cur == null) {
                base.put(e.getKey(), e.getValue());
            } else {
                base.put(e.getKey(), mergeSideSetPreferBase(cur, e.getValue()));
            }
        }
        return base;
    }

    /**
     * putIfAbsent keeps the base pose for duplicate keys. Null keys or values in the overlay are
     * skipped.
     */
    private static Map<String, Pose> mergePoseMapPreferBase(Map<String, Pose> base, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, Pose> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            base.putIfAbsent(e.getKey(), e.getValue());
        }
        return base;
    }

    /**
     * Every overlay key goes through the entry merge, which returns the overlay entry directly
     * when the base has none.
     */
    private static Map<String, GroupEntry> mergeGroupEntryMapPreferBase(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, GroupEntry> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            GroupEntry merged = mergeGroupEntryPreferBase(base.get(e.getKey()), e.getValue());
            base.put(e.getKey(), merged);
        }
        return base;
    }

    /**
     * Base values win and overlay values only fill null or empty fields. A JSON null or an empty
     * list counts as unset, so the overlay can fill it.
     */
    private static GroupEntry mergeGroupEntryPreferBase(GroupEntry base, GroupEntry overlay) {
        if (overlay == null) return base;
        if (base == null) return overlay;
        // This mutates the overlay. Top-level right/left are folded into transforms before
        // merging, so an overlay that only sets right/left still contributes.
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }

        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;

        if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    /**
     * Entries are keyed by the raw key string, while protection is decided from the resolved item
     * id.
     */
    private static Map<String, SpecificEntry> mergeSpecificMapPreferBase(Data baseData, Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            Identifier itemId = resolveSpecificItemId(e.getKey());
            // The protection flags are computed against the whole base Data, so higher-priority
            // transforms elsewhere keep this overlay's transforms out of the result.
            boolean protectTransforms = hasHigherPriorityTransformsForItem(baseData, itemId);
            boolean protectArmTransforms = hasHigherPriorityArmTransformsForItem(baseData, itemId);
            SpecificEntry merged = mergeSpecificEntryPreferBase(base.get(e.getKey()), e.getValue(), protectTransforms, protectArmTransforms);
            base.put(e.getKey(), merged);
        }
        return base;
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay) {
        return mergeSpecificEntryPreferBase(base, overlay, false, false);
    }

    /**
     * Base wins field by field and overlay only fills gaps; when both protect flags are set, an
     * existing base is returned unchanged.
     */
    private static SpecificEntry mergeSpecificEntryPreferBase(
            SpecificEntry base,
            SpecificEntry overlay,
            boolean protectTransforms,
            boolean protectArmTransforms
    ) {
        if (overlay == null) return base;
        // With no base entry, the overlay is returned as is unless a protection applies. In that
        // case a copy is made so the nulled transforms do not change the caller's overlay object.
        if (base == null) {
            if (!protectTransforms && !protectArmTransforms) return overlay;
            SpecificEntry out = copySpecificEntry(overlay);
            if (protectTransforms) out.transforms = null;
            if (protectArmTransforms) out.armTransforms = null;
            return out;
        }
        // Past this point, scalar fields fill only where base is null, and JSON or list fields
        // fill only where base is null, JSON null or empty.
        if (protectTransforms && protectArmTransforms) return base;

        if (base.kind == null) base.kind = overlay.kind;
        if (base.armKind == null) base.armKind = overlay.armKind;
        if (base.renamed == null) base.renamed = overlay.renamed;
        if (base.model == null) base.model = overlay.model;
        if (base.customModelData == null) base.customModelData = overlay.customModelData;

        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;

        if ((base.animation == null || base.animation.isEmpty()) && overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }

        // Transforms are merged last, and only when not protected, so a protected base keeps its
        // own transforms even if they are null.
        if (!protectTransforms) {
            base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        }
        if (!protectArmTransforms) {
            base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        }
        return base;
    }

}
