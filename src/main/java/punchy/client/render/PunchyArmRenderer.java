package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.MovementStateMachine;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.config.PunchyConfig;

/**
 * The first-person frame pass. It draws nothing itself: it changes the pose stack and the arm
 * parts the game's hand renderer is about to use, so the game draws the arms and items with the
 * mod's motion, clips, tuning and physics.
 *
 * Per frame: beginFrame once, then for each hand poseArm before the game poses the arm part,
 * swayArm right after, and poseItem where the game renders the held item; releaseArm instead for
 * a hand the pass leaves to the game. The game's hand pose stack is in view space; the
 * movement root and the item physics work in world-aligned axes around the eye, so they are
 * converted with the camera rotation (view to world).
 */
public final class PunchyArmRenderer {

    /**
     * Keyed by Item like ItemModelResolverMixin's baseline cache; entries are never removed.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();
    /**
     * Filled by poseItem and emptied by beginFrame, so a value is always from the current frame.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> PIVOT_MARKERS = new EnumMap<>(HumanoidArm.class);
    /**
     * The player the ARM_WORLD entries were taken for. getCachedArmWorld answers only for that
     * player.
     */
    private static AbstractClientPlayer armWorldPlayer;

    private PunchyArmRenderer() {
    }

    /**
     * While the mod is on it drives use animations itself, so vanilla's use-pose item transforms
     * are pinned to their idle baseline.
     */
    public static boolean shouldNeutralizeUseTransforms() {
        return PunchyConfig.isModEnabled();
    }

    /**
     * Returns null for a null or empty stack, a null context, or an item and context never cached.
     */
    public static ItemTransform getCachedVanillaThirdPersonTransform(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = VANILLA_THIRD_PERSON_CACHE.get(stack.getItem());
        return perContext == null ? null : perContext.get(context);
    }

    /**
     * Nothing is stored when any argument is missing. A later call for the same item and context
     * overwrites the earlier one.
     */
    public static void cacheVanillaThirdPersonTransform(ItemStack stack, ItemDisplayContext context, ItemTransform transform) {
        if (stack == null || stack.isEmpty() || context == null || transform == null) {
            return;
        }
        VANILLA_THIRD_PERSON_CACHE.computeIfAbsent(stack.getItem(), key -> new EnumMap<>(ItemDisplayContext.class))
                .put(context, transform);
    }

