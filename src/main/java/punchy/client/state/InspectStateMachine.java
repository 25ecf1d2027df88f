/*
 * When a pending inspect request is consumed, forces the inspect type on the main-hand item
 * animation and plays a one-shot custom pose clip. The clip comes from the main-hand item, or from
 * the off hand if the main hand gives none. Blacklisted stacks are skipped. The entry found for
 * the item decides loop speed and whether blend-in is skipped.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class InspectStateMachine {
  private static final String TYPE_INSPECT = "inspect";

  public void tick(Minecraft client) {
    if (client == null || client.player == null) {
      return;
    }
    // Returning before consume leaves an inspect request pending until the equip ends.
    if (HandEquipStateMachine.isEquipInProgress()) {
      return;
    }
    // Consuming clears the request, so one request plays at most once.
    if (!InspectActionTracker.consume()) {
      return;
    }
    // The main hand is forced even when the clip later comes from the off hand or no clip
    // resolves.
    ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, TYPE_INSPECT);
    ClipSelection selection = resolveCustomClip(client, TYPE_INSPECT);
    if (selection.clip == null) {
      return;
    }
    playClip(client, selection);
  }

  private void playClip(Minecraft client, ClipSelection selection) {
    AnimationClip clip = selection.clip;
    if (clip == null) {
      return;
    }
    CustomAnimationResolver.applyLoopSpeed(selection.entry);
    HumanoidArm arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
    // When the dual_handed effect is active at time 0, no single arm is set.
    if (clip.isEffectActive("dual_handed", 0f)) {
      arm = null;
    }
    // When no hand is known, the main hand is recorded as the source.
    PunchyAnimationManager.setSourceHand(client, selection.hand == null ? InteractionHand.MAIN_HAND : selection.hand);
    PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
    // The entry decides whether blend-in is skipped; the clip never loops.
    boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
    PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
  }

  private ClipSelection resolveCustomClip(Minecraft client, String type) {
    if (client == null || client.player == null) {
      return new ClipSelection(null, null, null);
    }
    ItemStack main = client.player.getMainHandItem();
    ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type);
    if (selection.clip != null) {
      return selection;
    }
    ItemStack off = client.player.getOffhandItem();
    return resolveFromStack(client, off, InteractionHand.OFF_HAND, type);
  }

  private ClipSelection resolveFromStack(Minecraft client, ItemStack stack, InteractionHand hand,
      String type) {
    if (stack == null) {
      return new ClipSelection(null, null, null);
    }
    // A blacklisted item gives no clip for its hand, so the off hand is tried next.
    if (PunchyConfig.isItemBlacklisted(stack)) {
      return new ClipSelection(null, null, null);
    }
    PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
    CustomAnimationResolver.ClipLookup lookup =
        CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
    if (lookup.clip() == null) {
      return new ClipSelection(null, null, null);
    }
    return new ClipSelection(lookup.clip(), hand, entry);
  }

  private record ClipSelection(AnimationClip clip, InteractionHand hand,
      PunchyTuningConfig.CustomAnimationEntry entry) {}
}
