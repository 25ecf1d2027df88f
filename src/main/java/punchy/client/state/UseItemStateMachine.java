package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Plays a one-shot use clip for the uses UseActionTracker records: uses on a block or an entity,
 * and uses of items that have no use animation of their own.
 */
public class UseItemStateMachine {
    private static final String TYPE_USE_ITEM = "useItem";

    public void tick(Minecraft client) {
        // Both triggers are taken every tick, even when nothing plays: while one is pending,
        // LivingEntitySwingMixin counts no swing as an attack.
        UseActionTracker.Trigger primary = UseActionTracker.consumeTrigger();
        UseActionTracker.Trigger fallback = UseActionTracker.consumeFallbackTrigger();
        if (client == null || client.player == null) {
            return;
        }
        // A fallback only survives when no hand consumed the use, so it never plays beside a
        // primary use.
        UseActionTracker.Trigger trigger = primary != null ? primary : fallback;
        if (trigger == null) {
            return;
        }
        // A primary trigger uses its own hand. A fallback picks one as resolveHand describes.
        InteractionHand hand = resolveHand(client, trigger);
        ItemStack stack = client.player.getItemInHand(hand);
        boolean itemUse = trigger.type() == UseActionTracker.TriggerType.USE_ITEM;
        // Only item uses and fallbacks are checked here. A use on a block or an entity with one of
        // these items still plays below.
        if (itemUse || trigger.fallback()) {
            // Item uses of these items belong to their own state machines. A crossbow use that
            // fires a charged crossbow is handed on to the crossbow machine, which ticks later.
            if (isOwnedByOtherMachine(stack)) {
                if (itemUse && stack.getItem() instanceof CrossbowItem) {
                    CrossbowStateMachine.recordUse(hand);
                }
                return;
            }
            // An item that is now held in use has a use animation of its own.
            if (client.player.isUsingItem() && client.player.getUsedItemHand() == hand) {
                return;
            }
        }
        // The triggers are already consumed, so a use on a blacklisted hand is dropped, not
        // deferred.
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            return;
        }
        // An equip in progress blocks the use clip unless the equip can be aborted.
        if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client)) {
            return;
        }
        // The type is forced even when no clip resolves below.
        ItemAnimationManager.forceTypeOnce(hand, TYPE_USE_ITEM);
        // findEntry also checks the entry's context against the current world.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, TYPE_USE_ITEM);
        AnimationClip clip = null;
        if (entry != null) {
            CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(stack, TYPE_USE_ITEM, entry, client, hand);
            // An alias clip found through the entry is not used. The default clips below come
            // before the type aliases.
            if (!lookup.usedTypeFallback()) {
                clip = lookup.clip();
            }
        }
        if (clip == null) {
            // Only USE_ITEM_ON triggers can get a tool clip. Every other trigger type plays
            // interact.
            boolean onBlock = trigger.type() == UseActionTracker.TriggerType.USE_ITEM_ON;
            clip = resolveDefaultClip(client, hand, stack, onBlock);
        }
        if (clip == null) {
            return;
        }
        playClip(client, hand, clip, entry);
    }

    /**
     * A fallback is recorded for the last hand the game tried, which is the off hand whenever the
     * main hand passed too, so a fallback plays on the main hand unless only the off hand holds
     * something.
     */
    private InteractionHand resolveHand(Minecraft client, UseActionTracker.Trigger trigger) {
        if (trigger.fallback()) {
            boolean onlyOffHand = client.player.getMainHandItem().isEmpty()
                && !client.player.getOffhandItem().isEmpty();
            return onlyOffHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        }
        // A primary trigger with no hand counts as the main hand.
        return trigger.hand() == null ? InteractionHand.MAIN_HAND : trigger.hand();
    }

    private boolean isOwnedByOtherMachine(ItemStack stack) {
        // An empty hand is owned by no machine, so an empty-hand use can still play.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.getItem() instanceof BowItem
            || stack.getItem() instanceof CrossbowItem
            || stack.getItem() instanceof ShieldItem
            || stack.getItem() instanceof TridentItem
            || SpearStateMachine.isSpearStack(stack)
            || ConsumeStateMachine.isConsumeStack(stack);
    }

    /**
     * On a block, pickaxes and hoes use mining_use_foward and shovels mining_use_digging; every
     * other use plays interact.
     */
    private AnimationClip resolveDefaultClip(Minecraft client, InteractionHand hand, ItemStack stack,
            boolean onBlock) {
        // With no entry here, the preferred option comes from the stack alone.
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (onBlock) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
            );
            AnimationClip toolClip = null;
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                toolClip = PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                toolClip = PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption);
            }
            // A tool kind whose clip does not resolve falls back to interact.
            if (toolClip != null) {
                return toolClip;
            }
        }
        return PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption);
    }

    private void playClip(Minecraft client, InteractionHand hand, AnimationClip clip,
            PunchyTuningConfig.CustomAnimationEntry entry) {
        // A null entry resets the loop speed, so an earlier entry's speed does not carry over.
        CustomAnimationResolver.applyLoopSpeed(entry);
        PunchyAnimationManager.setSourceHand(client, hand);
        // A dual_handed clip plays with no active arm, which is the on-both-arms case.
        HumanoidArm arm = clip.isEffectActive("dual_handed", 0f) ? null : PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        // One-shot. A looping flag left on by another clip would otherwise carry over.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
    }
}
