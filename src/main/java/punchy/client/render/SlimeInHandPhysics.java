/*
 * Computes a squash-and-stretch deformation for a held slime ball or slime block from the local
 * player's vertical motion. updateFrame samples elapsed time and player state into shared fields
 * and advances a frame counter. Each apply method then advances that hand's damped spring at most
 * once per counter value, so a second call in the same frame reuses the result. The apply methods
 * use the spring value to scale the pose vertically by 1 + value and horizontally by 1 - value *
 * 0.5 along camera axes. They do nothing until updateFrame has produced a valid frame.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

import org.joml.Quaternionf;

public final class SlimeInHandPhysics {
    private static final SlimeInHandPhysics INSTANCE = new SlimeInHandPhysics();
    private static final float STIFFNESS = 192.375f;
    private static final float DAMPING = 32.90625f;
    private static final float JUMP_IMPULSE = -1.8f;
    private static final float LAND_IMPULSE = -9.6f;
    private static final float FALL_STRETCH_MAX = 0.6f;
    private static final float FALL_SPEED_MAX = 0.6f;
    private static final float FALL_DISTANCE_MAX = 6.0f;
    private static final float RISE_SQUASH_MAX = 0.45f;
    private static final float RISE_SPEED_MAX = 0.6f;
    private static final float MAX_DEFORM = 0.9f;
    private static final float XZ_COMP = 0.5f;
    private static final float MAX_STEP = 0.025f;

    /**
     * Set at construction, so the first updateFrame measures from then and is capped like any
     * stall.
     */
    private long lastUpdateTime = System.nanoTime();
    private float frameDt;
    private boolean frameOnGround;
    private boolean frameNoGravity;
    private float frameDeltaY;
    private float frameFallDistance;
    private boolean frameJumpPressed;
    private boolean frameValid;
    /**
     * Advanced once per sampled frame; each State compares its lastFrameId with it to step only
     * once per frame.
     */
    private long frameId;

    /**
     * Per-hand springs, created lazily by the apply methods and all discarded when the player is
     * null.
     */
    private final EnumMap<InteractionHand, State> states = new EnumMap<>(InteractionHand.class);

    public static SlimeInHandPhysics get() {
        return INSTANCE;
    }

    private SlimeInHandPhysics() {
    }

    public void updateFrame(LocalPlayer player) {
        if (player == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
        lastUpdateTime = now;
        // Returns before frameId changes, so the states are not stepped again and the previous
        // frame's inputs stay in place.
        if (dt <= 0.0f) {
            return;
        }
        // Caps a frame at 0.1 s after a stall; the spring splits it into stable sub-steps.
        if (dt > 0.1f) {
            dt = 0.1f;
        }
        frameDt = dt;
        frameOnGround = player.onGround();
        frameNoGravity = player.isNoGravity();
        frameDeltaY = (float) player.getDeltaMovement().y;
        frameFallDistance = (float) player.fallDistance;
        frameJumpPressed = Minecraft.getInstance().options.keyJump.isDown();
        frameValid = true;
        frameId++;
    }

    public void applySlimeBall(PoseStack poseStack, InteractionHand hand, float partialTicks) {
        if (poseStack == null || hand == null) {
            return;
        }
        if (!frameValid) {
            return;
        }
        State state = states.computeIfAbsent(hand, key -> new State());
        // Both apply methods share this guard, so whichever runs first for a hand in a frame does
        // the stepping.
        if (state.lastFrameId != frameId) {
            state.update(frameDt, frameOnGround, frameNoGravity, frameDeltaY, frameFallDistance, frameJumpPressed);
            state.lastFrameId = frameId;
        }
        float value = state.value;
        // A near-zero deformation leaves the pose untouched rather than pushing an identity scale.
        if (Math.abs(value) < 0.0001f) {
            return;
        }
        // For example value 0.4 gives scaleV 1.4 and scaleH 0.8; value -0.45 gives 0.55 and 1.225.
        float scaleV = 1.0f + value;
        float scaleH = 1.0f - value * XZ_COMP;
        // Moves the pivot 0.5 units down for the scale and back afterwards, so that point stays
        // fixed while the ball deforms; the block version scales about the current origin.
        poseStack.translate(0.0f, -0.5f, 0.0f);
        applyCameraAlignedScale(poseStack, scaleH, scaleV);
        poseStack.translate(0.0f, 0.5f, 0.0f);
    }

    public void applySlimeBlock(PoseStack poseStack, InteractionHand hand, float partialTicks) {
        if (poseStack == null || hand == null) {
            return;
        }
        if (!frameValid) {
            return;
        }
        State state = states.computeIfAbsent(hand, key -> new State());
        if (state.lastFrameId != frameId) {
            state.update(frameDt, frameOnGround, frameNoGravity, frameDeltaY, frameFallDistance, frameJumpPressed);
            state.lastFrameId = frameId;
        }
        float value = state.value;
        if (Math.abs(value) < 0.0001f) {
            return;
        }
        float scaleV = 1.0f + value;
        float scaleH = 1.0f - value * XZ_COMP;
        applyCameraAlignedScale(poseStack, scaleH, scaleV);
    }

    private void reset() {
        lastUpdateTime = System.nanoTime();
        frameValid = false;
        frameId = 0L;
        states.clear();
    }

    /**
     * Keeps the map entry but zeroes it; lastFrameId of -1 lets the next apply step it even within
     * the current frame.
     */
    public void resetHand(InteractionHand hand) {
        if (hand == null) {
            return;
        }
        State state = states.get(hand);
        if (state != null) {
            state.reset();
        }
    }

    private static final class State {
        /**
         * Positive values stretch vertically, negative ones squash, kept within ±MAX_DEFORM after
         * each update.
         */
        float value;
        float velocity;
        float prevValue;
        float lastFallSpeed;
        float lastFallDistance;
        /**
         * Starting as grounded means a state first created in mid-air receives the take-off
         * impulse on its first update.
         */
        boolean prevOnGround = true;
        long lastFrameId = -1L;

        void reset() {
            value = 0.0f;
            velocity = 0.0f;
            prevValue = 0.0f;
            lastFallSpeed = 0.0f;
            lastFallDistance = 0.0f;
            prevOnGround = true;
            lastFrameId = -1L;
        }

        void update(float dt, boolean onGround, boolean noGravity, float deltaY, float fallDistance, boolean jumpPressed) {
            prevValue = value;
            // Leaving the ground kicks the spring toward squash, harder when the jump key is held.
            if (prevOnGround && !onGround) {
                float impulse = jumpPressed ? JUMP_IMPULSE : -1.17f;
                velocity += impulse;
            } else if (!prevOnGround && onGround) {
                // Landing impulse grows with the larger of the peak fall distance and peak fall
                // speed factors: a 3-block fall at peak speed 0.3 gives factor 0.5 and velocity
                // change -9.6 * 0.95 = -9.12, ranging from -5.76 to -12.48.
                float impactFactor = Math.max(
                        Mth.clamp(lastFallDistance / FALL_DISTANCE_MAX, 0.0f, 1.0f),
                        Mth.clamp(lastFallSpeed / FALL_SPEED_MAX, 0.0f, 1.0f)
                );
                velocity += LAND_IMPULSE * (0.6f + 0.7f * impactFactor);
                lastFallSpeed = 0.0f;
                lastFallDistance = 0.0f;
            }
            prevOnGround = onGround;

            float target = 0.0f;
            // The target stays 0 on the ground, with no gravity, or when |deltaY| is within 0.001.
            if (!onGround && !noGravity) {
                if (deltaY < -0.001f) {
                    float fallSpeed = Mth.clamp(-deltaY, 0.0f, FALL_SPEED_MAX);
                    float speedFactor = fallSpeed / FALL_SPEED_MAX;
                    float distanceFactor = Mth.clamp(fallDistance / FALL_DISTANCE_MAX, 0.0f, 1.0f);
                    // Example: deltaY -0.3 and fallDistance 1.5 give factors 0.5 and 0.25, so
                    // target = 0.6 * 0.5 = 0.3.
                    target = FALL_STRETCH_MAX * Math.max(speedFactor, distanceFactor);
                    // Peaks are kept across the whole fall and cleared only on landing.
                    lastFallSpeed = Math.max(lastFallSpeed, fallSpeed);
                    lastFallDistance = Math.max(lastFallDistance, fallDistance);
                } else if (deltaY > 0.001f) {
                    float riseSpeed = Mth.clamp(deltaY, 0.0f, RISE_SPEED_MAX);
                    float speedFactor = riseSpeed / RISE_SPEED_MAX;
                    target = -RISE_SQUASH_MAX * speedFactor;
                }
            }

            // Damped spring pulling the deformation toward the target, in steps of at most
            // MAX_STEP: with this stiffness and damping a longer explicit Euler step overshoots
            // and grows.
            for (float left = dt; left > 0.0f; left -= MAX_STEP) {
                // The last sub-step takes the remainder: dt 0.06 runs steps of 0.025, 0.025 and
                // 0.01.
                float step = Math.min(left, MAX_STEP);
                float accel = -STIFFNESS * (value - target) - DAMPING * velocity;
                velocity += accel * step;
                value += velocity * step;
            }
            // Only the value is clamped; velocity keeps its magnitude and can push against the
            // limit next frame.
            value = Mth.clamp(value, -MAX_DEFORM, MAX_DEFORM);

            // Snaps tiny residual motion to exact rest so the apply methods can skip the
            // transform.
            if (Math.abs(value) < 0.0001f && Math.abs(velocity) < 0.0001f && target == 0.0f) {
                value = 0.0f;
                velocity = 0.0f;
            }
        }
    }

    // Scales along the camera's axes so the squash stays vertical on screen
    private static void applyCameraAlignedScale(PoseStack poseStack, float xzScale, float yScale) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            poseStack.scale(xzScale, yScale, xzScale);
            return;
        }
        Quaternionf camRot = mc.gameRenderer.getMainCamera().rotation();
        if (camRot == null) {
            poseStack.scale(xzScale, yScale, xzScale);
            return;
        }
        // Rotating into the camera frame, scaling, then rotating back makes the scale act along
        // camera axes; the order cannot be swapped.
        poseStack.mulPose(camRot);
        poseStack.scale(xzScale, yScale, xzScale);
        // JOML's invert() changes the quaternion it is called on, so a copy is inverted and camRot
        // is left as it was.
        poseStack.mulPose(new Quaternionf(camRot).invert());
    }
}
