/*
 * Each tick decides whether the local player counts as falling and, if so, plays a looping custom
 * pose clip picked from the held items, with a speed boost that is highest when the fall begins.
 * Detection combines ground contact, water, vertical velocity, fall distance and five downward
 * raycasts under the bounding box. Leaving the falling state, or finding no clip, stops the clip
 * this machine started and resets the speed-ramp timer. Among config entries, the one chosen is
 * the one with the highest min_blocks that the current fall plus the distance to ground still
 * reaches.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class FallingStateMachine {
  private static final String TYPE_FALLING = "falling";
  /**
   * Threshold on player.fallDistance for a large fall; it is an alternative to the velocity check
   * below.
   */
  private static final float MIN_FALL_DISTANCE_BLOCKS = 0.5f;
  /**
   * Tolerance so float rounding cannot reject an entry whose min_blocks equals the trigger height:
   * a trigger of 2.99995 still qualifies for min_blocks 3.
   */
  private static final float FALLING_ENTRY_EPSILON = 0.0001f;
  /**
   * Clearance of at least this much counts as falling even without descent. distanceToGround
   * returns -1 when no ground lies within scan depth, so over a deeper drop this test fails and
   * detection relies on descent instead.
   */
  private static final double FALLING_GROUND_DISTANCE_TRIGGER = 2.0;
  /**
   * Rays stop this far below the feet, so a measured ground distance never exceeds 12 blocks.
   */
  private static final double GROUND_SCAN_DEPTH = 12.0;
  // Treat rapid descent as a large fall immediately, before fall distance builds up.
  private static final double EARLY_TRIGGER_FALL_VELOCITY = -0.04;
  // Falling clip speedup curve.
  private static final float FALLING_SPEED_START_BOOST = 15.0f;
  private static final float FALLING_SPEED_END_BOOST = 8.0f;
  /**
   * Over one second the boost falls linearly from 15 to 8; for example, after 0.5 s it is 11.5.
   */
  private static final long FALLING_SPEED_RAMP_NANOS = 1_000_000_000L;

  private AnimationClip activeClip;
  private PunchyTuningConfig.CustomAnimationEntry activeEntry;
  /**
   * A value of -1 means the ramp has not started; stopIfActive resets it to that value.
   */
  private long fallingStartNanos = -1L;
  /**
   * Static, so getActiveType can report it without an instance; all instances share it.
   */
  private static String activeType;

  public void tick(Minecraft client) {
    if (client == null || client.player == null) {
      return;
    }
    // During an equip, only the persistent falling type is cleared and the method returns; a
    // falling clip already playing is not stopped here.
    if (HandEquipStateMachine.isEquipInProgress()) {
      ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, TYPE_FALLING);
      ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, TYPE_FALLING);
      return;
    }
    boolean onGround = client.player.onGround();
    boolean inWater = client.player.isInWater() || client.player.isUnderWater();
    LocalPlayer player = client.player;
    double yVelocity = player.getDeltaMovement().y;
    // A player counts as descending when moving downward or once any fall distance has built up.
    boolean descending = yVelocity < 0.0 || player.fallDistance > 0.0;
    // For example, a yVelocity of -0.08 qualifies immediately even while fallDistance is still 0.
    boolean largeFall = (client.player.fallDistance >= MIN_FALL_DISTANCE_BLOCKS)
        || yVelocity <= EARLY_TRIGGER_FALL_VELOCITY;
    double groundDistance = distanceToGround(player);
    // Worked example: a fallDistance of 1.5 with ground 3.0 below gives 4.5 for entry selection.
    float triggerFallBlocks = resolveTriggerFallBlocks(player, groundDistance);
    boolean twoBlocksAboveGround = groundDistance >= FALLING_GROUND_DISTANCE_TRIGGER;
    // Example: at a jump apex 1.2 blocks up, with zero velocity and no fall distance, the player
    // is not falling.
    boolean falling = !onGround && !inWater && (twoBlocksAboveGround || (descending && largeFall));

    if (!falling) {
      ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, TYPE_FALLING);
      ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, TYPE_FALLING);
      stopIfActive();
      return;
    }

    // Keep falling active from the detection point until landing, even if no clip resolves.
    ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, TYPE_FALLING, true, true);
    ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, TYPE_FALLING, true, true);
    // Set before the clip lookup; if no clip resolves while one was active, stopIfActive below
    // resets it to null.
    activeType = TYPE_FALLING;
    ClipSelection selection = resolveCustomClip(client, TYPE_FALLING, triggerFallBlocks);
    if (selection.clip == null) {
      if (activeClip != null) {
        stopIfActive();
      }
      return;
    }

    AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
    boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
    if (playing && isAttackLikeClip(current)) {
      // Critical/attack swing should take priority and then continue falling on the next tick.
      return;
    }
    if (playing && current != selection.clip) {
      // Cut the other clip, then immediately claim falling.
      stopIfActive();
      // The stop may have ended the handler's clip, so both values are re-read before deciding
      // whether to start playback.
      playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
      current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
    }
    // This is the clip's own multiplier times the ramp boost, so on the first falling tick a 1.0
    // clip runs at 15.
    float speedMultiplier =
        PunchyAnimationManager.clipSpeedMultiplier(selection.clip) * resolveFallingSpeedBoost();
    // If the clip is already looping, only its speed is updated, so the ramp keeps decaying
    // without restarting the clip.
    if (current == selection.clip && playing) {
      PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(speedMultiplier);
    } else {
      HumanoidArm arm = selection.hand == null
          ? null
          : PunchyAnimationManager.getUseArm(client, selection.hand);
      // When the dual_handed effect is active at time 0, no single arm is set.
      if (selection.clip.isEffectActive("dual_handed", 0f)) {
        arm = null;
      }
      CustomAnimationResolver.applyLoopSpeed(selection.entry);
      PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
      PunchyAnimationManager.POSE_HANDLER.setLooping(true);
      boolean skipBlendIn = true;
      // The falling clip always starts looping with blend-in skipped.
      PunchyAnimationManager.POSE_HANDLER.play(selection.clip, speedMultiplier, skipBlendIn, false);
      // These are recorded so that stopIfActive only stops this clip and can look up its blend-out
      // setting.
      activeClip = selection.clip;
      activeEntry = selection.entry;
      activeType = TYPE_FALLING;
    }
  }

  /**
   * Stops playback only when the handler is still on the clip this machine started, leaving
   * another system's clip untouched; the fields are reset in every case.
   */
  private void stopIfActive() {
    if (activeClip != null) {
      AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
      if (current == activeClip) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // The entry can ask for no blend-out, so a zero duration is queued before the stop.
        if (CustomAnimationResolver.shouldSkipBlendOut(activeEntry)) {
          PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0f);
        }
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
      }
    }
    activeClip = null;
    activeType = null;
    activeEntry = null;
    fallingStartNanos = -1L;
  }

  public static String getActiveType() {
    return activeType;
  }

  /**
   * The main hand is tried first; the off hand is used only when the main hand yields no clip.
   */
  private ClipSelection resolveCustomClip(Minecraft client, String type, float triggerFallBlocks) {
    if (client == null || client.player == null) {
      return new ClipSelection(null, null, null);
    }
    ItemStack main = client.player.getMainHandItem();
    ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type, triggerFallBlocks);
    if (selection.clip != null) {
      return selection;
    }
    ItemStack off = client.player.getOffhandItem();
    return resolveFromStack(client, off, InteractionHand.OFF_HAND, type, triggerFallBlocks);
  }

  private ClipSelection resolveFromStack(Minecraft client, ItemStack stack, InteractionHand hand, String type,
      float triggerFallBlocks) {
    if (stack == null) {
      return new ClipSelection(null, null, null);
    }
    PunchyTuningConfig.CustomAnimationEntry entry =
        resolveBestEntryForFalling(stack, type, triggerFallBlocks);
    CustomAnimationResolver.ClipLookup lookup =
        CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
    if (lookup.clip() == null) {
      return new ClipSelection(null, null, null);
    }
    return new ClipSelection(lookup.clip(), hand, entry);
  }

  /**
   * Entries are filtered by the trigger height. For example, with min_blocks 0, 3 and 8 and a
   * trigger of 4.5, the entry with 3 wins. On equal min_blocks the earlier entry stays, because
   * the comparison is strict.
   */
  private PunchyTuningConfig.CustomAnimationEntry resolveBestEntryForFalling(ItemStack stack,
      String type, float triggerFallBlocks) {
    var entries = CustomAnimationResolver.findEntries(stack, type);
    if (entries == null || entries.isEmpty()) {
      return null;
    }
    PunchyTuningConfig.CustomAnimationEntry best = null;
    float bestMinBlocks = -1f;
    for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
      if (entry == null) {
        continue;
      }
      float minBlocks = resolveMinBlocks(entry);
      if (triggerFallBlocks + FALLING_ENTRY_EPSILON < minBlocks) {
        continue;
      }
      if (best == null || minBlocks > bestMinBlocks) {
        best = entry;
        bestMinBlocks = minBlocks;
      }
    }
    return best;
  }

  /**
   * A missing or negative min_blocks becomes 0, so such entries qualify at any height.
   */
  private static float resolveMinBlocks(PunchyTuningConfig.CustomAnimationEntry entry) {
    if (entry == null || entry.min_blocks == null) {
      return 0f;
    }
    return Math.max(0f, entry.min_blocks.floatValue());
  }

  private static float resolveTriggerFallBlocks(LocalPlayer player, double groundDistance) {
    if (player == null) {
      return 0f;
    }
    // A ground distance of -1 (no hit) clamps to 0, so then only the accumulated fall distance
    // counts.
    float current = (float) Math.max(0.0, player.fallDistance);
    float distanceToGround = (float) Math.max(0.0, groundDistance);
    // min_blocks is compared against current fall plus distance to ground.
    return current + distanceToGround;
  }

  /**
   * Returns the largest hit distance among five rays, or -1 when no level exists or no ray hits
   * within scan depth.
   */
  private static double distanceToGround(LocalPlayer player) {
    if (player == null || player.level() == null) {
      return -1.0;
    }
    AABB box = player.getBoundingBox();
    double feetY = box.minY + 0.01;
    // Sample points sit 35% in from each edge. For a 0.6-wide box the inset is 0.21, so the x
    // values are the center, minX+0.21 and maxX-0.21.
    double insetX = Math.max(0.01, (box.maxX - box.minX) * 0.35);
    double insetZ = Math.max(0.01, (box.maxZ - box.minZ) * 0.35);
    double centerX = (box.minX + box.maxX) * 0.5;
    double centerZ = (box.minZ + box.maxZ) * 0.5;
    // Paired by index with zs, these give the center plus four inset corners.
    double[] xs = new double[] {
        centerX,
        box.minX + insetX,
        box.maxX - insetX,
        box.minX + insetX,
        box.maxX - insetX
    };
    double[] zs = new double[] {
        centerZ,
        box.minZ + insetZ,
        box.minZ + insetZ,
        box.maxZ - insetZ,
        box.maxZ - insetZ
    };
    double best = -1.0;
    for (int i = 0; i < xs.length; i++) {
      Vec3 start = new Vec3(xs[i], feetY, zs[i]);
      Vec3 end = start.subtract(0.0, GROUND_SCAN_DEPTH, 0.0);
      // Rays test collision shapes only and ignore fluids.
      BlockHitResult hit = player.level().clip(new ClipContext(
          start,
          end,
          ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE,
          player));
      if (hit.getType() == HitResult.Type.BLOCK) {
        double distance = Math.max(0.0, start.y - hit.getLocation().y);
        // Keeping the maximum means that a drop under any one sample point sets the result, even
        // if other points are over nearby ground.
        if (distance > best) {
          best = distance;
        }
      }
    }
    return best;
  }

  /**
   * The first call of a fall starts the timer and returns the full start boost.
   */
  private float resolveFallingSpeedBoost() {
    long now = System.nanoTime();
    if (fallingStartNanos < 0L) {
      fallingStartNanos = now;
      return FALLING_SPEED_START_BOOST;
    }
    long elapsed = Math.max(0L, now - fallingStartNanos);
    // For example, at 0.25 s, t is 0.25 and the boost is 15 - 7 * 0.25 = 13.25.
    float t = Math.min(1f, elapsed / (float) FALLING_SPEED_RAMP_NANOS);
    return Mth.lerp(t, FALLING_SPEED_START_BOOST, FALLING_SPEED_END_BOOST);
  }

  private static boolean isAttackLikeClip(AnimationClip clip) {
    if (clip == null) {
      return false;
    }
    String name = clip.getName();
    if (name == null || name.isBlank()) {
      return false;
    }
    // Matching ignores case and surrounding spaces, so "Critical_Hit" counts as attack-like.
    String normalized = name.trim().toLowerCase(Locale.ROOT);
    return normalized.contains("attack") || normalized.contains("critical");
  }

  private record ClipSelection(AnimationClip clip, InteractionHand hand,
      PunchyTuningConfig.CustomAnimationEntry entry) {}
}
