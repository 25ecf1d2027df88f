/*
 * Loads, applies, snapshots and saves the first-person tuning for held items, arms, the arm mesh
 * and several proxy renders, and turns compat resource-pack JSON into that same tuning.
 * loadAndApply clears every tuning store, applies the bundled default_tuning.json, then the active
 * profile file, records BASELINE_STATE, and then merges and applies the compat overlays found in
 * resource packs; INITIAL_STATE is captured after all of that. captureCurrent reads the live
 * tuning back into a Data tree, and computeDelta reduces it to the fields that differ from one of
 * those snapshots before it is written to a profile, helper or compat file. REGISTRY_CUSTOM_GROUPS
 * maps group names to item ids for applyData and matchesItemList, and a mix-pack catalog built
 * from resource-pack stacks lets each kind or item slot choose one pack's payload, gated by
 * isMixThePacksEnabled. Particle definitions from compat JSON are rewritten into
 * particle(key=value, ...) script strings before they reach ToolTuning.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import punchy.Punchy;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.render.ToolTuning.PhysicsMode;
import punchy.client.render.ToolTuning.PhysicsSettings;
import punchy.client.render.ToolTuning.Profile;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.client.tuning.TuningProfileManager;

/**
 * Tuning data for every Punchy-held fake.
 */
public final class PunchyTuningConfig {
    /**
     * Pretty printing keeps saved files readable; the same instance also makes deep copies through
     * toJsonTree and fromJson in copyData, copyGroupEntry and the other copy helpers.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/MixPacks");
    private static final String FILE_NAME = "punchy_tuning.json";
    /**
     * First place loadDefaultsFromResource looks for the bundled defaults, through the game
     * resource manager, before it tries the classpath and the workspace source tree.
     */
    private static final Identifier DEFAULTS_ID = Identifier.fromNamespaceAndPath("punchy", "default_tuning.json");
    private static final String COMPAT_DIR_NAME = "minecraft/punchy/compat";
    /**
     * Tolerance used by nearlyEqual: two floats count as equal when they differ by at most
     * 0.000001, so 1.0 and 1.0000005 compare equal while 1.0 and 1.00001 do not.
     */
    private static final float EPSILON = 0.000001f;

    /**
     * Profile names that installBundledCompatProfiles copies from the mod's own resources into the
     * config compat directory at the start of each compat overlay pass.
     */
    private static final String[] BUNDLED_COMPAT_PROFILES = {
            "items_compat"
    };
    private static final String ARM_MESH_SIDE_KEY = "global";
    /**
     * Option id meaning "use the baseline state rather than a pack". It is always listed first
     * among a slot's options, and normalizeMixOption maps blank input, "vanilla", "punchy" and
     * "mod_resources" to it.
     */
    private static final String MIX_DEFAULT_OPTION_ID = "punchy_default";

    /**
     * Snapshot taken by rememberBaseline after the defaults and the active profile are applied but
     * before compat overlays. Compat saves and saveCurrentDeltaToFile diff against it, the
     * mix-pack baseline payloads are read from it, and saveCurrent moves it to the current state
     * after a non-compat save.
     */
    private static Data BASELINE_STATE;
    /**
     * Snapshot taken at the end of loadAndApply, after compat overlays. Session deltas for the
     * helper file, profile saves and the plain config file are computed against it;
     * saveCurrentDeltaToFile resets it to a copy of the current state.
     */
    private static Data INITIAL_STATE;
    /**
     * The parsed default_tuning.json, or null when none was found. It is the same object handed to
     * applyData, which can fold flat right/left poses into transforms and copy group physics and
     * flags into pose fields, so it holds the defaults in that filled-in form. Profile saves are
     * stored as a delta from it and the arm editor bases are read from it.
     */
    private static Data DEFAULTS_RESOURCE_STATE;
    /**
     * Set to true only while applyData runs over the merged compat overlay in applyCompatOverlays,
     * and reset in a finally block so an exception there cannot leave it set.
     */
    private static boolean APPLYING_COMPAT_OVERLAY;

    // Mix-pack logging is silenced; these are intentionally no-ops.
    private static void mixpacksInfo(String message, Object... args) {}

    private static void mixpacksDebug(String message, Object... args) {}

    private static void mixpacksWarn(String message, Object... args) {}

    /**
     * One side's transform as stored in JSON: scale, offset, rotation and pivot, plus an optional
     * physics mode name and per-side flags. Every tuning store in the mod is converted to and from
     * this shape through the from* and to* methods below, so one Gson model covers all of them.
     */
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
        /**
         * Name of a ToolTuning.PhysicsMode constant, matched case-insensitively by toTool; null,
         * blank or an unknown name all become NONE there.
         */
        public String physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        /**
         * The alternates let older keep_main_arm_tuning spellings load into the same field, so
         * files written with either name are read alike.
         */
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        /**
         * The left and right variants are only read by toTool, and only when keepArmTuning itself
         * is null, with the left value tried before the right.
         */
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;

        /**
         * No-argument constructor for Gson; every float starts at 0, including scale, so a pose
         * object that omits "scale" in JSON loads with scale 0 rather than 1.
         */
        public Pose() {
        }

        /**
         * Seven-value form used for arm, mesh and proxy poses, which have no pivot; pivot is set
         * to zero and physics to null.
         */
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

