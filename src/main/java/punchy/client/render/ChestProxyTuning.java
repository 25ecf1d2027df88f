package punchy.client.render;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pose of the chest render proxy box per vehicle. A kind with no tuning holds null.
 */
public final class ChestProxyTuning {

    public enum Kind {
        BOAT,
        RAFT,
        MINECART
    }

    public static final class Profile extends ProxyProfile {
        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    private static final Map<Kind, Profile> PROFILES = new EnumMap<>(Kind.class);

    private ChestProxyTuning() {
    }

    public static void apply(Kind kind, Profile profile) {
        if (kind != null) {
            PROFILES.put(kind, profile);
        }
    }

    public static Profile get(Kind kind) {
        return kind == null ? null : PROFILES.get(kind);
    }

    public static void reset(Kind kind) {
        if (kind != null) {
            PROFILES.remove(kind);
        }
    }
}
