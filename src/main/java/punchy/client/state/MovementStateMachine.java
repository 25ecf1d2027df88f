/*
 * Keeps the per-frame motion state that drives first-person arm animation and turns it into matrix
 * transforms. updateFrame uses wall-clock time since its previous call and reads the local
 * player's input, velocity, ground contact, camera angles and sneaking. From these it advances
 * smoothed offsets, damped springs, idle sway, and walk, sprint, fall and flight blends and
 * phases. The trigger methods only add velocity or kicks to those springs, so their effect shows
 * from the next updateFrame on. The apply methods read this shared state to rotate and translate a
 * Matrix4f for one arm, using the camera basis vectors from the latest updateFrame, and
 * applyToMatrix also advances per-arm swing smoothing each time it runs.
 */
package punchy.client.state;

import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import punchy.client.animation.Easing;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;

public class MovementStateMachine {
    /**
     * Single shared instance; every caller of get reads and mutates the same state.
     */
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    public static boolean APPLY_TO_ARMS = true;
    /**
     * Multiplies both input-driven target offsets before smoothing; idleWeight is derived from the
     * scaled targets, so a value of 0 also keeps idle sway at full weight while moving.
     */
    public static float WALK_SCALE = 1.0f;
    /**
     * Full forward input (zza = 1) gives a Z target of -1.6 and full strafe (xxa = 1) an X target
     * of +1.5, before WALK_SCALE.
     */
    private static final float FORWARD_OFFSET = 1.6f;
    private static final float STRAFE_OFFSET = 1.5f;
    /**
     * Fraction of the remaining gap the offsets close per 1/20 s; updateFrame converts it to 1 -
     * 0.7^(dt*20), so dt = 0.05 gives 0.30 and dt = 0.1 gives 0.51, keeping the rate independent
     * of frame rate.
     */
    private static final float SMOOTH = 0.30f;

    /**
     * Added to jumpVelocity on takeoff, halved to -1.4 when the jump key is not held; the negative
     * sign first shifts the root along negative camera up.
     */
    public static float JUMP_IMPULSE = -2.8f;
    /**
     * Added to jumpVelocity on a landing that counts as real air time; on slime it is scaled by
     * 0.35 to 1.0 with fall distance.
     */
    public static float LAND_IMPULSE = 2.4f;
    /**
     * Spring constants for jumpValue: acceleration = -75*value - 16*velocity, a damping ratio of
     * about 16 / (2*sqrt 75) = 0.92, so it overshoots slightly before settling.
     */
    public static float JUMP_STIFFNESS = 75.0f;
    public static float JUMP_DAMPING = 16.0f;
    /**
     * Turn jumpValue and the sneak spring value into a translation along camera up and a rotation
     * about the matrix X axis; both are reduced to 0.75 when walk-arm sync is on.
     */
    public static float JUMP_OFFSET_SCALE = 0.85f;
    public static float JUMP_ROT_SCALE = 1.65f;
    /**
     * Per-1/20 s smoothing fraction for camera tilt, pitch offset and idle weight; converted like
     * SMOOTH, so dt = 0.05 gives 0.45.
     */
    public static float CAMERA_TILT_SMOOTH = 0.45f;
    /**
     * Multiply the per-frame yaw change in degrees: a 10 degree turn within one frame targets
     * -0.18 about camera up and 0.05 about camera forward.
     */
    public static float CAMERA_YAW_TILT_Y_SCALE = 0.018f;
    public static float CAMERA_YAW_TILT_Z_SCALE = 0.005f;
    /**
     * The pitch offset follows absolute pitch (90 degrees targets about 0.99 along up), while the
     * pitch tilt follows the per-frame change (10 degrees targets -0.276 about camera right).
     */
    public static float CAMERA_PITCH_OFFSET_SCALE = 0.01105f;
    public static float CAMERA_PITCH_TILT_X_SCALE = 0.0276250f;

    /**
     * Each spear trigger adds 0.5 * 40 = 20 to impactVelocity; each shield block adds 0.5 * 20 =
     * 10 to shieldImpactVelocity.
     */
    public static float SPEAR_CHARGE_IMPACT_SCALE = 0.5f;
    /**
     * Both impact springs use 60 and 15.5, a damping ratio of 15.5 / (2*sqrt 60), about 1.0, so
     * they return to rest with almost no overshoot.
     */
    public static float IMPACT_STIFFNESS = 60.0f;
    public static float IMPACT_DAMPING = 15.5f;
    public static float SHIELD_BLOCK_IMPACT_SCALE = 0.5f;
    public static float SHIELD_IMPACT_STIFFNESS = 60.0f;
    public static float SHIELD_IMPACT_DAMPING = 15.5f;

    /**
     * Each action trigger adds 0.5 * 20 = 10 to that arm's velocity; the spring then uses the same
     * 60 / 15.5 constants as the impacts.
     */
    public static float ACTION_ANIM_IMPULSE_SCALE = 0.5f;
    public static float ACTION_ANIM_STIFFNESS = 60.0f;
    public static float ACTION_ANIM_DAMPING = 15.5f;

    /**
     * Base amplitude and rate of the idle bob, sway and tilt in applyRootSpaceMotion; an intensity
     * of 0 skips that block.
     */
    public static float IDLE_INTENSITY = 2.0f;
    public static float IDLE_SPEED = 2.0f;
    /**
     * A full balance boost of 1 multiplies idle intensity by 1 + 3.3 = 4.3; the speed bonus of 0
     * leaves the idle rate unchanged whatever the boost.
     */
    private static final float IDLE_BALANCE_INTENSITY_SCALE = 3.30f;
    private static final float IDLE_BALANCE_SPEED_BONUS = 0.0f;
    /**
     * The boost target falls by 1.0 per second, so a triggered target of 1 reaches 0 after one
     * second, while the boost itself chases it at a 1/20 s fraction of 0.55.
     */
    private static final float IDLE_BALANCE_DECAY = 1.0f;
    private static final float IDLE_BALANCE_RAMP = 0.55f;
    // Idle arm jitter
    private static final float IDLE_BALANCE_JITTER_SCALE = 0.006f;
    /**
     * Jitter targets are redrawn at random intervals between 0.35 and 0.80 s and approached at a
     * 1/20 s fraction of 0.35; the lateral shift is jitter * 0.006 * boost, so it stays within
     * ±0.006.
     */
    private static final float IDLE_BALANCE_JITTER_RAMP = 0.35f;
    private static final float IDLE_BALANCE_JITTER_MIN = 0.35f;
    private static final float IDLE_BALANCE_JITTER_MAX = 0.80f;
    // Running swing
    private static final float SPRINT_BLEND_IN_TIME = 0.07f;
    /**
     * Sprint blend closes the gap with step dt/0.07 going in; going out the step dt/0.35 is
     * squared, so at dt = 0.016 each frame covers only about 0.002 of the gap.
     */
    private static final float SPRINT_BLEND_OUT_TIME = 0.35f;
    /**
     * Scales walkAnimation.speed into the sprint speed target, clamped to 1: a walk speed of 0.5
     * targets 0.8.
     */
    private static final float SPRINT_SPEED_SCALE = 1.6f;
    /**
     * Sprint phase rate runs from 6.63 to 9.69 radians per second as the speed factor goes from 0
     * to 1, before the configured speed adjustment.
     */
    private static final float SPRINT_PHASE_SPEED = 6.63f;
    private static final float SPRINT_PHASE_SPEED_MAX = 9.69f;
    // Sprint swing amplitudes (primary + secondary harmonics)
    private static final float SPRINT_PITCH_AMP = 0.135f;
    private static final float SPRINT_PITCH_AMP_2 = 0.06f;
    private static final float SPRINT_YAW_AMP = 0.0375f;
    private static final float SPRINT_YAW_AMP_2 = 0.015f;
    private static final float SPRINT_ROLL_AMP = 0.0525f;
    private static final float SPRINT_ROLL_AMP_2 = 0.0225f;
    /**
     * Forward offset amplitudes; only the positive half of the main stride uses SPRINT_FWD_AMP, so
     * that term pushes forward but never back.
     */
    private static final float SPRINT_FWD_AMP = 3.6f;
    private static final float SPRINT_FWD_AMP_2 = 1.56f;
    /**
     * Pitch subtracted per unit of forward offset (forward clamped to 1), tipping the arm up as it
     * reaches forward.
     */
    private static final float SPRINT_FWD_PITCH_UP = 0.28f;
    private static final float SPRINT_INWARD_YAW = 0.045f;
    private static final float SPRINT_INWARD_ROLL = 0.03f;
    /**
     * Constant inward yaw of about 0.436 rad, weighted by blend and intensity but not by the speed
     * factor, so it holds even at low sprint speed.
     */
    private static final float SPRINT_INWARD_YAW_STATIC = (float) Math.toRadians(25.0);
    private static final float SPRINT_UP_AMP = 0.12f;
    /**
     * Sprint and walk rotation targets are multiplied by these boosts after every term, including
     * the static inward yaw, has been summed.
     */
    private static final float SPRINT_TILT_BOOST = 1.28f;
    // Walk swing
    private static final float WALK_BLEND_IN_TIME = 0.35f;
    /**
     * Walk blend goes in with step dt/0.35 and out with (dt/0.60) squared, the same squared
     * fade-out used for sprint.
     */
    private static final float WALK_BLEND_OUT_TIME = 0.60f;
    /**
     * Walk phase rate runs from 5.31 to 8.13 radians per second as the walk speed factor goes from
     * 0 to 1.
     */
    private static final float WALK_PHASE_SPEED = 5.31f;
    private static final float WALK_PHASE_SPEED_MAX = 8.13f;
    private static final float WALK_PITCH_AMP = 0.085f;
    private static final float WALK_PITCH_AMP_2 = 0.035f;
    private static final float WALK_YAW_AMP = 0.030f;
    private static final float WALK_YAW_AMP_2 = 0.012f;
    private static final float WALK_ROLL_AMP = 0.038f;
    private static final float WALK_ROLL_AMP_2 = 0.016f;
    /**
     * Side amplitude, further scaled by 0.70 in computeWalkSwing, so a full stride at full weight
     * shifts the arm 1.295 sideways.
     */
    private static final float WALK_SIDE_AMP = 1.85f;
    private static final float WALK_SIDE_UP_AMP = 0.11f;
    private static final float WALK_UP_AMP = 0.060f;
    private static final float WALK_INWARD_YAW = 0.022f;
    private static final float WALK_INWARD_ROLL = 0.018f;
    private static final float WALK_TILT_BOOST = 1.22f;
    // Fall arm orbit
    private static final float FALL_ORBIT_BLEND_IN_TIME = 0.16f;
    /**
     * Fall orbit blends linearly with step dt/0.16 going in and dt/0.20 going out.
     */
    private static final float FALL_ORBIT_BLEND_OUT_TIME = 0.20f;
    /**
     * Negative rates turn the orbit the opposite way to walk and sprint; the rate moves from -5.40
     * to -8.80 rad/s as the fall speed factor rises.
     */
    private static final float FALL_ORBIT_PHASE_SPEED = -5.40f;
    private static final float FALL_ORBIT_PHASE_SPEED_MAX = -8.80f;
    private static final float FALL_ORBIT_FWD_AMP = 1.17f;
    private static final float FALL_ORBIT_UP_AMP = 0.68f;
    private static final float FALL_ORBIT_PITCH_AMP = 0.14f;
    private static final float FALL_ORBIT_ROLL_AMP = 0.10f;
    // Flight folded arms pose (elytra + creative).
    private static final float FLIGHT_POSE_BLEND_IN_TIME = 0.52f;
    /**
     * Flight pose blends in with step dt/0.52 and out with dt/0.24.
     */
    private static final float FLIGHT_POSE_BLEND_OUT_TIME = 0.24f;
    /**
     * Elytra speed at or below 0.55 gives a flight target of 0 and 1.75 or more gives 1, so a
     * speed of 1.15 maps to 0.5.
     */
    private static final float ELYTRA_POSE_SPEED_MIN = 0.55f;
    private static final float ELYTRA_POSE_SPEED_MAX = 1.75f;
    /**
     * Speed range used only for the sway weight in applyFlightPoseMotion when the player is not
     * fall flying.
     */
    private static final float CREATIVE_POSE_SPEED_MIN = 0.16f;
    private static final float CREATIVE_POSE_SPEED_MAX = 0.85f;
    /**
     * Scales the blend before easing so eased progress reaches its full value once the blend is
     * about 0.89.
     */
    private static final float FLIGHT_POSE_BACK_HIGH_SCALE = 1.12f;
    private static final float FLIGHT_POSE_INWARD_DEGREES = 35.0f;
    private static final float FLIGHT_POSE_SIDE = 0.0f;
    private static final float FLIGHT_POSE_FORWARD = 5.8f;
    private static final float FLIGHT_POSE_UP = -0.55f;
    private static final float FLIGHT_POSE_LIFT = 0.0f;
    /**
     * Sway time is the player's tick count times 1.15, so it steps once per tick rather than
     * smoothly per frame.
     */
    private static final float FLIGHT_POSE_SWAY_SPEED = 1.15f;
    private static final float FLIGHT_POSE_SWAY_SIDE_AMP = 0.120f;
    private static final float FLIGHT_POSE_SWAY_UP_AMP = 0.012f;
    /**
     * Effect name looked up on the current pose or swim clip; when present, both arms share one
     * swing slot and motion is applied along the camera basis.
     */
    private static final String SYNC_WALK_ARMS_EFFECT = "sync_walk_arms";
    /**
     * Sync-mode scales: whole swing 0.70, root motion 0.75, walk rotations 0.38, walk side 1.35,
     * walk up 1.12.
     */
    private static final float SYNC_WALK_MOTION_SCALE = 0.70f;
    private static final float SYNC_ROOT_MOTION_SCALE = 0.75f;
    private static final float SYNC_WALK_ROTATION_SCALE = 0.38f;
    private static final float SYNC_WALK_SIDE_SCALE = 1.35f;
    private static final float SYNC_WALK_UP_SCALE = 1.12f;

