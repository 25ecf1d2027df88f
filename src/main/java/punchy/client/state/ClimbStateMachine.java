package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Loops the climb overlay on SWIM_HANDLER while the player moves on a climbable block.
 */
public class ClimbStateMachine {
    private static final String CLIMB_CLIP = "climb";

    private boolean wasClimbing;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        boolean climbing = PunchyConfig.enableClimbAnimation()
            && client.player.onClimbable()
            && isMoving(client);
        AnimationClip clip = climbing ? PunchyAnimationManager.resolveCustomClip(CLIMB_CLIP) : null;
        if (clip == null) {
            stopClimb(false);
            return;
        }
        // Another overlay that holds SWIM_HANDLER is never interrupted, so the two cannot take it
        // from each other every tick.
        AnimationClip current = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && current != null
            && !PunchyAnimationManager.isClipNamed(current, CLIMB_CLIP)) {
            wasClimbing = false;
            return;
        }
        // A pose clip on both arms leaves no arm free: the overlay stops and keeps its pose.
        HumanoidArm mainArm = resolveMainArm();
        if (mainArm == null && isMainDualHanded()) {
            stopClimb(true);
            return;
        }
        // A pose clip on one arm leaves the overlay the other arm.
        HumanoidArm arm = mainArm == null ? null : opposite(mainArm);
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(mainArm != null);
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying() || current != clip) {
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        }
        wasClimbing = true;
    }

    /**
     * Movement input, a jump, or a vertical speed while off the ground (sliding down) counts;
     * holding still or sneaking on the ladder does not.
     */
    private boolean isMoving(Minecraft client) {
        boolean keys = client.options != null
            && (client.options.keyUp.isDown()
                || client.options.keyDown.isDown()
                || client.options.keyLeft.isDown()
                || client.options.keyRight.isDown()
                || client.options.keyJump.isDown());
        if (keys || Math.abs(client.player.xxa) > 0.001f || Math.abs(client.player.zza) > 0.001f) {
            return true;
        }
        return !client.player.onGround() && Math.abs(client.player.getDeltaMovement().y) > 0.01;
    }

    /**
     * Stops SWIM_HANDLER only while it still plays the climb clip; other overlays are left alone.
     */
    private void stopClimb(boolean keepPose) {
        if (!wasClimbing) {
            return;
        }
        wasClimbing = false;
        AnimationClip current = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            || !PunchyAnimationManager.isClipNamed(current, CLIMB_CLIP)) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(false);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        if (keepPose) {
            PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
        } else {
            PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
        }
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null
            && PunchyAnimationManager.getSourceArm() == null;
    }

    private HumanoidArm resolveMainArm() {
        if (!isMainAnimationActive() || isMainDualHanded()) {
            return null;
        }
        HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        return active != null ? active : PunchyAnimationManager.getSourceArm();
    }

    private HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }
}
