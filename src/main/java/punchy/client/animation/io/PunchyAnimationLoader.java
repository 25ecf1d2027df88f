/*
 * Loads animation clips from JSON files that hold an "animations" object keyed by clip name, where
 * each clip can have bones, animation_length, loop and effect data. loadAll keeps one clip per
 * name, and later files replace earlier ones. loadAllWithPackVariants keeps, for each clip name,
 * one clip per resource-pack option id, merging pack layers cumulatively. Both paths start from a
 * player file bundled on the classpath, then read the base player resource, then the other punchy
 * files and finally the minecraft-namespace files, each group in sorted order. buildClip is the
 * shared core. It reads length and loop mode, turns each bone into a BoneTrack through time-keyed
 * KeyframeBuilders, then gathers effect strings. A parse failure is caught, so a bad file adds
 * nothing beyond what was stored before the failure.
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
import java.util.LinkedHashMap;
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

public class PunchyAnimationLoader {
    /**
     * Option id used for the bundled defaults, and returned by optionIdFromPackId for null, blank,
     * "vanilla", "punchy" and "mod_resources" pack ids.
     */
    public static final String DEFAULT_PACK_OPTION_ID = "punchy_default";

    /**
     * Reads one clip from one resource. When animationNameInJson is null, the first key of the
     * animations object is used. Any exception, such as a missing resource, malformed JSON, or an
     * empty animations object (where next() throws), yields null instead of propagating.
     */
    public static AnimationClip load(ResourceManager manager, Identifier id, String animationNameInJson) {
        try {
            Resource resource = manager.getResourceOrThrow(id);
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(resource.open())) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            
            // Gson returns null when the member is absent, but throws if it is present and not an
            // object; that throw is caught below.
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) return null;
            
            String targetKey = animationNameInJson;
            if (targetKey == null) {
                targetKey = animationsObj.keySet().iterator().next();
            }
            
            if (!animationsObj.has(targetKey)) return null;
            
            JsonObject animData = animationsObj.getAsJsonObject(targetKey);
            return buildClip(targetKey, animData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Result is keyed by clip name, and every load is a put, so the last file read that defines a
     * name decides its clip. The call order below is therefore the override order.
     */
    public static Map<String, AnimationClip> loadAll(ResourceManager manager) {
        Map<String, AnimationClip> result = new HashMap<>();
        loadBundledDefaults(result);

        // Without a manager only the classpath defaults are available, so they are returned as
        // they are.
        if (manager == null) return result;
        
        // Scan both punchy:animations/ and minecraft:punchy/animations/
        
        // 1. Scan punchy:animations/ listing
        Map<Identifier, Resource> punchyFound = manager.listResources("animations", loc -> 
            loc.getNamespace().equals("punchy") &&
            loc.getPath().startsWith("animations/") && 
            loc.getPath().endsWith(".animation.json")
        );
        
        // 2. Scan minecraft:punchy/animations/ listing
        Map<Identifier, Resource> minecraftFound = manager.listResources("punchy/animations", loc ->
            loc.getNamespace().equals("minecraft") &&
            loc.getPath().startsWith("punchy/animations/") &&
            loc.getPath().endsWith(".animation.json")
        );

        // Nothing found in either namespace leaves the bundled defaults as the whole result.
        if (punchyFound.isEmpty() && minecraftFound.isEmpty()) return result;

        // 1. Load the base player animation file first.
        Identifier baseId = Identifier.fromNamespaceAndPath("punchy", "animations/player.animation.json");
        // The base file goes first, so any other punchy file that reuses one of its clip names
        // replaces that clip.
        if (punchyFound.containsKey(baseId)) {
            loadFromResource(punchyFound.get(baseId), result);
        }

        // 2. Load the remaining punchy:animations/* files in sorted order.
        List<Identifier> ids = new ArrayList<>(punchyFound.keySet());
        // Removed here because it was already loaded above; keeping it would load it a second time
        // after files that may have overridden it.
        ids.remove(baseId);
        // Sorting by the full identifier string makes override order deterministic:
        // "punchy:animations/a.animation.json" loads before "punchy:animations/b.animation.json",
        // so b's clip wins when both define the same name.
        ids.sort(Comparator.comparing(Identifier::toString));
        for (Identifier id : ids) {
            loadFromResource(punchyFound.get(id), result);
        }

        // 3. Load minecraft:punchy/animations/* last, so they override earlier clips
        List<Identifier> minecraftIds = new ArrayList<>(minecraftFound.keySet());
        minecraftIds.sort(Comparator.comparing(Identifier::toString));
        for (Identifier id : minecraftIds) {
            loadFromResource(minecraftFound.get(id), result);
        }

        return result;
    }

    /**
     * Maps clip name to an insertion-ordered map of option id to clip. The bundled defaults go in
     * first under DEFAULT_PACK_OPTION_ID. Each found identifier then adds one option per pack
     * layer that defines the clip.
     */
    public static Map<String, LinkedHashMap<String, AnimationClip>> loadAllWithPackVariants(ResourceManager manager) {
        Map<String, LinkedHashMap<String, AnimationClip>> result = new HashMap<>();

        // Runs before any pack is read, so the default option is the first key in each clip's map.
        // A later layer whose option id is also the default replaces the value but keeps that
        // position.
        loadBundledDefaultsVariant(result);

        if (manager == null) return result;

        // 1. Scan punchy:animations/ listing
        Map<Identifier, Resource> punchyFound = manager.listResources("animations", loc -> 
            loc.getNamespace().equals("punchy") && 
            loc.getPath().startsWith("animations/") && 
            loc.getPath().endsWith(".animation.json")
        );
        
        // 2. Scan minecraft:punchy/animations/ listing
        Map<Identifier, Resource> minecraftFound = manager.listResources("punchy/animations", loc ->
            loc.getNamespace().equals("minecraft") &&
            loc.getPath().startsWith("punchy/animations/") &&
            loc.getPath().endsWith(".animation.json")
        );

        if (punchyFound.isEmpty() && minecraftFound.isEmpty()) return result;

        Identifier baseId = Identifier.fromNamespaceAndPath("punchy", "animations/player.animation.json");
        if (punchyFound.containsKey(baseId)) {
            // Unlike loadAll, every pack's copy of this file is read through its resource stack,
            // not only the one resource in the listing.
            loadVariantsFromResourceStack(manager, baseId, result);
        }

        List<Identifier> ids = new ArrayList<>(punchyFound.keySet());
        ids.remove(baseId);
        ids.sort(Comparator.comparing(Identifier::toString));
        for (Identifier id : ids) {
            loadVariantsFromResourceStack(manager, id, result);
        }

        List<Identifier> minecraftIds = new ArrayList<>(minecraftFound.keySet());
        minecraftIds.sort(Comparator.comparing(Identifier::toString));
        for (Identifier id : minecraftIds) {
            loadVariantsFromResourceStack(manager, id, result);
        }

        return result;
    }


    /**
     * Merges the rotation, position and scale channels into one keyframe per distinct time. The
     * TreeMap keeps the times ascending. An array value becomes a single keyframe at time 0.
     * Object keys go through Float.parseFloat, so a non-numeric key throws and the whole file is
     * dropped by the caller's catch. Channels are read in the order rotation, position, scale, so
     * the last one that names an interpolation at a shared time wins. For example, rotation
     * "catmullrom" and position "linear" at 0.5 give "linear".
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data, float animationLength, boolean stretchToLength) {
        BoneTrack track = new BoneTrack(boneName);

        // Bedrock format uses a time-keyed map (or a single static array) for each property.
        // Keyframes are gathered by time to create a unified Keyframe list.

        TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();
        
        // Rotation
        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                // Static
                KeyframeBuilder b = getBuilder(builders, 0.0f);
                // Both forms are kept. parseEuler calls parseRotation itself, so the quaternion is
                // built from the same axis-remapped degrees.
                b.rotationEuler = parseRotation(rotEl);
                b.rotation = parseEuler(rotEl);
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    float time = Float.parseFloat(entry.getKey());
                    KeyframeBuilder b = getBuilder(builders, time);
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }
        
        // Position
        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                getBuilder(builders, 0.0f).position = parsePosition(posEl, boneName);
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    float time = Float.parseFloat(entry.getKey());
                    KeyframeBuilder b = getBuilder(builders, time);
                    b.position = parsePosition(entry.getValue(), boneName);
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        // Scale
        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0.0f).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    float time = Float.parseFloat(entry.getKey());
                    KeyframeBuilder b = getBuilder(builders, time);
                    b.scale = parseScale(entry.getValue(), boneName);
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        // Stretch the final keyframe to animation_length for non-loop (hold) anims
        if (stretchToLength && animationLength > 0 && !builders.isEmpty()) {
            Float lastTime = builders.lastKey();
            if (lastTime != null && (animationLength - lastTime) > 0.0001f) {
                if (!builders.containsKey(animationLength)) {
                    KeyframeBuilder last = builders.remove(lastTime);
                    if (last != null) builders.put(animationLength, last);
                }
            }
        }

        // Convert builders to Keyframes
        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
            String interpolation = b.interpolation != null ? b.interpolation : "linear";
            
            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, interpolation));
        }

        return track;
    }

    /**
     * Keys on the exact float value, so "0.5" and "0.50" share one builder, while times that
     * differ by any float amount do not.
     */
    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }


    /**
     * Mutable per-time accumulator. Each field stays null until some channel sets it at that time.
     */
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        String interpolation;
    }

    /**
     * A missing or non-array value gives the zero vector. An array with fewer than three numbers
     * throws, and the throw reaches the file-level catch.
     */
    private static Vector3f parsePosition(JsonElement el, String boneName) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value == null || !value.isJsonArray()) {
            return new Vector3f(0f);
        }
        float x = value.getAsJsonArray().get(0).getAsFloat();
        float y = value.getAsJsonArray().get(1).getAsFloat();
        float z = value.getAsJsonArray().get(2).getAsFloat();
        // Remap the file's axes into model space; item grip bones use their own mapping.
        if (shouldFlipGripZ(boneName)) {
            return new Vector3f(-x, -z, y);
        }
        // Regular bones map [x, y, z] to (x, -z, -y), so [1, 2, 3] becomes (1, -3, -2). Grip bones
        // above map it to (-1, -3, 2).
        return new Vector3f(x, -z, -y);
    }
    
    // Converts Euler degrees to a quaternion, applied in Z * Y * X order
    private static Quaternionf parseEuler(JsonElement el) {
        // Angles are taken after parseRotation's remap, so rx is the file's x, ry is the negated
        // file z, and rz is the file y. For example, [90, 0, 0] gives rx = π/2 with no Y or Z
        // rotation.
        Vector3f e = parseRotation(el);
        // Vector3f elements contain rotation in Degrees
        float rx = (float)Math.toRadians(e.x);
        float ry = (float)Math.toRadians(e.y);
        float rz = (float)Math.toRadians(e.z);
        
        // rotationZYX takes angles in RADIANS and applies them in Z -> Y -> X order
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }
    
    /**
     * Returns degrees remapped as (x, -z, y), so [10, 20, 30] becomes (10, -30, 20). A missing or
     * non-array value gives zero rotation.
     */
    private static Vector3f parseRotation(JsonElement el) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value == null || !value.isJsonArray()) {
            return new Vector3f(0f);
        }
        float x = value.getAsJsonArray().get(0).getAsFloat();
        float y = value.getAsJsonArray().get(1).getAsFloat();
        float z = value.getAsJsonArray().get(2).getAsFloat();
        return new Vector3f(x, -z, y);
    }

    /**
     * A missing or malformed value defaults to unit scale instead of zero, so an absent channel
     * does not collapse the bone.
     */
    private static Vector3f parseScale(JsonElement el, String boneName) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value == null || !value.isJsonArray()) {
            return new Vector3f(1f, 1f, 1f);
        }
        float x = value.getAsJsonArray().get(0).getAsFloat();
        float y = value.getAsJsonArray().get(1).getAsFloat();
        float z = value.getAsJsonArray().get(2).getAsFloat();

        // The check is a substring match on "item", so grip bones matched by shouldFlipGripZ also
        // get the swap. For example, [1, 2, 3] gives (1, 3, 2).
        if (shouldSwapScaleAxes(boneName)) {
            return new Vector3f(x, z, y);
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Only object-form keyframes can carry a mode, and lerp_mode takes precedence over easing. A
     * null return leaves any mode already set on the builder by an earlier channel. A non-string
     * value makes getAsString throw.
     */
    private static String readInterpolation(JsonElement el) {
        if (el == null || !el.isJsonObject()) {
            return null;
        }
        JsonObject obj = el.getAsJsonObject();
        if (obj.has("lerp_mode")) {
            return obj.get("lerp_mode").getAsString().trim().toLowerCase(Locale.ROOT);
        }
        if (obj.has("easing")) {
            return obj.get("easing").getAsString().trim().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) return false;
        String name = boneName.toLowerCase(Locale.ROOT);
        // Item bones get their Y and Z scale swapped.
        return name.contains("item");
    }

    /**
     * Case-insensitive substring test, so "Left_ItemGrip" matches.
     */
    private static boolean shouldFlipGripZ(String boneName) {
        if (boneName == null) return false;
        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("itemgrip");
    }

    /**
     * Picks the value of an object-form keyframe in the order post, vector, pre. Arrays and
     * primitives pass through unchanged. An object with none of those keys is returned as is, and
     * the parse methods then treat it as malformed and use their defaults.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (!el.isJsonObject()) return el;

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("post")) {
            return obj.get("post");
        }
        if (obj.has("vector")) {
            return obj.get("vector");
        }
        if (obj.has("pre")) {
            return obj.get("pre");
        }
        return el;
    }

    /**
     * Gathers untimed effect strings from four alternative keys in a fixed order, then time-keyed
     * sound effects. All of them are added to the same clip.
     */
    static void parseEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null) return;

        if (animData.has("effects")) {
            collectEffectStrings(clip, animData.get("effects"));
        }
        if (animData.has("effect")) {
            collectEffectStrings(clip, animData.get("effect"));
        }
        if (animData.has("events")) {
            collectEffectStrings(clip, animData.get("events"));
        }
        if (animData.has("event")) {
            collectEffectStrings(clip, animData.get("event"));
        }
        if (animData.has("sound_effects")) {
            collectSoundEffects(clip, animData.get("sound_effects"));
        }
    }

    /**
     * The timeline must be an object. Any other type makes getAsJsonObject throw, and the throw
     * propagates to the loader that called buildClip. Each key's time uses the lenient parseTime.
     */
    static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null) return;
        if (!animData.has("timeline")) return;

        JsonObject timeline = animData.getAsJsonObject("timeline");
        for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
            float time = parseTime(entry.getKey());
            collectTimelineEffects(clip, time, entry.getValue());
        }
    }

    /**
     * Splits strings on ';' and trims and lowercases each piece, so "Shake; Flash;" adds "shake"
     * and "flash". It recurses into arrays and into object values, ignoring the object keys.
     * Non-string primitives such as numbers and booleans add nothing.
     */
    private static void collectEffectStrings(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) return;

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) return;
            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) continue;
                clip.addEffect(trimmed.toLowerCase(Locale.ROOT));
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectEffectStrings(clip, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectEffectStrings(clip, entry.getValue());
            }
        }
    }

    /**
     * Same walk as collectEffectStrings, but every string found under one timeline entry is tagged
     * with that entry's time.
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) return;

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) return;
            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) continue;
                clip.addTimelineEffect(time, trimmed.toLowerCase(Locale.ROOT));
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectTimelineEffects(clip, time, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectTimelineEffects(clip, time, entry.getValue());
            }
        }
    }

    /**
     * Expects an object keyed by time. Each value is either an object whose "effect" names the
     * sound or a plain string. Names are trimmed but keep their case, unlike the other effect
     * strings. Arrays and other shapes at a time are skipped.
     */
    private static void collectSoundEffects(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) return;
        if (!element.isJsonObject()) return;

        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            float time = parseTime(entry.getKey());
            JsonElement value = entry.getValue();

            if (value != null && value.isJsonObject()) {
                JsonObject soundObj = value.getAsJsonObject();
                if (soundObj.has("effect")) {
                    // A present but non-string "effect" member makes getAsString throw, which ends
                    // the clip's parsing through the caller's catch.
                    String effect = soundObj.get("effect").getAsString();
                    if (effect != null && !effect.isBlank()) {
                        clip.addSoundEffect(time, effect.trim());
                    }
                }
            } else if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String effect = value.getAsString();
                if (effect != null && !effect.isBlank()) {
                    clip.addSoundEffect(time, effect.trim());
                }
            }
        }
    }

    /**
     * Lenient, unlike bone keyframe times: an empty or non-numeric key maps to time 0 instead of
     * failing the file.
     */
    private static float parseTime(String key) {
        if (key == null || key.isEmpty()) {
            return 0f;
        }
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    /**
     * Boolean true, or the strings "loop" and "true", set loop. "hold_on_last_frame" sets only the
     * hold flag. Any other string, number or absent key leaves both false, so the two flags are
     * never both true.
     */
    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;
        if (animData != null && animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl.isJsonPrimitive()) {
                if (loopEl.getAsJsonPrimitive().isBoolean()) {
                    loop = loopEl.getAsBoolean();
                } else if (loopEl.getAsJsonPrimitive().isString()) {
                    String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
                    if ("hold_on_last_frame".equals(value)) {
                        holdOnLastFrame = true;
                    } else if ("loop".equals(value) || "true".equals(value)) {
                        loop = true;
                    }
                }
            }
        }
        return new LoopInfo(loop, holdOnLastFrame);
    }

    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {}

    /**
     * Exceptions are swallowed. Clips put before a failure stay in the result, and the ones after
     * it are lost.
     */
    private static void loadFromResource(Resource resource, Map<String, AnimationClip> result) {
        if (resource == null || result == null) return;
        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) return;

            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                if (entry == null || entry.getKey() == null) continue;
                if (!entry.getValue().isJsonObject()) continue;
                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip != null) {
                    result.put(entry.getKey(), clip);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each clip is tracked cumulatively across the pack layers of this one identifier. After each
     * layer, every clip seen so far, not only those the layer defined, is stored under that
     * layer's option id. With layer A defining idle and layer B defining walk, idle gets options
     * for A and B, and walk gets only B.
     */
    private static void loadVariantsFromResourceStack(ResourceManager manager, Identifier id,
            Map<String, LinkedHashMap<String, AnimationClip>> result) {
        if (manager == null || id == null || result == null) return;

        List<Resource> stack = manager.getResourceStack(id);
        if (stack == null || stack.isEmpty()) return;

        Map<String, AnimationClip> cumulative = new LinkedHashMap<>();

        // The stack is walked from the bottom pack (index 0) up to the top one. Each layer is
        // merged over the layers walked before it. A clip keeps whatever earlier layers set unless
        // a later layer replaces it.
        for (int i = 0; i < stack.size(); i++) {
            Resource resource = stack.get(i);
            if (resource == null) continue;

            String optionId = optionIdFromPackId(resource.sourcePackId());
            Map<String, AnimationClip> clips = readClipsFromResource(resource);
            // A layer that is empty or unreadable adds no option for any clip.
            if (clips.isEmpty()) continue;

            for (Map.Entry<String, AnimationClip> entry : clips.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
                // The first time a name appears, the earlier value passed to merge is null.
                AnimationClip merged = AnimationClip.merge(cumulative.get(entry.getKey()), entry.getValue());
                cumulative.put(entry.getKey(), merged);
            }

            for (Map.Entry<String, AnimationClip> entry : cumulative.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
                LinkedHashMap<String, AnimationClip> clipOptions = result.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<>());
                // The stored value comes from AnimationClip.copyOf, not the cumulative map's own
                // entry, which later layers keep merging into. Two layers with the same option id,
                // such as two packs that map to the default, replace each other.
                clipOptions.put(optionId, AnimationClip.copyOf(entry.getValue()));
            }
        }
    }

    /**
     * Same parsing as loadFromResource, but into a fresh map in file order. On failure it returns
     * whatever clips were parsed before the exception.
     */
    private static Map<String, AnimationClip> readClipsFromResource(Resource resource) {
        Map<String, AnimationClip> clips = new LinkedHashMap<>();
        if (resource == null) return clips;

        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) return clips;

            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                if (entry == null || entry.getKey() == null) continue;
                if (!entry.getValue().isJsonObject()) continue;
                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip != null) {
                    clips.put(entry.getKey(), clip);
                }
            }
        } catch (Exception ignored) {
        }

        return clips;
    }

    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name == null || animData == null) return null;

        // Length defaults to 0 when absent. A 0 length also disables the hold stretch in
        // parseBoneTrack.
        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0f;
        LoopInfo loopInfo = parseLoopInfo(animData);
        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop);
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame);
        // Whether animation_length and loop were present is recorded apart from their values,
        // because the absent-key defaults (0 and false) look the same as explicit ones.
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            // "bones" must be an object of objects. Any other shape throws, and the throw drops
            // the clip through the caller's catch.
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                // The hold flag is passed as stretchToLength, so only hold_on_last_frame clips
                // have their last keyframe moved to the clip length.
                clip.addTrack(parseBoneTrack(boneName, boneData, length, loopInfo.holdOnLastFrame));
            }
        }

        parseEffects(clip, animData);
        parseTimelineEffects(clip, animData);
        return clip;
    }

    /**
     * Reads the player file from the mod's own classpath, not through the resource manager, so
     * defaults exist even when the manager is null. A missing stream adds nothing.
     */
    private static void loadBundledDefaults(Map<String, AnimationClip> result) {
        if (result == null) return;

        try (InputStream stream = PunchyAnimationLoader.class.getResourceAsStream("/assets/punchy/animations/player.animation.json")) {
            if (stream == null) return;
            try (InputStreamReader reader = new InputStreamReader(stream)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject animationsObj = json.getAsJsonObject("animations");
                if (animationsObj == null) return;

                for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                    if (entry == null || entry.getKey() == null) continue;
                    if (!entry.getValue().isJsonObject()) continue;
                    AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                    if (clip != null) {
                        result.put(entry.getKey(), clip);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same parsing as loadBundledDefaults, but each clip is stored under DEFAULT_PACK_OPTION_ID in
     * its name's option map.
     */
    private static void loadBundledDefaultsVariant(Map<String, LinkedHashMap<String, AnimationClip>> result) {
        if (result == null) return;
        try (InputStream stream = PunchyAnimationLoader.class.getResourceAsStream("/assets/punchy/animations/player.animation.json")) {
            if (stream == null) return;
            try (InputStreamReader reader = new InputStreamReader(stream)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject animationsObj = json.getAsJsonObject("animations");
                if (animationsObj == null) return;

                for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                    if (entry == null || entry.getKey() == null) continue;
                    if (!entry.getValue().isJsonObject()) continue;
                    AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                    if (clip == null) continue;
                    LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<>());
                    variants.put(DEFAULT_PACK_OPTION_ID, clip);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Normalizes by trimming and lowercasing, so " MyPack " becomes "pack:mypack" and "Vanilla"
     * becomes the default option id. The "pack:" prefix keeps pack ids apart from
     * DEFAULT_PACK_OPTION_ID.
     */
    public static String optionIdFromPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return DEFAULT_PACK_OPTION_ID;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if ("vanilla".equals(normalized) || "punchy".equals(normalized) || "mod_resources".equals(normalized)) {
            return DEFAULT_PACK_OPTION_ID;
        }
        return "pack:" + normalized;
    }
}
