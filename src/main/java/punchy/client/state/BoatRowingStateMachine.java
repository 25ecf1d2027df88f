/*
 * Plays a looping rowing overlay on the shared swim animation handler while the player rides a
 * boat and holds a movement key, and stops it when the keys are released or the player leaves the
 * boat. Each tick reads the movement keys, picks the forward or backward rowing clip, and uses
 * playOverlay to decide which arm rows. A one-armed main pose keeps its arm and the overlay takes
 * the other one. A dual-handed main pose blocks rowing entirely. The fields carry rowing state
 * between ticks, so tick must be called once per client tick, and stop can end rowing from
 * outside.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Drives the rowing overlay animation while the player steers a boat.
 */
public class BoatRowingStateMachine {
    /**
     * True only after playOverlay has started or kept rowing; every stop path resets it, and it
     * decides whether those stops run at all.
     */
    private boolean wasRowing;
    private boolean suppressRowThisTick;
    /**
     * Single arm the overlay was last limited to, or null for both arms or no rowing; compared
     * against the new arm to detect a switch.
     */
    private HumanoidArm lastRowArm;

    /**
     * Advances one client tick of boat rowing state tracking.
     */
    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // Runs before the boat and key checks, so a one-armed main pose reclaims its arm even on
        // ticks that return early.
        suppressRowArmForMainAnimation();
        suppressRowThisTick = false;
        if (!(client.player.getVehicle() instanceof AbstractBoat)) {
            if (wasRowing) {
                stopRowing();
                wasRowing = false;
                lastRowArm = null;
            }
            clearIgnoreDualIfRowing();
            return;
        }
        // Missing options count as no keys pressed, which leads to the not-moving branch.
        boolean forward = client.options != null && client.options.keyUp.isDown();
        boolean backward = client.options != null && client.options.keyDown.isDown();
        boolean left = client.options != null && client.options.keyLeft.isDown();
        boolean right = client.options != null && client.options.keyRight.isDown();
        boolean moving = forward || backward || left || right;

        if (!moving) {
            if (wasRowing) {
                stopRowing();
                wasRowing = false;
                lastRowArm = null;
            }
            clearIgnoreDualIfRowing();
            return;
        }

        if (suppressRowThisTick) {
            clearIgnoreDualIfRowing();
            return;
        }

        // Forward or backward means both oars, so the value is passed both as the forward flag and
        // as allowDual; strafing alone stays single-armed.
        boolean dualMove = forward || backward;
        // Backward wins when forward and backward are both held.
        AnimationClip clip = backward ? PunchyAnimationManager.ROWING_BACK_CLIP : PunchyAnimationManager.ROWING_CLIP;
        // Rowing is only recorded when playback really went ahead; a null clip or a dual-handed
        // main pose returns false.
        if (playOverlay(clip, dualMove, left, right, dualMove)) {
            wasRowing = true;
        }
    }

    private boolean playOverlay(AnimationClip clip, boolean forward, boolean left, boolean right, boolean allowDual) {
        if (clip == null) {
            return false;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);
        HumanoidArm mainArm = resolveMainArm();
        // The dual-handed effect is ignored when dual rowing is not allowed or a main pose already
        // owns one arm.
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(!allowDual || mainArm != null);
        // A dual-handed main pose needs both arms, so rowing is stopped with stopWithoutClear
        // instead of the blend-out path.
        if (mainArm == null && isMainDualHanded()) {
            if (wasRowing) {
                stopRowingWithoutClear();
                wasRowing = false;
                lastRowArm = null;
            }
            return false;
        }

        // Effects are sampled at the playing time only when this same clip is already running; a
        // fresh or changed clip is checked at time 0.
        float effectTime = 0.0f;
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == clip) {
            effectTime = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        }
        boolean dualHanded = allowDual && clip.isEffectActive("dual_handed", effectTime);
        HumanoidArm arm = null;
        // A main pose on one arm always leaves the opposite arm for rowing, and the clip's
        // dual-handed effect is dropped.
        if (mainArm != null) {
            dualHanded = false;
            arm = opposite(mainArm);
        } else {
            arm = dualHanded ? null : resolveRowArm(forward, left, right, mainArm);
            if (!dualHanded) {
                // Starting single-armed clears the arm that will not row; switching, for example
                // from right to left, clears the arm rowed before.
                if (lastRowArm == null && arm != null) {
                    PunchyAnimationManager.SWIM_HANDLER.requestClearArm(opposite(arm));
                } else if (lastRowArm != null && arm != null && lastRowArm != arm) {
                    PunchyAnimationManager.SWIM_HANDLER.requestClearArm(lastRowArm);
                }
            }
        }
        lastRowArm = arm;
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Playback restarts only when nothing is playing or the clip changed, such as forward to
        // backward, so held keys do not reset the loop.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        }
        return true;
    }

    /**
     * Ends rowing that is playing, as leaving the boat does.
     */
    public void stop() {
        if (wasRowing) {
            stopRowing();
            wasRowing = false;
            lastRowArm = null;
        }
    }

    private void stopRowing() {
        clearIgnoreDualIfRowing();
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopRowingWithoutClear() {
        clearIgnoreDualIfRowing();
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Pressing only left rows with the RIGHT arm, and only right rows with the LEFT arm; forward,
     * both sides, or none return null, meaning no single arm.
     */
    private HumanoidArm resolveRowArm(boolean forward, boolean left, boolean right, HumanoidArm mainArm) {
        if (mainArm != null) {
            return opposite(mainArm);
        }
        if (!forward && (!left || !right)) {
            if (left) {
                return HumanoidArm.RIGHT;
            }
            if (right) {
                return HumanoidArm.LEFT;
            }
            return null;
        }
        return null;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * Dual-handed means the main pose flags it, or the pose has neither an active arm nor a source
     * arm.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * Arm held by a one-armed main pose, taken from the pose's active arm and falling back to the
     * source arm; null when no pose plays or it is dual-handed.
     */
    private HumanoidArm resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    private void suppressRowArmForMainAnimation() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        // Only the rowing clips are touched, so other clips on the swim handler keep their arms.
        if (clip != PunchyAnimationManager.ROWING_CLIP && clip != PunchyAnimationManager.ROWING_BACK_CLIP) {
            return;
        }
        HumanoidArm mainArm = resolveMainArm();
        if (mainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestClearArm(mainArm);
        }
    }

    private HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    /**
     * Resets the ignore-dual flag whenever this class was rowing or a rowing clip is still loaded,
     * so the setting made in playOverlay does not stay on.
     */
    private void clearIgnoreDualIfRowing() {
        if (wasRowing) {
            PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(false);
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == PunchyAnimationManager.ROWING_CLIP || clip == PunchyAnimationManager.ROWING_BACK_CLIP) {
            PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(false);
        }
    }
}
