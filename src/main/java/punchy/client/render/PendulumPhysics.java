/*
 * Simulates a damped spring pendulum for each arm and adds its swing as an extra rotation on the
 * render pose stack. updateFrame samples the local player once per frame into shared frame fields
 * and bumps a frame counter. The samples are elapsed time, camera yaw and pitch change, walk
 * animation, vertical velocity, ground contact and shader state. applyTo resolves the tuning
 * settings, steps that arm's State at most once per frame ID, and multiplies the pose by the swing
 * rotated about a pivot. updateFrame must run first; until it has, applyTo does nothing, and
 * getLastAppliedMatrix returns a copy only of a matrix made this frame.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.state.MovementStateMachine;

/**
 * All sway state lives in this one shared instance from get(): per-arm pendulums plus the last
 * sampled frame inputs.
 */
public class PendulumPhysics {
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /**
     * Global defaults read afresh by resolveSettings on every applyTo call, so a change takes
     * effect on the next frame; each non-null per-tool override field replaces one of them.
     */
    public static float PENDULUM_LIMIT_DEG = 55f;
    public static float PENDULUM_FORCE = 0.75f;
    public static float PENDULUM_SPEED = 16.0f;
    public static float PENDULUM_CAMERA_SENS = 0.3f;
    public static float PENDULUM_GRAVITY = 25.0f;
    public static float PENDULUM_MOTION_SENS = 0.2f;

    /**
     * NaN marks "no previous sample", so the first frame after start or reset gets a camera delta
     * of zero rather than a jump from zero degrees.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    /**
     * Set at construction, so the first dt spans the time since then; updateFrame caps it at 0.1
     * seconds.
     */
    private long lastUpdateTime = System.nanoTime();

    /**
     * One arm's pendulum: angleX is the pitch swing and angleZ the side swing, in degrees, with
     * velocities in degrees per second; the last* fields hold the previous inputs so that only
     * their change drives the swing.
     */
    private static final class State {
        private static final float WALK_TO_YAW = 18.0f;
        private static final float WALK_TO_PITCH = 16.0f;
        private static final float WALK_BOB_TO_YAW = 12.0f;
        /**
         * Scales offset changes before the walk gains: an offset change of 0.01 becomes 0.6, then
         * times 18 gives a yaw target of 10.8.
         */
        private static final float WALK_MOTION_REFERENCE_RATE = 60.0f;
        private static final float JUMP_TO_PITCH = 36.0f;
        private static final float IMPACT_TO_PITCH = 42.0f;
        private static final float SHIELD_TO_PITCH = 30.0f;
        private static final float ACTION_ANIM_TO_PITCH = 34.0f;
        /**
         * A kick of 1 adds 220 to velocityX and moves angleX by 1.8 degrees at once.
         */
        private static final float ACTION_ANIM_KICK_TO_PITCH = 220.0f;
        private static final float ACTION_ANIM_KICK_ANGLE = 1.8f;
        /**
         * A velY drop of 0.08 in one step gives 0.08 * 460 = 36.8, under the cap; a drop of 0.3
         * gives 138, clamped to 120.
         */
        private static final float VERTICAL_DV_TO_PITCH = 460.0f;
        private static final float VERTICAL_IMPULSE_MAX = 120.0f;
        private static final float TAKEOFF_IMPULSE = 180.0f;
        private static final float LANDING_IMPULSE = 240.0f;
        private static final float TAKEOFF_ANGLE_KICK = 4.5f;
        private static final float LANDING_ANGLE_KICK = 6.0f;
        /**
         * velY of -0.5 shifts the target by 14 degrees; velY of -1 gives 28, clamped to 18.
         */
        private static final float VERTICAL_VEL_TO_TARGET = 28.0f;
        private static final float VERTICAL_TARGET_MAX = 18.0f;

        float angleX;
        float angleZ;
        float prevAngleX;
        float prevAngleZ;
        
        float velocityX;
        float velocityZ;
        float lastOffsetX;
        float lastOffsetZ;
        float lastJumpValue;
        float lastImpactValue;
        float lastShieldImpactValue;
        float lastActionAnimValue;
        float lastVelY;
        boolean motionInitialized;
        boolean verticalInitialized;
        boolean prevOnGround = true;
        
        boolean hitLimitX;
        boolean hitLimitZ;
        
        /**
         * lastFrameId stops a second step in one frame; lastAppliedFrameId tells
         * getLastAppliedMatrix whether the stored matrix belongs to the current frame.
         */
        long lastFrameId = -1L;
        long lastAppliedFrameId = -1L;

