/*
 * Holds one optional pose for the enchanting glint particles, keyed by kind and the left flag, so
 * the two hands are tuned apart. Apply sets a slot, get reads it and reset clears it, and each
 * call touches only the slot for its own kind and side.
 */
package punchy.client.render;

/**
 * Pose of the enchanting glint particles per side. A side with no tuning holds null.
 */
public final class EnchantParticleProxyTuning {

    public enum Kind {
        BOOK
    }

    public static final class Profile extends ProxyProfile {
        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            super(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    private static final ProxyProfile.Store<Kind, Profile> PROFILES = new ProxyProfile.Store<>();

    private EnchantParticleProxyTuning() {
    }

    public static void apply(Kind kind, boolean left, Profile profile) {
        PROFILES.put(kind, left, profile);
    }

    public static Profile get(Kind kind, boolean left) {
        return PROFILES.get(kind, left);
    }

    public static void reset(Kind kind, boolean left) {
        PROFILES.remove(kind, left);
    }
}
