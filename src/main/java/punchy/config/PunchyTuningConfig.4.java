package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.render.ToolTuning.PhysicsMode;
import punchy.client.render.ToolTuning.PhysicsSettings;
import punchy.client.render.ToolTuning.Profile;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/**
 * Turns the parsed JSON config into runtime tuning. applyData writes into ToolTuning,
 * ArmToolTuning and ArmMeshTuning in a fixed order, so a later section can overwrite an earlier
 * one.
 */
public final class PunchyTuningConfig {

    /**
     * Right/left pair of optional poses.
     */
    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    /**
     * Top-level JSON shape. `armMesh` carries the global arm-mesh tuning
     * under the "global" key.
     */
    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations") public List<CustomAnimationEntry> default_animations;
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
        @SerializedName(value = "customGroups", alternate = "custom_groups") public List<CustomGroupDefinition> customGroups;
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

    /**
     * Registry of custom groups - maps group key -> item ID list.
     * Items in custom groups share the same tuning profile.
     */
    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    /**
     * Null data is a no-op. Order of application: custom groups, global item, default animations,
     * per-kind groups, emptyHand, global arm, arm mesh, proxies, item specifics, then a single
     * ToolTuning.refreshAll().
     */
    private static void applyData(Data data) {
        if (data == null) return;

        // Both the custom-group pass and the per-kind pass read data.item, so a missing map is
        // replaced with an empty one rather than null-checked twice.
        if (data.item == null) data.item = new HashMap<>();

        // Apply custom groups first, before normal tool tuning.
        for (Map.Entry<String, GroupEntry> ge : data.item.entrySet()) {
            String groupKey = ge.getKey();
            GroupEntry config = ge.getValue();
            if (config == null) continue;

            // data.item mixes two kinds of key. Only keys registered in REGISTRY_CUSTOM_GROUPS are
            // treated as custom groups here; other keys such as ToolKind names are skipped and
            // handled by the per-kind pass below.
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
                // Unparseable IDs and IDs not in the item registry (lookup falls back to AIR) are
                // skipped silently; the other members of the group are still applied.
                Identifier id = Identifier.tryParse(memberId);
                if (id == null) continue;
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
                if (item == Items.AIR) continue;

                ItemStack dummy = safeStack(item);
                // Kind is resolved from the item itself, ignoring overrides. If no stack can be
                // built, it falls back to INGREDIENT.
                ToolKind kind = dummy != null ? ToolKindResolver.resolveItemKindWithoutOverrides(dummy, ToolKind.INGREDIENT) : ToolKind.INGREDIENT;

                // Deserialize per-item profiles from the custom group definition.
                Pose rightPose = (config.transforms != null && config.transforms.right != null) ? config.transforms.right : null;
                Pose leftPose = (config.transforms != null && config.transforms.left != null) ? config.transforms.left : null;
                // Each member gets its own profile from toTool(), so setting physics on one
                // member's profile is not meant to affect another member.
                Profile customRightProfile = rightPose != null ? rightPose.toTool() : null;
                Profile customLeftProfile = leftPose != null ? leftPose.toTool() : null;

                // Parse physics settings and store them in the profiles before
                // handing them to applySpecific.
                PhysicsEntry physicsConfig = resolvePhysicsEntry(config.physics);
                PhysicsMode physicsMode = resolvePhysicsMode(physicsConfig);
                PhysicsSettings physicsSettings = resolvePhysicsSettings(physicsConfig);
                // Physics settings are only written when a physics mode resolved. A settings block
                // without a usable mode is ignored here. Each side gets its own copy() so the
                // profiles do not share one settings object.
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
                    // Sides with no configured pose get physics through the profile stored by
                    // applySpecific. That is why this block must run after applySpecific and not
                    // before.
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
                    // When no arm kind can be resolved from the item, it falls back to AXE.
                    PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(dummy, PlayerArmModelLayer.ToolKind.AXE);
                    ArmToolTuning.Profile customArmRight = null;
                    ArmToolTuning.Profile customArmLeft = null;
                    if (config.armTransforms.right != null) {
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
        if (resolvedGlobalItem != null) {
            if (resolvedGlobalItem.right != null)  ToolTuning.applyGlobal(false, resolvedGlobalItem.right.toTool());
            if (resolvedGlobalItem.left  != null)  ToolTuning.applyGlobal(true,  resolvedGlobalItem.left.toTool());
        }

        // Apply default animations.
        if (data.default_animations != null && !data.default_animations.isEmpty()) {
            ToolTuning.setDefaultAnimations(data.default_animations);
        }

        // Apply per-kind group tuning.
        for (ToolKind kind : ToolKind.values()) {
            GroupEntry config = data.item.get(kind.name());
            if (config == null) continue;
            // Convert flat transforms to SideSet if needed
            if (config.transforms == null && (config.right != null || config.left != null)) {
                config.transforms = new SideSet();
                config.transforms.right = config.right;
                config.transforms.left = config.left;
            }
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
            PhysicsEntry physicsConfig = resolvePhysicsEntry(config.physics);
            PhysicsMode groupPhysics = resolvePhysicsMode(physicsConfig);
            PhysicsSettings groupPhysicsSettings = resolvePhysicsSettings(physicsConfig);
            Boolean groupDisableSprintLateralTilt = config.disableSprintLateralTilt;
            Boolean groupKeepMainArmTuning = config.keepTriggerArmTuning;
            // keepArmTuning is the shared default; keepArmTuningR/L give a per-side value through
            // resolveSideKeepArmTuning.
            Boolean groupKeepRight = resolveSideKeepArmTuning(config.keepArmTuning, config.keepArmTuningR);
            Boolean groupKeepLeft = resolveSideKeepArmTuning(config.keepArmTuning, config.keepArmTuningL);

            if (groupPhysics != null) {
                if (gt != null) {
                    // The physics mode is stored back into the pose by name, so the pose's own
                    // value wins. A blank string counts as unset.
                    if (gt.right != null && (gt.right.physics == null || gt.right.physics.isBlank())) {
                        gt.right.physics = groupPhysics.name();
                    }
                    if (gt.left != null && (gt.left.physics == null || gt.left.physics.isBlank())) {
                        gt.left.physics = groupPhysics.name();
                    }
                }
                // With no configured side pose, the existing kind profile is edited in place and
                // then committed. ToolTuning.get may return null, in which case that side is
                // skipped.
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
                    // Keep flags are set per side, so a null value for one side leaves that side
                    // unchanged even when the other is set.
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

            if (groupKeepMainArmTuning != null) {
                if (gt != null) {
                    if (gt.right != null && gt.right.keepTriggerArmTuning == null) {
                        gt.right.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                    if (gt.left != null && gt.left.keepTriggerArmTuning == null) {
                        gt.left.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                }
                if (gt == null || gt.right == null) {
                    Profile rightProfile = ToolTuning.get(kind, false);
                    if (rightProfile != null) {
                        rightProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
                        ToolTuning.commitKind(kind, false);
                    }
                }
                if (gt == null || gt.left == null) {
                    Profile leftProfile = ToolTuning.get(kind, true);
                    if (leftProfile != null) {
                        leftProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
                        ToolTuning.commitKind(kind, true);
                    }
                }
            }

            // Configured sides are rebuilt from the pose. The group values are reapplied only
            // where the pose left them null, so explicit pose values take priority.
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
                    if (groupKeepMainArmTuning != null && gt.right.keepTriggerArmTuning == null) {
                        rightProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
                    }
                    if (groupPhysics != null && (gt.right.physics == null || gt.right.physics.isBlank())) {
                        rightProfile.physicsMode = groupPhysics;
                    }
                    // Settings are attached only when the side ended up with the group's mode. A
                    // side whose own pose picked a different mode keeps its own settings.
                    if (groupPhysicsSettings != null && groupPhysics != null && rightProfile.physicsMode == groupPhysics) {
                        rightProfile.physicsSettings = groupPhysicsSettings.copy();
                    }
                    ToolTuning.apply(kind, false, rightProfile);
                    // After an explicit apply, the kind side is marked detached.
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
                    if (groupKeepMainArmTuning != null && gt.left.keepTriggerArmTuning == null) {
                        leftProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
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
                try { armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name()); } catch (IllegalArgumentException ignored) {}
                if (armKind != null) {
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
        }

        // Apply emptyHand section - tuning for the EMPTY_HAND kind.
        if (data.emptyHand != null) {
            // Apply custom animation to EMPTY_HAND group.
            if (data.emptyHand.customAnimation != null) {
                ToolTuning.applyGroupAnimation(ToolKind.EMPTY_HAND, data.emptyHand.customAnimation);
            }
            if (data.emptyHand.customItemAnimations != null) {
                ToolTuning.applyGroupItemAnimation(ToolKind.EMPTY_HAND, data.emptyHand.customItemAnimations);
            }
            if (data.emptyHand.betterCombat != null) {
                ToolTuning.applyGroupBetterCombat(ToolKind.EMPTY_HAND, data.emptyHand.betterCombat);
            }
            // Apply transform globals for EMPTY_HAND kind
            if (data.emptyHand.transforms != null || data.emptyHand.physics != null) {
                ToolKind kind = ToolKind.EMPTY_HAND;
                SideSet gt = data.emptyHand.transforms;
                PhysicsEntry physicsConfig = resolvePhysicsEntry(data.emptyHand.physics);
                PhysicsMode groupPhysics = resolvePhysicsMode(physicsConfig);
                PhysicsSettings groupPhysicsSettings = resolvePhysicsSettings(physicsConfig);
                Boolean groupDisableSprintLateralTilt = data.emptyHand.disableSprintLateralTilt;
                Boolean groupKeepMainArmTuning = data.emptyHand.keepTriggerArmTuning;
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

                if (groupKeepMainArmTuning != null) {
                    if (gt != null) {
                        if (gt.right != null && gt.right.keepTriggerArmTuning == null) {
                            gt.right.keepTriggerArmTuning = groupKeepMainArmTuning;
                        }
                        if (gt.left != null && gt.left.keepTriggerArmTuning == null) {
                            gt.left.keepTriggerArmTuning = groupKeepMainArmTuning;
                        }
                    }
                    if (gt == null || gt.right == null) {
                        Profile rightProfile = ToolTuning.get(kind, false);
                        if (rightProfile != null) {
                            rightProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
                            ToolTuning.commitKind(kind, false);
                        }
                    }
                    if (gt == null || gt.left == null) {
                        Profile leftProfile = ToolTuning.get(kind, true);
                        if (leftProfile != null) {
                            leftProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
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
                        if (groupKeepMainArmTuning != null && gt.right.keepTriggerArmTuning == null) {
                            rightProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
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
                        if (groupKeepMainArmTuning != null && gt.left.keepTriggerArmTuning == null) {
                            leftProfile.keepTriggerArmTuning = groupKeepMainArmTuning;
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
                SideSet gt = data.emptyHand.armTransforms;
                PlayerArmModelLayer.ToolKind armKind = PlayerArmModelLayer.ToolKind.EMPTY_HAND;
                if (gt.right != null) {
                    ArmToolTuning.apply(armKind, false, deserializeKindArmProfileForRuntime(false, gt.right.toArm()));
                    ArmToolTuning.markKindDetached(armKind, false);
                }
                if (gt.left != null) {
                    ArmToolTuning.apply(armKind, true, deserializeKindArmProfileForRuntime(true, gt.left.toArm()));
                    ArmToolTuning.markKindDetached(armKind, true);
                }
            }
        }

        // Global arm tuning runs after all kind-level arm tuning.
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
            SideSet g = data.armMesh.get("global");
            if (g != null) {
                if (g.right != null) ArmMeshTuning.applyGlobal(false, g.right.toArmMesh());
                if (g.left  != null) ArmMeshTuning.applyGlobal(true,  g.left.toArmMesh());
            }
        }

        if (data.chestProxy != null) applyChestProxy(data.chestProxy);
        if (data.fluidProxy != null) applyFluidProxy(data.fluidProxy);
        if (data.enchantParticleProxy != null) applyEnchantParticleProxy(data.enchantParticleProxy);
        if (data.paddleProxy != null) applyPaddleProxy(data.paddleProxy);
        if (data.fishingLineProxy != null) applyFishingLineProxy(data.fishingLineProxy);

        // Specifics: each entry pins a single item.
        if (data.itemSpecific != null) {
            // Item specifics run last among the tuning sections, so they are applied over groups
            // and globals. Null entries and unresolvable keys are skipped.
            for (Map.Entry<String, SpecificEntry> se : data.itemSpecific.entrySet()) {
                if (se == null || se.getValue() == null) continue;
                Identifier id = resolveSpecificItemId(se.getKey());
                if (id == null) continue;

                ToolKind kindOverride = null;
                if (se.getValue().kind != null) {
                    // An unknown kind name is ignored and the kind is inferred from the item
                    // instead.
                    try { kindOverride = ToolKind.valueOf(se.getValue().kind); } catch (IllegalArgumentException ignored) {}
                }
                // If kind override not set, infer from item
                if (kindOverride == null) {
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
                Boolean specificKeepMain = se.getValue().keepTriggerArmTuning;
                Boolean specificKeepRight = resolveSideKeepArmTuning(se.getValue().keepArmTuning, se.getValue().keepArmTuningR);
                Boolean specificKeepLeft = resolveSideKeepArmTuning(se.getValue().keepArmTuning, se.getValue().keepArmTuningL);
                if (specificDisableSprintLateralTilt != null) {
                    if (t != null) {
                        if (t.right != null && t.right.disableSprintLateralTilt == null && custRight != null) {
                            custRight.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                        }
                        if (t.left != null && t.left.disableSprintLateralTilt == null && custLeft != null) {
                            custLeft.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                        }
                    }

                    // Sides without their own transform are edited through the stored specific
                    // profile. No commit is made here.
                    if ((t == null || t.right == null) && kindOverride != null) {
                        Profile specificRightProfile = ToolTuning.getSpecificProfile(id, kindOverride, false);
                        if (specificRightProfile != null) specificRightProfile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                    }
                    if ((t == null || t.left == null) && kindOverride != null) {
                        Profile specificLeftProfile = ToolTuning.getSpecificProfile(id, kindOverride, true);
                        if (specificLeftProfile != null) specificLeftProfile.disableSprintLateralTilt = specificDisableSprintLateralTilt;
                    }
                }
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
                if (specificKeepMain != null) {
                    if (t != null) {
                        if (t.right != null && t.right.keepTriggerArmTuning == null && custRight != null) {
                            custRight.keepTriggerArmTuning = specificKeepMain;
                        }
                        if (t.left != null && t.left.keepTriggerArmTuning == null && custLeft != null) {
                            custLeft.keepTriggerArmTuning = specificKeepMain;
                        }
                    }
                    if ((t == null || t.right == null) && kindOverride != null) {
                        Profile specificRightProfile = ToolTuning.getSpecificProfile(id, kindOverride, false);
                        if (specificRightProfile != null) specificRightProfile.keepTriggerArmTuning = specificKeepMain;
                    }
                    if ((t == null || t.left == null) && kindOverride != null) {
                        Profile specificLeftProfile = ToolTuning.getSpecificProfile(id, kindOverride, true);
                        if (specificLeftProfile != null) specificLeftProfile.keepTriggerArmTuning = specificKeepMain;
                    }
                }

                // Parse and store physics settings BEFORE calling applySpecific
                PhysicsEntry physicsConfig = resolvePhysicsEntry(se.getValue().physics);
                PhysicsMode physicsMode = resolvePhysicsMode(physicsConfig);
                PhysicsSettings physicsSettings = resolvePhysicsSettings(physicsConfig);
                if (physicsMode != null) {
                    // A per-side physics string suppresses the entry-level mode. Unlike the group
                    // pass, a blank string here still counts as set.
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
                            Profile lockR = ToolTuning.getSpecificProfile(id, kindOverride, false);
                            if (lockR != null) {
                                lockR.physicsMode = physicsMode;
                                if (physicsSettings != null) lockR.physicsSettings = physicsSettings.copy();
                            }
                        }
                        if (t == null || t.left == null) {
                            Profile lockL = ToolTuning.getSpecificProfile(id, kindOverride, true);
                            if (lockL != null) {
                                lockL.physicsMode = physicsMode;
                                if (physicsSettings != null) lockL.physicsSettings = physicsSettings.copy();
                            }
                        }
                    }
                }
                // Settings follow the same rule as in the group pass: they are copied only onto
                // sides whose mode equals the entry-level mode.
                if (physicsSettings != null && physicsMode != null) {
                    // Also set physicsSettings on the profiles themselves
                    if (custRight != null && custRight.physicsMode == physicsMode) {
                        custRight.physicsSettings = physicsSettings.copy();
                    }
                    if (custLeft != null && custLeft.physicsMode == physicsMode) {
                        custLeft.physicsSettings = physicsSettings.copy();
                    }
                }

                // Items with no resolvable kind get no tool tuning from this entry.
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
                    PlayerArmModelLayer.ToolKind armKind = null;
                    if (se.getValue().armKind != null) {
                        try { armKind = PlayerArmModelLayer.ToolKind.valueOf(se.getValue().armKind); } catch (IllegalArgumentException ignored) {}
                    }
                    // The arm kind is chosen from armKind first, then kind. A kind name with no
                    // arm counterpart falls back to AXE, and so does an entry that sets neither.
                    if (armKind == null && se.getValue().kind != null) {
                        try { armKind = PlayerArmModelLayer.ToolKind.valueOf(se.getValue().kind); } catch (IllegalArgumentException ignored) { armKind = PlayerArmModelLayer.ToolKind.AXE; }
                    }
                    if (armKind == null) armKind = PlayerArmModelLayer.ToolKind.AXE;
                    ArmToolTuning.Profile armCustRight = at.right != null ? deserializeSpecificArmProfileFromSource(armKind, false, at.right.toArm()) : null;
                    ArmToolTuning.Profile armCustLeft  = at.left  != null ? deserializeSpecificArmProfileFromSource(armKind, true,  at.left.toArm())  : null;
                    ArmToolTuning.applySpecific(id, armKind, armCustRight, armCustLeft);
                }
            }
        }

        // Refresh all tool tuning from the newly applied profiles.
        ToolTuning.refreshAll();
    }

}