        void update(float dt, float yawDeltaDeg, float pitchDeltaDeg, float playerPitchDeg,
                    float walkSpeed, float walkPos, float velY, boolean onGround,
                    ResolvedSettings settings, HumanoidArm arm) {
            // Used only in limit bounces, where velocity is reversed and scaled by 0.1 * 0.25 =
            // 0.025, so 200 becomes -5.
            float invMass = 0.1f;

            float restitution = 0.25f;
            
            // Divided by settings.speed below: the default speed of 16 gives a damping of 2.2 / 16
            // = 0.1375.
            float angularDampingBase = 2.2f;
            // Below this, both angle and velocity snap to zero so the swing settles fully instead
            // of drifting at tiny values.
            float stopThreshold = 0.00025f;
            // Previous angles are stored before any kick so the bounce test sees the angle from
            // the start of this step.
            prevAngleX = angleX;
            prevAngleZ = angleZ;

            // Example with defaults: force 0.75 gives cameraForce 15; a 2 degree yaw turn at
            // sensitivity 0.3 gives camYawDelta -0.6, so velocityZ rises by 45, while a 2 degree
            // pitch change lowers velocityX by 9.
            float camYawDelta = -yawDeltaDeg * settings.cameraSens;
            float camPitchDelta = -pitchDeltaDeg * settings.cameraSens;
            float cameraForce = settings.force * 20.0f;
            velocityZ -= camYawDelta * cameraForce * 5.0f;
            velocityX += camPitchDelta * cameraForce;

            // With no state machine, the walk, jump, impact, shield and action inputs are skipped,
            // but camera and vertical motion still drive the pendulum.
            var sm = MovementStateMachine.get();
            if (sm != null) {
                float curOffX = sm.getOffsetX();
                float curOffZ = sm.getOffsetZ();
                float curJumpValue = sm.getJumpValue();
                float curImpactValue = sm.getImpactValue();
                float curShieldImpactValue = sm.getShieldImpactValue();
                float curActionAnimValue = sm.getActionAnimValue(arm);
                // Read on every step, whatever motionSens is.
                float actionAnimKick = sm.consumeActionAnimKick(arm);
                // Seeding the last values on first sight makes the first deltas zero rather than
                // the full current values.
                if (!motionInitialized) {
                    lastOffsetX = curOffX;
                    lastOffsetZ = curOffZ;
                    lastJumpValue = curJumpValue;
                    lastImpactValue = curImpactValue;
                    lastShieldImpactValue = curShieldImpactValue;
                    lastActionAnimValue = curActionAnimValue;
                    motionInitialized = true;
                }

                float normFactor = WALK_MOTION_REFERENCE_RATE;
                float dOffX = (curOffX - lastOffsetX) * normFactor;
                float dOffZ = (curOffZ - lastOffsetZ) * normFactor;
                // Only the offsets are scaled by the reference rate; these four are raw per-step
                // differences.
                float dJump = (curJumpValue - lastJumpValue);
                float dImpact = (curImpactValue - lastImpactValue);
                float dShield = (curShieldImpactValue - lastShieldImpactValue);
                float dActionAnim = (curActionAnimValue - lastActionAnimValue);
                lastOffsetX = curOffX;
                lastOffsetZ = curOffZ;
                lastJumpValue = curJumpValue;
                lastImpactValue = curImpactValue;
                lastShieldImpactValue = curShieldImpactValue;
                lastActionAnimValue = curActionAnimValue;

                // A motionSens of zero turns off walk, jump, impact and shield input, but the
                // action animation below still applies.
                if (settings.motionSens != 0.0f) {
                    float motionYawTarget = dOffX * WALK_TO_YAW;
                    float motionPitchTarget = (dOffZ * WALK_TO_PITCH) + (dJump * JUMP_TO_PITCH)
                            + (dImpact * IMPACT_TO_PITCH) + (dShield * SHIELD_TO_PITCH);

                    if (walkSpeed > 0.01f) {
                        // Subtle side-to-side sway driven by the walk animation.
                        float bob = (float) Math.sin(walkPos * 1.1f) * walkSpeed;
                        motionYawTarget += bob * WALK_BOB_TO_YAW;
                    }

                    // Yaw targets are subtracted, like the camera yaw above, so both push the side
                    // swing in the same sense.
                    velocityZ -= motionYawTarget * settings.motionSens;
                    velocityX += motionPitchTarget * settings.motionSens;
                }

                velocityX += dActionAnim * ACTION_ANIM_TO_PITCH;
                if (actionAnimKick != 0.0f) {
                    velocityX += actionAnimKick * ACTION_ANIM_KICK_TO_PITCH;
                    angleX += actionAnimKick * ACTION_ANIM_KICK_ANGLE;
                }
            }

            // The floor keeps vertical motion felt at low sensitivity: the default motionSens of
            // 0.2 gives 0.55.
            float verticalScale = Math.max(0.55f, Math.abs(settings.motionSens));
            // The first step only records velY and ground state, so spawning or a reset causes no
            // kick.
            if (!verticalInitialized) {
                lastVelY = velY;
                prevOnGround = onGround;
                verticalInitialized = true;
            } else {
                float velYDelta = velY - lastVelY;
                lastVelY = velY;

                // Kick from the change in vertical velocity.
                float verticalImpulse = Mth.clamp(-velYDelta * VERTICAL_DV_TO_PITCH, -VERTICAL_IMPULSE_MAX, VERTICAL_IMPULSE_MAX);
                // Falling faster, which lowers velY, gives a positive impulse on the pitch swing.
                velocityX += verticalImpulse;

                // Takeoff needs velY above 0.08, so walking off a ledge gives no takeoff kick;
                // regaining ground contact always gives the landing kick.
                if (prevOnGround && !onGround && velY > 0.08f) {
                    angleX -= TAKEOFF_ANGLE_KICK;
                    velocityX -= TAKEOFF_IMPULSE;
                } else if (!prevOnGround && onGround) {
                    angleX += LANDING_ANGLE_KICK;
                    velocityX += LANDING_IMPULSE;
                }
                prevOnGround = onGround;
            }
            
            // The pitch swing rests at the view pitch shifted by the vertical-velocity offset, not
            // at zero.
            float targetAngleX = playerPitchDeg;

            float verticalTarget = Mth.clamp(-velY * VERTICAL_VEL_TO_TARGET, -VERTICAL_TARGET_MAX, VERTICAL_TARGET_MAX);
            targetAngleX += verticalTarget * verticalScale;

            // If only one limit is positive it serves both directions, so up 30 and down 0 clamp
            // to [-30, 30]; if neither is positive there is no clamp.
            if (settings.limitDegUp > 0f || settings.limitDegDown > 0f) {
                float up = settings.limitDegUp > 0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0f ? settings.limitDegDown : settings.limitDegUp;
                targetAngleX = Mth.clamp(targetAngleX, -down, up);
            }

            // The pitch spring pulls toward the target; the side spring pulls toward zero at 60%
            // strength, which is 15 at the default gravity of 25.
            float springX = (targetAngleX - angleX) * settings.gravity;
            float springZ = (0.0f - angleZ) * (settings.gravity * 0.6f);

            // The floor of 0.001 avoids dividing by a speed of zero.
            float damping = angularDampingBase / Math.max(settings.speed, 0.001f);
            float accelX = springX - (velocityX * damping);
            float accelZ = springZ - (velocityZ * damping);

            // Velocity is updated before the angle, so the angle moves with this step's velocity;
            // the exponential factor then adds more decay, e.g. dt 0.016 and damping 0.1375 give
            // about 0.9978.
            velocityX += accelX * dt;
            velocityZ += accelZ * dt;

            float dampFactor = (float) Math.exp(-damping * dt);
            velocityX *= dampFactor;
            velocityZ *= dampFactor;

            angleX += velocityX * dt;
            angleZ += velocityZ * dt;

            // The side limit uses the larger of the up and down limits.
            if (settings.limitDegUp > 0f || settings.limitDegDown > 0f) {
                float up = settings.limitDegUp > 0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0f ? settings.limitDegDown : settings.limitDegUp;
                float limitHorizontal = Math.max(up, down);

                // Only bounce when the previous angle was still inside the limits.
                boolean wasInsideX = prevAngleX > -down && prevAngleX < up;
                boolean wasInsideZ = Math.abs(prevAngleZ) < limitHorizontal;

                // The angle is always clamped; the velocity bounces back only when the angle
                // crossed the limit during this step while moving outward, so an angle already
                // outside, e.g. after a kick, is clamped with its velocity left alone.
                if (angleX > up) {
                    angleX = up;
                    if (wasInsideX && velocityX > 0.0f) {
                        velocityX = -velocityX * invMass;
                        velocityX *= restitution;
                    }
                } else if (angleX < -down) {
                    angleX = -down;
                    if (wasInsideX && velocityX < 0.0f) {
                        velocityX = -velocityX * invMass;
                        velocityX *= restitution;
                    }
                }

                if (angleZ > limitHorizontal) {
                    angleZ = limitHorizontal;
                    if (wasInsideZ && velocityZ > 0.0f) {
                        velocityZ = -velocityZ * invMass;
                        velocityZ *= restitution;
                    }
                } else if (angleZ < -limitHorizontal) {
                    angleZ = -limitHorizontal;
                    if (wasInsideZ && velocityZ < 0.0f) {
                        velocityZ = -velocityZ * invMass;
                        velocityZ *= restitution;
                    }
                }
            }

            // angleX snaps only near zero, so with a nonzero target pitch it rests at the target
            // without snapping.
            if (Math.abs(angleX) < stopThreshold && Math.abs(velocityX) < stopThreshold) {
                angleX = 0.0f;
                velocityX = 0.0f;
            }
            if (Math.abs(angleZ) < stopThreshold && Math.abs(velocityZ) < stopThreshold) {
                angleZ = 0.0f;
                velocityZ = 0.0f;
            }
        }
    }

