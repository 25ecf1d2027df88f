/*
 * Drives the trident animations on the pose handler by polling the local player once per tick.
 * While the player uses a trident with the use key held, tick() records the elapsed use ticks and
 * the stack's riptide and loyalty enchantments, and starts the use clip through playUse. When that
 * use ends, the last recorded charge decides between playThrow, which picks a riptide, loyalty or
 * plain throw clip, and stopping with a blend-out. wasUsing, lastHand, lastUsedHand and activeClip
 * carry over between ticks, so one instance must be ticked every client tick.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class TridentStateMachine {
    /**
     * Elapsed use ticks needed at release to play a throw clip; a shorter use only stops the use
     * clip.
     */
    private static final int THROW_MIN_CHARGE_TICKS = 10;

    /**
     * True when the previous tick counted as trident use; its change from true to false is what
     * marks a release.
     */
    private boolean wasUsing;
    /**
     * Hand that started the use clip, kept so the throw clip plays on that hand after the player
     * has stopped using the item.
     */
    private InteractionHand lastHand = InteractionHand.MAIN_HAND;
    /**
     * Set only by playUse and cleared on release, hand switch or blacklist; null makes the next
     * using tick call playUse again.
     */
    private AnimationClip activeClip;
    /**
     * Enchantment flags are captured while using, because playThrow runs after release and reads
     * only these saved values.
     */
    private boolean lastWasRiptide;
    private boolean lastWasLoyalty;
    /**
     * Charge measured on the last using tick; compared with THROW_MIN_CHARGE_TICKS on release and
     * reset to zero afterwards.
     */
    private int lastUseTicks;
    /**
     * Hand used on the previous tick, or null when the previous tick was not trident use; lets
     * tick() spot a switch of hands.
     */
    private InteractionHand lastUsedHand;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        ItemStack usingStack = client.player.getUseItem();
        boolean isTrident = usingStack.getItem() instanceof TridentItem;
        // Require actual Use key press
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        // All three must hold, so letting go of the use key counts as a release even if the game
        // still reports the item in use.
        boolean usingTrident = client.player.isUsingItem() && isTrident && useDown;

        InteractionHand usedHand = client.player.getUsedItemHand();
        // On a blacklisted hand any running trident state is dropped and wasUsing is reset, so the
        // later release plays no throw.
        if (usingTrident && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }


        // Wait for a running equip animation unless it can be aborted
        if (usingTrident && HandEquipStateMachine.isEquipInProgress()) {
            // Returning here leaves wasUsing unchanged, so the start of the use clip is tried
            // again on the next tick.
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (usingTrident) {
            // Elapsed use ticks, counted as the game counts them on release. Example: duration 72000
            // and 71990 remaining gives 10, just enough to throw.
            lastUseTicks = usingStack.getUseDuration(client.player) - client.player.getUseItemRemainingTicks();

            // Both lookups throw if the registry or an entry is missing; any failure clears the
            // flags so a plain throw is chosen. If the level is null, the flags keep their earlier
            // values.
            try {
                if (client.level != null) {
                    Registry<Enchantment> registry = client.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                    Holder<Enchantment> riptide = registry.getOrThrow(Enchantments.RIPTIDE);
                    Holder<Enchantment> loyalty = registry.getOrThrow(Enchantments.LOYALTY);
                    lastWasRiptide = EnchantmentHelper.getItemEnchantmentLevel(riptide, usingStack) > 0;
                    lastWasLoyalty = EnchantmentHelper.getItemEnchantmentLevel(loyalty, usingStack) > 0;
                }
            } catch (Throwable ignored) {
                lastWasRiptide = false;
                lastWasLoyalty = false;
            }

            // if using a different hand (e.g. offhand after mainhand), stop the old animation
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }

            // The use clip is restarted when use has just begun, the hand changed, the handler
            // stopped playing, or no clip was started.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                lastHand = client.player.getUsedItemHand();
                playUse(client, lastHand);
            }
        } else if (wasUsing) {
            // Example: lastUseTicks of 9 is below 10, so the use clip is blended out; at 10 or
            // more the throw clip plays.
            boolean charged = lastUseTicks >= THROW_MIN_CHARGE_TICKS;
            if (charged) {
                playThrow(client, lastHand);
            } else {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
            // playThrow leaves activeClip untouched, so it is cleared here in both branches.
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUseTicks = 0;
            lastUsedHand = null;
        }
        // Updated only on paths that reach the end; the early returns above leave these fields as
        // they were.
        wasUsing = usingTrident;
        lastUsedHand = usingTrident ? usedHand : null;
    }

    private void playUse(Minecraft client, InteractionHand hand) {
        // With no clip resolved nothing plays and activeClip stays null, so tick() calls this
        // again on the next using tick.
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident", client, hand);
        if (clip == null) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, hand);

        // dual_handed effect = item uses both arms, play on both
        boolean dualHanded = clip.isEffectActive("dual_handed", 0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null); // null = both arms
        } else {
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        // A clip that holds its last frame is not looped; any other use clip loops for as long as
        // the use lasts.
        boolean hold = clip.isHoldOnLastFrame();
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
        activeClip = clip;
    }

    private void playThrow(Minecraft client, InteractionHand hand) {
        // The plain clip is resolved first and then replaced by a variant. Example: a riptide
        // trident with no riptide clip gets null on the next line, and the plain clip is resolved
        // again below.
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand);
        if (lastWasRiptide) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_riptide", client, hand);
        } else if (lastWasLoyalty) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_loyalty", client, hand);
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand);
        }
        if (clip == null) {
            return;
        }

        PunchyAnimationManager.setSourceHand(client, hand);

        // dual_handed = item uses both arms
        boolean dualHanded = clip.isEffectActive("dual_handed", 0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        // The throw always plays once, never looping or holding its last frame.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
    }
}
