package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.tuning.TuningProfileManager;

/**
 * Tuning data for every Punchy-held fake.
 */
public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/MixPacks");
    private static Data BASELINE_STATE;
    private static boolean APPLYING_COMPAT_OVERLAY;

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public List<CustomAnimationEntry> default_animations;
        public Map<String, SideSet> armMesh = new HashMap<>();
        // Per-side fallbacks for items and arms without a more specific entry.
        public SideSet globalItem;
        public SideSet globalArm;
        // Placement poses for the proxy fakes, consumed by the layer's per-proxy render.
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        // Exact-registry-id controls layered on top of the type-level entries.
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        // User-defined groups: group name -> item entries.
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    private static final class MixCatalog {
        // slot id -> slot def (insertion order preserved).
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    private static final class CompatResourceEntry {
        final Identifier id;
        final String profile;
        final Resource resource;
        final int packPriority;
        final int discoveryOrder;
        final int stackOrder;

        CompatResourceEntry(Identifier id, String profile, Resource resource, int packPriority, int discoveryOrder, int stackOrder) {
            this.id = id;
            this.profile = profile;
            this.resource = resource;
            this.packPriority = packPriority;
            this.discoveryOrder = discoveryOrder;
            this.stackOrder = stackOrder;
        }
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
    private static MixCatalog MIX_CATALOG = new MixCatalog();

    /**
     * Float fields use the tolerance compare. Boxed flags use Objects.equals, so a null flag
     * differs from an explicit false.
     */
    private static boolean poseEquals(Pose a, Pose b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return nearlyEqual(a.scale, b.scale)
                && nearlyEqual(a.offX, b.offX) && nearlyEqual(a.offY, b.offY) && nearlyEqual(a.offZ, b.offZ)
                && nearlyEqual(a.rotX, b.rotX) && nearlyEqual(a.rotY, b.rotY) && nearlyEqual(a.rotZ, b.rotZ)
                && nearlyEqual(a.pivotX, b.pivotX) && nearlyEqual(a.pivotY, b.pivotY) && nearlyEqual(a.pivotZ, b.pivotZ)
                && Objects.equals(a.physics, b.physics)
                && Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean nearlyEqual(float a, float b) {
        // An absolute tolerance of 1e-6, so 0.5000001 and 0.5 compare as equal; a difference of
        // 0.00001 does not.
        return Math.abs(a - b) <= 0.000001F;
    }

    /**
     * A side-specific value of null falls back to the common value, while an explicit false on the
     * side overrides a common true.
     */
    private static Boolean resolveSideKeepArmTuning(Boolean common, Boolean sideSpecific) {
        return sideSpecific != null ? sideSpecific : common;
    }

    /**
     * Sets empty maps to null so they are left out of saved JSON. globalItem, globalArm and the
     * list fields are left untouched.
     */
    private static void pruneEmptyCollections(Data d) {
        if (d.item != null && d.item.isEmpty()) d.item = null;
        if (d.armMesh != null && d.armMesh.isEmpty()) d.armMesh = null;
        if (d.chestProxy != null && d.chestProxy.isEmpty()) d.chestProxy = null;
        if (d.fluidProxy != null && d.fluidProxy.isEmpty()) d.fluidProxy = null;
        if (d.enchantParticleProxy != null && d.enchantParticleProxy.isEmpty()) d.enchantParticleProxy = null;
        if (d.paddleProxy != null && d.paddleProxy.isEmpty()) d.paddleProxy = null;
        if (d.fishingLineProxy != null && d.fishingLineProxy.isEmpty()) d.fishingLineProxy = null;
        if (d.itemSpecific != null && d.itemSpecific.isEmpty()) d.itemSpecific = null;
    }

    private static boolean isSideSetEqual(SideSet a, SideSet b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return poseEquals(a.right, b.right) && poseEquals(a.left, b.left);
    }

    private static boolean isGroupEntryEqual(GroupEntry a, GroupEntry b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return isSideSetEqual(a.transforms, b.transforms)
                && isSideSetEqual(a.armTransforms, b.armTransforms)
                && Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    /**
     * armMesh is not checked here, so a Data holding only armMesh entries counts as empty.
     */
    private static boolean isDataEmpty(Data d) {
        if (d == null) return true;
        // A side set whose right and left poses are both null counts as empty, the same as a
        // missing side set.
        boolean globalsEmpty = (d.globalItem == null || (d.globalItem.right == null && d.globalItem.left == null))
                && (d.globalArm == null || (d.globalArm.right == null && d.globalArm.left == null));
        boolean mapsEmpty = (d.item == null || d.item.isEmpty())
                && (d.itemSpecific == null || d.itemSpecific.isEmpty())
                && (d.chestProxy == null || d.chestProxy.isEmpty())
                && (d.fluidProxy == null || d.fluidProxy.isEmpty())
                && (d.enchantParticleProxy == null || d.enchantParticleProxy.isEmpty())
                && (d.paddleProxy == null || d.paddleProxy.isEmpty())
                && (d.fishingLineProxy == null || d.fishingLineProxy.isEmpty());
        return globalsEmpty && mapsEmpty;
    }

    /**
     * Removes any entry from {@code d} that equals the same entry in {@link #BASELINE_STATE},
     * so only deltas against the baseline remain. No-op when {@link #BASELINE_STATE} is null.
     */
    private static void stripRedundantEntries(Data d) {
        // Entries are compared against the baseline key by key. A key missing from the baseline is
        // compared with null, so it is kept unless its own value is also null.
        if (d == null || BASELINE_STATE == null) return;

        // 1. Top-level globalItem / globalArm SideSets.
        if (isSideSetEqual(d.globalItem, BASELINE_STATE.globalItem)) d.globalItem = null;
        if (isSideSetEqual(d.globalArm, BASELINE_STATE.globalArm)) d.globalArm = null;

        // 2. item + armMesh maps.
        if (d.item != null) {
            Map<String, GroupEntry> base = BASELINE_STATE.item;
            d.item.entrySet().removeIf(e ->
                    isGroupEntryEqual(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.item.isEmpty()) d.item = null;
        }
        if (d.armMesh != null) {
            Map<String, SideSet> base = BASELINE_STATE.armMesh;
            d.armMesh.entrySet().removeIf(e ->
                    isSideSetEqual(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.armMesh.isEmpty()) d.armMesh = null;
        }

        // 3. Pose-only proxy maps.
        if (d.chestProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.chestProxy;
            d.chestProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.chestProxy.isEmpty()) d.chestProxy = null;
        }
        if (d.fluidProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fluidProxy;
            d.fluidProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.fluidProxy.isEmpty()) d.fluidProxy = null;
        }
        if (d.enchantParticleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.enchantParticleProxy;
            d.enchantParticleProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.enchantParticleProxy.isEmpty()) d.enchantParticleProxy = null;
        }
        if (d.paddleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.paddleProxy;
            d.paddleProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.paddleProxy.isEmpty()) d.paddleProxy = null;
        }
        if (d.fishingLineProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fishingLineProxy;
            d.fishingLineProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.fishingLineProxy.isEmpty()) d.fishingLineProxy = null;
        }

        // 4. itemSpecific per-registry-id tuning maps.
        if (d.itemSpecific != null) {
            Map<String, SpecificEntry> baseSpecific = BASELINE_STATE.itemSpecific;
            d.itemSpecific.entrySet().removeIf(e -> {
                SpecificEntry basEntry = baseSpecific == null ? null : baseSpecific.get(e.getKey());
                // An itemSpecific entry is dropped only when every field matches its baseline
                // entry: kind, arm kind, renamed, the tilt and keep-arm flags, and both side sets.
                boolean kindMatch = Objects.equals(e.getValue().kind, basEntry == null ? null : basEntry.kind);
                boolean armKindMatch = Objects.equals(e.getValue().armKind, basEntry == null ? null : basEntry.armKind);
                boolean renamedMatch = Objects.equals(e.getValue().renamed, basEntry == null ? null : basEntry.renamed);
                boolean disableSprintTiltMatch = Objects.equals(
                        e.getValue().disableSprintLateralTilt,
                        basEntry == null ? null : basEntry.disableSprintLateralTilt);
                boolean keepArmTuningMatch = Objects.equals(
                        e.getValue().keepArmTuning,
                        basEntry == null ? null : basEntry.keepArmTuning);
                boolean keepTriggerArmTuningMatch = Objects.equals(
                        e.getValue().keepTriggerArmTuning,
                        basEntry == null ? null : basEntry.keepTriggerArmTuning);
                boolean keepArmTuningLMatch = Objects.equals(
                        e.getValue().keepArmTuningL,
                        basEntry == null ? null : basEntry.keepArmTuningL);
                boolean keepArmTuningRMatch = Objects.equals(
                        e.getValue().keepArmTuningR,
                        basEntry == null ? null : basEntry.keepArmTuningR);
                boolean transformsMatch = isSideSetEqual(
                        e.getValue().transforms,
                        basEntry == null ? null : basEntry.transforms);
                boolean armTransformsMatch = isSideSetEqual(
                        e.getValue().armTransforms,
                        basEntry == null ? null : basEntry.armTransforms);
                return kindMatch && armKindMatch && renamedMatch && disableSprintTiltMatch
                        && keepArmTuningMatch && keepTriggerArmTuningMatch
                        && keepArmTuningLMatch && keepArmTuningRMatch
                        && transformsMatch && armTransformsMatch;
            });
            if (d.itemSpecific.isEmpty()) d.itemSpecific = null;
        }

        // Catches armMesh and the other maps that were already empty but not null before
        // stripping, so that none of them are serialized as empty objects.
        pruneEmptyCollections(d);
    }

    private static void saveData(Data d) {
        File f = getFile();
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // Write errors are dropped silently, and the parent directory is created first because
        // FileWriter does not create it.
        try (FileWriter w = new FileWriter(f)) { GSON.toJson(d, w); }
        catch (Exception e) { }
    }

    /**
     * Persist one compat overlay profile payload to {@code <compat dir>/<profile>.json}.
     */
    private static void saveCompatData(String profile, Data d) {
        Path compatDir = getCompatDirectory();
        try {
            Files.createDirectories(compatDir);
            Path out = compatDir.resolve(profile + ".json");
            try (FileWriter w = new FileWriter(out.toFile())) {
                GSON.toJson(d, w);
            }
            mirrorCompatResource(profile, out);
        } catch (Exception ignored) {
            // Compat overlay write failures are ignored.
        }
    }

    /**
     * Development convenience: also refresh the repo resource copy when running from a
     * workspace that has a {@code src} directory.
     */
    private static void mirrorCompatResource(String profile, Path source) {
        // Only the items_compat profile is mirrored, and only when the working directory contains
        // a src folder.
        if (!"items_compat".equals(profile) || source == null) return;
        try {
            Path workspace = Path.of("").toAbsolutePath();
            Path srcRoot = workspace.resolve("src");
            if (!Files.exists(srcRoot)) return;
            Path compatDir = srcRoot
                    .resolve("main").resolve("resources")
                    .resolve("assets").resolve("minecraft")
                    .resolve("punchy").resolve("compat");
            Files.createDirectories(compatDir);
            Path dest = compatDir.resolve(source.getFileName());
            // Overwrites the resource copy on every save.
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Non-fatal dev convenience only.
        }
    }

    /**
     * Parse and apply compat-pack JSON resources discovered in the active resource packs.
     */
    private static void applyCompatOverlays(ResourceManager manager) {
        installBundledCompatProfiles();
        Set<String> compatProfiles = discoverCompatProfilesFromResourcePacks(manager);

        // Rebuild the mix-packs catalog on every reload; when mix mode is off, the catalog is
        // emptied and stored selections are cleared.
        if (isMixThePacksEnabled()) {
            MIX_CATALOG = buildMixCatalog(manager, compatProfiles);
        } else {
            MIX_CATALOG = new MixCatalog();
            PunchyConfig.clearAnimationPackSelections();
        }

        // With no compat profiles discovered, nothing is merged, and REGISTRY_CUSTOM_GROUPS and
        // the applied data stay as they were.
        if (compatProfiles.isEmpty()) return;

        Data merged = buildMergedCompatOverlay(manager);
        if (merged != null) {
            if (merged.customGroups != null) {
                for (CustomGroupDefinition g : merged.customGroups) {
                    // Groups are added by name without clearing old entries first. A later overlay
                    // group with the same name replaces the earlier one, and a group with no name
                    // or no items is skipped.
                    if (g.name != null && g.items != null) REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                }
            }
            // The flag is raised only while the merged overlay is applied, and the finally block
            // lowers it even when applyData throws, so it never stays set after this block.
            APPLYING_COMPAT_OVERLAY = true;
            try {
                applyData(merged);
            } finally {
                APPLYING_COMPAT_OVERLAY = false;
            }
            // Apply the picked Mix The Packs candidates on top of the merged overlay.
            if (isMixThePacksEnabled()) {
                applyMixSelections();
            }
            reapplyActiveProfileEmptyHandOverrides();
        }
    }

    /**
     * Compat overlays may provide the baseline empty-hand look, but the active profile wins:
     * reapply any authored empty-hand payload from it after compat data lands.
     */
    private static void reapplyActiveProfileEmptyHandOverrides() {
        Data activeOverrides = readActiveProfileEmptyHandOverrides();
        // Nothing is reapplied when the active profile has no empty-hand payload, and a failure
        // while applying is logged rather than passed on to the reload.
        if (activeOverrides == null || isDataEmpty(activeOverrides)) return;

        try {
            applyData(activeOverrides);
        } catch (Exception ex) {
            LOGGER.error("[mixpacks] failed to reapply active profile empty-hand overrides", ex);
        }
    }

    private static Data readActiveProfileEmptyHandOverrides() {
        Path activeProfilePath = TuningProfileManager.getActiveProfileFilePath();
        // A missing or non-regular profile file, a read or parse failure, or JSON that parses to
        // null all give null, meaning "no overrides".
        if (activeProfilePath == null || !Files.isRegularFile(activeProfilePath)) return null;

        Data active;
        try (FileReader reader = new FileReader(activeProfilePath.toFile())) {
            active = GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }
        if (active == null) return null;

        Data overrides = new Data();
        if (hasMixPayload(active.emptyHand)) {
            overrides.emptyHand = copyEmptyHandEntry(active.emptyHand);
        }
        if (active.item != null) {
            // Only the EMPTY_HAND group is taken from the item map; every other item entry in the
            // active profile is ignored here.
            GroupEntry emptyGroup = active.item.get(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name());
            if (hasMixPayload(emptyGroup)) {
                overrides.item = new HashMap<>();
                overrides.item.put(
                        VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name(),
                        copyGroupEntry(emptyGroup));
            }
        }
        pruneEmptyCollections(overrides);
        // Null is returned instead of an empty Data, so callers can check for "no overrides" with
        // a single null test.
        return isDataEmpty(overrides) ? null : overrides;
    }

    /**
     * Merge compat overlays in descending pack-priority order; each entry is merged with the
     * already merged data as base.
     */
    private static Data buildMergedCompatOverlay(ResourceManager manager) {
        List<CompatResourceEntry> entries = collectCompatResourceEntries(manager);
        if (entries.isEmpty()) return null;

        Data merged = null;

        for (CompatResourceEntry entry : entries) {
            Data parsed = readCompatResource(entry.resource);
            if (parsed == null) {
                mixpacksInfo(
                        "[mixpacks] compat-merge skip sourcePack={} profile={} id={} parsed=false",
                        entry.resource != null ? entry.resource.sourcePackId() : "null",
                        entry.profile,
                        entry.id);
                continue;
            }
            // The parsed overlay is copied before merging, so the merged result does not share the
            // parsed object; mergeDataPreferBase receives the data merged so far as its base.
            merged = mergeDataPreferBase(merged, copyData(parsed));
            mixpacksInfo(
                    "[mixpacks] compat-merge apply sourcePack={} profile={} id={} priority={} order={} data={}",
                    entry.resource.sourcePackId(),
                    entry.profile,
                    entry.id,
                    entry.packPriority,
                    entry.discoveryOrder,
                    summarizeCompatData(parsed)
            );
        }

        if (!entries.isEmpty()) {
            StringJoiner order = new StringJoiner(" -> ");
            for (CompatResourceEntry e : entries) {
                if (e == null || e.resource == null) continue;
                order.add(e.resource.sourcePackId() + "[" + e.profile + "]");
            }
            mixpacksInfo("[mixpacks] compat-merge order {}", order);
        }

        return finalizeCompatData("resourcepacks", merged);
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(ResourceManager manager) {
        Map<Identifier, String> compatResources = discoverCompatResourceIds(manager);
        if (compatResources.isEmpty()) return Collections.emptyList();

        Map<String, Integer> packPriorities = resolveCompatPackPriorities(manager, compatResources.keySet());
        List<CompatResourceEntry> entries = new ArrayList<>();
        int discoveryOrder = 0;
        // Fallback priorities start one above the highest priority that was resolved, so packs
        // with no known priority sort ahead of every resolved pack. With resolved priorities 0 to
        // 4 the first fallback is 5; with none resolved it is 0.
        AtomicInteger nextFallbackPriority = new AtomicInteger(packPriorities.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1);
        for (Map.Entry<Identifier, String> compatEntry : compatResources.entrySet()) {
            Identifier id = compatEntry.getKey();
            String profile = compatEntry.getValue();
            List<Resource> stack = tryGetResourceStack(manager, id);
            // When the stack lookup gives nothing, the parent folder of the id is listed and the
            // id is looked up there. For "punchy/compat/items.json" the folder searched is
            // "punchy/compat"; a path with no slash is searched as it stands.
            if ((stack == null || stack.isEmpty()) && manager != null) {
                String searchPath = id.getPath().contains("/") ? id.getPath().substring(0, id.getPath().lastIndexOf('/')) : id.getPath();
                Map<Identifier, List<Resource>> stacks = tryListResourceStacks(manager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }
            if (stack != null && !stack.isEmpty()) {
                int stackOrder = 0;
                // Walks the stack from its last element to its first, so with a three-resource
                // stack, index 2 gets stackOrder 0, index 1 gets stackOrder 1 and index 0 gets
                // stackOrder 2; that stackOrder is the third sort key, after equal pack priority
                // and discovery order.
                for (int i = stack.size() - 1; i >= 0; i--) { // topmost pack first
                    Resource resource = stack.get(i);
                    if (resource == null) continue;
                    int packPriority = getOrAllocatePackPriority(packPriorities, resource.sourcePackId(), nextFallbackPriority);
                    entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, stackOrder++));
                }
                discoveryOrder++;
                continue;
            }
            // Last fallback is a single resource. A failed lookup is skipped, but discoveryOrder
            // still advances so that later ids keep distinct order values.
            try {
                Optional<Resource> single = manager.getResource(id);
                if (single.isPresent()) {
                    Resource resource = single.get();
                    int packPriority = getOrAllocatePackPriority(packPriorities, resource.sourcePackId(), nextFallbackPriority);
                    entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, 0));
                }
            } catch (Exception ignored) { }
            discoveryOrder++;
        }
        // Sorts by pack priority, highest first, then discovery order, stack order and id text.
        // Priorities 3, 5 and 5 are visited as 5, 5, 3, and the two 5s are split by discovery
        // order. buildMergedCompatOverlay merges in exactly this order.
        entries.sort(Comparator
                .comparingInt((CompatResourceEntry entry) -> entry.packPriority).reversed()
                .thenComparingInt(entry -> entry.discoveryOrder)
                .thenComparingInt(entry -> entry.stackOrder)
                .thenComparing(entry -> entry.id.toString()));
        return entries;
    }

    private static int getOrAllocatePackPriority(Map<String, Integer> packPriorities, String packId, AtomicInteger nextFallbackPriority) {
        // A blank or missing pack id gets a fresh priority on every call and is never cached, so
        // two such resources never share a priority.
        if (packId == null || packId.isBlank()) return nextFallbackPriority.getAndIncrement();
        Integer existing = packPriorities.get(packId);
        if (existing != null) return existing;
        // An unknown pack id gets the next fallback once, and that value is stored, so later
        // resources from the same pack reuse it.
        int allocated = nextFallbackPriority.getAndIncrement();
        packPriorities.put(packId, allocated);
        return allocated;
    }

    /**
     * Discover compat ids from active resources, mapping each id to its lower-cased profile name.
     */
    private static Map<Identifier, String> discoverCompatResourceIds(ResourceManager manager) {
        // The LinkedHashMap keeps ids in the order they were found, and that order sets
        // discoveryOrder later on.
        Map<Identifier, String> result = new LinkedHashMap<>();
        if (manager == null) return result;
        // minecraft:punchy/compat/*.json
        collectCompatResourceIds(manager, "punchy/compat", "minecraft", "punchy/compat/", result);
        // punchy:compat/*.json
        collectCompatResourceIds(manager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static void collectCompatResourceIds(ResourceManager manager, String searchPath, String namespace,
                                                 String prefix, Map<Identifier, String> result) {
        Map<Identifier, Resource> found = manager.listResources(searchPath,
                loc -> loc.getNamespace().equals(namespace)
                        && loc.getPath().startsWith(prefix)
                        && loc.getPath().endsWith(".json"));
        for (Identifier id : found.keySet()) {
            String path = id.getPath();
            String file = path.substring(prefix.length());
            // Strips the five-character ".json" suffix, so "compat/items.json" yields the profile
            // "items".
            if (file.endsWith(".json")) file = file.substring(0, file.length() - 5);
            // putIfAbsent keeps the first profile name for each id. Names are lower-cased with the
            // ROOT locale, so "Items.JSON" under the prefix stays ".JSON"-suffixed only if it
            // already passed the filter; "Items.json" becomes "items". A name that is blank after
            // its suffix is removed is skipped.
            if (!file.isBlank()) result.putIfAbsent(id, file.toLowerCase(Locale.ROOT));
        }
    }

}
