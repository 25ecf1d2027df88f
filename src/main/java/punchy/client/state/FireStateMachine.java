/*
 * Watches the player's burning state each tick and, when a burn ends, plays the put-out-fire clip
 * once with no arm, no looping and a speed that cancels the global animation speed.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class FireStateMachine {
  private static final float FIRE_ANIM_SECONDS = 1.77130f;
  private static final int FIRE_ANIM_TICKS = Math.round(FIRE_ANIM_SECONDS * 20f);

  private boolean wasOnFire;
  /**
   * Cleared whenever a new burn begins, so each burn yields at most one playback.
   */
  private boolean playedThisFire;

  public void tick(Minecraft client) {
    if (client == null || client.player == null) {
      return;
    }
    // This returns before wasOnFire updates, so a burn that ends during an equip still triggers
    // once the equip finishes.
    if (HandEquipStateMachine.isEquipInProgress()) {
      return;
    }
    LocalPlayer player = client.player;
    boolean onFire = player.isOnFire();
    if (onFire) {
      if (!wasOnFire) {
        playedThisFire = false;
      }
    } else if (wasOnFire && !playedThisFire) {
      triggerPutOut();
      playedThisFire = true;
    }
    wasOnFire = onFire;
  }

  private void triggerPutOut() {
    AnimationClip clip = PunchyAnimationManager.PUT_OUT_FIRE_CLIP;
    if (clip == null) {
      return;
    }
    if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip
        && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
      return;
    }
    // This is the inverse of the global speed, floored at 0.01; for example, 0.5 gives 2.0.
    float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    PunchyAnimationManager.clearSourceHand();
    PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
    PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, false);
  }
}
