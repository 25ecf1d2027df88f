package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PunchyAnimationManager;

/**
 * Singleton that lets the heavy head of a held mace lag behind the player: one damped spring per
 * arm for pitch (vertical motion and looking up or down) and one for roll (turning), advanced once
 * per client tick. An arm without a mace springs back to rest.
 */
public final class MacePhysics {
    private static final MacePhysics INSTANCE = new MacePhysics();
    /**
     * Per tick the speed gains 0.35 of the gap to the target, then keeps 0.7 of itself. From rest
     * with target 10, speed and angle both reach 2.45 after one tick.
     */
    private static final float STIFFNESS = 0.35f;
    private static final float DAMPING = 0.7f;
    /**
     * Vertical speed in blocks per tick times 40: falling at 0.5 gives a target of +20 degrees.
     */
    private static final float VERTICAL_TO_PITCH = 40.0f;
    private static final float TURN_TO_ANGLE = 0.35f;
    /**
     * Clamps the angle only, not the speed.
     */
    private static final float MAX_ANGLE = 30.0f;

    private final EnumMap<HumanoidArm, ArmState> states = new EnumMap<>(HumanoidArm.class);

    public static MacePhysics get() {
        return INSTANCE;
    }

    private MacePhysics() {
    }

    /**
     * A null player drops every spring, so the next player starts at rest.
     */
    public void tick(LocalPlayer player) {
        if (player == null) {
            reset();
            return;
        }
        for (HumanoidArm arm : HumanoidArm.values()) {
            // States are created for both arms, so an arm without a mace still springs back to
            // rest.
            ArmState state = states.computeIfAbsent(arm, ignored -> new ArmState());
            ItemStack stack = player.getItemInHand(PunchyAnimationManager.getHandForArm(Minecraft.getInstance(), arm));
            state.tick(player, stack.getItem() instanceof MaceItem);
        }
    }

    /**
     * Tilts the drawn mace about its pivot by the arm's pitch and roll, between the last two ticks.
     */
    public void applyTo(PoseStack poseStack, Vector3f pivot, HumanoidArm arm, float partialTicks) {
        ArmState state = arm == null ? null : states.get(arm);
        if (state == null) {
            return;
        }
        // Clamped so a partial tick outside 0..1 never extrapolates past either tick.
        float t = Mth.clamp(partialTicks, 0.0f, 1.0f);
        float pitch = Mth.lerp(t, state.prevPitch, state.pitch);
        float roll = Mth.lerp(t, state.prevRoll, state.roll);
        // Translate, rotate, translate back: the turn is about the pivot, not the origin.
        poseStack.translate(pivot.x, pivot.y, pivot.z);
        poseStack.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(pitch), 0.0f, (float) Math.toRadians(roll)));
        poseStack.translate(-pivot.x, -pivot.y, -pivot.z);
    }

    private void reset() {
        states.clear();
    }

    private static final class ArmState {
        float pitch;
        float roll;
        float prevPitch;
        float prevRoll;
        float pitchSpeed;
        float rollSpeed;
        float lastYaw = Float.NaN;
        float lastXRot = Float.NaN;

        void tick(LocalPlayer player, boolean holdingMace) {
            // Saved first so applyTo can blend the previous and the new angle.
            prevPitch = pitch;
            prevRoll = roll;
            float pitchTarget = 0.0f;
            float rollTarget = 0.0f;
            if (holdingMace) {
                float yaw = player.getYRot();
                float xRot = player.getXRot();
                // A NaN last angle marks the first tick with a mace, so its turn delta is zero.
                if (Float.isNaN(lastYaw)) lastYaw = yaw;
                if (Float.isNaN(lastXRot)) lastXRot = xRot;
                // Wrapped so crossing 180/-180 reads as a small turn: 179 to -179 gives 2, not
                // -358.
                float yawDelta = Mth.wrapDegrees(yaw - lastYaw);
                // Pitch is limited to -90..90, so its delta needs no wrapping.
                float xRotDelta = xRot - lastXRot;
                lastYaw = yaw;
                lastXRot = xRot;
                // The head trails the motion: rising pushes it down, falling lifts it, and a turn
                // leaves it behind on the side it came from.
                pitchTarget = (float) -player.getDeltaMovement().y * VERTICAL_TO_PITCH - xRotDelta * TURN_TO_ANGLE;
                rollTarget = -yawDelta * TURN_TO_ANGLE;
            } else {
                // Cleared so picking a mace up again starts with a zero turn delta.
                lastYaw = Float.NaN;
                lastXRot = Float.NaN;
            }
            pitchSpeed = (pitchSpeed + (pitchTarget - pitch) * STIFFNESS) * DAMPING;
            rollSpeed = (rollSpeed + (rollTarget - roll) * STIFFNESS) * DAMPING;
            pitch = Mth.clamp(pitch + pitchSpeed, -MAX_ANGLE, MAX_ANGLE);
            roll = Mth.clamp(roll + rollSpeed, -MAX_ANGLE, MAX_ANGLE);
        }
    }
}