    /**
     * Smoothed input-driven offsets; X follows strafe, Z follows negated forward input.
     */
    private float offsetX;
    private float offsetZ;

    /**
     * Jump and landing spring state, integrated in updateFrame and read by applyRootSpaceMotion.
     */
    private float jumpValue;
    private float jumpVelocity;
    private float impactValue;
    private float impactVelocity;
    /**
     * Arm that receives spear recoil when sync is off; a new trigger overwrites it and it is
     * cleared once the spring settles.
     */
    private HumanoidArm impactArm;
    private float shieldImpactValue;
    private float shieldImpactVelocity;
    private HumanoidArm shieldImpactArm;
    /**
     * Per-arm arrays here are indexed 0 for LEFT and 1 for RIGHT.
     */
    private final float[] actionAnimValue = new float[2];
    private final float[] actionAnimVelocity = new float[2];
    /**
     * Counts action triggers per arm until consumeActionAnimKick reads and clears them.
     */
    private final float[] actionAnimKick = new float[2];
    /**
     * Starts true, so being airborne on the first frame with a player is handled as a takeoff.
     */
    private boolean prevOnGround = true;
    /**
     * Airborne trackers, reset on takeoff and landing and updated on each airborne frame; they
     * decide whether a landing earns the land impulse.
     */
    private int airborneTicks;
    private float airborneMaxFallDistance;
    private double airborneMinVy = 0.0;
    /**
     * True when takeoff came with the jump key or upward speed above 0.1; it stops walk and sprint
     * from advancing until landing.
     */
    private boolean airborneJumped;
    /**
     * True when grounded or in a short unjumped drop; gates the walk and sprint updates and
     * per-arm swing smoothing.
     */
    private boolean animGrounded;
    /**
     * Wall-clock time of the previous updateFrame, used to derive dt.
     */
    private long lastUpdateTime = System.nanoTime();
    /**
     * NaN until the first frame with a player, so the first yaw and pitch deltas are 0 instead of
     * a jump from 0.
     */
    private float lastCameraYaw = Float.NaN;
    private float lastCameraPitch = Float.NaN;
    /**
     * Smoothed look tilt and pitch offset applied by applyCameraLookToRoot.
     */
    private float cameraTiltY;
    private float cameraTiltZ;
    private float cameraPitchOffset;
    private float cameraPitchTiltX;
    /**
     * Orthonormal camera basis rebuilt each frame from the player's rotation and used to apply
     * motion in camera space.
     */
    private float cameraForwardX;
    private float cameraForwardY;
    private float cameraForwardZ;
    private float cameraRightX;
    private float cameraRightY;
    private float cameraRightZ;
    private float cameraUpX;
    private float cameraUpY;
    private float cameraUpZ;
    /**
     * Seconds accumulated across frames; drives the idle phase.
     */
    private float idleTime;
    /**
     * Eases toward 1 when still and toward 0 once the scaled input magnitude reaches 0.2.
     */
    private float idleWeight;
    /**
     * Smoothed balance boost per arm, each chasing a decaying target set by triggerIdleBalance.
     */
    private float idleBoostLeft;
    private float idleBoostRight;
    private float idleBoostLeftTarget;
    private float idleBoostRightTarget;
    /**
     * Smoothed jitter, its random target in [-1, 1) and the countdown to the next redraw, per arm.
     */
    private float idleJitterLeft;
    private float idleJitterRight;
    private float idleJitterLeftTarget;
    private float idleJitterRightTarget;
    private float idleJitterLeftTimer;
    private float idleJitterRightTimer;
    private final RandomSource idleJitterRandom = RandomSource.create();
    private final SneakSpringState sneakSpring = new SneakSpringState();

    /**
     * True while riding a boat; the public apply methods other than applyShieldImpactToRoot then
     * return at once, and walk, sprint, fall and flight targets drop to 0.
     */
    private boolean suppressWalkSway;
    private float sprintBlend;
    private float sprintPhase;
    private float sprintPhaseVelocity;
    /**
     * Latest sprint target, 1 or 0; lets isSprintSwingActive report true before the blend rises.
     */
    private float sprintTarget;
    /**
     * Smoothed per-arm sprint components; in sync mode slot 0 is computed and copied to slot 1.
     */
    private final float[] sprintRotX = new float[2];
    private final float[] sprintRotY = new float[2];
    private final float[] sprintRotZ = new float[2];
    private final float[] sprintOffFwd = new float[2];
    private final float[] sprintOffUp = new float[2];
    /**
     * Per-arm gate that eases to 0 when the held item disables sprint lateral tilt; starts at 1 so
     * nothing is gated.
     */
    private final float[] sprintLateralGate = new float[] { 1.0f, 1.0f };
    private float sprintSpeedFactor;
    /**
     * dt of the latest updateFrame; swing smoothing in the render-side methods uses it and falls
     * back to 0.05 while it is still 0.
     */
    private float frameDt;
    private float walkBlend;
    private float walkPhase;
    private float walkPhaseVelocity;
    private final float[] walkRotX = new float[2];
    private final float[] walkRotY = new float[2];
    private final float[] walkRotZ = new float[2];
    private final float[] walkOffSide = new float[2];
    private final float[] walkOffUp = new float[2];
    private float walkSpeedFactor;
    /**
     * Ground state after the slime correction, as of the last updateFrame.
     */
    private boolean isGrounded;
    /**
     * Fall orbit blend, phase and phase velocity, advanced in updateFrame and read by
     * applyFallOrbitMotion.
     */
    private float fallOrbitBlend;
    private float fallOrbitPhase;
    private float fallOrbitPhaseVelocity;
    private float fallOrbitSpeedFactor;
    private float flightPoseBlend;

    /**
     * Slime contact counts as grounded when vertical speed is at most 0.10 and fall distance is
     * not positive.
     */
    private static final double MICRO_AIR_VEL_EPS = 0.10;
    /**
     * Vertical speed beyond 0.10 marks an upward takeoff as a jump and a downward path as real air
     * time.
     */
    private static final double VEL_IMPULSE_THRESHOLD = 0.10;
    /**
     * A landing after more than one airborne frame counts as real air even without fall distance
     * or downward speed.
     */
    private static final int MICRO_AIR_TICKS_MAX = 1;
    private static final float LAND_FALLDIST_THRESHOLD = 0.05f;
    /**
     * Unjumped drops with fall distance under 3.0 keep animGrounded true so walk and sprint keep
     * advancing.
     */
    private static final float AIR_FREEZE_FALLDIST_THRESHOLD = 3.0f;

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /**
     * Repeated triggers before the spring settles stack their velocity; the arm is always set to
     * the latest caller's.
     */
    public void triggerSpearImpact(HumanoidArm arm) {
        impactArm = arm;
        impactVelocity += SPEAR_CHARGE_IMPACT_SCALE * 40.0f;
    }

