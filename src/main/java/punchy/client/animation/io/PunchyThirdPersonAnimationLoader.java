/*
 * Loads third-person player animation clips from JSON into a map keyed by clip name. loadAll fills
 * one map in a fixed order: the bundled classpath file, then two fixed resource-pack files, then
 * every matching file under two listed directories. A later clip with the same name replaces an
 * earlier one, so later sources override earlier ones. Each file's "animations" object goes
 * through buildClip, which merges per-bone rotation, position and scale channels into keyframes by
 * time and remaps axes based on the bone name. Parse errors are swallowed per file, so clips
 * already stored from that file remain.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

public class PunchyThirdPersonAnimationLoader {

	/**
	 * With a null manager only the bundled defaults are returned. The call order here is the
	 * override order, so reordering these steps changes which clip wins when two sources share a
	 * name.
	 */
	public static Map<String, AnimationClip> loadAll(ResourceManager manager) {
		Map<String, AnimationClip> result = new HashMap<>();
		loadBundledDefaults(result);
		if (manager == null) {
			return result;
		}
		Identifier baseId = Identifier.fromNamespaceAndPath("punchy", "animations/player_3_p.animation.json");
		loadFromManager(manager, baseId, result);
		Identifier minecraftBaseId = Identifier.fromNamespaceAndPath("minecraft", "punchy/animations/player_3_p.animation.json");
		loadFromManager(manager, minecraftBaseId, result);

		// Sorting by the identifier's string form fixes the override order among these files
		// regardless of how the returned map iterates.
		Map<Identifier, Resource> punchyFound = manager.listResources("animations_3p", loc ->
			loc.getNamespace().equals("punchy")
				&& loc.getPath().startsWith("animations_3p/")
				&& loc.getPath().endsWith(".animation.json"));
		if (!punchyFound.isEmpty()) {
			List<Identifier> ids = new ArrayList<>(punchyFound.keySet());
			ids.sort(Comparator.comparing(Identifier::toString));
			for (Identifier id : ids) {
				loadFromResource(punchyFound.get(id), result);
			}
		}
		// This directory is read last, so its clips override same-named clips from every earlier
		// source.
		Map<Identifier, Resource> minecraftFound = manager.listResources("punchy/animations_3p", loc ->
			loc.getNamespace().equals("minecraft")
				&& loc.getPath().startsWith("punchy/animations_3p/")
				&& loc.getPath().endsWith(".animation.json"));
		if (!minecraftFound.isEmpty()) {
			List<Identifier> ids = new ArrayList<>(minecraftFound.keySet());
			ids.sort(Comparator.comparing(Identifier::toString));
			for (Identifier id : ids) {
				loadFromResource(minecraftFound.get(id), result);
			}
		}
		return result;
	}

	/**
	 * A missing resource makes getResourceOrThrow throw; that exception is ignored and result is
	 * left unchanged.
	 */
	private static void loadFromManager(ResourceManager manager, Identifier id, Map<String, AnimationClip> result) {
		if (manager == null || id == null || result == null) {
			return;
		}
		try {
			Resource resource = manager.getResourceOrThrow(id);
			loadFromResource(resource, result);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clips are put one at a time while the file is read, so an exception partway through keeps
	 * the clips stored before it. Entries whose value is not a JSON object are skipped.
	 */
	private static void loadFromResource(Resource resource, Map<String, AnimationClip> result) {
		if (resource == null || result == null) {
			return;
		}
		try (InputStreamReader reader = new InputStreamReader(resource.open())) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			JsonObject animationsObj = json.getAsJsonObject("animations");
			if (animationsObj == null) return;
			for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
				if (entry == null || entry.getKey() == null) {
					continue;
				}
				if (entry.getValue().isJsonObject()) {
					AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
					if (clip != null) {
						result.put(entry.getKey(), clip);
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static AnimationClip buildClip(String name, JsonObject animData) {
		if (name == null || animData == null) {
			return null;
		}
		// A missing "animation_length" gives 0, and a missing "loop" gives false.
		float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0;
		boolean loop = animData.has("loop") && animData.get("loop").getAsBoolean();
		AnimationClip clip = new AnimationClip(name, length, loop);

		if (animData.has("bones")) {
			JsonObject bonesObj = animData.getAsJsonObject("bones");
			for (String boneName : bonesObj.keySet()) {
				JsonObject boneData = bonesObj.getAsJsonObject(boneName);
				clip.addTrack(parseBoneTrack(boneName, boneData));
			}
		}

		PunchyAnimationLoader.parseEffects(clip, animData);
		PunchyAnimationLoader.parseTimelineEffects(clip, animData);
		return clip;
	}

	private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
		BoneTrack track = new BoneTrack(boneName);
		// The TreeMap keys on time, which merges channels sharing a time into one keyframe and
		// emits keyframes in ascending time. For example, rotation at "0.5" and position at "0.5"
		// become a single keyframe at 0.5.
		Map<Float, KeyframeBuilder> builders = new TreeMap<>();

		if (data.has("rotation")) {
			JsonElement rotEl = data.get("rotation");
			// A bare array is one keyframe at time 0. In object form each key is parsed as a float
			// time, and a non-numeric key throws NumberFormatException.
			if (rotEl.isJsonArray()) {
				KeyframeBuilder b = getBuilder(builders, 0f);
				b.rotationEuler = parseRotation(rotEl);
				// Both the raw Euler degrees and the derived quaternion are kept on the same
				// keyframe.
				b.rotation = parseEuler(rotEl);
			} else if (rotEl.isJsonObject()) {
				for (var entry : rotEl.getAsJsonObject().entrySet()) {
					KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
					b.rotationEuler = parseRotation(entry.getValue());
					b.rotation = parseEuler(entry.getValue());
				}
			}
		}

		if (data.has("position")) {
			JsonElement posEl = data.get("position");
			if (posEl.isJsonArray()) {
				getBuilder(builders, 0f).position = parsePosition(posEl, boneName);
			} else if (posEl.isJsonObject()) {
				for (var entry : posEl.getAsJsonObject().entrySet()) {
					getBuilder(builders, Float.parseFloat(entry.getKey())).position = parsePosition(entry.getValue(), boneName);
				}
			}
		}

		if (data.has("scale")) {
			JsonElement scaleEl = data.get("scale");
			if (scaleEl.isJsonArray()) {
				getBuilder(builders, 0f).scale = parseScale(scaleEl, boneName);
			} else if (scaleEl.isJsonObject()) {
				for (var entry : scaleEl.getAsJsonObject().entrySet()) {
					getBuilder(builders, Float.parseFloat(entry.getKey())).scale = parseScale(entry.getValue(), boneName);
				}
			}
		}

		// Channels not given at a time stay null in that keyframe. Every keyframe is created with
		// "linear" interpolation.
		for (var entry : builders.entrySet()) {
			KeyframeBuilder b = entry.getValue();
			Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
			Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
			Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
			Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
			track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, "linear"));
		}

		return track;
	}

	private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
		return map.computeIfAbsent(time, k -> new KeyframeBuilder());
	}

	private static Vector3f parsePosition(JsonElement el, String boneName) {
		el = unwrapKeyframeElement(el);
		// A missing or non-array value yields a zero vector. An array with fewer than three
		// elements throws, and that exception ends the whole file's load.
		if (el == null || !el.isJsonArray()) return new Vector3f(0);
		float x = el.getAsJsonArray().get(0).getAsFloat();
		float y = el.getAsJsonArray().get(1).getAsFloat();
		float z = el.getAsJsonArray().get(2).getAsFloat();
		// Grip bones map (x, y, z) to (-x, -z, y), so [1, 2, 3] becomes (-1, -3, 2). Other bones
		// turn [1, 2, 3] into (1, -3, -2).
		if (shouldFlipGripZ(boneName)) {
			return new Vector3f(-x, -z, y);
		}
		// swap the Y and Z axes, negating both
		return new Vector3f(x, -z, -y);
	}

	/**
	 * Degrees are converted to radians and composed with JOML's rotationZYX, which applies X
	 * first, then Y, then Z. For example, [90, 0, 0] yields a 90 degree turn about X.
	 */
	private static Quaternionf parseEuler(JsonElement el) {
		Vector3f e = parseRotation(el);
		float rx = (float) Math.toRadians(e.x);
		float ry = (float) Math.toRadians(e.y);
		float rz = (float) Math.toRadians(e.z);
		return new Quaternionf().rotationZYX(rz, ry, rx);
	}

	private static Vector3f parseRotation(JsonElement el) {
		el = unwrapKeyframeElement(el);
		if (el == null || !el.isJsonArray()) return new Vector3f(0);
		float x = el.getAsJsonArray().get(0).getAsFloat();
		float y = el.getAsJsonArray().get(1).getAsFloat();
		float z = el.getAsJsonArray().get(2).getAsFloat();
		return new Vector3f(x, y, z);
	}

	private static Vector3f parseScale(JsonElement el, String boneName) {
		el = unwrapKeyframeElement(el);
		// A missing or non-array scale falls back to identity (1, 1, 1) rather than zero.
		if (el == null || !el.isJsonArray()) return new Vector3f(1, 1, 1);
		float x = el.getAsJsonArray().get(0).getAsFloat();
		float y = el.getAsJsonArray().get(1).getAsFloat();
		float z = el.getAsJsonArray().get(2).getAsFloat();
		// Bones whose name contains "item" get y and z swapped, so [1, 2, 3] becomes (1, 3, 2).
		// This test matches "itemgrip" names as well.
		if (shouldSwapScaleAxes(boneName)) {
			return new Vector3f(x, z, y);
		}
		return new Vector3f(x, y, z);
	}

	private static boolean shouldSwapScaleAxes(String boneName) {
		if (boneName == null) return false;
		String name = boneName.toLowerCase(Locale.ROOT);
		return name.contains("item");
	}

	private static boolean shouldFlipGripZ(String boneName) {
		if (boneName == null) return false;
		String name = boneName.toLowerCase(Locale.ROOT);
		return name.contains("itemgrip");
	}

	/**
	 * For a keyframe object, "post" is preferred, then "vector", then "pre". Any other object is
	 * returned unchanged, which the callers' isJsonArray check turns into their default vector.
	 */
	private static JsonElement unwrapKeyframeElement(JsonElement el) {
		if (el == null || el.isJsonNull()) return null;
		if (!el.isJsonObject()) return el;
		JsonObject obj = el.getAsJsonObject();
		if (obj.has("post")) return obj.get("post");
		if (obj.has("vector")) return obj.get("vector");
		if (obj.has("pre")) return obj.get("pre");
		return el;
	}

	/**
	 * Reads the default file from the classpath rather than through the resource manager, so
	 * defaults load even without one. A missing stream leaves result untouched, and parsing
	 * otherwise matches loadFromResource.
	 */
	private static void loadBundledDefaults(Map<String, AnimationClip> result) {
		if (result == null) return;
		try (InputStream stream = PunchyThirdPersonAnimationLoader.class.getResourceAsStream(
			"/assets/punchy/animations/player_3_p.animation.json"
		)) {
			if (stream == null) return;
			try (InputStreamReader reader = new InputStreamReader(stream)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				JsonObject animationsObj = json.getAsJsonObject("animations");
				if (animationsObj == null) return;
				for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
					if (entry == null || entry.getKey() == null) {
						continue;
					}
					if (entry.getValue().isJsonObject()) {
						AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
						if (clip != null) {
							result.put(entry.getKey(), clip);
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * A mutable holder for the channels at one time. Each field stays null until its channel
	 * supplies a value at that time.
	 */
	private static class KeyframeBuilder {
		Vector3f position;
		Vector3f rotationEuler;
		Quaternionf rotation;
		Vector3f scale;
	}
}
