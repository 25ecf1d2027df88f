package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;

/**
 * Singleton that lets the heavy head of a held mace lag behind the player: one damped spring per
 * arm for pitch (vertical motion and looking up or down) and one for roll (turning), advanced once
 * per client tick. An arm without a mace springs back to rest.
 */
public final class MacePhysics {
    private static final MacePhysics INSTANCE = new MacePhysics();
    private static final float STIFFNESS = 0.35f;
    private static final float DAMPING = 0.7f;
    private static final float VERTICAL_TO_PITCH = 40.0f;
    private static final float TURN_TO_ANGLE = 0.35f;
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
            ArmState state = states.computeIfAbsent(arm, ignored -> new ArmState());
            state.tick(player, resolveStack(player, arm).getItem() instanceof MaceItem);
        }
    }

    // Roll of the arm's mace head in degrees, between the last two ticks; 0 before the first tick.
    public float getRoll(HumanoidArm arm, float partialTicks) {
        ArmState state = arm == null ? null : states.get(arm);
        return state == null ? 0.0f : Mth.lerp(Mth.clamp(partialTicks, 0.0f, 1.0f), state.prevRoll, state.roll);
    }

    private void reset() {
        states.clear();
    }

    /**
     * On a left-handed player the right arm holds the offhand item.
     */
    private static ItemStack resolveStack(LocalPlayer player, HumanoidArm arm) {
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        return (arm == HumanoidArm.RIGHT) == mainRight ? player.getMainHandItem() : player.getOffhandItem();
    }

    private static final class ArmState {
        float pitch;
        float roll;
        float prevRoll;
        float pitchSpeed;
        float rollSpeed;
        float lastYaw = Float.NaN;
        float lastXRot = Float.NaN;

        void tick(LocalPlayer player, boolean holdingMace) {
            prevRoll = roll;
            float pitchTarget = 0.0f;
            float rollTarget = 0.0f;
            if (holdingMace) {
                float yaw = player.getYRot();
                float xRot = player.getXRot();
                // A NaN last angle marks the first tick with a mace, so its turn delta is zero.
                if (Float.isNaN(lastYaw)) lastYaw = yaw;
                if (Float.isNaN(lastXRot)) lastXRot = xRot;
                float yawDelta = Mth.wrapDegrees(yaw - lastYaw);
                float xRotDelta = xRot - lastXRot;
                lastYaw = yaw;
                lastXRot = xRot;
                // The head trails the motion: rising pushes it down, falling lifts it, and a turn
                // leaves it behind on the side it came from.
                pitchTarget = (float) -player.getDeltaMovement().y * VERTICAL_TO_PITCH - xRotDelta * TURN_TO_ANGLE;
                rollTarget = -yawDelta * TURN_TO_ANGLE;
            } else {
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
