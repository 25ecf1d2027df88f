package punchy.client.animation.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A named clip: bone tracks, clip-wide effects, effects keyed on the timeline and sounds keyed
 * on the timeline. Times are in seconds. Callers compare clips by identity, so copies and merges
 * always build new instances.
 */
public class AnimationClip {
    private final String name;
    private float length;
    private boolean loop;
    private boolean holdOnLastFrame;
    /**
     * Whether the file set length and loop, so merge knows when the overlay may override the base.
     */
    private boolean lengthDefined;
    private boolean loopDefined;
    private final Map<String, BoneTrack> tracks = new LinkedHashMap<>();
    private final Set<String> effects = new LinkedHashSet<>();
    /**
     * TreeMap keeps keys sorted by time, which the headMap and subMap range queries rely on.
     */
    private final TreeMap<Float, Set<String>> timelineEffects = new TreeMap<>();
    // Earliest timeline time of each effect, so isEffectActive stays cheap per bone sample.
    private final Map<String, Float> firstTimelineTimes = new HashMap<>();
    private final TreeMap<Float, Set<String>> soundEffects = new TreeMap<>();

    public AnimationClip(String name, float length, boolean loop) {
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    public static AnimationClip copyOf(AnimationClip source) {
        AnimationClip copy = new AnimationClip(source.name, source.length, source.loop);
        copy.holdOnLastFrame = source.holdOnLastFrame;
        copy.lengthDefined = source.lengthDefined;
        copy.loopDefined = source.loopDefined;
        // Bone tracks are shared, not copied; BoneTrack is not changed after loading.
        copy.tracks.putAll(source.tracks);
        copy.copyEffectsFrom(source);
        // Goes through addTimelineEffect so firstTimelineTimes is rebuilt along with the timeline.
        copy.copyTimelineFrom(source);
        copy.copySoundsFrom(source);
        return copy;
    }

    /**
     * Layers overlay over base into a new clip; neither argument changes. The overlay's length and
     * loop mode win where its file defined them, its bones replace base bones of the same name,
     * and its effects, timeline and sounds each replace the base's when it has any. A null base
     * gives a copy of the overlay.
     */
    public static AnimationClip merge(AnimationClip base, AnimationClip overlay) {
        if (base == null) {
            return copyOf(overlay);
        }
        AnimationClip merged = new AnimationClip(overlay.name,
                overlay.lengthDefined ? overlay.length : base.length,
                overlay.loopDefined ? overlay.loop : base.loop);
        // holdOnLastFrame goes with the loop mode and comes from whichever clip supplies it.
        merged.holdOnLastFrame = overlay.loopDefined ? overlay.holdOnLastFrame : base.holdOnLastFrame;
        // The merged clip counts as defined if either side was, so a later merge on top still sees
        // it.
        merged.lengthDefined = base.lengthDefined || overlay.lengthDefined;
        merged.loopDefined = base.loopDefined || overlay.loopDefined;
        merged.tracks.putAll(base.tracks);
        // Overlay goes in second so its bones replace base bones of the same name.
        merged.tracks.putAll(overlay.tracks);
        // Whole sets come from one side, never a union: an overlay with one effect drops every
        // base effect.
        merged.copyEffectsFrom(overlay.effects.isEmpty() ? base : overlay);
        merged.copyTimelineFrom(overlay.timelineEffects.isEmpty() ? base : overlay);
        merged.copySoundsFrom(overlay.soundEffects.isEmpty() ? base : overlay);
        return merged;
    }

    private void copyEffectsFrom(AnimationClip source) {
        effects.addAll(source.effects);
    }

    private void copyTimelineFrom(AnimationClip source) {
        for (Map.Entry<Float, Set<String>> entry : source.timelineEffects.entrySet()) {
            for (String effect : entry.getValue()) {
                addTimelineEffect(entry.getKey(), effect);
            }
        }
    }

    private void copySoundsFrom(AnimationClip source) {
        for (Map.Entry<Float, Set<String>> entry : source.soundEffects.entrySet()) {
            for (String sound : entry.getValue()) {
                addSoundEffect(entry.getKey(), sound);
            }
        }
    }

    public String getName() {
        return name;
    }

    public float getLength() {
        return length;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    public void setHoldOnLastFrame(boolean holdOnLastFrame) {
        this.holdOnLastFrame = holdOnLastFrame;
    }

    public void setLengthDefined(boolean lengthDefined) {
        this.lengthDefined = lengthDefined;
    }

    public void setLoopDefined(boolean loopDefined) {
        this.loopDefined = loopDefined;
    }

    public void addTrack(BoneTrack track) {
        tracks.put(track.getBoneName(), track);
    }

    public Map<String, BoneTrack> getTracks() {
        // The live map, not a copy; changes through it change the clip.
        return tracks;
    }

    public void addEffect(String effect) {
        effects.add(effect);
    }

    public void addTimelineEffect(float time, String effect) {
        timelineEffects.computeIfAbsent(time, key -> new LinkedHashSet<>()).add(effect);
        // Keeps the earliest time per effect; keys at 0.5 and then 0.2 leave 0.2.
        firstTimelineTimes.merge(effect, time, Math::min);
    }

    public void addSoundEffect(float time, String name) {
        soundEffects.computeIfAbsent(time, key -> new LinkedHashSet<>()).add(name);
    }

    public Iterable<String> getEffects() {
        return effects;
    }

    // Clip-wide effects only.
    public boolean hasEffect(String effect) {
        return effects.contains(effect);
    }

    // Clip-wide, or at any time on the timeline.
    public boolean hasEffectAny(String effect) {
        return effects.contains(effect) || firstTimelineTimes.containsKey(effect);
    }

    /**
     * A clip-wide effect is active at every time. A timeline effect stays active from its first
     * key onwards, so an effect reached once counts for the rest of the clip.
     */
    public boolean isEffectActive(String effect, float time) {
        if (effects.contains(effect)) {
            return true;
        }
        Float first = firstTimelineTimes.get(effect);
        return first != null && first <= time;
    }

    // Timeline keys at or before time, in ascending order.
    public Iterable<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float time) {
        return timelineEffects.headMap(time, true).entrySet();
    }

    // Sounds keyed after start and up to end: start < t <= end.
    public Map<Float, Set<String>> getSoundEffectsBetween(float start, float end) {
        // Also covers equal bounds, NaN bounds and end before start, where subMap would throw.
        // With start 0.5 and end 1.0, a sound at 1.0 plays and one at 0.5 does not, so
        // back-to-back windows play each sound once.
        if (!(end > start)) {
            return Collections.emptyMap();
        }
        return soundEffects.subMap(start, false, end, true);
    }

    public Iterable<String> getSoundEffectsAt(float time) {
        // Exact float key match only; a time between keys finds nothing.
        Set<String> sounds = soundEffects.get(time);
        return sounds == null ? Collections.emptySet() : sounds;
    }
}