    public void triggerShieldBlockImpact(HumanoidArm arm) {
        shieldImpactArm = arm;
        shieldImpactVelocity += SHIELD_BLOCK_IMPACT_SCALE * 20.0f;
    }

    /**
     * Null is ignored; the kick counter rises by 1 for each call until consumed.
     */
    public void triggerActionAnimation(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        int idx = (arm == HumanoidArm.LEFT) ? 0 : 1;
        actionAnimVelocity[idx] += ACTION_ANIM_IMPULSE_SCALE * 20.0f;
        actionAnimKick[idx] += 1.0f;
    }

    public void tick(Minecraft client) {
        // Movement events are handled in updateFrame for frame-rate independence.
    }

    /**
     * Calling this before the apply methods each frame gives them this frame's camera basis,
     * frameDt and blends; otherwise they use the previous frame's. partialTicks is not read.
     */
    public void updateFrame(LocalPlayer player, float partialTicks) {
        long now = System.nanoTime();
        // dt is wall-clock seconds since the previous call, not game ticks.
        float dt = (now - lastUpdateTime) / 1_000_000_000f;
        lastUpdateTime = now;

        // A zero or negative interval returns before any state changes, including the spring
        // integration.
        if (dt <= 0.0f) {
            return;
        }

        // Capped at 0.1 s so one long gap cannot move the springs and blends by more than a 0.1 s
        // step.
        if (dt > 0.1f) {
            dt = 0.1f;
        }

        // Converts per-1/20 s fractions into this frame's fraction 1 - (1 - f)^(dt*20); with
        // SMOOTH 0.30 and dt = 0.025 this gives 1 - 0.7^0.5 = 0.163.
        float lerpFactor = 1.0f - (float) Math.pow(1.0f - SMOOTH, dt * 20.0f);
        float camLerp = 1.0f - (float) Math.pow(1.0f - CAMERA_TILT_SMOOTH, dt * 20.0f);
        frameDt = dt;

        float targetX = 0.0f;
        float targetZ = 0.0f;

        if (player != null) {
            // zza is forward/back input and xxa strafe input, each clamped to [-1, 1].
            float forwardBack = Mth.clamp(player.zza, -1.0f, 1.0f);
            float strafe = Mth.clamp(player.xxa, -1.0f, 1.0f);

            targetX = strafe * STRAFE_OFFSET;
            targetZ = -forwardBack * FORWARD_OFFSET;
            // Riding a boat suppresses walk sway and root motion for this frame.
            suppressWalkSway = player.getVehicle() instanceof AbstractBoat;
        } else {
            suppressWalkSway = false;
        }

        targetX *= WALK_SCALE;
        targetZ *= WALK_SCALE;

        // With no player the targets stay 0, so the offsets ease back to rest.
        offsetX = Mth.lerp(lerpFactor, offsetX, targetX);
        offsetZ = Mth.lerp(lerpFactor, offsetZ, targetZ);

        if (player != null) {
            // Pitch is kept just short of ±90 so forward never lines up with world up, which would
            // leave their cross product near zero.
            float clampedPitch = Mth.clamp(player.getXRot(), -89.5f, 89.5f);
            Vec3 forward = Vec3.directionFromRotation(clampedPitch, player.getYRot());
            cameraForwardX = (float) forward.x;
            cameraForwardY = (float) forward.y;
            cameraForwardZ = (float) forward.z;

            Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
            // right = forward x world up; it falls back to world X if the product is near zero.
            Vec3 right = forward.cross(worldUp);
            if (right.lengthSqr() < 1.0e-6) {
                right = new Vec3(1.0, 0.0, 0.0);
            } else {
                right = right.normalize();
            }
            // up = right x forward completes a basis perpendicular to the view direction.
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 1.0e-6) {
                up = worldUp;
            } else {
                up = up.normalize();
            }

            cameraRightX = (float) right.x;
            cameraRightY = (float) right.y;
            cameraRightZ = (float) right.z;
            cameraUpX = (float) up.x;
            cameraUpY = (float) up.y;
            cameraUpZ = (float) up.z;

            boolean slimeBelow = isStandingOnSlime(player);
            boolean onGround = player.onGround();

            // Slime blocks can report onGround=false even while the player is effectively standing.
            // Treat them as grounded when vertical velocity is basically stopped (bounce apex / resting).
            if (!onGround && slimeBelow) {
                double vy = player.getDeltaMovement().y;
                if (Math.abs(vy) <= MICRO_AIR_VEL_EPS && player.fallDistance <= 0.0) {
                    onGround = true;
                }
            }

            isGrounded = onGround;

            // Takeoff: reset the air trackers and record whether the jump key is held at this
            // frame.
            if (prevOnGround && !onGround) {
                airborneTicks = 0;
                airborneMaxFallDistance = 0.0f;
                airborneMinVy = player.getDeltaMovement().y;
                boolean jumped = Minecraft.getInstance().options.keyJump.isDown();
                airborneJumped = jumped || (player.getDeltaMovement().y > VEL_IMPULSE_THRESHOLD);
                // Full impulse of -2.8 with the jump key, otherwise half, -1.4.
                float impulse = jumped ? JUMP_IMPULSE : (JUMP_IMPULSE * 0.5f);

                // On slime without the jump key no impulse is added, so bounces do not dip the
                // arms; elsewhere it needs the key or upward speed above 0.1, so leaving the
                // ground with neither adds none.
                if (!slimeBelow || jumped) {
                    if (jumped || player.getDeltaMovement().y > VEL_IMPULSE_THRESHOLD) {
                        jumpVelocity += impulse;
                    }
                }
            } else if (!prevOnGround && onGround) {
                // Landing counts as real air if airborne more than one frame, fell over 0.05, or
                // reached a downward speed beyond 0.1; a single-frame ground flicker adds no
                // impulse.
                boolean realAir = airborneTicks > MICRO_AIR_TICKS_MAX
                    || airborneMaxFallDistance > LAND_FALLDIST_THRESHOLD
                    || airborneMinVy < -VEL_IMPULSE_THRESHOLD;
                if (realAir) {
                    float landImpulse = LAND_IMPULSE;
                    // On slime the impulse scales with fall distance up to 1: a fall of 0.5 gives
                    // 2.4 * (0.35 + 0.65*0.5) = 1.62.
                    if (slimeBelow) {
                        float slimeFactor = Mth.clamp(airborneMaxFallDistance / 1.0f, 0.0f, 1.0f);
                        landImpulse *= (0.35f + 0.65f * slimeFactor);
                    }
                    jumpVelocity += landImpulse;
                }
                // Trackers reset on every landing, real or not.
                airborneTicks = 0;
                airborneMaxFallDistance = 0.0f;
                airborneMinVy = 0.0;
                airborneJumped = false;
            }

            prevOnGround = onGround;

            // Trackers update after the transition checks, once per updateFrame call, so their
            // counts are in frames.
            if (!onGround) {
                airborneTicks++;
                airborneMaxFallDistance = Math.max(airborneMaxFallDistance, (float) player.fallDistance);
                airborneMinVy = Math.min(airborneMinVy, player.getDeltaMovement().y);
            }

            // Short unjumped drops count as grounded for animation so walk and sprint keep
            // updating; a jump, or a fall reaching 3.0, freezes them until landing.
            boolean allowAirAdvance = !isGrounded && !airborneJumped && (airborneMaxFallDistance < AIR_FREEZE_FALLDIST_THRESHOLD);
            animGrounded = isGrounded || allowAirAdvance;
            boolean submergedAirborne = isSubmergedWithoutGround(player);

            float fallOrbitTargetBlend = 0.0f;
            // The orbit only targets downward motion while enabled, airborne, not underwater
            // without ground, not elytra flying and not in a boat.
            if (PunchyConfig.enableFallArmAnimation()
                && !onGround
                && !submergedAirborne
                && !player.isFallFlying()
                && !suppressWalkSway) {
                float downwardSpeed = (float) Math.max(0.0, -player.getDeltaMovement().y);
                // Downward speed from 0.04 to 0.89 maps linearly to 0..1: vy = -0.5 gives (0.5 -
                // 0.04) / 0.85 = 0.54.
                fallOrbitTargetBlend = Mth.clamp((downwardSpeed - 0.04f) / 0.85f, 0.0f, 1.0f);
                // Past 0.15 fall distance the target is at least fallDistance / 3, so 1.5 gives
                // 0.5 and 3 or more gives 1.
                if (player.fallDistance > 0.15f) {
                    fallOrbitTargetBlend = Math.max(fallOrbitTargetBlend, (float) Mth.clamp(player.fallDistance / 3.0, 0.0, 1.0));
                }
            }

            float fallBlendTime = (fallOrbitTargetBlend > fallOrbitBlend) ? FALL_ORBIT_BLEND_IN_TIME : FALL_ORBIT_BLEND_OUT_TIME;
            // Linear step toward the target; a time of 0 or less jumps straight to it.
            float fallBlendStep = (fallBlendTime <= 0.0f) ? 1.0f : (dt / fallBlendTime);
            fallOrbitBlend = Mth.clamp(fallOrbitBlend + (fallOrbitTargetBlend - fallOrbitBlend) * fallBlendStep, 0.0f, 1.0f);
            // The speed factor uses the same step, so orbit speed rises and falls with the blend.
            fallOrbitSpeedFactor = Mth.lerp(fallBlendStep, fallOrbitSpeedFactor, fallOrbitTargetBlend);

            // Phase advances only while the orbit is visible; its velocity eases toward the target
            // at a 1/20 s fraction of 0.26.
            if (fallOrbitBlend > 0.001f) {
                float targetFallPhase = Mth.lerp(fallOrbitSpeedFactor, FALL_ORBIT_PHASE_SPEED, FALL_ORBIT_PHASE_SPEED_MAX);
                float fallPhaseLerp = 1.0f - (float) Math.pow(0.74f, dt * 20.0f);
                fallOrbitPhaseVelocity = Mth.lerp(fallPhaseLerp, fallOrbitPhaseVelocity, targetFallPhase);
                fallOrbitPhase += fallOrbitPhaseVelocity * dt;
            } else {
                // Zeroing the velocity restarts the orbit from rest next time; the phase itself is
                // kept.
                fallOrbitPhaseVelocity = 0.0f;
            }

            float flightPoseTargetBlend = resolveFlightPoseTargetBlend(player);
            // With dt capped at 0.1, each step covers at most about 0.19 of the gap going in and
            // 0.42 going out.
            float flightBlendTime = (flightPoseTargetBlend > flightPoseBlend) ? FLIGHT_POSE_BLEND_IN_TIME : FLIGHT_POSE_BLEND_OUT_TIME;
            float flightBlendStep = (flightBlendTime <= 0.0f) ? 1.0f : (dt / flightBlendTime);
            flightPoseBlend = Mth.clamp(
                flightPoseBlend + (flightPoseTargetBlend - flightPoseBlend) * flightBlendStep,
                0.0f,
                1.0f
            );

            float yaw = player.getYRot();
            if (Float.isNaN(lastCameraYaw)) {
                lastCameraYaw = yaw;
            }
            // wrapDegrees keeps the delta within ±180, so turning from 179 to -179 gives 2, not
            // -358.
            float yawDelta = Mth.wrapDegrees(yaw - lastCameraYaw);
            lastCameraYaw = yaw;

            float targetTiltY = -yawDelta * CAMERA_YAW_TILT_Y_SCALE;
            // Tilt follows the per-frame delta, so it eases back toward 0 as soon as the turn
            // stops.
            cameraTiltY = Mth.lerp(camLerp, cameraTiltY, targetTiltY);
            float targetTiltZ = yawDelta * CAMERA_YAW_TILT_Z_SCALE;
            cameraTiltZ = Mth.lerp(camLerp, cameraTiltZ, targetTiltZ);

            float pitch = player.getXRot();
            if (Float.isNaN(lastCameraPitch)) {
                lastCameraPitch = pitch;
            }
            float pitchDelta = pitch - lastCameraPitch;
            lastCameraPitch = pitch;
            float targetPitchTiltX = -pitchDelta * CAMERA_PITCH_TILT_X_SCALE;
            cameraPitchTiltX = Mth.lerp(camLerp, cameraPitchTiltX, targetPitchTiltX);
            float targetPitchOffset = pitch * CAMERA_PITCH_OFFSET_SCALE;
            cameraPitchOffset = Mth.lerp(camLerp, cameraPitchOffset, targetPitchOffset);

            // Idle weight uses the scaled target offsets: any magnitude of 0.2 or more targets 0,
            // so full forward input (1.6) silences idle entirely.
            float moveMag = Mth.sqrt(targetZ * targetZ + targetX * targetX);
            float idleTarget = 1.0f - Mth.clamp(moveMag / 0.20f, 0.0f, 1.0f);
            idleWeight = Mth.lerp(camLerp, idleWeight, idleTarget);

            // The spring adds an impulse only when this value changes.
            boolean sneaking = player.isCrouching() || player.isShiftKeyDown();
            sneakSpring.setSneaking(sneaking);

            // Walk and sprint update only while animGrounded and not underwater without ground; in
            // a real jump neither branch runs, so blends, speed factors and phases hold until
            // landing.
            if (animGrounded && !submergedAirborne) {
                boolean sprintAllowed = shouldApplySprintSwing(player);
                float walkSpeed = player.walkAnimation.speed();
                float targetSprint = sprintAllowed ? 1.0f : 0.0f;
                sprintTarget = targetSprint;
                // In and out times are chosen by direction; squaring the fade-out step slows it
                // strongly at high frame rates.
                float blendTime = (targetSprint > sprintBlend) ? SPRINT_BLEND_IN_TIME : SPRINT_BLEND_OUT_TIME;
                float blendStep = (blendTime <= 0.0f) ? 1.0f : (dt / blendTime);
                if (targetSprint < sprintBlend) {
                    blendStep *= blendStep;
                }
                sprintBlend = Mth.clamp(sprintBlend + (targetSprint - sprintBlend) * blendStep, 0.0f, 1.0f);

                // Without sprint the speed target is 0, so the speed factor fades over the same
                // blend-out time.
                float targetSprintSpeed = sprintAllowed ? Mth.clamp(walkSpeed * SPRINT_SPEED_SCALE, 0.0f, 1.0f) : 0.0f;
                float sprintSpeedLerp = (blendTime <= 0.0f) ? 1.0f : (dt / blendTime);
                sprintSpeedFactor = Mth.lerp(sprintSpeedLerp, sprintSpeedFactor, targetSprintSpeed);
                float targetPhaseSpeed = Mth.lerp(sprintSpeedFactor, SPRINT_PHASE_SPEED, SPRINT_PHASE_SPEED_MAX);
                // The configured adjustment adds to 1: -1 or less gives scale 0 and freezes the
                // phase, +1 doubles its rate.
                float sprintSpeedAdjust = PunchyConfig.getSprintArmSwingSpeed();
                float speedScale = 1.0f + sprintSpeedAdjust;
                if (speedScale < 0.0f) {
                    speedScale = 0.0f;
                }
                targetPhaseSpeed *= speedScale;
                // Phase velocity eases toward the target at a 1/20 s fraction of 0.25, so speed
                // changes do not make the phase jump.
                float phaseLerp = 1.0f - (float) Math.pow(0.75, dt * 20.0f);
                sprintPhaseVelocity = Mth.lerp(phaseLerp, sprintPhaseVelocity, targetPhaseSpeed);
                sprintPhase += sprintPhaseVelocity * dt;

                float inputMag = Mth.sqrt(player.zza * player.zza + player.xxa * player.xxa);
                float walkAnim = player.walkAnimation.speed();
                // Takes the larger of input magnitude and walk animation speed, clamped to 1, so
                // diagonal input (about 1.41) counts as 1.
                float moveFactor = Mth.clamp(Math.max(inputMag, walkAnim), 0.0f, 1.0f);
                // Walk swing is not vetoed by sprinting; both then run and applyToMatrix mixes
                // them by the sprint alpha.
                boolean walkAllowed = shouldApplyWalkSwing(player, moveFactor);
                float targetWalk = walkAllowed ? 1.0f : 0.0f;
                float walkBlendTime = (targetWalk > walkBlend) ? WALK_BLEND_IN_TIME : WALK_BLEND_OUT_TIME;
                float walkBlendStep = (walkBlendTime <= 0.0f) ? 1.0f : (dt / walkBlendTime);
                if (targetWalk < walkBlend) {
                    walkBlendStep *= walkBlendStep;
                }
                walkBlend = Mth.clamp(walkBlend + (targetWalk - walkBlend) * walkBlendStep, 0.0f, 1.0f);

                float walkSpeedLerp = (walkBlendTime <= 0.0f) ? 1.0f : (dt / walkBlendTime);
                float targetWalkSpeedFactor = walkAllowed ? moveFactor : 0.0f;
                walkSpeedFactor = Mth.lerp(walkSpeedLerp, walkSpeedFactor, targetWalkSpeedFactor);
                // The walk speed factor sets the phase rate between the walk minimum and maximum.
                float walkTargetPhase = Mth.lerp(walkSpeedFactor, WALK_PHASE_SPEED, WALK_PHASE_SPEED_MAX);
                float walkPhaseLerp = 1.0f - (float) Math.pow(0.75, dt * 20.0f);
                walkPhaseVelocity = Mth.lerp(walkPhaseLerp, walkPhaseVelocity, walkTargetPhase);
                walkPhase += walkPhaseVelocity * dt;

                // Once fully faded with no walk wanted, the stored walk slots are cleared so the
                // next start begins from rest; sprint slots are not cleared here.
                if (walkBlend <= 0.001f && !walkAllowed) {
                    walkBlend = 0.0f;
                    walkPhaseVelocity = 0.0f;
                    walkRotX[0] = 0.0f;
                    walkRotX[1] = 0.0f;
                    walkRotY[0] = 0.0f;
                    walkRotY[1] = 0.0f;
                    walkRotZ[0] = 0.0f;
                    walkRotZ[1] = 0.0f;
                    walkOffSide[0] = 0.0f;
                    walkOffSide[1] = 0.0f;
                    walkOffUp[0] = 0.0f;
                    walkOffUp[1] = 0.0f;
                }
            } else if (submergedAirborne) {
                float fadeStep = Mth.clamp(dt / 0.22f, 0.0f, 1.0f);
                sprintTarget = 0.0f;
                sprintBlend = Mth.lerp(fadeStep, sprintBlend, 0.0f);
                sprintSpeedFactor = Mth.lerp(fadeStep, sprintSpeedFactor, 0.0f);
                walkBlend = Mth.lerp(fadeStep, walkBlend, 0.0f);
                walkSpeedFactor = Mth.lerp(fadeStep, walkSpeedFactor, 0.0f);

                // Phase velocities are zeroed only once the blends have fully faded.
                if (sprintBlend <= 0.001f) {
                    sprintBlend = 0.0f;
                    sprintPhaseVelocity = 0.0f;
                }
                if (walkBlend <= 0.001f) {
                    walkBlend = 0.0f;
                    walkPhaseVelocity = 0.0f;
                }
            }
        }

