package punchy.config;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static Data DEFAULTS_RESOURCE_STATE;

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = {"defaultAnimations"})
        public List<CustomAnimationEntry> default_animations;
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = {"custom_groups"})
        public List<CustomGroupDefinition> customGroups;
    }

    /**
     * True only for an EMPTY_HAND profile that equals the shipped default once the live global arm
     * offsets are taken into account, meaning the user never tuned it on its own. A null profile
     * or any missing base returns false.
     */
    private static boolean isImplicitEmptyHandArmProfile(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile current
    ) {
    if (kind != PlayerArmModelLayer.ToolKind.EMPTY_HAND || current == null) {
        return false;
    }

    ArmToolTuning.Profile defaultEmpty = getDefaultArmEditorBase(kind, left);
    ArmToolTuning.Profile defaultGlobal = getDefaultGlobalArmBase(left);
    ArmToolTuning.Profile currentGlobal = ArmToolTuning.snapshotGlobal(left);
    if (defaultEmpty == null || defaultGlobal == null || currentGlobal == null) {
        return false;
    }

    // The global offsets (scale, offX, offY, offZ) are compared as "current global plus the
    // shipped empty-hand delta", so a profile that only followed a global edit still counts as
    // implicit; rotations are compared to the shipped empty-hand values directly because globals
    // never shift them here. Example: default global offY 0.1, default empty offY 0.3, current
    // global offY 0.5 gives an expected offY of 0.7.
    return nearlyEqual(current.scale, currentGlobal.scale + (defaultEmpty.scale - defaultGlobal.scale))
            && nearlyEqual(current.offX, currentGlobal.offX + (defaultEmpty.offX - defaultGlobal.offX))
            && nearlyEqual(current.offY, currentGlobal.offY + (defaultEmpty.offY - defaultGlobal.offY))
            && nearlyEqual(current.offZ, currentGlobal.offZ + (defaultEmpty.offZ - defaultGlobal.offZ))
            && nearlyEqual(current.rotX, defaultEmpty.rotX)
            && nearlyEqual(current.rotY, defaultEmpty.rotY)
            && nearlyEqual(current.rotZ, defaultEmpty.rotZ);
    }

    /**
     * Lookup order is the emptyHand entry (EMPTY_HAND only), then the item group named by
     * kind.name(), then globalArm, then the identity profile. A null DEFAULTS_RESOURCE_STATE or
     * null kind goes straight to the identity profile.
     */
    public static ArmToolTuning.Profile getDefaultArmEditorBase(PlayerArmModelLayer.ToolKind kind, boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || kind == null) {
            return new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }

        SideSet direct = null;
        if (kind == PlayerArmModelLayer.ToolKind.EMPTY_HAND) {
            if (defaults.emptyHand != null) {
                direct = defaults.emptyHand.armTransforms;
            }
        }
        // This runs for EMPTY_HAND too when emptyHand gives no transforms, so an item group keyed
        // "EMPTY_HAND" can still supply them.
        if (direct == null && defaults.item != null) {
            GroupEntry group = defaults.item.get(kind.name());
            if (group != null) {
                direct = group.armTransforms;
            }
        }

        Pose pose = direct != null ? (left ? direct.left : direct.right) : null;
        if (pose != null) {
            return pose.toArm();
        }

        SideSet global = defaults.globalArm;
        Pose globalPose = global != null ? (left ? global.left : global.right) : null;
        return globalPose != null ? globalPose.toArm() : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean left) {
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || defaults.globalArm == null) {
            return new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }
        Pose pose = left ? defaults.globalArm.left : defaults.globalArm.right;
        return pose != null ? pose.toArm() : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Builds one entry for each item id present in either the item or the arm specific snapshot.
     * Ids that end up with no transforms and no kinds are skipped, so the map never holds empty
     * entries.
     */
    private static Map<String, SpecificEntry> captureSpecificCurrent() {
    Map<String, SpecificEntry> out = new HashMap<>();
    Map<Identifier, ToolTuning.SpecificSnapshot> itemSnapshot = ToolTuning.snapshotSpecifics();
    Map<Identifier, ArmToolTuning.SpecificSnapshot> armSnapshot = ArmToolTuning.snapshotSpecifics();
    Set<Identifier> allIds = new HashSet<>();
    allIds.addAll(itemSnapshot.keySet());
    allIds.addAll(armSnapshot.keySet());

    for (Identifier id : allIds) {
        SpecificEntry entry = new SpecificEntry();

        ToolTuning.SpecificSnapshot itemSpec = itemSnapshot.get(id);
        // When the snapshot has no kind, it is worked out again from the registry, so an entry can
        // record a kind even when it was only tuned on the arm side.
        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind =
                itemSpec != null && itemSpec.kind() != null
                ? itemSpec.kind()
                : resolveCurrentItemKind(id);
        if (resolvedItemKind != null) {
            entry.kind = resolvedItemKind.name();
        }
        ToolTuning.Profile itemRight = resolveEffectiveSpecificItemProfile(
                itemSpec != null ? itemSpec.right() : null,
                resolvedItemKind,
                false
        );
        ToolTuning.Profile itemLeft = resolveEffectiveSpecificItemProfile(
                itemSpec != null ? itemSpec.left() : null,
                resolvedItemKind,
                true
        );
        entry.transforms = captureSpecificItemTransforms(itemRight, itemLeft);
        // This must run after transforms are captured, because it clears per-pose flags that move
        // up to the entry level.
        applySpecificToolMetadata(entry, entry.transforms, itemRight, itemLeft);

        ArmToolTuning.SpecificSnapshot armSpec = armSnapshot.get(id);
        PlayerArmModelLayer.ToolKind resolvedArmKind =
                armSpec != null && armSpec.kind() != null
                ? armSpec.kind()
                : resolveCurrentArmKind(id);
        if (resolvedArmKind != null) {
            entry.armKind = resolvedArmKind.name();
        }
        ArmToolTuning.Profile armRight = resolveEffectiveSpecificArmProfile(
                armSpec != null ? armSpec.right() : null,
                resolvedArmKind,
                false
        );
        ArmToolTuning.Profile armLeft = resolveEffectiveSpecificArmProfile(
                armSpec != null ? armSpec.left() : null,
                resolvedArmKind,
                true
        );
        entry.armTransforms = captureSpecificArmTransforms(resolvedArmKind, armRight, armLeft);

        if (entry.transforms == null
                && entry.armTransforms == null
                && entry.kind == null
                && entry.armKind == null) {
            continue;
        }

        out.put(id.toString(), entry);
    }

    return out;
}

    private static VanillaFirstPersonItemLayer.ToolKind resolveCurrentItemKind(Identifier id) {
        if (id == null) {
            return null;
        }
        // Unknown ids map to AIR and give a null kind rather than a default kind.
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (item == Items.AIR) {
            return null;
        }
        // When no stack can be made, INGREDIENT is used, the same default passed to the resolver.
        ItemStack stack = safeStack(item);
        if (stack == null) {
            return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
        }
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    private static PlayerArmModelLayer.ToolKind resolveCurrentArmKind(Identifier id) {
        if (id == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (item == Items.AIR) {
            return null;
        }
        ItemStack stack = safeStack(item);
        if (stack == null) {
            // For arms the fallback kind is AXE, not an empty-hand kind, which keeps it in line
            // with the resolver default below.
            return PlayerArmModelLayer.ToolKind.AXE;
        }
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    private static SideSet captureCurrentItemKindTransforms(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) {
            return null;
        }
        SideSet set = new SideSet();
        if (shouldCaptureCurrentItemKindSide(kind, false)) {
            set.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        }
        if (shouldCaptureCurrentItemKindSide(kind, true)) {
            set.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        }
        return set.right == null && set.left == null ? null : set;
    }

    private static SideSet captureCurrentArmKindTransforms(PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) {
            return null;
        }
        SideSet set = new SideSet();
        // Only sides that are not attached to another kind are captured.
        if (!ArmToolTuning.isKindAttached(kind, false)) {
            set.right = Pose.fromArm(ArmToolTuning.snapshot(kind, false));
        }
        if (!ArmToolTuning.isKindAttached(kind, true)) {
            set.left = Pose.fromArm(ArmToolTuning.snapshot(kind, true));
        }
        return set.right == null && set.left == null ? null : set;
    }

    private static boolean shouldCaptureCurrentItemKindSide(
            VanillaFirstPersonItemLayer.ToolKind kind,
            boolean left
    ) {
        if (kind == null) {
            return false;
        }
        // An attached side is still captured when it carries metadata that must be saved, so those
        // flags are not lost.
        if (!ToolTuning.isKindAttached(kind, left)) {
            return true;
        }
        return hasSerializableToolMetadata(ToolTuning.get(kind, left));
    }

    private static boolean hasSerializableToolMetadata(ToolTuning.Profile profile) {
        if (profile == null) {
            return false;
        }
        // A physicsMode of NONE counts as unset, the same as null.
        return profile.disableSprintLateralTilt != null
                || profile.keepArmTuning != null
                || profile.keepTriggerArmTuning != null
                || (profile.physicsMode != null && profile.physicsMode != ToolTuning.PhysicsMode.NONE)
                || profile.physicsSettings != null;
    }

    /**
     * Unset metadata fields in the specific profile are filled from the kind profile, but only
     * when that kind side would itself be captured. A null specific returns the kind fallback,
     * which may also be null.
     */
    private static ToolTuning.Profile resolveEffectiveSpecificItemProfile(
            ToolTuning.Profile specific,
            VanillaFirstPersonItemLayer.ToolKind kind,
            boolean left
    ) {
        ToolTuning.Profile fallback = null;
        if (kind != null && shouldCaptureCurrentItemKindSide(kind, left)) {
            fallback = ToolTuning.snapshot(kind, left);
        }

        if (specific == null) {
            return fallback;
        }

        // The copy keeps the runtime specific profile from being changed by the merge.
        ToolTuning.Profile merged = copyToolProfile(specific);
        if (fallback == null) {
            return merged;
        }

        if (merged.disableSprintLateralTilt == null) {
            merged.disableSprintLateralTilt = fallback.disableSprintLateralTilt;
        }
        if (merged.keepArmTuning == null) {
            merged.keepArmTuning = fallback.keepArmTuning;
        }
        if (merged.keepTriggerArmTuning == null) {
            merged.keepTriggerArmTuning = fallback.keepTriggerArmTuning;
        }
        // Here NONE counts as unset, so the kind's physics mode takes over.
        if (merged.physicsMode == null || merged.physicsMode == ToolTuning.PhysicsMode.NONE) {
            merged.physicsMode = fallback.physicsMode;
        }
        if (merged.physicsSettings == null && fallback.physicsSettings != null) {
            // The settings are copied so the saved entry does not share state with the kind
            // profile.
            merged.physicsSettings = fallback.physicsSettings.copy();
        }

        return merged;
    }

    /**
     * Arm specifics are returned unchanged; kind and left are not used.
     */
    private static ArmToolTuning.Profile resolveEffectiveSpecificArmProfile(
            ArmToolTuning.Profile specific,
            PlayerArmModelLayer.ToolKind kind,
            boolean left
    ) {
    return specific;
    }

    private static SideSet captureSpecificItemTransforms(
            ToolTuning.Profile right,
            ToolTuning.Profile left
    ) {
        if (right == null && left == null) {
            return null;
        }
        SideSet set = new SideSet();
        if (right != null) {
            set.right = Pose.fromTool(right);
        }
        if (left != null) {
            set.left = Pose.fromTool(left);
        }
        return set;
    }

    private static SideSet captureSpecificArmTransforms(
            PlayerArmModelLayer.ToolKind kind,
            ArmToolTuning.Profile right,
            ArmToolTuning.Profile left
    ) {
        if (right == null && left == null) {
            return null;
        }
        SideSet set = new SideSet();
        if (right != null) {
            set.right = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, false, right));
        }
        if (left != null) {
            set.left = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, true, left));
        }
        return set;
    }

    private static ArmToolTuning.Profile normalizeKindArmProfileForSerialization(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile current
    ) {
        // Kind profiles are saved relative to the shipped global arm base rather than the live
        // one, so a global edit is not written into every kind.
        return rebaseArmProfileWithGlobalOffsetsOnly(
                current,
                ArmToolTuning.getGlobal(left),
                getDefaultGlobalArmBase(left)
        );
    }

    private static ArmToolTuning.Profile normalizeSpecificArmProfileForSerialization(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile current
    ) {
        return stripGlobalOffsetsFromSpecificArmProfile(current, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeKindArmProfileForRuntime(
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        // The reverse of normalizeKindArmProfileForSerialization: a stored profile is moved from
        // the shipped global base onto the live global.
        return rebaseArmProfileWithGlobalOffsetsOnly(
                stored,
                getDefaultGlobalArmBase(left),
                ArmToolTuning.getGlobal(left)
        );
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileForRuntime(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        return applyGlobalOffsetsToSpecificArmProfile(stored, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileFromSource(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        // A null stored profile stays null instead of turning into the live global profile.
        if (stored == null) {
            return null;
        }
        return deserializeSpecificArmProfileForRuntime(kind, left, stored);
    }

    private static ArmToolTuning.Profile rebaseArmProfile(
            ArmToolTuning.Profile current,
            ArmToolTuning.Profile currentBase,
            ArmToolTuning.Profile targetBase
    ) {
        if (current == null) {
            return null;
        }
        ArmToolTuning.Profile sourceBase = currentBase != null
                ? currentBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ArmToolTuning.Profile destBase = targetBase != null
                ? targetBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // Every component, rotations included, keeps its difference from the source base and is
        // placed on the destination base. A null base counts as the identity profile (scale 1,
        // everything else 0).
        return new ArmToolTuning.Profile(
                destBase.scale + (current.scale - sourceBase.scale),
                destBase.offX + (current.offX - sourceBase.offX),
                destBase.offY + (current.offY - sourceBase.offY),
                destBase.offZ + (current.offZ - sourceBase.offZ),
                destBase.rotX + (current.rotX - sourceBase.rotX),
                destBase.rotY + (current.rotY - sourceBase.rotY),
                destBase.rotZ + (current.rotZ - sourceBase.rotZ)
        );
    }

    private static ArmToolTuning.Profile rebaseArmProfileWithGlobalOffsetsOnly(
            ArmToolTuning.Profile current,
            ArmToolTuning.Profile currentBase,
            ArmToolTuning.Profile targetBase
    ) {
        if (current == null) {
            return null;
        }
        ArmToolTuning.Profile sourceBase = currentBase != null
                ? currentBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ArmToolTuning.Profile destBase = targetBase != null
                ? targetBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // Only scale and offsets are shifted from one base to the other; rotations pass through
        // unchanged. This differs from rebaseArmProfile, which shifts rotations too.
        return new ArmToolTuning.Profile(
                destBase.scale + (current.scale - sourceBase.scale),
                destBase.offX + (current.offX - sourceBase.offX),
                destBase.offY + (current.offY - sourceBase.offY),
                destBase.offZ + (current.offZ - sourceBase.offZ),
                current.rotX,
                current.rotY,
                current.rotZ
        );
    }

    private static ArmToolTuning.Profile stripGlobalOffsetsFromSpecificArmProfile(
            ArmToolTuning.Profile current,
            ArmToolTuning.Profile globalBase
    ) {
        if (current == null) {
            return null;
        }
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // Stored specific arm profiles hold offsets relative to the global arm, with scale around
        // 1.0 rather than 0.0, so 1.0 is the neutral value. Example: current scale 1.3 and global
        // scale 1.1 store 1.2; offX 0.5 and global offX 0.2 store 0.3. Rotations are kept
        // absolute.
        return new ArmToolTuning.Profile(
                1.0F + (current.scale - global.scale),
                current.offX - global.offX,
                current.offY - global.offY,
                current.offZ - global.offZ,
                current.rotX,
                current.rotY,
                current.rotZ
        );
    }

    private static ArmToolTuning.Profile applyGlobalOffsetsToSpecificArmProfile(
            ArmToolTuning.Profile stored,
            ArmToolTuning.Profile globalBase
    ) {
        if (stored == null) {
            return null;
        }
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // This is the inverse of stripGlobalOffsetsFromSpecificArmProfile: stored scale 1.2 on
        // global scale 1.1 gives 1.3. Both methods must change together or saved specifics will
        // drift on each save and load cycle.
        return new ArmToolTuning.Profile(
                global.scale + (stored.scale - 1.0F),
                global.offX + stored.offX,
                global.offY + stored.offY,
                global.offZ + stored.offZ,
                stored.rotX,
                stored.rotY,
                stored.rotZ
        );
    }

    private static void applySpecificToolMetadata(
            SpecificEntry entry,
            SideSet transforms,
            ToolTuning.Profile right,
            ToolTuning.Profile left
    ) {
        if (entry == null) {
            return;
        }

        Boolean rightDisable = right != null ? right.disableSprintLateralTilt : null;
        Boolean leftDisable = left != null ? left.disableSprintLateralTilt : null;
        // A flag moves to the entry only when both sides are present, set and equal; otherwise it
        // stays on each pose.
        if (right != null && left != null && Objects.equals(rightDisable, leftDisable) && rightDisable != null) {
            entry.disableSprintLateralTilt = rightDisable;
            clearPoseDisableSprint(transforms);
        }

        Boolean rightKeep = right != null ? right.keepArmTuning : null;
        Boolean leftKeep = left != null ? left.keepArmTuning : null;
        if (right != null && left != null) {
            if (Objects.equals(rightKeep, leftKeep) && rightKeep != null) {
                entry.keepArmTuning = rightKeep;
                clearPoseKeepArmTuning(transforms);
            } else {
                if (rightKeep != null) {
                    entry.keepArmTuningR = rightKeep;
                    if (transforms != null && transforms.right != null) {
                        transforms.right.keepArmTuning = null;
                    }
                }
                if (leftKeep != null) {
                    entry.keepArmTuningL = leftKeep;
                    if (transforms != null && transforms.left != null) {
                        transforms.left.keepArmTuning = null;
                    }
                }
            }
        }

        Boolean rightTrigger = right != null ? right.keepTriggerArmTuning : null;
        Boolean leftTrigger = left != null ? left.keepTriggerArmTuning : null;
        if (right != null && left != null && Objects.equals(rightTrigger, leftTrigger) && rightTrigger != null) {
            entry.keepTriggerArmTuning = rightTrigger;
            clearPoseKeepTriggerArmTuning(transforms);
        }

        // Only a physics definition that both sides share is written at entry level.
        JsonElement physics = buildSharedPhysicsDefinition(right, left);
        if (physics != null) {
            entry.physics = physics;
        }
    }

    private static void clearPoseDisableSprint(SideSet transforms) {
        if (transforms == null) {
            return;
        }
        if (transforms.right != null) {
            transforms.right.disableSprintLateralTilt = null;
        }
        if (transforms.left != null) {
            transforms.left.disableSprintLateralTilt = null;
        }
    }

    private static void clearPoseKeepArmTuning(SideSet transforms) {
        if (transforms == null) {
            return;
        }
        if (transforms.right != null) {
            transforms.right.keepArmTuning = null;
        }
        if (transforms.left != null) {
            transforms.left.keepArmTuning = null;
        }
    }

    private static void clearPoseKeepTriggerArmTuning(SideSet transforms) {
        if (transforms == null) {
            return;
        }
        if (transforms.right != null) {
            transforms.right.keepTriggerArmTuning = null;
        }
        if (transforms.left != null) {
            transforms.left.keepTriggerArmTuning = null;
        }
    }
}
