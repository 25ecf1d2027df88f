/*
 * Holds one optional pose for the chest proxy box per vehicle kind in the shared ProxyProfile
 * store. Every call passes false as the side flag, so each kind has a single slot that apply sets,
 * get reads and reset clears.
 */
package punchy.client.render;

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

    private static final ProxyProfile.Store<Kind, Profile> PROFILES = new ProxyProfile.Store<>();

    private ChestProxyTuning() {
    }

    public static void apply(Kind kind, Profile profile) {
        PROFILES.put(kind, false, profile);
    }

    public static Profile get(Kind kind) {
        return PROFILES.get(kind, false);
    }

    public static void reset(Kind kind) {
        PROFILES.remove(kind, false);
    }
}