        // idleTime and the idle, jitter and spring updates below run even when there is no player.
        idleTime += dt;

        // Boost targets decay linearly toward 0, and the smoothed boosts follow them.
        if (idleBoostLeftTarget > 0.0f) {
            idleBoostLeftTarget = Math.max(0.0f, idleBoostLeftTarget - dt * IDLE_BALANCE_DECAY);
        }
        if (idleBoostRightTarget > 0.0f) {
            idleBoostRightTarget = Math.max(0.0f, idleBoostRightTarget - dt * IDLE_BALANCE_DECAY);
        }
        float boostLerp = 1.0f - (float) Math.pow(1.0f - IDLE_BALANCE_RAMP, dt * 20.0f);
        idleBoostLeft = Mth.lerp(boostLerp, idleBoostLeft, idleBoostLeftTarget);
        idleBoostRight = Mth.lerp(boostLerp, idleBoostRight, idleBoostRightTarget);
        updateIdleJitter(dt);

        // Semi-implicit Euler: velocity is updated first and position then uses the new velocity.
        float accel = (-JUMP_STIFFNESS * jumpValue) - (JUMP_DAMPING * jumpVelocity);
        jumpVelocity += accel * dt;
        jumpValue += jumpVelocity * dt;

        // Tiny residues snap to exact 0 so the apply methods' non-zero checks skip the transform.
        if (Math.abs(jumpValue) < 0.0001f && Math.abs(jumpVelocity) < 0.0001f) {
            jumpValue = 0.0f;
            jumpVelocity = 0.0f;
        }

