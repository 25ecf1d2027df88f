package punchy.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import punchy.config.PunchyTuningConfig;
import punchy.config.PunchyTuningConfig.BetterCombatEntry;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.client.state.CustomAnimationResolver;

/**
 * Runtime item tuning: a global profile per side, a profile per kind and side, and per-item
 * specific entries, plus the animation, particle and Better Combat data of kinds and items.
 * "left" always means the left side; false is the right side.
 *
 * A kind side is either attached, when its transforms follow the global profile, or detached,
 * when it keeps its own. Its metadata (physics and flags) is its own either way.
 */
public final class ToolTuning {

    public enum PhysicsMode {
        NONE,
        SWING,
        FORWARD_PENDULUM
    }

    /**
     * Pendulum overrides. A null field means "use the default".
     */
    public static final class PhysicsSettings {
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;

        public PhysicsSettings() {
        }

        /**
         * Float and Boolean boxes are immutable, so copying the fields makes a fully independent
         * copy.
         */
        public PhysicsSettings copy() {
            PhysicsSettings copy = new PhysicsSettings();
            copy.limitDeg = limitDeg;
            copy.limitDegUp = limitDegUp;
            copy.limitDegDown = limitDegDown;
            copy.force = force;
            copy.speed = speed;
            copy.cameraSens = cameraSens;
            copy.gravity = gravity;
            copy.motionSens = motionSens;
            copy.invert = invert;
            copy.handSpace = handSpace;
            copy.enableCreaturePhysics = enableCreaturePhysics;
            return copy;
        }
    }

