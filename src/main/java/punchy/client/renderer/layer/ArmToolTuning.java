package punchy.client.renderer.layer;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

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

    private static final class Specific {
        PlayerArmModelLayer.ToolKind kind;
        Profile right;
        Profile left;
    }

    private static final Profile[] GLOBAL = new Profile[2];
    /**
     * The global as of the last commit, so a commit knows how far the global moved.
     */
    private static final Profile[] COMMITTED_GLOBAL = new Profile[2];
    private static final Map<PlayerArmModelLayer.ToolKind, Profile[]> KINDS = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final Map<PlayerArmModelLayer.ToolKind, boolean[]> ATTACHED = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final Map<Identifier, Specific> SPECIFICS = new LinkedHashMap<>();

    static {
        resetDefaults();
    }

    private ArmToolTuning() {
    }

    private static int side(boolean left) {
        return left ? 1 : 0;
    }

    private static Profile identity() {
        return new Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    private static Profile copyOf(Profile p) {
        return p == null ? null : new Profile(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
    }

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
        return GLOBAL[side(left)];
    }

    public static Profile snapshotGlobal(boolean left) {
        return copyOf(GLOBAL[side(left)]);
    }

    public static void applyGlobal(boolean left, Profile profile) {
        if (profile == null) {
            return;
        }
        GLOBAL[side(left)] = profile;
        commitGlobal(left);
    }

    /**
     * Moves detached kinds and specifics by the change of the global scale and offsets since the
     * last commit; attached kinds become a copy of the global.
     */
    public static void commitGlobal(boolean left) {
        int i = side(left);
        Profile global = GLOBAL[i];
        Profile before = COMMITTED_GLOBAL[i];
        float dScale = global.scale - before.scale;
        float dX = global.offX - before.offX;
        float dY = global.offY - before.offY;
        float dZ = global.offZ - before.offZ;
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            if (ATTACHED.get(kind)[i]) {
                KINDS.get(kind)[i] = copyOf(global);
            } else {
                shift(KINDS.get(kind)[i], dScale, dX, dY, dZ);
            }
        }
        for (Specific entry : SPECIFICS.values()) {
            shift(left ? entry.left : entry.right, dScale, dX, dY, dZ);
        }
        COMMITTED_GLOBAL[i] = copyOf(global);
    }

    // ---- Kinds ----

    public static Profile get(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Profile[] profiles = kind == null ? null : KINDS.get(kind);
        return profiles == null ? null : profiles[side(left)];
    }

    /**
     * A copy of the kind's current profile; never null for a kind.
     */
    public static Profile snapshot(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Profile profile = get(kind, left);
        return copyOf(profile != null ? profile : GLOBAL[side(left)]);
    }

    public static void apply(PlayerArmModelLayer.ToolKind kind, boolean left, Profile profile) {
        if (kind == null || profile == null) {
            return;
        }
        KINDS.get(kind)[side(left)] = profile;
    }

    /**
     * Takes an edit of the kind profile into account. Arm profiles hold only transforms, so an
     * edited side stops following the global.
     */
    public static void commitKind(PlayerArmModelLayer.ToolKind kind, boolean left) {
        markKindDetached(kind, left);
    }

    public static void markKindDetached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (kind != null) {
            ATTACHED.get(kind)[side(left)] = false;
        }
    }

    public static void markKindAttached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (kind != null) {
            ATTACHED.get(kind)[side(left)] = true;
            KINDS.get(kind)[side(left)] = copyOf(GLOBAL[side(left)]);
        }
    }

    public static boolean isKindAttached(PlayerArmModelLayer.ToolKind kind, boolean left) {
        return kind != null && ATTACHED.get(kind)[side(left)];
    }

    // ---- Item specifics ----

    /**
     * The live profile of an item's side. When the item has no entry, or no profile on that side,
     * a copy of the kind's profile is stored and returned.
     */
    public static Profile getSpecificProfile(Identifier id, PlayerArmModelLayer.ToolKind kind, boolean left) {
        if (id == null) {
            return null;
        }
        Specific entry = SPECIFICS.computeIfAbsent(id, key -> new Specific());
        Profile profile = left ? entry.left : entry.right;
        if (profile == null) {
            profile = snapshot(entry.kind != null ? entry.kind : kind, left);
            if (left) {
                entry.left = profile;
            } else {
                entry.right = profile;
            }
        }
        return profile;
    }

    /**
     * Stores an item's specific entry. A null side keeps what is stored.
     */
    public static void applySpecific(Identifier id, PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
        if (id == null) {
            return;
        }
        Specific entry = SPECIFICS.computeIfAbsent(id, key -> new Specific());
        if (kind != null) {
            entry.kind = kind;
        }
        if (right != null) {
            entry.right = right;
        }
        if (left != null) {
            entry.left = left;
        }
    }

    /**
     * Specific profiles are live objects and hold no derived state, so an in-place edit needs no
     * further work.
     */
    public static void commitSpecific(Identifier id, boolean left) {
    }

    public static void clearSpecificOverride(Identifier id) {
        if (id != null) {
            SPECIFICS.remove(id);
        }
    }

    public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
        Map<Identifier, SpecificSnapshot> out = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Specific> e : SPECIFICS.entrySet()) {
            Specific entry = e.getValue();
            out.put(e.getKey(), new SpecificSnapshot(entry.kind, copyOf(entry.right), copyOf(entry.left)));
        }
        return out;
    }

    /**
     * Identity global, every kind attached to it, no specifics.
     */
    public static void resetDefaults() {
        for (int i = 0; i < 2; i++) {
            GLOBAL[i] = identity();
            COMMITTED_GLOBAL[i] = identity();
        }
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            KINDS.put(kind, new Profile[] {identity(), identity()});
            ATTACHED.put(kind, new boolean[] {true, true});
        }
        SPECIFICS.clear();
    }
}
