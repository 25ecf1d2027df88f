/*
 * Each tick this reads the hand of a crossbow use recorded by recordUse, then fires, charges or
 * stops. A recorded use that did not start a charge in that same hand plays the shot clip once.
 * While the use key is held and the player is using a crossbow, the hand keeps its "useItem"
 * persistent type and POSE_HANDLER plays the charge clip. wasCharging, activeClip and
 * lastChargingHand carry the charge between ticks, so the clip is restarted only when needed. tick
 * consumes and clears the pending hand, so a use recorded after tick is seen on the next tick.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Drives the pose while a crossbow charges, and the shot clip when a charged crossbow fires.
 */
public class CrossbowStateMachine {
    /**
     * Hand of a crossbow use handed on by UseItemStateMachine this tick; null when there was none.
     */
    private static InteractionHand pendingUseHand;

    private boolean wasCharging;
    private AnimationClip activeClip;
    private InteractionHand lastChargingHand;

    static void recordUse(InteractionHand hand) {
        pendingUseHand = hand;
    }

    public void tick(Minecraft client) {
        InteractionHand useHand = pendingUseHand;
        // The pending hand is cleared before the null-player return, so a recorded use never
        // carries over to a later tick.
        pendingUseHand = null;
        if (client == null || client.player == null) {
            return;
        }
        ItemStack usingStack = client.player.getUseItem();
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingCrossbow = client.player.isUsingItem() && usingStack.getItem() instanceof CrossbowItem;
        // As for bows, the use key must still be held.
        boolean charging = usingCrossbow && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();

        // A crossbow use that did not start a charge in that hand fired a charged crossbow.
        if (useHand != null && !(usingCrossbow && usedHand == useHand)) {
            // Both hands are cleared, because the hand that fires need not be the hand that was
            // charging.
            if (wasCharging) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            }
            playShot(client, useHand);
            // Resetting the state here makes any later charge start its clip fresh.
            activeClip = null;
            wasCharging = false;
            lastChargingHand = null;
            return;
        }

        if (charging && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            // A charge in a blacklisted hand plays nothing; a clip that is already running is
            // stopped, and the reset state makes a later allowed charge restart it.
            if (wasCharging) {
                stopCharging();
            }
            wasCharging = false;
            lastChargingHand = null;
            return;
        }
        // A running equip must be aborted first; if it cannot be, this tick is skipped and
        // wasCharging keeps its value.
        if (charging && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }
        if (charging) {
            ItemAnimationManager.setPersistentType(usedHand, "useItem", true, true);
            // On a hand switch during a charge, the old clip blends out and a rendered sync is
            // requested before the new hand's clip starts below.
            if (wasCharging && lastChargingHand != null && lastChargingHand != usedHand) {
                stopCharging();
                HandEquipStateMachine.requestRenderedSync();
            }
            // Example: a charge starts in the main hand on one tick and plays the clip; on the
            // next tick with the same hand and the clip still playing, nothing is replayed.
            if (!wasCharging || lastChargingHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                playCharge(client, usedHand, usingStack);
            }
        } else if (wasCharging) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            stopCharging();
        }
        // lastChargingHand is kept only while charging, so a stop followed by a charge in either
        // hand counts as a new start.
        wasCharging = charging;
        lastChargingHand = charging ? usedHand : null;
    }

    private void playCharge(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        // The preferred option comes from the stack being used, so it tracks the crossbow actually
        // charging.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow", client, hand, preferredOption);
        if (clip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        setArm(client, hand, clip);
        // A hold-on-last-frame clip stays on its loaded pose until release; any other clip loops.
        boolean hold = clip.isHoldOnLastFrame();
        // A held clip must not loop, or it would restart instead of staying on its last frame.
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
        activeClip = clip;
    }

    private void playShot(Minecraft client, InteractionHand hand) {
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            return;
        }
        // The shot is dropped when a running equip cannot be aborted; tick has already reset the
        // charge state either way.
        if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client)) {
            return;
        }
        ItemStack stack = client.player.getItemInHand(hand);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_crossbow_shot", client, hand, preferredOption);
        if (clip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        setArm(client, hand, clip);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
    }

    private void setArm(Minecraft client, InteractionHand hand, AnimationClip clip) {
        // A dual_handed clip poses both arms, which a null arm means.
        if (clip.isEffectActive("dual_handed", 0.0f)) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            // For a single-arm clip, the arm follows from the hand through getUseArm.
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
    }

    private void stopCharging() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // The looping flag is cleared before the blend-out so the blend-out runs on a non-looping
        // clip; then the source hand is released.
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        activeClip = null;
        PunchyAnimationManager.clearSourceHand();
    }
}
