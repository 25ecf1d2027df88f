package punchy.config;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.resources.Identifier;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

    public static final class SideSet {
        public Pose right, left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public List<CustomAnimationEntry> default_animations;
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        /** 箱子渲染代理盒的位姿。*/
        public Map<String, Pose> chestProxy = new HashMap<>();
        /** 流体渲染代理面的位姿。*/
        public Map<String, Pose> fluidProxy = new HashMap<>();
        /** 附魔闪烁粒子的位姿。*/
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        /** 小船桨的位姿。*/
        public Map<String, Pose> paddleProxy = new HashMap<>();
        /** 钓鱼绳节点的位姿。*/
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }

    /**
     * Emits one shared physics definition for both hands, wrapped in a one-element array. Returns
     * null when neither profile exists, when both exist with differing physics, or when there is
     * neither a mode other than NONE nor any settings.
     */
    private static JsonElement buildSharedPhysicsDefinition(ToolTuning.Profile right, ToolTuning.Profile left) {
        // The right profile is preferred; the left is used only when right is null.
        ToolTuning.Profile source = right != null ? right : left;
        if (source == null) return null;
        if (right != null && left != null && !samePhysicsDefinition(right, left)) return null;
        boolean hasMode = source.physicsMode != null && source.physicsMode != ToolTuning.PhysicsMode.NONE;
        if (!hasMode && source.physicsSettings == null) return null;
        JsonObject obj = new JsonObject();
        if (hasMode) obj.addProperty("name", source.physicsMode.name());
        ToolTuning.PhysicsSettings settings = source.physicsSettings;
        if (settings != null) {
            if (settings.limitDeg != null) obj.addProperty("limitDeg", settings.limitDeg);
            if (settings.limitDegUp != null) obj.addProperty("limitDegUp", settings.limitDegUp);
            if (settings.limitDegDown != null) obj.addProperty("limitDegDown", settings.limitDegDown);
            if (settings.force != null) obj.addProperty("force", settings.force);
            if (settings.speed != null) obj.addProperty("speed", settings.speed);
            if (settings.cameraSens != null) obj.addProperty("cameraSens", settings.cameraSens);
            if (settings.gravity != null) obj.addProperty("gravity", settings.gravity);
            if (settings.motionSens != null) obj.addProperty("motionSens", settings.motionSens);
            if (settings.invert != null) obj.addProperty("invert", settings.invert);
            if (settings.handSpace != null) obj.addProperty("handSpace", settings.handSpace);
            if (settings.enableCreaturePhysics != null) obj.addProperty("enableCreaturePhysics", settings.enableCreaturePhysics);
        }
        // Settings whose fields are all null, with no mode, produce an empty object; this is
        // reported as null rather than an empty definition.
        if (obj.entrySet().isEmpty()) return null;
        JsonArray array = new JsonArray();
        array.add(obj);
        return array;
    }

    /**
     * Two profiles match only when the physics mode is identical and every settings field is
     * equal, with null equal only to null.
     */
    private static boolean samePhysicsDefinition(ToolTuning.Profile a, ToolTuning.Profile b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.physicsMode != b.physicsMode) return false;
        ToolTuning.PhysicsSettings as = a.physicsSettings;
        ToolTuning.PhysicsSettings bs = b.physicsSettings;
        // Identical references, including both null, are equal without checking the fields.
        if (as == bs) return true;
        if (as == null || bs == null) return false;
        return Objects.equals(as.limitDeg, bs.limitDeg)
            && Objects.equals(as.limitDegUp, bs.limitDegUp)
            && Objects.equals(as.limitDegDown, bs.limitDegDown)
            && Objects.equals(as.force, bs.force)
            && Objects.equals(as.speed, bs.speed)
            && Objects.equals(as.cameraSens, bs.cameraSens)
            && Objects.equals(as.gravity, bs.gravity)
            && Objects.equals(as.motionSens, bs.motionSens)
            && Objects.equals(as.invert, bs.invert)
            && Objects.equals(as.handSpace, bs.handSpace)
            && Objects.equals(as.enableCreaturePhysics, bs.enableCreaturePhysics);
    }

    /**
     * 计算 current - base 的差值形态，返回的 Data 中只有不同于 base 的字段被填充（否则为 null）。
     */

    private static Data computeDelta(Data base, Data current) {
        // A null base means there is nothing to subtract, so the whole current data is returned
        // as-is (not copied).
        if (base == null) return current;
        Data delta = new Data();
        boolean hasData = false;

        delta.globalItem = diffSideSet(current.globalItem, base.globalItem);
        if (delta.globalItem != null) hasData = true;
        delta.globalArm = diffSideSet(current.globalArm, base.globalArm);
        if (delta.globalArm != null) hasData = true;

        Map<String, GroupEntry> itemDiff = new HashMap<>();
        if (current.item != null) {
            // Only keys matching a VanillaFirstPersonItemLayer.ToolKind name are compared; any
            // other key in current.item is left out of the delta.
            for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
                GroupEntry cur = current.item.get(kind.name());
                GroupEntry base0 = base.item != null ? base.item.get(kind.name()) : null;
                if (cur == null) continue;
                SideSet transDiff = diffSideSet(cur.transforms, base0 != null ? base0.transforms : null);
                SideSet armDiff = diffSideSet(cur.armTransforms, base0 != null ? base0.armTransforms : null);
                if (transDiff != null || armDiff != null) {
                    GroupEntry g = new GroupEntry();
                    g.transforms = transDiff;
                    g.armTransforms = armDiff;
                    itemDiff.put(kind.name(), g);
                    hasData = true;
                }
            }
        }
        delta.item = itemDiff.isEmpty() ? null : itemDiff;

        Map<String, SideSet> meshDiff = new HashMap<>();
        if (current.armMesh != null) {
            // Only the "global" arm mesh entry takes part in the diff; other armMesh keys are
            // ignored.
            SideSet cur = current.armMesh.get("global");
            SideSet b = base.armMesh != null ? base.armMesh.get("global") : null;
            SideSet d = diffSideSet(cur, b);
            if (d != null) {
                meshDiff.put("global", d);
                hasData = true;
            }
        }
        delta.armMesh = meshDiff.isEmpty() ? null : meshDiff;

        Map<String, Pose> chestProxyDiff = diffPoseMap(current.chestProxy, base.chestProxy);
        // Each proxy map becomes null when it has no differing poses, so empty maps are not
        // written out.
        delta.chestProxy = (chestProxyDiff == null || chestProxyDiff.isEmpty()) ? null : chestProxyDiff;
        Map<String, Pose> fluidProxyDiff = diffPoseMap(current.fluidProxy, base.fluidProxy);
        delta.fluidProxy = (fluidProxyDiff == null || fluidProxyDiff.isEmpty()) ? null : fluidProxyDiff;
        Map<String, Pose> enchantParticleProxyDiff = diffPoseMap(current.enchantParticleProxy, base.enchantParticleProxy);
        delta.enchantParticleProxy = (enchantParticleProxyDiff == null || enchantParticleProxyDiff.isEmpty()) ? null : enchantParticleProxyDiff;
        Map<String, Pose> paddleProxyDiff = diffPoseMap(current.paddleProxy, base.paddleProxy);
        delta.paddleProxy = (paddleProxyDiff == null || paddleProxyDiff.isEmpty()) ? null : paddleProxyDiff;
        Map<String, Pose> fishingLineProxyDiff = diffPoseMap(current.fishingLineProxy, base.fishingLineProxy);
        delta.fishingLineProxy = (fishingLineProxyDiff == null || fishingLineProxyDiff.isEmpty()) ? null : fishingLineProxyDiff;
        if (delta.chestProxy != null || delta.fluidProxy != null || delta.enchantParticleProxy != null
            || delta.paddleProxy != null || delta.fishingLineProxy != null) hasData = true;

        Map<String, SpecificEntry> currentSpecific = current.itemSpecific != null ? current.itemSpecific : Collections.emptyMap();
        Map<String, SpecificEntry> baseSpecific = base.itemSpecific != null ? base.itemSpecific : Collections.emptyMap();
        Map<String, SpecificEntry> specificDiff = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> en : currentSpecific.entrySet()) {
            SpecificEntry cur = en.getValue();
            if (cur == null) continue;
            SpecificEntry b = baseSpecific.get(en.getKey());
            // An entry absent from base that only mirrors what the runtime would resolve anyway
            // for this item is dropped, so a snapshot of defaults is never saved as a user change.
            if (b == null && isRedundantResolvedSpecificEntry(en.getKey(), cur)) continue;
            // With no base entry, every present field counts as a change: physics and transforms
            // are copied whole, and kind or armKind count when non-null.
            JsonElement physicsDiff = b == null ? copyJson(cur.physics) : diffJson(cur.physics, b.physics);
            boolean physicsChanged = physicsDiff != null;
            Boolean disableSprintLateralTiltDiff = b == null ? cur.disableSprintLateralTilt : diffNullable(cur.disableSprintLateralTilt, b.disableSprintLateralTilt);
            Boolean keepArmTuningDiff   = b == null ? cur.keepArmTuning       : diffNullable(cur.keepArmTuning, b.keepArmTuning);
            Boolean keepTriggerArmDiff  = b == null ? cur.keepTriggerArmTuning : diffNullable(cur.keepTriggerArmTuning, b.keepTriggerArmTuning);
            Boolean keepArmTuningLDiff  = b == null ? cur.keepArmTuningL      : diffNullable(cur.keepArmTuningL, b.keepArmTuningL);
            Boolean keepArmTuningRDiff  = b == null ? cur.keepArmTuningR      : diffNullable(cur.keepArmTuningR, b.keepArmTuningR);
            SideSet transDiff = b == null ? copySideSet(cur.transforms) : diffSideSet(cur.transforms, b.transforms);
            boolean kindDiff = b == null ? cur.kind != null : !Objects.equals(cur.kind, b.kind);
            SideSet armDiff = b == null ? copySideSet(cur.armTransforms) : diffSideSet(cur.armTransforms, b.armTransforms);
            boolean armKindDiff = b == null ? cur.armKind != null : !Objects.equals(cur.armKind, b.armKind);
            // The entry is skipped only when every tracked field is unchanged; fields not listed
            // here (renamed, model, animations, particles) never make an entry appear in the
            // delta.
            if (transDiff == null && armDiff == null
                && !kindDiff && !armKindDiff && !physicsChanged
                && disableSprintLateralTiltDiff == null
                && keepArmTuningDiff == null && keepTriggerArmDiff == null
                && keepArmTuningLDiff == null && keepArmTuningRDiff == null) continue;
            SpecificEntry g = new SpecificEntry();
            if (kindDiff) g.kind = cur.kind;
            if (armKindDiff) g.armKind = cur.armKind;
            if (physicsChanged) g.physics = physicsDiff;
            g.disableSprintLateralTilt = disableSprintLateralTiltDiff;
            g.keepArmTuning            = keepArmTuningDiff;
            g.keepTriggerArmTuning     = keepTriggerArmDiff;
            g.keepArmTuningL           = keepArmTuningLDiff;
            g.keepArmTuningR           = keepArmTuningRDiff;
            g.transforms = transDiff;
            g.armTransforms = armDiff;
            specificDiff.put(en.getKey(), g);
            hasData = true;
        }
        delta.itemSpecific = specificDiff.isEmpty() ? null : specificDiff;

        pruneEmptyCollections(delta);
        // When nothing differs, an empty Data is returned instead of the delta, so callers always
        // receive a non-null result for a non-null base.
        if (!hasData && delta.itemSpecific == null && delta.item == null && delta.globalItem == null && delta.globalArm == null) {
            return new Data();
        }
        return delta;
    }

    /** 判断：该 specific 条目只是运行时默认解析结果的快照，而不是用户真正的渲染改动。
     *  如果它还携带了用户侧 metadata（如 keepArmTuning、动画绑定等），则不算冗余。 */
    private static boolean isRedundantResolvedSpecificEntry(String itemKey, SpecificEntry entry) {
        // Entries carrying any user-side metadata are never treated as redundant, even when their
        // transforms match the resolved defaults.
        if (entry == null || hasExplicitSpecificMetadata(entry)) return false;
        Identifier itemId = Identifier.tryParse(itemKey);
        // An explicit kind is parsed as given; without one, the kind the runtime currently
        // resolves for the item id is used.
        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = entry.kind != null
            ? parseItemKind(entry.kind)
                : resolveCurrentItemKind(itemId);
        PlayerArmModelLayer.ToolKind resolvedArmKind = entry.armKind != null
            ? parseArmKind(entry.armKind)
                : resolveCurrentArmKind(itemId);
        String resolvedItemKindName = resolvedItemKind != null ? resolvedItemKind.name() : null;
        String resolvedArmKindName = resolvedArmKind != null ? resolvedArmKind.name() : null;
        // A kind string that fails to parse resolves to null, which differs from the non-null
        // string, so such entries are kept.
        if (!Objects.equals(entry.kind, resolvedItemKindName)) return false;
        if (!Objects.equals(entry.armKind, resolvedArmKindName)) return false;

        // Transforms must match the live tuning snapshot for the resolved kind on both sides; a
        // single differing pose keeps the entry.
        SideSet itemBase = captureResolvedSpecificItemBase(resolvedItemKind);
        if (!isSideSetEqual(entry.transforms, itemBase)) return false;
        SideSet armBase = captureResolvedSpecificArmBase(resolvedArmKind);
        return isSideSetEqual(entry.armTransforms, armBase);
    }

    private static VanillaFirstPersonItemLayer.ToolKind parseItemKind(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Unknown or blank names yield null instead of throwing, so a bad kind string in the
        // config cannot abort the diff.
        try { return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static PlayerArmModelLayer.ToolKind parseArmKind(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try { return PlayerArmModelLayer.ToolKind.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static SideSet captureResolvedSpecificItemBase(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        set.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        set.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        // A set with neither side present is reported as null, so it compares like a missing
        // transforms field.
        return set.right == null && set.left == null ? null : set;
    }

    private static SideSet captureResolvedSpecificArmBase(PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        ArmToolTuning.Profile right = ArmToolTuning.get(kind, false);
        ArmToolTuning.Profile left = ArmToolTuning.get(kind, true);
        // Arm profiles are normalized the same way they are for serialization, so the comparison
        // matches what would be saved rather than the raw live profile.
        if (right != null) set.right = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, false, right));
        if (left != null) set.left = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, true, left));
        return set.right == null && set.left == null ? null : set;
    }

    private static boolean hasExplicitSpecificMetadata(SpecificEntry entry) {
        return entry.renamed != null
            || entry.model != null
            || entry.customModelData != null
            || entry.animation != null
            || (entry.customAnimation != null && !entry.customAnimation.isEmpty())
            || (entry.customItemAnimations != null && !entry.customItemAnimations.isEmpty())
            || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
            || (entry.physics != null && !entry.physics.isJsonNull())
            || (entry.particleEmitters != null && !entry.particleEmitters.isJsonNull())
            || (entry.particle != null && !entry.particle.isJsonNull())
            || (entry.particles != null && !entry.particles.isJsonNull())
            || (entry.particleEffects != null && !entry.particleEffects.isJsonNull())
            || (entry.particleEmission != null && !entry.particleEmission.isJsonNull())
            || entry.disableSprintLateralTilt != null
            || entry.keepArmTuning != null
            || entry.keepTriggerArmTuning != null
            || entry.keepArmTuningL != null
            || entry.keepArmTuningR != null;
    }

    /**
     * Only sides present in current are compared; a side present in base but null in current
     * yields no diff for that side. Returns null when neither side changed.
     */
    private static SideSet diffSideSet(SideSet current, SideSet base) {
        if (current == null) return null;
        SideSet diff = new SideSet();
        if (current.right != null) diff.right = diffPose(current.right, base != null ? base.right : null);
        if (current.left != null) diff.left = diffPose(current.left, base != null ? base.left : null);
        if (diff.right == null && diff.left == null) return null;
        return diff;
    }

    private static Map<String, Pose> diffPoseMap(Map<String, Pose> current, Map<String, Pose> base) {
        if (current == null) return null;
        Map<String, Pose> diff = new HashMap<>();
        for (Map.Entry<String, Pose> en : current.entrySet()) {
            // A key missing from base counts as changed, and its pose is copied into the diff.
            Pose p = diffPose(en.getValue(), base != null ? base.get(en.getKey()) : null);
            if (p != null) diff.put(en.getKey(), p);
        }
        return diff.isEmpty() ? null : diff;
    }

    private static JsonElement diffJson(JsonElement current, JsonElement base) {
        if (current == null || current.isJsonNull()) return null;
        // Structural JsonElement equality decides sameness; a null or JSON-null base means any
        // non-null current counts as changed.
        if (base != null && !base.isJsonNull() && current.equals(base)) return null;
        // A deep copy keeps the delta independent of later edits to the current tree.
        return current.deepCopy();
    }

    private static JsonElement copyJson(JsonElement src) {
        if (src == null || src.isJsonNull()) return null;
        return src.deepCopy();
    }

    /**
     * Yields null both when the values match and when current is null, so a value cleared relative
     * to base is not recorded.
     */
    private static <T> T diffNullable(T cur, T base) {
        return Objects.equals(cur, base) ? null : cur;
    }

    /**
     * JSON fields are deep-copied and transforms copied pose by pose; strings, animation lists and
     * betterCombat are assigned by reference and stay shared with the source.
     */
    private static SpecificEntry copySpecificEntryForProfile(SpecificEntry src) {
        if (src == null) return null;
        SpecificEntry copy = new SpecificEntry();
        copy.kind = src.kind;
        copy.armKind = src.armKind;
        copy.renamed = src.renamed;
        copy.model = src.model;
        copy.customModelData = src.customModelData;
        copy.animation = src.animation;
        copy.customAnimation = src.customAnimation;
        copy.customItemAnimations = src.customItemAnimations;
        copy.particleEmitters = copyJson(src.particleEmitters);
        copy.particle = copyJson(src.particle);
        copy.particles = copyJson(src.particles);
        copy.particleEffects = copyJson(src.particleEffects);
        copy.particleEmission = copyJson(src.particleEmission);
        copy.betterCombat = src.betterCombat;
        copy.physics = copyJson(src.physics);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;
        copy.transforms = copySideSet(src.transforms);
        copy.armTransforms = copySideSet(src.armTransforms);
        return copy;
    }

    private static ToolTuning.Profile copyToolProfile(ToolTuning.Profile src) {
        if (src == null) return null;
        ToolTuning.Profile copy = new ToolTuning.Profile(
            src.scale,
            src.offX, src.offY, src.offZ,
            src.rotX, src.rotY, src.rotZ,
            src.pivotX, src.pivotY, src.pivotZ,
            src.physicsMode);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        // Physics settings are copied so edits to the copy's settings do not reach the source
        // profile.
        if (src.physicsSettings != null) copy.physicsSettings = src.physicsSettings.copy();
        return copy;
    }

    /**
     * A missing base means the pose is new and is copied whole; otherwise it is copied only when
     * it differs.
     */
    private static Pose diffPose(Pose current, Pose base) {
        if (current == null) return null;
        if (base == null) return copyPose(current);
        return poseEquals(current, base) ? null : copyPose(current);
    }

    private static Pose copyPose(Pose src) {
        if (src == null) return null;
        // The physics value is passed across by reference, not duplicated.
        Pose copy = new Pose(src.scale, src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ,
            src.pivotX, src.pivotY, src.pivotZ, src.physics);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;
        return copy;
    }

    private static SideSet copySideSet(SideSet src) {
        if (src == null) return null;
        SideSet copy = new SideSet();
        copy.right = copyPose(src.right);
        copy.left = copyPose(src.left);
        return (copy.right == null && copy.left == null) ? null : copy;
    }

}