        /**
         * A NONE or null physics mode is stored as null so the pose omits it from JSON. Only
         * keepArmTuning is copied, never the left/right variants, and the profile's
         * physicsSettings are not carried over; captureSpecificCurrent writes those separately
         * through buildSharedPhysicsDefinition.
         */
        public static Pose fromTool(ToolTuning.Profile p) {
            String phys = p.physicsMode != null && p.physicsMode != ToolTuning.PhysicsMode.NONE ? p.physicsMode.name() : null;
            Pose pose = new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.pivotX, p.pivotY, p.pivotZ, phys);
            pose.disableSprintLateralTilt = p.disableSprintLateralTilt;
            pose.keepArmTuning = p.keepArmTuning;
            pose.keepTriggerArmTuning = p.keepTriggerArmTuning;
            return pose;
        }

        /**
         * Arm profiles have only seven values, so pivot stays zero and every flag stays null.
         */
        public static Pose fromArm(ArmToolTuning.Profile p) {
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * Builds a ToolTuning profile from this pose. An unknown physics name is swallowed and
         * leaves NONE, so for example "swing" is tried as SWING and falls back to NONE when no
         * such constant exists.
         */
        public ToolTuning.Profile toTool() {
            ToolTuning.PhysicsMode mode = ToolTuning.PhysicsMode.NONE;
            if (physics != null && !physics.isBlank()) {
                try {
                    mode = ToolTuning.PhysicsMode.valueOf(physics.toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {}
            }
            ToolTuning.Profile profile = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, mode);
            profile.disableSprintLateralTilt = disableSprintLateralTilt;
            // Precedence for the single profile flag: keepArmTuning, then the left variant, then
            // the right. With keepArmTuning null, keepArmTuningL true and keepArmTuningR false the
            // profile gets true.
            profile.keepArmTuning = keepArmTuning != null ? keepArmTuning : (keepArmTuningL != null ? keepArmTuningL : keepArmTuningR);
            profile.keepTriggerArmTuning = keepTriggerArmTuning;
            return profile;
        }

        /**
         * Drops pivot, physics and every flag, since the arm profile has no place for them.
         */
        public ArmToolTuning.Profile toArm() {
            return new ArmToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        /**
         * Null-safe so captureCurrent can pass a mesh snapshot that may be missing for a side; the
         * result is then null and that side is left out.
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

        /**
         * The proxy profile constructors take offsets and rotations first and scale last, the
         * opposite of Pose's own constructor, so the argument order here differs on purpose from
         * fromChestProxy.
         */
        public punchy.client.render.ChestProxyTuning.Profile toChestProxy() {
            return new punchy.client.render.ChestProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFluidProxy(punchy.client.render.FluidProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * Same argument reordering as toChestProxy: offsets, rotations, then scale.
         */
        public punchy.client.render.FluidProxyTuning.Profile toFluidProxy() {
            return new punchy.client.render.FluidProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromEnchantParticleProxy(punchy.client.render.EnchantParticleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * Same argument reordering as toChestProxy; the side is chosen by the caller, not stored
         * in the pose.
         */
        public punchy.client.render.EnchantParticleProxyTuning.Profile toEnchantParticleProxy() {
            return new punchy.client.render.EnchantParticleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromPaddleProxy(punchy.client.render.PaddleProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * Same argument reordering as toChestProxy; the pose does not record which hand it belongs
         * to.
         */
        public punchy.client.render.PaddleProxyTuning.Profile toPaddleProxy() {
            return new punchy.client.render.PaddleProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        public static Pose fromFishingLineProxy(punchy.client.render.FishingLineProxyTuning.Profile p) {
            if (p == null) return null;
            return new Pose(p.scale, p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ);
        }

        /**
         * Same argument reordering as toChestProxy; side handling lives in applyFishingLineProxy.
         */
        public punchy.client.render.FishingLineProxyTuning.Profile toFishingLineProxy() {
            return new punchy.client.render.FishingLineProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }
    }

    /**
     * Pair of poses for the right and left hand. A null side means "not set here", which the merge
     * and diff helpers treat as leaving that side alone.
     */
    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    /**
     * Entry under Data.item, keyed by a ToolKind name or a custom group name. The flat right/left
     * poses are accepted as a shorthand and folded into transforms by applyData and the merge
     * helpers when transforms is absent. physics is kept as raw JSON because it may be a string,
     * an object or an array, resolved later by resolvePhysicsEntry.
     */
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
        /**
         * customAnimation and customItemAnimations are merged by entry type in mergeGroupEntry and
         * split by type in the mix-pack code.
         */
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        /**
         * All five particle fields are read together by readCompatParticleEffects in a fixed
         * order, so a pack may use any of these spellings.
         */
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        public JsonElement particle;
        public JsonElement particles;
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        public List<BetterCombatEntry> betterCombat;
        /**
         * Flat poses used only when transforms is null; applyData copies them into a new SideSet
         * before use.
         */
        public Pose right;
        public Pose left;
    }

    /**
     * Same shape as GroupEntry without particles or flat poses; it is applied only to the
     * EMPTY_HAND kind.
     */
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

    /**
     * Root JSON model for defaults, profiles, compat files and snapshots. The maps start empty so
     * a new Data can be filled at once; computeDelta and pruneEmptyCollections set empty maps to
     * null, and Gson omits null fields by default, so saved files leave them out.
     */
    public static final class Data {
        /**
         * Keys are ToolKind constant names such as INGREDIENT, or names registered in
         * REGISTRY_CUSTOM_GROUPS.
         */
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = {"defaultAnimations"})
        public List<CustomAnimationEntry> default_animations;
        /**
         * Only the "global" key is applied by applyData and captured by captureCurrent.
         */
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        /**
         * The proxy maps are keyed by lower-case kind names; enchant particle, paddle and fishing
         * line keys may end in _left or _right to address one hand.
         */
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        /**
         * Keys are item ids, optionally followed by a qualifier after '#', '|' or '@' that
         * resolveSpecificItemId cuts off.
         */
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = {"custom_groups"})
        public List<CustomGroupDefinition> customGroups;
    }

    public static final class AnimationRef {
        public String type;
        public String name;
    }

    /**
     * Object form of a physics definition. name selects the mode; each other field is copied into
     * ToolTuning.PhysicsSettings only when present, so an absent field keeps the runtime default.
     */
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

    /**
     * One animation binding. Apart from mix_pack_option, this class only carries data from JSON to
     * ToolTuning.
     */
    public static final class CustomAnimationEntry {
        public String type;
        public String key;
        /**
         * The alternates let the falling threshold be written in any of the key spellings that
         * compat trigger parsing also produces.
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

    /**
     * Per entry type, up to six attack animation names, passed as is to
     * ToolTuning.applyGroupBetterCombat or applySpecific.
     */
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
        /**
         * Name compared exactly in applyData but case-insensitively in matchesItemList and
         * groupEntryMatchesItem.
         */
        public String name;
        public List<String> items;
    }

    /**
     * KIND slots cover a whole ToolKind; SPECIFIC slots cover one item id that could not be folded
     * into a kind slot.
     */
    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    /**
     * Payload of one slot option. The payloadFrom* builders fill exactly one of the three entries,
     * and kind carries the resolved ToolKind where one is known.
     */
    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        GroupEntry groupEntry;
        EmptyHandEntry emptyHandEntry;
        SpecificEntry specificEntry;
    }

    /**
     * One selectable slot in the mix-pack UI. slotId is "kind:<lower-case kind>" or
     * "specific:<item id>".
     */
    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        Identifier itemId;
        /**
         * Pack options in the order they were first registered, not counting punchy_default.
         */
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        /**
         * Merged payload per option; repeated registrations for one option are merged with the
         * later one winning.
         */
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        /**
         * Items whose specific entries resolved to this slot's kind; their payloads live in
         * optionSpecificPayloads and are applied after the kind payload.
         */
        final LinkedHashSet<Identifier> mergedSpecificItems = new LinkedHashSet<>();
        /**
         * Option id to item id to payload for the items in mergedSpecificItems.
         */
        final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        /**
         * First option registered for the slot, used whenever no valid selection is stored.
         */
        String resourceOrderOption;
    }

    /**
     * Slots keyed by slotId in insertion order; replaced as a whole on every compat overlay pass.
     */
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
        /**
         * Priority of the owning pack; larger values sort first and so win in the prefer-base
         * merge.
         */
        final int packPriority;
        /**
         * Position of this resource's id in discovery order; ties on priority are broken by it.
         */
        final int discoveryOrder;
        /**
         * Position within one id's resource stack, counted from the last stack element.
         */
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

    /**
     * Per-item entry. kind and armKind are enum constant names; renamed, model and customModelData
     * are passed as is to ToolTuning.applySpecific.
     */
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

    /**
     * Group name to item id strings. Cleared at the start of loadAndApply and refilled from
     * defaults, profile and compat data; put replaces an earlier list of the same name.
     */
    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
    private static PunchyTuningConfig.MixCatalog MIX_CATALOG = new PunchyTuningConfig.MixCatalog();

    /**
     * Static holder; no instances.
     */
    private PunchyTuningConfig() {}

    // Mix-the-packs is currently switched off.
    private static boolean isMixThePacksEnabled() {
        // Every public mix-pack setter and the stack lookups return early while this is false, and
        // applyCompatOverlays then empties the catalog and clears stored selections.
        return false;
    }

    public static List<String> getMixPackSlotIds() {
        // Returns an empty list while mixing is off; otherwise a fresh copy of the slot ids so
        // callers cannot change the catalog through it.
        if (!isMixThePacksEnabled()) {
            return List.of();
        }
        if (MIX_CATALOG.slots.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(MIX_CATALOG.slots.keySet());
    }

    public static String getMixPackSlotLabel(String slotId) {
        // A blank id gives an empty label and an id not in the catalog is echoed back as its own
        // label.
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return slotId;
        }
        // Non-forced specific slots follow their kind slot's choice, which the suffix shows, for
        // example "Item Specific: minecraft:stick (Inherit Kind)".
        if (slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC && !isSpecificSlotForced(slot)) {
            return slot.label + " (Inherit Kind)";
        }
        return slot.label;
    }

    public static List<String> getMixPackSlotOptionIds(String slotId) {
        // Unknown slots have no options; known ones list punchy_default first, then packs in
        // registration order.
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        ids.add(MIX_DEFAULT_OPTION_ID);
        ids.addAll(slot.optionOrder);
        return ids;
    }

    public static String getMixPackSelectedOption(String slotId) {
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return MIX_DEFAULT_OPTION_ID;
        }
        // A non-forced specific slot reports the option its kind slot resolves to, or
        // punchy_default when no kind can be found for the item.
        if (slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC && !isSpecificSlotForced(slot)) {
            String inherited = resolveInheritedKindOption(slot);
            return inherited == null ? MIX_DEFAULT_OPTION_ID : inherited;
        }
        return resolveSelectedOption(slot);
    }

    /**
     * Checks run in order: mixing enabled, slot known, option in the slot or equal to
     * punchy_default. normalizeMixOption never returns null, so the option_null branch does not
     * trigger for a blank id; blank simply means punchy_default.
     */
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
        if (!MIX_DEFAULT_OPTION_ID.equals(normalized) && !slot.optionOrder.contains(normalized)) {
            mixpacksInfo("[mixpacks] select rejected slot={} option={} reason=option_not_in_slot options={}",
                    slotId, normalized, slot.optionOrder);
            return false;
        }
        // The per-slot choice is stored first and per-type choices cleared after, so a type
        // override from an earlier option cannot outlive a new main selection.
        PunchyConfig.setAnimationPackSelection(slot.slotId, normalized);
        // Clear per-type selections so the chosen option applies to the whole slot.
        PunchyConfig.clearAnimationPackTypeSelections(slot.slotId);

        // For a specific slot, picking any pack forces the slot; picking punchy_default releases
        // it, so it goes back to following its kind slot.
        if (slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC) {
            boolean force = !MIX_DEFAULT_OPTION_ID.equals(normalized);
            PunchyConfig.setMixSpecificForceOverride(slot.slotId, force);
        }
        mixpacksInfo("[mixpacks] select applied slot={} type={} option={} specificForced={} options={}",
                slot.slotId, slot.type, normalized, slot.type == PunchyTuningConfig.MixSlotType.SPECIFIC && isSpecificSlotForced(slot), slot.optionOrder);
        return true;
    }

    public static List<String> getMixPackSlotEntryTypes(String slotId) {
        // Types are collected from the baseline payload first and then every option, in first-seen
        // order, each name trimmed and lower-cased; for example "Walk" and " walk" both count as
        // "walk".
        PunchyTuningConfig.MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        LinkedHashSet<String> types = new LinkedHashSet<>();
        PunchyTuningConfig.MixSlotPayload baseline = baselinePayloadForSlot(slot);
        collectEntryTypes(types, payloadCustomAnimation(baseline));
        collectEntryTypes(types, payloadCustomItemAnimations(baseline));
        for (PunchyTuningConfig.MixSlotPayload payload : slot.optionPayloads.values()) {
            collectEntryTypes(types, payloadCustomAnimation(payload));
            collectEntryTypes(types, payloadCustomItemAnimations(payload));
        }
        return new ArrayList<>(types);
    }

	public static List<String> getMixPackExpandableEntryTypes(String slotId) {
		// A type is offered for expansion only when at least one pack option provides entries of
		// that type, since punchy_default alone gives a list of size one.
		List<String> entryTypes = getMixPackSlotEntryTypes(slotId);
		if (entryTypes.isEmpty()) return List.of();

		List<String> out = new ArrayList<>();
		for (String entryType : entryTypes) {
			List<String> options = getMixPackSlotEntryTypeOptionIds(slotId, entryType);
			if (options.size() > 1) {
				out.add(entryType);
			}
		}
		return out;
	}

	public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String entryType) {
		// punchy_default is always offered; a pack option is offered only when its payload holds
		// at least one entry of the type, in custom or item animations.
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) return List.of();

		LinkedHashSet<String> ids = new LinkedHashSet<>();
		ids.add("punchy_default");
		for (String optionId : slot.optionOrder) {
			MixSlotPayload payload = slot.optionPayloads.get(optionId);
			if (payloadHasType(payload, normalizedType)) {
				ids.add(optionId);
			}
		}
		return new ArrayList<>(ids);
	}

	public static String getMixPackSelectedEntryTypeOption(String slotId, String entryType) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		// Unknown slots or blank types resolve to punchy_default; otherwise the main selection is
		// resolved first and then the type rules in resolveSelectedTypeOption.
		if (slot == null || normalizedType == null) return "punchy_default";

		String main = getMixPackSelectedOption(slotId);
		return resolveSelectedTypeOption(slot, normalizedType, main);
	}

	public static boolean hasMixPackEntryTypeOverride(String slotId, String entryType) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) return false;
		// Only a stored non-blank per-type value counts as an override; the resolved result may
		// still equal the main option.
		String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
		return selected != null && !selected.isBlank();
	}

	public static boolean setMixPackEntryTypeSelection(String slotId, String entryType, String optionId) {
		MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
		String normalizedType = normalizeEntryType(entryType);
		if (slot == null || normalizedType == null) {
			mixpacksInfo("[mixpacks] select-type rejected slot={} type={} option={} reason=invalid_slot_or_type",
					slotId, entryType, optionId);
			return false;
		}

		String normalizedOption = normalizeMixOption(optionId);
		if (normalizedOption == null) {
			mixpacksInfo("[mixpacks] select-type rejected slot={} type={} option={} reason=option_null",
					slotId, normalizedType, optionId);
			return false;
		}
		// An option is accepted when it provides the type or equals the main option, so the main
		// pack can be chosen for a type even when it holds no entries of that type.
		List<String> allowed = getMixPackSlotEntryTypeOptionIds(slotId, normalizedType);
		String mainOption = getMixPackSelectedOption(slotId);
		if (!allowed.contains(normalizedOption) && (mainOption == null || mainOption.isBlank() || !mainOption.equals(normalizedOption))) {
			mixpacksInfo("[mixpacks] select-type rejected slot={} type={} option={} reason=option_not_in_type options={}",
					slotId, normalizedType, normalizedOption, allowed);
			return false;
		}
		// Choosing the main option or punchy_default stores null, which removes the override so
		// the type falls back to the no-selection rules in resolveSelectedTypeOption.
		if (normalizedOption.equals(mainOption) || "punchy_default".equals(normalizedOption)) {
			PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
		} else {
			PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, normalizedOption);
		}
		mixpacksInfo("[mixpacks] select-type applied slot={} type={} option={}",
				slot.slotId, normalizedType, normalizedOption);
		return true;
	}

	public static String getMixPreferredOptionForStack(ItemStack stack) {
		if (!isMixThePacksEnabled()) return null;
		if (stack == null || stack.isEmpty()) return null;

		// A specific slot wins when it is forced or auto-used; otherwise the kind is resolved with
		// overrides and the kind slot's choice is returned. Missing slots give null.
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (itemId == null) return null;

		// Slot ids use Identifier.toString, for example "specific:minecraft:bow", matching the ids
		// built in collectMixSlotsFromData.
		String specificSlotId = "specific:" + itemId;
		MixSlotDef specificSlot = MIX_CATALOG.slots.get(specificSlotId);
		if (specificSlot != null && (isSpecificSlotForced(specificSlot) || shouldAutoUseSpecificSlot(specificSlot))) {
			return resolveSelectedOption(specificSlot);
		}

		VanillaFirstPersonItemLayer.ToolKind kind =
				ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
		if (kind == null) return null;

		String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
		MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
		if (kindSlot == null) return null;
		return resolveSelectedOption(kindSlot);
	}

	public static String getMixPreferredOptionForEntry(ItemStack stack, CustomAnimationEntry entry) {
		if (!isMixThePacksEnabled()) return null;
		// An option stamped on the entry by copyCustomAnimationList wins over the stack's slot; a
		// blank stamp falls back to the stack lookup.
		String entryOption = entry == null ? null : entry.mix_pack_option;
		if (entryOption == null || entryOption.isBlank()) {
			return getMixPreferredOptionForStack(stack);
		}
		entryOption = normalizeMixOption(entryOption);
		if (entryOption == null || entryOption.isBlank()) {
			return getMixPreferredOptionForStack(stack);
		}
		return entryOption;
	}

	public static void resetMixPackSelectionsToResourcepackOrder() {
		// With no stored selections, resolveSelectedOption returns each slot's
		// resourceOrderOption, which is the first pack registered.
		PunchyConfig.clearAnimationPackSelections();
	}

	public static void clearGroupsRegistry() {
		REGISTRY_CUSTOM_GROUPS.clear();
	}

	public static boolean matchesItemList(ItemStack stack, List<String> items) {
		// Each list entry is tried first as a custom group name and then as an item id. For
		// example, with group "Swords" holding "minecraft:iron_sword", an iron sword matches the
		// entry "swords" through the case-insensitive lookup.
		if (stack == null || items == null || items.isEmpty()) return false;
		Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		String current = itemId == null ? null : itemId.toString();
		if (current == null || current.isBlank()) return false;

		for (String entry : items) {
			if (entry == null) continue;
			String trimmed = entry.trim();
			if (trimmed.isEmpty()) continue;

			// A name that is both a group and an id is checked as a group first; a miss there
			// still allows the direct id match below.
			List<String> groupItems = resolveCustomGroupItems(trimmed);
			if (groupItems != null && groupItems.contains(current)) {
				return true;
			}

			Identifier parsed = Identifier.tryParse(trimmed);
			if (parsed != null && current.equals(parsed.toString())) {
				return true;
			}
		}
		return false;
	}

	private static List<String> resolveCustomGroupItems(String name) {
		// Exact name first; otherwise the first case-insensitive match in HashMap iteration order,
		// so two names differing only in case give no fixed winner.
		if (name == null) return null;
		List<String> items = REGISTRY_CUSTOM_GROUPS.get(name);
		if (items != null) return items;

		for (Map.Entry<String, List<String>> entry : REGISTRY_CUSTOM_GROUPS.entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}

		return null;
	}

	private static List<String> readCompatParticleEffects(SpecificEntry entry) {
		// Fields are read in a fixed order, so the resulting list keeps emitters before particle,
		// particles, effects and emission; null instead of an empty list tells callers nothing was
		// set.
		if (entry == null) return null;
		List<String> out = new ArrayList<>();
		appendCompatParticleEffects(out, entry.particleEmitters);
		appendCompatParticleEffects(out, entry.particle);
		appendCompatParticleEffects(out, entry.particles);
		appendCompatParticleEffects(out, entry.particleEffects);
		appendCompatParticleEffects(out, entry.particleEmission);
		return out.isEmpty() ? null : out;
	}

	private static List<String> readCompatParticleEffects(GroupEntry entry) {
		if (entry == null) return null;
		List<String> out = new ArrayList<>();
		appendCompatParticleEffects(out, entry.particleEmitters);
		appendCompatParticleEffects(out, entry.particle);
		appendCompatParticleEffects(out, entry.particles);
		appendCompatParticleEffects(out, entry.particleEffects);
		appendCompatParticleEffects(out, entry.particleEmission);
		return out.isEmpty() ? null : out;
	}

	private static void appendCompatParticleEffects(List<String> out, JsonElement element) {
		// Arrays are flattened recursively, objects become scripts and strings are normalized;
		// numbers and booleans on their own are ignored.
		if (out == null || element == null || element.isJsonNull()) return;
		if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				appendCompatParticleEffects(out, child);
			}
			return;
		}
		if (element.isJsonObject()) {
			String script = compatParticleObjectToScript(element.getAsJsonObject());
			if (script != null && !script.isBlank()) {
				out.add(script);
			}
			return;
		}
		if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			String normalized = normalizeCompatParticleEffect(element.getAsString());
			if (normalized != null && !normalized.isBlank()) {
				out.add(normalized);
			}
		}
	}

	private static String normalizeCompatParticleEffect(String raw) {
		// Rules: a string already in particle(...) form is kept; one with "=" is wrapped, so
		// "type=flame" becomes "particle(type=flame)"; otherwise it must parse as an id, so
		// "minecraft:flame" becomes "particle(type=minecraft:flame)"; anything else is dropped.
		if (raw == null || raw.isBlank()) return null;
		String trimmed = raw.trim();
		if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) return trimmed;
		if (trimmed.contains("=")) return "particle(" + trimmed + ")";
		Identifier parsed = Identifier.tryParse(trimmed);
		return parsed == null ? null : "particle(type=" + parsed + ")";
	}

	private static String compatParticleObjectToScript(JsonObject object) {
		if (object == null) return null;
		// An "enabled" value that reads as false drops the whole emitter; a non-primitive enabled
		// value is ignored.
		if (object.has("enabled") && object.get("enabled").isJsonPrimitive() &&
				!readCompatBoolean(object.get("enabled"), true)) {
			return null;
		}
		// Keys keep the object's order. For example {"type":"flame","count":3,"offset":[0,1,0]}
		// becomes "particle(type=flame, count=3, offset=0:1:0)".
		StringJoiner joiner = new StringJoiner(", ");
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String key = entry.getKey();
			if (key == null || key.isBlank() || "enabled".equalsIgnoreCase(key)) continue;
			if (isIgnoredCompatParticleRenderHint(key)) {
				continue;
			}
			// triggers and on_animation expand into several tokens instead of a single key=value
			// pair.
			if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && !entry.getValue().isJsonNull()) {
				appendCompatTriggerTokens(joiner, entry.getValue());
				continue;
			}
			if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && entry.getValue().isJsonObject()) {
				appendCompatOnAnimationTokens(joiner, entry.getValue().getAsJsonObject());
				continue;
			}
			// Values with no token form, such as nested objects without x, y and z, are left out
			// with their key.
			String value = compatParticleValueToToken(entry.getValue());
			if (value == null || value.isBlank()) continue;
			joiner.add(key.trim() + "=" + value);
		}
		String body = joiner.toString();
		return body.isBlank() ? null : "particle(" + body + ")";
	}

	private static boolean isIgnoredCompatParticleRenderHint(String key) {
		// Emissive and emission strength, blur and clamp keys are dropped from the script,
		// compared after trim and lower-casing.
		if (key == null || key.isBlank()) return false;
		String normalized = key.trim().toLowerCase(Locale.ROOT);
		return "emissive_strength".equals(normalized) ||
				"emission_strength".equals(normalized) ||
				"emissive_blur".equals(normalized) ||
				"emission_blur".equals(normalized) ||
				"emissive_clamp".equals(normalized) ||
				"emission_clamp".equals(normalized);
	}

	private static String compatParticleValueToToken(JsonElement value) {
		// Primitives are used as their string form; a three-element array or an object with x, y
		// and z becomes "x:y:z", for example {"x":1,"y":2,"z":3} gives "1:2:3"; other shapes
		// return null.
		if (value == null || value.isJsonNull()) return null;
		if (value.isJsonPrimitive()) {
			return value.getAsString();
		}
		if (value.isJsonArray()) {
			JsonArray arr = value.getAsJsonArray();
			// Only exactly three primitive parts are accepted, so a two- or four-element array
			// yields null.
			if (arr.size() != 3) return null;
			StringJoiner joiner = new StringJoiner(":");
			for (JsonElement part : arr) {
				if (part == null || !part.isJsonPrimitive()) return null;
				joiner.add(part.getAsString());
			}
			return joiner.toString();
		}
		if (value.isJsonObject()) {
			JsonObject obj = value.getAsJsonObject();
			if (obj.has("x") && obj.has("y") && obj.has("z") &&
					obj.get("x").isJsonPrimitive() &&
					obj.get("y").isJsonPrimitive() &&
					obj.get("z").isJsonPrimitive()) {
				return obj.get("x").getAsString() + ":" + obj.get("y").getAsString() + ":" + obj.get("z").getAsString();
			}
		}
		return null;
	}

	private static void appendCompatOnAnimationTokens(StringJoiner joiner, JsonObject onAnimation) {
		// Adds on_animation_name with the trimmed name when present and on_animation_timecode with
		// the raw value when present; either may be missing.
		if (joiner == null || onAnimation == null) return;
		JsonElement name = onAnimation.get("name");
		JsonElement timecode = onAnimation.get("timecode");
		if (name != null && name.isJsonPrimitive()) {
			String n = name.getAsString();
			if (n != null && !n.isBlank()) {
				joiner.add("on_animation_name=" + n.trim());
			}
		}
		if (timecode != null && timecode.isJsonPrimitive()) {
			joiner.add("on_animation_timecode=" + timecode.getAsString());
		}
	}

	private static void appendCompatTriggerTokens(StringJoiner joiner, JsonElement triggersElement) {
		// Objects map named booleans, arrays list trigger names with "any" semantics, and a single
		// string names one trigger.
		if (joiner == null || triggersElement == null || triggersElement.isJsonNull()) return;
		if (triggersElement.isJsonObject()) {
			appendCompatTriggerTokens(joiner, triggersElement.getAsJsonObject());
			return;
		}
		if (triggersElement.isJsonArray()) {
			appendCompatTriggerList(joiner, triggersElement.getAsJsonArray());
			return;
		}
		if (triggersElement.isJsonPrimitive()) {
			appendCompatNamedTrigger(joiner, triggersElement.getAsString());
		}
	}

	private static void appendCompatTriggerTokens(StringJoiner joiner, JsonObject triggers) {
		// Each known trigger is looked up under several key spellings; the first one that reads as
		// true adds its token once. For example {"jump":true,"biome":["a","b"]} adds
		// "trigger_jump=true" and "trigger_biomes=a|b".
		if (joiner == null || triggers == null) return;
		appendCompatTrueTrigger(joiner, triggers, "trigger_jump", "jump", "trigger_jump", "triggerJump");
		appendCompatTrueTrigger(joiner, triggers, "trigger_landing", "landing", "trigger_landing", "triggerLanding");
		appendCompatTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "trigger_walking", "triggerWalking");
		appendCompatTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "trigger_sprinting", "triggerSprinting");
		appendCompatTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "trigger_swimming", "triggerSwimming");
		appendCompatTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "trigger_attacking", "triggerAttacking");
		appendCompatTrueTrigger(joiner, triggers, "trigger_use_item", "use_item", "useitem", "useItem", "trigger_use_item", "triggerUseItem", "trigger_useitem", "triggerUseitem");
		appendCompatTrueTrigger(joiner, triggers, "trigger_mining", "mining", "trigger_mining", "triggerMining");

		// falling may be a boolean or an object; any object counts as enabled and may carry a
		// minimum height.
		JsonElement falling = triggers.get("falling");
		if (falling == null || falling.isJsonNull()) {
			// no-op
		} else if (falling.isJsonPrimitive()) {
			if (readCompatBoolean(falling, false)) {
				joiner.add("trigger_falling=true");
			}
		} else if (falling.isJsonObject()) {
			joiner.add("trigger_falling=true");
			Float minBlocks = readCompatFallingMinBlocks(falling.getAsJsonObject());
			if (minBlocks != null) {
				joiner.add("trigger_falling_min_blocks=" + minBlocks);
			}
		}

		// Biome names are joined with '|' into a single token; an empty list adds nothing.
		List<String> biomes = readCompatTriggerBiomeNames(triggers.get("biome"));
		if (!biomes.isEmpty()) {
			joiner.add("trigger_biomes=" + String.join("|", biomes));
		}
	}

	private static void appendCompatTriggerList(StringJoiner joiner, JsonArray triggers) {
		if (joiner == null || triggers == null) return;
		// The array form always emits trigger_mode=any first, so the listed triggers are combined
		// with "any", even when the list has no valid names.
		joiner.add("trigger_mode=any");
		for (JsonElement element : triggers) {
			if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) continue;
			appendCompatNamedTrigger(joiner, element.getAsString());
		}
	}

	private static void appendCompatNamedTrigger(StringJoiner joiner, String name) {
		if (joiner == null || name == null || name.isBlank()) return;
		// Names are trimmed and lower-cased, so "Jump" and "TRIGGER_JUMP" both map to
		// trigger_jump; unknown names add nothing.
		String normalized = name.trim().toLowerCase(Locale.ROOT);
		switch (normalized) {
			case "jump", "trigger_jump", "triggerjump" -> joiner.add("trigger_jump=true");
			case "landing", "trigger_landing", "triggerlanding" -> joiner.add("trigger_landing=true");
			case "walking", "walkgin", "trigger_walking", "triggerwalking" -> joiner.add("trigger_walking=true");
			case "sprinting", "trigger_sprinting", "triggersprinting" -> joiner.add("trigger_sprinting=true");
			case "swimming", "swiming", "trigger_swimming", "triggerswimming" -> joiner.add("trigger_swimming=true");
			case "attacking", "attack", "trigger_attacking", "triggerattacking" -> joiner.add("trigger_attacking=true");
			case "use_item", "useitem", "trigger_use_item", "triggeruseitem" -> joiner.add("trigger_use_item=true");
			case "mining", "trigger_mining", "triggermining" -> joiner.add("trigger_mining=true");
			case "falling", "trigger_falling", "triggerfalling" -> joiner.add("trigger_falling=true");
			default -> {
				// no-op
			}
		}
	}

	private static void appendCompatTrueTrigger(StringJoiner joiner, JsonObject triggers, String tokenKey, String... keys) {
		// Stops at the first key that reads as true, so a trigger named under two spellings is
		// still emitted only once.
		if (joiner == null || triggers == null || tokenKey == null || keys == null) return;
		for (String key : keys) {
			if (key == null || key.isBlank()) continue;
			if (readCompatBoolean(triggers.get(key), false)) {
				joiner.add(tokenKey + "=true");
				return;
			}
		}
	}

	private static boolean readCompatBoolean(JsonElement element, boolean fallback) {
		// Non-primitive or missing values give the fallback; booleans are read directly.
		if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return fallback;
		try {
			if (element.getAsJsonPrimitive().isBoolean()) {
				return element.getAsBoolean();
			}
			if (element.getAsJsonPrimitive().isNumber()) {
				// Numbers are read with getAsInt and count as true when non-zero, so 1 is true and
				// 0 is false.
				return element.getAsInt() != 0;
			}
			String value = element.getAsString();
			if (value == null) return fallback;
			// Strings are trimmed and lower-cased: true, 1 and yes mean true; false, 0 and no mean
			// false; anything else falls through to the fallback.
			String normalized = value.trim().toLowerCase(Locale.ROOT);
			if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
				return true;
			}
			if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
				return false;
			}
		} catch (Exception ignored) {
		}
		return fallback;
	}

	private static Float readCompatFallingMinBlocks(JsonObject obj) {
		if (obj == null) return null;
		// Keys are tried in this order and the first numeric one wins; negative values clamp to
		// zero, so -2 gives 0.0.
		String[] keys = {"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
		for (String key : keys) {
			JsonElement element = obj.get(key);
			if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) continue;
			return Math.max(0f, element.getAsFloat());
		}
		return null;
	}

	private static List<String> readCompatTriggerBiomeNames(JsonElement biome) {
		// Accepts a string, an array of strings, or an object with names/biomes (a list) or
		// name/biome (one value); names are trimmed and blanks skipped.
		if (biome == null || biome.isJsonNull()) return List.of();
		List<String> out = new ArrayList<>();
		if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
			String value = biome.getAsString();
			if (value != null && !value.isBlank()) {
				out.add(value.trim());
			}
			return out;
		}
		if (biome.isJsonArray()) {
			for (JsonElement el : biome.getAsJsonArray()) {
				if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) continue;
				String value = el.getAsString();
				if (value != null && !value.isBlank()) {
					out.add(value.trim());
				}
			}
			return out;
		}
		if (!biome.isJsonObject()) return out;
		JsonObject obj = biome.getAsJsonObject();
		// "names" takes precedence over "biomes", and a list key takes precedence over a
		// single-name key.
		JsonElement names = obj.has("names") ? obj.get("names") : obj.get("biomes");
		if (names != null) {
			out.addAll(readCompatTriggerBiomeNames(names));
			return out;
		}
		JsonElement one = obj.has("name") ? obj.get("name") : obj.get("biome");
		if (one != null) {
			out.addAll(readCompatTriggerBiomeNames(one));
		}
		return out;
	}

    // File path: <config dir>/punchy/punchy_tuning.json
    private static java.io.File getFile() {
        // Creates the config directory first so the writer in saveData has a parent; a failure
        // there is ignored and surfaces later as a failed write.
        Path configDir = getConfigDirectory();
        try { Files.createDirectories(configDir); } catch (Exception ignored) {}
        return configDir.resolve("punchy").resolve("punchy_tuning.json").toFile();
    }

    public static void loadAndApply() {
        // Without a client instance the resource manager is null, so only the classpath and
        // workspace defaults and the active profile can load; compat discovery then finds nothing.
        loadAndApply(Minecraft.getInstance() != null ? Minecraft.getInstance().getResourceManager() : null);
    }

    /** Применяет bundled defaults, затем активный профиль поверх них, затем compat overlays. */
    public static void loadAndApply(ResourceManager resourceManager) {
        // Each stage has its own try block, so a bad profile or overlay leaves the earlier stages
        // applied; the outer catch only covers failures outside those blocks.
        try {
            // Registry and tuning stores are cleared first so nothing from the previous load
            // survives into this one.
            clearGroupsRegistry();
            resetAllTunings();
            Data defaults = loadDefaultsFromResource(resourceManager);
            DEFAULTS_RESOURCE_STATE = defaults;
            if (defaults != null) {
                // Groups are registered before applyData, because applyData looks members up in
                // REGISTRY_CUSTOM_GROUPS.
                if (defaults.customGroups != null) {
                    for (CustomGroupDefinition g : defaults.customGroups) {
                        if (g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                try {
                    applyData(defaults);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed applying bundled defaults", ex);
                }
            } else {
                LOGGER.warn("[mixpacks] default_tuning.json was not found on resource reload");
            }
            if (defaults != null) {
                // Writes the defaults to punchy_tuning.json, replacing that file on every load.
                saveData(defaults);
            }
            // Stays null when there is no active profile path, the file is missing or it cannot be
            // read or parsed, so only the defaults stay applied.
            Data data = null;
            // The active profile is read as a full Data tree and applied on top of the defaults,
            // so any field it sets overrides the default.
            Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
            if (activeProfile != null && Files.isRegularFile(activeProfile)) {
                try (FileReader reader = new FileReader(activeProfile.toFile())) {
                    data = GSON.fromJson(reader, Data.class);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed reading active tuning profile file={}, keeping defaults active",
                            activeProfile, ex);
                }
            }
            if (data != null) {
                // Profile groups are registered after the defaults', so a profile group with the
                // same name replaces the default list.
                if (data.customGroups != null) {
                    for (CustomGroupDefinition g : data.customGroups) {
                        if (g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                try {
                    applyData(data);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed applying active tuning profile file={}, keeping defaults active",
                            activeProfile, ex);
                }
            }
            // With neither defaults nor a profile there is no baseline and compat overlays are not
            // applied at all.
            if (defaults == null && data == null) {
                BASELINE_STATE = null;
            } else {
                // The baseline is captured before overlays so compat saves later diff only against
                // defaults plus profile.
                rememberBaseline();
                try {
                    applyCompatOverlays(resourceManager);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed applying compat overlays", ex);
                }
            }
            // Captured even when every stage failed, so session deltas always have a base to diff
            // against.
            INITIAL_STATE = captureCurrent();
        } catch (Exception ex) {
            LOGGER.error("[mixpacks] loadAndApply failed unexpectedly", ex);
        }
    }

    /** Ищет default_tuning.json: resource manager, затем classpath, затем исходники в рабочей папке. */
    private static Data loadDefaultsFromResource(ResourceManager resourceManager) {
        // Sources are tried in order, and the first stream found is the only one read; the stream
        // is closed by the try-with-resources below.
        try {
            InputStream stream = null;
            if (resourceManager != null) {
                Resource res = resourceManager.getResource(DEFAULTS_ID).orElse(null);
                if (res != null) {
                    stream = res.open();
                    mixpacksInfo("[mixpacks] loaded default_tuning from resource manager id={}", DEFAULTS_ID);
                }
            }
            if (stream == null) {
                stream = PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/default_tuning.json");
                if (stream != null) {
                    mixpacksInfo("[mixpacks] loaded default_tuning from classpath");
                }
            }
            if (stream == null) {
                // Resolved against the current working directory, so it only finds a file when the
                // game runs from a checkout that has this source layout.
                Path workspaceDefaults = Path.of("").toAbsolutePath().resolve("common").resolve("src").resolve("main")
                        .resolve("resources").resolve("assets").resolve("punchy").resolve("default_tuning.json");
                if (Files.isRegularFile(workspaceDefaults)) {
                    stream = Files.newInputStream(workspaceDefaults);
                    mixpacksInfo("[mixpacks] loaded default_tuning from workspace path={}", workspaceDefaults);
                }
            }
            if (stream == null) {
                return null;
            }
            try (InputStream in = stream; InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, Data.class);
            }
        } catch (Exception ex) {
            LOGGER.error("[mixpacks] failed to load default_tuning.json", ex);
            return null;
        }
    }

    private static PhysicsEntry resolvePhysicsEntry(JsonElement element) {
        // A string becomes a name-only entry; an object is parsed in full with a blank name turned
        // into null; an array returns the first element whose own resolution has a non-blank name.
        // For example [{"force":2},{"name":"..."}] returns the second element. Other shapes and
        // parse errors give null.
        if (element != null && !element.isJsonNull()) {
            try {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String name = element.getAsString();
                    if (name != null && !name.isBlank()) {
                        PhysicsEntry entry = new PhysicsEntry();
                        entry.name = name;
                        return entry;
                    }
                    return null;
                }
                if (element.isJsonObject()) {
                    PhysicsEntry entry = GSON.fromJson(element, PhysicsEntry.class);
                    if (entry != null && entry.name != null && entry.name.isBlank()) {
                        entry.name = null;
                    }
                    return entry;
                }
                if (element.isJsonArray()) {
                    for (JsonElement entryElement : element.getAsJsonArray()) {
                        PhysicsEntry entry = resolvePhysicsEntry(entryElement);
                        if (entry != null && entry.name != null && !entry.name.isBlank()) {
                            return entry;
                        }
                    }
                    return null;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static ToolTuning.PhysicsMode resolvePhysicsMode(PhysicsEntry entry) {
        // Unlike Pose.toTool, an unknown or missing name gives null rather than NONE, so callers
        // leave the existing physics mode untouched.
        if (entry != null && entry.name != null && !entry.name.isBlank()) {
            try {
                return ToolTuning.PhysicsMode.valueOf(entry.name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /** Возвращает null, если в entry не задано ни одного параметра. */
    private static ToolTuning.PhysicsSettings resolvePhysicsSettings(PhysicsEntry entry) {
        if (entry == null) {
            return null;
        }
        ToolTuning.PhysicsSettings settings = new ToolTuning.PhysicsSettings();
        // hasValue records whether any field was copied; without it the method could not tell an
        // empty settings object from a configured one.
        boolean hasValue = false;
        if (entry.limitDeg != null) {
            settings.limitDeg = entry.limitDeg;
            hasValue = true;
        }
        if (entry.limitDegUp != null) {
            settings.limitDegUp = entry.limitDegUp;
            hasValue = true;
        }
        if (entry.limitDegDown != null) {
            settings.limitDegDown = entry.limitDegDown;
            hasValue = true;
        }
        if (entry.force != null) {
            settings.force = entry.force;
            hasValue = true;
        }
        if (entry.speed != null) {
            settings.speed = entry.speed;
            hasValue = true;
        }
        if (entry.cameraSens != null) {
            settings.cameraSens = entry.cameraSens;
            hasValue = true;
        }
        if (entry.gravity != null) {
            settings.gravity = entry.gravity;
            hasValue = true;
        }
        if (entry.motionSens != null) {
            settings.motionSens = entry.motionSens;
            hasValue = true;
        }
        if (entry.invert != null) {
            settings.invert = entry.invert;
            hasValue = true;
        }
        if (entry.handSpace != null) {
            settings.handSpace = entry.handSpace;
            hasValue = true;
        }
        if (entry.enableCreaturePhysics != null) {
            settings.enableCreaturePhysics = entry.enableCreaturePhysics;
            hasValue = true;
        }
        return hasValue ? settings : null;
    }

    private static void applyData(Data data) {
        // Applies one Data tree to the live stores in a fixed order: custom groups, global item,
        // default animations, per-kind groups, empty hand, global arm, arm mesh, proxies and item
        // specifics, then refreshAll. Later steps overwrite earlier ones for the same target. The
        // passed Data is changed in place, since flat poses are folded into transforms and group
        // values are copied into pose fields. Mix-pack code calls it with small temporary Data
        // objects.
        if (data == null) return;

        // The loops below call get and entrySet on this map, so a file with "item": null is given
        // an empty map first.
        if (data.item == null) data.item = new HashMap<>();

        // Apply custom groups first, before normal tool tuning.
        for (Map.Entry<String, GroupEntry> ge : data.item.entrySet()) {
            // A key counts as a custom group only when REGISTRY_CUSTOM_GROUPS has an exact-case
            // entry for it; ToolKind keys are skipped here and handled by the per-kind loop below.
            String groupKey = ge.getKey();
            GroupEntry config = ge.getValue();
            if (config == null) continue;

            java.util.List<String> members = REGISTRY_CUSTOM_GROUPS.get(groupKey);
            if (members == null) continue;

            // Convert flat transforms to SideSet if needed
            if (config.transforms == null && (config.right != null || config.left != null)) {
                config.transforms = new SideSet();
                config.transforms.right = config.right;
                config.transforms.left = config.left;
            }

            // Apply config to each member item.
            for (String memberId : members) {
                Identifier id = Identifier.tryParse(memberId);
                if (id == null) continue;
                // Ids missing from the registry resolve to AIR and are skipped, so a group may
                // name items from mods that are not installed.
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
                if (item == Items.AIR) continue;

                ItemStack dummy = safeStack(item);
                // The kind comes from a fresh stack without overrides; when the stack cannot be
                // built the item is treated as INGREDIENT.
                ToolKind kind = dummy != null ? ToolKindResolver.resolveItemKindWithoutOverrides(dummy, ToolKind.INGREDIENT) : ToolKind.INGREDIENT;

                // Deserialize per-item profiles from the custom group definition.
                Pose rightPose = (config.transforms != null && config.transforms.right != null) ? config.transforms.right : null;
                Pose leftPose = (config.transforms != null && config.transforms.left != null) ? config.transforms.left : null;
                Profile customRightProfile = rightPose != null ? rightPose.toTool() : null;
                Profile customLeftProfile = leftPose != null ? leftPose.toTool() : null;

                // Parse physics settings and store them in the profiles before
                // handing them to applySpecific.
                PhysicsEntry physicsConfig = resolvePhysicsEntry(config.physics);
                PhysicsMode physicsMode = resolvePhysicsMode(physicsConfig);
                PhysicsSettings physicsSettings = resolvePhysicsSettings(physicsConfig);
                // Physics is injected only when the mode resolves; settings are copied per side so
                // the two profiles never share one settings object.
                if (physicsMode != null) {
                    if (customRightProfile != null) {
                        customRightProfile.physicsMode = physicsMode;
                        if (physicsSettings != null) customRightProfile.physicsSettings = physicsSettings.copy();
                    }
                    if (customLeftProfile != null) {
                        customLeftProfile.physicsMode = physicsMode;
                        if (physicsSettings != null) customLeftProfile.physicsSettings = physicsSettings.copy();
                    }
                }

                // Apply tuning and animation to this item.
                ToolTuning.applySpecific(
                    id, kind, null,
                    config.customAnimation, config.customItemAnimations,
                    readCompatParticleEffects(config),
                    config.betterCombat,
                    customRightProfile, customLeftProfile);

                // Apply physics explicitly to stored per-item right/left profiles
                // for sides that were not explicitly configured.
                if (physicsMode != null) {
                    // Sides with no explicit pose get physics on the stored per-item profile,
                    // which applySpecific above has just created or updated.
                    if (customRightProfile == null) {
                        Profile rightProfile = ToolTuning.getSpecificProfile(id, kind, false);
                        if (rightProfile != null) {
                            rightProfile.physicsMode = physicsMode;
                            if (physicsSettings != null) rightProfile.physicsSettings = physicsSettings.copy();
                        }
                    }
                    if (customLeftProfile == null) {
                        Profile leftProfile = ToolTuning.getSpecificProfile(id, kind, true);
                        if (leftProfile != null) {
                            leftProfile.physicsMode = physicsMode;
                            if (physicsSettings != null) leftProfile.physicsSettings = physicsSettings.copy();
                        }
                    }
                }

                // Handle arm transforms.
                if (config.armTransforms != null) {
                    // The arm kind falls back to AXE when the resolver cannot decide.
                    PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(dummy, PlayerArmModelLayer.ToolKind.AXE);
                    ArmToolTuning.Profile customArmRight = null;
                    ArmToolTuning.Profile customArmLeft = null;
                    if (config.armTransforms.right != null) {
                        // Group arm poses are stored relative to the global arm pose, so the
                        // current global offsets are added back before they are applied.
                        customArmRight = deserializeSpecificArmProfileForRuntime(armKind, false, config.armTransforms.right.toArm());
                    }
                    if (config.armTransforms.left != null) {
                        customArmLeft = deserializeSpecificArmProfileForRuntime(armKind, true, config.armTransforms.left.toArm());
                    }
                    ArmToolTuning.applySpecific(id, armKind, customArmRight, customArmLeft);
                }
            }
        }

        // Apply globals.
        SideSet resolvedGlobalItem = resolveGlobalItem(data);
        // Globals go first because later kind steps may copy from ToolTuning.snapshotGlobal
        // through resetKindMixState.
        if (resolvedGlobalItem != null) {
            if (resolvedGlobalItem.right != null)  ToolTuning.applyGlobal(false, resolvedGlobalItem.right.toTool());
            if (resolvedGlobalItem.left  != null)  ToolTuning.applyGlobal(true,  resolvedGlobalItem.left.toTool());
        }

        // Apply default animations.
        if (data.default_animations != null && !data.default_animations.isEmpty()) {
            // Default animations are replaced only by a non-empty list; an empty or missing list
            // keeps what earlier Data applied.
            ToolTuning.setDefaultAnimations(data.default_animations);
        }

        // Apply per-kind group tuning.
        for (ToolKind kind : ToolKind.values()) {
            // Looks up the entry by the exact enum name, for example "INGREDIENT"; custom group
            // keys never match here.
            GroupEntry config = data.item.get(kind.name());
            if (config == null) continue;
            // Convert flat transforms to SideSet if needed
            if (config.transforms == null && (config.right != null || config.left != null)) {
                config.transforms = new SideSet();
                config.transforms.right = config.right;
                config.transforms.left = config.left;
            }
            // Animations, particles and betterCombat are applied only when present, so a partial
            // entry leaves the rest of the kind as it was.
            if (config.customAnimation != null) {
                ToolTuning.applyGroupAnimation(kind, config.customAnimation);
            }
            if (config.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(kind, config.customItemAnimations);
            }
            java.util.List<String> groupEffects = readCompatParticleEffects(config);
            if (groupEffects != null) {
                ToolTuning.applyGroupParticleEmitters(kind, groupEffects);
            }
            if (config.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(kind, config.betterCombat);
            }

            // Apply group transforms/physics. Resolve physics first so it can
            // fill missing side-specific physics.
            SideSet gt = config.transforms;
            // Group-level values are resolved once here and then used in two ways: to fill unset
            // fields of explicit side poses and to patch the live kind profile for sides without a
            // pose.
            PhysicsEntry physicsConfig = resolvePhysicsEntry(config.physics);
            PhysicsMode groupPhysics = resolvePhysicsMode(physicsConfig);
            PhysicsSettings groupPhysicsSettings = resolvePhysicsSettings(physicsConfig);
            Boolean groupDisableSprintLateralTilt = config.disableSprintLateralTilt;
            Boolean groupKeepTriggerArmTuning = config.keepTriggerArmTuning;
            // The side-specific flag wins over the common one: keepArmTuning true with
            // keepArmTuningR false gives right false and left true.
            Boolean groupKeepRight = resolveSideKeepArmTuning(config.keepArmTuning, config.keepArmTuningR);
            Boolean groupKeepLeft = resolveSideKeepArmTuning(config.keepArmTuning, config.keepArmTuningL);

            if (groupPhysics != null) {
                if (gt != null) {
                    // A blank or missing pose physics name takes the group mode, so the later
                    // toTool call yields that mode.
                    if (gt.right != null && (gt.right.physics == null || gt.right.physics.isBlank())) {
                        gt.right.physics = groupPhysics.name();
                    }
                    if (gt.left != null && (gt.left.physics == null || gt.left.physics.isBlank())) {
                        gt.left.physics = groupPhysics.name();
                    }
                }
                // Sides with no explicit pose are patched on the live kind profile and committed,
                // leaving their transforms as they were.
                if (gt == null || gt.right == null) {
                    Profile rightPhysicsProfile = ToolTuning.get(kind, false);
                    if (rightPhysicsProfile != null) {
                        rightPhysicsProfile.physicsMode = groupPhysics;
                        if (groupPhysicsSettings != null) rightPhysicsProfile.physicsSettings = groupPhysicsSettings.copy();
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (gt == null || gt.left == null) {
                    Profile leftPhysicsProfile = ToolTuning.get(kind, true);
                    if (leftPhysicsProfile != null) {
                        leftPhysicsProfile.physicsMode = groupPhysics;
                        if (groupPhysicsSettings != null) leftPhysicsProfile.physicsSettings = groupPhysicsSettings.copy();
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Same fill-then-patch pattern as physics, for the sprint tilt flag; only null pose
            // values are filled.
            if (groupDisableSprintLateralTilt != null) {
                if (gt != null) {
                    if (gt.right != null && gt.right.disableSprintLateralTilt == null) {
                        gt.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (gt.left != null && gt.left.disableSprintLateralTilt == null) {
                        gt.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                }
                if (gt == null || gt.right == null) {
                    Profile rightProfile = ToolTuning.get(kind, false);
                    if (rightProfile != null) {
                        rightProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (gt == null || gt.left == null) {
                    Profile leftProfile = ToolTuning.get(kind, true);
                    if (leftProfile != null) {
                        leftProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Runs when either side has a resolved keep value; each side is only touched when its
            // own resolved value is non-null.
            if (groupKeepRight != null || groupKeepLeft != null) {
                if (gt != null) {
                    if (gt.right != null && gt.right.keepArmTuning == null && groupKeepRight != null) {
                        gt.right.keepArmTuning = groupKeepRight;
                    }
                    if (gt.left != null && gt.left.keepArmTuning == null && groupKeepLeft != null) {
                        gt.left.keepArmTuning = groupKeepLeft;
                    }
                }
                if ((gt == null || gt.right == null) && groupKeepRight != null) {
                    Profile rightProfile = ToolTuning.get(kind, false);
                    if (rightProfile != null) {
                        rightProfile.keepArmTuning = groupKeepRight;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if ((gt == null || gt.left == null) && groupKeepLeft != null) {
                    Profile leftProfile = ToolTuning.get(kind, true);
                    if (leftProfile != null) {
                        leftProfile.keepArmTuning = groupKeepLeft;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Same fill-then-patch pattern for the trigger arm flag.
            if (groupKeepTriggerArmTuning != null) {
                if (gt != null) {
                    if (gt.right != null && gt.right.keepTriggerArmTuning == null) {
                        gt.right.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                    if (gt.left != null && gt.left.keepTriggerArmTuning == null) {
                        gt.left.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                }
                if (gt == null || gt.right == null) {
                    Profile rightProfile = ToolTuning.get(kind, false);
                    if (rightProfile != null) {
                        rightProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (gt == null || gt.left == null) {
                    Profile leftProfile = ToolTuning.get(kind, true);
                    if (leftProfile != null) {
                        leftProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Explicit side poses are converted, topped up with group values where the pose left
            // them null, applied, and then marked detached; captureCurrent writes only detached
            // sides, so this is what makes them saved.
            if (gt != null) {
                // Apply each configured side's transforms.
                if (gt.right != null) {
                    Profile rightProfile = gt.right.toTool();
                    if (groupDisableSprintLateralTilt != null && gt.right.disableSprintLateralTilt == null) {
                        rightProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (groupKeepRight != null && gt.right.keepArmTuning == null) {
                        rightProfile.keepArmTuning = groupKeepRight;
                    }
                    if (groupKeepTriggerArmTuning != null && gt.right.keepTriggerArmTuning == null) {
                        rightProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                    if (groupPhysics != null && (gt.right.physics == null || gt.right.physics.isBlank())) {
                        rightProfile.physicsMode = groupPhysics;
                    }
                    // Group settings are copied only when the side ended with the group's mode, so
                    // a side that named a different mode does not receive the group's settings.
                    if (groupPhysicsSettings != null && groupPhysics != null && rightProfile.physicsMode == groupPhysics) {
                        rightProfile.physicsSettings = groupPhysicsSettings.copy();
                    }
                    ToolTuning.apply(kind, false, rightProfile);
                    ToolTuning.markKindDetached(kind, false);
                }
                if (gt.left != null) {
                    Profile leftProfile = gt.left.toTool();
                    if (groupDisableSprintLateralTilt != null && gt.left.disableSprintLateralTilt == null) {
                        leftProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                    }
                    if (groupKeepLeft != null && gt.left.keepArmTuning == null) {
                        leftProfile.keepArmTuning = groupKeepLeft;
                    }
                    if (groupKeepTriggerArmTuning != null && gt.left.keepTriggerArmTuning == null) {
                        leftProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                    }
                    if (groupPhysics != null && (gt.left.physics == null || gt.left.physics.isBlank())) {
                        leftProfile.physicsMode = groupPhysics;
                    }
                    if (groupPhysicsSettings != null && groupPhysics != null && leftProfile.physicsMode == groupPhysics) {
                        leftProfile.physicsSettings = groupPhysicsSettings.copy();
                    }
                    ToolTuning.apply(kind, true, leftProfile);
                    ToolTuning.markKindDetached(kind, true);
                }
            }

            // Apply arm transform globals for this kind.
            SideSet at = config.armTransforms;
            if (at != null) {
                // Map ToolKind to PlayerArmModelLayer.ToolKind by name
                PlayerArmModelLayer.ToolKind armKind = null;
                // Arm kinds are matched by constant name; item kinds with no arm kind of the same
                // name skip their arm transforms.
                try { armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name()); } catch (IllegalArgumentException ignored) {}
                if (armKind != null) {
                    if (at.right != null) {
                        // Kind arm poses are stored relative to the default global arm base, and
                        // this rebases their scale and offsets onto the live global arm pose.
                        ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, at.right.toArm()));
                        ArmToolTuning.markKindDetached(armKind, false);
                    }
                    if (at.left != null) {
                        ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, at.left.toArm()));
                        ArmToolTuning.markKindDetached(armKind, true);
                    }
                }
            }
        }

        // Apply emptyHand section - tuning for the EMPTY_HAND kind.
        if (data.emptyHand != null) {
            // Apply custom animation to EMPTY_HAND group.
            if (data.emptyHand.customAnimation != null) {
                // The empty-hand section repeats the per-kind logic for EMPTY_HAND; animations and
                // betterCombat are applied whenever present.
                ToolTuning.applyGroupAnimation(ToolKind.EMPTY_HAND, data.emptyHand.customAnimation);
            }
            if (data.emptyHand.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(ToolKind.EMPTY_HAND, data.emptyHand.customItemAnimations);
            }
            if (data.emptyHand.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(ToolKind.EMPTY_HAND, data.emptyHand.betterCombat);
            }
            // Apply transform globals for EMPTY_HAND kind
            if (data.emptyHand.transforms != null || data.emptyHand.physics != null
                    || data.emptyHand.disableSprintLateralTilt != null || data.emptyHand.keepTriggerArmTuning != null
                    || data.emptyHand.keepArmTuning != null || data.emptyHand.keepArmTuningR != null
                    || data.emptyHand.keepArmTuningL != null) {
                // This block runs when any transform, physics or flag is present, and then follows
                // the same fill-then-patch steps as the per-kind loop.
                ToolKind kind = ToolKind.EMPTY_HAND;
                SideSet gt = data.emptyHand.transforms;
                PhysicsEntry physicsConfig = resolvePhysicsEntry(data.emptyHand.physics);
                PhysicsMode groupPhysics = resolvePhysicsMode(physicsConfig);
                PhysicsSettings groupPhysicsSettings = resolvePhysicsSettings(physicsConfig);
                Boolean groupDisableSprintLateralTilt = data.emptyHand.disableSprintLateralTilt;
                Boolean groupKeepTriggerArmTuning = data.emptyHand.keepTriggerArmTuning;
                Boolean groupKeepRight = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningR);
                Boolean groupKeepLeft = resolveSideKeepArmTuning(data.emptyHand.keepArmTuning, data.emptyHand.keepArmTuningL);

                if (groupPhysics != null) {
                    if (gt != null) {
                        if (gt.right != null && (gt.right.physics == null || gt.right.physics.isBlank())) {
                            gt.right.physics = groupPhysics.name();
                        }
                        if (gt.left != null && (gt.left.physics == null || gt.left.physics.isBlank())) {
                            gt.left.physics = groupPhysics.name();
                        }
                    }
                    if (gt == null || gt.right == null) {
                        Profile rightPhysicsProfile = ToolTuning.get(kind, false);
                        if (rightPhysicsProfile != null) {
                            rightPhysicsProfile.physicsMode = groupPhysics;
                            if (groupPhysicsSettings != null) rightPhysicsProfile.physicsSettings = groupPhysicsSettings.copy();
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (gt == null || gt.left == null) {
                        Profile leftPhysicsProfile = ToolTuning.get(kind, true);
                        if (leftPhysicsProfile != null) {
                            leftPhysicsProfile.physicsMode = groupPhysics;
                            if (groupPhysicsSettings != null) leftPhysicsProfile.physicsSettings = groupPhysicsSettings.copy();
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupDisableSprintLateralTilt != null) {
                    if (gt != null) {
                        if (gt.right != null && gt.right.disableSprintLateralTilt == null) {
                            gt.right.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (gt.left != null && gt.left.disableSprintLateralTilt == null) {
                            gt.left.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                    }
                    if (gt == null || gt.right == null) {
                        Profile rightProfile = ToolTuning.get(kind, false);
                        if (rightProfile != null) {
                            rightProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (gt == null || gt.left == null) {
                        Profile leftProfile = ToolTuning.get(kind, true);
                        if (leftProfile != null) {
                            leftProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupKeepRight != null || groupKeepLeft != null) {
                    if (gt != null) {
                        if (gt.right != null && gt.right.keepArmTuning == null && groupKeepRight != null) {
                            gt.right.keepArmTuning = groupKeepRight;
                        }
                        if (gt.left != null && gt.left.keepArmTuning == null && groupKeepLeft != null) {
                            gt.left.keepArmTuning = groupKeepLeft;
                        }
                    }
                    if ((gt == null || gt.right == null) && groupKeepRight != null) {
                        Profile rightProfile = ToolTuning.get(kind, false);
                        if (rightProfile != null) {
                            rightProfile.keepArmTuning = groupKeepRight;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if ((gt == null || gt.left == null) && groupKeepLeft != null) {
                        Profile leftProfile = ToolTuning.get(kind, true);
                        if (leftProfile != null) {
                            leftProfile.keepArmTuning = groupKeepLeft;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (groupKeepTriggerArmTuning != null) {
                    if (gt != null) {
                        if (gt.right != null && gt.right.keepTriggerArmTuning == null) {
                            gt.right.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                        if (gt.left != null && gt.left.keepTriggerArmTuning == null) {
                            gt.left.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                    }
                    if (gt == null || gt.right == null) {
                        Profile rightProfile = ToolTuning.get(kind, false);
                        if (rightProfile != null) {
                            rightProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (gt == null || gt.left == null) {
                        Profile leftProfile = ToolTuning.get(kind, true);
                        if (leftProfile != null) {
                            leftProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                            ToolTuning.commitKind(kind, true);
                        }
                    }
                }

                if (gt != null) {
                    if (gt.right != null) {
                        Profile rightProfile = gt.right.toTool();
                        if (groupDisableSprintLateralTilt != null && gt.right.disableSprintLateralTilt == null) {
                            rightProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (groupKeepRight != null && gt.right.keepArmTuning == null) {
                            rightProfile.keepArmTuning = groupKeepRight;
                        }
                        if (groupKeepTriggerArmTuning != null && gt.right.keepTriggerArmTuning == null) {
                            rightProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                        if (groupPhysics != null && (gt.right.physics == null || gt.right.physics.isBlank())) {
                            rightProfile.physicsMode = groupPhysics;
                        }
                        if (groupPhysicsSettings != null && groupPhysics != null && rightProfile.physicsMode == groupPhysics) {
                            rightProfile.physicsSettings = groupPhysicsSettings.copy();
                        }
                        ToolTuning.apply(kind, false, rightProfile);
                        ToolTuning.markKindDetached(kind, false);
                    }
                    if (gt.left != null) {
                        Profile leftProfile = gt.left.toTool();
                        if (groupDisableSprintLateralTilt != null && gt.left.disableSprintLateralTilt == null) {
                            leftProfile.disableSprintLateralTilt = groupDisableSprintLateralTilt;
                        }
                        if (groupKeepLeft != null && gt.left.keepArmTuning == null) {
                            leftProfile.keepArmTuning = groupKeepLeft;
                        }
                        if (groupKeepTriggerArmTuning != null && gt.left.keepTriggerArmTuning == null) {
                            leftProfile.keepTriggerArmTuning = groupKeepTriggerArmTuning;
                        }
                        if (groupPhysics != null && (gt.left.physics == null || gt.left.physics.isBlank())) {
                            leftProfile.physicsMode = groupPhysics;
                        }
                        if (groupPhysicsSettings != null && groupPhysics != null && leftProfile.physicsMode == groupPhysics) {
                            leftProfile.physicsSettings = groupPhysicsSettings.copy();
                        }
                        ToolTuning.apply(kind, true, leftProfile);
                        ToolTuning.markKindDetached(kind, true);
                    }
                }
            }
            // Apply arm transform globals for EMPTY_HAND kind
            if (data.emptyHand.armTransforms != null) {
                SideSet at = data.emptyHand.armTransforms;
                // EMPTY_HAND is addressed directly on the arm side, without the name mapping used
                // for other kinds.
                PlayerArmModelLayer.ToolKind armKind = PlayerArmModelLayer.ToolKind.EMPTY_HAND;
                if (at.right != null) {
                    ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, at.right.toArm()));
                    ArmToolTuning.markKindDetached(armKind, false);
                }
                if (at.left != null) {
                    ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, at.left.toArm()));
                    ArmToolTuning.markKindDetached(armKind, true);
                }
            }
        }

        // Applying any global arm side resets the global arm mesh on both sides, and the mesh step
        // below runs after this, so a mesh entry in the same Data survives.
        SideSet resolvedGlobalArm = resolveGlobalArm(data);
        if (resolvedGlobalArm != null) {
            if (resolvedGlobalArm.right != null) ArmToolTuning.applyGlobal(false, resolvedGlobalArm.right.toArm());
            if (resolvedGlobalArm.left  != null) ArmToolTuning.applyGlobal(true,  resolvedGlobalArm.left.toArm());
            // Global arm tuning resets the global arm mesh tuning on both sides.
            ArmMeshTuning.resetGlobal(false);
            ArmMeshTuning.resetGlobal(true);
        }

        // Arm mesh - only the "global" entry is applied here.
        if (data.armMesh != null) {
            // Only the "global" key is applied; any other armMesh keys are ignored.
            SideSet g = data.armMesh.get("global");
            if (g != null) {
                if (g.right != null) ArmMeshTuning.applyGlobal(false, g.right.toArmMesh());
                if (g.left  != null) ArmMeshTuning.applyGlobal(true,  g.left.toArmMesh());
            }
        }

        // Each proxy map is applied only when present, so a partial Data leaves the other proxies
        // alone.
        if (data.chestProxy != null) applyChestProxy(data.chestProxy);
        if (data.fluidProxy != null) applyFluidProxy(data.fluidProxy);
        if (data.enchantParticleProxy != null) applyEnchantParticleProxy(data.enchantParticleProxy);
        if (data.paddleProxy != null) applyPaddleProxy(data.paddleProxy);
        if (data.fishingLineProxy != null) applyFishingLineProxy(data.fishingLineProxy);

        // Specifics: each entry pins a single item.
        if (data.itemSpecific != null) {
            // Specifics run last, so a per-item entry overrides group and kind tuning for that
            // item.
            for (Map.Entry<String, SpecificEntry> se : data.itemSpecific.entrySet()) {
                if (se == null || se.getValue() == null) continue;
                Identifier id = resolveSpecificItemId(se.getKey());
                if (id == null) continue;

                ToolKind kindOverride = null;
                // entry.kind must be an exact enum name; an invalid name is ignored and the kind
                // is inferred from the item instead.
                if (se.getValue().kind != null) {
                    try { kindOverride = ToolKind.valueOf(se.getValue().kind); } catch (IllegalArgumentException ignored) {}
                }
                // If kind override not set, infer from item
                if (kindOverride == null) {
                    // An item missing from the registry leaves kindOverride null, which skips
                    // applySpecific and the stored-profile edits below, while arm transforms are
                    // still applied.
                    Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
                    if (item != Items.AIR) {
                        ItemStack dummyStack = safeStack(item);
                        if (dummyStack != null) {
                            kindOverride = ToolKindResolver.resolveItemKindWithoutOverrides(dummyStack, ToolKind.INGREDIENT);
                        } else {
                            kindOverride = ToolKind.INGREDIENT;
                        }
                    }
                }

                SideSet t = se.getValue().transforms;
                Profile custRight = (t != null && t.right != null) ? t.right.toTool() : null;
                Profile custLeft  = (t != null && t.left  != null) ? t.left.toTool()  : null;
                Boolean specificDisableSprintLateralTilt = se.getValue().disableSprintLateralTilt;
                Boolean specificKeepTrigger = se.getValue().keepTriggerArmTuning;
                Boolean specificKeepRight = resolveSideKeepArmTuning(se.getValue().keepArmTuning, se.getValue().keepArmTuningR);
                Boolean specificKeepLeft = resolveSideKeepArmTuning(se.getValue().keepArmTuning, se.getValue().keepArmTuningL);
                // Entry-level flags fill unset fields of explicit side poses; for sides without a
                // pose the stored specific profile is patched. getSpecificProfile runs before this
                // entry's applySpecific below, so it reaches a profile only if one already exists
                // for this item and kind.
                if (specificDisableSprintLateralTilt != null) {
                    if (t != null) {
                        if (t.right != null && t.right.disableSprintLateralTilt == null && custRight != null) {
                            custRight.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                        }
                        if (t.left != null && t.left.disableSprintLateralTilt == null && custLeft != null) {
                            custLeft.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                        }
                    }

                    if ((t == null || t.right == null) && kindOverride != null) {
                        Profile specificRightProfile = ToolTuning.getSpecificProfile(id, kindOverride, false);
                        if (specificRightProfile != null) specificRightProfile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                    }
                    if ((t == null || t.left == null) && kindOverride != null) {
                        Profile specificLeftProfile = ToolTuning.getSpecificProfile(id, kindOverride, true);
                        if (specificLeftProfile != null) specificLeftProfile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                    }
                }
                // Each side takes its own resolved keep value; a null value on one side leaves
                // that side untouched.
                if (specificKeepRight != null || specificKeepLeft != null) {
                    if (t != null) {
                        if (t.right != null && t.right.keepArmTuning == null && custRight != null && specificKeepRight != null) {
                            custRight.keepArmTuning = specificKeepRight;
                        }
                        if (t.left != null && t.left.keepArmTuning == null && custLeft != null && specificKeepLeft != null) {
                            custLeft.keepArmTuning = specificKeepLeft;
                        }
                    }
                    if ((t == null || t.right == null) && specificKeepRight != null && kindOverride != null) {
                        Profile specificRightProfile = ToolTuning.getSpecificProfile(id, kindOverride, false);
                        if (specificRightProfile != null) specificRightProfile.keepArmTuning = specificKeepRight;
                    }
                    if ((t == null || t.left == null) && specificKeepLeft != null && kindOverride != null) {
                        Profile specificLeftProfile = ToolTuning.getSpecificProfile(id, kindOverride, true);
                        if (specificLeftProfile != null) specificLeftProfile.keepArmTuning = specificKeepLeft;
                    }
                }
                if (specificKeepTrigger != null) {
                    if (t != null) {
                        if (t.right != null && t.right.keepTriggerArmTuning == null && custRight != null) {
                            custRight.keepTriggerArmTuning = specificKeepTrigger;
                        }
                        if (t.left != null && t.left.keepTriggerArmTuning == null && custLeft != null) {
                            custLeft.keepTriggerArmTuning = specificKeepTrigger;
                        }
                    }
                    if ((t == null || t.right == null) && kindOverride != null) {
                        Profile specificRightProfile = ToolTuning.getSpecificProfile(id, kindOverride, false);
                        if (specificRightProfile != null) specificRightProfile.keepTriggerArmTuning = specificKeepTrigger;
                    }
                    if ((t == null || t.left == null) && kindOverride != null) {
                        Profile specificLeftProfile = ToolTuning.getSpecificProfile(id, kindOverride, true);
                        if (specificLeftProfile != null) specificLeftProfile.keepTriggerArmTuning = specificKeepTrigger;
                    }
                }

                // Parse and store physics settings BEFORE calling applySpecific
                PhysicsEntry physicsConfig = resolvePhysicsEntry(se.getValue().physics);
                PhysicsMode physicsMode = resolvePhysicsMode(physicsConfig);
                PhysicsSettings physicsSettings = resolvePhysicsSettings(physicsConfig);
                if (physicsMode != null) {
                    // Here only a null pose physics name counts as unset, so a pose with a blank
                    // name keeps its own NONE mode.
                    if (custRight != null && (t == null || t.right == null || t.right.physics == null)) {
                        custRight.physicsMode = physicsMode;
                    }
                    if (custLeft != null && (t == null || t.left == null || t.left.physics == null)) {
                        custLeft.physicsMode = physicsMode;
                    }

                    // Also push physics to the stored per-item profiles for sides
                    // without their own transforms.
                    if (kindOverride != null) {
                        if (t == null || t.right == null) {
                            Profile specificRightProfile = ToolTuning.getSpecificProfile(id, kindOverride, false);
                            if (specificRightProfile != null) {
                                specificRightProfile.physicsMode = physicsMode;
                                if (physicsSettings != null) specificRightProfile.physicsSettings = physicsSettings.copy();
                            }
                        }
                        if (t == null || t.left == null) {
                            Profile specificLeftProfile = ToolTuning.getSpecificProfile(id, kindOverride, true);
                            if (specificLeftProfile != null) {
                                specificLeftProfile.physicsMode = physicsMode;
                                if (physicsSettings != null) specificLeftProfile.physicsSettings = physicsSettings.copy();
                            }
                        }
                    }
                }
                // Settings are copied only onto sides whose mode matches the entry mode, so a side
                // with its own physics name keeps its own settings.
                if (physicsSettings != null && physicsMode != null) {
                    // Also set physicsSettings on the profiles themselves
                    if (custRight != null && custRight.physicsMode == physicsMode) {
                        custRight.physicsSettings = physicsSettings.copy();
                    }
                    if (custLeft != null && custLeft.physicsMode == physicsMode) {
                        custLeft.physicsSettings = physicsSettings.copy();
                    }
                }

                // customModelData, renamed and model are forwarded as is; particle JSON is
                // converted to script strings first.
                if (kindOverride != null) {
                    ToolTuning.applySpecific(
                            id, se.getValue().customModelData,
                            kindOverride,
                            se.getValue().renamed,
                            se.getValue().model,
                            se.getValue().customAnimation,
                            se.getValue().customItemAnimations,
                            readCompatParticleEffects(se.getValue()),
                            se.getValue().betterCombat,
                            custRight, custLeft);
                }

                // Per-item arm tuning.
                SideSet at = se.getValue().armTransforms;
                if (at != null) {
                    // Arm kind resolution: armKind, then kind mapped by name, with AXE when the
                    // kind name has no arm equivalent or neither is set.
                    PlayerArmModelLayer.ToolKind armKind = null;
                    if (se.getValue().armKind != null) {
                        try { armKind = PlayerArmModelLayer.ToolKind.valueOf(se.getValue().armKind); } catch (IllegalArgumentException ignored) {}
                    }
                    if (armKind == null && se.getValue().kind != null) {
                        try { armKind = PlayerArmModelLayer.ToolKind.valueOf(se.getValue().kind); } catch (IllegalArgumentException ignored) { armKind = PlayerArmModelLayer.ToolKind.AXE; }
                    }
                    if (armKind == null) armKind = PlayerArmModelLayer.ToolKind.AXE;
                    // Specific arm poses are stored without the global offset, so the live global
                    // offsets are added back here.
                    ArmToolTuning.Profile armCustRight = at.right != null ? deserializeSpecificArmProfileFromSource(armKind, false, at.right.toArm()) : null;
                    ArmToolTuning.Profile armCustLeft  = at.left  != null ? deserializeSpecificArmProfileFromSource(armKind, true,  at.left.toArm())  : null;
                    ArmToolTuning.applySpecific(id, armKind, armCustRight, armCustLeft);
                }
            }
        }

        // Refresh all tool tuning from the newly applied profiles.
        ToolTuning.refreshAll();
    }

    private static void applyChestProxy(Map<String, Pose> proxyData) {
        // Keys are matched case-insensitively; unknown keys and null poses are skipped.
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            ChestProxyTuning.Kind kind = parseChestProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            ChestProxyTuning.Profile p = e.getValue().toChestProxy();
            ChestProxyTuning.apply(kind, p);
        }
    }

    private static void applyFluidProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            FluidProxyTuning.Kind kind = parseFluidProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            FluidProxyTuning.Profile p = e.getValue().toFluidProxy();
            FluidProxyTuning.apply(kind, p);
        }
    }

    private static void applyEnchantParticleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            // Side and kind come from the same key, for example "book_left" targets BOOK on the
            // left only and "book" targets both hands.
            EnchantParticleProxySide side = parseEnchantParticleProxySide(e.getKey());
            EnchantParticleProxyTuning.Kind kind = parseEnchantParticleProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            EnchantParticleProxyTuning.Profile p = e.getValue().toEnchantParticleProxy();
            if (side == EnchantParticleProxySide.LEFT) {
                EnchantParticleProxyTuning.apply(kind, true, p);
            } else if (side == EnchantParticleProxySide.RIGHT) {
                EnchantParticleProxyTuning.apply(kind, false, p);
            } else {
                // keys without a side suffix apply to both hands
                EnchantParticleProxyTuning.apply(kind, false, p);
                EnchantParticleProxyTuning.apply(kind, true, p);
            }
        }
    }

    private static void applyPaddleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            PaddleProxySide side = parsePaddleProxySide(e.getKey());
            // Paddle keys use the same suffix rules as enchant particle keys: "raft_right" targets
            // RAFT on the right only.
            PaddleProxyTuning.Kind kind = parsePaddleProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            PaddleProxyTuning.Profile p = e.getValue().toPaddleProxy();
            if (side == PaddleProxySide.LEFT) {
                PaddleProxyTuning.apply(kind, true, p);
            } else if (side == PaddleProxySide.RIGHT) {
                PaddleProxyTuning.apply(kind, false, p);
            } else {
                PaddleProxyTuning.apply(kind, false, p);
                PaddleProxyTuning.apply(kind, true, p);
            }
        }
    }

    private static void applyFishingLineProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            FishingLineProxySide side = parseFishingLineProxySide(e.getKey());
            // Fishing line keys accept "rod" or "fishing_rod" with an optional side suffix.
            FishingLineProxyTuning.Kind kind = parseFishingLineProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            FishingLineProxyTuning.Profile p = e.getValue().toFishingLineProxy();
            if (side == FishingLineProxySide.LEFT) {
                FishingLineProxyTuning.apply(kind, true, p);
            } else if (side == FishingLineProxySide.RIGHT) {
                FishingLineProxyTuning.apply(kind, false, p);
            } else {
                FishingLineProxyTuning.apply(kind, false, p);
                FishingLineProxyTuning.apply(kind, true, p);
            }
        }
    }

    private static Map<String, Pose> captureChestProxy() {
        // Keys are lower-case kind names so that parseChestProxyKind reads them back.
        Map<String, Pose> out = new HashMap<>();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.Profile p = ChestProxyTuning.get(kind);
            if (p == null) {
                continue;
            }
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromChestProxy(p));
        }
        return out;
    }

    private static Map<String, Pose> captureFluidProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.Profile p = FluidProxyTuning.get(kind);
            if (p == null) {
                continue;
            }
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromFluidProxy(p));
        }
        return out;
    }

    private static Map<String, Pose> captureEnchantParticleProxy() {
        // Captured keys always carry a _right or _left suffix, so re-applying them sets each hand
        // separately.
        Map<String, Pose> out = new HashMap<>();
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.Profile right = EnchantParticleProxyTuning.get(kind, false);
            EnchantParticleProxyTuning.Profile left = EnchantParticleProxyTuning.get(kind, true);
            if (right != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromEnchantParticleProxy(right));
            }
            if (left != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromEnchantParticleProxy(left));
            }
        }
        return out;
    }

    private static Map<String, Pose> capturePaddleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.Profile right = PaddleProxyTuning.get(kind, false);
            PaddleProxyTuning.Profile left = PaddleProxyTuning.get(kind, true);
            if (right != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromPaddleProxy(right));
            }
            if (left != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromPaddleProxy(left));
            }
        }
        return out;
    }

    private static Map<String, Pose> captureFishingLineProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.Profile right = FishingLineProxyTuning.get(kind, false);
            FishingLineProxyTuning.Profile left = FishingLineProxyTuning.get(kind, true);
            if (right != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromFishingLineProxy(right));
            }
            if (left != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromFishingLineProxy(left));
            }
        }
        return out;
    }

    private static ChestProxyTuning.Kind parseChestProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        // Lower-casing first lets "BOAT" and "boat" both map to BOAT.
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "boat" -> ChestProxyTuning.Kind.BOAT;
            case "raft" -> ChestProxyTuning.Kind.RAFT;
            case "minecart" -> ChestProxyTuning.Kind.MINECART;
            default -> null;
        };
    }

    private static FluidProxyTuning.Kind parseFluidProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "water" -> FluidProxyTuning.Kind.WATER;
            case "lava" -> FluidProxyTuning.Kind.LAVA;
            case "milk" -> FluidProxyTuning.Kind.MILK;
            default -> null;
        };
    }

    private static EnchantParticleProxyTuning.Kind parseEnchantParticleProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        // The suffix is stripped before matching, so "BOOK_RIGHT" becomes "book"; the side itself
        // is read by parseEnchantParticleProxySide.
        if (key.endsWith("_right")) {
            key = key.substring(0, key.length() - "_right".length());
        } else if (key.endsWith("_left")) {
            key = key.substring(0, key.length() - "_left".length());
        }
        return switch (key) {
            case "book" -> EnchantParticleProxyTuning.Kind.BOOK;
            default -> null;
        };
    }

    private static PaddleProxyTuning.Kind parsePaddleProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) {
            key = key.substring(0, key.length() - "_right".length());
        } else if (key.endsWith("_left")) {
            key = key.substring(0, key.length() - "_left".length());
        }
        return switch (key) {
            case "boat" -> PaddleProxyTuning.Kind.BOAT;
            case "raft" -> PaddleProxyTuning.Kind.RAFT;
            default -> null;
        };
    }

    private static FishingLineProxyTuning.Kind parseFishingLineProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) {
            key = key.substring(0, key.length() - "_right".length());
        } else if (key.endsWith("_left")) {
            key = key.substring(0, key.length() - "_left".length());
        }
        return switch (key) {
            // Both spellings map to ROD.
            case "rod", "fishing_rod" -> FishingLineProxyTuning.Kind.ROD;
            default -> null;
        };
    }

    /**
     * BOTH is what a key with no side suffix means: the pose goes to both hands.
     */
    private enum PaddleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static PaddleProxySide parsePaddleProxySide(String raw) {
        if (raw == null) {
            return PaddleProxySide.BOTH;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        // _left is checked before _right; a key can end in only one of them.
        if (key.endsWith("_left")) {
            return PaddleProxySide.LEFT;
        }
        if (key.endsWith("_right")) {
            return PaddleProxySide.RIGHT;
        }
        return PaddleProxySide.BOTH;
    }

    private enum FishingLineProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static FishingLineProxySide parseFishingLineProxySide(String raw) {
        if (raw == null) {
            return FishingLineProxySide.BOTH;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) {
            return FishingLineProxySide.LEFT;
        }
        if (key.endsWith("_right")) {
            return FishingLineProxySide.RIGHT;
        }
        return FishingLineProxySide.BOTH;
    }

    private enum EnchantParticleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static EnchantParticleProxySide parseEnchantParticleProxySide(String raw) {
        if (raw == null) {
            return EnchantParticleProxySide.BOTH;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) {
            return EnchantParticleProxySide.LEFT;
        }
        if (key.endsWith("_right")) {
            return EnchantParticleProxySide.RIGHT;
        }
        return EnchantParticleProxySide.BOTH;
    }

    public static void saveCurrent() {
        // Writes to up to two places. The helper file always gets the session delta. Then either a
        // compat file, when a compat edit target is set, or the active profile, or, with no
        // profile, punchy_tuning.json. Any exception is logged and the state is left as it was.
        try {
            Data current = captureCurrent();
            if (INITIAL_STATE != null) {
                // the helper file only records session changes, without global and mesh poses
                Data sessionDelta = computeDelta(INITIAL_STATE, current);
                sessionDelta.globalItem = null;
                sessionDelta.globalArm = null;
                sessionDelta.armMesh = null;
                saveHelperData(sessionDelta);
            }
            String compatTarget = Punchy.ACTIVE_COMPAT_EDIT_TARGET;
            if (compatTarget != null && !compatTarget.isBlank()) {
                // Compat saves diff against the pre-overlay baseline and leave BASELINE_STATE
                // unchanged, so each save writes the whole difference between the baseline and the
                // current look.
                Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, current) : current;
                saveCompatData(compatTarget, toSave);
            } else {
                Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
                if (activeProfile != null) {
                    if (!saveCurrentProfileDeltaToFile(activeProfile)) {
                        LOGGER.error("[mixpacks] failed saving tuning profile file={}", activeProfile);
                    }
                } else {
                    Data toSave = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, current) : current;
                    saveData(toSave);
                }
                // After a non-compat save the baseline moves to the current state, so a later
                // compat delta starts from here.
                BASELINE_STATE = current;
            }
        } catch (Exception e) {
            LOGGER.error("[mixpacks] saveCurrent failed", e);
        }
    }

    public static boolean saveCurrentDeltaToFile(Path targetFile) {
        // Saves the difference from BASELINE_STATE to targetFile and resets INITIAL_STATE to a
        // copy of the current state, so the next session delta starts from this save. Returns
        // false on any error.
        if (targetFile == null) {
            return false;
        }
        try {
            Data current = captureCurrent();
            // With no baseline the full current state is written.
            Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, current) : current;
            if (toSave == null) {
                toSave = new Data();
            }
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            // Copied so later changes to the captured state cannot leak into the new session base.
            INITIAL_STATE = copyData(current);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean saveCurrentProfileDeltaToFile(Path targetFile) {
        // Unlike saveCurrentDeltaToFile, this merges the session changes into the profile already
        // on disk and does not move INITIAL_STATE.
        if (targetFile == null) {
            return false;
        }
        try {
            Data current = captureCurrent();
            Data toSave = buildProfileSaveData(targetFile, current);
            if (toSave == null) {
                toSave = new Data();
            }
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Data buildProfileSaveData(Path targetFile, Data current) {
        // Session changes are layered onto the file's existing content with mergeData, so keys the
        // session did not touch keep their stored values.
        Data sessionDelta = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, current) : copyData(current);
        if (sessionDelta == null) {
            sessionDelta = new Data();
        }

        Data mergedProfile = mergeData(readDataFile(targetFile), copyData(sessionDelta));
        if (mergedProfile == null) {
            mergedProfile = new Data();
        }

        // Without bundled defaults the merged profile is written as is.
        if (DEFAULTS_RESOURCE_STATE == null) {
            pruneEmptyCollections(mergedProfile);
            return mergedProfile;
        }

        // store the profile only as its difference from the bundled defaults
        Data effective = mergeData(copyData(DEFAULTS_RESOURCE_STATE), copyData(mergedProfile));
        Data canonical = computeDelta(DEFAULTS_RESOURCE_STATE, effective);
        if (canonical == null) {
            canonical = new Data();
        }
        pruneEmptyCollections(canonical);
        return canonical;
    }

    private static Data readDataFile(Path file) {
        // A missing or unparseable file reads as null, which mergeData treats as an empty base.
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try (FileReader reader = new FileReader(file.toFile())) {
            return GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean exportTuningHelperDevAndOpen() {
        // Writes the baseline delta to dev_tuning_helper/tuning_helper_dev.json and opens the
        // folder. A false result from the save returns false at once; the AWT fallback below runs
        // only when an exception was thrown here.
        try {
            Path exportDir = getConfigDirectory().resolve("punchy").resolve("dev_tuning_helper");
            Files.createDirectories(exportDir);
            Path target = exportDir.resolve("tuning_helper_dev.json");
            if (!saveCurrentDeltaToFile(target)) {
                return false;
            }
            Util.getPlatform().openPath(exportDir);
            return true;
        } catch (Exception ignored) {
        }

        // fall back to the AWT desktop when the platform opener fails
        try {
            // The fallback does not write the file again; it only tries to open the folder.
            Path exportDir = getConfigDirectory().resolve("punchy").resolve("dev_tuning_helper");
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop.getDesktop().open(exportDir.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void saveHelperData(Data data) {
        // Always writes config/punchy/creator_tuning_helper.json; write errors are swallowed.
        Path configDir = getConfigDirectory();
        try {
            Files.createDirectories(configDir.resolve("punchy"));
            File file = configDir.resolve("punchy").resolve("creator_tuning_helper.json").toFile();
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
        }
    }

    private static Data captureCurrent() {
        // Reads the live tuning back into a Data tree holding transforms only: detached kind
        // sides, arm sides, both global poses, the global arm mesh, specifics and proxies.
        // Attached kind sides are left out because they follow the global pose. Animations,
        // empty-hand entries, default animations and custom groups are not captured.
        Data d = new Data();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            GroupEntry e = new GroupEntry();
            boolean hasData = false;

            SideSet ss = null;
            if (!ToolTuning.isKindAttached(kind, false)) {
                ss = new SideSet();
                ss.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
            }
            if (!ToolTuning.isKindAttached(kind, true)) {
                if (ss == null) ss = new SideSet();
                ss.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
            }
            if (ss != null) {
                e.transforms = ss;
                hasData = true;
            }

            // item kinds without a matching arm kind get no arm transforms
            PlayerArmModelLayer.ToolKind armKind = null;
            try {
                armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
            } catch (IllegalArgumentException ignore) {
            }

            if (armKind != null) {
                SideSet armSS = null;
                if (!ArmToolTuning.isKindAttached(armKind, false)) {
                    ArmToolTuning.Profile rightProfile = ArmToolTuning.snapshot(armKind, false);
                    // An EMPTY_HAND arm side that equals the global arm pose plus the default
                    // empty-hand offset is treated as implicit and left out.
                    if (!isImplicitEmptyHandArmProfile(armKind, false, rightProfile)) {
                        armSS = new SideSet();
                        // Stored relative to the default global arm base, so the saved pose does
                        // not depend on the user's current global arm pose.
                        armSS.right = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, false, rightProfile));
                    }
                }
                if (!ArmToolTuning.isKindAttached(armKind, true)) {
                    ArmToolTuning.Profile leftProfile = ArmToolTuning.snapshot(armKind, true);
                    if (!isImplicitEmptyHandArmProfile(armKind, true, leftProfile)) {
                        if (armSS == null) armSS = new SideSet();
                        armSS.left = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, true, leftProfile));
                    }
                }
                if (armSS != null) {
                    e.armTransforms = armSS;
                    hasData = true;
                }
            }

            if (hasData) {
                d.item.put(kind.name(), e);
            }
        }
        SideSet globalItem = new SideSet();
        // Both global sides are always recorded, even when unchanged; computeDelta removes them
        // when they equal the base.
        globalItem.right = Pose.fromTool(ToolTuning.snapshotGlobal(false));
        globalItem.left = Pose.fromTool(ToolTuning.snapshotGlobal(true));
        d.globalItem = globalItem;

        SideSet globalArm = new SideSet();
        globalArm.right = Pose.fromArm(ArmToolTuning.snapshotGlobal(false));
        globalArm.left = Pose.fromArm(ArmToolTuning.snapshotGlobal(true));
        d.globalArm = globalArm;

        SideSet meshSet = new SideSet();
        meshSet.right = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(false));
        meshSet.left = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(true));
        d.armMesh.put("global", meshSet);

        // Specifics and proxies are captured last; every field is filled here, so a fresh capture
        // has no null maps.
        d.itemSpecific = captureSpecificCurrent();
        d.chestProxy = captureChestProxy();
        d.fluidProxy = captureFluidProxy();
        d.enchantParticleProxy = captureEnchantParticleProxy();
        d.paddleProxy = capturePaddleProxy();
        d.fishingLineProxy = captureFishingLineProxy();

        return d;
    }

    private static void rememberBaseline() {
        BASELINE_STATE = captureCurrent();
    }

    private static boolean isImplicitEmptyHandArmProfile(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile current
    ) {
    // Only EMPTY_HAND arm profiles can be implicit; null profiles are not.
    if (kind != PlayerArmModelLayer.ToolKind.EMPTY_HAND || current == null) {
        return false;
    }

    ArmToolTuning.Profile defaultEmpty = getDefaultArmEditorBase(kind, left);
    ArmToolTuning.Profile defaultGlobal = getDefaultGlobalArmBase(left);
    ArmToolTuning.Profile currentGlobal = ArmToolTuning.snapshotGlobal(left);
    if (defaultEmpty == null || defaultGlobal == null || currentGlobal == null) {
        return false;
    }

    // Scale and offsets must equal the live global plus the default empty-hand offset from the
    // default global; rotations must equal the default empty-hand rotations. For example, default
    // empty offX 0.2, default global offX 0.0 and live global offX 0.1 make offX 0.3 implicit.
    return nearlyEqual(current.scale, currentGlobal.scale + (defaultEmpty.scale - defaultGlobal.scale))
            && nearlyEqual(current.offX, currentGlobal.offX + (defaultEmpty.offX - defaultGlobal.offX))
            && nearlyEqual(current.offY, currentGlobal.offY + (defaultEmpty.offY - defaultGlobal.offY))
            && nearlyEqual(current.offZ, currentGlobal.offZ + (defaultEmpty.offZ - defaultGlobal.offZ))
            && nearlyEqual(current.rotX, defaultEmpty.rotX)
            && nearlyEqual(current.rotY, defaultEmpty.rotY)
            && nearlyEqual(current.rotZ, defaultEmpty.rotZ);
    }

    public static ArmToolTuning.Profile getDefaultArmEditorBase(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // Base the arm editor starts from: the default empty-hand arm pose, then the default group
        // arm pose for this kind, then the default global arm pose, and finally an identity pose
        // with scale 1 and all else 0.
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
        // The default global arm pose for one side, or the identity pose when the defaults or that
        // side are missing.
        Data defaults = DEFAULTS_RESOURCE_STATE;
        if (defaults == null || defaults.globalArm == null) {
            return new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }
        Pose pose = left ? defaults.globalArm.left : defaults.globalArm.right;
        return pose != null ? pose.toArm() : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    private static Map<String, SpecificEntry> captureSpecificCurrent() {
    // Covers every id that has an item or arm specific at runtime. Missing kinds are resolved from
    // the registry, each side is filled with kind metadata, shared flags and physics are moved up
    // to the entry, and entries with no data at all are skipped.
    Map<String, SpecificEntry> out = new HashMap<>();
    Map<Identifier, ToolTuning.SpecificSnapshot> itemSnapshot = ToolTuning.snapshotSpecifics();
    Map<Identifier, ArmToolTuning.SpecificSnapshot> armSnapshot = ArmToolTuning.snapshotSpecifics();
    Set<Identifier> allIds = new HashSet<>();
    allIds.addAll(itemSnapshot.keySet());
    allIds.addAll(armSnapshot.keySet());

    for (Identifier id : allIds) {
        SpecificEntry entry = new SpecificEntry();

        ToolTuning.SpecificSnapshot itemSpec = itemSnapshot.get(id);
        // The snapshot's own kind is preferred; only when it is missing is the kind resolved from
        // the item with overrides.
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
        // Must run after captureSpecificItemTransforms, because it clears flags from the pose
        // copies it has just moved to the entry.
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
        // Uses resolveItemKind with overrides, unlike resolveKindForItem; unknown items give null
        // and a failed stack gives INGREDIENT.
        if (id == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (item == Items.AIR) {
            return null;
        }
        ItemStack stack = safeStack(item);
        if (stack == null) {
            return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
        }
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    private static PlayerArmModelLayer.ToolKind resolveCurrentArmKind(Identifier id) {
        // Unknown items give null; a failed stack or an unresolved kind gives AXE.
        if (id == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        if (item == Items.AIR) {
            return null;
        }
        ItemStack stack = safeStack(item);
        if (stack == null) {
            return PlayerArmModelLayer.ToolKind.AXE;
        }
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    private static SideSet captureCurrentItemKindTransforms(VanillaFirstPersonItemLayer.ToolKind kind) {
        // Includes attached sides that still carry metadata; returns null when neither side
        // qualifies.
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
        // Only detached arm sides are included; returns null when both are attached.
        if (kind == null) {
            return null;
        }
        SideSet set = new SideSet();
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
        // A side is worth capturing when it is detached, or when it is attached but carries flags
        // or physics that would otherwise be lost.
        if (kind == null) {
            return false;
        }
        if (!ToolTuning.isKindAttached(kind, left)) {
            return true;
        }
        return hasSerializableToolMetadata(ToolTuning.get(kind, left));
    }

    private static boolean hasSerializableToolMetadata(ToolTuning.Profile profile) {
        // Counts a flag, a physics mode other than NONE, or any physics settings object.
        if (profile == null) {
            return false;
        }
        return profile.disableSprintLateralTilt != null
                || profile.keepArmTuning != null
                || profile.keepTriggerArmTuning != null
                || (profile.physicsMode != null && profile.physicsMode != ToolTuning.PhysicsMode.NONE)
                || profile.physicsSettings != null;
    }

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
        if (merged.physicsMode == null || merged.physicsMode == ToolTuning.PhysicsMode.NONE) {
            merged.physicsMode = fallback.physicsMode;
        }
        if (merged.physicsSettings == null && fallback.physicsSettings != null) {
            merged.physicsSettings = fallback.physicsSettings.copy();
        }

        return merged;
    }

    private static ArmToolTuning.Profile resolveEffectiveSpecificArmProfile(
            ArmToolTuning.Profile specific,
            PlayerArmModelLayer.ToolKind kind,
            boolean left
    ) {
    // Arm specifics are used as stored; kind and side are not consulted.
    return specific;
    }

    private static SideSet captureSpecificItemTransforms(
            ToolTuning.Profile right,
            ToolTuning.Profile left
    ) {
        // Null when both sides are missing, so empty specifics can be skipped.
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
        // Null when both sides are missing; each present side is stored without the live global
        // offsets.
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
        // Moves scale and offsets from the live global base to the default global base and keeps
        // rotations. Example: live global offY 0.5, default global offY 0.2, current offY 0.7
        // gives stored offY 0.4.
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
        // Stores the specific pose relative to the live global arm pose, for example global scale
        // 1.2 and current 1.5 give stored scale 1.3.
        return stripGlobalOffsetsFromSpecificArmProfile(current, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeKindArmProfileForRuntime(
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        // Reverses normalizeKindArmProfileForSerialization: stored offY 0.4 with default global
        // offY 0.2 and live global offY 0.5 gives 0.7 at runtime.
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
        // Reverses stripGlobalOffsetsFromSpecificArmProfile: stored scale 1.3 on a global scale of
        // 1.2 gives 1.5 at runtime.
        return applyGlobalOffsetsToSpecificArmProfile(stored, ArmToolTuning.getGlobal(left));
    }

    private static ArmToolTuning.Profile deserializeSpecificArmProfileFromSource(
            PlayerArmModelLayer.ToolKind kind,
            boolean left,
            ArmToolTuning.Profile stored
    ) {
        // Null-safe wrapper used for specifics read from Data, where a side may be missing.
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
        // Moves all seven values from one base to another: dest + (current - source). A null base
        // counts as identity, so rebasing from identity onto a base with offX 0.1 adds 0.1 to
        // offX.
        if (current == null) {
            return null;
        }
        ArmToolTuning.Profile sourceBase = currentBase != null
                ? currentBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ArmToolTuning.Profile destBase = targetBase != null
                ? targetBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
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
        // Like rebaseArmProfile but rotations are copied as they are, so only scale and offsets
        // follow the global base.
        if (current == null) {
            return null;
        }
        ArmToolTuning.Profile sourceBase = currentBase != null
                ? currentBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ArmToolTuning.Profile destBase = targetBase != null
                ? targetBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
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
        // Scale is kept relative to 1.0 and offsets become plain differences: current offX 0.3
        // with global offX 0.1 gives 0.2. Rotations are kept as they are.
        if (current == null) {
            return null;
        }
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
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
        // Inverse of the strip: scale becomes global + (stored - 1) and offsets are added; stored
        // offX 0.2 on global offX 0.1 gives 0.3.
        if (stored == null) {
            return null;
        }
        ArmToolTuning.Profile global = globalBase != null
                ? globalBase
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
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
        // Moves flags that both sides share up to the entry and clears them from the pose copies,
        // so saved JSON states them once. This only happens when both sides exist.
        if (entry == null) {
            return;
        }

        Boolean rightDisable = right != null ? right.disableSprintLateralTilt : null;
        Boolean leftDisable = left != null ? left.disableSprintLateralTilt : null;
        if (right != null && left != null && Objects.equals(rightDisable, leftDisable) && rightDisable != null) {
            entry.disableSprintLateralTilt = rightDisable;
            clearPoseDisableSprint(transforms);
        }

        // Equal keep values move up to keepArmTuning; different values go to keepArmTuningR and
        // keepArmTuningL. For example right true and left false give keepArmTuningR true and
        // keepArmTuningL false, with both pose flags cleared.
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

        // Physics is written only when both sides share one definition, or only one side exists.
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

    private static JsonElement buildSharedPhysicsDefinition(ToolTuning.Profile right, ToolTuning.Profile left) {
        // Returns a one-element array holding an object with the mode name and any set settings,
        // for example a mode with force 2 gives [{"name":<mode>,"force":2.0}]. Returns null when
        // the sides differ or there is neither a mode nor settings.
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
        if (obj.entrySet().isEmpty()) return null;
        JsonArray array = new JsonArray();
        array.add(obj);
        return array;
    }

    private static boolean samePhysicsDefinition(ToolTuning.Profile a, ToolTuning.Profile b) {
        // Modes must match, and then every settings field must be equal or both settings objects
        // must be null.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.physicsMode != b.physicsMode) return false;
        ToolTuning.PhysicsSettings as = a.physicsSettings;
        ToolTuning.PhysicsSettings bs = b.physicsSettings;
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
        // A null base returns current itself, not a copy. Item entries are diffed only for
        // ToolKind keys, so custom group keys are dropped. Any changed field copies the whole
        // pose.
        if (base == null) return current;
        Data delta = new Data();
        boolean hasData = false;

        // The global poses compare whole sides: if only offX moved, the entire right pose is kept
        // in the delta.
        delta.globalItem = diffSideSet(current.globalItem, base.globalItem);
        if (delta.globalItem != null) hasData = true;
        delta.globalArm = diffSideSet(current.globalArm, base.globalArm);
        if (delta.globalArm != null) hasData = true;

        Map<String, GroupEntry> itemDiff = new HashMap<>();
        if (current.item != null) {
            for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
                GroupEntry cur = current.item.get(kind.name());
                GroupEntry baseGroup = base.item != null ? base.item.get(kind.name()) : null;
                if (cur == null) continue;
                SideSet transDiff = diffSideSet(cur.transforms, baseGroup != null ? baseGroup.transforms : null);
                SideSet armDiff = diffSideSet(cur.armTransforms, baseGroup != null ? baseGroup.armTransforms : null);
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
            // A specific entry that is new relative to base but only repeats what the item's kind
            // already resolves to is left out.
            if (b == null && isRedundantResolvedSpecificEntry(en.getKey(), cur)) continue;
            // New entries copy their values whole; existing ones keep only the fields that
            // changed.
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
        // The unchanged case returns a new Data whose maps are empty rather than null.
        if (!hasData && delta.itemSpecific == null && delta.item == null && delta.globalItem == null && delta.globalArm == null) {
            return new Data();
        }
        return delta;
    }

    /** 判断：该 specific 条目只是运行时默认解析结果的快照，而不是用户真正的渲染改动。
     *  如果它还携带了用户侧 metadata（如 keepArmTuning、动画绑定等），则不算冗余。 */
    private static boolean isRedundantResolvedSpecificEntry(String itemKey, SpecificEntry entry) {
        // Entries carrying any authored metadata are never called redundant.
        if (entry == null || hasExplicitSpecificMetadata(entry)) return false;
        Identifier itemId = Identifier.tryParse(itemKey);
        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = entry.kind != null
            ? parseItemKind(entry.kind)
                : resolveCurrentItemKind(itemId);
        PlayerArmModelLayer.ToolKind resolvedArmKind = entry.armKind != null
            ? parseArmKind(entry.armKind)
                : resolveCurrentArmKind(itemId);
        String resolvedItemKindName = resolvedItemKind != null ? resolvedItemKind.name() : null;
        String resolvedArmKindName = resolvedArmKind != null ? resolvedArmKind.name() : null;
        // The stored kinds must equal the kinds resolved now; for example an entry naming
        // INGREDIENT for an item that now resolves to another kind is kept.
        if (!Objects.equals(entry.kind, resolvedItemKindName)) return false;
        if (!Objects.equals(entry.armKind, resolvedArmKindName)) return false;

        SideSet itemBase = captureResolvedSpecificItemBase(resolvedItemKind);
        // Transforms must equal both kind sides, and arm transforms must equal the normalized kind
        // arm poses.
        if (!isSideSetEqual(entry.transforms, itemBase)) return false;
        SideSet armBase = captureResolvedSpecificArmBase(resolvedArmKind);
        return isSideSetEqual(entry.armTransforms, armBase);
    }

    private static VanillaFirstPersonItemLayer.ToolKind parseItemKind(String raw) {
        // Exact enum names only; blank or unknown names give null.
        if (raw == null || raw.isBlank()) return null;
        try { return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static PlayerArmModelLayer.ToolKind parseArmKind(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try { return PlayerArmModelLayer.ToolKind.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private static SideSet captureResolvedSpecificItemBase(VanillaFirstPersonItemLayer.ToolKind kind) {
        // Both sides are snapshotted whether attached or not, since a specific entry captures
        // both.
        if (kind == null) return null;
        SideSet set = new SideSet();
        set.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
        set.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
        return set.right == null && set.left == null ? null : set;
    }

    private static SideSet captureResolvedSpecificArmBase(PlayerArmModelLayer.ToolKind kind) {
        // Arm poses are normalized the same way captureSpecificArmTransforms stores them, so the
        // two can be compared.
        if (kind == null) return null;
        SideSet set = new SideSet();
        ArmToolTuning.Profile right = ArmToolTuning.get(kind, false);
        ArmToolTuning.Profile left = ArmToolTuning.get(kind, true);
        if (right != null) set.right = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, false, right));
        if (left != null) set.left = Pose.fromArm(normalizeSpecificArmProfileForSerialization(kind, true, left));
        return set.right == null && set.left == null ? null : set;
    }

    private static boolean hasExplicitSpecificMetadata(SpecificEntry entry) {
        // True when the entry has anything beyond kinds and transforms: rename, model, custom
        // model data, animations, betterCombat, physics, particles or any flag.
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

    private static SideSet diffSideSet(SideSet current, SideSet base) {
        // Sides missing from current are ignored, so a side that was removed does not show in the
        // delta; a changed side is copied whole.
        if (current == null) return null;
        SideSet diff = new SideSet();
        if (current.right != null) diff.right = diffPose(current.right, base != null ? base.right : null);
        if (current.left != null) diff.left = diffPose(current.left, base != null ? base.left : null);
        if (diff.right == null && diff.left == null) return null;
        return diff;
    }

    private static Map<String, Pose> diffPoseMap(Map<String, Pose> current, Map<String, Pose> base) {
        // Keys only in base are not included, so only added or changed poses appear.
        if (current == null) return null;
        Map<String, Pose> diff = new HashMap<>();
        for (Map.Entry<String, Pose> en : current.entrySet()) {
            Pose p = diffPose(en.getValue(), base != null ? base.get(en.getKey()) : null);
            if (p != null) diff.put(en.getKey(), p);
        }
        return diff.isEmpty() ? null : diff;
    }

    private static JsonElement diffJson(JsonElement current, JsonElement base) {
        // Gson's JsonElement equality is structural, so reordered-equal trees still count as equal
        // only when their structure matches.
        if (current == null || current.isJsonNull()) return null;
        if (base != null && !base.isJsonNull() && current.equals(base)) return null;
        return current.deepCopy();
    }

    private static JsonElement copyJson(JsonElement src) {
        if (src == null || src.isJsonNull()) return null;
        return src.deepCopy();
    }

    private static <T> T diffNullable(T cur, T base) {
        // Returns cur when it differs from base, else null, so null in a delta means "unchanged".
        return Objects.equals(cur, base) ? null : cur;
    }

    private static SpecificEntry copySpecificEntryForProfile(SpecificEntry src) {
        // The JSON fields are deep copied, while animation lists and betterCombat lists are shared
        // with src.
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
        // Copies all values and flags; physics settings are copied so the copy can change them
        // independently.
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
        if (src.physicsSettings != null) copy.physicsSettings = src.physicsSettings.copy();
        return copy;
    }

    private static Pose diffPose(Pose current, Pose base) {
        // A pose with no base counterpart is new and is copied whole.
        if (current == null) return null;
        if (base == null) return copyPose(current);
        return poseEquals(current, base) ? null : copyPose(current);
    }

    private static Pose copyPose(Pose src) {
        // Copies every field including the left/right keep flags, which fromTool does not set.
        if (src == null) return null;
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
        // Null when neither side exists, which lets diff and merge code treat empty SideSets as
        // missing.
        if (src == null) return null;
        SideSet copy = new SideSet();
        copy.right = copyPose(src.right);
        copy.left = copyPose(src.left);
        return (copy.right == null && copy.left == null) ? null : copy;
    }

    private static boolean poseEquals(Pose a, Pose b) {
        // Floats compare within EPSILON; the physics name and flags must be exactly equal, with
        // null equal only to null.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return nearlyEqual(a.scale, b.scale)
                && nearlyEqual(a.offX, b.offX) && nearlyEqual(a.offY, b.offY) && nearlyEqual(a.offZ, b.offZ)
                && nearlyEqual(a.rotX, b.rotX) && nearlyEqual(a.rotY, b.rotY) && nearlyEqual(a.rotZ, b.rotZ)
                && nearlyEqual(a.pivotX, b.pivotX) && nearlyEqual(a.pivotY, b.pivotY) && nearlyEqual(a.pivotZ, b.pivotZ)
                && Objects.equals(a.physics, b.physics)
                && Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    private static Boolean resolveSideKeepArmTuning(Boolean common, Boolean sideSpecific) {
        // The side-specific value wins when set; otherwise the common value is used.
        return sideSpecific != null ? sideSpecific : common;
    }

    private static void pruneEmptyCollections(Data d) {
        // Each empty map becomes null so Gson leaves it out of saved JSON.
        if (d.item != null && d.item.isEmpty()) d.item = null;
        if (d.armMesh != null && d.armMesh.isEmpty()) d.armMesh = null;
        if (d.chestProxy != null && d.chestProxy.isEmpty()) d.chestProxy = null;
        if (d.fluidProxy != null && d.fluidProxy.isEmpty()) d.fluidProxy = null;
        if (d.enchantParticleProxy != null && d.enchantParticleProxy.isEmpty()) d.enchantParticleProxy = null;
        if (d.paddleProxy != null && d.paddleProxy.isEmpty()) d.paddleProxy = null;
        if (d.fishingLineProxy != null && d.fishingLineProxy.isEmpty()) d.fishingLineProxy = null;
        if (d.itemSpecific != null && d.itemSpecific.isEmpty()) d.itemSpecific = null;
    }

    private static boolean isSideSetEqual(SideSet a, SideSet b) {
        // A null SideSet and a SideSet whose sides are both null count as different here.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return poseEquals(a.right, b.right) && poseEquals(a.left, b.left);
    }

    private static boolean isGroupEntryEqual(GroupEntry a, GroupEntry b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Compares transforms and flags only; animations, physics and particles are not part of
        // the comparison.
        return isSideSetEqual(a.transforms, b.transforms)
                && isSideSetEqual(a.armTransforms, b.armTransforms)
                && Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean isDataEmpty(Data d) {
        if (d == null) return true;
        // True when both globals have no side set and every map checked below is null or empty.
        boolean globalsEmpty = (d.globalItem == null || (d.globalItem.right == null && d.globalItem.left == null))
                && (d.globalArm == null || (d.globalArm.right == null && d.globalArm.left == null));
        boolean mapsEmpty = (d.item == null || d.item.isEmpty())
                && (d.itemSpecific == null || d.itemSpecific.isEmpty())
                && (d.chestProxy == null || d.chestProxy.isEmpty())
                && (d.fluidProxy == null || d.fluidProxy.isEmpty())
                && (d.enchantParticleProxy == null || d.enchantParticleProxy.isEmpty())
                && (d.paddleProxy == null || d.paddleProxy.isEmpty())
                && (d.fishingLineProxy == null || d.fishingLineProxy.isEmpty());
        return globalsEmpty && mapsEmpty;
    }

    /**
     * Removes any entry from {@code d} that equals the same entry in {@link #BASELINE_STATE},
     * so only deltas against the baseline remain. No-op when {@link #BASELINE_STATE} is null.
     */
    private static void stripRedundantEntries(Data d) {
        // Each group below removes entries equal to the baseline and then turns an emptied map
        // into null.
        if (d == null || BASELINE_STATE == null) return;

        // 1. Top-level globalItem / globalArm SideSets.
        if (isSideSetEqual(d.globalItem, BASELINE_STATE.globalItem)) d.globalItem = null;
        if (isSideSetEqual(d.globalArm, BASELINE_STATE.globalArm)) d.globalArm = null;

        // 2. item + armMesh maps.
        if (d.item != null) {
            Map<String, GroupEntry> base = BASELINE_STATE.item;
            d.item.entrySet().removeIf(e ->
                    isGroupEntryEqual(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.item.isEmpty()) d.item = null;
        }
        if (d.armMesh != null) {
            Map<String, SideSet> base = BASELINE_STATE.armMesh;
            d.armMesh.entrySet().removeIf(e ->
                    isSideSetEqual(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.armMesh.isEmpty()) d.armMesh = null;
        }

        // 3. Pose-only proxy maps.
        if (d.chestProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.chestProxy;
            d.chestProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.chestProxy.isEmpty()) d.chestProxy = null;
        }
        if (d.fluidProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fluidProxy;
            d.fluidProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.fluidProxy.isEmpty()) d.fluidProxy = null;
        }
        if (d.enchantParticleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.enchantParticleProxy;
            d.enchantParticleProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.enchantParticleProxy.isEmpty()) d.enchantParticleProxy = null;
        }
        if (d.paddleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.paddleProxy;
            d.paddleProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.paddleProxy.isEmpty()) d.paddleProxy = null;
        }
        if (d.fishingLineProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fishingLineProxy;
            d.fishingLineProxy.entrySet().removeIf(e ->
                    poseEquals(e.getValue(), base == null ? null : base.get(e.getKey())));
            if (d.fishingLineProxy.isEmpty()) d.fishingLineProxy = null;
        }

        // 4. itemSpecific per-registry-id tuning maps.
        if (d.itemSpecific != null) {
            Map<String, SpecificEntry> baseSpecific = BASELINE_STATE.itemSpecific;
            // An entry is removed only when kinds, rename, every flag and both transform sets all
            // equal the baseline entry; animations, physics and particles are not compared.
            d.itemSpecific.entrySet().removeIf(e -> {
                SpecificEntry baseEntry = baseSpecific == null ? null : baseSpecific.get(e.getKey());
                boolean kindMatch = Objects.equals(e.getValue().kind, baseEntry == null ? null : baseEntry.kind);
                boolean armKindMatch = Objects.equals(e.getValue().armKind, baseEntry == null ? null : baseEntry.armKind);
                boolean renamedMatch = Objects.equals(e.getValue().renamed, baseEntry == null ? null : baseEntry.renamed);
                boolean disableSprintTiltMatch = Objects.equals(
                        e.getValue().disableSprintLateralTilt,
                        baseEntry == null ? null : baseEntry.disableSprintLateralTilt);
                boolean keepArmTuningMatch = Objects.equals(
                        e.getValue().keepArmTuning,
                        baseEntry == null ? null : baseEntry.keepArmTuning);
                boolean keepTriggerArmTuningMatch = Objects.equals(
                        e.getValue().keepTriggerArmTuning,
                        baseEntry == null ? null : baseEntry.keepTriggerArmTuning);
                boolean keepArmTuningLMatch = Objects.equals(
                        e.getValue().keepArmTuningL,
                        baseEntry == null ? null : baseEntry.keepArmTuningL);
                boolean keepArmTuningRMatch = Objects.equals(
                        e.getValue().keepArmTuningR,
                        baseEntry == null ? null : baseEntry.keepArmTuningR);
                boolean transformsMatch = isSideSetEqual(
                        e.getValue().transforms,
                        baseEntry == null ? null : baseEntry.transforms);
                boolean armTransformsMatch = isSideSetEqual(
                        e.getValue().armTransforms,
                        baseEntry == null ? null : baseEntry.armTransforms);
                return kindMatch && armKindMatch && renamedMatch && disableSprintTiltMatch
                        && keepArmTuningMatch && keepTriggerArmTuningMatch
                        && keepArmTuningLMatch && keepArmTuningRMatch
                        && transformsMatch && armTransformsMatch;
            });
            if (d.itemSpecific.isEmpty()) d.itemSpecific = null;
        }

        pruneEmptyCollections(d);
    }

    private static void saveData(Data d) {
        // Creates the parent directory when missing; write errors are swallowed.
        File f = getFile();
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileWriter w = new FileWriter(f)) { GSON.toJson(d, w); }
        catch (Exception e) { }
    }

    /**
     * Persist one compat overlay profile payload to {@code <compat dir>/<profile>.json}.
     */
    private static void saveCompatData(String profile, Data d) {
        // The profile name becomes the file name, so "items_compat" writes items_compat.json;
        // after a successful write the file is also copied by mirrorCompatResource.
        Path compatDir = getCompatDirectory();
        try {
            Files.createDirectories(compatDir);
            Path out = compatDir.resolve(profile + ".json");
            try (FileWriter w = new FileWriter(out.toFile())) {
                GSON.toJson(d, w);
            }
            mirrorCompatResource(profile, out);
        } catch (Exception ignored) {
            // Compat overlay write failures are ignored.
        }
    }

    /**
     * Development convenience: also refresh the repo resource copy when running from a
     * workspace that has a {@code src} directory.
     */
    private static void mirrorCompatResource(String profile, Path source) {
        // Only items_compat is mirrored, and only when a src directory exists under the working
        // directory.
        if (!"items_compat".equals(profile) || source == null) return;
        try {
            Path workspace = Path.of("").toAbsolutePath();
            Path srcRoot = workspace.resolve("src");
            if (!Files.exists(srcRoot)) return;
            Path compatDir = srcRoot
                    .resolve("main").resolve("resources")
                    .resolve("assets").resolve("minecraft")
                    .resolve("punchy").resolve("compat");
            Files.createDirectories(compatDir);
            Path dest = compatDir.resolve(source.getFileName());
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Non-fatal dev convenience only.
        }
    }

    /**
     * Parse and apply compat-pack JSON resources discovered in the active resource packs.
     */
    private static void applyCompatOverlays(ResourceManager manager) {
        // Bundled profiles are copied to the config folder first, then profile names are
        // discovered from the active resource packs.
        installBundledCompatProfiles();
        Set<String> compatProfiles = discoverCompatProfilesFromResourcePacks(manager);

        // Rebuild the mix-packs catalog on every reload; when mix mode is off, the catalog is
        // emptied and stored selections are cleared.
        if (isMixThePacksEnabled()) {
            MIX_CATALOG = buildMixCatalog(manager, compatProfiles);
        } else {
            MIX_CATALOG = new MixCatalog();
            PunchyConfig.clearAnimationPackSelections();
        }

        // With no compat profiles nothing is merged, but the catalog has already been rebuilt
        // above.
        if (compatProfiles.isEmpty()) return;

        Data merged = buildMergedCompatOverlay(manager);
        if (merged != null) {
            if (merged.customGroups != null) {
                for (CustomGroupDefinition g : merged.customGroups) {
                    if (g.name != null && g.items != null) REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                }
            }
            // The flag is cleared in finally so an exception in applyData cannot leave it set.
            APPLYING_COMPAT_OVERLAY = true;
            try {
                applyData(merged);
            } finally {
                APPLYING_COMPAT_OVERLAY = false;
            }
            // Apply the picked Mix The Packs candidates on top of the merged overlay.
            if (isMixThePacksEnabled()) {
                applyMixSelections();
            }
            // Runs after overlays so empty-hand data from the active profile overrides what packs
            // supplied.
            reapplyActiveProfileEmptyHandOverrides();
        }
    }

    /**
     * Compat overlays may provide the baseline empty-hand look, but the active profile wins:
     * reapply any authored empty-hand payload from it after compat data lands.
     */
    private static void reapplyActiveProfileEmptyHandOverrides() {
        // Nothing is reapplied when the active profile has no empty-hand payload.
        Data activeOverrides = readActiveProfileEmptyHandOverrides();
        if (activeOverrides == null || isDataEmpty(activeOverrides)) return;

        try {
            applyData(activeOverrides);
        } catch (Exception ex) {
            LOGGER.error("[mixpacks] failed to reapply active profile empty-hand overrides", ex);
        }
    }

    private static Data readActiveProfileEmptyHandOverrides() {
        // Reads the active profile again from disk and keeps only its emptyHand section and its
        // EMPTY_HAND item group, copied so applyData cannot change the parsed file.
        Path activeProfilePath = TuningProfileManager.getActiveProfileFilePath();
        if (activeProfilePath == null || !Files.isRegularFile(activeProfilePath)) return null;

        Data active;
        try (FileReader reader = new FileReader(activeProfilePath.toFile())) {
            active = GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }
        if (active == null) return null;

        Data overrides = new Data();
        if (hasMixPayload(active.emptyHand)) {
            overrides.emptyHand = copyEmptyHandEntry(active.emptyHand);
        }
        if (active.item != null) {
            GroupEntry emptyGroup = active.item.get(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name());
            if (hasMixPayload(emptyGroup)) {
                overrides.item = new HashMap<>();
                overrides.item.put(
                        VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name(),
                        copyGroupEntry(emptyGroup));
            }
        }
        pruneEmptyCollections(overrides);
        return isDataEmpty(overrides) ? null : overrides;
    }

    /**
     * Merge compat overlays in descending pack-priority order; each entry is merged with the
     * already merged data as base.
     */
    private static Data buildMergedCompatOverlay(ResourceManager manager) {
        // Resources are merged in sorted order with mergeDataPreferBase, so for each field the
        // first resource that sets it wins, which is the one from the highest-priority pack.
        List<CompatResourceEntry> entries = collectCompatResourceEntries(manager);
        if (entries.isEmpty()) return null;

        Data merged = null;

        for (CompatResourceEntry entry : entries) {
            Data parsed = readCompatResource(entry.resource);
            if (parsed == null) {
                mixpacksInfo(
                        "[mixpacks] compat-merge skip sourcePack={} profile={} id={} parsed=false",
                        entry.resource != null ? entry.resource.sourcePackId() : "null",
                        entry.profile,
                        entry.id);
                continue;
            }
            // Parsed data is copied so the merged tree never shares objects with the parse result.
            merged = mergeDataPreferBase(merged, copyData(parsed));
            mixpacksInfo(
                    "[mixpacks] compat-merge apply sourcePack={} profile={} id={} priority={} order={} data={}",
                    entry.resource.sourcePackId(),
                    entry.profile,
                    entry.id,
                    entry.packPriority,
                    entry.discoveryOrder,
                    summarizeCompatData(parsed)
            );
        }

        if (!entries.isEmpty()) {
            StringJoiner order = new StringJoiner(" -> ");
            for (CompatResourceEntry e : entries) {
                if (e == null || e.resource == null) continue;
                order.add(e.resource.sourcePackId() + "[" + e.profile + "]");
            }
            mixpacksInfo("[mixpacks] compat-merge order {}", order);
        }

        return finalizeCompatData("resourcepacks", merged);
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(ResourceManager manager) {
        // Collects one entry per resource in each compat id's stack, then sorts by pack priority
        // descending, then discovery order, stack order and id text.
        Map<Identifier, String> compatResources = discoverCompatResourceIds(manager);
        if (compatResources.isEmpty()) return Collections.emptyList();

        Map<String, Integer> packPriorities = resolveCompatPackPriorities(manager, compatResources.keySet());
        List<CompatResourceEntry> entries = new ArrayList<>();
        int discoveryOrder = 0;
        // Packs unknown to the priority map get numbers above the largest known one: with
        // priorities {a:0, b:1} the first unknown pack gets 2, so it sorts first.
        AtomicInteger nextFallbackPriority = new AtomicInteger(packPriorities.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1);
        for (Map.Entry<Identifier, String> compatEntry : compatResources.entrySet()) {
            Identifier id = compatEntry.getKey();
            String profile = compatEntry.getValue();
            List<Resource> stack = tryGetResourceStack(manager, id);
            // When the direct stack call gives nothing, the id's folder is listed and the stack
            // looked up in that listing.
            if ((stack == null || stack.isEmpty()) && manager != null) {
                String searchPath = id.getPath().contains("/") ? id.getPath().substring(0, id.getPath().lastIndexOf('/')) : id.getPath();
                Map<Identifier, List<Resource>> stacks = tryListResourceStacks(manager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }
            if (stack != null && !stack.isEmpty()) {
                int stackOrder = 0;
                // The stack is walked from its last element, and stackOrder counts from there, so
                // the last element sorts first among equal priorities.
                for (int i = stack.size() - 1; i >= 0; i--) { // topmost pack first
                    Resource resource = stack.get(i);
                    if (resource == null) continue;
                    int packPriority = getOrAllocatePackPriority(packPriorities, resource.sourcePackId(), nextFallbackPriority);
                    entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, stackOrder++));
                }
                discoveryOrder++;
                continue;
            }
            // With no stack, a single resource is used when the manager finds one; lookup errors
            // are ignored and the id still consumes a discovery slot.
            try {
                Optional<Resource> single = manager.getResource(id);
                if (single.isPresent()) {
                    Resource resource = single.get();
                    int packPriority = getOrAllocatePackPriority(packPriorities, resource.sourcePackId(), nextFallbackPriority);
                    entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, 0));
                }
            } catch (Exception ignored) { }
            discoveryOrder++;
        }
        entries.sort(Comparator
                .comparingInt((CompatResourceEntry entry) -> entry.packPriority).reversed()
                .thenComparingInt(entry -> entry.discoveryOrder)
                .thenComparingInt(entry -> entry.stackOrder)
                .thenComparing(entry -> entry.id.toString()));
        return entries;
    }

    private static int getOrAllocatePackPriority(Map<String, Integer> packPriorities, String packId, AtomicInteger nextFallbackPriority) {
        // A blank pack id gets a fresh number each call without being recorded; a new named pack
        // is recorded so later resources of the same pack share its number.
        if (packId == null || packId.isBlank()) return nextFallbackPriority.getAndIncrement();
        Integer existing = packPriorities.get(packId);
        if (existing != null) return existing;
        int allocated = nextFallbackPriority.getAndIncrement();
        packPriorities.put(packId, allocated);
        return allocated;
    }

    /**
     * Discover compat ids from active resources, mapping each id to its lower-cased profile name.
     */
    private static Map<Identifier, String> discoverCompatResourceIds(ResourceManager manager) {
        // Ids from minecraft:punchy/compat are collected before punchy:compat, and result keeps
        // that order.
        Map<Identifier, String> result = new LinkedHashMap<>();
        if (manager == null) return result;
        // minecraft:punchy/compat/*.json
        collectCompatResourceIds(manager, "punchy/compat", "minecraft", "punchy/compat/", result);
        // punchy:compat/*.json
        collectCompatResourceIds(manager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static void collectCompatResourceIds(ResourceManager manager, String searchPath, String namespace,
                                                 String prefix, Map<Identifier, String> result) {
        // Lists every JSON file under the prefix and maps its id to the lower-cased path after the
        // prefix without ".json", for example "punchy/compat/Items_Compat.json" gives
        // "items_compat"; nested files keep their sub-path.
        Map<Identifier, Resource> found = manager.listResources(searchPath,
                loc -> loc.getNamespace().equals(namespace)
                        && loc.getPath().startsWith(prefix)
                        && loc.getPath().endsWith(".json"));
        for (Identifier id : found.keySet()) {
            String path = id.getPath();
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) file = file.substring(0, file.length() - 5);
            if (!file.isBlank()) result.putIfAbsent(id, file.toLowerCase(Locale.ROOT));
        }
    }

    private static Map<String, Integer> resolveCompatPackPriorities(ResourceManager resourceManager, Set<Identifier> compatIds) {
        // Numbers are handed out in increasing order: first the selected packs in the order the
        // repository returns them, then packs seen only in resource stacks. A larger number sorts
        // earlier in collectCompatResourceEntries.
        Map<String, Integer> priorities = new HashMap<>();
        if (compatIds == null || compatIds.isEmpty()) {
            return priorities;
        }

        List<List<String>> stackOrders = new ArrayList<>();
        for (Identifier id : compatIds) {
            List<Resource> stack = tryGetResourceStack(resourceManager, id);
            if ((stack == null || stack.isEmpty()) && resourceManager != null) {
                String searchPath = id.getPath().contains("/") ? id.getPath().substring(0, id.getPath().lastIndexOf('/')) : id.getPath();
                Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }

            if (stack == null || stack.isEmpty()) {
                continue;
            }

            // Walk the stack in reverse to record pack ids from lowest to highest priority.
            List<String> lowToHigh = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource resource = stack.get(i);
                if (resource == null || resource.sourcePackId() == null || resource.sourcePackId().isBlank()) {
                    continue;
                }
                if (seen.add(resource.sourcePackId())) {
                    lowToHigh.add(resource.sourcePackId());
                }
            }
            if (!lowToHigh.isEmpty()) {
                stackOrders.add(lowToHigh);
            }
        }

        List<String> selectedPackIds = getSelectedResourcePackIds();
        if (!selectedPackIds.isEmpty()) {
            for (String packId : selectedPackIds) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                // priorities.size() is the next free number, so the n-th new pack gets n-1.
                priorities.put(packId, priorities.size());
            }
            mixpacksInfo("[mixpacks] compat selected resource-pack order {}", selectedPackIds);
        }

        for (List<String> stackOrder : stackOrders) {
            mixpacksInfo("[mixpacks] compat observed resource stack {}", stackOrder);
            for (String packId : stackOrder) {
                if (packId == null || packId.isBlank() || priorities.containsKey(packId)) {
                    continue;
                }
                priorities.put(packId, priorities.size());
            }
        }
        mixpacksInfo("[mixpacks] compat resolved priorities {}", priorities);

        return priorities;
    }

    private static List<String> getSelectedResourcePackIds() {
        // Returns selected pack ids with blank ids skipped; empty without a client or repository.
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return Collections.emptyList();
        }
        PackRepository repository = client.getResourcePackRepository();
        if (repository == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (Pack pack : repository.getSelectedPacks()) {
            if (pack == null) {
                continue;
            }
            String id = pack.getId();
            if (id == null || id.isBlank()) {
                continue;
            }
            result.add(id);
        }
        return result;
    }

    private static Set<String> discoverCompatProfilesFromResourcePacks(ResourceManager resourceManager) {
        // Returns lower-cased profile names from both namespaces, without duplicates, in discovery
        // order.
        Set<String> result = new LinkedHashSet<>();
        if (resourceManager == null) {
            return result;
        }

        collectCompatProfiles(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatProfiles(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static MixCatalog buildMixCatalog(ResourceManager resourceManager, Set<String> profiles) {
        // Each profile is read from both namespaces, punchy first and then minecraft, and every
        // parsed layer registers slot options into the one catalog.
        MixCatalog catalog = new MixCatalog();
        if (resourceManager == null || profiles == null || profiles.isEmpty()) {
            mixpacksInfo("[mixpacks] catalog build skipped profiles={} resourceManager={}",
                    profiles == null ? "null" : profiles.size(), resourceManager != null);
            return catalog;
        }
        mixpacksInfo("[mixpacks] catalog build start profiles={}", profiles);

        for (String profile : profiles) {
            if (profile == null || profile.isBlank()) {
                continue;
            }
            collectMixCatalogProfile(resourceManager, catalog, profile, "punchy", "compat/" + profile + ".json");
            collectMixCatalogProfile(resourceManager, catalog, profile, "minecraft", "punchy/compat/" + profile + ".json");
        }
        mixpacksInfo("[mixpacks] catalog build done slots={}", catalog.slots.size());
        for (MixSlotDef slot : catalog.slots.values()) {
            if (slot == null) {
                continue;
            }
            mixpacksInfo("[mixpacks] slot={} type={} label='{}' options={} resourceOrder={} mergedSpecificItems={}",
                    slot.slotId, slot.type, slot.label, slot.optionOrder, slot.resourceOrderOption, slot.mergedSpecificItems);
        }
        return catalog;
    }

    private static void collectMixCatalogProfile(ResourceManager resourceManager, MixCatalog catalog,
                                                 String profile, String namespace, String path) {
        // Each pack in the stack becomes an option holding the cumulative data; with no stack, a
        // single resource yields one option with just its own data.
        Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
        List<Resource> stack = tryGetResourceStack(resourceManager, id);
        if ((stack == null || stack.isEmpty()) && resourceManager != null) {
            String searchPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
            Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
            if (stacks != null && !stacks.isEmpty()) {
                stack = stacks.get(id);
            }
        }
        if (stack != null && !stack.isEmpty()) {
            mixpacksInfo("[mixpacks] profile={} namespace={} stackSize={}", profile, namespace, stack.size());
            Data cumulative = null;
            // The stack is walked from the bottom pack (index 0) up to the top one, and each parsed
            // layer is merged onto everything below it. Each source pack therefore registers as an
            // option carrying the cumulative data up to and including its own layer, not just its
            // own file. For example, with layers X then Y, option Y gets X merged with Y.
            for (int i = 0; i < stack.size(); i++) {
                Resource resource = stack.get(i);
                if (resource == null) {
                    continue;
                }
                Data data = readCompatResource(resource);
                if (data == null) {
                    mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} parsed=false mode=stack",
                            profile, namespace, resource.sourcePackId());
                    continue;
                }
                // Pack ids are normalized, so a resource from the vanilla or mod-resources pack
                // becomes punchy_default and adds no option.
                String optionId = normalizeMixOption(resource.sourcePackId());
                cumulative = mergeData(cumulative, copyData(data));
                mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} optionId={} parsed=true mode=stack_merged",
                        profile, namespace, resource.sourcePackId(), optionId);
                mixpacksInfo("[mixpacks] profile={} namespace={} optionId={} cumulative={}",
                        profile, namespace, optionId, summarizeCompatData(cumulative));
                collectMixSlotsFromData(catalog, cumulative, optionId);
            }
            return;
        }
        try {
            Optional<Resource> resource = resourceManager.getResource(id);
            if (resource.isPresent()) {
                Data data = readCompatResource(resource.get());
                if (data != null) {
                    String optionId = normalizeMixOption(resource.get().sourcePackId());
                    mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} optionId={} parsed=true mode=single",
                            profile, namespace, resource.get().sourcePackId(), optionId);
                    mixpacksInfo("[mixpacks] profile={} namespace={} optionId={} data={}",
                            profile, namespace, optionId, summarizeCompatData(data));
                    collectMixSlotsFromData(catalog, data, optionId);
                    return;
                } else {
                    mixpacksInfo("[mixpacks] profile={} namespace={} sourcePack={} parsed=false mode=single",
                            profile, namespace, resource.get().sourcePackId());
                }
            }
        } catch (Exception ignored) {
        }
        mixpacksInfo("[mixpacks] profile={} namespace={} stack=empty", profile, namespace);
    }

    private static void collectMixSlotsFromData(MixCatalog catalog, Data data, String optionId) {
        // Blank option ids are ignored; punchy_default still creates slots and records merged
        // items but registers no payload.
        if (catalog == null || data == null || optionId == null || optionId.isBlank()) {
            return;
        }

        if (data.item != null) {
            for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                GroupEntry group = entry.getValue();
                if (!hasMixPayload(group)) {
                    continue;
                }
                // Keys are parsed as a kind name, case-insensitively, or else as an item id whose
                // kind is resolved.
                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.getKey());
                if (kind == null) {
                    continue;
                }
                String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.KIND;
                    def.kind = kind;
                    def.label = prettySlotLabel(kind.name());
                    return def;
                });
                // The default option creates the slot so it is listed, but carries no payload of
                // its own.
                if ("punchy_default".equals(optionId)) {
                    continue;
                }
                registerMixSlotOption(slot, optionId);
                MixSlotPayload payload = payloadFromGroup(group, kind, optionId);
                mixpacksInfo("[mixpacks] collect kind slot={} option={} source={}",
                        slot.slotId, optionId, summarizeGroupEntry(group));
                mixpacksInfo("[mixpacks] collect kind slot={} option={} payload={}",
                        slot.slotId, optionId, summarizePayload(payload));
                registerMixSlotPayload(slot, optionId, payload);
            }
        }

        // Empty-hand data always goes to the kind:empty_hand slot.
        if (data.emptyHand != null && hasMixPayload(data.emptyHand)) {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
            String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
            MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                MixSlotDef def = new MixSlotDef();
                def.slotId = key;
                def.type = MixSlotType.KIND;
                def.kind = kind;
                def.label = prettySlotLabel(kind.name());
                return def;
            });
            if (!"punchy_default".equals(optionId)) {
                registerMixSlotOption(slot, optionId);
                MixSlotPayload payload = payloadFromEmptyHand(data.emptyHand, kind, optionId);
                mixpacksInfo("[mixpacks] collect kind slot={} option={} source={}",
                        slot.slotId, optionId, summarizeEmptyHandEntry(data.emptyHand));
                mixpacksInfo("[mixpacks] collect kind slot={} option={} payload={}",
                        slot.slotId, optionId, summarizePayload(payload));
                registerMixSlotPayload(slot, optionId, payload);
            }
        }

        if (data.itemSpecific != null) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                SpecificEntry specific = entry.getValue();
                if (!hasMixPayload(specific)) {
                    continue;
                }
                Identifier itemId = resolveSpecificItemId(entry.getKey());
                if (itemId == null) {
                    continue;
                }

                // resolveKindForItem returns a kind for any item in the registry, so a specific
                // entry lands in its kind slot unless its id is missing from the registry.
                VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(specific.kind);
                if (kind == null) {
                    kind = resolveKindForItem(itemId);
                }

                if (kind != null) {
                    VanillaFirstPersonItemLayer.ToolKind resolvedKind = kind;
                    String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
                    MixSlotDef slot = catalog.slots.computeIfAbsent(kindSlotId, key -> {
                        MixSlotDef def = new MixSlotDef();
                        def.slotId = key;
                        def.type = MixSlotType.KIND;
                        def.kind = resolvedKind;
                        def.label = prettySlotLabel(resolvedKind.name());
                        return def;
                    });
                    // The item is recorded even for the default option, so applyMixSelections
                    // clears and reapplies it with the kind.
                    slot.mergedSpecificItems.add(itemId);
                    if ("punchy_default".equals(optionId)) {
                        continue;
                    }
                    registerMixSlotOption(slot, optionId);
                    MixSlotPayload payload = payloadFromSpecific(specific, resolvedKind, optionId);
                    mixpacksInfo("[mixpacks] collect merged-specific hostSlot={} item={} option={} source={}",
                            slot.slotId, itemId, optionId, summarizeSpecificEntry(specific));
                    mixpacksInfo("[mixpacks] collect merged-specific hostSlot={} item={} option={} payload={}",
                            slot.slotId, itemId, optionId, summarizePayload(payload));
                    registerMixSlotSpecificPayload(slot, optionId, itemId, payload);
                    continue;
                }

                // Only entries whose kind cannot be resolved get their own specific slot.
                String slotId = "specific:" + itemId;
                MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
                    MixSlotDef def = new MixSlotDef();
                    def.slotId = key;
                    def.type = MixSlotType.SPECIFIC;
                    def.itemId = itemId;
                    def.label = "Item Specific: " + itemId;
                    return def;
                });
                if (!"punchy_default".equals(optionId)) {
                    registerMixSlotOption(slot, optionId);
                    MixSlotPayload payload = payloadFromSpecific(specific, null, optionId);
                    mixpacksInfo("[mixpacks] collect specific slot={} option={} source={}",
                            slot.slotId, optionId, summarizeSpecificEntry(specific));
                    mixpacksInfo("[mixpacks] collect specific slot={} option={} payload={}",
                            slot.slotId, optionId, summarizePayload(payload));
                    registerMixSlotPayload(slot, optionId, payload);
                }
            }
        }
    }

    private static void registerMixSlotOption(MixSlotDef slot, String optionId) {
        // Adds the option once; the first option ever registered becomes the slot's resource-order
        // fallback.
        if (slot == null || optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
            return;
        }
        if (!slot.optionOrder.contains(optionId)) {
            slot.optionOrder.add(optionId);
        }
        if (slot.resourceOrderOption == null || slot.resourceOrderOption.isBlank()) {
            slot.resourceOrderOption = optionId;
        }
    }

    private static void registerMixSlotPayload(MixSlotDef slot, String optionId, MixSlotPayload payload) {
        // Payloads for the same option from several profiles or namespaces are merged, with the
        // later one winning field by field.
        if (slot == null || optionId == null || optionId.isBlank() || payload == null) {
            return;
        }
        MixSlotPayload existing = slot.optionPayloads.get(optionId);
        MixSlotPayload merged = mergeMixSlotPayload(existing, payload);
        slot.optionPayloads.put(optionId, merged);
        mixpacksInfo("[mixpacks] catalog payload slot={} option={} incoming={} existing={} merged={}",
                slot.slotId,
                optionId,
                summarizePayload(payload),
                summarizePayload(existing),
                summarizePayload(merged));
    }

    private static void registerMixSlotSpecificPayload(MixSlotDef slot, String optionId, Identifier itemId, MixSlotPayload payload) {
        // Per-item payloads are stored under the option and merged the same way as slot payloads.
        if (slot == null || optionId == null || optionId.isBlank() || itemId == null || payload == null) {
            return;
        }
        LinkedHashMap<Identifier, MixSlotPayload> items = slot.optionSpecificPayloads.computeIfAbsent(optionId, key -> new LinkedHashMap<>());
        MixSlotPayload existing = items.get(itemId);
        items.put(itemId, mergeMixSlotPayload(existing, payload));
    }

    private static MixSlotPayload mergeMixSlotPayload(MixSlotPayload base, MixSlotPayload overlay) {
        // Works on copies, so neither input is changed; overlay values win and base values fill
        // the gaps through the merge* helpers.
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            MixSlotPayload copy = new MixSlotPayload();
            copy.kind = overlay.kind;
            copy.groupEntry = copyGroupEntry(overlay.groupEntry);
            copy.emptyHandEntry = copyEmptyHandEntry(overlay.emptyHandEntry);
            copy.specificEntry = copySpecificEntry(overlay.specificEntry);
            return copy;
        }

        MixSlotPayload merged = new MixSlotPayload();
        merged.kind = overlay.kind != null ? overlay.kind : base.kind;
        merged.groupEntry = mergeGroupEntry(copyGroupEntry(base.groupEntry), copyGroupEntry(overlay.groupEntry));
        merged.emptyHandEntry = mergeEmptyHand(copyEmptyHandEntry(base.emptyHandEntry), copyEmptyHandEntry(overlay.emptyHandEntry));
        merged.specificEntry = mergeSpecificEntry(copySpecificEntry(base.specificEntry), copySpecificEntry(overlay.specificEntry));
        return merged;
    }

    private static boolean hasAnimationPayload(List<CustomAnimationEntry> customAnimation, List<CustomAnimationEntry> customItemAnimations) {
        return (customAnimation != null && !customAnimation.isEmpty()) || (customItemAnimations != null && !customItemAnimations.isEmpty());
    }

    private static boolean hasMixPayload(GroupEntry entry) {
        // True when the group holds anything applyData would act on: animations, transforms,
        // physics, flags, particles or betterCombat.
        return entry != null && (
                hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || entry.transforms != null
                        || entry.armTransforms != null
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || readCompatParticleEffects(entry) != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasMixPayload(EmptyHandEntry entry) {
        return entry != null && (
                hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || entry.transforms != null
                        || entry.armTransforms != null
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasMixPayload(SpecificEntry entry) {
        return entry != null && (
                hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || entry.kind != null
                        || entry.armKind != null
                        || entry.renamed != null
                        || entry.model != null
                        || entry.customModelData != null
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.animation != null && !entry.animation.isEmpty())
                        || entry.transforms != null
                        || entry.armTransforms != null
                        || readCompatParticleEffects(entry) != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasMeaningfulPayload(MixSlotPayload payload) {
        // True when any of the three entries carries something to apply.
        if (payload == null) {
            return false;
        }
        return hasMixPayload(payload.groupEntry)
                || hasMixPayload(payload.emptyHandEntry)
                || hasMixPayload(payload.specificEntry);
    }

    private static List<CustomAnimationEntry> payloadCustomAnimation(MixSlotPayload payload) {
        // Returns the list from the first non-null entry, in the order group, empty hand,
        // specific; the payloadFrom* builders set only one, so this is that entry's list.
        if (payload == null) {
            return null;
        }
        if (payload.groupEntry != null) {
            return payload.groupEntry.customAnimation;
        }
        if (payload.emptyHandEntry != null) {
            return payload.emptyHandEntry.customAnimation;
        }
        if (payload.specificEntry != null) {
            return payload.specificEntry.customAnimation;
        }
        return null;
    }

    private static List<CustomAnimationEntry> payloadCustomItemAnimations(MixSlotPayload payload) {
        if (payload == null) {
            return null;
        }
        if (payload.groupEntry != null) {
            return payload.groupEntry.customItemAnimations;
        }
        if (payload.emptyHandEntry != null) {
            return payload.emptyHandEntry.customItemAnimations;
        }
        if (payload.specificEntry != null) {
            return payload.specificEntry.customItemAnimations;
        }
        return null;
    }

    private static void setPayloadCustomAnimation(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
        // Writes to the same entry that payloadCustomAnimation reads, keeping the getter and
        // setter pair consistent.
        if (payload == null) {
            return;
        }
        if (payload.groupEntry != null) {
            payload.groupEntry.customAnimation = entries;
            return;
        }
        if (payload.emptyHandEntry != null) {
            payload.emptyHandEntry.customAnimation = entries;
            return;
        }
        if (payload.specificEntry != null) {
            payload.specificEntry.customAnimation = entries;
        }
    }
    private static void setPayloadCustomItemAnimations(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
        if (payload == null) {
            return;
        }
        if (payload.groupEntry != null) {
            payload.groupEntry.customItemAnimations = entries;
        } else if (payload.emptyHandEntry != null) {
            payload.emptyHandEntry.customItemAnimations = entries;
        } else if (payload.specificEntry != null) {
            payload.specificEntry.customItemAnimations = entries;
        }
    }
    private static MixSlotPayload payloadFromGroup(GroupEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String optionId) {
        // Copies the entry and re-clones its animation lists so every entry carries this option's
        // stamp.
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.groupEntry = copyGroupEntry(entry);
        if (payload.groupEntry != null) {
            payload.groupEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, optionId);
            payload.groupEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, optionId);
        }
        return payload;
    }
    private static MixSlotPayload payloadFromEmptyHand(EmptyHandEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String optionId) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.emptyHandEntry = copyEmptyHandEntry(entry);
        if (payload.emptyHandEntry != null) {
            payload.emptyHandEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, optionId);
            payload.emptyHandEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, optionId);
        }
        return payload;
    }
    private static MixSlotPayload payloadFromSpecific(SpecificEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String optionId) {
        MixSlotPayload payload = new MixSlotPayload();
        payload.kind = kind;
        payload.specificEntry = copySpecificEntry(entry);
        if (payload.specificEntry != null) {
            payload.specificEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, optionId);
            payload.specificEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, optionId);
        }
        return payload;
    }
    private static List<CustomAnimationEntry> copyCustomAnimationList(List<CustomAnimationEntry> input, String optionId) {
        // Clones each entry through JSON and stamps the normalized option, for example "MyPack"
        // becomes "pack:mypack"; null entries are skipped and an empty result gives null.
        if (input == null || input.isEmpty()) {
            return null;
        }
        List<CustomAnimationEntry> copy = new ArrayList<>(input.size());
        String normalizedOption = normalizeMixOption(optionId);
        for (CustomAnimationEntry entry : input) {
            if (entry == null) {
                continue;
            }
            CustomAnimationEntry cloned = GSON.fromJson(GSON.toJsonTree(entry), CustomAnimationEntry.class);
            cloned.mix_pack_option = normalizedOption;
            copy.add(cloned);
        }
        return copy.isEmpty() ? null : copy;
    }
    private static String prettySlotLabel(String raw) {
        // Splits on '_' and capitalizes each part: "EMPTY_HAND" gives "Empty Hand".
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }
    private static VanillaFirstPersonItemLayer.ToolKind parseToolKind(String raw) {
        // Tries the enum name after trim and upper-casing; otherwise treats the text as an item id
        // and resolves that item's kind.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            Identifier id = resolveSpecificItemId(raw.trim());
            return id == null ? null : resolveKindForItem(id);
        }
    }
    private static VanillaFirstPersonItemLayer.ToolKind resolveKindForItem(Identifier itemId) {
        // Unknown items give null and a stack that cannot be built gives INGREDIENT; kind
        // overrides are not consulted.
        if (itemId == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (item == null) {
            return null;
        }
        ItemStack stack = safeStack(item);
        if (stack == null) {
            return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
        }
        return ToolKindResolver.resolveItemKindWithoutOverrides(
            stack,
            VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
        );
    }
    private static ItemStack safeStack(Item item) {
        // Throwable is caught because stack creation can fail when the item is not ready yet; AIR
        // and null give null.
        if (item == null || item == Items.AIR) {
            return null;
        }
        try {
            return new ItemStack(item);
        } catch (Throwable ex) {
            mixpacksDebug("[mixpacks] item stack creation deferred for item={} reason={}",
                    BuiltInRegistries.ITEM.getKey(item),
                    ex.toString());
            return null;
        }
    }
    private static String normalizeMixOption(String optionId) {
        // Never returns null. "Pack:Foo" and "foo" both become "pack:foo"; blank, "vanilla",
        // "punchy" and "mod_resources" become punchy_default.
        if (optionId == null || optionId.isBlank()) {
            return "punchy_default";
        }
        String normalized = optionId.trim().toLowerCase(Locale.ROOT);
        if ("punchy_default".equals(normalized)) {
            return "punchy_default";
        }
        if (normalized.startsWith("pack:")) {
            normalized = normalized.substring("pack:".length());
        }
        if ("vanilla".equals(normalized) || "punchy".equals(normalized) || "mod_resources".equals(normalized)) {
            return "punchy_default";
        }
        return "pack:" + normalized;
    }
    private static String resolveSelectedOption(MixSlotDef slot) {
        // A stored choice is used only when it is punchy_default or still an option of the slot;
        // otherwise the resource-order option is used when valid, and punchy_default when not.
        if (slot == null) {
            return "punchy_default";
        }
        String selected = PunchyConfig.getAnimationPackSelection(slot.slotId);
        if (selected == null || selected.isBlank()) {
            if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
                return slot.resourceOrderOption;
            }
            return "punchy_default";
        }
        selected = normalizeMixOption(selected);
        if ("punchy_default".equals(selected)) {
            return "punchy_default";
        }
        if (selected == null || !slot.optionOrder.contains(selected)) {
            if (slot.resourceOrderOption != null && slot.optionOrder.contains(slot.resourceOrderOption)) {
                return slot.resourceOrderOption;
            }
            return "punchy_default";
        }
        return selected;
    }
    private static String resolveSelectedTypeOption(MixSlotDef slot, String normalizedType, String selectedMain) {
        // With no per-type choice: the main option when it holds the type, else punchy_default
        // when the baseline holds it, else the last option in order that holds it. An explicit
        // choice is honoured only when it holds the type; otherwise the main option, then
        // punchy_default.
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }

        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        boolean baselineHasType = payloadHasType(baseline, normalizedType);
        boolean selectedMainHasType = selectedMain != null
                && !selectedMain.isBlank()
                && payloadHasType(slot.optionPayloads.get(selectedMain), normalizedType);

        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        if (selected == null || selected.isBlank()) {
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            if (baselineHasType) {
                return "punchy_default";
            }

            List<String> order = new ArrayList<>(slot.optionOrder);
            for (int i = order.size() - 1; i >= 0; i--) {
                String optionId = order.get(i);
                if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                    continue;
                }
                if (payloadHasType(slot.optionPayloads.get(optionId), normalizedType)) {
                    return optionId;
                }
            }
            return "punchy_default";
        }

        selected = normalizeMixOption(selected);
        if (selected == null || selected.isBlank()) {
            if (selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return "punchy_default";
        }
        if ("punchy_default".equals(selected)) {
            if (baselineHasType) {
                return "punchy_default";
            }
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return "punchy_default";
        }
        if (slot.optionOrder.contains(selected) && payloadHasType(slot.optionPayloads.get(selected), normalizedType)) {
            return selected;
        }
        if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
            return selectedMain;
        }
        return "punchy_default";
    }
    private static String resolveSelectedAnimationTypeOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            List<CustomAnimationEntry> baselineEntries,
            Function<String, List<CustomAnimationEntry>> optionEntriesProvider
    ) {
        // Same rules as resolveSelectedTypeOption but reading entry lists through the provider,
        // and falling back to scanning the options whenever the baseline lacks the type.
        if (slot == null || normalizedType == null || optionEntriesProvider == null) {
            return "punchy_default";
        }

        boolean baselineHasType = listHasType(baselineEntries, normalizedType);
        boolean selectedMainHasType = selectedMain != null
                && !selectedMain.isBlank()
                && listHasType(optionEntriesProvider.apply(selectedMain), normalizedType);

        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        if (selected == null || selected.isBlank()) {
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
        }

        selected = normalizeMixOption(selected);
        if (selected == null || selected.isBlank()) {
            if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
                return selectedMain;
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
        }
        if ("punchy_default".equals(selected)) {
            if (baselineHasType) {
                return "punchy_default";
            }
            return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
        }
        if (slot.optionOrder.contains(selected) && listHasType(optionEntriesProvider.apply(selected), normalizedType)) {
            return selected;
        }
        if (selectedMainHasType && selectedMain != null && !selectedMain.isBlank()) {
            return selectedMain;
        }
        return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionEntriesProvider);
    }
    private static String resolveAnimationTypeFallbackOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            boolean baselineHasType,
            Function<String, List<CustomAnimationEntry>> optionEntriesProvider
    ) {
        // Scans options from the last registered to the first, skipping the main one, and returns
        // the first that holds the type; otherwise punchy_default.
        if (slot == null || normalizedType == null || optionEntriesProvider == null) {
            return baselineHasType ? "punchy_default" : "punchy_default";
        }

        List<String> order = new ArrayList<>(slot.optionOrder);
        for (int i = order.size() - 1; i >= 0; i--) {
            String optionId = order.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }
            if (listHasType(optionEntriesProvider.apply(optionId), normalizedType)) {
                return optionId;
            }
        }
        return baselineHasType ? "punchy_default" : "punchy_default";
    }
    private static String normalizeEntryType(String type) {
        // Blank gives null; otherwise trimmed and lower-cased so type names compare
        // case-insensitively.
        if (type == null || type.isBlank()) {
            return null;
        }
        return type.trim().toLowerCase(Locale.ROOT);
    }
    private static void collectEntryTypes(Set<String> out, List<CustomAnimationEntry> entries) {
        // Adds each non-blank normalized type name; the Set drops repeats.
        if (out == null || entries == null || entries.isEmpty()) {
            return;
        }
        for (CustomAnimationEntry entry : entries) {
            String normalized = normalizeEntryType(entry == null ? null : entry.type);
            if (normalized != null) {
                out.add(normalized);
            }
        }
    }
    private static boolean payloadHasType(MixSlotPayload payload, String normalizedType) {
        // Checks both the custom and item animation lists.
        if (payload == null || normalizedType == null) {
            return false;
        }
        return listHasType(payloadCustomAnimation(payload), normalizedType)
                || listHasType(payloadCustomItemAnimations(payload), normalizedType);
    }
    private static boolean listHasType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return false;
        }
        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (normalizedType.equals(type)) {
                return true;
            }
        }
        return false;
    }
    private static List<CustomAnimationEntry> composeCustomAnimationByType(
            MixSlotDef slot,
            String selectedMain,
            List<CustomAnimationEntry> baseline,
            Function<String, List<CustomAnimationEntry>> optionEntriesProvider
    ) {
        // For each type the slot knows, picks the option for that type; types whose choice differs
        // from the main option have their baseline entries replaced by that option's entries of
        // the same type.
        if (slot == null || optionEntriesProvider == null) {
            return null;
        }
        List<CustomAnimationEntry> baselineList = baseline == null ? List.of() : baseline;
        List<String> entryTypes = getMixPackSlotEntryTypes(slot.slotId);
        if (entryTypes.isEmpty()) {
            return baselineList.isEmpty() ? null : new ArrayList<>(baselineList);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overrides = new LinkedHashMap<>();
        for (String entryType : entryTypes) {
            String normalizedType = normalizeEntryType(entryType);
            if (normalizedType == null) {
                continue;
            }
            String selectedOption = resolveSelectedAnimationTypeOption(
                    slot,
                    normalizedType,
                    selectedMain,
                    baselineList,
                    optionEntriesProvider
            );
            if (selectedOption == null || selectedOption.isBlank() || selectedOption.equals(selectedMain)) {
                continue;
            }
            List<CustomAnimationEntry> optionEntries = optionEntriesProvider.apply(selectedOption);
            List<CustomAnimationEntry> selectedEntriesForType = filterCustomAnimationByType(optionEntries, normalizedType);
            overrides.put(normalizedType, selectedEntriesForType);
        }

        return mergeCustomAnimationByType(baselineList, overrides);
    }
    private static List<CustomAnimationEntry> filterCustomAnimationByType(List<CustomAnimationEntry> entries, String normalizedType) {
        // Keeps only entries of the type, in their order; an empty result means the option
        // provides none.
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return List.of();
        }
        List<CustomAnimationEntry> filtered = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (normalizedType.equals(type)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }
    private static List<CustomAnimationEntry> mergeCustomAnimationByType(
            List<CustomAnimationEntry> baseline,
            Map<String, List<CustomAnimationEntry>> overrides
    ) {
        // Each overridden type replaces its baseline entries at the first one's position, and
        // types not in the baseline are appended. Example: baseline [walk A, jump B, walk C] with
        // {walk: [walk D]} gives [walk D, jump B]. An empty override removes that type.
        List<CustomAnimationEntry> base = baseline == null ? List.of() : baseline;
        if (overrides == null || overrides.isEmpty()) {
            return base.isEmpty() ? null : new ArrayList<>(base);
        }
        List<CustomAnimationEntry> merged = new ArrayList<>();
        HashSet<String> replaced = new HashSet<>();

        for (CustomAnimationEntry entry : base) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null && overrides.containsKey(type)) {
                if (!replaced.contains(type)) {
                    List<CustomAnimationEntry> override = overrides.get(type);
                    if (override != null && !override.isEmpty()) {
                        merged.addAll(override);
                    }
                    replaced.add(type);
                }
                continue;
            }
            merged.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> entry : overrides.entrySet()) {
            if (entry == null || entry.getKey() == null || replaced.contains(entry.getKey())) {
                continue;
            }
            List<CustomAnimationEntry> override = entry.getValue();
            if (override != null && !override.isEmpty()) {
                merged.addAll(override);
            }
        }

        return merged.isEmpty() ? null : merged;
    }
    private static MixSlotPayload composePayloadByType(MixSlotDef slot, String selectedMain, MixSlotPayload basePayload) {
        // Copies the payload and rebuilds both animation lists; punchy_default reads from the
        // baseline payload.
        if (slot == null || basePayload == null) {
            return basePayload;
        }
        MixSlotPayload out = mergeMixSlotPayload(null, basePayload);
        setPayloadCustomAnimation(out, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomAnimation(basePayload),
                optionId -> {
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot) : slot.optionPayloads.get(optionId);
                    return payloadCustomAnimation(optionPayload);
                }
        ));
        setPayloadCustomItemAnimations(out, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomItemAnimations(basePayload),
                optionId -> {
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot) : slot.optionPayloads.get(optionId);
                    return payloadCustomItemAnimations(optionPayload);
                }
        ));
        return out;
    }
    private static MixSlotPayload composeMergedSpecificPayloadByType(
            MixSlotDef mergedTarget,
            String selectedMain,
            Identifier itemId,
            MixSlotPayload basePayload
    ) {
        // Same as composePayloadByType but for one merged item, looking options up in
        // optionSpecificPayloads and the baseline in the item's specific entry.
        if (mergedTarget == null || itemId == null || basePayload == null) {
            return basePayload;
        }
        MixSlotPayload out = mergeMixSlotPayload(null, basePayload);
        setPayloadCustomAnimation(out, composeCustomAnimationByType(
                mergedTarget,
                selectedMain,
                payloadCustomAnimation(basePayload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionMap = mergedTarget.optionSpecificPayloads.get(optionId);
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, mergedTarget.kind)
                            : (optionMap == null ? null : optionMap.get(itemId));
                    return payloadCustomAnimation(optionPayload);
                }
        ));
        setPayloadCustomItemAnimations(out, composeCustomAnimationByType(
                mergedTarget,
                selectedMain,
                payloadCustomItemAnimations(basePayload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionMap = mergedTarget.optionSpecificPayloads.get(optionId);
                    MixSlotPayload optionPayload = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, mergedTarget.kind)
                            : (optionMap == null ? null : optionMap.get(itemId));
                    return payloadCustomItemAnimations(optionPayload);
                }
        ));
        return out;
    }
    private static String customAnimationMergeKey(CustomAnimationEntry entry) {
        // Entries without a type share one key, so they are replaced together as a group.
        String normalizedType = normalizeEntryType(entry == null ? null : entry.type);
        return normalizedType != null ? normalizedType : "__untyped__";
    }
    private static List<CustomAnimationEntry> mergeCustomAnimationEntryLists(
            List<CustomAnimationEntry> baseline,
            List<CustomAnimationEntry> overlay
    ) {
        // Overlay entries replace baseline entries of the same type at the first position that
        // type held; new types are appended. Example: baseline [walk A, jump B] with overlay [walk
        // C, run D] gives [walk C, jump B, run D].
        List<CustomAnimationEntry> base = baseline == null ? List.of() : baseline;
        if (overlay == null || overlay.isEmpty()) {
            return base.isEmpty() ? null : new ArrayList<>(base);
        }
        LinkedHashMap<String, List<CustomAnimationEntry>> overlayByKey = new LinkedHashMap<>();
        for (CustomAnimationEntry entry : overlay) {
            String key = customAnimationMergeKey(entry);
            overlayByKey.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }

        List<CustomAnimationEntry> merged = new ArrayList<>();
        HashSet<String> replaced = new HashSet<>();
        for (CustomAnimationEntry entry : base) {
            String key = customAnimationMergeKey(entry);
            if (overlayByKey.containsKey(key)) {
                if (replaced.add(key)) {
                    List<CustomAnimationEntry> override = overlayByKey.get(key);
                    if (override != null) {
                        merged.addAll(override);
                    }
                }
                continue;
            }
            merged.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> entry : overlayByKey.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            if (!replaced.add(entry.getKey())) {
                continue;
            }
            List<CustomAnimationEntry> override = entry.getValue();
            if (override != null && !override.isEmpty()) {
                merged.addAll(override);
            }
        }
        return merged.isEmpty() ? null : merged;
    }
    private static boolean isSpecificSlotForced(MixSlotDef slot) {
        // Only specific slots can be forced, and the flag is read from PunchyConfig.
        if (slot == null || slot.type != MixSlotType.SPECIFIC) {
            return false;
        }
        return PunchyConfig.isMixSpecificForceOverride(slot.slotId);
    }
    private static boolean shouldAutoUseSpecificSlot(MixSlotDef slot) {
        // Auto-use applies to an unforced specific slot that exactly one pack provides.
        if (slot == null || slot.type != MixSlotType.SPECIFIC || isSpecificSlotForced(slot)) {
            return false;
        }
        // Auto-use only when the tracked slot is covered by exactly one pack.
        return slot.optionOrder.size() == 1
            && slot.resourceOrderOption != null
            && slot.optionOrder.contains(slot.resourceOrderOption);
    }