    /**
     * States are created on first use per arm; lastApplied keeps the sway matrix from the latest
     * applyTo for that arm.
     */
    private final EnumMap<HumanoidArm, State> states = new EnumMap<>(HumanoidArm.class);
    private final EnumMap<HumanoidArm, Matrix4f> lastApplied = new EnumMap<>(HumanoidArm.class);

    /**
     * Written by updateFrame and read by applyTo for every arm in the same frame.
     */
    private float frameDt;
    private float frameYawDelta;
    private float framePitchDelta;
    private float framePitch;
    private float frameWalkSpeed;
    private float frameWalkPos;
    private float frameVelY;
    private boolean frameOnGround;
    private boolean frameShaderActive;
    private boolean frameValid;
    private long frameId;

    /**
     * A null player resets everything, so the next valid frame starts from fresh samples.
     */
    public void updateFrame(LocalPlayer player, float partialTick) {
        if (player == null) {
            reset();
            return;
        }

        long now = System.nanoTime();
        // A non-positive dt returns before frameId changes, so applyTo neither steps again nor
        // sees new inputs; the cap makes a 0.5 second stall step as 0.1.
        float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
        lastUpdateTime = now;

        if (dt <= 0.0f) return;
        if (dt > 0.1f) dt = 0.1f;

        float yaw = player.getViewYRot(partialTick);
        float pitch = player.getViewXRot(partialTick);

        if (Float.isNaN(lastYaw)) lastYaw = yaw;
        if (Float.isNaN(lastPitch)) lastPitch = pitch;

        // Wrapping turns a crossing from 359 to 1 into +2 rather than -358; pitch stays within
        // plus or minus 90 and needs no wrap.
        float camYawDelta = Mth.wrapDegrees(yaw - lastYaw);
        float camPitchDelta = pitch - lastPitch;

        lastYaw = yaw;
        lastPitch = pitch;

        this.frameWalkSpeed = player.walkAnimation.speed();
        this.frameWalkPos = player.walkAnimation.position();
        this.frameVelY = (float) player.getDeltaMovement().y;
        this.frameOnGround = player.onGround();
        this.frameShaderActive = detectShaderStateStable();

        this.frameDt = dt;
        this.frameYawDelta = camYawDelta;
        this.framePitchDelta = camPitchDelta;
        this.framePitch = pitch;
        this.frameValid = true;
        // Each updateFrame call opens a new frame ID, which lets every arm step once more.
        this.frameId++;
    }

