package punchy.client.render;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pose of the boat paddle per vehicle and side. A side with no tuning holds null.
 */
public final class PaddleProxyTuning {

    public enum Kind {
        BOAT,
        RAFT
    }

    public static final class Profile extends ProxyProfile {
        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    private static final Map<Kind, Profile[]> PROFILES = new EnumMap<>(Kind.class);

    private PaddleProxyTuning() {
    }

    public static void apply(Kind kind, boolean left, Profile profile) {
        if (kind != null) {
            PROFILES.computeIfAbsent(kind, k -> new Profile[2])[left ? 1 : 0] = profile;
        }
    }

    public static Profile get(Kind kind, boolean left) {
        Profile[] sides = kind == null ? null : PROFILES.get(kind);
        return sides == null ? null : sides[left ? 1 : 0];
    }

    public static void reset(Kind kind, boolean left) {
        Profile[] sides = kind == null ? null : PROFILES.get(kind);
        if (sides != null) {
            sides[left ? 1 : 0] = null;
        }
    }
}
