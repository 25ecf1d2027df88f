/*
 * Plays a bow-draw pose while the player is using a bow item with the use key held, and ends it
 * when drawing stops. Each tick compares the current use state and hand with the previous tick's.
 * It starts the clip on a new draw, after a hand change, or when the pose has stopped. Blacklisted
 * hands and an equip animation that cannot be aborted keep the pose from starting. The "useItem"
 * persistent item type follows the same state and is cleared from both hands whenever no bow is
 * drawn.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Drives the pose animation while the player draws a bow.
 */
public class BowStateMachine {
    /**
     * Bow-drawing result of the previous tick; together with lastUsedHand it detects starts, stops
     * and hand switches.
     */
    private boolean wasUsing;
    /**
     * Clip started by playBow, or null after a stop or when no clip resolved; null forces another
     * play attempt on the next tick.
     */
    private AnimationClip activeClip;
    private InteractionHand lastUsedHand;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        ItemStack usingStack = client.player.getUseItem();
        boolean isBow = usingStack.getItem() instanceof BowItem;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        // All three conditions are required, so releasing the use key ends the pose even while the
        // game still reports the item in use.
        boolean usingBow = client.player.isUsingItem() && isBow && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }
        if (usingBow && HandEquipStateMachine.isEquipInProgress()) {
            // When the equip animation cannot be aborted, the tick ends without updating wasUsing,
            // so the draw is retried on the next tick.
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }
        if (usingBow) {
            ItemAnimationManager.setPersistentType(usedHand, "useItem", true, true);
            // Switching hands mid-draw stops the old pose first, and the null activeClip makes the
            // check below replay it for the new hand.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                playBow(client, usedHand, usingStack);
            }
        } else if (wasUsing) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUsedHand = null;
        } else {
            // Cleared on every idle tick as well, so the type does not stay on if it was set
            // elsewhere.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        }
        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
    }

    private void playBow(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        AnimationClip clip = resolveBowClip(client, hand, usingStack);
        if (clip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        // Dual-handed is sampled at time 0; with it the pose gets no active arm, so it covers both
        // arms.
        boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        // Clips that hold on their last frame play once and stay there; all others loop.
        boolean hold = clip.isHoldOnLastFrame();
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
        activeClip = clip;
    }

    private AnimationClip resolveBowClip(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        // The config's preferred mix option for this stack selects a variant of the "use_bow" clip
        // for the drawing hand.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        return PunchyAnimationManager.resolveHandedClip("use_bow", client, hand, preferredOption);
    }
}
