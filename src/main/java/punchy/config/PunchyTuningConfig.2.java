package punchy.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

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
		final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads =
				new LinkedHashMap<>();
		String resourceOrderOption;
	}

	private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
	private static MixCatalog MIX_CATALOG = new MixCatalog();

	public static List<String> getMixPackExpandableEntryTypes(String slotId) {
		List<String> entryTypes = getMixPackSlotEntryTypes(slotId);
		if (entryTypes.isEmpty()) return List.of();

		List<String> out = new ArrayList<>();
		for (String entryType : entryTypes) {
			List<String> options = getMixPackSlotEntryTypeOptionIds(slotId, entryType);
			// Entry types offering only punchy_default give the user nothing to choose between, so
			// they are not expandable.
			if (options.size() > 1) {
				out.add(entryType);
			}
		}
		return out;
	}

	public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String entryType) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) return List.of();

		LinkedHashSet<String> ids = new LinkedHashSet<>();
		// punchy_default always comes first, and the set drops it if a pack also declares it, so
		// the list never holds it twice.
		ids.add("punchy_default");
		for (String optionId : slot.optionOrder) {
			MixSlotPayload payload = slot.optionPayloads.get(optionId);
			if (payloadHasType(payload, normalizedType)) {
				ids.add(optionId);
			}
		}
		return new ArrayList<>(ids);
	}

	public static String getMixPackSelectedEntryTypeOption(String slotId, String entryType) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) return "punchy_default";

		String main = getMixPackSelectedOption(slotId);
		return resolveSelectedTypeOption(slot, normalizedType, main);
	}

	public static boolean hasMixPackEntryTypeOverride(String slotId, String entryType) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) return false;
		String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
		return selected != null && !selected.isBlank();
	}

	public static boolean setMixPackEntryTypeSelection(String slotId, String entryType, String optionId) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) {
			mixpacksInfo("[mixpacks] select-type rejected slot={} type={} option={} reason=invalid_slot_or_type",
					slotId, entryType, optionId);
			return false;
		}

		String normalizedOption = normalizeMixOption(optionId);
		if (normalizedOption == null) {
			mixpacksInfo("[mixpacks] select-type rejected slot={} type={} option={} reason=option_null",
					slotId, normalizedType, optionId);
			return false;
		}
		List<String> allowed = getMixPackSlotEntryTypeOptionIds(slotId, normalizedType);
		String mainOption = getMixPackSelectedOption(slotId);
		// An option is still accepted when it is outside the type's list but equals the slot's
		// main selection, so the main option can always be chosen again for a type.
		if (!allowed.contains(normalizedOption) && (mainOption == null || mainOption.isBlank() || !mainOption.equals(normalizedOption))) {
			mixpacksInfo("[mixpacks] select-type rejected slot={} type={} option={} reason=option_not_in_type options={}",
					slotId, normalizedType, normalizedOption, allowed);
			return false;
		}
		// Picking the main option or punchy_default stores null, which clears the per-type
		// override, so the type then follows the main selection instead of pinning a copy of it.
		if (normalizedOption.equals(mainOption) || "punchy_default".equals(normalizedOption)) {
			PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
		} else {
			PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, normalizedOption);
		}
		mixpacksInfo("[mixpacks] select-type applied slot={} type={} option={}",
				slot.slotId, normalizedType, normalizedOption);
		return true;
	}

	public static String getMixPreferredOptionForStack(ItemStack stack) {
		if (!isMixThePacksEnabled()) return null;
		if (stack == null || stack.isEmpty()) return null;

		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (itemId == null) return null;

		String specificSlotId = "specific:" + itemId;
		MixSlotDef specificSlot = MIX_CATALOG.slots.get(specificSlotId);
		// A per-item slot wins over the tool kind slot only when it is forced or set to auto-use;
		// otherwise the item falls through to its kind slot.
		if (specificSlot != null && (isSpecificSlotForced(specificSlot) || shouldAutoUseSpecificSlot(specificSlot))) {
			return resolveSelectedOption(specificSlot);
		}

		VanillaFirstPersonItemLayer.ToolKind kind =
				ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
		if (kind == null) return null;

		String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
		MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
		if (kindSlot == null) return null;
		return resolveSelectedOption(kindSlot);
	}

	public static String getMixPreferredOptionForEntry(ItemStack stack, CustomAnimationEntry entry) {
		if (!isMixThePacksEnabled()) return null;
		String entryOption = entry == null ? null : entry.mix_pack_option;
		if (entryOption == null || entryOption.isBlank()) {
			return getMixPreferredOptionForStack(stack);
		}
		// The per-entry option is trimmed and normalized before use; if nothing is left, the
		// stack-based preference applies as if the entry had none.
		entryOption = normalizeMixOption(entryOption);
		if (entryOption == null || entryOption.isBlank()) {
			return getMixPreferredOptionForStack(stack);
		}
		return entryOption;
	}

	public static void resetMixPackSelectionsToResourcepackOrder() {
		PunchyConfig.clearAnimationPackSelections();
	}

	public static void clearGroupsRegistry() {
		REGISTRY_CUSTOM_GROUPS.clear();
	}

	public static boolean matchesItemList(ItemStack stack, List<String> items) {
		if (stack == null || items == null || items.isEmpty()) return false;
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		String current = itemId == null ? null : itemId.toString();
		if (current == null || current.isBlank()) return false;

		for (String entry : items) {
			if (entry == null) continue;
			String trimmed = entry.trim();
			if (trimmed.isEmpty()) continue;

			// Each entry is first tried as a custom group name and then as a plain item id, so a
			// group whose name is also a valid id matches both ways.
			List<String> groupItems = resolveCustomGroupItems(trimmed);
			if (groupItems != null && groupItems.contains(current)) {
				return true;
			}

			Identifier parsed = Identifier.tryParse(trimmed);
			if (parsed != null && current.equals(parsed.toString())) {
				return true;
			}
		}
		return false;
	}

	private static List<String> resolveCustomGroupItems(String name) {
		if (name == null) return null;
		// An exact-case match is tried before the case-insensitive scan. When several keys differ
		// only in case, the scan returns whichever the HashMap visits first.
		List<String> items = REGISTRY_CUSTOM_GROUPS.get(name);
		if (items != null) return items;

		for (Map.Entry<String, List<String>> entry : REGISTRY_CUSTOM_GROUPS.entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}

		return null;
	}

	/**
	 * All five legacy particle fields are merged in this fixed order. An empty result becomes null
	 * so callers can treat it as "no particles".
	 */
	private static List<String> readCompatParticleEffects(SpecificEntry entry) {
		if (entry == null) return null;
		List<String> out = new ArrayList<>();
		appendCompatParticleEffects(out, entry.particleEmitters);
		appendCompatParticleEffects(out, entry.particle);
		appendCompatParticleEffects(out, entry.particles);
		appendCompatParticleEffects(out, entry.particleEffects);
		appendCompatParticleEffects(out, entry.particleEmission);
		return out.isEmpty() ? null : out;
	}

	private static List<String> readCompatParticleEffects(GroupEntry entry) {
		if (entry == null) return null;
		List<String> out = new ArrayList<>();
		appendCompatParticleEffects(out, entry.particleEmitters);
		appendCompatParticleEffects(out, entry.particle);
		appendCompatParticleEffects(out, entry.particles);
		appendCompatParticleEffects(out, entry.particleEffects);
		appendCompatParticleEffects(out, entry.particleEmission);
		return out.isEmpty() ? null : out;
	}

	private static void appendCompatParticleEffects(List<String> out, JsonElement element) {
		if (out == null || element == null || element.isJsonNull()) return;
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				appendCompatParticleEffects(out, child);
			}
			return;
		}
		if (element.isJsonObject()) {
			String script = compatParticleObjectToScript(element.getAsJsonObject());
			if (script != null && !script.isBlank()) {
				out.add(script);
			}
			return;
		}
		if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			String normalized = normalizeCompatParticleEffect(element.getAsString());
			if (normalized != null && !normalized.isBlank()) {
				out.add(normalized);
			}
		}
	}

	private static String normalizeCompatParticleEffect(String raw) {
		if (raw == null || raw.isBlank()) return null;
		String trimmed = raw.trim();
		// Strings already in particle(...) form pass through unchanged, and bare key=value text
		// gets wrapped. Otherwise the text must parse as an identifier, so "minecraft:flame"
		// becomes "particle(type=minecraft:flame)".
		if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) return trimmed;
		if (trimmed.contains("=")) return "particle(" + trimmed + ")";
		Identifier parsed = Identifier.tryParse(trimmed);
		return parsed == null ? null : "particle(type=" + parsed + ")";
	}

	private static String compatParticleObjectToScript(JsonObject object) {
		if (object == null) return null;
		// A non-boolean-looking enabled value falls back to true, so only an explicit false, 0 or
		// no disables the emitter.
		if (object.has("enabled") && object.get("enabled").isJsonPrimitive() &&
				!readCompatBoolean(object.get("enabled"), true)) {
			return null;
		}
		StringJoiner joiner = new StringJoiner(", ");
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String key = entry.getKey();
			if (key == null || key.isBlank() || "enabled".equalsIgnoreCase(key)) continue;
			if (isIgnoredCompatParticleRenderHint(key)) {
				continue;
			}
			if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().isJsonNull()) {
				appendCompatTriggerTokens(joiner, entry.getValue());
				continue;
			}
			if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
				appendCompatOnAnimationTokens(joiner, entry.getValue().getAsJsonObject());
				continue;
			}
			String value = compatParticleValueToToken(entry.getValue());
			if (value == null || value.isBlank()) continue;
			// Tokens are written as key=value inside particle(...); an object value only reaches
			// here when it is an array of exactly three primitives or an object with x, y and z.
			// Any other value is dropped rather than written in a broken shape.
			joiner.add(key.trim() + "=" + value);
		}
		String body = joiner.toString();
		return body.isBlank() ? null : "particle(" + body + ")";
	}

	/**
	 * These emissive and blur hints are consumed elsewhere or not supported, so they are left out
	 * of the particle script.
	 */
	private static boolean isIgnoredCompatParticleRenderHint(String key) {
		if (key == null || key.isBlank()) return false;
		String normalized = key.trim().toLowerCase(Locale.ROOT);
		return "emissive_strength".equals(normalized) ||
				"emission_strength".equals(normalized) ||
				"emissive_blur".equals(normalized) ||
				"emission_blur".equals(normalized) ||
				"emissive_clamp".equals(normalized) ||
				"emission_clamp".equals(normalized);
	}

	private static String compatParticleValueToToken(JsonElement value) {
		if (value == null || value.isJsonNull()) return null;
		if (value.isJsonPrimitive()) {
			return value.getAsString();
		}
		if (value.isJsonArray()) {
			JsonArray arr = value.getAsJsonArray();
			// Only three-component vectors are accepted, so [1, 2, 3] becomes "1:2:3" while [1, 2]
			// is skipped entirely.
			if (arr.size() != 3) return null;
			StringJoiner joiner = new StringJoiner(":");
			for (JsonElement part : arr) {
				if (part == null || !part.isJsonPrimitive()) return null;
				joiner.add(part.getAsString());
			}
			return joiner.toString();
		}
		if (value.isJsonObject()) {
			JsonObject obj = value.getAsJsonObject();
			if (obj.has("x") && obj.has("y") && obj.has("z") &&
					obj.get("x").isJsonPrimitive() &&
					obj.get("y").isJsonPrimitive() &&
					obj.get("z").isJsonPrimitive()) {
				return obj.get("x").getAsString() + ":" + obj.get("y").getAsString() + ":" + obj.get("z").getAsString();
			}
		}
		return null;
	}

	private static void appendCompatOnAnimationTokens(StringJoiner joiner, JsonObject onAnimation) {
		if (joiner == null || onAnimation == null) return;
		JsonElement name = onAnimation.get("name");
		JsonElement timecode = onAnimation.get("timecode");
		if (name != null && name.isJsonPrimitive()) {
			String n = name.getAsString();
			if (n != null && !n.isBlank()) {
				joiner.add("on_animation_name=" + n.trim());
			}
		}
		if (timecode != null && timecode.isJsonPrimitive()) {
			joiner.add("on_animation_timecode=" + timecode.getAsString());
		}
	}

	private static void appendCompatTriggerTokens(StringJoiner joiner, JsonElement triggersElement) {
		if (joiner == null || triggersElement == null || triggersElement.isJsonNull()) return;
		if (triggersElement.isJsonObject()) {
			appendCompatTriggerTokens(joiner, triggersElement.getAsJsonObject());
			return;
		}
		if (triggersElement.isJsonArray()) {
			appendCompatTriggerList(joiner, triggersElement.getAsJsonArray());
			return;
		}
		if (triggersElement.isJsonPrimitive()) {
			appendCompatNamedTrigger(joiner, triggersElement.getAsString());
		}
	}

	private static void appendCompatTriggerTokens(StringJoiner joiner, JsonObject triggers) {
		if (joiner == null || triggers == null) return;
		// Each trigger is emitted once under its canonical token even if several alias keys are
		// true, because appendCompatTrueTrigger returns on the first match. The misspellings are
		// accepted on purpose as aliases.
		appendCompatTrueTrigger(joiner, triggers, "trigger_jump", "jump", "trigger_jump", "triggerJump");
		appendCompatTrueTrigger(joiner, triggers, "trigger_landing", "landing", "trigger_landing", "triggerLanding");
		appendCompatTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "trigger_walking", "triggerWalking");
		appendCompatTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "trigger_sprinting", "triggerSprinting");
		appendCompatTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "trigger_swimming", "triggerSwimming");
		appendCompatTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "trigger_attacking", "triggerAttacking");
		appendCompatTrueTrigger(joiner, triggers, "trigger_use_item", "use_item", "useitem", "useItem", "trigger_use_item", "triggerUseItem", "trigger_useitem", "triggerUseitem");
		appendCompatTrueTrigger(joiner, triggers, "trigger_mining", "mining", "trigger_mining", "triggerMining");

		JsonElement falling = triggers.get("falling");
		if (falling == null || falling.isJsonNull()) {
			// no-op
		} else if (falling.isJsonPrimitive()) {
			if (readCompatBoolean(falling, false)) {
				joiner.add("trigger_falling=true");
			}
		} else if (falling.isJsonObject()) {
			joiner.add("trigger_falling=true");
			Float minBlocks = readCompatFallingMinBlocks(falling.getAsJsonObject());
			if (minBlocks != null) {
				joiner.add("trigger_falling_min_blocks=" + minBlocks);
			}
		}

		List<String> biomes = readCompatTriggerBiomeNames(triggers.get("biome"));
		if (!biomes.isEmpty()) {
			joiner.add("trigger_biomes=" + String.join("|", biomes));
		}
	}

	private static void appendCompatTriggerList(StringJoiner joiner, JsonArray triggers) {
		if (joiner == null || triggers == null) return;
		// A list of trigger names means any listed trigger fires the effect, so the mode token is
		// written even when no name is recognised.
		joiner.add("trigger_mode=any");
		for (JsonElement element : triggers) {
			if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) continue;
			appendCompatNamedTrigger(joiner, element.getAsString());
		}
	}

	private static void appendCompatNamedTrigger(StringJoiner joiner, String name) {
		if (joiner == null || name == null || name.isBlank()) return;
		String normalized = name.trim().toLowerCase(Locale.ROOT);
		// Names are lower-cased before matching, so camelCase aliases appear here in lower case.
		// Unknown names are ignored silently.
		switch (normalized) {
			case "jump", "trigger_jump", "triggerjump" -> joiner.add("trigger_jump=true");
			case "landing", "trigger_landing", "triggerlanding" -> joiner.add("trigger_landing=true");
			case "walking", "walkgin", "trigger_walking", "triggerwalking" -> joiner.add("trigger_walking=true");
			case "sprinting", "trigger_sprinting", "triggersprinting" -> joiner.add("trigger_sprinting=true");
			case "swimming", "swiming", "trigger_swimming", "triggerswimming" -> joiner.add("trigger_swimming=true");
			case "attacking", "attack", "trigger_attacking", "triggerattacking" -> joiner.add("trigger_attacking=true");
			case "use_item", "useitem", "trigger_use_item", "triggeruseitem" -> joiner.add("trigger_use_item=true");
			case "mining", "trigger_mining", "triggermining" -> joiner.add("trigger_mining=true");
			case "falling", "trigger_falling", "triggerfalling" -> joiner.add("trigger_falling=true");
			default -> {
				// no-op
			}
		}
	}

	private static void appendCompatTrueTrigger(StringJoiner joiner, JsonObject triggers, String tokenKey, String... keys) {
		if (joiner == null || triggers == null || tokenKey == null || keys == null) return;
		for (String key : keys) {
			if (key == null || key.isBlank()) continue;
			if (readCompatBoolean(triggers.get(key), false)) {
				joiner.add(tokenKey + "=true");
				return;
			}
		}
	}

	/**
	 * This accepts booleans, numbers (non-zero is true, truncated by getAsInt) and the strings
	 * true/false, 1/0 and yes/no in any case. Anything else, or a conversion error, yields the
	 * fallback.
	 */
	private static boolean readCompatBoolean(JsonElement element, boolean fallback) {
		if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return fallback;
		try {
			if (element.getAsJsonPrimitive().isBoolean()) {
				return element.getAsBoolean();
			}
			if (element.getAsJsonPrimitive().isNumber()) {
				return element.getAsInt() != 0;
			}
			String value = element.getAsString();
			if (value == null) return fallback;
			String normalized = value.trim().toLowerCase(Locale.ROOT);
			if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
				return true;
			}
			if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
				return false;
			}
		} catch (Exception ignored) {
		}
		return fallback;
	}

	private static Float readCompatFallingMinBlocks(JsonObject obj) {
		if (obj == null) return null;
		// The first key holding a numeric primitive wins, in this order. Negative values are
		// raised to 0, so -3 becomes 0.0.
		String[] keys = {"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
		for (String key : keys) {
			JsonElement element = obj.get(key);
			if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) continue;
			float value = element.getAsFloat();
			return Math.max(0f, value);
		}
		return null;
	}

	private static List<String> readCompatTriggerBiomeNames(JsonElement biome) {
		if (biome == null || biome.isJsonNull()) return List.of();
		List<String> out = new ArrayList<>();
		if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
			String value = biome.getAsString();
			if (value != null && !value.isBlank()) {
				out.add(value.trim());
			}
			return out;
		}
		if (biome.isJsonArray()) {
			for (JsonElement el : biome.getAsJsonArray()) {
				if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) continue;
				String value = el.getAsString();
				if (value != null && !value.isBlank()) {
					out.add(value.trim());
				}
			}
			return out;
		}
		if (!biome.isJsonObject()) return out;
		JsonObject obj = biome.getAsJsonObject();
		// In an object, names or biomes (a list or a single string) takes priority. Only when
		// neither is present are name or biome read. Non-string entries are skipped, and values
		// are trimmed.
		JsonElement names = obj.has("names") ? obj.get("names") : obj.get("biomes");
		if (names != null) {
			out.addAll(readCompatTriggerBiomeNames(names));
			return out;
		}
		JsonElement one = obj.has("name") ? obj.get("name") : obj.get("biome");
		if (one != null) {
			out.addAll(readCompatTriggerBiomeNames(one));
		}
		return out;
	}

}