private static String resolveInheritedKindOption(MixSlotDef slot) {
    // The kind comes from the slot or, failing that, from the item; a missing kind slot means
    // punchy_default.
    if (slot == null) {
        return null;
    }
    VanillaFirstPersonItemLayer.ToolKind kind = slot.kind;
    if (kind == null && slot.itemId != null) {
        kind = resolveKindForItem(slot.itemId);
    }
    if (kind == null) {
        return null;
    }
    String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
    MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
    if (kindSlot == null) {
        return "punchy_default";
    }
    return resolveSelectedOption(kindSlot);
}

    private static void applyMixSelections() {
        // Runs in four passes: clear merged items, clear inactive specific slots, apply kind slots
        // and their merged items, and then apply forced or auto-used specific slots. The last pass
        // runs after the kinds so item-level choices win.
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) return;
        // Clear all merged specific entries from kind slots first.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND || slot.mergedSpecificItems.isEmpty()) continue;
            for (Identifier itemId : slot.mergedSpecificItems) {
                if (itemId == null) continue;
                clearSpecificMixState(itemId);
            }
        }
        // Then clear specific slot states that are neither forced nor auto-used.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) continue;
            if (isSpecificSlotForced(slot) || shouldAutoUseSpecificSlot(slot)) continue;
            clearSpecificMixState(slot.itemId);
        }
        // Apply kind + merged specific per selected kind slot.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND) continue;
            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload;
            if ("punchy_default".equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                // A selected option with no payload falls back to the resource-order option's
                // payload.
                payload = slot.optionPayloads.get(selected);
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }
            payload = composePayloadByType(slot, selected, payload);
            logMixApply("kind-pre", slot, selected, payload);
            // An empty pack payload is skipped so the overlay already applied stays in place;
            // punchy_default is still applied with an empty payload.
            if (!"punchy_default".equals(selected) && !hasMeaningfulPayload(payload)) {
                mixpacksWarn("[mixpacks] apply skipped slot={} type={} selected={} reason=empty_payload_preserve_existing",
                    slot.slotId, slot.type, selected);
                continue;
            }
            applyMixSlotPayload(slot, payload);
            logMixApply("kind-post", slot, selected, payload);
            if (slot.mergedSpecificItems.isEmpty()) continue;
            // Under punchy_default each merged item uses its baseline specific entry.
            Map<Identifier, MixSlotPayload> mergedSpecificPayloads = "punchy_default".equals(selected)
                ? Collections.emptyMap()
                : slot.optionSpecificPayloads.getOrDefault(selected, new LinkedHashMap<>());
            for (Identifier itemId : slot.mergedSpecificItems) {
                if (itemId == null) continue;
                MixSlotPayload specificPayload = mergedSpecificPayloads.get(itemId);
                if (specificPayload == null && "punchy_default".equals(selected)) {
                    specificPayload = baselineSpecificPayloadForItem(itemId, slot.kind);
                }
                specificPayload = composeMergedSpecificPayloadByType(slot, selected, itemId, specificPayload);
                logMixSpecificApply("merged-specific-pre", slot, selected, itemId, specificPayload);
                applySpecificPayload(itemId, slot.kind, specificPayload);
                logMixSpecificApply("merged-specific-post", slot, selected, itemId, specificPayload);
            }
        }

        // Finally apply forced or auto-used specific slots.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC) continue;
            if (!isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) continue;
            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload;
            if ("punchy_default".equals(selected)) {
                payload = baselinePayloadForSlot(slot);
            } else {
                payload = slot.optionPayloads.get(selected);
                if (payload == null && slot.resourceOrderOption != null) {
                    payload = slot.optionPayloads.get(slot.resourceOrderOption);
                }
            }
            payload = composePayloadByType(slot, selected, payload);
            logMixApply("specific-slot-pre", slot, selected, payload);
            applyMixSlotPayload(slot, payload);
            logMixApply("specific-slot-post", slot, selected, payload);
        }
    }

    private static void logMixApply(String stage, MixSlotDef slot, String selected, MixSlotPayload payload) {
        // Kind slots describe the kind state; specific slots describe the item's state when a
        // stack can be built.
        if (slot == null) return;
        String state;
        if (slot.type == MixSlotType.KIND) {
            state = punchy.client.render.ToolTuning.debugDescribeKindState(slot.kind);
        } else if (slot.itemId != null) {
            ItemStack stack = stackForItemId(slot.itemId);
            state = stack == null ? ("item=" + slot.itemId + " stack=null") : punchy.client.render.ToolTuning.debugDescribeItemState(stack);
        } else {
            state = "state=unavailable";
        }
        mixpacksInfo("[mixpacks] apply stage={} slot={} type={} selected={} resourceOrder={} payload={} state={}",
            stage, slot.slotId, slot.type, selected, slot.resourceOrderOption, summarizePayload(payload), state);
    }

    private static void logMixSpecificApply(String stage, MixSlotDef slot, String selected, Identifier itemId, MixSlotPayload payload) {
        ItemStack stack = stackForItemId(itemId);
        String state = stack == null ? ("item=" + itemId + " stack=null") : punchy.client.render.ToolTuning.debugDescribeItemState(stack);
        mixpacksInfo("[mixpacks] apply stage={} hostSlot={} selected={} item={} payload={} state={}",
            stage, slot == null ? "null" : slot.slotId, selected, itemId, summarizePayload(payload), state);
    }

    private static String summarizePayload(MixSlotPayload payload) {
        // Short text for logs, listing the animation entries of whichever entry is set.
        if (payload == null) return "null";
        if (payload.groupEntry != null) {
            return "group{custom=" + summarizeEntries(payload.groupEntry.customAnimation)
                + ",item=" + summarizeEntries(payload.groupEntry.customItemAnimations) + "}";
        }
        if (payload.emptyHandEntry != null) {
            return "empty{custom=" + summarizeEntries(payload.emptyHandEntry.customAnimation)
                + ",item=" + summarizeEntries(payload.emptyHandEntry.customItemAnimations) + "}";
        }
        if (payload.specificEntry != null) {
            return "specific{kind=" + payload.specificEntry.kind
                + ",custom=" + summarizeEntries(payload.specificEntry.customAnimation)
                + ",item=" + summarizeEntries(payload.specificEntry.customItemAnimations) + "}";
        }
        return "empty-payload";
    }

    private static String summarizeCompatData(Data data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append("items=").append(summarizeGroupMap(data.item));
        sb.append(" emptyHand=").append(summarizeEmptyHandEntry(data.emptyHand));
        sb.append(" specific=").append(summarizeSpecificMap(data.itemSpecific));
        return sb.toString();
    }

    private static String summarizeGroupMap(Map<String, GroupEntry> map) {
        if (map == null || map.isEmpty()) return "0[]";
        // Lists up to six entries and then "...+N"; a map of eight entries shows six and "...+2".
        StringJoiner joiner = new StringJoiner(", ", map.size() + "[", "]");
        int count = 0;
        for (Map.Entry<String, GroupEntry> entry : map.entrySet()) {
            if (entry == null || entry.getKey() == null) continue;
            joiner.add(entry.getKey() + "=" + summarizeGroupEntry(entry.getValue()));
            count++;
            if (count >= 6) break;
        }
        if (map.size() > count) joiner.add("...+" + (map.size() - count));
        return joiner.toString();
    }

    private static String summarizeSpecificMap(Map<String, SpecificEntry> map) {
        if (map == null || map.isEmpty()) return "0[]";
        StringJoiner joiner = new StringJoiner(", ", map.size() + "[", "]");
        int count = 0;
        for (Map.Entry<String, SpecificEntry> entry : map.entrySet()) {
            if (entry == null || entry.getKey() == null) continue;
            joiner.add(entry.getKey() + "=" + summarizeSpecificEntry(entry.getValue()));
            count++;
            if (count >= 6) break;
        }
        if (map.size() > count) joiner.add("...+" + (map.size() - count));
        return joiner.toString();
    }

    private static String summarizeGroupEntry(GroupEntry entry) {
        if (entry == null) return "null";
        List<String> particles = readCompatParticleEffects(entry);
        return "{custom=" + summarizeEntries(entry.customAnimation)
            + ",item=" + summarizeEntries(entry.customItemAnimations)
            + ",tx=" + summarizeSideSet(entry.transforms)
            + ",arm=" + summarizeSideSet(entry.armTransforms)
            + ",particles=" + (particles == null ? "0[]" : particles.toString())
            + ",betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size()) + "}";
    }

    private static String summarizeEmptyHandEntry(EmptyHandEntry entry) {
        if (entry == null) return "null";
        return "{custom=" + summarizeEntries(entry.customAnimation)
            + ",item=" + summarizeEntries(entry.customItemAnimations)
            + ",tx=" + summarizeSideSet(entry.transforms)
            + ",arm=" + summarizeSideSet(entry.armTransforms)
            + ",betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size()) + "}";
    }

    private static String summarizeSpecificEntry(SpecificEntry entry) {
        if (entry == null) return "null";
        List<String> particles = readCompatParticleEffects(entry);
        return "{kind=" + entry.kind
            + ",renamed=" + entry.renamed
            + ",model=" + entry.model
            + ",cmd=" + entry.customModelData
            + ",custom=" + summarizeEntries(entry.customAnimation)
            + ",item=" + summarizeEntries(entry.customItemAnimations)
            + ",animRefs=" + (entry.animation == null ? 0 : entry.animation.size())
            + ",tx=" + summarizeSideSet(entry.transforms)
            + ",arm=" + summarizeSideSet(entry.armTransforms)
            + ",particles=" + (particles == null ? "0[]" : particles.toString())
            + ",betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size()) + "}";
    }

    private static String summarizeSideSet(SideSet set) {
        if (set == null) return "none";
        return "R=" + (set.right != null) + ",L=" + (set.left != null);
    }

    private static String summarizeEntries(List<CustomAnimationEntry> entries) {
        // Lists up to six entries as type->clip@option, for example "2[walk->clip@pack:x,
        // jump->null@null]".
        if (entries == null || entries.isEmpty()) return "0[]";
        StringJoiner joiner = new StringJoiner(", ", entries.size() + "[", "]");
        int limit = Math.min(entries.size(), 6);
        for (int i = 0; i < limit; i++) {
            joiner.add(summarizeEntry(entries.get(i)));
        }
        if (entries.size() > limit) joiner.add("...+" + (entries.size() - limit));
        return joiner.toString();
    }

    private static String summarizeEntry(CustomAnimationEntry entry) {
        if (entry == null) return "null";
        // The clip name is taken from animation, then name, then var_1, using the first non-blank
        // one.
        String clip = entry.animation;
        if (clip == null || clip.isBlank()) clip = entry.name;
        if (clip == null || clip.isBlank()) clip = entry.var_1;
        return (entry.type == null ? "null" : entry.type) + "->" + (clip == null || clip.isBlank() ? "null" : clip)
            + "@" + (entry.mix_pack_option == null ? "null" : entry.mix_pack_option);
    }

    private static ItemStack stackForItemId(Identifier itemId) {
        if (itemId == null) return null;
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        return safeStack(item);
    }

    private static MixSlotPayload baselineSpecificPayloadForItem(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        // Looks up the exact id key first and then any qualified key such as "minecraft:bow#1"
        // that targets the item; the result is stamped with punchy_default.
        if (itemId == null || BASELINE_STATE == null || BASELINE_STATE.itemSpecific == null || BASELINE_STATE.itemSpecific.isEmpty()) return null;
        SpecificEntry entry = BASELINE_STATE.itemSpecific.get(itemId.toString());
        if (entry == null) {
            for (Map.Entry<String, SpecificEntry> candidate : BASELINE_STATE.itemSpecific.entrySet()) {
                if (candidate == null || candidate.getKey() == null || candidate.getValue() == null) continue;
                if (specificKeyTargetsItem(candidate.getKey(), itemId)) {
                    entry = candidate.getValue();
                    break;
                }
            }
        }
        if (entry == null) return null;
        VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
        if (kind == null) kind = fallbackKind != null ? fallbackKind : resolveKindForItem(itemId);
        return payloadFromSpecific(entry, kind, "punchy_default");
    }

    private static void applySpecificPayload(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind, MixSlotPayload payload) {
        // Always clears the item's overrides first, so a null payload leaves the item with no
        // specific tuning.
        if (itemId == null) return;
        clearSpecificMixState(itemId);
        if (payload == null) return;
        SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
        if (entry == null) return;
        if ((entry.kind == null || entry.kind.isBlank()) && fallbackKind != null) {
            entry.kind = fallbackKind.name();
        }
        // Routed through applyData with a temporary Data, which also ends with
        // ToolTuning.refreshAll.
        Data temp = new Data();
        temp.itemSpecific.put(itemId.toString(), entry);
        applyData(temp);
    }

    private static MixSlotPayload baselinePayloadForSlot(MixSlotDef slot) {
        // Kind slots read the baseline group or empty-hand entry; specific slots read the baseline
        // specific entry, exact key first and then any qualified key.
        if (slot == null || BASELINE_STATE == null) return null;
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND && BASELINE_STATE.emptyHand != null) {
                return payloadFromEmptyHand(BASELINE_STATE.emptyHand, VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND, "punchy_default");
            }
            if (BASELINE_STATE.item == null || slot.kind == null) return null;
            GroupEntry entry = BASELINE_STATE.item.get(slot.kind.name());
            if (entry == null) return null;
            return payloadFromGroup(entry, slot.kind, "punchy_default");
        }
        if (slot.type == MixSlotType.SPECIFIC && slot.itemId != null && BASELINE_STATE.itemSpecific != null) {
            SpecificEntry entry = BASELINE_STATE.itemSpecific.get(slot.itemId.toString());
            if (entry == null) {
                for (Map.Entry<String, SpecificEntry> base : BASELINE_STATE.itemSpecific.entrySet()) {
                    if (base == null || base.getKey() == null || base.getValue() == null) continue;
                    if (specificKeyTargetsItem(base.getKey(), slot.itemId)) {
                        entry = base.getValue();
                        break;
                    }
                }
            }
            if (entry == null) return null;
            VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
            if (kind == null) kind = slot.kind != null ? slot.kind : resolveKindForItem(slot.itemId);
            return payloadFromSpecific(entry, kind, "punchy_default");
        }
        return null;
    }

    private static void applyMixSlotPayload(MixSlotDef slot, MixSlotPayload payload) {
        // Resets the kind or clears the item first, so applying a null payload removes mix state
        // instead of leaving the previous option in place.
        if (slot == null) return;
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == null) return;
            resetKindMixState(slot.kind);
            if (payload == null) return;
            Data temp = new Data();
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND) {
                if (payload.emptyHandEntry == null) return;
                temp.emptyHand = copyEmptyHandEntry(payload.emptyHandEntry);
            } else {
                if (payload.groupEntry == null) return;
                temp.item.put(slot.kind.name(), copyGroupEntry(payload.groupEntry));
            }
            applyData(temp);
            return;
        }

        if (slot.type == MixSlotType.SPECIFIC) {
            if (slot.itemId == null) return;
            clearSpecificMixState(slot.itemId);
            if (payload == null) return;
            SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
            if (entry == null) return;
            if ((entry.kind == null || entry.kind.isBlank()) && slot.kind != null) {
                entry.kind = slot.kind.name();
            }
            Data temp = new Data();
            temp.itemSpecific.put(slot.itemId.toString(), entry);
            applyData(temp);
        }
    }

    private static void clearSpecificMixState(Identifier itemId) {
        if (itemId == null) return;
        punchy.client.render.ToolTuning.clearSpecificOverride(itemId);
        punchy.client.renderer.layer.ArmToolTuning.clearSpecificOverride(itemId);
    }

    private static void resetKindMixState(VanillaFirstPersonItemLayer.ToolKind kind) {
        // Clears group animations and sets both sides back to the global snapshot, marking them
        // attached; arm sides do the same when an arm kind has the same name.
        if (kind == null) return;

        // Clear runtime custom animations.
        ToolTuning.setGroupAnimation(kind, null);
        ToolTuning.setGroupItemAnimation(kind, null);

        // Reset both sides to the global snapshot.
        ToolTuning.apply(kind, false, ToolTuning.snapshotGlobal(false));
        ToolTuning.markKindAttached(kind, false);
        ToolTuning.apply(kind, true, ToolTuning.snapshotGlobal(true));
        ToolTuning.markKindAttached(kind, true);

        PlayerArmModelLayer.ToolKind armKind = null;
        try {
            armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
        } catch (IllegalArgumentException ignored) {}
        if (armKind == null) return;
        ArmToolTuning.apply(armKind, false, ArmToolTuning.snapshotGlobal(false));
        ArmToolTuning.markKindAttached(armKind, false);
        ArmToolTuning.apply(armKind, true, ArmToolTuning.snapshotGlobal(true));
        ArmToolTuning.markKindAttached(armKind, true);
    }

    private static void collectCompatProfiles(ResourceManager resourceManager, String searchPath, String namespace, String prefix, Set<String> out) {
        // Adds lower-cased profile names relative to the prefix, for example "compat/Foo.json"
        // gives "foo".
        Map<Identifier, Resource> map = resourceManager.listResources(searchPath, loc ->
            loc.getNamespace().equals(namespace) && loc.getPath().startsWith(prefix) && loc.getPath().endsWith(".json")
        );
        for (Identifier loc : map.keySet()) {
            String path = loc.getPath();
            String p = path.substring(prefix.length());
            if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);
            if (!p.isBlank()) out.add(p.toLowerCase(Locale.ROOT));
        }
    }

    private static SideSet resolveGlobalArm(Data data) {
        if (data == null) return null;
        return data.globalArm;
    }

    private static SideSet resolveGlobalItem(Data data) {
        if (data == null) return null;
        return data.globalItem;
    }

    private static Data loadCompatProfile(ResourceManager resourceManager, String profile) {
        // Merges punchy, then minecraft, then the config-folder file, each later layer overriding
        // fields set before it.
        String p = profile;
        if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);

        Data out = null;

        if (resourceManager != null) {
            Data rpPunchy = loadCompatProfileFromResource(resourceManager, "punchy", "compat/" + p + ".json", p);
            out = mergeData(out, rpPunchy);

            Data rpMinecraft = loadCompatProfileFromResource(resourceManager, "minecraft", "punchy/compat/" + p + ".json", p);
            out = mergeData(out, rpMinecraft);
        }

        // Optional config directory override.
        Path dir = getCompatDirectory();
        try {
            Files.createDirectories(dir);
        } catch (Exception ignored) {}

        Path file = dir.resolve(p + ".json");
        if (Files.exists(file)) {
            try (FileReader r = new FileReader(file.toFile())) {
                Data local = GSON.fromJson(r, Data.class);
                out = mergeData(out, local);
            } catch (Exception ignored) {}
        }

        return finalizeCompatData(p, out);
    }

    private static Data loadCompatProfileFromResource(ResourceManager resourceManager, String namespace, String relPath, String logName) {
        // Merges the stack from its first element up, so the last element wins; a missing stack
        // falls back to a single resource, and errors give null.
        Identifier id = Identifier.fromNamespaceAndPath(namespace, relPath);
        try {
            List<Resource> stack = tryGetResourceStack(resourceManager, id);
            if ((stack == null || stack.isEmpty()) && resourceManager != null) {
                String listPrefix = relPath.contains("/") ? relPath.substring(0, relPath.lastIndexOf('/')) : relPath;
                Map<Identifier, List<Resource>> discovered = tryListResourceStacks(resourceManager, listPrefix);
                if (discovered != null && !discovered.isEmpty()) {
                    stack = discovered.get(id);
                }
            }
            if (stack != null && !stack.isEmpty()) {
                Data out = null;
                // Merge the stack from the bottom pack (index 0) up, so the top pack wins.
                for (int i = 0; i < stack.size(); i++) {
                    Resource resource = stack.get(i);
                    Data layer = readCompatResource(resource);
                    out = mergeData(out, layer);
                }
                return finalizeCompatData(logName, out);
            }

            Optional<Resource> resourceOpt = resourceManager.getResource(id);
            if (resourceOpt.isEmpty()) return null;
            return finalizeCompatData(logName, readCompatResource(resourceOpt.get()));
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Resource> tryGetResourceStack(ResourceManager resourceManager, Identifier id) {
        // Looked up by reflection, so a manager without getResourceStack yields null and callers
        // fall back to a single resource.
        if (resourceManager == null || id == null) return null;
        try {
            Method m = resourceManager.getClass().getMethod("getResourceStack", Identifier.class);
            Object out = m.invoke(resourceManager, id);
            if (!(out instanceof List<?> raw)) return null;
            List<Resource> result = new ArrayList<>();
            for (Object entry : raw) {
                if (entry instanceof Resource resource) {
                    result.add(resource);
                }
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Map<Identifier, List<Resource>> tryListResourceStacks(ResourceManager resourceManager, String path) {
        // The predicate accepts every id under the path; the result keeps only non-empty stacks of
        // Resource objects, or null when there are none.
        if (resourceManager == null || path == null || path.isBlank()) return null;
        try {
            Method m = resourceManager.getClass().getMethod("listResourceStacks", String.class, Predicate.class);
            Object out = m.invoke(resourceManager, path, (Predicate<Identifier>) ignored -> true);
            if (!(out instanceof Map<?, ?> raw) || raw.isEmpty()) return null;
            Map<Identifier, List<Resource>> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                if (!(entry.getKey() instanceof Identifier key)) continue;
                if (!(entry.getValue() instanceof List<?> values) || values.isEmpty()) continue;
                List<Resource> stack = new ArrayList<>();
                for (Object value : values) {
                    if (value instanceof Resource resource) {
                        stack.add(resource);
                    }
                }
                if (!stack.isEmpty()) {
                    result.put(key, stack);
                }
            }
            return result.isEmpty() ? null : result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data readCompatResource(Resource resource) {
        // Read as UTF-8; any error gives null, and a file holding JSON null also parses to null.
        if (resource == null) return null;
        try (InputStream is = resource.open(); InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            Data parsed = GSON.fromJson(r, Data.class);
            mixpacksInfo("[mixpacks] resource-read sourcePack={} data={}", resource.sourcePackId(), summarizeCompatData(parsed));
            return parsed;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data copyData(Data in) {
        // A JSON round-trip deep copy; transient mix_pack_option values are lost.
        if (in == null) return null;
        return GSON.fromJson(GSON.toJsonTree(in), Data.class);
    }

    private static GroupEntry copyGroupEntry(GroupEntry in) {
        // Round-trips through JSON and then puts the transient option stamps back by list
        // position.
        if (in == null) return null;
        GroupEntry out = GSON.fromJson(GSON.toJsonTree(in), GroupEntry.class);
        restoreCustomAnimationMixPackOptions(in.customAnimation, out.customAnimation);
        restoreCustomAnimationMixPackOptions(in.customItemAnimations, out.customItemAnimations);
        return out;
    }

    private static EmptyHandEntry copyEmptyHandEntry(EmptyHandEntry in) {
        if (in == null) return null;
        EmptyHandEntry out = GSON.fromJson(GSON.toJsonTree(in), EmptyHandEntry.class);
        restoreCustomAnimationMixPackOptions(in.customAnimation, out.customAnimation);
        restoreCustomAnimationMixPackOptions(in.customItemAnimations, out.customItemAnimations);
        return out;
    }

    private static SpecificEntry copySpecificEntry(SpecificEntry in) {
        if (in == null) return null;
        SpecificEntry out = GSON.fromJson(GSON.toJsonTree(in), SpecificEntry.class);
        restoreCustomAnimationMixPackOptions(in.customAnimation, out.customAnimation);
        restoreCustomAnimationMixPackOptions(in.customItemAnimations, out.customItemAnimations);
        return out;
    }

    private static void restoreCustomAnimationMixPackOptions(List<CustomAnimationEntry> source, List<CustomAnimationEntry> copy) {
        // Matches entries by index up to the shorter list, so the copy must keep the source's
        // order and length.
        if (source == null || copy == null || source.isEmpty() || copy.isEmpty()) return;
        int n = Math.min(source.size(), copy.size());
        for (int i = 0; i < n; i++) {
            CustomAnimationEntry sourceEntry = source.get(i);
            CustomAnimationEntry copyEntry = copy.get(i);
            if (sourceEntry == null || copyEntry == null) continue;
            copyEntry.mix_pack_option = sourceEntry.mix_pack_option;
        }
    }

    private static Data mergeDataPreferBase(Data base, Data overlay) {
        // Base wins: the overlay only fills fields the base leaves empty. base is changed in place
        // and overlay objects are shared into it, so callers pass copies.
        if (overlay == null) return base;
        if (base == null) return overlay;

        base.globalItem = mergeSideSetPreferBase(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSetPreferBase(base.globalArm, overlay.globalArm);
        if ((base.default_animations == null || base.default_animations.isEmpty()) && overlay.default_animations != null && !overlay.default_animations.isEmpty()) {
            base.default_animations = overlay.default_animations;
        }
        base.emptyHand = mergeEmptyHandPreferBase(base.emptyHand, overlay.emptyHand);

        base.item = mergeGroupEntryMapPreferBase(base.item, overlay.item);
        base.armMesh = mergeSideSetMapPreferBase(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMapPreferBase(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMapPreferBase(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMapPreferBase(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMapPreferBase(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMapPreferBase(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMapPreferBase(base, base.itemSpecific, overlay.itemSpecific);
        base.customGroups = mergeCustomGroupsPreferBase(base.customGroups, overlay.customGroups);
        return base;
    }

    private static SideSet mergeSideSetPreferBase(SideSet base, SideSet overlay) {
        // Per side: a base pose is kept whole and the overlay pose is used only when base has
        // none.
        if (overlay == null || (overlay.right == null && overlay.left == null)) return base;
        if (base == null) base = new SideSet();
        if (base.right == null && overlay.right != null) base.right = overlay.right;
        if (base.left == null && overlay.left != null) base.left = overlay.left;
        return base;
    }

    private static EmptyHandEntry mergeEmptyHandPreferBase(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) return base;
        if (base == null) base = new EmptyHandEntry();

        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SideSet> mergeSideSetMapPreferBase(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        // Per key the SideSets are merged side by side, with base sides kept.
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SideSet> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            SideSet cur = base.get(e.getKey());
            if (cur == null) {
                base.put(e.getKey(), e.getValue());
            } else {
                base.put(e.getKey(), mergeSideSetPreferBase(cur, e.getValue()));
            }
        }
        return base;
    }

    private static Map<String, Pose> mergePoseMapPreferBase(Map<String, Pose> base, Map<String, Pose> overlay) {
        // putIfAbsent keeps the base pose for keys both maps share.
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, Pose> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            base.putIfAbsent(e.getKey(), e.getValue());
        }
        return base;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMapPreferBase(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, GroupEntry> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            GroupEntry merged = mergeGroupEntryPreferBase(base.get(e.getKey()), e.getValue());
            base.put(e.getKey(), merged);
        }
        return base;
    }

    private static GroupEntry mergeGroupEntryPreferBase(GroupEntry base, GroupEntry overlay) {
        // The overlay's flat right/left poses are folded into its transforms first, which changes
        // overlay.
        if (overlay == null) return base;
        if (base == null) return overlay;
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }

        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;

        if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SpecificEntry> mergeSpecificMapPreferBase(Data baseData, Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        // For each item, overlay transforms are blocked when base data already sets transforms for
        // the item through a specific or a matching group entry; arm transforms are handled the
        // same way.
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> e : overlay.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) continue;
            Identifier itemId = resolveSpecificItemId(e.getKey());
            boolean protectTransforms = hasHigherPriorityTransformsForItem(baseData, itemId);
            boolean protectArmTransforms = hasHigherPriorityArmTransformsForItem(baseData, itemId);
            SpecificEntry merged = mergeSpecificEntryPreferBase(base.get(e.getKey()), e.getValue(), protectTransforms, protectArmTransforms);
            base.put(e.getKey(), merged);
        }
        return base;
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay) {
        return mergeSpecificEntryPreferBase(base, overlay, false, false);
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(
            SpecificEntry base,
            SpecificEntry overlay,
            boolean protectTransforms,
            boolean protectArmTransforms
    ) {
        if (overlay == null) return base;
        if (base == null) {
            if (!protectTransforms && !protectArmTransforms) return overlay;
            SpecificEntry out = copySpecificEntry(overlay);
            if (protectTransforms) out.transforms = null;
            if (protectArmTransforms) out.armTransforms = null;
            return out;
        }
        // When both transform kinds are protected, base is returned unchanged, metadata included.
        if (protectTransforms && protectArmTransforms) return base;

        if (base.kind == null) base.kind = overlay.kind;
        if (base.armKind == null) base.armKind = overlay.armKind;
        if (base.renamed == null) base.renamed = overlay.renamed;
        if (base.model == null) base.model = overlay.model;
        if (base.customModelData == null) base.customModelData = overlay.customModelData;

        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;

        if ((base.animation == null || base.animation.isEmpty()) && overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        if ((base.customAnimation == null || base.customAnimation.isEmpty()) && overlay.customAnimation != null && !overlay.customAnimation.isEmpty()) {
            base.customAnimation = overlay.customAnimation;
        }
        if ((base.customItemAnimations == null || base.customItemAnimations.isEmpty()) && overlay.customItemAnimations != null && !overlay.customItemAnimations.isEmpty()) {
            base.customItemAnimations = overlay.customItemAnimations;
        }
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }

        if (!protectTransforms) {
            base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        }
        if (!protectArmTransforms) {
            base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        }
        return base;
    }

    private static boolean hasHigherPriorityTransformsForItem(Data data, Identifier itemId) {
        // A base specific with any side set counts, and so does the first group entry that matches
        // the item.
        if (data == null || itemId == null) {
            return false;
        }
        SpecificEntry specific = data.itemSpecific == null ? null : data.itemSpecific.get(itemId.toString());
        if (specific != null && hasSideSetData(specific.transforms)) {
            return true;
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.transforms);
    }

    private static boolean hasHigherPriorityArmTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) {
            return false;
        }
        SpecificEntry specific = data.itemSpecific == null ? null : data.itemSpecific.get(itemId.toString());
        if (specific != null && hasSideSetData(specific.armTransforms)) {
            return true;
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.armTransforms);
    }

    private static GroupEntry resolveHighestPriorityGroupEntryForItem(Data data, Identifier itemId) {
        // Returns the first matching entry in the map's iteration order.
        if (data == null || itemId == null || data.item == null || data.item.isEmpty()) {
            return null;
        }
        String itemKey = itemId.toString();
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (groupEntryMatchesItem(data, entry.getKey(), itemKey, itemId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean groupEntryMatchesItem(Data data, String groupKey, String itemKey, Identifier itemId) {
        // A key matches through a custom group listed in this data, or as a ToolKind name equal to
        // the item's kind resolved without overrides.
        if (groupKey == null || itemKey == null || itemId == null) {
            return false;
        }
        List<String> customGroupItems = resolveCustomGroupItems(data == null ? null : data.customGroups, groupKey);
        if (customGroupItems != null && customGroupItems.contains(itemKey)) {
            return true;
        }
        try {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(groupKey);
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
            if (item == Items.AIR) {
                return false;
            }
            ItemStack stack = safeStack(item);
            VanillaFirstPersonItemLayer.ToolKind resolvedKind = stack != null
                ? ToolKindResolver.resolveItemKindWithoutOverrides(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT)
                : VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
            return resolvedKind == kind;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static List<String> resolveCustomGroupItems(List<CustomGroupDefinition> customGroups, String name) {
        // Case-insensitive name match against the data's own group list, not the global registry.
        if (customGroups == null || customGroups.isEmpty() || name == null) {
            return null;
        }
        for (CustomGroupDefinition entry : customGroups) {
            if (entry == null || entry.name == null || entry.items == null) {
                continue;
            }
            if (entry.name.equalsIgnoreCase(name)) {
                return entry.items;
            }
        }
        return null;
    }

    private static boolean hasSideSetData(SideSet set) {
        return set != null && (set.right != null || set.left != null);
    }

    private static List<CustomGroupDefinition> mergeCustomGroupsPreferBase(List<CustomGroupDefinition> base, List<CustomGroupDefinition> overlay) {
        // Names are deduplicated case-insensitively with the first one kept; unnamed groups are
        // always appended.
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        List<CustomGroupDefinition> merged = base;
        if (merged == null) {
            merged = new ArrayList<>();
        }
        Set<String> knownNames = new HashSet<>();
        for (CustomGroupDefinition entry : merged) {
            if (entry != null && entry.name != null && !entry.name.isBlank()) {
                knownNames.add(entry.name.toLowerCase(Locale.ROOT));
            }
        }
        for (CustomGroupDefinition entry : overlay) {
            if (entry == null) {
                continue;
            }
            if (entry.name != null && !entry.name.isBlank()) {
                String key = entry.name.toLowerCase(Locale.ROOT);
                if (knownNames.add(key)) {
                    merged.add(entry);
                }
            } else {
                merged.add(entry);
            }
        }
        return merged;
    }

    private static Data mergeData(Data base, Data overlay) {
        // Overlay wins field by field; base is changed in place and returned, and a null base
        // returns overlay itself.
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        base.globalItem = mergeSideSet(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSet(base.globalArm, overlay.globalArm);
        base.default_animations = mergeCustomAnimationEntryLists(base.default_animations, overlay.default_animations);
        base.emptyHand = mergeEmptyHand(base.emptyHand, overlay.emptyHand);
        base.item = mergeGroupEntryMap(base.item, overlay.item);
        base.armMesh = mergeSideSetMap(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMap(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMap(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMap(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMap(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMap(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMap(base.itemSpecific, overlay.itemSpecific);
        // Groups are appended without deduplication; later registration uses put, so the last list
        // for a name wins.
        if (overlay.customGroups != null && !overlay.customGroups.isEmpty()) {
            if (base.customGroups == null) {
                base.customGroups = new ArrayList<>();
            }
            base.customGroups.addAll(overlay.customGroups);
        }
        return base;
    }

    private static SideSet mergeSideSet(SideSet base, SideSet overlay) {
        // Each overlay side replaces the whole base pose for that side; an overlay with no sides
        // changes nothing.
        if (overlay == null) {
            return base;
        }
        if (overlay.right == null && overlay.left == null) {
            return base;
        }
        SideSet result = base == null ? new SideSet() : base;
        if (overlay.right != null) {
            result.right = overlay.right;
        }
        if (overlay.left != null) {
            result.left = overlay.left;
        }
        return result;
    }

    private static EmptyHandEntry mergeEmptyHand(EmptyHandEntry base, EmptyHandEntry overlay) {
        // Overlay values win where set; animation lists merge by type, and betterCombat is
        // replaced only by a non-empty list.
        if (overlay == null) {
            return base;
        }
        EmptyHandEntry result = base == null ? new EmptyHandEntry() : base;
        result.transforms = mergeSideSet(result.transforms, overlay.transforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            result.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            result.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            result.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            result.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            result.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            result.keepArmTuningR = overlay.keepArmTuningR;
        }
        result.armTransforms = mergeSideSet(result.armTransforms, overlay.armTransforms);
        result.customAnimation = mergeCustomAnimationEntryLists(result.customAnimation, overlay.customAnimation);
        result.customItemAnimations = mergeCustomAnimationEntryLists(result.customItemAnimations, overlay.customItemAnimations);
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            result.betterCombat = overlay.betterCombat;
        }
        return result;
    }

    private static Map<String, SideSet> mergeSideSetMap(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        // Replaces the whole SideSet per key, unlike mergeSideSet which works side by side.
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, SideSet> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static Map<String, Pose> mergePoseMap(Map<String, Pose> base, Map<String, Pose> overlay) {
        // Overlay poses replace base poses per key; null keys and null poses are skipped.
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, Pose> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMap(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        // Entries present in both maps are merged with mergeGroupEntry; new keys take the overlay
        // entry itself.
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, GroupEntry> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            GroupEntry merged = mergeGroupEntry(result.get(entry.getKey()), entry.getValue());
            result.put(entry.getKey(), merged);
        }
        return result;
    }

    private static GroupEntry mergeGroupEntry(GroupEntry base, GroupEntry overlay) {
        // The overlay's flat poses are folded into its transforms before the side-by-side merge;
        // set values win, and animations merge by type.
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        base.customAnimation = mergeCustomAnimationEntryLists(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryLists(base.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if (overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if (overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SpecificEntry> mergeSpecificMap(Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        // Per key, an existing entry is merged with mergeSpecificEntry; otherwise the overlay
        // entry is used directly.
        if (overlay == null || overlay.isEmpty()) {
            return base;
        }
        Map<String, SpecificEntry> result = base == null ? new HashMap<>() : base;
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            SpecificEntry merged = mergeSpecificEntry(result.get(entry.getKey()), entry.getValue());
            result.put(entry.getKey(), merged);
        }
        return result;
    }

    private static SpecificEntry mergeSpecificEntry(SpecificEntry base, SpecificEntry overlay) {
        // Every set overlay field replaces the base; animation lists merge by type, and the
        // animation reference list is replaced only by a non-empty one.
        if (overlay == null) {
            return base;
        }
        if (base == null) {
            return overlay;
        }
        if (overlay.kind != null) {
            base.kind = overlay.kind;
        }
        if (overlay.armKind != null) {
            base.armKind = overlay.armKind;
        }
        if (overlay.renamed != null) {
            base.renamed = overlay.renamed;
        }
        if (overlay.model != null) {
            base.model = overlay.model;
        }
        if (overlay.customModelData != null) {
            base.customModelData = overlay.customModelData;
        }
        if (overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (overlay.disableSprintLateralTilt != null) {
            base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        }
        if (overlay.keepArmTuning != null) {
            base.keepArmTuning = overlay.keepArmTuning;
        }
        if (overlay.keepTriggerArmTuning != null) {
            base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        }
        if (overlay.keepArmTuningL != null) {
            base.keepArmTuningL = overlay.keepArmTuningL;
        }
        if (overlay.keepArmTuningR != null) {
            base.keepArmTuningR = overlay.keepArmTuningR;
        }
        if (overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        base.customAnimation = mergeCustomAnimationEntryLists(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryLists(base.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if (overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if (overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        base.transforms = mergeSideSet(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSet(base.armTransforms, overlay.armTransforms);
        return base;
    }

    private static Identifier resolveSpecificItemId(String rawKey) {
        // Tries the whole trimmed key first; otherwise cuts at the earliest '#', '|' or '@' after
        // position 0, so "minecraft:bow#1" gives minecraft:bow, while a key starting with one of
        // them gives null.
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }
        String trimmed = rawKey.trim();
        Identifier direct = Identifier.tryParse(trimmed);
        if (direct != null) {
            return direct;
        }
        // Keys may carry a qualifier after '#', '|' or '@'; cut at the earliest one.
        int cut = -1;
        int hash = trimmed.indexOf('#');
        int pipe = trimmed.indexOf('|');
        int at = trimmed.indexOf('@');
        if (hash > 0) {
            cut = hash;
        }
        if (pipe > 0 && (cut < 0 || pipe < cut)) {
            cut = pipe;
        }
        if (at > 0 && (cut < 0 || at < cut)) {
            cut = at;
        }
        if (cut <= 0) {
            return null;
        }
        return Identifier.tryParse(trimmed.substring(0, cut).trim());
    }

    private static boolean specificKeyTargetsItem(String rawKey, Identifier itemId) {
        // True when the key, after qualifier stripping, names the same item id.
        if (itemId == null) {
            return false;
        }
        Identifier parsed = resolveSpecificItemId(rawKey);
        return parsed != null && parsed.equals(itemId);
    }

    private static Data finalizeCompatData(String profile, Data data) {
        // Returns data as given; the profile name is not consulted.
        return data;
    }

    private static Path getCompatDirectory() {
        // Compat overrides live under config/minecraft/punchy/compat.
        return getConfigDirectory().resolve("minecraft/punchy/compat");
    }

    private static void resetAllTunings() {
        // Resets the tool, arm and mesh stores and both hands of each proxy kind, so a reload
        // starts from the built-in state.
        ToolTuning.resetDefaults();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.reset(kind);
        }
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.reset(kind);
        }
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.reset(kind, false);
            EnchantParticleProxyTuning.reset(kind, true);
        }
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.reset(kind, false);
            PaddleProxyTuning.reset(kind, true);
        }
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.reset(kind, false);
            FishingLineProxyTuning.reset(kind, true);
        }
    }

    private static Path getConfigDirectory() {
        // Uses the game directory's config folder, or a relative "config" folder when there is no
        // client.
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            return client.gameDirectory.toPath().resolve("config");
        }
        return Path.of("config");
    }

    private static void installBundledCompatProfiles() {
        // Copies each bundled profile into the config compat directory.
        for (String profile : BUNDLED_COMPAT_PROFILES) {
            copyBundledCompatProfile(profile);
        }
    }

    private static void copyBundledCompatProfile(String profile) {
        // REPLACE_EXISTING overwrites the config copy on every call; a missing bundled file or a
        // copy error leaves the directory as it was.
        try (InputStream stream = openBundledCompatStream(profile)) {
            if (stream == null) {
                return;
            }
            Path compatDir = getCompatDirectory();
            Files.createDirectories(compatDir);
            Path target = compatDir.resolve(profile + ".json");
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    private static InputStream openBundledCompatStream(String profile) {
        // The resource manager is tried first, so a resource pack can supply this file; the
        // classpath copy is the fallback.
        Identifier id = Identifier.fromNamespaceAndPath("punchy", "compat/" + profile + ".json");
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            try {
                Optional<Resource> resource = client.getResourceManager().getResource(id);
                if (resource.isPresent()) {
                    return resource.get().open();
                }
            } catch (Exception ignored) {
            }
        }
        return PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/compat/" + profile + ".json");
    }

}