    public void applyTo(PoseStack poseStack, ToolTuning.PhysicsMode mode, Vector3f pivot, ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTick) {
        // In these cases the pose is untouched and lastApplied is not updated, so
        // getLastAppliedMatrix returns null for this frame.
        if (poseStack == null || mode == null || mode == ToolTuning.PhysicsMode.NONE) return;
        if (!frameValid || arm == null) return;

        ResolvedSettings settings = resolveSettings(overrides);

        // The state is looked up before any early return so that even a zero swing records this
        // frame as applied.
        State state = states.computeIfAbsent(arm, key -> new State());
        // Each arm advances its simulation at most once per frame, even if applyTo is called
        // several times for that arm; later calls in the same frame reuse its angles.
        if (state.lastFrameId != frameId) {
            state.update(frameDt, frameYawDelta, framePitchDelta, framePitch, frameWalkSpeed, frameWalkPos, frameVelY, frameOnGround, settings, arm);
            state.lastFrameId = frameId;
        }

        // The simulation steps every frame, so its latest angles are this frame's.
        float curX = state.angleX;
        float curZ = state.angleZ;

        // Forward mode shows only the pitch swing; the side swing is still simulated and kept.
        if (mode == ToolTuning.PhysicsMode.FORWARD_PENDULUM) {
            curZ = 0f;
        }

        // With shaders the side swing is flipped and applied about local axes below, not world
        // axes.
        if (frameShaderActive) {
            curZ = -curZ;
        }

        if (settings.invert) {
            curX = -curX;
            curZ = -curZ;
        }

        // A zero swing stores an identity matrix, so callers still get a current matrix for this
        // frame.
        if (curX == 0.0f && curZ == 0.0f) {
            lastApplied.put(arm, new Matrix4f());
            state.lastAppliedFrameId = frameId;
            return;
        }

        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;

        // Works on a copy; the pivot is moved into the space the pose maps into, and the
        // translation and normalized rotation are taken out with scale left out.
        Matrix4f poseMat = new Matrix4f(poseStack.last().pose());
        Vector3f pivotPos = new Vector3f(pivotX, pivotY, pivotZ);
        poseMat.transformPosition(pivotPos);
        Vector3f translation = poseMat.getTranslation(new Vector3f());
        Quaternionf rotation = poseMat.getUnnormalizedRotation(new Quaternionf());
        // A near-zero quaternion cannot be normalized, so identity is used instead.
        if (rotation.lengthSquared() < 1.0e-8f) {
            rotation.identity();
        } else {
            rotation.normalize();
        }

        Matrix4f restPose = new Matrix4f().translationRotate(translation, rotation);
        Matrix4f worldSway = new Matrix4f();

        // Moving to the pivot, rotating and moving back makes the rotation turn about the pivot
        // instead of the origin.
        if (pivotPos.x != 0.0f || pivotPos.y != 0.0f || pivotPos.z != 0.0f) {
            worldSway.translate(pivotPos);
        }

        // With shaders, the rotation is about the fixed Z and X axes of that space.
        if (frameShaderActive) {
            if (curZ != 0.0f) {
                worldSway.rotateZ((float) Math.toRadians(curZ));
            }
            if (curX != 0.0f) {
                worldSway.rotateX((float) Math.toRadians(curX));
            }
        } else {
            // Otherwise the axes come from the camera: swingDir is the look direction and right is
            // horizontal; yaw 0 and pitch 0 give (0, 0, 1) and (-1, 0, 0); lastYaw already holds
            // this frame's yaw.
            float yawRad = (float) Math.toRadians(lastYaw);
            float pitchRad = (float) Math.toRadians(framePitch);
            float cosPitch = Mth.cos(pitchRad);
            Vector3f swingDir = new Vector3f(-Mth.sin(yawRad) * cosPitch, -Mth.sin(pitchRad), Mth.cos(yawRad) * cosPitch);
            // Fallback axes guard against a degenerate vector before normalizing.
            if (swingDir.lengthSquared() < 1.0e-6f) {
                swingDir.set(0.0f, 0.0f, 1.0f);
            } else {
                swingDir.normalize();
            }
            Vector3f right = new Vector3f(-Mth.cos(yawRad), 0.0f, -Mth.sin(yawRad));
            if (right.lengthSquared() < 1.0e-6f) {
                right.set(1.0f, 0.0f, 0.0f);
            } else {
                right.normalize();
            }

            if (curZ != 0.0f) {
                worldSway.rotate((float) Math.toRadians(curZ), swingDir.x, swingDir.y, swingDir.z);
            }
            if (curX != 0.0f) {
                worldSway.rotate((float) Math.toRadians(curX), right.x, right.y, right.z);
            }
        }

        if (pivotPos.x != 0.0f || pivotPos.y != 0.0f || pivotPos.z != 0.0f) {
            worldSway.translate(-pivotPos.x, -pivotPos.y, -pivotPos.z);
        }

        // Conjugating by restPose turns the swing, built in the space restPose maps into, into the
        // pose's local coordinates, so multiplying it onto the pose turns the model about the
        // moved pivot.
        Matrix4f localSway = new Matrix4f(restPose).invert();
        localSway.mul(worldSway);
        localSway.mul(restPose);

        poseStack.last().pose().mul(localSway);
        // The normal matrix is rebuilt as the inverse transpose of the new pose's 3x3 part, so
        // lighting follows the rotation.
        poseStack.last().normal().set(new Matrix3f(poseStack.last().pose()).invert().transpose());
        lastApplied.put(arm, localSway);
        state.lastAppliedFrameId = frameId;
    }

