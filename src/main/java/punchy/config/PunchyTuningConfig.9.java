package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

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

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        GroupEntry groupEntry;
        EmptyHandEntry emptyHandEntry;
        SpecificEntry specificEntry;
    }

    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        Identifier itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<Identifier> mergedSpecificItems = new LinkedHashSet<>();
        final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixCatalog {
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    /**
     * Builds a pack-id to rank map for the compat files in compatIds; a lower number means an
     * earlier rank. Null or empty input gives an empty map, and ids with no readable stack
     * contribute nothing.
     */
    private static Map<String, Integer> resolveCompatPackPriorities(ResourceManager resourceManager, Set<Identifier> compatIds) {
        Map<String, Integer> priorities = new HashMap<>();
        if (compatIds == null || compatIds.isEmpty()) {
            return priorities;
        }

        List<List<String>> stackOrders = new ArrayList<>();
        for (Identifier id : compatIds) {
            List<Resource> stack = tryGetResourceStack(resourceManager, id);
            // If the direct stack lookup gives nothing, the parent folder is listed and the exact
            // id is picked out of that listing. A path with no '/' searches the path itself.
            if ((stack == null || stack.isEmpty()) && resourceManager != null) {
                String searchPath = id.getPath().contains("/") ? id.getPath().substring(0, id.getPath().lastIndexOf('/')) : id.getPath();
                Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }

            if (stack == null || stack.isEmpty()) {
                continue;
            }

            // Walk the stack in reverse to record pack ids from lowest to highest priority.
            List<String> lowToHigh = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Duplicate source ids in one stack are dropped so each pack appears once per stack
            // order; entries with a null or blank source id are skipped entirely.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource resource = stack.get(i);
                if (resource == null || resource.sourcePackId() == null || resource.sourcePackId().isBlank()) {
                    continue;
                }
                if (seen.add(resource.sourcePackId())) {
                    lowToHigh.add(resource.sourcePackId());
                }
            }
            if (!lowToHigh.isEmpty()) {
                stackOrders.add(lowToHigh);
            }
        }

        // Packs the user has selected are ranked first, in the order the repository returns them,
        // so they win any tie with an id seen only in a resource stack. Each id keeps the first
        // rank it gets; the value is the insertion count, e.g. packs A, B, then an unseen
        // stack-only pack C give A=0, B=1, C=2.
        List<String> selectedPackIds = getSelectedResourcePackIds();
        if (!selectedPackIds.isEmpty()) {
            for (String packId : selectedPackIds) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                priorities.put(packId, priorities.size());
            }
            mixpacksInfo("[mixpacks] compat selected resource-pack order {}", selectedPackIds);
        }

        // Stack-derived ids fill gaps after the selected list. Stacks are taken in the iteration
        // order of compatIds, so an id present in several stacks ranks where it first appears.
        for (List<String> stackOrder : stackOrders) {
            mixpacksInfo("[mixpacks] compat observed resource stack {}", stackOrder);
            for (String packId : stackOrder) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                priorities.put(packId, priorities.size());
            }
        }
        mixpacksInfo("[mixpacks] compat resolved priorities {}", priorities);

        return priorities;
    }

    private static List<String> getSelectedResourcePackIds() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return Collections.emptyList();
        }
        PackRepository repository = client.getResourcePackRepository();
        if (repository == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (Pack pack : repository.getSelectedPacks()) {
            if (pack == null) {
                continue;
            }
            String id = pack.getId();
            if (id == null || id.isBlank()) {
                continue;
            }
            result.add(id);
        }
        return result;
    }

    private static Set<String> discoverCompatProfilesFromResourcePacks(ResourceManager resourceManager) {
        Set<String> result = new LinkedHashSet<>();
        if (resourceManager == null) {
            return result;
        }

        // Profiles are gathered from the minecraft-namespace folder first and then the
        // punchy-namespace folder. The LinkedHashSet keeps that discovery order and drops repeated
        // names.
        collectCompatProfiles(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatProfiles(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    /**
     * Returns an empty catalog when there is no manager or no profile. Slots keep the order in
     * which they are first created.
     */
    private static MixCatalog buildMixCatalog(ResourceManager resourceManager, Set<String> profiles) {
        MixCatalog catalog = new MixCatalog();
        if (resourceManager == null || profiles == null || profiles.isEmpty()) {
            mixpacksInfo("[mixpacks] catalog build skipped profiles={} resourceManager={}",
                    profiles == null ? "null" : profiles.size(), resourceManager != null);
            return catalog;
        }
        mixpacksInfo("[mixpacks] catalog build start profiles={}", profiles);

        for (String profile : profiles) {
            if (profile == null || profile.isBlank()) {
                continue;
            }
            // Both locations are collected for every profile. Because slots are keyed by id, the
            // same kind or item from either layout lands in one shared slot.
            collectMixCatalogProfile(resourceManager, catalog, profile, "punchy", "compat/" + profile + ".json");
            collectMixCatalogProfile(resourceManager, catalog, profile, "minecraft", "punchy/compat/" + profile + ".json");
        }
        mixpacksInfo("[mixpacks] catalog build done slots={}", catalog.slots.size());
        for (MixSlotDef slot : catalog.slots.values()) {
            if (slot == null) {
                continue;
            }
            mixpacksInfo("[mixpacks] slot={} type={} label='{}' options={} resourceOrder={} mergedSpecificItems={}",
                    slot.slotId, slot.type, slot.label, slot.optionOrder, slot.resourceOrderOption, slot.mergedSpecificItems);
        }
        return catalog;
    }

    /**
     * Reads one profile file in one namespace and adds its slots and options to catalog. Both
     * namespace layouts are read for each profile, so options from both end up in the same slots.
     */
    private static void collectMixCatalogProfile(ResourceManager resourceManager, MixCatalog catalog,
                                                 String profile, String namespace, String path) {
        Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
        List<Resource> stack = tryGetResourceStack(resourceManager, id);
        if ((stack == null || stack.isEmpty()) && resourceManager != null) {
            String searchPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
            Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
            if (stacks != null && !stacks.isEmpty()) {
                stack = stacks.get(id);
            }
        }
        if (stack != null && !stack.isEmpty()) {
            mixpacksInfo("[mixpacks] profile={} namespace={} stackSize={}", profile, namespace, stack.size());
            Data cumulative = null;
            // The stack is walked from its last entry to its first, and each parsed layer is
            // merged onto everything before it. Each source pack therefore registers as an option
            // carrying the cumulative data up to and including its own layer, not just its own
            // file. For example, with layers X then Y, option Y gets X merged with Y.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource resource = stack.get(i);
                if (resource == null) {
                    continue;
                }
                Data data = readCompatResource(resource);
                if (data == null) {
                    mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} parsed=false mode=stack",
                            profile, namespace, resource.sourcePackId());
                    continue;
                }
                String optionId = normalizeMixOption(resource.sourcePackId());
                // The parsed layer is copied before merging so that later merges never change the
                // object read from that resource.
                cumulative = mergeData(cumulative, copyData(data));
                mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} optionId={} parsed=true mode=stack_merged",
                        profile, namespace, resource.sourcePackId(), optionId);
                mixpacksInfo("[mixpacks] profile={} namespace={} optionId={} cumulative={}",
                        profile, namespace, optionId, summarizeCompatData(cumulative));
                collectMixSlotsFromData(catalog, cumulative, optionId);
            }
            // Once a non-empty stack is found, the single-resource path below is skipped, even if
            // every layer failed to parse.
            return;
        }
        // This runs only when no stack was found. Any exception from the lookup or the parse is
        // swallowed and ends in the stack=empty log line.
        try {
            Optional<Resource> resource = resourceManager.getResource(id);
            if (resource.isPresent()) {
                Data data = readCompatResource(resource.get());
                if (data != null) {
                    String optionId = normalizeMixOption(resource.get().sourcePackId());
                    mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} optionId={} parsed=true mode=single",
                            profile, namespace, resource.get().sourcePackId(), optionId);
                    mixpacksInfo("[mixpacks] profile={} namespace={} optionId={} data={}",
                            profile, namespace, optionId, summarizeCompatData(data));
                    collectMixSlotsFromData(catalog, data, optionId);
                    return;
                } else {
                    mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} parsed=false mode=single",
                            profile, namespace, resource.get().sourcePackId());
                }
            }
        } catch (Exception ignored) {
        }
        mixpacksInfo("[mixpacks] profile={} namespace={} stack=empty", profile, namespace);
    }

    /**
     * Turns one data set into slots. The slot is created even for the "punchy_default" option, but
     * that option never registers as a choice and never stores a payload. Entries without any mix
     * payload, and keys that do not resolve to a kind or an item, are skipped before any slot is
     * made.
     */
    private static void collectMixSlotsFromData(MixCatalog catalog, Data data, String optionId) {
        if (catalog == null || data == null || optionId == null || optionId.isBlank()) {
            return;
        }

        if (data.item != null) {
            for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                GroupEntry group = entry.getValue();
                if (!hasMixPayload(group)) {
                    continue;
                }
                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.getKey());
                if (kind == null) {
                    continue;
                }
                String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.KIND;
                    def.kind = kind;
                    def.label = prettySlotLabel(kind.name());
                    return def;
                });
                if ("punchy_default".equals(optionId)) {
                    continue;
                }
                registerMixSlotOption(slot, optionId);
                MixSlotPayload payload = payloadFromGroup(group, kind, optionId);
                mixpacksInfo("[mixpacks] collect kind slot={} option={} source={}",
                        slot.slotId, optionId, summarizeGroupEntry(group));
                mixpacksInfo("[mixpacks] collect kind slot={} option={} payload={}",
                        slot.slotId, optionId, summarizePayload(payload));
                registerMixSlotPayload(slot, optionId, payload);
            }
        }

        if (data.emptyHand != null && hasMixPayload(data.emptyHand)) {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
            String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
            MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                MixSlotDef def = new MixSlotDef();
                def.slotId = key;
                def.type = MixSlotType.KIND;
                def.kind = kind;
                def.label = prettySlotLabel(kind.name());
                return def;
            });
            if (!"punchy_default".equals(optionId)) {
                registerMixSlotOption(slot, optionId);
                MixSlotPayload payload = payloadFromEmptyHand(data.emptyHand, kind, optionId);
                mixpacksInfo("[mixpacks] collect kind slot={} option={} source={}",
                        slot.slotId, optionId, summarizeEmptyHandEntry(data.emptyHand));
                mixpacksInfo("[mixpacks] collect kind slot={} option={} payload={}",
                        slot.slotId, optionId, summarizePayload(payload));
                registerMixSlotPayload(slot, optionId, payload);
            }
        }

        if (data.itemSpecific != null) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                SpecificEntry specific = entry.getValue();
                if (!hasMixPayload(specific)) {
                    continue;
                }
                Identifier itemId = resolveSpecificItemId(entry.getKey());
                if (itemId == null) {
                    continue;
                }

                // An explicit kind on the entry wins; otherwise the kind is looked up from the
                // item itself.
                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(specific.kind);
                if (kind == null) {
                    kind = resolveKindForItem(itemId);
                }

                // When a kind is known, the item is folded into that kind's slot as a per-item
                // payload, so no separate "specific:" slot is made for it. mergedSpecificItems
                // records the item even for "punchy_default".
                if (kind != null) {
                    VanillaFirstPersonItemLayer.ToolKind resolvedKind = kind;
                    String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
                    MixSlotDef slot = catalog.slots.computeIfAbsent(kindSlotId, key -> {
                        MixSlotDef def = new MixSlotDef();
                        def.slotId = key;
                        def.type = MixSlotType.KIND;
                        def.kind = resolvedKind;
                        def.label = prettySlotLabel(resolvedKind.name());
                        return def;
                    });
                    slot.mergedSpecificItems.add(itemId);
                    if ("punchy_default".equals(optionId)) {
                        continue;
                    }
                    registerMixSlotOption(slot, optionId);
                    MixSlotPayload payload = payloadFromSpecific(specific, resolvedKind, optionId);
                    mixpacksInfo("[mixpacks] collect merged-specific hostSlot={} item={} option={} source={}",
                            slot.slotId, itemId, optionId, summarizeSpecificEntry(specific));
                    mixpacksInfo("[mixpacks] collect merged-specific hostSlot={} item={} option={} payload={}",
                            slot.slotId, itemId, optionId, summarizePayload(payload));
                    registerMixSlotSpecificPayload(slot, optionId, itemId, payload);
                    continue;
                }

                // Only items whose kind cannot be resolved get their own SPECIFIC slot, keyed by
                // the full item id.
                String slotId = "specific:" + itemId;
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.SPECIFIC;
                    def.itemId = itemId;
                    def.label = "Item Specific: " + itemId;
                    return def;
                });
                if (!"punchy_default".equals(optionId)) {
                    registerMixSlotOption(slot, optionId);
                    MixSlotPayload payload = payloadFromSpecific(specific, null, optionId);
                    mixpacksInfo("[mixpacks] collect specific slot={} option={} source={}",
                            slot.slotId, optionId, summarizeSpecificEntry(specific));
                    mixpacksInfo("[mixpacks] collect specific slot={} option={} payload={}",
                            slot.slotId, optionId, summarizePayload(payload));
                    registerMixSlotPayload(slot, optionId, payload);
                }
            }
        }
    }

    /**
     * The first real option ever registered becomes resourceOrderOption and is never replaced
     * afterwards. optionOrder keeps first-seen order and ignores repeats.
     */
    private static void registerMixSlotOption(MixSlotDef slot, String optionId) {
        if (slot == null || optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
            return;
        }
        if (!slot.optionOrder.contains(optionId)) {
            slot.optionOrder.add(optionId);
        }
        if (slot.resourceOrderOption == null || slot.resourceOrderOption.isBlank()) {
            slot.resourceOrderOption = optionId;
        }
    }

    /**
     * A repeated option for the same slot is merged onto what is already stored, with later data
     * layered on top, rather than replacing it.
     */
    private static void registerMixSlotPayload(MixSlotDef slot, String optionId, MixSlotPayload payload) {
        if (slot == null || optionId == null || optionId.isBlank() || payload == null) {
            return;
        }
        MixSlotPayload existing = slot.optionPayloads.get(optionId);
        MixSlotPayload merged = mergeMixSlotPayload(existing, payload);
        slot.optionPayloads.put(optionId, merged);
        mixpacksInfo("[mixpacks] catalog payload slot={} option={} incoming={} existing={} merged={}",
                slot.slotId,
                optionId,
                summarizePayload(payload),
                summarizePayload(existing),
                summarizePayload(merged));
    }

    private static void registerMixSlotSpecificPayload(MixSlotDef slot, String optionId, Identifier itemId, MixSlotPayload payload) {
        if (slot == null || optionId == null || optionId.isBlank() || itemId == null || payload == null) {
            return;
        }
        LinkedHashMap<Identifier, MixSlotPayload> items = slot.optionSpecificPayloads.computeIfAbsent(optionId, key -> new LinkedHashMap<>());
        MixSlotPayload existing = items.get(itemId);
        items.put(itemId, mergeMixSlotPayload(existing, payload));
    }

    /**
     * Always returns fresh copies and never the inputs themselves, so stored payloads do not share
     * entries with incoming data. Overlay fields win; a null overlay kind keeps the base kind, and
     * a null overlay returns base unchanged.
     */
    private static MixSlotPayload mergeMixSlotPayload(MixSlotPayload base, MixSlotPayload overlay) {
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            MixSlotPayload copy = new MixSlotPayload();
            copy.kind = overlay.kind;
            copy.groupEntry = copyGroupEntry(overlay.groupEntry);
            copy.emptyHandEntry = copyEmptyHandEntry(overlay.emptyHandEntry);
            copy.specificEntry = copySpecificEntry(overlay.specificEntry);
            return copy;
        }

        MixSlotPayload merged = new MixSlotPayload();
        merged.kind = overlay.kind != null ? overlay.kind : base.kind;
        merged.groupEntry = mergeGroupEntry(copyGroupEntry(base.groupEntry), copyGroupEntry(overlay.groupEntry));
        merged.emptyHandEntry = mergeEmptyHand(copyEmptyHandEntry(base.emptyHandEntry), copyEmptyHandEntry(overlay.emptyHandEntry));
        merged.specificEntry = mergeSpecificEntry(copySpecificEntry(base.specificEntry), copySpecificEntry(overlay.specificEntry));
        return merged;
    }

    /**
     * True if either list has at least one entry; a null list and an empty list count the same.
     */
    private static boolean hasAnimationPayload(List<CustomAnimationEntry> customAnimation, List<CustomAnimationEntry> customItemAnimations) {
        return (customAnimation != null && !customAnimation.isEmpty()) || (customItemAnimations != null && !customItemAnimations.isEmpty());
    }

    /**
     * Any single set field counts as a payload, even one holding a false value. A physics value
     * that is JSON null is treated as absent.
     */
    private static boolean hasMixPayload(GroupEntry entry) {
        return entry != null && (
                hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || entry.transforms != null
                        || entry.armTransforms != null
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || readCompatParticleEffects(entry) != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasMixPayload(EmptyHandEntry entry) {
        return entry != null && (
                hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || entry.transforms != null
                        || entry.armTransforms != null
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasMixPayload(SpecificEntry entry) {
        return entry != null && (
                hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || entry.kind != null
                        || entry.armKind != null
                        || entry.renamed != null
                        || entry.model != null
                        || entry.customModelData != null
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.animation != null && !entry.animation.isEmpty())
                        || entry.transforms != null
                        || entry.armTransforms != null
                        || readCompatParticleEffects(entry) != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    /**
     * True if any of the three entries carries a mix payload; a payload whose entries are all
     * empty counts as meaningless.
     */
    private static boolean hasMeaningfulPayload(MixSlotPayload payload) {
        if (payload == null) {
            return false;
        }
        return hasMixPayload(payload.groupEntry)
                || hasMixPayload(payload.emptyHandEntry)
                || hasMixPayload(payload.specificEntry);
    }

    /**
     * Only the first non-null entry is read, in the order group, empty hand, specific, even if a
     * later entry holds animations.
     */
    private static List<CustomAnimationEntry> payloadCustomAnimation(MixSlotPayload payload) {
        if (payload == null) {
            return null;
        }
        if (payload.groupEntry != null) {
            return payload.groupEntry.customAnimation;
        }
        if (payload.emptyHandEntry != null) {
            return payload.emptyHandEntry.customAnimation;
        }
        if (payload.specificEntry != null) {
            return payload.specificEntry.customAnimation;
        }
        return null;
    }

    private static List<CustomAnimationEntry> payloadCustomItemAnimations(MixSlotPayload payload) {
        if (payload == null) {
            return null;
        }
        if (payload.groupEntry != null) {
            return payload.groupEntry.customItemAnimations;
        }
        if (payload.emptyHandEntry != null) {
            return payload.emptyHandEntry.customItemAnimations;
        }
        if (payload.specificEntry != null) {
            return payload.specificEntry.customItemAnimations;
        }
        return null;
    }

    /**
     * Writes to the same first non-null entry that payloadCustomAnimation reads from, and does
     * nothing when all three entries are null.
     */
    private static void setPayloadCustomAnimation(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
        if (payload == null) {
            return;
        }
        if (payload.groupEntry != null) {
            payload.groupEntry.customAnimation = entries;
            return;
        }
        if (payload.emptyHandEntry != null) {
            payload.emptyHandEntry.customAnimation = entries;
            return;
        }
        if (payload.specificEntry != null) {
            payload.specificEntry.customAnimation = entries;
        }
    }
}