        float impactAccel = (-IMPACT_STIFFNESS * impactValue) - (IMPACT_DAMPING * impactVelocity);
        impactVelocity += impactAccel * dt;
        impactValue += impactVelocity * dt;

        if (Math.abs(impactValue) < 0.0001f && Math.abs(impactVelocity) < 0.0001f) {
            impactValue = 0.0f;
            impactVelocity = 0.0f;
            // Clearing the arm ends the recoil until a later trigger sets it again.
            impactArm = null;
        }

        float shieldImpactAccel = (-SHIELD_IMPACT_STIFFNESS * shieldImpactValue) - (SHIELD_IMPACT_DAMPING * shieldImpactVelocity);
        shieldImpactVelocity += shieldImpactAccel * dt;
        shieldImpactValue += shieldImpactVelocity * dt;

        if (Math.abs(shieldImpactValue) < 0.0001f && Math.abs(shieldImpactVelocity) < 0.0001f) {
            shieldImpactValue = 0.0f;
            shieldImpactVelocity = 0.0f;
            shieldImpactArm = null;
        }

        // Each arm's action spring integrates on its own with the same constants.
        for (int i = 0; i < 2; i++) {
            float actionAccel = (-ACTION_ANIM_STIFFNESS * actionAnimValue[i]) - (ACTION_ANIM_DAMPING * actionAnimVelocity[i]);
            actionAnimVelocity[i] += actionAccel * dt;
            actionAnimValue[i] += actionAnimVelocity[i] * dt;

            if (Math.abs(actionAnimValue[i]) < 0.0001f && Math.abs(actionAnimVelocity[i]) < 0.0001f) {
                actionAnimValue[i] = 0.0f;
                actionAnimVelocity[i] = 0.0f;
            }
        }