    /**
     * The Iris answer wins when there is one; otherwise the vanilla shader-transparency flag is
     * used, and any failure counts as no shaders.
     */
    private static boolean detectShaderStateStable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;

        Boolean irisInUse = queryIrisShaderPackInUse();
        if (irisInUse != null) return irisInUse;

        try {
            return Minecraft.useShaderTransparency();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries the two package names of the Iris API in turn by reflection; null means neither is
     * present or neither returned a Boolean.
     */
    private static Boolean queryIrisShaderPackInUse() {
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object result = apiClass.getMethod("isShaderPackInUse").invoke(api);
            if (result instanceof Boolean flag) return flag;
        } catch (Throwable ignored) {
        }

        try {
            Class<?> apiClass = Class.forName("net.coderbot.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object result = apiClass.getMethod("isShaderPackInUse").invoke(api);
            if (result instanceof Boolean flag) return flag;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Returns a copy so callers cannot change the stored matrix; null when the arm is null, has no
     * state, or was not applied in the current frame.
     */
    public Matrix4f getLastAppliedMatrix(HumanoidArm arm) {
        if (arm == null) return null;
        State st = states.get(arm);
        if (st == null || st.lastAppliedFrameId != frameId) return null;
        Matrix4f m = lastApplied.get(arm);
        return m == null ? null : new Matrix4f(m);
    }
    
    /**
     * Clamps to the symmetric range from -limit to limit: 70 with a limit of 55 gives 55.
     */
    private static float clampAngle(float angle, float limit) {
        if (angle > limit) return limit;
        if (angle < -limit) return -limit;
        return angle;
    }
    
    /**
     * Clearing states also makes getLastAppliedMatrix return null; lastUpdateTime is kept, so the
     * next dt is simply capped at 0.1.
     */
    private void reset() {
        lastYaw = Float.NaN;
        lastPitch = Float.NaN;
        frameValid = false;
        frameId = 0L;
        states.clear();
    }

    /**
     * Built fresh on each applyTo call, so per-tool overrides never leak between tools.
     */
    private static final class ResolvedSettings {
        float limitDeg;
        float limitDegUp;
        float limitDegDown;
        float force;
        float speed;
        float cameraSens;
        float gravity;
        float motionSens;
        boolean invert;
    }

    /**
     * Explicit up or down limits take precedence over limitDeg: limitDeg 30 alone gives 30 both
     * ways; limitDegUp 20 alone gives up 20 and down at the global default; a limitDeg of zero or
     * below leaves both at the defaults.
     */
    private static ResolvedSettings resolveSettings(ToolTuning.PhysicsSettings overrides) {
        ResolvedSettings s = new ResolvedSettings();
        s.limitDeg = PENDULUM_LIMIT_DEG;
        s.limitDegUp = PENDULUM_LIMIT_DEG;
        s.limitDegDown = PENDULUM_LIMIT_DEG;
        s.force = PENDULUM_FORCE;
        s.speed = PENDULUM_SPEED;
        s.cameraSens = PENDULUM_CAMERA_SENS;
        s.gravity = PENDULUM_GRAVITY;
        s.motionSens = PENDULUM_MOTION_SENS;
        s.invert = false;

        boolean hasExplicitDirectionalLimit = false;
        if (overrides != null) {
            if (overrides.limitDeg != null) s.limitDeg = overrides.limitDeg;
            if (overrides.limitDegUp != null) {
                s.limitDegUp = overrides.limitDegUp;
                hasExplicitDirectionalLimit = true;
            }
            if (overrides.limitDegDown != null) {
                s.limitDegDown = overrides.limitDegDown;
                hasExplicitDirectionalLimit = true;
            }
            if (overrides.force != null) s.force = overrides.force;
            if (overrides.speed != null) s.speed = overrides.speed;
            if (overrides.cameraSens != null) s.cameraSens = overrides.cameraSens;
            if (overrides.gravity != null) s.gravity = overrides.gravity;
            if (overrides.motionSens != null) s.motionSens = overrides.motionSens;
            if (overrides.invert != null) s.invert = overrides.invert;
        }

        if (!hasExplicitDirectionalLimit && s.limitDeg > 0f) {
            s.limitDegUp = s.limitDeg;
            s.limitDegDown = s.limitDeg;
        }

        return s;
    }

}
