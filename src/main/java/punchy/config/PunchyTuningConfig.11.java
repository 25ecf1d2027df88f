package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    // ===== Current baseline snapshot (Punchy Default compare target) =====
    private static Data BASELINE_STATE;

    public static final class SideSet { public Pose right; public Pose left; }

    public static final class Data {
        // Core tables
        public Map<String, GroupEntry> item = new HashMap<>();

        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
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
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }

    private enum MixSlotType { KIND, SPECIFIC }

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

    private static MixCatalog MIX_CATALOG = new MixCatalog();

/**
 * Returns the selected option of the kind slot that covers this slot's kind, taking the kind from
 * the item when the slot has none. Returns null when no kind can be found, and "punchy_default"
 * when the catalog has no "kind:<lowercase kind name>" slot. For example, kind PICKAXE looks up
 * "kind:pickaxe".
 */
private static String resolveInheritedKindOption(MixSlotDef slot) {
    if (slot == null) {
        return null;
    }
    VanillaFirstPersonItemLayer.ToolKind kind = slot.kind;
    if (kind == null && slot.itemId != null) {
        kind = resolveKindForItem(slot.itemId);
    }
    if (kind == null) {
        return null;
    }
    String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
    MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
    if (kindSlot == null) {
        return "punchy_default";
    }
    return resolveSelectedOption(kindSlot);
}

    /**
     * Rebuilds the live mix state in four passes over MIX_CATALOG.slots, in map iteration order.
     * Clears must run before applies, and kind slots must be applied before specific slots, so a
     * forced or auto-used specific slot always overrides what its kind slot merged for the same
     * item. A null or empty catalog changes nothing.
     */
    private static void applyMixSelections() {
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) return;
        // Clear all merged specific entries from kind slots first.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND || slot.mergedSpecificItems.isEmpty()) continue;
            for (Identifier itemId : slot.mergedSpecificItems) {
                if (itemId == null) continue;
                clearSpecificMixState(itemId);
            }
        }
        // Then clear specific slot states that are neither forced nor auto-used.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) continue;
            if (isSpecificSlotForced(slot) || shouldAutoUseSpecificSlot(slot)) continue;
            clearSpecificMixState(slot.itemId);
        }
        // Apply kind + merged specific per selected kind slot.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND) continue;
            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload;
            // "punchy_default" means the baseline snapshot rather than a pack option. For a kind
            // slot it can yield null when the baseline has no group for that kind, and that null
            // then resets the kind to the global snapshot.
            if ("punchy_default".equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                payload = slot.optionPayloads.get(selected);
                // An unknown or stale selection falls back to the option recorded as
                // resourceOrderOption, when one exists.
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }
            payload = composePayloadByType(slot, selected, payload);
            logMixApply("kind-pre", slot, selected, payload);
            // A non-default option whose composed payload carries nothing is skipped entirely, so
            // the kind keeps the state it already had instead of being reset. The default option
            // is never skipped, even with a null payload.
            if (!"punchy_default".equals(selected) && !hasMeaningfulPayload(payload)) {
                mixpacksWarn("[mixpacks] apply skipped slot={} type={} selected={} reason=empty_payload_preserve_existing",
                    slot.slotId, slot.type, selected);
                continue;
            }
            applyMixSlotPayload(slot, payload);
            logMixApply("kind-post", slot, selected, payload);
            if (slot.mergedSpecificItems.isEmpty()) continue;
            // Under the default selection no pack-side specific payload applies, and each merged
            // item falls back to its baseline specific entry. Under other selections a merged item
            // missing from the option's map gets a null payload, so after composition it may only
            // be cleared.
            Map<Identifier, MixSlotPayload> mergedSpecificPayloads = "punchy_default".equals(selected)
                ? Collections.emptyMap()
                : slot.optionSpecificPayloads.getOrDefault(selected, new LinkedHashMap<>());
            for (Identifier itemId : slot.mergedSpecificItems) {
                if (itemId == null) continue;
                MixSlotPayload specificPayload = mergedSpecificPayloads.get(itemId);
                if (specificPayload == null && "punchy_default".equals(selected)) {
                    specificPayload = baselineSpecificPayloadForItem(itemId, slot.kind);
                }
                specificPayload = composeMergedSpecificPayloadByType(slot, selected, itemId, specificPayload);
                logMixSpecificApply("merged-specific-pre", slot, selected, itemId, specificPayload);
                // This runs even when specificPayload is null. That clears the item's override,
                // because applySpecificPayload always clears before it checks the payload.
                applySpecificPayload(itemId, slot.kind, specificPayload);
                logMixSpecificApply("merged-specific-post", slot, selected, itemId, specificPayload);
            }
        }

        // Finally apply forced or auto-used specific slots.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC) continue;
            // Same test as the clearing pass, negated. Slots skipped here were already cleared
            // there, so the two conditions must stay in step.
            if (!isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) continue;
            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload;
            if ("punchy_default".equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                payload = slot.optionPayloads.get(selected);
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }
            payload = composePayloadByType(slot, selected, payload);
            logMixApply("specific-slot-pre", slot, selected, payload);
            // Unlike kind slots, an empty payload is not skipped here. applyMixSlotPayload clears
            // the item first, so an empty option removes the specific override.
            applyMixSlotPayload(slot, payload);
            logMixApply("specific-slot-post", slot, selected, payload);
        }
    }

    private static void logMixApply(String stage, MixSlotDef slot, String selected, MixSlotPayload payload) {
        if (slot == null) return;
        String state;
        if (slot.type == MixSlotType.KIND) {
            state = punchy.client.render.ToolTuning.debugDescribeKindState(slot.kind);
        } else if (slot.itemId != null) {
            ItemStack stack = stackForItemId(slot.itemId);
            state = stack == null ? ("item=" + slot.itemId + " stack=null") : punchy.client.render.ToolTuning.debugDescribeItemState(stack);
        } else {
            state = "state=unavailable";
        }
        mixpacksInfo("[mixpacks] apply stage={} slot={} type={} selected={} resourceOrder={} payload={} state={}",
            stage, slot.slotId, slot.type, selected, slot.resourceOrderOption, summarizePayload(payload), state);
    }

    private static void logMixSpecificApply(String stage, MixSlotDef slot, String selected, Identifier itemId, MixSlotPayload payload) {
        ItemStack stack = stackForItemId(itemId);
        String state = stack == null ? ("item=" + itemId + " stack=null") : punchy.client.render.ToolTuning.debugDescribeItemState(stack);
        mixpacksInfo("[mixpacks] apply stage={} hostSlot={} selected={} item={} payload={} state={}",
            stage, slot == null ? "null" : slot.slotId, selected, itemId, summarizePayload(payload), state);
    }

    /**
     * Reports only the first non-null entry, in the order group, empty hand, specific. A payload
     * holding several entries is therefore logged as its first one only.
     */
    private static String summarizePayload(MixSlotPayload payload) {
        if (payload == null) return "null";
        if (payload.groupEntry != null) {
            return "group{custom=" + summarizeEntries(payload.groupEntry.customAnimation)
                + ",item=" + summarizeEntries(payload.groupEntry.customItemAnimations) + "}";
        }
        if (payload.emptyHandEntry != null) {
            return "empty{custom=" + summarizeEntries(payload.emptyHandEntry.customAnimation)
                + ",item=" + summarizeEntries(payload.emptyHandEntry.customItemAnimations) + "}";
        }
        if (payload.specificEntry != null) {
            return "specific{kind=" + payload.specificEntry.kind
                + ",custom=" + summarizeEntries(payload.specificEntry.customAnimation)
                + ",item=" + summarizeEntries(payload.specificEntry.customItemAnimations) + "}";
        }
        return "empty-payload";
    }

    private static String summarizeCompatData(Data data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append("items=").append(summarizeGroupMap(data.item));
        sb.append(" emptyHand=").append(summarizeEmptyHandEntry(data.emptyHand));
        sb.append(" specific=").append(summarizeSpecificMap(data.itemSpecific));
        return sb.toString();
    }

    private static String summarizeGroupMap(Map<String, GroupEntry> map) {
        if (map == null || map.isEmpty()) return "0[]";
        // Output looks like "9[a=..., ..., ...+3]": the total size, at most six entries, then the
        // count left out. Entries with null keys are skipped and are counted in the remainder.
        StringJoiner joiner = new StringJoiner(", ", map.size() + "[", "]");
        int count = 0;
        for (Map.Entry<String, GroupEntry> entry : map.entrySet()) {
            if (entry == null || entry.getKey() == null) continue;
            joiner.add(entry.getKey() + "=" + summarizeGroupEntry(entry.getValue()));
            count++;
            if (count >= 6) break;
        }
        if (map.size() > count) joiner.add("...+" + (map.size() - count));
        return joiner.toString();
    }

    private static String summarizeSpecificMap(Map<String, SpecificEntry> map) {
        if (map == null || map.isEmpty()) return "0[]";
        StringJoiner joiner = new StringJoiner(", ", map.size() + "[", "]");
        int count = 0;
        for (Map.Entry<String, SpecificEntry> entry : map.entrySet()) {
            if (entry == null || entry.getKey() == null) continue;
            joiner.add(entry.getKey() + "=" + summarizeSpecificEntry(entry.getValue()));
            count++;
            if (count >= 6) break;
        }
        if (map.size() > count) joiner.add("...+" + (map.size() - count));
        return joiner.toString();
    }

    private static String summarizeGroupEntry(GroupEntry entry) {
        if (entry == null) return "null";
        List<String> particles = readCompatParticleEffects(entry);
        return "{custom=" + summarizeEntries(entry.customAnimation)
            + ",item=" + summarizeEntries(entry.customItemAnimations)
            + ",tx=" + summarizeSideSet(entry.transforms)
            + ",arm=" + summarizeSideSet(entry.armTransforms)
            + ",particles=" + (particles == null ? "0[]" : particles.toString())
            + ",betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size()) + "}";
    }

    private static String summarizeEmptyHandEntry(EmptyHandEntry entry) {
        if (entry == null) return "null";
        return "{custom=" + summarizeEntries(entry.customAnimation)
            + ",item=" + summarizeEntries(entry.customItemAnimations)
            + ",tx=" + summarizeSideSet(entry.transforms)
            + ",arm=" + summarizeSideSet(entry.armTransforms)
            + ",betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size()) + "}";
    }

    private static String summarizeSpecificEntry(SpecificEntry entry) {
        if (entry == null) return "null";
        List<String> particles = readCompatParticleEffects(entry);
        return "{kind=" + entry.kind
            + ",renamed=" + entry.renamed
            + ",model=" + entry.model
            + ",cmd=" + entry.customModelData
            + ",custom=" + summarizeEntries(entry.customAnimation)
            + ",item=" + summarizeEntries(entry.customItemAnimations)
            + ",animRefs=" + (entry.animation == null ? 0 : entry.animation.size())
            + ",tx=" + summarizeSideSet(entry.transforms)
            + ",arm=" + summarizeSideSet(entry.armTransforms)
            + ",particles=" + (particles == null ? "0[]" : particles.toString())
            + ",betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size()) + "}";
    }

    private static String summarizeSideSet(SideSet set) {
        if (set == null) return "none";
        return "R=" + (set.right != null) + ",L=" + (set.left != null);
    }

    /**
     * Shows at most six entries. For example, 8 entries print six summaries followed by "...+2".
     */
    private static String summarizeEntries(List<CustomAnimationEntry> entries) {
        if (entries == null || entries.isEmpty()) return "0[]";
        StringJoiner joiner = new StringJoiner(", ", entries.size() + "[", "]");
        int limit = Math.min(entries.size(), 6);
        for (int i = 0; i < limit; i++) {
            joiner.add(summarizeEntry(entries.get(i)));
        }
        if (entries.size() > limit) joiner.add("...+" + (entries.size() - limit));
        return joiner.toString();
    }

    /**
     * The clip label falls back from animation to name to var_1. The first value that is not blank
     * wins.
     */
    private static String summarizeEntry(CustomAnimationEntry entry) {
        if (entry == null) return "null";
        String clip = entry.animation;
        if (clip == null || clip.isBlank()) clip = entry.name;
        if (clip == null || clip.isBlank()) clip = entry.var_1;
        return (entry.type == null ? "null" : entry.type) + "->" + (clip == null || clip.isBlank() ? "null" : clip)
            + "@" + (entry.mix_pack_option == null ? "null" : entry.mix_pack_option);
    }

    private static ItemStack stackForItemId(Identifier itemId) {
        if (itemId == null) return null;
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        return safeStack(item);
    }

    /**
     * Looks up the baseline specific entry by the exact item id string first. If that fails, it
     * takes the first key that specificKeyTargetsItem matches, in map order. The kind comes from
     * the entry, then from fallbackKind, then from the item itself.
     */
    private static MixSlotPayload baselineSpecificPayloadForItem(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        if (itemId == null || BASELINE_STATE == null || BASELINE_STATE.itemSpecific == null || BASELINE_STATE.itemSpecific.isEmpty()) return null;
        SpecificEntry entry = BASELINE_STATE.itemSpecific.get(itemId.toString());
        if (entry == null) {
            for (Map.Entry<String, SpecificEntry> candidate : BASELINE_STATE.itemSpecific.entrySet()) {
                if (candidate == null || candidate.getKey() == null || candidate.getValue() == null) continue;
                if (specificKeyTargetsItem(candidate.getKey(), itemId)) {
                    entry = candidate.getValue();
                    break;
                }
            }
        }
        if (entry == null) return null;
        VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
        if (kind == null) kind = fallbackKind != null ? fallbackKind : resolveKindForItem(itemId);
        return payloadFromSpecific(entry, kind, "punchy_default");
    }

    /**
     * Always clears the item's existing override first, so a null or entry-less payload leaves the
     * item with no specific override. The entry is copied before its kind is filled in, so the
     * payload itself is not changed.
     */
    private static void applySpecificPayload(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind, MixSlotPayload payload) {
        if (itemId == null) return;
        clearSpecificMixState(itemId);
        if (payload == null) return;
        SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
        if (entry == null) return;
        if ((entry.kind == null || entry.kind.isBlank()) && fallbackKind != null) {
            entry.kind = fallbackKind.name();
        }
        // The change goes through applyData on a Data that holds only this one entry, which limits
        // the update to that item.
        Data temp = new Data();
        temp.itemSpecific.put(itemId.toString(), entry);
        applyData(temp);
    }

    /**
     * Returns null when no baseline was captured. The empty-hand kind reads
     * BASELINE_STATE.emptyHand, and other kinds read the group table keyed by the enum name. If
     * the empty hand has no baseline entry, the lookup falls through to the group table.
     */
    private static MixSlotPayload baselinePayloadForSlot(MixSlotDef slot) {
        if (slot == null || BASELINE_STATE == null) return null;
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND && BASELINE_STATE.emptyHand != null) {
                return payloadFromEmptyHand(BASELINE_STATE.emptyHand, VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, "punchy_default");
            }
            if (BASELINE_STATE.item == null || slot.kind == null) return null;
            GroupEntry entry = BASELINE_STATE.item.get(slot.kind.name());
            if (entry == null) return null;
            return payloadFromGroup(entry, slot.kind, "punchy_default");
        }
        if (slot.type == MixSlotType.SPECIFIC && slot.itemId != null && BASELINE_STATE.itemSpecific != null) {
            SpecificEntry entry = BASELINE_STATE.itemSpecific.get(slot.itemId.toString());
            if (entry == null) {
                for (Map.Entry<String, SpecificEntry> base : BASELINE_STATE.itemSpecific.entrySet()) {
                    if (base == null || base.getKey() == null || base.getValue() == null) continue;
                    if (specificKeyTargetsItem(base.getKey(), slot.itemId)) {
                        entry = base.getValue();
                        break;
                    }
                }
            }
            if (entry == null) return null;
            VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
            if (kind == null) kind = slot.kind != null ? slot.kind : resolveKindForItem(slot.itemId);
            return payloadFromSpecific(entry, kind, "punchy_default");
        }
        return null;
    }

    /**
     * Every path resets the target state before applying anything. A null payload, or one lacking
     * the entry type the slot needs, therefore leaves the kind at the global snapshot or the item
     * without an override.
     */
    private static void applyMixSlotPayload(MixSlotDef slot, MixSlotPayload payload) {
        if (slot == null) return;
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == null) return;
            resetKindMixState(slot.kind);
            if (payload == null) return;
            Data temp = new Data();
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND) {
                // EMPTY_HAND takes only emptyHandEntry, and every other kind takes only
                // groupEntry. A payload of the wrong shape applies nothing after the reset.
                if (payload.emptyHandEntry == null) return;
                temp.emptyHand = copyEmptyHandEntry(payload.emptyHandEntry);
            } else {
                if (payload.groupEntry == null) return;
                // Entries are copied before applyData, so the catalog payloads stay reusable
                // across repeated mix applications.
                temp.item.put(slot.kind.name(), copyGroupEntry(payload.groupEntry));
            }
            applyData(temp);
            return;
        }

        if (slot.type == MixSlotType.SPECIFIC) {
            if (slot.itemId == null) return;
            clearSpecificMixState(slot.itemId);
            if (payload == null) return;
            SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
            if (entry == null) return;
            if ((entry.kind == null || entry.kind.isBlank()) && slot.kind != null) {
                entry.kind = slot.kind.name();
            }
            Data temp = new Data();
            temp.itemSpecific.put(slot.itemId.toString(), entry);
            applyData(temp);
        }
    }

    private static void clearSpecificMixState(Identifier itemId) {
        if (itemId == null) return;
        punchy.client.render.ToolTuning.clearSpecificOverride(itemId);
        punchy.client.renderer.layer.ArmToolTuning.clearSpecificOverride(itemId);
    }

    private static void resetKindMixState(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return;

        // Clear runtime custom animations.
        ToolTuning.setGroupAnimation(kind, null);
        ToolTuning.setGroupItemAnimation(kind, null);

        // Reset both sides to the global snapshot.
        ToolTuning.apply(kind, false, ToolTuning.snapshotGlobal(false));
        ToolTuning.markKindAttached(kind, false);
        ToolTuning.apply(kind, true, ToolTuning.snapshotGlobal(true));
        ToolTuning.markKindAttached(kind, true);

        // Arm tuning uses a separate enum that is matched by name. Kinds with no arm counterpart
        // skip the arm reset instead of throwing.
        PlayerArmModelLayer.ToolKind armKind = null;
        try {
            armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
        } catch (IllegalArgumentException ignored) {}
        if (armKind == null) return;
        ArmToolTuning.apply(armKind, false, ArmToolTuning.snapshotGlobal(false));
        ArmToolTuning.markKindAttached(armKind, false);
        ArmToolTuning.apply(armKind, true, ArmToolTuning.snapshotGlobal(true));
        ArmToolTuning.markKindAttached(armKind, true);
    }

    /**
     * Adds profile names found under searchPath to out: the path with the prefix and the ".json"
     * suffix removed, lowercased, with blank names dropped. For example, prefix "profiles/" and
     * path "profiles/Foo.json" give "foo". Each path must start with the prefix, which the
     * resource filter ensures.
     */
    private static void collectCompatProfiles(ResourceManager resourceManager, String searchPath, String namespace, String prefix, Set<String> out) {
        Map<Identifier, Resource> map = resourceManager.listResources(searchPath, loc ->
            loc.getNamespace().equals(namespace) && loc.getPath().startsWith(prefix) && loc.getPath().endsWith(".json")
        );
        for (Identifier loc : map.keySet()) {
            String path = loc.getPath();
            String p = path.substring(prefix.length());
            // 5 is the length of ".json".
            if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);
            if (!p.isBlank()) out.add(p.toLowerCase(Locale.ROOT));
        }
    }

    private static SideSet resolveGlobalArm(Data data) {
        if (data == null) return null;
        return data.globalArm;
    }

    private static SideSet resolveGlobalItem(Data data) {
        if (data == null) return null;
        return data.globalItem;
    }

}
