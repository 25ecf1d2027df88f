package punchy.client.renderer.layer;

/**
 * Global pose of the arm mesh per side. A side with no tuning holds null.
 */
public final class ArmMeshTuning {

    /**
     * The arm pose fields of ArmToolTuning; rotations in degrees.
     */
    public static final class Profile extends ArmToolTuning.Profile {
        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            super(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }
    }

    /**
     * Index 0 is the right side, 1 the left.
     */
    private static final Profile[] GLOBAL = new Profile[2];

    private ArmMeshTuning() {
    }

    public static void applyGlobal(boolean left, Profile profile) {
        // The profile is stored as given, not copied, so later edits to that object change the
        // tuning.
        GLOBAL[left ? 1 : 0] = profile;
    }

    public static void resetGlobal(boolean left) {
        GLOBAL[left ? 1 : 0] = null;
    }

    /**
     * A copy of the side's pose, or null when that side has no tuning.
     */
    public static Profile snapshotGlobal(boolean left) {
        Profile p = GLOBAL[left ? 1 : 0];
        // A field-by-field copy, so a caller's edits never reach the stored pose.
        return p == null ? null : new Profile(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
    }

    public static void resetDefaults() {
        resetGlobal(false);
        resetGlobal(true);
    }
}
