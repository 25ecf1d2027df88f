package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Shows the boat paddle in the arms BoatPaddleStateMachine marks active. Nothing is drawn here:
 * the frame pass hands in each arm's pose and the paddle's pose (that pose with the paddle proxy
 * tuning) is kept for the frame; an inactive arm holds no paddle.
 */
public final class BoatPaddleInHandRenderer {
    /**
     * Arms never set count as inactive: a missing entry is not TRUE.
     */
    private static final EnumMap<HumanoidArm, Boolean> ACTIVE = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> PADDLE_POSES = new EnumMap<>(HumanoidArm.class);

    private BoatPaddleInHandRenderer() {
    }

    public static void setActive(HumanoidArm arm, boolean active) {
        if (arm == null) {
            return;
        }
        ACTIVE.put(arm, active);
        if (!active) {
            // Dropping the pose right away means getPaddlePose returns null, not a stale frame.
            PADDLE_POSES.remove(arm);
        }
    }

    public static boolean isActive(HumanoidArm arm) {
        return arm != null && Boolean.TRUE.equals(ACTIVE.get(arm));
    }

    /**
     * The paddle's pose in that arm in the last frame (view space), or null when the arm shows no
     * paddle.
     */
    public static Matrix4f getPaddlePose(HumanoidArm arm) {
        Matrix4f pose = arm == null ? null : PADDLE_POSES.get(arm);
        // Returns a copy so callers cannot alter the stored pose.
        return pose == null ? null : new Matrix4f(pose);
    }

    /**
     * Called by the frame pass with the arm's posed hand; the pose stack itself is left as it was.
     */
    static void place(HumanoidArm arm, PoseStack poseStack) {
        // An inactive arm also drops any stored pose, so both maps agree.
        if (!isActive(arm)) {
            PADDLE_POSES.remove(arm);
            return;
        }
        // Copies the current pose, so the stack is left unchanged.
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        // Rafts are not told apart from boats here, so the BOAT pose serves both.
        PaddleProxyTuning.Profile profile = PaddleProxyTuning.get(PaddleProxyTuning.Kind.BOAT, arm == HumanoidArm.LEFT);
        // With no tuning the paddle sits exactly at the hand's pose.
        if (profile != null) {
            // Translate, rotate, then scale, so the offset is in the hand's frame and the scale
            // does not move it.
            pose.translate(profile.offX, profile.offY, profile.offZ);
            pose.rotate(new Quaternionf().rotationXYZ((float) Math.toRadians(profile.rotX),
                    (float) Math.toRadians(profile.rotY), (float) Math.toRadians(profile.rotZ)));
            pose.scale(profile.scale);
        }
        PADDLE_POSES.put(arm, pose);
    }
}
