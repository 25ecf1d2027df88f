package punchy.client.renderer.layer;

import java.util.Map;
import net.minecraft.resources.Identifier;
import punchy.client.render.TuningStore;

/**
 * Runtime arm tuning: a global profile per side, a profile per arm kind and side, and per-item
 * specific entries. "left" always means the left side.
 *
 * Kind and specific profiles are absolute, with the global already folded in: when the global
 * scale or offsets change, every detached kind and every specific moves by the same amount
 * (rotations are their own). Attached kinds are a copy of the global.
 */
public final class ArmToolTuning {

    /**
     * Arm pose for one side; rotations in degrees. Identity is (1, 0, 0, 0, 0, 0, 0).
     */
    public static class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
        }

        /**
         * A new profile for the other arm: the X offset and the Y and Z rotations change sign.
         */
        public Profile mirror() {
            return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ);
        }
    }

    /**
     * Copy of one item's specific entry. Kind and sides may be null.
     */
    public record SpecificSnapshot(PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
    }

    private static final class Specific extends TuningStore.Specific<PlayerArmModelLayer.ToolKind, Profile> {
    }

    /**
     * follow ignores the kind profile and returns a copy of the global, so an attached kind loses
     * its own values. refresh does nothing.
     */
    private static final TuningStore<PlayerArmModelLayer.ToolKind, Profile, Specific> STORE = new TuningStore<>(
            PlayerArmModelLayer.ToolKind.class, ArmToolTuning::identity, ArmToolTuning::copyOf,
            (global, kind) -> copyOf(global), profile -> { }, Specific::new);
    /**
     * The global as of the last commit, so a commit knows how far the global moved.
     */
    private static final Profile[] COMMITTED_GLOBAL = {identity(), identity()};

    private ArmToolTuning() {
    }

    private static Profile identity() {
        return new Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    private static Profile copyOf(Profile p) {
        return p == null ? null : new Profile(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
    }

    /**
     * Scale moves by addition, not by factor. With a global scale going from 1.0 to 1.2, a
     * detached kind at 0.9 becomes 1.1. Rotations are left alone, and a null side is skipped.
     */
    private static void shift(Profile p, float dScale, float dX, float dY, float dZ) {
        if (p == null) {
            return;
        }
        p.scale += dScale;
        p.offX += dX;
        p.offY += dY;
        p.offZ += dZ;
    }

    // ---- Global ----

    public static Profile getGlobal(boolean left) {
        return STORE.getGlobal(left);
    }

    public static Profile snapshotGlobal(boolean left) {
        return copyOf(STORE.getGlobal(left));
    }

    public static void applyGlobal(boolean left, Profile profile) {
        // A null profile is ignored, so commitGlobal never reads a null global.
        if (profile == null) {
            return;
        }
        STORE.setGlobal(left, profile);
        commitGlobal(left);
    }

    /**
     * Moves detached kinds and specifics by the change of the global scale and offsets since the
     * last commit; attached kinds become a copy of the global.
     */
    public static void commitGlobal(boolean left) {
        // Same indexing as the store: 0 right, 1 left.
        int i = left ? 1 : 0;
        Profile global = STORE.getGlobal(left);
        Profile before = COMMITTED_GLOBAL[i];
        // Example: if the committed offX is 0.1 and the global offX is now 0.3, then dX is 0.2,
        // and a detached kind at 0.5 moves to 0.7.
        float dScale = global.scale - before.scale;
        float dX = global.offX - before.offX;
        float dY = global.offY - before.offY;
        float dZ = global.offZ - before.offZ;
        STORE.followGlobal(left, detached -> shift(detached, dScale, dX, dY, dZ));
        // Every specific side moves, including sides that getSpecificProfile filled from a kind
        // snapshot.
        for (Specific entry : STORE.specifics.values()) {
            shift(entry.side(left), dScale, dX, dY, dZ);
        }
        // A copy, not the live global. Otherwise in-place edits of the global would move both
        // objects, and the next delta would always be zero.
        COMMITTED_GLOBAL[i] = copyOf(global);
    }

    // ---- Kinds ----

    public static Profile get(PlayerArmModelLayer.ToolKind kind, boolean left) {
        return STORE.get(kind, left);
    }

    public static Profile snapshot(PlayerArmModelLayer.ToolKind kind, boolean left) {
        return STORE.snapshot(kind, left);
    }

    public static void apply(PlayerArmModelLayer.ToolKind kind, boolean left, Profile profile) {
        STORE.apply(kind, left, profile);
    }

    /**
     * Takes an edit of the kind profile into account. Arm profiles hold only transforms, so an
     * edited side stops following the global.
     */
    public static void commitKind(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // Any commit of a kind detaches it, even when its values still equal the global.
        markKindDetached(kind, left);
    }

    public static void markKindDetached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // Detaching keeps the kind's current values. From then on, global commits only shift it.
        STORE.attach(kind, left, false);
    }

    public static void markKindAttached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // Attaching at once overwrites the kind profile with a copy of the global.
        STORE.attach(kind, left, true);
    }

    public static boolean isKindAttached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        return STORE.isKindAttached(kind, left);
    }

    // ---- Item specifics ----

    public static Profile getSpecificProfile(Identifier id, PlayerArmModelLayer.ToolKind kind, boolean left) {
        // Creates the item's entry if it has none, so a read adds it to snapshotSpecifics.
        return STORE.getSpecificProfile(id, kind, left);
    }

    /**
     * Stores an item's specific entry. A null side keeps what is stored.
     */
    public static void applySpecific(Identifier id, PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
        STORE.putSpecific(id, kind, right, left);
    }

    /**
     * Specific profiles are live objects and hold no derived state, so an in-place edit needs no
     * further work.
     */
    public static void commitSpecific(Identifier id, boolean left) {
    }

    public static void clearSpecificOverride(Identifier id) {
        // The whole entry goes. The next getSpecificProfile rebuilds it from the kind's profile.
        STORE.specifics.remove(id);
    }

    public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
        // Profiles are copied so the map never shares objects with the live entries.
        return STORE.snapshotSpecifics(e -> new SpecificSnapshot(e.kind, copyOf(e.right), copyOf(e.left)));
    }

    /**
     * Identity global, every kind attached to it, no specifics.
     */
    public static void resetDefaults() {
        STORE.reset();
        // Reset together with the store, so the next commit measures from identity rather than
        // from a stale global.
        COMMITTED_GLOBAL[0] = identity();
        COMMITTED_GLOBAL[1] = identity();
    }
}
