package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/MixPacks");
    private static final String FILE_NAME = "punchy_tuning.json";
    private static final Identifier DEFAULTS_ID = Identifier.fromNamespaceAndPath("punchy", "default_tuning.json");
    private static final String COMPAT_DIR_NAME = "minecraft/punchy/compat";
    /**
     * Tolerance for float comparisons of tuning values, so rounding noise from a JSON round trip
     * is not seen as a change.
     */
    private static final float EPSILON = 0.000001f;

    private static final String[] BUNDLED_COMPAT_PROFILES = {
            "items_compat"
    };
    /**
     * Arm mesh poses are stored in the armMesh map under this one shared key rather than per item.
     */
    private static final String ARM_MESH_SIDE_KEY = "global";
    private static final String MIX_DEFAULT_OPTION_ID = "punchy_default";

    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;
    /**
     * Set while a compat overlay is being merged, so code that runs during loading can tell
     * overlay data from user data.
     */
    private static boolean APPLYING_COMPAT_OVERLAY;

    // Mix-pack logging is silenced; these are intentionally no-ops.
    private static void mixpacksInfo(String message, Object... args) {}

    private static void mixpacksDebug(String message, Object... args) {}

    private static void mixpacksWarn(String message, Object... args) {}

    public static final class Pose {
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
        public String physics;
        /**
         * Boolean, not boolean, so an absent key stays null and can be told apart from an explicit
         * false.
         */
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        /**
         * The keep_main_arm_tuning spellings are accepted as aliases of the trigger-arm flag when
         * reading older files.
         */
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;

        public Pose() {
        }

        public Pose(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, 0.0f, 0.0f, 0.0f, null);
        }

        public Pose(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float pivotX, float pivotY, float pivotZ) {
            this(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, null);
        }

        public Pose(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float pivotX, float pivotY, float pivotZ, String physics) {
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
            this.physics = physics;
        }

        public static Pose fromTool(ToolTuning.Profile p) {
            // NONE is written as null rather than "NONE", so a pose without physics omits the
            // field on serialization; toTool maps a missing value back to NONE, making the round
            // trip stable.
            String phys = p.physicsMode != null && p.physicsMode != ToolTuning.PhysicsMode.NONE ? p.physicsMode.name() : null;
            Pose pose = new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.pivotX, p.pivotY, p.pivotZ, phys);
            pose.disableSprintLateralTilt = p.disableSprintLateralTilt;
            pose.keepArmTuning = p.keepArmTuning;
            pose.keepTriggerArmTuning = p.keepTriggerArmTuning;
            return pose;
        }

        public static Pose fromArm(ArmToolTuning.Profile p) {
            // Only the seven transform values carry over; pivot and physics are left at zero and
            // null.
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ToolTuning.Profile toTool() {
            ToolTuning.PhysicsMode mode = ToolTuning.PhysicsMode.NONE;
            if (physics != null && !physics.isBlank()) {
                try {
                    // Physics names match the enum case-insensitively, so "swing" and "SWING" give
                    // the same mode; an unknown name is ignored and the profile falls back to NONE
                    // instead of failing the whole load.
                    mode = ToolTuning.PhysicsMode.valueOf(physics.toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {}
            }
            ToolTuning.Profile profile = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, mode);
            profile.disableSprintLateralTilt = disableSprintLateralTilt;
            // Legacy per-side flags are folded into the single keepArmTuning flag: the unsided
            // value wins, then the left flag, then the right, so a file setting only
            // keep_arm_tuning_r still keeps arm tuning.
            profile.keepArmTuning = keepArmTuning != null ? keepArmTuning : (keepArmTuningL != null ? keepArmTuningL : keepArmTuningR);
            profile.keepTriggerArmTuning = keepTriggerArmTuning;
            return profile;
        }

        public ArmToolTuning.Profile toArm() {
            return new ArmToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        /**
         * A null mesh profile gives a null pose, so a side with no tuning stays absent when
         * serialized.
         */
        public static Pose fromArmMesh(ArmMeshTuning.Profile p) {
            if (p == null) {
                return null;
            }
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public ArmMeshTuning.Profile toArmMesh() {
            return new ArmMeshTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        public static Pose fromChestProxy(punchy.client.render.ChestProxyTuning.Profile p) {
            if (p == null) {
                return null;
            }
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public punchy.client.render.ChestProxyTuning.Profile toChestProxy() {
            // The proxy profiles take scale last, unlike Pose, whose constructor takes it first;
            // swapping the order here would put the scale into offX.
            return new punchy.client.render.ChestProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFluidProxy(punchy.client.render.FluidProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public punchy.client.render.FluidProxyTuning.Profile toFluidProxy() {
            return new punchy.client.render.FluidProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromEnchantParticleProxy(punchy.client.render.EnchantParticleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public punchy.client.render.EnchantParticleProxyTuning.Profile toEnchantParticleProxy() {
            return new punchy.client.render.EnchantParticleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromPaddleProxy(punchy.client.render.PaddleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public punchy.client.render.PaddleProxyTuning.Profile toPaddleProxy() {
            return new punchy.client.render.PaddleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFishingLineProxy(punchy.client.render.FishingLineProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        public punchy.client.render.FishingLineProxyTuning.Profile toFishingLineProxy() {
            return new punchy.client.render.FishingLineProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class GroupEntry {
        public SideSet transforms;
        public SideSet armTransforms;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        public JsonElement particle;
        public JsonElement particles;
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        public List<BetterCombatEntry> betterCombat;
        public Pose right;
        public Pose left;
    }

    public static final class EmptyHandEntry {
        public SideSet transforms;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public SideSet armTransforms;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        public List<BetterCombatEntry> betterCombat;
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

    public static final class AnimationRef {
        public String type;
        public String name;
    }

    public static final class PhysicsEntry {
        public String name;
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
    }

    public static final class CustomAnimationEntry {
        public String type;
        public String key;
        /**
         * Several spellings are accepted on read, but Gson always writes min_blocks.
         */
        @SerializedName(value = "min_blocks", alternate = {"minBlocks", "falling_min_blocks", "trigger_falling_min_blocks"})
        public Float min_blocks;
        public String var_1;
        public String var_2;
        public String var_3;
        public String critical_hit; // Critical hit animation reference
        public String name;
        // Plain animation reference
        public String animation;
        public String start;
        public String looping;
        public String end;
        @SerializedName(value = "stage_1", alternate = {"stage1"})
        public String stage_1; // Hit cycle stage 1
        @SerializedName(value = "stage_2", alternate = {"stage2"})
        public String stage_2; // Hit cycle stage 2
        @SerializedName(value = "stage_3", alternate = {"stage3"})
        public String stage_3; // Hit cycle stage 3
        public String keep_looping;
        public List<String> items;
        public JsonObject blockState;
        public Boolean in_water;
        public Boolean inside_water;
        public BlockDetection block_detection;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BiomeDetection biome_detection;
        public Boolean skip_blend_in; // Skip blend in
        public Boolean skip_blend_out; // Skip blend out
        public Boolean disable_swim_animation; // Disable swim animation
        public Boolean disable_walk_on_water_animation; // Disable walk on water animation
        public Boolean disable_rain_dry_out; // Disable rain dry out
        public Boolean disable_all_particles; // Disable all particles for animation or skin
        @SerializedName(value = "disable_physics_bones", alternate = {"disable_pendulum_bones"})
        public List<String> disable_physics_bones; // Per-bone physics toggle
        public Float interfaceDelay;
        public Boolean stop_immediate; // Stop immediately
        @SerializedName(value = "skip_hand_equip", alternate = {"disable_hand_equip", "no_hand_equip"})
        public Boolean skip_hand_equip; // Skip hand swing and equip
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean isJavaBlock;
        // Internal: source mix-pack option of this entry. Never serialized.
        public transient String mix_pack_option;
    }

    public static final class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    public static final class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static final class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static final class BetterCombatEntry {
        public String type;

        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    /** A custom group: a name and the items it matches. */
    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        GroupEntry groupEntry;
        EmptyHandEntry emptyHandEntry;
        SpecificEntry specificEntry;
    }

    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        Identifier itemId;
        /**
         * Option ids in the order they were found; this order drives the option list after the
         * default entry.
         */
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<Identifier> mergedSpecificItems = new LinkedHashSet<>();
        /**
         * Per option, the payload for each specific item merged into this slot, keyed by item id
         * in discovery order.
         */
        final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static final class MixCatalog {
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    /**
     * One compat resource with the priority of its owning pack and its
     * discovery and stack ordering keys.
     */
    private static final class CompatResourceEntry {
        final Identifier id;
        final String profile;
        final Resource resource;
        final int packPriority;
        final int discoveryOrder;
        final int stackOrder;

        CompatResourceEntry(Identifier id, String profile, Resource resource, int packPriority, int discoveryOrder, int stackOrder) {
            this.id = id;
            this.profile = profile;
            this.resource = resource;
            this.packPriority = packPriority;
            this.discoveryOrder = discoveryOrder;
            this.stackOrder = stackOrder;
        }
    }

    public static final class SpecificEntry {
        public String kind;
        public String armKind;
        public String renamed;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public String model;
        @SerializedName(value = "customModelData", alternate = {"custom_model_data", "custommodeldata"})
        public Integer customModelData;
        public List<AnimationRef> animation;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        public JsonElement particle;
        public JsonElement particles;
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        public List<BetterCombatEntry> betterCombat;
        public SideSet transforms;
        public SideSet armTransforms;
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
    private static PunchyTuningConfig.MixCatalog MIX_CATALOG = new PunchyTuningConfig.MixCatalog();

    private PunchyTuningConfig() {}

    // Mix-the-packs is currently switched off.
    private static boolean isMixThePacksEnabled() {
        // Every public mix-pack entry point that checks this flag returns empty or false; slot
        // listing, labels, options and selection all stay inert until this returns true.
        return false;
    }

    public static List<String> getMixPackSlotIds() {
        if (!isMixThePacksEnabled()) {
            return List.of();
        }
        if (MIX_CATALOG.slots.isEmpty()) {
            return List.of();
        }
        // A copy is returned so callers cannot change the catalog's slot order.
        return new ArrayList<>(MIX_CATALOG.slots.keySet());
    }

    public static String getMixPackSlotLabel(String slotId) {
        // A null or blank id yields an empty label rather than a lookup.
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            // An unknown slot id is shown as its raw id, so a stale id still gets a readable label
            // instead of an empty one.
            return slotId;
        }
        // The suffix marks specific-item slots that currently follow their kind slot instead of a
        // forced choice of their own.
        if (slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC && !isSpecificSlotForced(slot)) {
            return slot.label + " (Inherit Kind)";
        }
        return slot.label;
    }

    public static List<String> getMixPackSlotOptionIds(String slotId) {
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        // The default option always comes first and is added here, not stored in the slot, so a
        // slot with no pack options still lists exactly one choice.
        ids.add(MIX_DEFAULT_OPTION_ID);
        ids.addAll(slot.optionOrder);
        return ids;
    }

    public static String getMixPackSelectedOption(String slotId) {
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        // An unforced specific slot reports the option of the kind it inherits from, and the
        // default when nothing is inherited, so the UI shows what is actually in effect.
        if (slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC && !isSpecificSlotForced(slot)) {
            String inherited = resolveInheritedKindOption(slot);
            return inherited == null ? MIX_DEFAULT_OPTION_ID : inherited;
        }
        return resolveSelectedOption(slot);
    }

    public static boolean setMixPackSelection(String slotId, String optionId) {
        if (!isMixThePacksEnabled()) {
            return false;
        }
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            mixpacksInfo("[mixpacks] select rejected slot={} option={} reason=slot_missing", slotId, optionId);
            return false;
        }
        String normalized = normalizeMixOption(optionId);
        if (normalized == null) {
            mixpacksInfo("[mixpacks] select rejected slot={} option={} reason=option_null", slotId, optionId);
            return false;
        }
        // The default option is accepted for every slot even though it is never stored in
        // optionOrder; any other id must belong to this slot.
        if (!MIX_DEFAULT_OPTION_ID.equals(normalized) && !slot.optionOrder.contains(normalized)) {
            mixpacksInfo("[mixpacks] select rejected slot={} option={} reason=option_not_in_slot options={}",
                    slotId, normalized, slot.optionOrder);
            return false;
        }
        PunchyConfig.setAnimationPackSelection(slot.slotId, normalized);
        // Clear per-type selections so the chosen option applies to the whole slot.
        PunchyConfig.clearAnimationPackTypeSelections(slot.slotId);

        if (slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC) {
            // Picking any real option pins a specific-item slot to its own payload; picking the
            // default releases it, so the slot inherits the option of its kind slot again.
            boolean force = !MIX_DEFAULT_OPTION_ID.equals(normalized);
            PunchyConfig.setMixSpecificForceOverride(slot.slotId, force);
        }
        mixpacksInfo("[mixpacks] select applied slot={} type={} option={} specificForced={} options={}",
                slot.slotId, slot.type, normalized, slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC && isSpecificSlotForced(slot), slot.optionOrder);
        return true;
    }

    public static List<String> getMixPackSlotEntryTypes(String slotId) {
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        LinkedHashSet<String> types = new LinkedHashSet<>();
        // Baseline types are gathered before pack options, and the LinkedHashSet keeps first-seen
        // order while dropping duplicates, so built-in types list first.
        PunchyTuningConfig.MixSlotPayload baseline = baselinePayloadForSlot(slot);
        collectEntryTypes(types, payloadCustomAnimation(baseline));
        collectEntryTypes(types, payloadCustomItemAnimations(baseline));
        for (PunchyTuningConfig.MixSlotPayload payload : slot.optionPayloads.values()) {
            collectEntryTypes(types, payloadCustomAnimation(payload));
            collectEntryTypes(types, payloadCustomItemAnimations(payload));
        }
        return new ArrayList<>(types);
    }

}
