package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Loops an overlay clip on SWIM_HANDLER while its situation holds, as SwimmingStateMachine does
 * (the crawl and climb machines).
 */
abstract class OverlayLoopStateMachine {
    private final String clipName;

    /**
     * Set while this machine has started its clip. stopLoop acts only while it is set, so a stop
     * is sent once per loop.
     */
    private boolean wasLooping;

    OverlayLoopStateMachine(String clipName) {
        this.clipName = clipName;
    }

    /** Whether the player is in the situation the clip loops for. */
    abstract boolean isActive(Minecraft client);

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // An inactive situation and an unresolved clip both lead to a stop.
        AnimationClip clip = isActive(client) ? PunchyAnimationManager.resolveCustomClip(clipName) : null;
        if (clip == null) {
            stopLoop(false);
            return;
        }
        // Another overlay that holds SWIM_HANDLER is never interrupted, so the two cannot take it
        // from each other every tick.
        AnimationClip current = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && current != null
            && !PunchyAnimationManager.isClipNamed(current, clipName)) {
            // Cleared so that a later stop does not treat the other overlay's playback as this
            // machine's loop.
            wasLooping = false;
            return;
        }
        // A pose clip on both arms leaves no arm free: the overlay stops and keeps its pose.
        HumanoidArm mainArm = resolveMainArm();
        if (mainArm == null && isMainDualHanded()) {
            stopLoop(true);
            return;
        }
        // A pose clip on one arm leaves the overlay the other arm.
        HumanoidArm arm = mainArm == null ? null : opposite(mainArm);
        if (mainArm != null) {
            // The main arm is skipped on the overlay so the pose clip keeps it.
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(mainArm);
        }
        // Speed and ramp are reset every tick because SWIM_HANDLER is shared with the other
        // overlays.
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(mainArm != null);
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        // Identity compare: play restarts only when stopped or when a different clip object is
        // current. While the same clip loops, ticks only refresh the settings.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying() || current != clip) {
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        }
        wasLooping = true;
    }

    /**
     * Movement input only; the keys and the input axes both count.
     */
    static boolean isMoving(Minecraft client) {
        boolean keys = client.options != null
            && (client.options.keyUp.isDown()
                || client.options.keyDown.isDown()
                || client.options.keyLeft.isDown()
                || client.options.keyRight.isDown());
        // Requires a non-null client.player. The 0.001 threshold treats tiny residual input as no
        // movement.
        return keys || Math.abs(client.player.xxa) > 0.001f || Math.abs(client.player.zza) > 0.001f;
    }

    /**
     * Stops SWIM_HANDLER only while it still plays its own clip; other overlays are left alone.
     */
    private void stopLoop(boolean keepPose) {
        if (!wasLooping) {
            return;
        }
        wasLooping = false;
        AnimationClip current = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            || !PunchyAnimationManager.isClipNamed(current, clipName)) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(false);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        if (keepPose) {
            // The last overlay pose stays in place instead of blending out.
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
        // With neither an active arm nor a source arm, the pose clip is tied to no arm and counts
        // as on both.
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
