package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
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
    /**
     * Only the first non-null entry is written, checked in the order group, empty-hand, specific.
     * A payload with none of these is left unchanged.
     */
    private static void setPayloadCustomItemAnimations(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
        if (payload == null) {
            return;
        }
        if (payload.groupEntry != null) {
            payload.groupEntry.customItemAnimations = entries;
        } else if (payload.emptyHandEntry != null) {
            payload.emptyHandEntry.customItemAnimations = entries;
        } else if (payload.specificEntry != null) {
            payload.specificEntry.customItemAnimations = entries;
        }
    }
    private static MixSlotPayload payloadFromGroup(GroupEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String optionId) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.groupEntry = copyGroupEntry(entry);
        if (payload.groupEntry != null) {
            payload.groupEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, optionId);
            payload.groupEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, optionId);
        }
        return payload;
    }
    private static MixSlotPayload payloadFromEmptyHand(EmptyHandEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String optionId) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.emptyHandEntry = copyEmptyHandEntry(entry);
        if (payload.emptyHandEntry != null) {
            payload.emptyHandEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, optionId);
            payload.emptyHandEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, optionId);
        }
        return payload;
    }
    private static MixSlotPayload payloadFromSpecific(SpecificEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String optionId) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.specificEntry = copySpecificEntry(entry);
        if (payload.specificEntry != null) {
            payload.specificEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, optionId);
            payload.specificEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, optionId);
        }
        return payload;
    }
    /**
     * Each entry is deep-copied through a Gson JSON tree, so tagging mix_pack_option on the copy
     * leaves the source entry untouched. Null entries are skipped, and an empty or null result is
     * returned as null rather than an empty list.
     */
    private static List<CustomAnimationEntry> copyCustomAnimationList(List<CustomAnimationEntry> input, String optionId) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        List<CustomAnimationEntry> copy = new ArrayList<>(input.size());
        String normalizedOption = normalizeMixOption(optionId);
        for (CustomAnimationEntry entry : input) {
            if (entry == null) {
                continue;
            }
            CustomAnimationEntry cloned = GSON.fromJson(GSON.toJsonTree(entry), CustomAnimationEntry.class);
            cloned.mix_pack_option = normalizedOption;
            copy.add(cloned);
        }
        return copy.isEmpty() ? null : copy;
    }
    /**
     * Example: "iron_SWORD" gives "Iron Sword". Empty parts from repeated underscores are skipped,
     * so no double spaces appear.
     */
    private static String prettySlotLabel(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }
    /**
     * Accepts either a ToolKind constant name, matched case-insensitively, or an item id whose
     * kind is then derived from the item. Returns null when neither one resolves.
     */
    private static VanillaFirstPersonItemLayer.ToolKind parseToolKind(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            Identifier id = resolveSpecificItemId(raw.trim());
            return id == null ? null : resolveKindForItem(id);
        }
    }
    private static VanillaFirstPersonItemLayer.ToolKind resolveKindForItem(Identifier itemId) {
        if (itemId == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (item == null) {
            return null;
        }
        // If the stack cannot be built (air, or construction fails), INGREDIENT is used as the
        // fallback kind.
        ItemStack stack = safeStack(item);
        if (stack == null) {
            return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
        }
        return ToolKindResolver.resolveItemKindWithoutOverrides(
            stack,
            VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
        );
    }
    /**
     * Any Throwable from ItemStack construction is caught and logged, and null is returned instead
     * of propagating.
     */
    private static ItemStack safeStack(Item item) {
        if (item == null || item == Items.AIR) {
            return null;
        }
        try {
            return new ItemStack(item);
        } catch (Throwable ex) {
            mixpacksDebug("[mixpacks] item stack creation deferred for item={} reason={}",
                    BuiltInRegistries.ITEM.getKey(item),
                    ex.toString());
            return null;
        }
    }
    /**
     * Folds every built-in source into "punchy_default" and prefixes everything else with "pack:".
     * Example: " Pack:Foo " becomes "pack:foo", while "vanilla", "pack:punchy" and blank all
     * become "punchy_default".
     */
    private static String normalizeMixOption(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "punchy_default";
        }
        String normalized = optionId.trim().toLowerCase(Locale.ROOT);
        if ("punchy_default".equals(normalized)) {
            return "punchy_default";
        }
        if (normalized.startsWith("pack:")) {
            normalized = normalized.substring("pack:".length());
        }
        if ("vanilla".equals(normalized) || "punchy".equals(normalized) || "mod_resources".equals(normalized)) {
            return "punchy_default";
        }
        return "pack:" + normalized;
    }
    /**
     * A stored selection counts only when, once normalized, it is a known option of this slot. If
     * it is missing or unknown, the slot's resourceOrderOption is used when it is itself a known
     * option, and otherwise "punchy_default".
     */
    private static String resolveSelectedOption(MixSlotDef slot) {
        if (slot == null) {
            return "punchy_default";
        }
        String selected = PunchyConfig.getAnimationPackSelection(slot.slotId);
        if (selected == null || selected.isBlank()) {
            if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
                return slot.resourceOrderOption;
            }
            return "punchy_default";
        }
        selected = normalizeMixOption(selected);
        if ("punchy_default".equals(selected)) {
            return "punchy_default";
        }
        if (selected == null || !slot.optionOrder.contains(selected)) {
            if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
                return slot.resourceOrderOption;
            }
            return "punchy_default";
        }
        return selected;
    }
    /**
     * Chooses which option supplies entries of one animation type. With no stored choice, the
     * order is: the main selection if it has the type, then the baseline, then the latest option
     * in optionOrder that has the type. A stored choice is honoured only if that option has the
     * type; otherwise it falls back to the main selection.
     */
    private static String resolveSelectedTypeOption(MixSlotDef slot, String normalizedType, String selectedMain) {
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }

        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        boolean baselineHasType = payloadHasType(baseline, normalizedType);
        boolean selectedMainHasType = selectedMain != null
                && !selectedMain.isBlank()
                && payloadHasType(slot.optionPayloads.get(selectedMain), normalizedType);

        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        if (selected == null || selected.isBlank()) {
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            if (baselineHasType) {
                return "punchy_default";
            }

            // Scanned from the end, so options added later to optionOrder win. The main selection
            // is skipped because it was already checked above.
            List<String> order = new ArrayList<>(slot.optionOrder);
            for (int i = order.size() - 1; i >= 0; i--) {
                String optionId = order.get(i);
                if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                    continue;
                }
                if (payloadHasType(slot.optionPayloads.get(optionId), normalizedType)) {
                    return optionId;
                }
            }
            return "punchy_default";
        }

        selected = normalizeMixOption(selected);
        if (selected == null || selected.isBlank()) {
            if (selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return "punchy_default";
        }
        if ("punchy_default".equals(selected)) {
            if (baselineHasType) {
                return "punchy_default";
            }
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return "punchy_default";
        }
        if (slot.optionOrder.contains(selected) && payloadHasType(slot.optionPayloads.get(selected), normalizedType)) {
            return selected;
        }
        if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
            return selectedMain;
        }
        return "punchy_default";
    }
    /**
     * Same precedence as resolveSelectedTypeOption, but checks entry lists supplied by
     * optionEntriesProvider rather than whole payloads. Every unresolved case goes to
     * resolveAnimationTypeFallbackOption instead of straight to "punchy_default".
     */
    private static String resolveSelectedAnimationTypeOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            List<CustomAnimationEntry> baselineEntries,
            Function<String, List<CustomAnimationEntry>> optionEntriesProvider
    ) {
        if (slot == null || normalizedType == null || optionEntriesProvider == null) {
            return "punchy_default";
        }

        boolean baselineHasType = listHasType(baselineEntries, normalizedType);
        boolean selectedMainHasType = selectedMain != null
                && !selectedMain.isBlank()
                && listHasType(optionEntriesProvider.apply(selectedMain), normalizedType);

        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        if (selected == null || selected.isBlank()) {
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
        }

        selected = normalizeMixOption(selected);
        if (selected == null || selected.isBlank()) {
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
        }
        if ("punchy_default".equals(selected)) {
            if (baselineHasType) {
                return "punchy_default";
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
        }
        if (slot.optionOrder.contains(selected) && listHasType(optionEntriesProvider.apply(selected), normalizedType)) {
            return selected;
        }
        if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
            return selectedMain;
        }
        return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
    }
    private static String resolveAnimationTypeFallbackOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            boolean baselineHasType,
            Function<String, List<CustomAnimationEntry>> optionEntriesProvider
    ) {
        // The null check and the ternary both yield "punchy_default", so the result never depends
        // on baselineHasType; only the reverse scan of optionOrder can return another option.
        if (slot == null || normalizedType == null || optionEntriesProvider == null) {
            return baselineHasType ? "punchy_default" : "punchy_default";
        }

        List<String> order = new ArrayList<>(slot.optionOrder);
        for (int i = order.size() - 1; i >= 0; i--) {
            String optionId = order.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }
            if (listHasType(optionEntriesProvider.apply(optionId), normalizedType)) {
                return optionId;
            }
        }
        return baselineHasType ? "punchy_default" : "punchy_default";
    }
    private static String normalizeEntryType(String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        return type.trim().toLowerCase(Locale.ROOT);
    }
    private static void collectEntryTypes(Set<String> out, List<CustomAnimationEntry> entries) {
        if (out == null || entries == null || entries.isEmpty()) {
            return;
        }
        for (CustomAnimationEntry entry : entries) {
            String normalized = normalizeEntryType(entry == null ? null : entry.type);
            if (normalized != null) {
                out.add(normalized);
            }
        }
    }
    /**
     * True if either custom animation list holds an entry whose type matches after trim and
     * lower-casing.
     */
    private static boolean payloadHasType(MixSlotPayload payload, String normalizedType) {
        if (payload == null || normalizedType == null) {
            return false;
        }
        return listHasType(payloadCustomAnimation(payload), normalizedType)
                || listHasType(payloadCustomItemAnimations(payload), normalizedType);
    }
    private static boolean listHasType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return false;
        }
        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (normalizedType.equals(type)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the baseline, with each configured entry type replaced by the entries of the option
     * chosen for that type. A type that resolves to the main selection is skipped, because the
     * baseline passed in is assumed to already come from that option.
     */
    private static List<CustomAnimationEntry> composeCustomAnimationByType(
            MixSlotDef slot,
            String selectedMain,
            List<CustomAnimationEntry> baseline,
            Function<String, List<CustomAnimationEntry>> optionEntriesProvider
    ) {
        if (slot == null || optionEntriesProvider == null) {
            return null;
        }
        List<CustomAnimationEntry> baselineList = baseline == null ? List.of() : baseline;
        // When the slot has no entry types, no per-type override is possible, so a copy of the
        // baseline is returned, or null if the baseline is empty.
        List<String> entryTypes = getMixPackSlotEntryTypes(slot.slotId);
        if (entryTypes.isEmpty()) {
            return baselineList.isEmpty() ? null : new ArrayList<>(baselineList);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overrides = new LinkedHashMap<>();
        for (String entryType : entryTypes) {
            String normalizedType = normalizeEntryType(entryType);
            if (normalizedType == null) {
                continue;
            }
            String selectedOption = resolveSelectedAnimationTypeOption(
                    slot,
                    normalizedType,
                    selectedMain,
                    baselineList,
                    optionEntriesProvider
            );
            if (selectedOption == null || selectedOption.isBlank() || selectedOption.equals(selectedMain)) {
                continue;
            }
            List<CustomAnimationEntry> optionEntries = optionEntriesProvider.apply(selectedOption);
            List<CustomAnimationEntry> selectedEntriesForType = filterCustomAnimationByType(optionEntries, normalizedType);
            // The list may be empty, and mergeCustomAnimationByType then drops that type from the
            // result entirely.
            overrides.put(normalizedType, selectedEntriesForType);
        }

        return mergeCustomAnimationByType(baselineList, overrides);
    }
    private static List<CustomAnimationEntry> filterCustomAnimationByType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return List.of();
        }
        List<CustomAnimationEntry> filtered = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (normalizedType.equals(type)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }
    /**
     * Base order is kept: the first base entry of an overridden type is replaced in place by the
     * whole override list, and later base entries of that type are dropped. Types with no base
     * entry are appended in overrides order. An empty override list removes the type.
     */
    private static List<CustomAnimationEntry> mergeCustomAnimationByType(
            List<CustomAnimationEntry> baseline,
            Map<String, List<CustomAnimationEntry>> overrides
    ) {
        List<CustomAnimationEntry> base = baseline == null ? List.of() : baseline;
        if (overrides == null || overrides.isEmpty()) {
            return base.isEmpty() ? null : new ArrayList<>(base);
        }
        List<CustomAnimationEntry> merged = new ArrayList<>();
        HashSet<String> replaced = new HashSet<>();

        for (CustomAnimationEntry entry : base) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null && overrides.containsKey(type)) {
                if (!replaced.contains(type)) {
                    List<CustomAnimationEntry> override = overrides.get(type);
                    if (override != null && !override.isEmpty()) {
                        merged.addAll(override);
                    }
                    replaced.add(type);
                }
                continue;
            }
            merged.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> entry : overrides.entrySet()) {
            if (entry == null || entry.getKey() == null || replaced.contains(entry.getKey())) {
                continue;
            }
            List<CustomAnimationEntry> override = entry.getValue();
            if (override != null && !override.isEmpty()) {
                merged.addAll(override);
            }
        }

        return merged.isEmpty() ? null : merged;
    }
    /**
     * Works on a copy made by mergeMixSlotPayload(null, ...), so basePayload and the stored option
     * payloads are not mutated. Custom animations and custom item animations are composed
     * separately, each with its own per-type selection.
     */
    private static MixSlotPayload composePayloadByType(MixSlotDef slot, String selectedMain, MixSlotPayload basePayload) {
        if (slot == null || basePayload == null) {
            return basePayload;
        }
        MixSlotPayload out = mergeMixSlotPayload(null, basePayload);
        setPayloadCustomAnimation(out, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomAnimation(basePayload),
                optionId -> {
                    // "punchy_default" is not a key in optionPayloads, so it is routed to the
                    // slot's baseline payload.
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot) : slot.optionPayloads.get(optionId);
                    return payloadCustomAnimation(optionPayload);
                }
        ));
        setPayloadCustomItemAnimations(out, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomItemAnimations(basePayload),
                optionId -> {
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot) : slot.optionPayloads.get(optionId);
                    return payloadCustomItemAnimations(optionPayload);
                }
        ));
        return out;
    }
    /**
     * For item-specific entries merged into a slot. An option's entries are looked up per item in
     * optionSpecificPayloads, and the default comes from the baseline specific payload for that
     * item and the slot's kind.
     */
    private static MixSlotPayload composeMergedSpecificPayloadByType(
            MixSlotDef mergedTarget,
            String selectedMain,
            Identifier itemId,
            MixSlotPayload basePayload
    ) {
        if (mergedTarget == null || itemId == null || basePayload == null) {
            return basePayload;
        }
        MixSlotPayload out = mergeMixSlotPayload(null, basePayload);
        setPayloadCustomAnimation(out, composeCustomAnimationByType(
                mergedTarget,
                selectedMain,
                payloadCustomAnimation(basePayload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionMap = mergedTarget.optionSpecificPayloads.get(optionId);
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, mergedTarget.kind)
                            : (optionMap == null ? null : optionMap.get(itemId));
                    return payloadCustomAnimation(optionPayload);
                }
        ));
        setPayloadCustomItemAnimations(out, composeCustomAnimationByType(
                mergedTarget,
                selectedMain,
                payloadCustomItemAnimations(basePayload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionMap = mergedTarget.optionSpecificPayloads.get(optionId);
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, mergedTarget.kind)
                            : (optionMap == null ? null : optionMap.get(itemId));
                    return payloadCustomItemAnimations(optionPayload);
                }
        ));
        return out;
    }
    /**
     * Entries with no usable type share the "__untyped__" key, so they merge as one group.
     */
    private static String customAnimationMergeKey(CustomAnimationEntry entry) {
        String normalizedType = normalizeEntryType(entry == null ? null : entry.type);
        return normalizedType != null ? normalizedType : "__untyped__";
    }
    /**
     * Like mergeCustomAnimationByType, but keyed by customAnimationMergeKey, so untyped entries
     * form one group and an untyped overlay entry replaces all untyped base entries. Example: base
     * [a:swing, b:swing, c] with overlay [d:swing] gives [d, c].
     */
    private static List<CustomAnimationEntry> mergeCustomAnimationEntryLists(
            List<CustomAnimationEntry> baseline,
            List<CustomAnimationEntry> overlay
    ) {
        List<CustomAnimationEntry> base = baseline == null ? List.of() : baseline;
        if (overlay == null || overlay.isEmpty()) {
            return base.isEmpty() ? null : new ArrayList<>(base);
        }
        LinkedHashMap<String, List<CustomAnimationEntry>> overlayByKey = new LinkedHashMap<>();
        for (CustomAnimationEntry entry : overlay) {
            String key = customAnimationMergeKey(entry);
            overlayByKey.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }

        List<CustomAnimationEntry> merged = new ArrayList<>();
        HashSet<String> replaced = new HashSet<>();
        for (CustomAnimationEntry entry : base) {
            String key = customAnimationMergeKey(entry);
            if (overlayByKey.containsKey(key)) {
                // replaced.add returns false after the first hit, so the overlay group is inserted
                // once, at the position of the first matching base entry.
                if (replaced.add(key)) {
                    List<CustomAnimationEntry> override = overlayByKey.get(key);
                    if (override != null) {
                        merged.addAll(override);
                    }
                }
                continue;
            }
            merged.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> entry : overlayByKey.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            // Also marks the key, so an overlay group already placed inside the base loop is not
            // appended a second time.
            if (!replaced.add(entry.getKey())) {
                continue;
            }
            List<CustomAnimationEntry> override = entry.getValue();
            if (override != null && !override.isEmpty()) {
                merged.addAll(override);
            }
        }
        return merged.isEmpty() ? null : merged;
    }
    private static boolean isSpecificSlotForced(MixSlotDef slot) {
        if (slot == null || slot.type != MixSlotType.SPECIFIC) {
            return false;
        }
        return PunchyConfig.isMixSpecificForceOverride(slot.slotId);
    }
    /**
     * Returns false when the user has forced the override, since the forced path takes over.
     * Otherwise it is true only for a single-option slot whose only option is the resource-order
     * one.
     */
    private static boolean shouldAutoUseSpecificSlot(MixSlotDef slot) {
        if (slot == null || slot.type != MixSlotType.SPECIFIC || isSpecificSlotForced(slot)) {
            return false;
        }
        // Auto-use only when the tracked slot is covered by exactly one pack.
        return slot.optionOrder.size() == 1
            && slot.resourceOrderOption != null
            && slot.optionOrder.contains(slot.resourceOrderOption);
    }
}
