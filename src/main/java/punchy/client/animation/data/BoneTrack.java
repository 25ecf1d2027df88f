package punchy.client.animation.data;

import java.util.TreeMap;

/**
 * The keyframes of one bone, indexed by time. Tracks are not changed after loading, so clips may
 * share them.
 */
public class BoneTrack {
    private final String boneName;
    /**
     * TreeMap keeps keys in time order for lookups by time.
     */
    private final TreeMap<Float, Keyframe> timeIndex = new TreeMap<>();

    public BoneTrack(String boneName) {
        this.boneName = boneName;
    }

    public String getBoneName() {
        return boneName;
    }

    // A key at an existing time replaces the earlier one.
    public void addKeyframe(Keyframe keyframe) {
        timeIndex.put(keyframe.timeStamp(), keyframe);
    }

    /**
     * The live map; clips share tracks, so callers must not change it.
     */
    public TreeMap<Float, Keyframe> getTimeIndex() {
        return timeIndex;
    }
}
