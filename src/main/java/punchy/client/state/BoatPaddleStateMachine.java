/*
 * Each tick while the player rides a boat, this decides which arms show the in-hand paddle and
 * plays a hand_out then hand_in clip when an arm newly gains it. tick clears everything when there
 * is no player, no boat, or an equip in progress. Otherwise it blocks the arm that is using an
 * item or driving the pose handler, or both arms under a dual-handed clip, and sends the per-arm
 * flags to BoatPaddleInHandRenderer. The previous tick's flags let handleEquipAnimations detect
 * newly active arms, and equipPhase goes IDLE, HAND_OUT, HAND_IN, IDLE as each clip stops playing.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.BoatPaddleInHandRenderer;

public class BoatPaddleStateMachine {

    /**
     * Flags from the previous tick; clearOverrides resets them, so re-entering a boat counts as
     * both arms activating.
     */
    private boolean lastLeftActive = false;
    private boolean lastRightActive = false;
    private enum EquipPhase {
        IDLE,
        HAND_OUT,
        HAND_IN
    }

    private EquipPhase equipPhase = EquipPhase.IDLE;
    /**
     * Arm the hand_out/hand_in sequence is for; null means both arms.
     */
    private HumanoidArm equipArm = null;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            clearOverrides();
            return;
        }

        if (!(client.player.getVehicle() instanceof AbstractBoat)) {
            clearOverrides();
            return;
        }

        // Equip animations take priority: clear all paddle overrides
        // so the equip arm is fully visible.
        if (HandEquipStateMachine.isEquipInProgress()) {
            clearOverrides();
            return;
        }

        boolean dualHanded = PunchyAnimationManager.isDualHandedActive();
        HumanoidArm blockedArm = dualHanded ? null : resolveBlockedArm(client);

        // During the sequence its own clip must not hide the paddle: the dual-handed block is
        // dropped, and the blocked arm is released when it is the sequence's arm or the sequence
        // covers both arms.
        if (equipPhase != EquipPhase.IDLE) {
            dualHanded = false;
            if (equipArm == null) {
                blockedArm = null;
            } else if (blockedArm == equipArm) {
                blockedArm = null;
            }
        }

        // Example: using an item in the right hand blocks RIGHT, so only the left paddle shows.
        boolean leftActive = !dualHanded && HumanoidArm.LEFT != blockedArm;
        boolean rightActive = !dualHanded && HumanoidArm.RIGHT != blockedArm;
        BoatPaddleInHandRenderer.setActive(HumanoidArm.LEFT, leftActive);
        BoatPaddleInHandRenderer.setActive(HumanoidArm.RIGHT, rightActive);
        handleEquipAnimations(client, leftActive, rightActive);
        lastLeftActive = leftActive;
        lastRightActive = rightActive;
    }

    /**
     * Order of checks: the hand of an item in use, then the pose handler's active arm, then the
     * source arm; null if none applies.
     */
    private HumanoidArm resolveBlockedArm(Minecraft client) {
        if (client.player == null) return null;
        if (client.player.isUsingItem()) {
            InteractionHand hand = client.player.getUsedItemHand();
            return PunchyAnimationManager.getUseArm(client, hand);
        }
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            if (active != null) return active;
            HumanoidArm source = PunchyAnimationManager.getSourceArm();
            if (source != null) return source;
        }
        return null;
    }

    /**
     * Hides both paddles and resets the edge flags and the equip sequence; called on every tick
     * where the boat logic does not apply.
     */
    public void clearOverrides() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            BoatPaddleInHandRenderer.setActive(arm, false);
        }
        lastLeftActive = false;
        lastRightActive = false;
        equipPhase = EquipPhase.IDLE;
        equipArm = null;
    }

    private void handleEquipAnimations(Minecraft client, boolean leftActive, boolean rightActive) {
        if (client == null || client.player == null) return;

        // Don't start a boat hand_out while the equip animation is still running.
        if (HandEquipStateMachine.isEquipInProgress()) {
            equipPhase = EquipPhase.IDLE;
            equipArm = null;
            return;
        }

        // Any other clip playing cancels the sequence without stopping that clip.
        if (isNonEquipClipPlaying()) {
            equipPhase = EquipPhase.IDLE;
            equipArm = null;
            return;
        }

        // hand_out leads into hand_in once it is no longer the playing clip; the check runs every
        // tick until then.
        if (equipPhase == EquipPhase.HAND_OUT) {
            if (!isEquipClipActive("hand_out")) {
                startHandIn(client);
            }
            return;
        }

        if (equipPhase == EquipPhase.HAND_IN) {
            if (!isEquipClipActive("hand_in")) {
                equipPhase = EquipPhase.IDLE;
                equipArm = null;
            }
            return;
        }

        // Only a false-to-true change starts hand_out; both arms changing on the same tick target
        // both arms (null).
        boolean leftActivated = leftActive && !lastLeftActive;
        boolean rightActivated = rightActive && !lastRightActive;
        if (!leftActivated && !rightActivated) return;

        HumanoidArm targetArm;
        if (leftActivated && rightActivated) {
            targetArm = null;
        } else if (leftActivated) {
            targetArm = HumanoidArm.LEFT;
        } else {
            targetArm = HumanoidArm.RIGHT;
        }

        equipArm = targetArm;
        startHandOut(client);
    }

    private void startHandOut(Minecraft client) {
        AnimationClip clip = resolveHandClip(client, "hand_out");
        if (clip == null) {
            equipPhase = EquipPhase.IDLE;
            equipArm = null;
            return;
        }
        HumanoidArm arm = resolveClipArm(clip);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveEquipSpeedMultiplier();
        // Equip speed and looping off are set before play, matching hand_in below.
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
        equipPhase = EquipPhase.HAND_OUT;
    }

    private void startHandIn(Minecraft client) {
        AnimationClip clip = resolveHandClip(client, "hand_in");
        if (clip == null) {
            equipPhase = EquipPhase.IDLE;
            equipArm = null;
            return;
        }
        HumanoidArm arm = resolveClipArm(clip);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveEquipSpeedMultiplier();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
        equipPhase = EquipPhase.HAND_IN;
    }

    /**
     * Resolves the clip for the hand holding equipArm and falls back to the built-in HAND_IN_CLIP
     * or HAND_OUT_CLIP when none resolves.
     */
    private AnimationClip resolveHandClip(Minecraft client, String name) {
        InteractionHand hand = resolveHand(client, equipArm);
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip(name, client, hand);
        if (clip != null) return clip;
        return "hand_in".equals(name)
                ? PunchyAnimationManager.HAND_IN_CLIP
                : PunchyAnimationManager.HAND_OUT_CLIP;
    }

    /**
     * Maps an arm to a hand through the player's main arm; null or no player gives the main hand.
     */
    private InteractionHand resolveHand(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null) return InteractionHand.MAIN_HAND;
        if (arm == null) return InteractionHand.MAIN_HAND;
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * A dual_handed clip drives both arms, so no active arm is set for it.
     */
    private HumanoidArm resolveClipArm(AnimationClip clip) {
        if (clip != null && clip.isEffectActive("dual_handed", 0.0f)) {
            return null;
        }
        return equipArm;
    }

    private boolean isNonEquipClipPlaying() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && clip != null
                && !isEquipClip(clip);
    }

    private boolean isEquipClipActive(String name) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && clip != null
                && PunchyAnimationManager.isClipNamed(clip, name);
    }

    private boolean isEquipClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * Inverse of ANIMATION_SPEED with the divisor floored at 0.01: a speed of 2.0 gives 0.5, and
     * the result never exceeds 100.
     */
    private float resolveEquipSpeedMultiplier() {
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }
}
