/*
 * Drives the water-related first-person overlays that all share
 * PunchyAnimationManager.SWIM_HANDLER: a looping swim while submerged and moving, a walk clip in
 * shallow water, a looping falling clip while dropping toward water, and a one-shot dry-out after
 * long water or rain contact. It also tracks wetness through SweatStateMachine. tick runs once per
 * client tick and goes through the stages in a fixed order: mud wash, rain wetness, falling,
 * dry-out, then swim or walk. A stage that plays or holds a clip returns early, so the later
 * stages skip that tick. Because the clips share one handler, each stage checks the current clip
 * before it plays or stops anything, and the stop helpers do nothing while the dry-out plays. A
 * main pose on POSE_HANDLER takes priority: its arm is skipped, or, if it uses both arms, the
 * water clips stop.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.render.PunchyArmRenderer;
import punchy.config.PunchyConfig;

public class SwimmingStateMachine {
    /**
     * Least number of blocks between the player's block and the water surface for the falling clip
     * to start; the velocity and fall-distance checks must also pass.
     */
    private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
    /**
     * The scan loop is inclusive, so 65 block levels (offsets 0 to 64) are checked before the
     * result counts as no water.
     */
    private static final int MAX_WATER_SCAN_BLOCKS = 64;
    /**
     * At Minecraft's 20 ticks per second this is 4 seconds of unbroken water contact. That is
     * enough to mark the player wet and to queue a dry-out when the player steps out.
     */
    private static final int DRY_OUT_MIN_WATER_TICKS = 80;
    /**
     * Ticks of rain contact needed before the player becomes wet and stopping the rain can queue a
     * dry-out.
     */
    private static final int RAIN_WET_MIN_TICKS = 20;
    /**
     * Blend-in time in seconds, applied through setBlendInDurationNext just before the
     * walk-on-water clip plays.
     */
    private static final float WALK_ON_WATER_BLEND_IN_SECONDS = 0.42f;
    private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
    /**
     * This value and WALK_ON_WATER_BLEND_OUT_SLOW are passed to the handler just before
     * stopWalkOnWater stops the clip.
     */
    private static final float WALK_ON_WATER_BLEND_OUT_SECONDS = 0.48f;
    private static final float WALK_ON_WATER_BLEND_OUT_SLOW = 1.35f;

    /**
     * This flag and its sibling was* flags record which clip this class started, so that only its
     * own clip is stopped on a state change.
     */
    private boolean wasSwimming;
    private boolean wasFallingInWater;
    private boolean wasWalkingOnWater;
    /**
     * Set by handleFallingInWater on the tick the falling clip ends, so swim or walk does not
     * start on the landing tick. It is cleared at the start of every tick.
     */
    private boolean suppressSwimThisTick;
    /**
     * The single arm the swim clip last played on. Null means both arms or nothing. It is compared
     * with the newly chosen arm to release the old arm when the side changes.
     */
    private HumanoidArm lastSwimArm;
    /**
     * The main-pose arm currently skipped on the swim handler. It is remembered so the arm can be
     * blended back in once the pose no longer holds it.
     */
    private HumanoidArm suppressedMainArm;
    private boolean wasDryingOut;
    private int dryOutCooldownTicks;
    /**
     * Set when a mud-wash dry-out finishes, so the next playOverlay blends from the current pose
     * instead of keeping the running clip.
     */
    private boolean blendNextWaterOverlay;
    private boolean wasTouchingWater;
    /**
     * A dry-out queued on leaving water after at least 80 contact ticks. It fires once the player
     * is grounded or on a solid block.
     */
    private boolean pendingDryOut;
    /**
     * Capped at DRY_OUT_MIN_WATER_TICKS, except when the dry-out clip is missing.
     */
    private int waterContactTicks;
    private boolean wasRaining;
    private int rainContactTicks;
    /**
     * A dry-out queued by the rain path once the post-rain delay runs out. It is consumed in
     * handleDryOut like pendingDryOut.
     */
    private boolean pendingDryOutFromRain;
    /**
     * A countdown of 30 ticks after rain stops, once enough rain contact has built up. When it
     * reaches zero it sets pendingDryOutFromRain.
     */
    private int rainStopDelayTicks;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        // With swim animations disabled, any running water clip is stopped and all tracking is
        // reset. This way nothing is left pending when the option is turned back on.
        if (!PunchyConfig.enableSwimAnimation()) {
            stopAllSwimOverlays();
            return;
        }

        // Runs first on every tick, even ones that return early later, so the main-pose arm is
        // skipped or restored whenever a swim or walk clip plays.
        suppressSwimArmForMainAnimation();
        suppressSwimThisTick = false;

        boolean submerged = client.player.isUnderWater();
        boolean inWater = client.player.isInWater();
        boolean anyWater = inWater || submerged;
        boolean onGround = client.player.onGround();

        // The keys are read from client options, which are guarded against null, and then refined
        // by the player's strafe input below.
        boolean forward = client.options != null && client.options.keyUp.isDown();
        boolean left = client.options != null && client.options.keyLeft.isDown();
        boolean right = client.options != null && client.options.keyRight.isDown();
        // Non-zero strafe input replaces the key flags: positive means left and negative means
        // right, so left and right are never both true here. For example, xxa = 0.98 gives left =
        // true and right = false.
        float strafe = client.player.xxa;
        if (Math.abs(strafe) > 0.001f) {
            left = strafe > 0.0f;
            right = strafe < 0.0f;
        }
        boolean moving = forward || left || right;
        boolean touchingWater = isTouchingWater(client);
        boolean raining = isRainingOnPlayer(client);
        boolean deepWater = submerged && isDeepWaterForSwim(client);

        // A mud wash that is playing or starts this tick takes the whole tick. wasTouchingWater is
        // still updated, so handleDryOut sees the right transition later.
        if (MudStateMachine.hasMud() && anyWater && handleMudWash(client, anyWater, PunchyClient.MUD_STATE)) {
            wasTouchingWater = touchingWater;
            return;
        }

        // Rain runs before dry-out, so a pendingDryOutFromRain set here can be consumed by
        // handleDryOut in the same tick.
        handleRainWet(client, raining);
        // This can set suppressSwimThisTick, which the swim and walk branches below check.
        handleFallingInWater(client, inWater, onGround);
        // Returns true only on the tick a dry-out starts. That tick skips swim and walk selection,
        // and it records water and rain state itself.
        if (handleDryOut(client, touchingWater, onGround)) {
            wasTouchingWater = touchingWater;
            wasRaining = raining;
            return;
        }

        // Fully underwater: any walk clip ends first, then the swim clip plays only while a
        // movement key or strafe is active.
        if (submerged) {
            if (wasWalkingOnWater) {
                stopWalkOnWater();
                wasWalkingOnWater = false;
                lastSwimArm = null;
            }

            // Floating still underwater stops the swim loop with a blend-out instead of freezing
            // it.
            if (!moving) {
                if (wasSwimming) {
                    stopSwim();
                    wasSwimming = false;
                    lastSwimArm = null;
                }
                return;
            }

            // The falling clip just ended on this tick, so swimming waits one tick.
            if (suppressSwimThisTick) {
                return;
            }

            // wasSwimming is set only when playOverlay really started or kept the clip, so a
            // suppressed play does not make later ticks stop someone else's clip.
            if (playOverlay(PunchyAnimationManager.SWIMING_CLIP, forward, left, right, false)) {
                wasSwimming = true;
            }
            return;
        }

        // Surfacing or leaving the water ends the swim loop before the shallow-water checks.
        if (wasSwimming) {
            stopSwim();
            wasSwimming = false;
            lastSwimArm = null;
        }

        // Partly in water. Walk-on-water needs shallow water, ground contact and the config
        // option, and each failed check ends a running walk clip.
        if (inWater && !submerged) {
            if (suppressSwimThisTick) {
                return;
            }
            // Shallow means water only in the feet block, none above or below it, and a solid
            // block underneath.
            if (!isShallowWater(client)) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            if (!onGround) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            if (!PunchyConfig.enableWalkOnWaterAnimation()) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }
            // Item managers can block the walk clip per arm. If both arms are blocked, no walk
            // clip plays at all.
            boolean walkLeftSuppressed = BedrockItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.LEFT)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.LEFT);
            boolean walkRightSuppressed = BedrockItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.RIGHT)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.RIGHT);
            if (walkLeftSuppressed && walkRightSuppressed) {
                if (wasWalkingOnWater) {
                    stopWalkOnWater();
                    wasWalkingOnWater = false;
                    lastSwimArm = null;
                }
                return;
            }

            // When the player stands still, freezeAtStart holds the walk clip on its first frame
            // instead of looping it.
            if (playOverlay(PunchyAnimationManager.WALK_ON_WATER_CLIP, forward, left, right, !moving)) {
                wasWalkingOnWater = true;
            }
            // This branch returns before the end of tick, so the previous-state fields are updated
            // here.
            wasTouchingWater = touchingWater;
            wasRaining = raining;
            return;
        }

        // Out of water altogether: a leftover walk clip is stopped.
        if (wasWalkingOnWater) {
            stopWalkOnWater();
            wasWalkingOnWater = false;
            lastSwimArm = null;
        }
    }

    /**
     * Picks the arm or arms for a swim or walk clip and starts, switches or keeps it on the swim
     * handler. It returns false when suppression or a main pose on both arms leaves no arm to use.
     * Both arms are used when the arm is null; otherwise the clip plays on the single arm given to
     * setActiveArm.
     */
    private boolean playOverlay(AnimationClip clip, boolean forward, boolean left, boolean right, boolean freezeAtStart) {
        if (clip == null) {
            return false;
        }

        // The loop speed parameters are reset to 1 and 0 on each call, before any play.
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);
        // Non-null only while a main pose plays on one known arm.
        HumanoidArm mainArm = resolveMainArm();
        boolean isWalkOnWater = clip == PunchyAnimationManager.WALK_ON_WATER_CLIP;
        // Both arms are allowed for walk-on-water, for forward movement, or when both strafe flags
        // are set. Sideways-only swimming uses one arm.
        boolean allowDual = isWalkOnWater || forward || (left && right);
        boolean leftSuppressed = BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT)
                || ItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT);
        boolean rightSuppressed = BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT)
                || ItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT);
        // For the walk clip, swim and walk suppression both count per arm. Either way, both arms
        // blocked means no play, and one arm blocked forces a single arm.
        if (isWalkOnWater) {
            leftSuppressed = leftSuppressed || BedrockItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.LEFT)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.LEFT);
            rightSuppressed = rightSuppressed || BedrockItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.RIGHT)
                    || ItemAnimationManager.isWalkOnWaterSuppressed(HumanoidArm.RIGHT);
            if (leftSuppressed && rightSuppressed) {
                return false;
            }
            if (leftSuppressed || rightSuppressed) {
                allowDual = false;
            }
        } else {
            if (leftSuppressed && rightSuppressed) {
                return false;
            }
            if (leftSuppressed || rightSuppressed) {
                allowDual = false;
            }
        }
        // The clip's dual-handed effect is ignored when both arms are not allowed or when a main
        // pose holds an arm.
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(!allowDual || mainArm != null);

        // A main pose that uses both arms leaves no free arm. Water clips started here stop
        // without clearing, and nothing plays.
        if (mainArm == null && isMainDualHanded()) {
            if (wasSwimming) {
                stopSwimWithoutClear();
                wasSwimming = false;
                lastSwimArm = null;
            }
            if (wasWalkingOnWater) {
                stopWalkOnWaterWithoutClear();
                wasWalkingOnWater = false;
                lastSwimArm = null;
            }
            return false;
        }

        // The effect is sampled at the running time only if this clip is already playing;
        // otherwise it is sampled at time 0, the clip start.
        float effectTime = 0.0f;
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == clip) {
            effectTime = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        }
        boolean dualHanded = allowDual && clip.isEffectActive("dual_handed", effectTime);
        HumanoidArm arm;
        // A main pose holds one arm, so the overlay goes on the other arm. Example: the pose is on
        // RIGHT, so the overlay gets LEFT; if only LEFT is suppressed it falls back to RIGHT, and
        // if both are blocked it returns false.
        if (mainArm != null) {
            arm = opposite(mainArm);
            dualHanded = false;
            if (arm == HumanoidArm.LEFT && leftSuppressed && !rightSuppressed) {
                arm = HumanoidArm.RIGHT;
            } else if (arm == HumanoidArm.RIGHT && rightSuppressed && !leftSuppressed) {
                arm = HumanoidArm.LEFT;
            } else if ((arm == HumanoidArm.LEFT && leftSuppressed) || (arm == HumanoidArm.RIGHT && rightSuppressed)) {
                return false;
            }
        } else {
            // With no main pose, a single arm comes from the movement direction unless both arms
            // are used or the clip is walk-on-water. Example: left strafe only gives the RIGHT
            // arm.
            arm = dualHanded || isWalkOnWater ? null : resolveSwimArm(forward, left, right, mainArm);
            // Exactly one side suppressed sends a both-arms or unset choice to the free arm.
            if (arm == null && (leftSuppressed ^ rightSuppressed)) {
                arm = leftSuppressed ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            }

            // In single-arm swimming, the first play releases the arm opposite the chosen one. A
            // switch of sides releases the previously used arm. Either release is a skip request
            // if that arm is the main-pose arm, otherwise a clear request.
            if (!dualHanded && !isWalkOnWater) {
                if (lastSwimArm == null && arm != null) {
                    HumanoidArm clearArm = opposite(arm);
                    if (clearArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(clearArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(clearArm);
                    }
                } else if (lastSwimArm != null && arm != null && lastSwimArm != arm) {
                    if (lastSwimArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(lastSwimArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(lastSwimArm);
                    }
                }
            }
        }
        // Both arms are used, and any suppressed side is skipped instead of animated.
        if (arm == null) {
            if (leftSuppressed && rightSuppressed) {
                return false;
            }
            if (leftSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.LEFT);
            }
            if (rightSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.RIGHT);
            }
        } else if (arm == HumanoidArm.LEFT && leftSuppressed) {
            if (rightSuppressed) {
                return false;
            }
            arm = HumanoidArm.RIGHT;
        } else if (arm == HumanoidArm.RIGHT && rightSuppressed) {
            if (leftSuppressed) {
                return false;
            }
            arm = HumanoidArm.LEFT;
        }
        if (isWalkOnWater) {
            PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(WALK_ON_WATER_BLEND_IN_SECONDS);
        }
        // The walk clip records no arm, so a later swim counts as a first single-arm play and
        // releases the opposite arm.
        lastSwimArm = isWalkOnWater ? null : arm;
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(freezeAtStart);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // The blend flag from a finished mud wash forces a blend from the current pose. Otherwise
        // a stopped handler starts fresh, a different clip is blended in, and the same clip keeps
        // running with only the arm, looping and freeze updated.
        if (blendNextWaterOverlay && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
            blendNextWaterOverlay = false;
        } else if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        } else if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
        }
        return true;
    }

    /**
     * Loops the falling clip on both arms while the player drops at least 5 blocks toward water,
     * and ends it on landing, on entering water or when the fall stops.
     */
    private void handleFallingInWater(Minecraft client, boolean inWater, boolean onGround) {
        AnimationClip clip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
        if (clip == null) {
            wasFallingInWater = false;
            return;
        }

        // A main pose takes over: the falling clip stops without clearing and suppressedMainArm
        // handling is left alone.
        if (isMainAnimationActive()) {
            if (wasFallingInWater) {
                stopFallingInWaterWithoutClear();
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }

        if (wasFallingInWater) {
            // Stop once we land, or are no longer moving downward toward water
            if (inWater || onGround || !isActuallyFallingTowardWater(client)) {
                stopFallingInWater();
                // Blocks swim and walk on the tick the player splashes in, so the falling clip can
                // blend out first.
                suppressSwimThisTick = true;
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }

        // The clip never starts once the player is already in water; starting it needs a real fall
        // from high enough above the water.
        if (inWater) {
            return;
        }

        if (!shouldStartFallingInWater(client)) {
            return;
        }

        // A different clip already on the shared handler, such as a dry-out, is not interrupted by
        // a fall.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            return;
        }

        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(null);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            // At this point the handler is idle, so the falling clip always starts with the 0.64
            // second blend-in.
            PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(FALLING_IN_WATER_BLEND_IN_SECONDS);
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        }
        wasFallingInWater = true;
    }

    /**
     * The stop helpers return without doing anything while a dry-out plays, so water state changes
     * cannot cut it short.
     */
    private void stopFallingInWater() {
        if (isDryOutActive()) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopFallingInWaterWithoutClear() {
        if (isDryOutActive()) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Tracks water contact, wetness and queued dry-outs, and starts the dry-out clip once a queued
     * one can fire. It returns true only on the tick the clip starts, which makes tick skip swim
     * and walk.
     */
    private boolean handleDryOut(Minecraft client, boolean touchingWater, boolean onGround) {
        AnimationClip clip = PunchyAnimationManager.DRY_OUT_CLIP;
        // With dry-out disabled, wetness is still tracked from contact time, but no dry-out is
        // ever queued and any queued one is dropped.
        if (!PunchyConfig.enableDryOutAnimation()) {
            if (wasDryingOut) {
                stopDryOutWithoutClear();
                wasDryingOut = false;
            }
            if (touchingWater) {
                waterContactTicks = Math.min(DRY_OUT_MIN_WATER_TICKS, waterContactTicks + 1);
                if (waterContactTicks >= DRY_OUT_MIN_WATER_TICKS) {
                    SweatStateMachine.startWet(true);
                }
            } else {
                waterContactTicks = 0;
                // Wetness ends only after the post-rain delay has run out and no rain reaches the
                // player.
                if (rainStopDelayTicks <= 0 && !isRainingOnPlayer(client)) {
                    SweatStateMachine.stopWet();
                }
            }
            wasTouchingWater = touchingWater;
            pendingDryOut = false;
            pendingDryOutFromRain = false;
            return false;
        }
        if (clip == null) {
            wasDryingOut = false;
            wasTouchingWater = touchingWater;
            // Without a dry-out clip the counter simply counts contact ticks, with no cap.
            waterContactTicks = touchingWater ? waterContactTicks + 1 : 0;
            return false;
        }

        // The count from before this tick decides the exit case. Example: 80 ticks in water and
        // then stepping out gives previous 80, so a dry-out is queued. After only 30 ticks,
        // wetness just stops.
        int previousWaterTicks = waterContactTicks;
        if (touchingWater) {
            waterContactTicks = Math.min(DRY_OUT_MIN_WATER_TICKS, waterContactTicks + 1);
        } else {
            waterContactTicks = 0;
        }

        // Leaving is detected from wasTouchingWater, which tick and the mud path also update on
        // their early returns.
        boolean leftWaterThisTick = wasTouchingWater && !touchingWater;
        wasTouchingWater = touchingWater;

        if (touchingWater) {
            pendingDryOut = false;
            if (waterContactTicks >= DRY_OUT_MIN_WATER_TICKS) {
                SweatStateMachine.startWet(true);
            }
        } else if (leftWaterThisTick && previousWaterTicks >= DRY_OUT_MIN_WATER_TICKS) {
            pendingDryOut = true;
        } else if (leftWaterThisTick) {
            pendingDryOut = false;
            SweatStateMachine.stopWet();
        }

        // While a main pose plays, no dry-out starts, but the pending flags stay set, so the
        // dry-out can fire after the pose ends.
        if (isMainAnimationActive()) {
            if (wasDryingOut) {
                stopDryOutWithoutClear();
                wasDryingOut = false;
                SweatStateMachine.stopWet();
            }
            return false;
        }

        // A queued dry-out waits until the player is grounded, or has no water at the feet and a
        // solid block below.
        if ((pendingDryOut || pendingDryOutFromRain) && (onGround || isStandingOnSolid(client))) {
            boolean leftSuppressed = BedrockItemAnimationManager.isRainDryOutSuppressed(HumanoidArm.LEFT)
                    || ItemAnimationManager.isRainDryOutSuppressed(HumanoidArm.LEFT);
            boolean rightSuppressed = BedrockItemAnimationManager.isRainDryOutSuppressed(HumanoidArm.RIGHT)
                    || ItemAnimationManager.isRainDryOutSuppressed(HumanoidArm.RIGHT);
            // Both arms blocked by items drops the queued dry-out instead of keeping it pending.
            if (leftSuppressed && rightSuppressed) {
                pendingDryOut = false;
                pendingDryOutFromRain = false;
                return false;
            }

            // Swim, walk and any other running clip are stopped without clearing, so the dry-out
            // replaces them on the shared handler.
            if (wasSwimming) {
                stopSwimWithoutClear();
                wasSwimming = false;
                lastSwimArm = null;
            }
            if (wasWalkingOnWater) {
                stopWalkOnWaterWithoutClear();
                wasWalkingOnWater = false;
                lastSwimArm = null;
            }

            if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                    && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
                PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
            }

            PunchyAnimationManager.SWIM_HANDLER.setActiveArm(null);
            // One suppressed arm is skipped for the coming play through
            // setForcedSkipArmForNextPlay, and the dry-out runs on the other arm.
            if (leftSuppressed ^ rightSuppressed) {
                HumanoidArm skipArm = leftSuppressed ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
                PunchyAnimationManager.SWIM_HANDLER.setForcedSkipArmForNextPlay(skipArm);
            } else if (leftSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.setForcedSkipArmForNextPlay(HumanoidArm.LEFT);
            } else if (rightSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.setForcedSkipArmForNextPlay(HumanoidArm.RIGHT);
            }
            PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
            PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Splash particles are spawned at both arm positions just before the one-shot clip
            // plays.
            spawnDryOutSplash(client);
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
            // Wetness is marked with false here, while continued water or rain contact calls
            // startWet(true).
            SweatStateMachine.startWet(false);
            wasDryingOut = true;
            pendingDryOut = false;
            pendingDryOutFromRain = false;
            return true;
        }

        // Once the one-shot dry-out has finished or been replaced, the wet state ends.
        if (wasDryingOut && !isDryOutPlaying()) {
            wasDryingOut = false;
            SweatStateMachine.stopWet();
        }

        return false;
    }

    /**
     * Builds rain contact up to 20 ticks. After enough rain, a stop waits 30 ticks and then queues
     * a dry-out for handleDryOut. Shorter rain ends wetness at once unless a dry-out is running.
     */
    private void handleRainWet(Minecraft client, boolean raining) {
        if (!raining) {
            if (wasRaining) {
                if (rainContactTicks >= RAIN_WET_MIN_TICKS) {
                    rainStopDelayTicks = 30;
                } else {
                    pendingDryOutFromRain = false;
                    rainStopDelayTicks = 0;
                    if (!isDryOutPlaying() && !wasDryingOut) {
                        SweatStateMachine.stopWet();
                    }
                }
            }
            // The decrement also runs on the tick the rain stops, so the dry-out is queued on the
            // 30th dry tick counting that tick.
            if (rainStopDelayTicks > 0) {
                rainStopDelayTicks--;
                if (rainStopDelayTicks == 0) {
                    pendingDryOutFromRain = true;
                }
            }
            rainContactTicks = 0;
            wasRaining = false;
            return;
        }

        // Rain coming back cancels both the countdown and any dry-out already queued from rain.
        rainStopDelayTicks = 0;
        pendingDryOutFromRain = false;
        wasRaining = true;
        rainContactTicks = Math.min(RAIN_WET_MIN_TICKS, rainContactTicks + 1);
        if (rainContactTicks >= RAIN_WET_MIN_TICKS) {
            SweatStateMachine.startWet(true);
        }
    }

    /**
     * Needs the level to report rain and level.isRainingAt to confirm rain at the player's block
     * position.
     */
    private boolean isRainingOnPlayer(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        Level level = client.player.level();
        if (level == null || !level.isRaining()) {
            return false;
        }
        BlockPos pos = client.player.blockPosition();
        return level.isRainingAt(pos);
    }

    /**
     * Plays the dry-out clip in water to wash off mud, but only while the mud state waits for a
     * dry-out. It returns true while that wash holds the tick, and tick then skips all other
     * stages.
     */
    private boolean handleMudWash(Minecraft client, boolean inAnyWater, MudStateMachine mudState) {
        if (client == null || client.player == null) {
            return false;
        }
        if (!PunchyConfig.enableDryOutAnimation()) {
            if (wasDryingOut) {
                stopDryOutWithoutClear();
                wasDryingOut = false;
            }
            return false;
        }
        if (!inAnyWater) {
            return false;
        }
        boolean hasMud = MudStateMachine.hasMud();
        if (!hasMud) {
            return false;
        }
        // A running dry-out keeps the tick until it finishes.
        if (isDryOutPlaying()) {
            return true;
        }
        // A wash that has just ended sets the blend flag and returns the tick to the normal flow,
        // so swimming blends back in smoothly.
        if (wasDryingOut) {
            if (!isDryOutPlaying()) {
                wasDryingOut = false;
                blendNextWaterOverlay = true;
            }
            return false;
        }
        // A null mud state passes this check; otherwise the wash starts only when the mud state is
        // waiting for a dry-out.
        if (mudState != null && !mudState.isWaitingDryOut()) {
            return false;
        }
        if (MudStateMachine.getMudAmount() > 0.0f && wasDryingOut && !isDryOutPlaying()) {
            wasDryingOut = false;
        }

        AnimationClip clip = PunchyAnimationManager.DRY_OUT_CLIP;
        if (clip == null) {
            return false;
        }

        if (isMainAnimationActive()) {
            return false;
        }

        if (wasWalkingOnWater) {
            stopWalkOnWaterWithoutClear();
            wasWalkingOnWater = false;
            lastSwimArm = null;
        }
        if (wasSwimming) {
            stopSwimWithoutClear();
            wasSwimming = false;
            lastSwimArm = null;
        }

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
        }

        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(null);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // If another clip is still playing at this point, the dry-out blends from it instead of
        // starting cold.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        } else {
            PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
        }
        wasDryingOut = true;
        return true;
    }

    /**
     * Reports false whenever dry-out is disabled, even if that clip is on the handler.
     */
    private boolean isDryOutPlaying() {
        if (!PunchyConfig.enableDryOutAnimation()) {
            return false;
        }
        return PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.DRY_OUT_CLIP;
    }

    /**
     * Also needs at least MIN_FALL_HEIGHT_BLOCKS between the player's block and the water surface
     * below.
     */
    private boolean shouldStartFallingInWater(Minecraft client) {
        if (client.player == null) {
            return false;
        }

        // Never start the animation unless we're actively falling toward water
        if (!isActuallyFallingTowardWater(client)) {
            return false;
        }

        int distanceToWater = findWaterDistanceBelow(client.player.level(), client.player.blockPosition());
        return distanceToWater >= MIN_FALL_HEIGHT_BLOCKS;
    }

    private boolean isActuallyFallingTowardWater(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        // Must not be on ground or in water
        if (client.player.onGround() || client.player.isInWater()) {
            return false;
        }
        // Don't trigger during creative flight or elytra glide
        if (client.player.isFallFlying()) {
            return false;
        }
        if (client.player.getAbilities().flying) {
            return false;
        }
        // Must actually be moving downward with meaningful velocity
        double verticalVelocity = client.player.getDeltaMovement().y;
        // Velocity is in blocks per tick, so the fall must be faster than 0.08 blocks per tick
        // downward.
        if (verticalVelocity >= -0.08) {
            return false;
        }
        // Must have fallen some distance already (not just starting to fall)
        return client.player.fallDistance > 1.5;
    }

    /**
     * Returns the number of blocks from the start Y down to the top of the first water block. It
     * returns -1 on a null argument, on a solid block before any water, or when no water is found
     * within the scan. Example: start 70, water at 62, surface 63, result 7. Water in the start
     * block gives max(0, -1) = 0.
     */
    private int findWaterDistanceBelow(Level level, BlockPos start) {
        if (level == null || start == null) {
            return -1;
        }

        int startY = start.getY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(start.getX(), startY, start.getZ());
        for (int i = 0; i <= MAX_WATER_SCAN_BLOCKS; i++) {
            int y = startY - i;
            pos.setY(y);
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                int waterSurfaceY = y + 1;
                return Math.max(0, startY - waterSurfaceY);
            }
            // A motion-blocking block above the water means the fall ends on solid ground, so it
            // reports no water.
            if (level.getBlockState(pos).blocksMotion()) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The blend-out stop is used for plain state changes. The WithoutClear variants are used where
     * another clip takes over in the same tick.
     */
    private void stopSwim() {
        if (isDryOutActive()) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopSwimWithoutClear() {
        if (isDryOutActive()) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * No dry-out guard here, because this stop targets the dry-out clip itself.
     */
    private void stopDryOutWithoutClear() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    private void stopWalkOnWater() {
        if (isDryOutActive()) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        // Both blend-out settings apply to the next stop, so they are set right before
        // stopImmediateWithBlendOut.
        PunchyAnimationManager.SWIM_HANDLER.setBlendOutDurationNext(WALK_ON_WATER_BLEND_OUT_SECONDS);
        PunchyAnimationManager.SWIM_HANDLER.setBlendOutSlowNext(WALK_ON_WATER_BLEND_OUT_SLOW);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    private void stopWalkOnWaterWithoutClear() {
        if (isDryOutActive()) {
            return;
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Stops only the four water clips if one is on the shared handler, and resets all tracking so
     * a later enable starts clean. suppressedMainArm is not reset here.
     */
    private void stopAllSwimOverlays() {
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            if (clip == PunchyAnimationManager.SWIMING_CLIP
                    || clip == PunchyAnimationManager.WALK_ON_WATER_CLIP
                    || clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                    || clip == PunchyAnimationManager.DRY_OUT_CLIP) {
                PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
                PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
            }
        }
        wasSwimming = false;
        wasWalkingOnWater = false;
        wasFallingInWater = false;
        wasDryingOut = false;
        pendingDryOut = false;
        pendingDryOutFromRain = false;
        wasTouchingWater = false;
        waterContactTicks = 0;
        wasRaining = false;
        rainContactTicks = 0;
        rainStopDelayTicks = 0;
        lastSwimArm = null;
    }

    private boolean isDryOutActive() {
        if (!PunchyConfig.enableDryOutAnimation()) {
            return false;
        }
        return PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.DRY_OUT_CLIP;
    }

    /**
     * Strafing left swims with the RIGHT arm and strafing right with the LEFT. Forward or both
     * strafe flags return null, which means both arms.
     */
    private HumanoidArm resolveSwimArm(boolean forward, boolean left, boolean right, HumanoidArm mainArm) {
        if (mainArm != null) {
            return opposite(mainArm);
        }
        if (forward || (left && right)) {
            return null;
        }
        if (left) {
            return HumanoidArm.RIGHT;
        }
        if (right) {
            return HumanoidArm.LEFT;
        }
        return null;
    }

    /**
     * A main pose counts as active only while POSE_HANDLER plays a non-null clip.
     */
    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * True when the manager reports dual-handed, or when the active pose has neither an active arm
     * nor a source arm.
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
     * Null when no pose plays or when it uses both arms. Otherwise it gives the pose handler's
     * active arm, falling back to the manager's source arm.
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

    /**
     * While a swim or walk clip plays, the main-pose arm is skipped on every tick. When the pose
     * releases it, that arm gets one blend-in request and the memory is cleared.
     */
    private void suppressSwimArmForMainAnimation() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip != PunchyAnimationManager.SWIMING_CLIP
                && clip != PunchyAnimationManager.WALK_ON_WATER_CLIP) {
            suppressedMainArm = null;
            return;
        }

        HumanoidArm mainArm = resolveMainArm();
        if (mainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }

        if (suppressedMainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    private HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    /**
     * Counts as touching water when the player is in or under water, or when the feet block holds
     * water.
     */
    private boolean isTouchingWater(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        Level level = client.player.level();
        BlockPos feet = client.player.blockPosition();
        boolean fluidAtFeet = level.getFluidState(feet).is(FluidTags.WATER);
        return client.player.isInWater() || client.player.isUnderWater() || fluidAtFeet;
    }

    /**
     * Water in the feet block counts as not standing on solid ground, even if the block below is
     * solid.
     */
    private boolean isStandingOnSolid(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        Level level = client.player.level();
        BlockPos feet = client.player.blockPosition();
        if (level.getFluidState(feet).is(FluidTags.WATER)) {
            return false;
        }
        BlockPos below = feet.below();
        return level.getBlockState(below).blocksMotion();
    }

    /**
     * Five splash particles per arm, each offset up to 0.075 on each axis, drifting up to 0.025
     * sideways and rising at 0.1 to 0.15.
     */
    private void spawnDryOutSplash(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return;
        }
        RandomSource random = client.player.getRandom();
        for (HumanoidArm arm : HumanoidArm.values()) {
            Vec3 base = resolveArmSplashPos(client, arm);
            for (int i = 0; i < 5; i++) {
                double dx = (random.nextDouble() - 0.5) * 0.15;
                double dy = (random.nextDouble() - 0.5) * 0.15;
                double dz = (random.nextDouble() - 0.5) * 0.15;
                double vx = (random.nextDouble() - 0.5) * 0.05;
                double vy = 0.1 + random.nextDouble() * 0.05;
                double vz = (random.nextDouble() - 0.5) * 0.05;
                client.level.addParticle(ParticleTypes.SPLASH,
                        base.x + dx, base.y + dy, base.z + dz,
                        vx, vy, vz);
            }
        }
    }

    /**
     * Uses the origin of the cached arm render matrix when one exists. Otherwise it estimates a
     * point 0.6 of eye height up, 0.5 blocks along the view and 0.2 blocks to the arm's side.
     */
    private Vec3 resolveArmSplashPos(Minecraft client, HumanoidArm arm) {
        if (client.player instanceof LocalPlayer local) {
            Matrix4f armWorld = PunchyArmRenderer.getCachedArmWorld(local, arm);
            if (armWorld != null) {
                Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f);
                armWorld.transformPosition(pos);
                return new Vec3(pos.x, pos.y, pos.z);
            }
        }
        Vec3 look = client.player.getLookAngle();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down makes the cross product near zero, so normalizing is skipped
        // and the side offset stays near zero.
        if (right.lengthSqr() > 0.0001) {
            right = right.normalize();
        }
        Vec3 eye = client.player.position().add(0.0, client.player.getEyeHeight() * 0.6, 0.0);
        Vec3 forward = look.scale(0.5);
        Vec3 side = right.scale(arm == HumanoidArm.RIGHT ? 0.2 : -0.2);
        return eye.add(forward).add(side);
    }

    /**
     * Deep means water at the feet and at least two stacked water blocks counting upward from the
     * feet. At most 4 blocks are checked.
     */
    private boolean isDeepWaterForSwim(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        Level level = client.player.level();
        BlockPos feet = client.player.blockPosition();
        if (!level.getFluidState(feet).is(FluidTags.WATER)) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(feet.getX(), feet.getY(), feet.getZ());
        int waterAbove = 0;
        for (int i = 0; i < 4; i++) {
            pos.setY(feet.getY() + i);
            if (!level.getFluidState(pos).is(FluidTags.WATER)) {
                break;
            }
            waterAbove++;
        }
        return waterAbove >= 2;
    }

    /**
     * True only for a single water block at the feet, with no water above or below it and a
     * motion-blocking block underneath.
     */
    private boolean isShallowWater(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        Level level = client.player.level();
        BlockPos feet = client.player.blockPosition();
        if (!level.getFluidState(feet).is(FluidTags.WATER)) {
            return false;
        }
        BlockPos below = feet.below();
        if (level.getFluidState(below).is(FluidTags.WATER)) {
            return false;
        }
        BlockPos above = feet.above();
        if (level.getFluidState(above).is(FluidTags.WATER)) {
            return false;
        }
        return level.getBlockState(below).blocksMotion();
    }
}
