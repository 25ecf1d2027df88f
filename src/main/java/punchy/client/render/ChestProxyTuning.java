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

    /**
     * Takes scale last.
     */
    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float scale;

        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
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
