package punchy.client.render;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pose of the enchanting glint particles per side. A side with no tuning holds null.
 */
public final class EnchantParticleProxyTuning {

    public enum Kind {
        BOOK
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

    private static final Map<Kind, Profile[]> PROFILES = new EnumMap<>(Kind.class);

    private EnchantParticleProxyTuning() {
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
