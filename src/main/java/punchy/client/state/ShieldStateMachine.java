/*
 * Plays the shield-use pose on the shared POSE_HANDLER while the player is using a shield item,
 * and stops it with a blend-out once use ends. Each tick compares current shield use with
 * wasUsing, so the pose starts on the rising edge and stops on the falling edge. If an equip
 * animation is running, it is aborted first. When that abort fails, the tick returns without
 * updating wasUsing, so the same transition is tried again on the next tick. Using a shield with a
 * blacklisted hand stops any pose this class started.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class ShieldStateMachine {
    /**
     * Whether the previous completed tick saw shield use. It is the edge detector for starting and
     * stopping the pose.
     */
    private boolean wasUsing;
    /**
     * The clip last started by this class. It is null when nothing is playing or when no clip
     * resolved, which makes every using tick retry playShield.
     */
    private AnimationClip activeClip;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;

        ItemStack usingStack = client.player.getUseItem();
        boolean isShield = usingStack.getItem() instanceof net.minecraft.world.item.ShieldItem;
        boolean usingShield = client.player.isUsingItem() && isShield;
        InteractionHand usedHand = client.player.getUsedItemHand();
        if (usingShield && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            // Stopping only when we were using avoids cancelling a pose some other animation owns.
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                PunchyAnimationManager.clearSourceHand();
                activeClip = null;
            }
            wasUsing = false;
            return;
        }
        if (usingShield && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (usingShield) {
            // The pose is restarted when use has just begun, when the handler has stopped playing,
            // or when no clip was started yet.
            if (!wasUsing || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                playShield(client, client.player.getUsedItemHand());
            }
        } else if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
            activeClip = null;
        }

        wasUsing = usingShield;
    }

    private void playShield(Minecraft client, InteractionHand hand) {
        AnimationClip clip = resolveShieldClip(client, hand);
        // With no clip, activeClip stays null, so the next using tick tries again.
        if (clip == null) return;

        PunchyAnimationManager.setSourceHand(client, hand);
        // A clip that marks dual_handed at time 0 drives both arms, so no single active arm is
        // set.
        boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            net.minecraft.world.entity.HumanoidArm arm =
                    PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        boolean hold = clip.isHoldOnLastFrame();
        // Clips that hold on their last frame play once and freeze; all others loop for as long as
        // the shield is up.
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
        activeClip = clip;
    }

    private AnimationClip resolveShieldClip(Minecraft client, InteractionHand hand) {
        return PunchyAnimationManager.resolveHandedClip("use_shield", client, hand);
    }
}