        // The sneak spring integrates last, using the sneaking state set earlier in this frame.
        sneakSpring.tick(dt);
    }

    /**
     * True as soon as a sprint target is set, before the blend rises, and until the blend falls
     * under 0.001.
     */
    public boolean isSprintSwingActive() {
        return sprintTarget > 0.0f || sprintBlend > 0.001f;
    }

    public boolean isWalkSwingActive() {
        return walkBlend > 0.001f;
    }

    /**
     * Same weight applyToMatrix uses to mix sprint over walk: blend 0.5 and speed factor 0.8 give
     * 0.5 * 0.896 = 0.448.
     */
    public float getSprintBlendAlpha() {
        return smoothStep(sprintBlend) * smoothStep(sprintSpeedFactor);
    }

    /**
     * Applies input offset, walk/sprint swing, fall orbit and flight pose for one arm, in that
     * order; each call also eases that arm's swing slots and lateral gate, so extra calls per
     * frame make them converge faster.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        if (matrix == null) {
            return;
        }

        if (suppressWalkSway) {
            return;
        }

        // In sync mode root motion is scaled to 0.75 and applied along the camera basis with
        // translateLocal; otherwise it is a local translate with offsetZ on the matrix Y axis.
        boolean syncWalkArms = isWalkArmSyncActive();
        float rootScale = syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f;
        boolean skipWalkSway = false;
        if (!skipWalkSway && (offsetX != 0.0f || offsetZ != 0.0f)) {
            if (syncWalkArms) {
                matrix.translateLocal(cameraRightX * (offsetX * rootScale) + cameraForwardX * (offsetZ * rootScale),
                    cameraRightY * (offsetX * rootScale) + cameraForwardY * (offsetZ * rootScale),
                    cameraRightZ * (offsetX * rootScale) + cameraForwardZ * (offsetZ * rootScale));
            } else {
                matrix.translate(offsetX * rootScale, offsetZ * rootScale, 0.0f);
            }
        }

        // Both swings are computed on every call, even at zero blend, because each call also eases
        // their stored slots while animGrounded.
        SwingTransform walk = computeWalkSwing(currentArm);
        SwingTransform sprint = computeSprintSwing(currentArm);
        float sprintAlpha = smoothStep(sprintBlend) * smoothStep(sprintSpeedFactor);
        // Linear mix: alpha 0 is pure walk, 1 pure sprint.
        SwingTransform blended = SwingTransform.blend(walk, sprint, sprintAlpha);
        if (blended != null && currentArm != null) {
            int armIndex = (currentArm == HumanoidArm.LEFT) ? 0 : 1;
            float dt = frameDt > 0.0f ? frameDt : 0.05f;
            // The gate eases toward its target at a 1/20 s fraction of 0.28.
            float smooth = 1.0f - (float) Math.pow(0.72f, dt * 20.0f);
            float targetGate = isSprintLateralTiltEnabled(currentArm) ? 1.0f : 0.0f;
            sprintLateralGate[armIndex] = Mth.lerp(smooth, sprintLateralGate[armIndex], targetGate);
            // The gate only matters as sprint takes over: alpha 0.448 with gate 0 gives 0.552,
            // while alpha 0 keeps the scale at 1.
            float lateralScale = Mth.lerp(sprintAlpha, 1.0f, sprintLateralGate[armIndex]);

            // Only yaw, roll and the side offset are gated; pitch and the forward and up offsets
            // pass through.
            blended = new SwingTransform(
                blended.rotX,
                blended.rotY * lateralScale,
                blended.rotZ * lateralScale,
                blended.offX * lateralScale,
                blended.offY,
                blended.offZ
            );
        }

        if (syncWalkArms && blended != null) {
            blended = blended.scaled(SYNC_WALK_MOTION_SCALE);
        }

        // Rotations apply X, Y, Z then translation in the matrix's local frame, or about the
        // camera axes in sync mode.
        if (blended != null && blended.hasMotion()) {
            if (syncWalkArms) {
                applySwingRootSpace(matrix, blended);
            } else {
                matrix.rotateX(blended.rotX);
                matrix.rotateY(blended.rotY);
                matrix.rotateZ(blended.rotZ);
                matrix.translate(blended.offX, blended.offY, blended.offZ);
            }
        }

        // Fall orbit and flight pose are applied after the swing, stacking on top of it.
        applyFallOrbitMotion(matrix, currentArm, syncWalkArms);
        applyFlightPoseMotion(matrix, currentArm);
    }

    private void applyFallOrbitMotion(Matrix4f matrix, HumanoidArm currentArm, boolean syncWalkArms) {
        if (matrix == null || currentArm == null || fallOrbitBlend <= 0.001f) {
            return;
        }

        int armIndex = (currentArm == HumanoidArm.LEFT) ? 0 : 1;
        // Without sync the right arm gets a negative sign and a half-turn phase offset, so the
        // arms orbit opposite each other; with sync both use the left arm's values.
        float armSign = syncWalkArms ? 1.0f : ((armIndex == 0) ? 1.0f : -1.0f);
        float phase = fallOrbitPhase + (syncWalkArms ? 0.0f : ((armSign < 0.0f) ? Mth.PI : 0.0f));
        // smoothStep eases the blend: 0.5 stays 0.5 and 0.25 gives about 0.16.
        float w = smoothStep(fallOrbitBlend);
        float forward = (Mth.sin(phase) * FALL_ORBIT_FWD_AMP) * w;
        float up = (Mth.cos(phase) * FALL_ORBIT_UP_AMP) * w;
        float pitch = Mth.sin(phase + 0.35f) * FALL_ORBIT_PITCH_AMP * w;
        float roll = (Mth.cos(phase + 0.12f) * FALL_ORBIT_ROLL_AMP) * w * armSign;

        // Sync mode shrinks rotations to 0.65 and offsets to 0.75 and applies them about the
        // camera axes.
        if (syncWalkArms) {
            pitch *= 0.65f;
            roll *= 0.65f;
            forward *= 0.75f;
            up *= 0.75f;

            matrix.rotate(pitch, cameraRightX, cameraRightY, cameraRightZ);
            matrix.rotate(roll, cameraForwardX, cameraForwardY, cameraForwardZ);
            matrix.translateLocal(
                cameraForwardX * forward + cameraUpX * up,
                cameraForwardY * forward + cameraUpY * up,
                cameraForwardZ * forward + cameraUpZ * up
            );
        } else {
            matrix.rotateX(pitch);
            matrix.rotateZ(roll);
            // Without sync the forward term goes on local Y and the up term on local Z.
            matrix.translate(0.0f, forward, up);
        }
    }

    private void applyFlightPoseMotion(Matrix4f matrix, HumanoidArm currentArm) {
        if (matrix == null || currentArm == null || flightPoseBlend <= 0.001f) {
            return;
        }

        // The blend is scaled by 1.12 and clamped before easing, and the eased value is clamped to
        // 0..1 again.
        float easedProgress = Mth.clamp(flightPoseBlend * FLIGHT_POSE_BACK_HIGH_SCALE, 0.0f, 1.0f);
        float w = Mth.clamp(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        LocalPlayer player = Minecraft.getInstance().player;
        Vec3 velocity = player == null ? null : player.getDeltaMovement();
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        // Sway strength follows current speed: mapped over 0.55..1.75 while elytra flying,
        // otherwise over 0.16..0.85.
        float speedBlend = player != null && player.isFallFlying()
            ? Mth.clamp((speed - ELYTRA_POSE_SPEED_MIN) / (ELYTRA_POSE_SPEED_MAX - ELYTRA_POSE_SPEED_MIN), 0.0f, 1.0f)
            : Mth.clamp((speed - CREATIVE_POSE_SPEED_MIN) / (CREATIVE_POSE_SPEED_MAX - CREATIVE_POSE_SPEED_MIN), 0.0f, 1.0f);
        float smoothSpeedBlend = smoothStep(speedBlend);
        // Sway uses the cube of the smoothed speed blend, so a speed blend of 0.5 gives 0.125
        // times w.
        float swayWeight = w * smoothSpeedBlend * smoothSpeedBlend * smoothSpeedBlend;
        float swayTime = player == null ? 0.0f : player.tickCount * FLIGHT_POSE_SWAY_SPEED;

        // Inward yaw reaches 35 degrees at full pose; the left arm turns positive, the right
        // negative.
        float rotInward = (float) Math.toRadians(FLIGHT_POSE_INWARD_DEGREES) * w;
        // Here armSign is -1 for the left arm, the reverse of the walk and fall convention.
        float armSign = currentArm == HumanoidArm.LEFT ? -1.0f : 1.0f;

        if (currentArm == HumanoidArm.LEFT) {
            matrix.rotateY(rotInward);
        } else {
            matrix.rotateY(-rotInward);
        }

        float side = FLIGHT_POSE_SIDE;
        side += Mth.sin(swayTime) * FLIGHT_POSE_SWAY_SIDE_AMP * armSign;
        side *= swayWeight;

        float forward = FLIGHT_POSE_FORWARD * w;
        float up = FLIGHT_POSE_UP * w;
        // The up offset adds a slow sway at a quarter of the side sway rate.
        up += Mth.sin(swayTime * 0.25f + 0.6f) * FLIGHT_POSE_SWAY_UP_AMP * swayWeight;
        float lift = FLIGHT_POSE_LIFT * w;

        // Side goes on local X, forward plus lift on Y and up on Z.
        matrix.translate(side, forward + lift, up);
    }

    /**
     * Non-zero only while elytra flying with the option enabled, off the ground, out of water and
     * with no swim clip playing; it then rises with speed across the elytra range.
     */
    private float resolveFlightPoseTargetBlend(LocalPlayer player) {
        if (player == null || suppressWalkSway) {
            return 0.0f;
        }

        if (player.onGround() || player.isSwimming() || player.isInWater()) {
            return 0.0f;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return 0.0f;
        }

        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return 0.0f;
        }

        Vec3 velocity = player.getDeltaMovement();
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        if (player.isFallFlying()) {
            return Mth.clamp((speed - ELYTRA_POSE_SPEED_MIN) / (ELYTRA_POSE_SPEED_MAX - ELYTRA_POSE_SPEED_MIN), 0.0f, 1.0f);
        }

        return 0.0f;
    }

    public boolean isFlightPoseActive() {
        return flightPoseBlend > 0.001f;
    }

    public float getFlightPoseBlend() {
        return flightPoseBlend;
    }

    /**
     * Rotates about camera right, up and forward in turn, then moves offX along right, offY along
     * forward and offZ along up; translateLocal pre-multiplies, so the offset is not turned by the
     * rotations just applied.
     */
    private void applySwingRootSpace(Matrix4f matrix, SwingTransform swing) {
        if (matrix == null || swing == null) {
            return;
        }

        if (swing.rotX != 0.0f) {
            matrix.rotate(swing.rotX, cameraRightX, cameraRightY, cameraRightZ);
        }
        if (swing.rotY != 0.0f) {
            matrix.rotate(swing.rotY, cameraUpX, cameraUpY, cameraUpZ);
        }
        if (swing.rotZ != 0.0f) {
            matrix.rotate(swing.rotZ, cameraForwardX, cameraForwardY, cameraForwardZ);
        }
        if (swing.offX != 0.0f || swing.offY != 0.0f || swing.offZ != 0.0f) {
            matrix.translateLocal(
                cameraRightX * swing.offX + cameraForwardX * swing.offY + cameraUpX * swing.offZ,
                cameraRightY * swing.offX + cameraForwardY * swing.offY + cameraUpY * swing.offZ,
                cameraRightZ * swing.offX + cameraForwardZ * swing.offY + cameraUpZ * swing.offZ
            );
        }
    }

    /**
     * Applies the jump and sneak springs, spear recoil and idle sway for one arm; partialTicks is
     * not read.
     */
    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        if (matrix == null) {
            return;
        }

        if (suppressWalkSway) {
            return;
        }

        boolean syncWalkArms = isWalkArmSyncActive();
        float rootScale = syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f;

        // jumpValue moves the root along camera up and pitches it: a value of -0.1 gives an offset
        // of -0.085 and a rotation of -0.165.
        if (jumpValue != 0.0f) {
            float offset = jumpValue * JUMP_OFFSET_SCALE * rootScale;
            matrix.translateLocal(cameraUpX * offset, cameraUpY * offset, cameraUpZ * offset);
            matrix.rotateX(jumpValue * JUMP_ROT_SCALE * rootScale);
        }

        // The sneak spring reuses the jump scales, so its rest depth of -0.12 gives -0.102 along
        // up while sneaking.
        float sneakOffset = sneakSpring.offset();
        if (sneakOffset != 0.0f) {
            float offset = sneakOffset * JUMP_OFFSET_SCALE * rootScale;
            matrix.translateLocal(cameraUpX * offset, cameraUpY * offset, cameraUpZ * offset);
            matrix.rotateX(sneakOffset * JUMP_ROT_SCALE * rootScale);
        }

        // Recoil hits only the impact arm, or both arms in sync mode; a value of 0.2 moves 0.5
        // back along camera forward, 0.1 up, and pitches by -0.12.
        if (impactValue != 0.0f && (syncWalkArms || currentArm == impactArm)) {
            float recuo = -impactValue * 2.5f * rootScale;
            float up = impactValue * 0.5f * rootScale;
            matrix.translateLocal(cameraForwardX * recuo + cameraUpX * up, cameraForwardY * recuo + cameraUpY * up, cameraForwardZ * recuo + cameraUpZ * up);
            matrix.rotateX(-impactValue * 0.6f * rootScale);
        }

        // Three sines at different rates give a bob along up, a sway along forward and a pitch
        // tilt, all weighted by idleWeight.
        if (!suppressWalkSway && idleWeight > 0.0f && IDLE_INTENSITY != 0.0f) {
            // Sync mode averages both arms' boosts; otherwise the current arm's boost is used.
            float boost = syncWalkArms ? (idleBoostLeft + idleBoostRight) * 0.5f : getIdleBoost(currentArm);
            float speed = IDLE_SPEED * (1.0f + (boost * IDLE_BALANCE_SPEED_BONUS));
            // The rate is floored at 0.01 so the phase never stalls or runs backwards.
            float phase = idleTime * Math.max(0.01f, speed);
            // With weight 1 and a full boost, intensity is 2 * 4.3 = 8.6, so the bob amplitude is
            // 0.015 * 8.6 = 0.129.
            float intensity = IDLE_INTENSITY * idleWeight * (1.0f + (boost * IDLE_BALANCE_INTENSITY_SCALE)) * rootScale;
            float bob = Mth.sin(phase * 1.35f) * 0.015f * intensity;
            float sway = Mth.sin(phase * 0.90f + 1.2f) * 0.020f * intensity;
            float tilt = Mth.sin(phase * 0.75f + 0.5f) * 0.012f * intensity;
            matrix.translateLocal(cameraForwardX * sway + cameraUpX * bob,
                cameraForwardY * sway + cameraUpY * bob,
                cameraForwardZ * sway + cameraUpZ * bob);
            matrix.rotateX(tilt);

            float jitter = syncWalkArms ? (idleJitterLeft + idleJitterRight) * 0.5f : getIdleJitter(currentArm);
            // Lateral jitter applies only while a balance boost remains, and scales with it.
            if (jitter != 0.0f && boost > 0.0f) {
                float lateral = jitter * IDLE_BALANCE_JITTER_SCALE * boost;
                matrix.translateLocal(cameraRightX * lateral,
                    cameraRightY * lateral,
                    cameraRightZ * lateral);
            }
        }

    }

    /**
     * Applies the smoothed look tilt: yaw tilt about camera up, roll about forward, pitch tilt
     * about right, then the pitch offset along up with a local translate.
     */
    public void applyCameraLookToRoot(Matrix4f matrix) {
        if (matrix == null) {
            return;
        }

        if (suppressWalkSway) {
            return;
        }

        if (cameraTiltY != 0.0f) {
            matrix.rotate(cameraTiltY, cameraUpX, cameraUpY, cameraUpZ);
        }
        if (cameraTiltZ != 0.0f) {
            matrix.rotate(cameraTiltZ, cameraForwardX, cameraForwardY, cameraForwardZ);
        }
        if (cameraPitchTiltX != 0.0f) {
            matrix.rotate(cameraPitchTiltX, cameraRightX, cameraRightY, cameraRightZ);
        }
        if (cameraPitchOffset != 0.0f) {
            matrix.translate(cameraUpX * cameraPitchOffset, cameraUpY * cameraPitchOffset, cameraUpZ * cameraPitchOffset);
        }
    }

    public float getCameraRightX() {
        return cameraRightX;
    }

    public float getCameraRightY() {
        return cameraRightY;
    }

    public float getCameraRightZ() {
        return cameraRightZ;
    }

    /**
     * Unlike the other public apply methods this ignores the boat flag; sync mode uses 0.85 for
     * both arms, otherwise 1.0 for the blocking arm and 0.6 for the other.
     */
    public void applyShieldImpactToRoot(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        if (matrix == null) {
            return;
        }

        boolean syncWalkArms = isWalkArmSyncActive();
        if (shieldImpactValue != 0.0f && shieldImpactArm != null && currentArm != null) {
            float multiplier = syncWalkArms ? 0.85f : (currentArm == shieldImpactArm ? 1.0f : 0.6f);
            // A value of 0.1 on the blocking arm moves 0.5 along camera forward and pitches by
            // -0.05.
            float recuo = shieldImpactValue * 5.0f * multiplier;
            matrix.translateLocal(cameraForwardX * recuo, cameraForwardY * recuo, cameraForwardZ * recuo);
            matrix.rotateX(-shieldImpactValue * 0.5f * multiplier);
        }
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public float getJumpValue() {
        return jumpValue;
    }

    public float getImpactValue() {
        return impactValue;
    }

    public float getShieldImpactValue() {
        return shieldImpactValue;
    }

    public float getActionAnimValue(HumanoidArm arm) {
        if (arm == null) {
            return 0.0f;
        }
        return actionAnimValue[(arm == HumanoidArm.LEFT) ? 0 : 1];
    }

    /**
     * Returns the kicks accumulated since the last call and resets them: two triggers give 2, and
     * an immediate second call gives 0.
     */
    public float consumeActionAnimKick(HumanoidArm arm) {
        if (arm == null) {
            return 0.0f;
        }
        int idx = (arm == HumanoidArm.LEFT) ? 0 : 1;
        float value = actionAnimKick[idx];
        actionAnimKick[idx] = 0.0f;
        return value;
    }

    public float getIdleTime() {
        return idleTime;
    }

    public float getIdleWeight() {
        return idleWeight;
    }

    /**
     * Sets the arm's boost target to full and zeroes its jitter timer so the next updateIdleJitter
     * draws a new target at once.
     */
    public void triggerIdleBalance(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        if (arm == HumanoidArm.LEFT) {
            idleBoostLeftTarget = 1.0f;
            idleJitterLeftTimer = 0.0f;
        } else {
            idleBoostRightTarget = 1.0f;
            idleJitterRightTimer = 0.0f;
        }
    }

    private float getIdleBoost(HumanoidArm arm) {
        if (arm == null) {
            return 0.0f;
        }
        return (arm == HumanoidArm.LEFT) ? idleBoostLeft : idleBoostRight;
    }

    private float getIdleJitter(HumanoidArm arm) {
        if (arm == null) {
            return 0.0f;
        }
        return (arm == HumanoidArm.LEFT) ? idleJitterLeft : idleJitterRight;
    }

    /**
     * Each arm counts down its own timer; on expiry it draws a target in [-1, 1) and a new
     * interval between 0.35 and 0.80 s from the shared random source.
     */
    private void updateIdleJitter(float dt) {
        idleJitterLeftTimer -= dt;
        if (idleJitterLeftTimer <= 0.0f) {
            idleJitterLeftTarget = (idleJitterRandom.nextFloat() * 2.0f) - 1.0f;
            idleJitterLeftTimer = Mth.lerp(idleJitterRandom.nextFloat(), IDLE_BALANCE_JITTER_MIN, IDLE_BALANCE_JITTER_MAX);
        }
        idleJitterRightTimer -= dt;
        if (idleJitterRightTimer <= 0.0f) {
            idleJitterRightTarget = (idleJitterRandom.nextFloat() * 2.0f) - 1.0f;
            idleJitterRightTimer = Mth.lerp(idleJitterRandom.nextFloat(), IDLE_BALANCE_JITTER_MIN, IDLE_BALANCE_JITTER_MAX);
        }
        // At dt = 0.05 the jitter closes 0.35 of the gap per frame.
        float jitterLerp = 1.0f - (float) Math.pow(1.0f - IDLE_BALANCE_JITTER_RAMP, dt * 20.0f);
        idleJitterLeft = Mth.lerp(jitterLerp, idleJitterLeft, idleJitterLeftTarget);
        idleJitterRight = Mth.lerp(jitterLerp, idleJitterRight, idleJitterRightTarget);
    }

    /**
     * Checks only the block directly under the player's block position.
     */
    private static boolean isStandingOnSlime(LocalPlayer player) {
        if (player == null || player.level() == null) {
            return false;
        }
        return player.level().getBlockState(player.blockPosition().below()).is(Blocks.SLIME_BLOCK);
    }

    /**
     * Any failed check vetoes the sprint swing; the last one requires forward input above 0.1 or
     * walk animation speed above 0.05.
     */
    private boolean shouldApplySprintSwing(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableSprintArmSwing()) {
            return false;
        }
        if (PunchyConfig.getSprintArmSwingIntensity() <= 0.0f) {
            return false;
        }
        if (suppressWalkSway) {
            return false;
        }
        if (isSubmergedWithoutGround(player)) {
            return false;
        }
        if (!player.isSprinting()) {
            return false;
        }
        if (player.isCrouching() || player.isSwimming() || player.isFallFlying()) {
            return false;
        }
        if (player.isUsingItem()) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        return player.zza > 0.1f || player.walkAnimation.speed() > 0.05f;
    }

    /**
     * Much like the sprint checks but without requiring sprinting; the walk-on-water clip also
     * vetoes it, and any move factor above 0.02 allows it.
     */
    private boolean shouldApplyWalkSwing(LocalPlayer player, float moveFactor) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableCustomWalk()) {
            return false;
        }
        if (suppressWalkSway) {
            return false;
        }
        if (isSubmergedWithoutGround(player)) {
            return false;
        }
        if (player.isCrouching() || player.isSwimming() || player.isFallFlying()) {
            return false;
        }
        if (player.isUsingItem()) {
            return false;
        }
        // No walk swing while the walk-on-water clip is playing.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.WALK_ON_WATER_CLIP) {
            return false;
        }
        return moveFactor > 0.02f;
    }

    /**
     * Uses isGrounded from the latest updateFrame, already corrected for slime.
     */
    private boolean isSubmergedWithoutGround(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        return player.isUnderWater() && !isGrounded;
    }

    /**
     * Computes this arm's walk targets from the phase, eases its stored slot toward them while
     * animGrounded, and returns the stored values; when animGrounded is false the slot is
     * untouched, so the last grounded swing is held.
     */
    private SwingTransform computeWalkSwing(HumanoidArm currentArm) {
        if (currentArm == null) {
            return SwingTransform.empty();
        }

        boolean syncWalkArms = isWalkArmSyncActive();

        float walkEased = smoothStep(walkBlend);
        float effectiveSpeed = animGrounded ? walkSpeedFactor : 1.0f;
        float weight = walkEased * effectiveSpeed;

        int armIndex = (currentArm == HumanoidArm.LEFT) ? 0 : 1;
        // Sync mode reads and writes slot 0 for both arms and drops the sign and half-turn offset,
        // so the arms move together.
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1.0f : ((armIndex == 0) ? 1.0f : -1.0f);
        float phase = walkPhase + (syncWalkArms ? 0.0f : ((armSign < 0.0f) ? Mth.PI : 0.0f));
        float targetPitch = 0.0f;
        float targetYaw = 0.0f;
        float targetRoll = 0.0f;
        float targetSide = 0.0f;
        float targetUp = 0.0f;

        if (weight > 0.0001f) {
            float stride = Mth.sin(phase);
            float stride2 = Mth.sin(phase * 2.0f + 0.35f);
            float side = Mth.sin(phase + 0.4f);
            float contact = Math.abs(stride);

            targetPitch = (stride * WALK_PITCH_AMP + stride2 * WALK_PITCH_AMP_2 * 0.55f) * weight;
            targetYaw = (Mth.sin(phase + 1.1f) * WALK_YAW_AMP * 0.75f + Mth.sin(phase * 2.0f + 0.2f) * WALK_YAW_AMP_2 * 0.5f)
                * weight * armSign + WALK_INWARD_YAW * weight * armSign;
            targetRoll = (Mth.cos(phase + 0.35f) * WALK_ROLL_AMP * 0.8f + Mth.sin(phase * 1.4f + 0.3f) * WALK_ROLL_AMP_2 * 0.45f)
                * weight * armSign + WALK_INWARD_ROLL * weight * armSign;
            // A side sine of 1 at full weight on the left arm gives 1.85 * 0.70 = 1.295; the right
            // arm mirrors it through armSign.
            targetSide = side * WALK_SIDE_AMP * 0.70f * weight * armSign;
            float uBias = stride * stride * WALK_SIDE_UP_AMP * 0.35f * weight;
            // Up dips with contact (the absolute stride), adds a double-rate bob, plus a small
            // stride-squared lift.
            targetUp = (-contact * WALK_UP_AMP * 0.55f + Mth.cos(phase * 2.0f + 0.2f) * WALK_UP_AMP * 0.25f) * weight + uBias;

            targetPitch *= WALK_TILT_BOOST;
            targetYaw *= WALK_TILT_BOOST;
            targetRoll *= WALK_TILT_BOOST;

            if (syncWalkArms) {
                targetPitch *= SYNC_WALK_ROTATION_SCALE;
                targetYaw *= SYNC_WALK_ROTATION_SCALE;
                targetRoll *= SYNC_WALK_ROTATION_SCALE;
                targetSide *= SYNC_WALK_SIDE_SCALE;
                targetUp *= SYNC_WALK_UP_SCALE;
            }
        }

        if (animGrounded) {
            float dt = frameDt > 0.0f ? frameDt : 0.05f;
            // Slots ease at 1 - 0.6^(dt*20), which is 0.4 per 1/20 s.
            float smooth = 1.0f - (float) Math.pow(0.60f, dt * 20.0f);

            walkRotX[sourceIndex] = Mth.lerp(smooth, walkRotX[sourceIndex], targetPitch);
            walkRotY[sourceIndex] = Mth.lerp(smooth, walkRotY[sourceIndex], targetYaw);
            walkRotZ[sourceIndex] = Mth.lerp(smooth, walkRotZ[sourceIndex], targetRoll);
            walkOffSide[sourceIndex] = Mth.lerp(smooth, walkOffSide[sourceIndex], targetSide);
            walkOffUp[sourceIndex] = Mth.lerp(smooth, walkOffUp[sourceIndex], targetUp);

            // Copying into slot 1 keeps the right slot equal to the shared one, so it holds those
            // values when sync ends.
            if (syncWalkArms) {
                walkRotX[1] = walkRotX[0];
                walkRotY[1] = walkRotY[0];
                walkRotZ[1] = walkRotZ[0];
                walkOffSide[1] = walkOffSide[0];
                walkOffUp[1] = walkOffUp[0];
            }
        }

        // Walk puts side in offX and up in offZ, leaving the forward slot at 0.
        return new SwingTransform(
            walkRotX[sourceIndex],
            walkRotY[sourceIndex],
            walkRotZ[sourceIndex],
            walkOffSide[sourceIndex],
            0.0f,
            walkOffUp[sourceIndex]
        );
    }

    /**
     * The pose clip is checked first; a playing pose or swim clip carrying the effect turns sync
     * on.
     */
    private boolean isWalkArmSyncActive() {
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && poseClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT)) {
            return true;
        }

        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        return swimClip != null && PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            && swimClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT);
    }

    /**
     * Same structure as computeWalkSwing, but weighted by configured intensity times 0.75 (times
     * 0.70 more in sync), with roll gated by the held item and smoothing at 1 - 0.52^(dt*20).
     */
    private SwingTransform computeSprintSwing(HumanoidArm currentArm) {
        if (currentArm == null) {
            return SwingTransform.empty();
        }

        boolean allowLateralTilt = isSprintLateralTiltEnabled(currentArm);
        boolean syncWalkArms = isWalkArmSyncActive();

        float eased = smoothStep(sprintBlend);
        float intensity = PunchyConfig.getSprintArmSwingIntensity() * 0.75f;
        float effectiveSpeed = animGrounded ? sprintSpeedFactor : 1.0f;
        float weight = eased * effectiveSpeed * intensity * (syncWalkArms ? 0.70f : 1.0f);

        int armIndex = (currentArm == HumanoidArm.LEFT) ? 0 : 1;
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1.0f : ((armIndex == 0) ? 1.0f : -1.0f);
        float phase = sprintPhase + (syncWalkArms ? 0.0f : ((armSign < 0.0f) ? Mth.PI : 0.0f));
        float targetPitch = 0.0f;
        float targetYaw = 0.0f;
        float targetRoll = 0.0f;
        float targetForward = 0.0f;
        float targetUp = 0.0f;
        if (weight > 0.0001f) {
            float stride = Mth.sin(phase);
            float stride2 = Mth.sin(phase * 2.0f + 0.2f);
            float contact = Math.abs(stride);

            targetPitch = (stride * SPRINT_PITCH_AMP * 1.2f + stride2 * SPRINT_PITCH_AMP_2 * 0.9f
                - contact * 0.035f) * weight;
            targetYaw = (Mth.sin(phase + 1.1f) * SPRINT_YAW_AMP * 0.65f + Mth.sin(phase * 2.2f + 0.22f) * SPRINT_YAW_AMP_2 * 0.45f)
                * weight * armSign + SPRINT_INWARD_YAW * weight * armSign;
            // With intensity 1 and full blend the static term adds 0.75 * 0.436 = 0.327 rad, then
            // 0.419 after the tilt boost.
            targetYaw += armSign * SPRINT_INWARD_YAW_STATIC * eased * intensity;
            if (allowLateralTilt) {
                targetRoll = (Mth.cos(phase + 0.35f) * SPRINT_ROLL_AMP * 0.85f + Mth.sin(phase * 1.6f + 0.35f) * SPRINT_ROLL_AMP_2 * 0.55f)
                    * weight * armSign + SPRINT_INWARD_ROLL * weight * armSign;
            }
            // Forward uses only the positive half of stride plus a double-rate term; that forward,
            // clamped to 1, also pitches the arm up.
            targetForward = (Math.max(0.0f, stride) * SPRINT_FWD_AMP * 0.9f + stride2 * SPRINT_FWD_AMP_2 * 0.45f) * weight;
            float forwardUpBias = Mth.clamp(targetForward, 0.0f, 1.0f) * SPRINT_FWD_PITCH_UP * weight;
            targetPitch -= forwardUpBias;
            targetUp = (-contact * SPRINT_UP_AMP * 0.7f + Mth.cos(phase * 2.0f + 0.3f) * SPRINT_UP_AMP * 0.25f) * weight;

            targetPitch *= SPRINT_TILT_BOOST;
            targetYaw *= SPRINT_TILT_BOOST;
            targetRoll *= SPRINT_TILT_BOOST;
        }

        if (animGrounded) {
            float dt = frameDt > 0.0f ? frameDt : 0.05f;
            float smooth = 1.0f - (float) Math.pow(0.52f, dt * 20.0f);

            sprintRotX[sourceIndex] = Mth.lerp(smooth, sprintRotX[sourceIndex], targetPitch);
            sprintRotY[sourceIndex] = Mth.lerp(smooth, sprintRotY[sourceIndex], targetYaw);
            sprintRotZ[sourceIndex] = Mth.lerp(smooth, sprintRotZ[sourceIndex], targetRoll);
            sprintOffFwd[sourceIndex] = Mth.lerp(smooth, sprintOffFwd[sourceIndex], targetForward);
            sprintOffUp[sourceIndex] = Mth.lerp(smooth, sprintOffUp[sourceIndex], targetUp);

            if (syncWalkArms) {
                sprintRotX[1] = sprintRotX[0];
                sprintRotY[1] = sprintRotY[0];
                sprintRotZ[1] = sprintRotZ[0];
                sprintOffFwd[1] = sprintOffFwd[0];
                sprintOffUp[1] = sprintOffUp[0];
            }
        }

        // Sprint puts forward in offY and up in offZ, leaving side at 0.
        return new SwingTransform(
            sprintRotX[sourceIndex],
            sprintRotY[sourceIndex],
            sprintRotZ[sourceIndex],
            0.0f,
            sprintOffFwd[sourceIndex],
            sprintOffUp[sourceIndex]
        );
    }

    /**
     * Returns true when no client, player or arm is known; otherwise false if either the rendered
     * stack or the actually held stack disables tilt.
     */
    private static boolean isSprintLateralTiltEnabled(HumanoidArm currentArm) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || currentArm == null) {
            return true;
        }

        LocalPlayer player = client.player;
        ItemStack baseStack = getStackForArm(player, currentArm);
        boolean left = currentArm == HumanoidArm.LEFT;
        ItemStack renderStack = PunchyAnimationManager.resolveRenderStack(player, currentArm, baseStack);

        if (isSprintLateralTiltDisabledForStack(renderStack, left)) {
            return false;
        }
        if (isSprintLateralTiltDisabledForStack(baseStack, left)) {
            return false;
        }
        return true;
    }

    /**
     * Tries the resolved kind first, then the block categories for block items, then INGREDIENT;
     * LinkedHashSet keeps that order and drops repeats. The first profile whose flag is TRUE
     * disables tilt, and a null flag counts as false.
     */
    private static boolean isSprintLateralTiltDisabledForStack(ItemStack stack, boolean left) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        LinkedHashSet<ToolKind> candidates = new LinkedHashSet<>();
        ToolKind resolved = ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT);
        if (resolved != null) {
            candidates.add(resolved);
        }
        if (stack.getItem() instanceof BlockItem) {
            candidates.add(ToolKind.FULL_BLOCK);
            candidates.add(ToolKind.BLOCK);
            candidates.add(ToolKind.BUILDING_BLOCKS);
            candidates.add(ToolKind.COLORED_BLOCKS);
            candidates.add(ToolKind.NATURAL_BLOCKS);
            candidates.add(ToolKind.FUNCTIONAL_BLOCKS);
        }
        candidates.add(ToolKind.INGREDIENT);

        for (ToolKind kind : candidates) {
            ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, left);
            if (profile != null && Boolean.TRUE.equals(profile.disableSprintLateralTilt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an arm to a hand by comparing with the main arm: for a left-handed player the LEFT arm
     * gives the main-hand item.
     */
    private static ItemStack getStackForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return ItemStack.EMPTY;
        }

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        boolean armIsMain = (arm == HumanoidArm.RIGHT) == mainRight;
        return armIsMain ? player.getMainHandItem() : player.getOffhandItem();
    }

    /**
     * Hermite ease 3t^2 - 2t^3 on the clamped input: 0 and 1 map to themselves and 0.8 gives
     * 0.896.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float wrapRadians(float value) {
        return (float) Math.atan2(Math.sin(value), Math.cos(value));
    }

    /**
     * Sneak dip spring: flipping the sneak state kicks velocity (-0.4 down, +1.0 up), and tick
     * pulls the value toward -0.12 while sneaking or 0 otherwise.
     */
    private static final class SneakSpringState {
        private static final float TARGET_DEPTH = -0.12f;
        private static final float DOWN_STIFFNESS = 22.0f;
        private static final float UP_STIFFNESS = 22.0f;
        /**
         * Damping 14 with stiffness 22 gives a ratio of about 1.49, so the value settles without
         * oscillating after a kick.
         */
        private static final float DAMPING = 14.0f;
        private static final float DOWN_IMPULSE = -0.40f;
        private static final float UP_IMPULSE = 1.00f;

        private float value;
        private float velocity;
        private boolean sneaking;

        /**
         * Repeated calls with an unchanged state add nothing.
         */
        void setSneaking(boolean sneaking) {
            if (this.sneaking == sneaking) {
                return;
            }
            this.sneaking = sneaking;
            velocity += sneaking ? DOWN_IMPULSE : UP_IMPULSE;
        }

        void tick(float dt) {
            float target = sneaking ? TARGET_DEPTH : 0.0f;
            float stiffness = sneaking ? DOWN_STIFFNESS : UP_STIFFNESS;
            float accel = (stiffness * (target - value)) - (DAMPING * velocity);
            velocity += accel * dt;
            value += velocity * dt;

            // Snaps to 0 only when not sneaking; while sneaking it rests at the target depth
            // instead.
            if (!sneaking && Math.abs(value) < 0.0001f && Math.abs(velocity) < 0.0001f) {
                value = 0.0f;
                velocity = 0.0f;
            }
        }

        float offset() {
            return value;
        }
    }

    /**
     * Immutable bundle of three rotations and three offsets; scaling and mixing build new
     * instances.
     */
    private static final class SwingTransform {
        final float rotX;
        final float rotY;
        final float rotZ;
        final float offX;
        final float offY;
        final float offZ;

        private SwingTransform(float rotX, float rotY, float rotZ, float offX, float offY, float offZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
        }

        static SwingTransform empty() {
            return new SwingTransform(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        /**
         * Any component beyond 1e-5 in magnitude counts as motion.
         */
        boolean hasMotion() {
            return Math.abs(rotX) > 1.0e-5f
                || Math.abs(rotY) > 1.0e-5f
                || Math.abs(rotZ) > 1.0e-5f
                || Math.abs(offX) > 1.0e-5f
                || Math.abs(offY) > 1.0e-5f
                || Math.abs(offZ) > 1.0e-5f;
        }

        /**
         * The scale is clamped to 0..2 before multiplying every component.
         */
        SwingTransform scaled(float scale) {
            float s = Mth.clamp(scale, 0.0f, 2.0f);
            return new SwingTransform(
                rotX * s,
                rotY * s,
                rotZ * s,
                offX * s,
                offY * s,
                offZ * s
            );
        }

        /**
         * Returns the non-null side if only one is null and null if both are; otherwise lerps each
         * component with alpha clamped to 0..1.
         */
        static SwingTransform blend(SwingTransform a, SwingTransform b, float alpha) {
            if (a == null && b == null) {
                return null;
            }
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
            float t = Mth.clamp(alpha, 0.0f, 1.0f);
            float inv = 1.0f - t;
            return new SwingTransform(
                a.rotX * inv + b.rotX * t,
                a.rotY * inv + b.rotY * t,
                a.rotZ * inv + b.rotZ * t,
                a.offX * inv + b.offX * t,
                a.offY * inv + b.offY * t,
                a.offZ * inv + b.offZ * t
            );
        }
    }
}