    /**
     * Item pose for one side. Rotations are in degrees; the radian fields are derived from them by
     * recomputeRadians for the renderer.
     */
    public static final class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float pivotX;
        public float pivotY;
        public float pivotZ;
        public PhysicsMode physicsMode;
        public PhysicsSettings physicsSettings;
        public Boolean disableSprintLateralTilt;
        public Boolean keepArmTuning;
        public Boolean keepTriggerArmTuning;
        /**
         * These are derived from rotX, rotY and rotZ. After editing those directly they stay stale
         * until recomputeRadians runs; commitGlobal and commitKind run it.
         */
        public float rotXRad;
        public float rotYRad;
        public float rotZRad;

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ,
                       float pivotX, float pivotY, float pivotZ, PhysicsMode physicsMode) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.physicsMode = physicsMode;
            // Runs here so a new profile is ready for the renderer without a commit.
            recomputeRadians();
        }

        public void recomputeRadians() {
            rotXRad = (float) Math.toRadians(rotX);
            rotYRad = (float) Math.toRadians(rotY);
            rotZRad = (float) Math.toRadians(rotZ);
        }

        /**
         * A new profile for the other hand: X offsets and pivot and the Y and Z rotations change
         * sign. Physics and flags are copied. This profile is left unchanged.
         */
        public Profile mirror() {
            // copyOf also copies the physics settings, so the mirror's settings can be edited
            // without touching this profile.
            Profile mirrored = copyOf(this);
            mirrored.offX = -offX;
            // rotX keeps its sign. Example: offX 0.2 and rotY 30 become -0.2 and -30.
            mirrored.rotY = -rotY;
            mirrored.rotZ = -rotZ;
            mirrored.pivotX = -pivotX;
            mirrored.recomputeRadians();
            return mirrored;
        }
    }

    /**
     * Copy of one item's specific entry. Kind and sides may be null.
     */
    public record SpecificSnapshot(ToolKind kind, Profile right, Profile left) {
    }

    /**
     * An item's specific entry with its item data.
     */
    private static final class Specific extends TuningStore.Specific<ToolKind, Profile> {
        List<CustomAnimationEntry> customAnimation;
        List<BetterCombatEntry> betterCombat;
    }

    private static final TuningStore<ToolKind, Profile, Specific> STORE = new TuningStore<>(ToolKind.class,
            ToolTuning::identity, ToolTuning::copyOf, ToolTuning::followGlobal, Profile::recomputeRadians,
            Specific::new);
    private static final Map<ToolKind, List<CustomAnimationEntry>> GROUP_ANIMATIONS = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, List<CustomAnimationEntry>> GROUP_ITEM_ANIMATIONS = new EnumMap<>(ToolKind.class);
    private static final Map<ToolKind, List<BetterCombatEntry>> GROUP_BETTER_COMBAT = new EnumMap<>(ToolKind.class);
    /**
     * Always replaced as a whole and never null.
     */
    private static List<CustomAnimationEntry> DEFAULT_ANIMATIONS = List.of();

    private ToolTuning() {
    }

    private static Profile identity() {
        return new Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, PhysicsMode.NONE);
    }

    private static Profile copyOf(Profile src) {
        if (src == null) {
            return null;
        }
        Profile copy = new Profile(src.scale, src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ, src.physicsMode);
        // The settings are copied too, so editing the copy's physics leaves the source unchanged.
        copy.physicsSettings = src.physicsSettings != null ? src.physicsSettings.copy() : null;
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        return copy;
    }

    /**
     * Copies the global transforms into an attached kind profile, keeping its metadata.
     */
    private static Profile followGlobal(Profile global, Profile target) {
        // Only the transforms are taken. physicsMode, physicsSettings and the flags stay the
        // target's own.
        target.scale = global.scale;
        target.offX = global.offX;
        target.offY = global.offY;
        target.offZ = global.offZ;
        target.rotX = global.rotX;
        target.rotY = global.rotY;
        target.rotZ = global.rotZ;
        target.pivotX = global.pivotX;
        target.pivotY = global.pivotY;
        target.pivotZ = global.pivotZ;
        // The rotations changed above, so the radians must be recomputed.
        target.recomputeRadians();
        return target;
    }

    // ---- Global ----

    /**
     * The live global profile; edit it in place and call commitGlobal.
     */
    public static Profile getGlobal(boolean left) {
        return STORE.getGlobal(left);
    }

    public static Profile snapshotGlobal(boolean left) {
        return copyOf(STORE.getGlobal(left));
    }

    public static void applyGlobal(boolean left, Profile profile) {
        // A null profile is ignored and the stored global stays in place.
        if (profile == null) {
            return;
        }
        STORE.setGlobal(left, profile);
        // Committing right away updates the radians and pulls attached kinds along.
        commitGlobal(left);
    }

    /**
     * Takes an edit of the global profile into account: attached kinds follow it.
     */
    public static void commitGlobal(boolean left) {
        STORE.getGlobal(left).recomputeRadians();
        // Detached kinds get nothing here. Only refreshAll recomputes their radians.
        STORE.followGlobal(left, detached -> { });
    }

    // ---- Kinds ----

    /**
     * The live kind profile, attached or not; edit it in place and call commitKind.
     */
    public static Profile get(ToolKind kind, boolean left) {
        return STORE.get(kind, left);
    }

    /**
     * Takes an in-place edit of a kind profile into account. It does not detach the kind.
     */
    public static void commitKind(ToolKind kind, boolean left) {
        Profile profile = get(kind, left);
        if (profile != null) {
            // A kind with no profile on that side is skipped.
            profile.recomputeRadians();
        }
    }

    public static void apply(ToolKind kind, boolean left, Profile profile) {
        STORE.apply(kind, left, profile);
    }

    public static Profile snapshot(ToolKind kind, boolean left) {
        return STORE.snapshot(kind, left);
    }

    public static void markKindDetached(ToolKind kind, boolean left) {
        STORE.attach(kind, left, false);
    }

    public static void markKindAttached(ToolKind kind, boolean left) {
        STORE.attach(kind, left, true);
    }

    public static boolean isKindAttached(ToolKind kind, boolean left) {
        return STORE.isKindAttached(kind, left);
    }

    // ---- Item specifics ----

    public static Profile getSpecificProfile(Identifier id, ToolKind kind, boolean left) {
        return STORE.getSpecificProfile(id, kind, left);
    }

    public static void applySpecific(Identifier id, ToolKind kind, String renamed, Profile right, Profile left) {
        // No custom model data or model qualifier.
        applySpecific(id, null, kind, renamed, null, null, null, null, null, right, left);
    }

    public static void applySpecific(Identifier id, ToolKind kind, String renamed,
                                     List<CustomAnimationEntry> customAnimation,
                                     List<CustomAnimationEntry> customItemAnimations,
                                     List<String> particleEmitters,
                                     List<BetterCombatEntry> betterCombat,
                                     Profile right, Profile left) {
        applySpecific(id, null, kind, renamed, null, customAnimation, customItemAnimations, particleEmitters,
                betterCombat, right, left);
    }

    /**
     * Stores an item's specific entry. The kind becomes the item's kind override. A null side or
     * list keeps what is stored; item animations and particle emitters are not kept. Entries are
     * keyed by item id only: the custom model data, renamed and model qualifiers are not matched.
     */
    public static void applySpecific(Identifier id, Integer customModelData, ToolKind kind, String renamed, String model,
                                     List<CustomAnimationEntry> customAnimation,
                                     List<CustomAnimationEntry> customItemAnimations,
                                     List<String> particleEmitters,
                                     List<BetterCombatEntry> betterCombat,
                                     Profile right, Profile left) {
        // A null result means nothing was stored, and the lists are dropped as well.
        Specific entry = STORE.putSpecific(id, kind, right, left);
        if (entry == null) {
            return;
        }
        if (customAnimation != null) {
            // Copied so later changes to the caller's list do not reach the stored entry.
            entry.customAnimation = new ArrayList<>(customAnimation);
        }
        if (betterCombat != null) {
            entry.betterCombat = new ArrayList<>(betterCombat);
        }
    }

    /**
     * Removes the item's specific entry: transforms, kind override and item data.
     */
    public static void clearSpecificOverride(Identifier id) {
        // Removing the entry also ends the item's kind override, so resolveItemKind falls back to
        // the item itself.
        STORE.specifics.remove(id);
    }

    public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
        // The profiles are copies, so editing a snapshot leaves the live entries unchanged.
        return STORE.snapshotSpecifics(e -> new SpecificSnapshot(e.kind, copyOf(e.right), copyOf(e.left)));
    }

    /**
     * The kind override an item's specific entry sets, or null.
     */
    public static ToolKind getSpecificKind(Identifier id) {
        Specific entry = STORE.specifics.get(id);
        return entry == null ? null : entry.kind;
    }

    /**
     * The profile that applies to the stack on that side: the item's specific side if it has one,
     * else the kind profile. May be null.
     */
    public static Profile resolveProfile(ItemStack stack, ToolKind kind, boolean left) {
        Specific entry = specificFor(stack);
        // A specific entry with only the other side falls through to the kind profile.
        Profile profile = entry == null ? null : entry.side(left);
        return profile != null ? profile : get(kind, left);
    }

    private static Specific specificFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Looked up by registry id alone, so every stack of the item shares one entry.
        return STORE.specifics.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    // ---- Kind data, default animations ----

    public static void applyGroupAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        setGroupAnimation(kind, entries);
    }

    /**
     * Replaces the kind's custom animations; null clears them.
     */
    public static void setGroupAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        putOrRemove(GROUP_ANIMATIONS, kind, entries);
    }

    public static void applyGroupItemAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        setGroupItemAnimation(kind, entries);
    }

    public static void setGroupItemAnimation(ToolKind kind, List<CustomAnimationEntry> entries) {
        putOrRemove(GROUP_ITEM_ANIMATIONS, kind, entries);
    }

    /**
     * Particle emitters are not shown, so they are not kept.
     */
    public static void applyGroupParticleEmitters(ToolKind kind, List<String> emitters) {
    }

    public static void applyGroupBetterCombat(ToolKind kind, List<BetterCombatEntry> entries) {
        putOrRemove(GROUP_BETTER_COMBAT, kind, entries);
    }

    public static void setDefaultAnimations(List<CustomAnimationEntry> entries) {
        // Null becomes an empty list, keeping getDefaultAnimations non-null.
        DEFAULT_ANIMATIONS = entries == null ? List.of() : new ArrayList<>(entries);
    }

    private static <T> void putOrRemove(Map<ToolKind, List<T>> map, ToolKind kind, List<T> values) {
        // A null kind leaves the map unchanged.
        if (kind == null) {
            return;
        }
        if (values == null) {
            map.remove(kind);
        } else {
            // A copy, so the caller can reuse its list.
            map.put(kind, new ArrayList<>(values));
        }
    }

    // ---- Lookups of custom animation data (null when none is set) ----

    /**
     * The item-specific Better Combat entries of the stack's item, or null.
     */
    public static List<BetterCombatEntry> getSpecificBetterCombat(ItemStack stack) {
        Specific entry = specificFor(stack);
        return entry == null ? null : entry.betterCombat;
    }

    public static List<CustomAnimationEntry> getGroupAnimation(ToolKind kind) {
        return kind == null ? null : GROUP_ANIMATIONS.get(kind);
    }

    public static List<BetterCombatEntry> getGroupBetterCombat(ToolKind kind) {
        return kind == null ? null : GROUP_BETTER_COMBAT.get(kind);
    }

    /**
     * Never null; empty when no default animations are set.
     */
    public static List<CustomAnimationEntry> getDefaultAnimations() {
        return DEFAULT_ANIMATIONS;
    }

    /**
     * The item-specific custom animations of the stack's item, or null when it has none.
     */
    public static List<CustomAnimationEntry> getSpecificCustomAnimation(ItemStack stack) {
        Specific entry = specificFor(stack);
        // An empty list reports as null, the same as no entries.
        if (entry == null || entry.customAnimation == null || entry.customAnimation.isEmpty()) {
            return null;
        }
        return entry.customAnimation;
    }

    /**
     * Every custom animation entry that applies to the stack, in precedence order: the item's
     * own, then its kind's, then the defaults. Entries with an items list count only for the
     * items it names.
     */
    public static List<CustomAnimationEntry> getCustomAnimation(ItemStack stack) {
        // Returns a new list on each call; it is empty for a null or empty stack.
        List<CustomAnimationEntry> out = new ArrayList<>();
        if (stack == null || stack.isEmpty()) {
            return out;
        }
        Specific entry = specificFor(stack);
        addMatching(out, stack, entry == null ? null : entry.customAnimation);
        // Uses the same INGREDIENT fallback as poseItem, so both agree on the stack's kind.
        addMatching(out, stack, GROUP_ANIMATIONS.get(ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT)));
        addMatching(out, stack, DEFAULT_ANIMATIONS);
        return out;
    }

    private static void addMatching(List<CustomAnimationEntry> out, ItemStack stack, List<CustomAnimationEntry> entries) {
        if (entries == null) {
            return;
        }
        for (CustomAnimationEntry e : entries) {
            // Null entries are skipped. A null or empty items list matches every stack.
            if (e != null && (e.items == null || e.items.isEmpty() || PunchyTuningConfig.matchesItemList(stack, e.items))) {
                out.add(e);
            }
        }
    }

    /**
     * True when the stack's custom animations hold an entry of that type. Types compare like the
     * rest of the mod compares them: case, '_', '-' and spaces are ignored.
     */
    public static boolean hasCustomAnimationType(ItemStack stack, String type) {
        String wanted = CustomAnimationResolver.normalizeType(type);
        // A type that normalizes to empty never matches, even an entry whose own type is empty.
        if (wanted.isEmpty()) {
            return false;
        }
        for (CustomAnimationEntry e : getCustomAnimation(stack)) {
            if (wanted.equals(CustomAnimationResolver.normalizeType(e.type))) {
                return true;
            }
        }
        return false;
    }

    // ---- Whole state ----

    /**
     * After a whole load: attached kinds take the global transforms and every derived value is
     * recomputed.
     */
    public static void refreshAll() {
        // Right side first, then left; each side's global must be recomputed before its kinds
        // follow it.
        for (boolean left : new boolean[] {false, true}) {
            STORE.getGlobal(left).recomputeRadians();
            // Attached kinds copy the global's transforms. Detached kinds only recompute their own
            // radians.
            STORE.followGlobal(left, Profile::recomputeRadians);
        }
        for (Specific entry : STORE.specifics.values()) {
            // Either side of a specific entry may be null.
            if (entry.right != null) entry.right.recomputeRadians();
            if (entry.left != null) entry.left.recomputeRadians();
        }
    }

    /**
     * Identity global, every kind attached to it, and no specifics, kind data or defaults.
     */
    public static void resetDefaults() {
        // Resets the global, kinds and specifics held in STORE; the kind data and defaults are
        // cleared separately below.
        STORE.reset();
        GROUP_ANIMATIONS.clear();
        GROUP_ITEM_ANIMATIONS.clear();
        GROUP_BETTER_COMBAT.clear();
        DEFAULT_ANIMATIONS = List.of();
    }

    // ---- Debug ----

    public static String debugDescribeKindState(ToolKind kind) {
        if (kind == null) {
            return "kind=null";
        }
        return "kind=" + kind.name()
                + " attachedR=" + isKindAttached(kind, false)
                + " attachedL=" + isKindAttached(kind, true)
                + " animations=" + sizeOf(GROUP_ANIMATIONS.get(kind))
                + " itemAnimations=" + sizeOf(GROUP_ITEM_ANIMATIONS.get(kind));
    }

    public static String debugDescribeItemState(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "item=empty";
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Specific entry = specificFor(stack);
        return "item=" + id
                + " kind=" + ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT)
                + " specific=" + (entry != null)
                + " animations=" + getCustomAnimation(stack).size();
    }

    private static int sizeOf(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
