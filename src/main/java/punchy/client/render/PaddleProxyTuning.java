/*
 * Keeps one paddle pose per vehicle kind and side in a shared static store; get returns null for a
 * side never applied or since reset.
 */
package punchy.client.render;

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

    private static final ProxyProfile.Store<Kind, Profile> PROFILES = new ProxyProfile.Store<>();

    private PaddleProxyTuning() {
    }

    /**
     * A null kind stores nothing, and a later call for the same kind and side replaces the earlier
     * profile.
     */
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