    /**
     * The arm's pose of the last first-person frame in world coordinates (its origin is the arm's
     * pivot), or null when the arm was not rendered by the pass in that frame.
     */
    public static Matrix4f getCachedArmWorld(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null || player != armWorldPlayer) {
            return null;
        }
        Matrix4f matrix = ARM_WORLD.get(arm);
        // Returns a copy, so a caller cannot change the cached matrix.
        return matrix == null ? null : new Matrix4f(matrix);
    }

    /**
     * Where the workbench's pivot marker sits for that arm in the last frame (view space), or null
     * when the workbench is closed or the arm held no item.
     */
    public static Matrix4f getPivotMarker(HumanoidArm arm) {
        Matrix4f matrix = arm == null ? null : PIVOT_MARKERS.get(arm);
        return matrix == null ? null : new Matrix4f(matrix);
    }

    /**
     * Once per frame, before the hands: advances the movement, pendulum and slime states.
     */
    public static void beginFrame(LocalPlayer player, float partialTicks) {
        MovementStateMachine.get().updateFrame(player, partialTicks);
        PendulumPhysics.get().updateFrame(player, partialTicks);
        SlimeInHandPhysics.get().updateFrame(player);
        // Cleared here so a hand the pass skips this frame reads as null, not as last frame's
        // pose.
        ARM_WORLD.clear();
        PIVOT_MARKERS.clear();
        armWorldPlayer = null;
    }

    /**
     * Before the game poses the arm part: the root motion, the arm tuning and the arm mesh pose go
     * on the pose stack, the clips go on the arm parts as explicit transforms.
     */
    public static void poseArm(AbstractClientPlayer player, InteractionHand hand, ItemStack stack, PoseStack poseStack,
                               Map<String, ModelPart> armParts, float partialTicks) {
        HumanoidArm arm = armFor(player, hand);

        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine movement = MovementStateMachine.get();
            // Root motion, camera look and shield impact stack onto the same root in this order;
            // swapping them changes the composed pose.
            Matrix4f root = new Matrix4f();
            movement.applyRootSpaceMotion(root, partialTicks, arm);
            movement.applyCameraLookToRoot(root);
            movement.applyShieldImpactToRoot(root, partialTicks, arm);
            // The root is built on the world-aligned camera basis around the eye; conjugating it
            // with the camera rotation applies it to the view-space pose.
            Quaternionf camera = cameraRotation();
            Matrix4f viewRoot = new Matrix4f().rotation(new Quaternionf(camera).invert()).mul(root).rotate(camera);
            // mulLocal multiplies on the left, so the root moves the whole existing view-space
            // pose instead of acting in the arm's axes.
            poseStack.last().pose().mulLocal(viewRoot);
            // The normal matrix must follow every pose change, or lighting uses the old
            // orientation.
            refreshNormal(poseStack);
        }

        // The overlay handler goes second so its skip and clear requests keep the main clip's arm;
        // without a clip of its own it would clear every part.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(armParts, partialTicks);
        // The swim clip only runs while one is playing.
        if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(armParts, partialTicks);
        }

        boolean left = arm == HumanoidArm.LEFT;
        // Null when the map has no such bone; applyArmPose then turns about the origin.
        ModelPart part = armParts.get(boneFor(arm));
        ArmToolTuning.Profile armProfile = resolveArmProfile(stack, left);
        float armFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        // A factor of 0 skips the arm tuning entirely. A factor between 0 and 1 blends it in
        // partially.
        if (armProfile != null && armFactor > 0.0f) {
            applyArmPose(poseStack, part, armProfile, armFactor);
        }
        // The global mesh pose always applies at full weight, after the tool-specific arm pose.
        ArmMeshTuning.Profile meshProfile = ArmMeshTuning.snapshotGlobal(left);
        if (meshProfile != null) {
            applyArmPose(poseStack, part, meshProfile, 1.0f);
        }
    }

    /**
     * Right after the game posed the arm part: the walk sway, which is in model pixels like the
     * clips, goes on in the arm's own axes.
     */
    public static void swayArm(AbstractClientPlayer player, InteractionHand hand, PoseStack poseStack, float partialTicks) {
        if (!MovementStateMachine.APPLY_TO_ARMS) {
            return;
        }
        Matrix4f sway = new Matrix4f();
        MovementStateMachine.get().applyToMatrix(sway, partialTicks, armFor(player, hand));
        // Pixels to blocks, as ModelPartMixin does for the clips.
        sway.setTranslation(sway.getTranslation(new Vector3f()).div(16.0f));
        // Right-multiplied, so the sway acts in the arm's own axes. Example: a translation of 8
        // pixels becomes 0.5 blocks.
        poseStack.last().pose().mul(sway);
        refreshNormal(poseStack);
    }

    /**
     * For a hand the pass does not pose: its arm part drops the explicit transform a clip left on
     * it, so the game draws the arm in its own pose.
     */
    public static void releaseArm(AbstractClientPlayer player, InteractionHand hand, Map<String, ModelPart> armParts) {
        // Parts that do not implement TransformablePart, and missing parts, are left alone.
        if (armParts.get(boneFor(armFor(player, hand))) instanceof TransformablePart part) {
            part.punchy$setExplicitTransform(null);
        }
    }

    /**
     * Where the game renders the held item, after the arm part was posed: caches the arm's world
     * matrix, places the boat paddle, then applies the item tuning, the mace physics, the pendulum
     * and the slime squash to the pose the item is drawn with.
     */
    public static void poseItem(AbstractClientPlayer player, InteractionHand hand, ItemStack stack, PoseStack poseStack,
                                float partialTicks) {
        HumanoidArm arm = armFor(player, hand);
        boolean left = arm == HumanoidArm.LEFT;
        PoseHandler poseHandler = PunchyAnimationManager.POSE_HANDLER;
        Quaternionf camera = cameraRotation();

        Vec3 eye = player.getEyePosition();
        // The matrix is built as eye translation, then camera rotation, then the view-space pose,
        // giving world space with the eye as origin. It is taken before the paddle and the item
        // tuning, so it is the arm's pose.
        ARM_WORLD.put(arm, new Matrix4f().translation((float) eye.x, (float) eye.y, (float) eye.z)
                .rotate(camera).mul(poseStack.last().pose()));
        armWorldPlayer = player;

        // Placed before the empty-stack return, so the paddle is placed for an empty hand too.
        BoatPaddleInHandRenderer.place(arm, poseStack);

        if (stack == null || stack.isEmpty()) {
            return;
        }

        // A stack that is neither a tool, a block nor empty counts as INGREDIENT.
        VanillaFirstPersonItemLayer.ToolKind kind =
                ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, left);
        // Without a profile the pivot is the origin. The marker and the mace still use it.
        Vector3f pivot = profile == null ? new Vector3f()
                : new Vector3f(profile.pivotX, profile.pivotY, profile.pivotZ);
        float factor = poseHandler.getTuningFactor(partialTicks, arm);
        // The offset scales with the factor. Rotation and scale then act about the pivot: move to
        // the pivot, turn and scale, move back. Example: scale 2 at factor 0.5 gives 1.5.
        if (profile != null && factor > 0.0f) {
            poseStack.translate(profile.offX * factor, profile.offY * factor, profile.offZ * factor);
            poseStack.translate(pivot.x, pivot.y, pivot.z);
            applyRotationAndScale(poseStack, profile.rotXRad * factor, profile.rotYRad * factor,
                    profile.rotZRad * factor, 1.0f + (profile.scale - 1.0f) * factor);
            poseStack.translate(-pivot.x, -pivot.y, -pivot.z);
        }

        if (TuningWorkbenchScreen.shouldRenderPivotMarker()) {
            // Records the pose after tuning, moved onto the pivot.
            PIVOT_MARKERS.put(arm, new Matrix4f(poseStack.last().pose()).translate(pivot));
        }

        // Mace physics runs with or without a tuning profile.
        if (stack.getItem() instanceof MaceItem && !PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(poseStack, pivot, arm, partialTicks);
        }

        // The pendulum needs a profile for its mode and settings. The slime squash does not.
        boolean pendulum = profile != null && !poseHandler.isPendulumDisabled(partialTicks, arm);
        boolean slimeBall = stack.is(Items.SLIME_BALL);
        boolean slimeBlock = stack.is(Items.SLIME_BLOCK);
        if (!pendulum && !slimeBall && !slimeBlock) {
            return;
        }
        // Both physics classes build their motion in world-aligned axes, so they run on the pose
        // turned into world alignment and the result is turned back into view space.
        poseStack.last().pose().rotateLocal(camera);
        if (pendulum) {
            PendulumPhysics.get().applyTo(poseStack, profile.physicsMode, pivot, profile.physicsSettings, arm, partialTicks);
        }
        if (slimeBall) {
            SlimeInHandPhysics.get().applySlimeBall(poseStack, hand, partialTicks);
        } else if (slimeBlock) {
            SlimeInHandPhysics.get().applySlimeBlock(poseStack, hand, partialTicks);
        }
        // Undoes the rotateLocal above. The two must stay paired, or the item stays turned by the
        // camera.
        poseStack.last().pose().rotateLocal(new Quaternionf(camera).invert());
        refreshNormal(poseStack);
    }

    public static HumanoidArm armFor(AbstractClientPlayer player, InteractionHand hand) {
        // The off hand is always on the side opposite the main arm.
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    private static String boneFor(HumanoidArm arm) {
        // These names must match the keys of the armParts map.
        return arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
    }

    /**
     * Offsets in blocks; rotation (degrees) and scale act about the arm's pivot (the part's rest
     * position, in pixels). The factor blends the pose in from none.
     */
    private static void applyArmPose(PoseStack poseStack, ModelPart part, ArmToolTuning.Profile profile, float factor) {
        // Part positions are in pixels, 16 per block. Example: part.x = 5 gives a pivot of 0.3125.
        float pivotX = part == null ? 0.0f : part.x / 16.0f;
        float pivotY = part == null ? 0.0f : part.y / 16.0f;
        float pivotZ = part == null ? 0.0f : part.z / 16.0f;
        poseStack.translate(profile.offX * factor, profile.offY * factor, profile.offZ * factor);
        poseStack.translate(pivotX, pivotY, pivotZ);
        // Profile rotations are in degrees and are scaled by the factor after conversion to
        // radians.
        applyRotationAndScale(poseStack,
                (float) Math.toRadians(profile.rotX) * factor,
                (float) Math.toRadians(profile.rotY) * factor,
                (float) Math.toRadians(profile.rotZ) * factor,
                1.0f + (profile.scale - 1.0f) * factor);
        poseStack.translate(-pivotX, -pivotY, -pivotZ);
    }

    /**
     * The item's specific arm profile when it has one for that side, else its arm kind's profile
     * (an empty hand is EMPTY_HAND), else the global arm profile.
     */
    private static ArmToolTuning.Profile resolveArmProfile(ItemStack stack, boolean left) {
        // An item kind with no arm counterpart uses the AXE arm profile.
        PlayerArmModelLayer.ToolKind kind = ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
        if (stack != null && !stack.isEmpty()) {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            ArmToolTuning.SpecificSnapshot specific = ArmToolTuning.snapshotSpecifics().get(id);
            if (specific != null) {
                ArmToolTuning.Profile side = left ? specific.left() : specific.right();
                if (side != null) {
                    return side;
                }
                // A specific entry without this side can still redirect which kind profile
                // applies.
                if (specific.kind() != null) {
                    kind = specific.kind();
                }
            }
        }
        ArmToolTuning.Profile profile = kind == null ? null : ArmToolTuning.get(kind, left);
        // When neither the specific side nor the kind has a profile, the global arm profile
        // applies.
        return profile != null ? profile : ArmToolTuning.getGlobal(left);
    }

    private static void applyRotationAndScale(PoseStack poseStack, float rotX, float rotY, float rotZ, float scale) {
        // Zero angles and unit scale push nothing onto the stack. Angles are in radians.
        if (rotX != 0.0f || rotY != 0.0f || rotZ != 0.0f) {
            poseStack.mulPose(new Quaternionf().rotationXYZ(rotX, rotY, rotZ));
        }
        if (scale != 1.0f) {
            poseStack.scale(scale, scale, scale);
        }
    }

    private static Quaternionf cameraRotation() {
        Minecraft mc = Minecraft.getInstance();
        // A copy, so callers can invert or rotate it without touching the camera's own quaternion.
        return new Quaternionf(mc.gameRenderer.getMainCamera().rotation());
    }

    private static void refreshNormal(PoseStack poseStack) {
        // The inverse transpose of the pose's 3×3 part keeps normals perpendicular to surfaces
        // under non-uniform scale.
        poseStack.last().normal().set(new Matrix3f(poseStack.last().pose()).invert().transpose());
    }
}
