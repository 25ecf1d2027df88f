/*
 * Plays keyframed bone animation clips onto first-person model parts by writing an explicit matrix
 * into each part that implements TransformablePart. The play methods pick the clip, arm and
 * blend-in source, tick advances clip time and every blend counter once per game tick, and
 * applyTransformations samples the tracks at a time interpolated with partialTicks and writes the
 * result per frame, so tick must run before the frame it feeds. Three timelines can be live
 * together: the main clip, a blend-in source (a frozen snapshot or a still-advancing previous
 * clip) and an overlap clip that keeps one arm moving while the main clip drives the other. Arm
 * filtering keeps a one-handed clip on its own arm's bones unless the clip's dual_handed effect is
 * active. Tuning and pendulum queries read the same clip state so other renderers can fade their
 * own adjustments in step with the animation.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.MovementStateMachine;

/**
 * Most time and blend values are kept as prev/current pairs written in tick, so frames can
 * interpolate between the last two ticks with partialTicks.
 */
public class PoseHandler {
    /**
     * Default blend-out length in seconds; also the fixed blend-out length for overlap clips and
     * for beginOverlapBlendOut.
     */
    private static final float BLEND_OUT_SECONDS = 0.28f;
    /**
     * Default clip blend-in length, and the fixed length of every per-arm blend-in started by
     * requestBlendInArm.
     */
    private static final float BLEND_IN_SECONDS = 0.20F;
    /**
     * Divisor on real seconds while blending out: the counter drops by delta / 1.8, so a 0.28
     * blend-out lasts 0.28 * 1.8 = 0.504 seconds of base time.
     */
    private static final float BLEND_OUT_SLOW = 1.8f;
    /**
     * Divisor on the clip's own time step while blending in; 1.0 makes blend-in follow clip speed
     * exactly.
     */
    private static final float BLEND_IN_SLOW = 1.0f;
    /**
     * Added to the x translation of every sample in matrixFromSample; zero leaves poses unshifted.
     */
    private static final float ANIM_POS_X_OFFSET = 0f;
    private static final float ANIM_POS_Z_OFFSET = 0f;
    /**
     * Timeline effects named with this prefix set the clip speed, e.g. "anim_speed_1.5" sets speed
     * 1.5 from its timestamp onward.
     */
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";
    /**
     * Bounds for parsed timeline speeds; "anim_speed_9" is clamped to 5.5 and "anim_speed_0.1" to
     * 0.5.
     */
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0f;
    /**
     * Time constants for fading arm-tuning suppression in and out; each tick moves the alpha by
     * delta / duration of the remaining gap, so the fade approaches its target rather than ending
     * on an exact tick.
     */
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.18f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;

    /**
     * The clip being played or blended out; it stays set after stop() until applyTransformations
     * has cleared its bones.
     */
    private AnimationClip currentClip;
    /**
     * Clip-relative time in seconds, wrapped on loop and clamped on hold; it picks keyframes and
     * effect windows.
     */
    private float currentTime;
    private float prevTime;
    /**
     * Unwrapped time handed to keyframe expressions; it keeps growing across loops, so expressions
     * see continuous time.
     */
    private float expressionTime;
    private float prevExpressionTime;
    /**
     * True while the clip advances; false during blend-out and after any stop.
     */
    private boolean isPlaying;
    /**
     * Seconds left in the blend-out; any value above zero means the pose is easing from blendFrom
     * toward identity.
     */
    private float blendRemaining;
    private float prevBlendRemaining;
    /**
     * Seconds left in the blend-in; counts down with clip time, not real time.
     */
    private float blendInRemaining;
    private float prevBlendInRemaining;

    /**
     * Curve applied to blend-in progress: BACK uses easeInBack, SMOOTH uses smoothStep.
     */
    public enum BlendInEasing {
        BACK,
        SMOOTH
    }

    /**
     * Per-bone pose captured when a blend-out starts; the blend-out eases these samples to
     * identity.
     */
    private final Map<String, Sample> blendFrom = new HashMap<>();
    /**
     * Per-bone pose of the previous clip captured by playWithBlendFromCurrent; used only while
     * blendInFromActive is true.
     */
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    private boolean blendInFromActive;
    /**
     * When true, the blend-in source is blendInClip still advancing at blendInTime instead of the
     * frozen blendInFrom snapshot.
     */
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    /**
     * Arm the caller says is acting; while a one-handed clip plays only this arm's bones and
     * unsided bones are driven.
     */
    private HumanoidArm activeArm;
    /**
     * Arm latched when the clip started and retargeted by setActiveArm; used for clip-arm clearing
     * and as the blend-out arm when activeArm is null.
     */
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    /**
     * Arm whose bones a blend-out is restricted to, valid only when blendArmFilter is true.
     */
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    private float blendOutSlow = BLEND_OUT_SLOW;
    private BlendInEasing blendInEasing = BlendInEasing.BACK;
    /**
     * One-shot overrides: the next playInternal or beginBlendOut consumes each non-null value and
     * resets it to null, falling back to defaults.
     */
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    /**
     * Set by requestStopAfterCurrent so a looping clip ends at its next pass through the clip
     * length.
     */
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    /**
     * While true the clip is held at time 0 and renders frame 0 until its blend-in completes.
     */
    private boolean preBlendInActive;
    /**
     * Keeps the clip at its last frame after reaching the end; holdReleasePending lets it finish
     * normally the next time it reaches the end.
     */
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    private boolean hasLooped;
    /**
     * Set by stopWithoutClear so the final cleanup in applyTransformations drops the clip but
     * leaves the last written transforms on the parts.
     */
    private boolean skipClearOnStop;
    /**
     * Requests tagged with the tick they were made in; applyTransformations discards them once
     * tickCounter has moved on, so each lasts only until the next tick.
     */
    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    /**
     * Arm whose bones the current clip never drives; set from nextForcedSkipArm at play time and
     * kept for that whole clip.
     */
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    /**
     * Per-arm blend-in counters that multiply into the clip's blend-in, letting one arm re-ease
     * into the pose on its own.
     */
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    /**
     * Incremented at the start of every tick; only used to expire the pending arm requests.
     */
    private int tickCounter;
    private boolean frozen;
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
    private boolean ignoreDualHanded;
    private boolean paused;
    /**
     * Set by prepareOverlapBlendOut and reset by every playInternal call.
     */
    private boolean overlapPrepared;
    /**
     * Second clip played on overlapArm only, with its own time, speed and blend-out; it clears
     * itself after blending out past its end.
     */
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private HumanoidArm overlapArm;
    /**
     * Eased 0..1 amount by which arm tuning is suppressed while a non-equip clip plays; prev holds
     * last tick's value for interpolation.
     */
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    /**
     * Keep-trigger-arm-tuning decision latched at play time so it survives item changes and lasts
     * through the following blend-out.
     */
    private boolean latchedKeepTriggerArmTuning;
    private HumanoidArm latchedTriggerArm;

    public void play(AnimationClip clip) {
        play(clip, 1.0f);
    }

    public void play(AnimationClip clip, float speedMultiplier) {
        play(clip, speedMultiplier, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn) {
        play(clip, speedMultiplier, skipBlendIn, false);
    }

    /**
     * Every play overload ends here; blend-in is skipped when skipBlendIn is set or when another
     * clip is still playing or blending out.
     */
    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    /**
     * Plays the clip and then seeks to startTime; the currentClip check detects a play blocked by
     * PunchyAnimationManager. A looping clip of length 2 with startTime -0.5 gives -0.5 % 2 =
     * -0.5, then +2 = 1.5; a one-shot clip clamps to 0..length and a zero-length clip starts at 0.
     */
    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
        if (clip == null || currentClip != clip) return;
        float rawStartTime = startTime;
        float length = clip.getLength();
        float t = startTime;
        if (length > 0f) {
            if (clip.isLoop()) {
                t = t % length;
                if (t < 0f) {
                    t += length;
                }
            } else {
                t = Mth.clamp(t, 0f, length);
            }
        } else {
            t = 0f;
        }
        currentTime = t;
        prevTime = t;
        // Expressions see the unwrapped start time, so -0.5 here stays -0.5 even though the clip
        // time became 1.5.
        expressionTime = rawStartTime;
        prevExpressionTime = rawStartTime;
        // Cleared so the clip runs from the seek point at once instead of holding frame 0 during
        // the blend-in.
        preBlendInActive = false;
    }

    /**
     * Same seek as playAtTime, but the blend-in eases from the previous clip, which keeps
     * advancing as the blend source.
     */
    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null || currentClip != clip) return;
        float rawStartTime = startTime;
        float length = clip.getLength();
        float t = startTime;
        if (length > 0f) {
            if (clip.isLoop()) {
                t = t % length;
                if (t < 0f) {
                    t += length;
                }
            } else {
                t = Mth.clamp(t, 0f, length);
            }
        } else {
            t = 0f;
        }
        currentTime = t;
        prevTime = t;
        expressionTime = rawStartTime;
        prevExpressionTime = rawStartTime;
        preBlendInActive = false;
    }

    /**
     * The previous clip's clip, time and speed are copied before playInternal overwrites them,
     * then installed as a live blend-in source that tick keeps advancing.
     */
    public void playWithBlendFromCurrentDynamic(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeedMultiplier = this.speedMultiplier;
        boolean previousPlaying = isPlaying && previousClip != null;
        // forceBlendIn is true, so blend-in always starts with blendInDuration; only a zero
        // duration from setBlendInDurationNext(0) leaves blendInRemaining at 0.
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
        // A blocked clip leaves the running clip's blend-in source alone.
        if (currentClip != clip) return;
        blendInFrom.clear();
        blendInFromActive = false;
        if (previousPlaying && currentClip == clip) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeedMultiplier;
            // With no blend-in time there is nothing to blend from, so the dynamic source is
            // dropped again.
            if (blendInRemaining <= 0f) {
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0f;
                blendInPrevTime = 0f;
                blendInSpeedMultiplier = 1.0f;
            }
        } else {
            blendInDynamic = false;
            blendInClip = null;
            blendInTime = 0f;
            blendInPrevTime = 0f;
            blendInSpeedMultiplier = 1.0f;
        }
    }

    /**
     * Snapshots the running clip's pose at its current tick time, before playInternal resets
     * currentClip and currentTime, and eases the new clip in from that frozen pose.
     */
    public void playWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        // A blocked clip must not replace the running clip's blend-in snapshot.
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) return;
        if (isPlaying && currentClip != null) {
            blendInFrom.clear();
            for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
                Sample sample = sampleTrack(entry.getValue(), currentTime, currentClip);
                blendInFrom.put(entry.getKey(), sample);
            }
            blendInFromActive = !blendInFrom.isEmpty();
        } else {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        // forceBlendIn keeps the snapshot from being cleared inside playInternal and makes the
        // blend-in run even though a clip was playing.
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    /**
     * Resets per-clip state in a fixed order: overlap snapshot, clip and time, blend-in setup
     * consuming the next* overrides, arm latching and movement triggers.
     */
    private void playInternal(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, boolean forceBlendIn) {
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            return;
        }
        boolean overlapBlend = false;
        if (!overlapBlend) {
            HumanoidArm previousArm = activeArm;
            // When a clip is playing and the active arm no longer matches the arm the running clip
            // was started for, that clip's bones for the active arm are snapshotted and a
            // blend-out is begun before the new clip replaces it.
            overlapBlend = isPlaying
                    && currentClip != null
                    && previousArm != null
                    && clip != null
                    && previousArm != clipArm;
            if (overlapBlend) {
                beginOverlapBlendOut(previousArm);
            }
        }
        overlapPrepared = false;
        // Without forceBlendIn, starting while another clip plays or blends out cuts straight to
        // the new clip: no blend-in, and frame 0 is not held.
        boolean effectiveSkip = skipBlendIn || (!forceBlendIn && (isPlaying || blendRemaining > 0f));
        currentClip = clip;
        // The forced skip arm applies only to the play right after setForcedSkipArmForNextPlay;
        // any other play clears it.
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        currentTime = 0f;
        prevTime = 0f;
        expressionTime = 0f;
        prevExpressionTime = 0f;
        isPlaying = true;
        hasLooped = false;
        // An overlap blend keeps the blend-out counter and blendFrom snapshot just taken;
        // otherwise both are reset.
        if (!overlapBlend) {
            blendRemaining = 0f;
            prevBlendRemaining = 0f;
        }
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.BACK;
        }
        blendInRemaining = effectiveSkip ? 0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0f : blendInDuration;
        if (!overlapBlend) {
            blendFrom.clear();
            blendArm = null;
            blendArmFilter = false;
        }
        if (!forceBlendIn) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0f;
        blendInPrevTime = 0f;
        blendInSpeedMultiplier = 1.0f;
        stopAfterCurrent = false;
        forceLoop = false;
        // Floor of 0.01 keeps time moving and keeps zero or negative multipliers from freezing or
        // reversing the clip.
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        // Holds frame 0 only if a blend-in will actually run.
        preBlendInActive = !effectiveSkip && blendInRemaining > 0f;
        this.holdOnLastFrame = holdOnLastFrame;
        holdReleasePending = false;
        paused = false;
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        // Must run after isPlaying and currentClip are set, because the latch returns early when
        // either is missing.
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // A one-handed, non-equip clip asks MovementStateMachine to rebalance the idle pose of the
        // other arm.
        if (clip != null && activeArm != null && !isDualHandedActive(clip, 0f) && !isEquipClip(clip)) {
            MovementStateMachine movement = MovementStateMachine.get();
            HumanoidArm opposite = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            movement.triggerIdleBalance(opposite);
        }
        // Equip and idle clips (idle or idle_*) do not count as action animations for the movement
        // state.
        if (clip != null && activeArm != null && !isEquipClip(clip) && !isIdleLikeClip(clip)) {
            MovementStateMachine movement = MovementStateMachine.get();
            movement.triggerActionAnimation(activeArm);
        }
    }

    /**
     * While playing, the new arm also becomes the clip arm, so the running clip is retargeted;
     * when stopped only activeArm changes.
     */
    public void setActiveArm(HumanoidArm arm) {
        activeArm = arm;
        if (isPlaying) {
            clipArm = arm;
            clipArmFilter = arm != null;
        }
    }

    /**
     * Copies the running clip into the overlap slots so it continues on its old arm while a new
     * clip plays on newArm. Nothing happens when idle, when the running clip is dual-handed now,
     * or when either arm is null or both arms match.
     */
    public void prepareOverlapBlendOut(HumanoidArm newArm, AnimationClip newClip) {
        if (!isPlaying || currentClip == null) {
            return;
        }
        if (isDualHandedActive(currentClip, currentTime)) {
            return;
        }
        HumanoidArm previousArm = clipArm;
        if (previousArm == null || newArm == null || previousArm == newArm) {
            return;
        }
        overlapClip = currentClip;
        overlapTime = currentTime;
        overlapPrevTime = prevTime;
        overlapSpeedMultiplier = speedMultiplier;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = previousArm;
        overlapPrepared = true;
    }

    /**
     * Clears this arm's bones and keeps the clip off them for frames drawn before the next tick.
     */
    public void requestClearArm(HumanoidArm arm) {
        pendingClearArm = arm;
        pendingClearArmTick = tickCounter;
    }

    /**
     * Keeps the clip and overlap off this arm's bones without clearing them, for frames drawn
     * before the next tick.
     */
    public void requestSkipArm(HumanoidArm arm) {
        pendingSkipArm = arm;
        pendingSkipArmTick = tickCounter;
    }

    /**
     * Consumed by the next playInternal; the arm stays skipped for that whole clip.
     */
    public void setForcedSkipArmForNextPlay(HumanoidArm arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    /**
     * Restarts this arm's blend-in from the start; it multiplies with the clip's own blend-in in
     * applyTransformations.
     */
    public void requestBlendInArm(HumanoidArm arm) {
        if (arm == null || currentClip == null || !isPlaying) {
            return;
        }
        setArmBlendRemaining(arm, BLEND_IN_SECONDS);
        setArmBlendPrevRemaining(arm, BLEND_IN_SECONDS);
    }

    /**
     * Starts an overlap clip from time 0 on one arm; it runs once, then blends out over
     * BLEND_OUT_SECONDS and clears itself. A null clip or arm clears the slot.
     */
    public void setSecondaryClip(AnimationClip clip, HumanoidArm arm, float speedMultiplier) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }
        overlapClip = clip;
        overlapArm = arm;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = Math.max(0.01f, speedMultiplier);
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
    }

    /**
     * Also drops the latched trigger-arm state, which would otherwise keep suppressing arm tuning
     * for that arm.
     */
    public void clearSecondaryClip() {
        overlapClip = null;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
    }

    /**
     * Pins the clip to time 0; tick keeps it there while frozen, but blend counters still move.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen) {
            currentTime = 0f;
            prevTime = 0f;
            expressionTime = 0f;
            prevExpressionTime = 0f;
        }
    }

    /**
     * While paused tick advances clip time by 0, but the blend-in and arm blend counters still
     * count down.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBlendOutActive() {
        return blendRemaining > 0f;
    }

    /**
     * Unlike stop, which keeps currentClip so the next frame can clear that clip's bones, this
     * drops the clip at once; the next applyTransformations then clears every part in the map when
     * clearUnused is set.
     */
    public void resetImmediate() {
        stop();
        currentClip = null;
        blendRemaining = 0f;
        prevBlendRemaining = 0f;
        blendInRemaining = 0f;
        prevBlendInRemaining = 0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0f;
        blendInPrevTime = 0f;
        blendInSpeedMultiplier = 1.0f;
        overlapClip = null;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = null;
    }

    public void setSwapTranslationYZ(boolean value) {
        this.swapTranslationYZ = value;
    }

    public void setJavaBlock(boolean value) {
        this.javaBlock = value;
    }

    public void setMirrorX(boolean value) {
        this.mirrorX = value;
    }

    public void setLooping(boolean value) {
        this.forceLoop = value;
    }

    public void setSpeedMultiplier(float value) {
        this.speedMultiplier = Math.max(0.01f, value);
    }

    public void setIgnoreDualHanded(boolean value) {
        this.ignoreDualHanded = value;
    }

    /**
     * A null argument selects the default, and each value is clamped to its limit constants.
     */
    public void setLoopSpeedParams(Float max, Float ramp) {
        float resolvedMax = max == null ? DEFAULT_LOOP_SPEED_MAX : max;
        float resolvedRamp = ramp == null ? DEFAULT_LOOP_SPEED_RAMP : ramp;
        loopSpeedMax = Mth.clamp(resolvedMax, LOOP_SPEED_MAX_LIMIT, LOOP_SPEED_MAX_LIMIT);
        loopSpeedRamp = Mth.clamp(resolvedRamp, 0.0f, LOOP_SPEED_RAMP_LIMIT);
    }

    /**
     * Negative durations become 0; a zero blend-in makes the next clip start without blending.
     */
    public void setBlendInDurationNext(float seconds) {
        nextBlendInDuration = Math.max(0.0f, seconds);
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        nextBlendInEasing = easing == null ? BlendInEasing.BACK : easing;
    }

    public void setBlendOutDurationNext(float seconds) {
        nextBlendOutDuration = Math.max(0.0f, seconds);
    }

    /**
     * Floor of 0.01 keeps tick's divisions by blendOutSlow finite.
     */
    public void setBlendOutSlowNext(float slow) {
        nextBlendOutSlow = Math.max(0.01f, slow);
    }

    public void resetLoopSpeedParams() {
        setLoopSpeedParams(null, null);
    }

    /**
     * The clip plays to the end of its current pass, then blends out; a forced loop is cancelled
     * too.
     */
    public void requestStopAfterCurrent() {
        stopAfterCurrent = true;
        forceLoop = false;
    }

    /**
     * True whenever the clip is the current playing clip, whether or not it loops.
     */
    public boolean isLooping(AnimationClip clip) {
        return isPlaying && currentClip == clip;
    }

    public boolean isForceLooping() {
        return forceLoop;
    }

    public boolean hasLooped() {
        return hasLooped;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public AnimationClip getCurrentClip() {
        return currentClip;
    }

    public float getCurrentTime() {
        return currentTime;
    }

    /**
     * Returns 0 only while the clip's disable_tuning effect is active at the interpolated time and
     * the asked-for arm is the active arm, null, or covered by a dual-handed window; every other
     * case returns 1.
     */
    public float getTuningFactor(float partialTicks, HumanoidArm arm) {
        if (currentClip == null) {
            return 1.0f;
        }
        float renderTime = Mth.lerp(partialTicks, prevTime, currentTime);
        float renderEvalTime = Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        // During the pre-blend-in hold the clip renders frame 0, so effects are read at time 0
        // too.
        if (preBlendInActive) {
            renderTime = 0f;
        }
        boolean disableTuning = currentClip.hasEffectAny("disable_tuning")
                && isPlaying
                && currentClip.isEffectActive("disable_tuning", renderTime);
        if (disableTuning && activeArm != null && arm != null && arm != activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disableTuning = false;
            }
        }
        if (disableTuning) {
            return 0.0f;
        }
        if (isPlaying) {
            return 1.0f;
        }
        if (blendRemaining > 0f) {
            return 1.0f;
        }
        return 1.0f;
    }

    /**
     * Combines the disable_arm_tuning effect, keep-tuning profiles and the eased suppression alpha
     * into a factor from 0 (tuning off) to 1 (full tuning). The early return skips all work when
     * no clip is set and suppression has fully faded.
     */
    public float getArmTuningFactor(float partialTicks, HumanoidArm arm) {
        if (currentClip == null && armTuningSuppressAlpha <= 0.0001f && prevArmTuningSuppressAlpha <= 0.0001f) {
            return 1.0f;
        }
        float renderTime = Mth.lerp(partialTicks, prevTime, currentTime);
        float renderEvalTime = Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }
        boolean keepArmTuning = isArmTuningKeepActive(renderTime);
        boolean keepTriggerArmTuning = isCompatKeepTriggerArmTuningActive(renderTime, arm);
        // The latched trigger arm keeps full tuning during the following blend-out as well, once
        // isPlaying is false.
        boolean keepLatchedTriggerDuringBlend = latchedKeepTriggerArmTuning
                && latchedTriggerArm != null
                && arm != null
                && arm == latchedTriggerArm
                && (blendRemaining > 0f || prevBlendRemaining > 0f);
        boolean disableArmTuning = currentClip != null
                && currentClip.hasEffectAny("disable_arm_tuning")
                && isPlaying
                && currentClip.isEffectActive("disable_arm_tuning", renderTime);
        // Equip clips never disable arm tuning.
        if (isPlaying && isEquipClip(currentClip)) {
            disableArmTuning = false;
        }
        if (keepArmTuning && !disableArmTuning) {
            disableArmTuning = false;
        }
        // In a one-handed clip the other arm is not affected by the active arm's
        // disable_arm_tuning.
        if (disableArmTuning && activeArm != null && arm != null && arm != activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disableArmTuning = false;
            }
        }
        float suppressAlpha = Mth.lerp(partialTicks, prevArmTuningSuppressAlpha, armTuningSuppressAlpha);
        suppressAlpha = Mth.clamp(suppressAlpha, 0.0f, 1.0f);
        boolean dualHanded = isDualHandedActive(renderTime);
        // Suppression fades only the acting arm unless the clip is dual-handed.
        if (!dualHanded && activeArm != null && arm != null && arm != activeArm) {
            suppressAlpha = 0f;
        }
        if (keepTriggerArmTuning) {
            disableArmTuning = false;
            suppressAlpha = 0f;
        }
        if (keepLatchedTriggerDuringBlend) {
            disableArmTuning = false;
            suppressAlpha = 0f;
        }
        float suppressEased;
        // While playing the alpha is eased on its rising side; after the clip ends the curve is
        // applied to 1 - alpha and mirrored, so the fade back to full tuning has the same shape
        // reversed. The result is clamped to 0..1.
        if (isPlaying && currentClip != null) {
            suppressEased = Mth.clamp(Easing.easeOutBack(suppressAlpha), 0.0f, 1.0f);
        } else {
            suppressEased = 1.0f - Mth.clamp(Easing.easeOutBack(1.0f - suppressAlpha), 0.0f, 1.0f);
        }
        if (disableArmTuning) {
            return 0.0f;
        }
        // Alpha 0 gives factor 1 and alpha 1 gives factor 0.
        return 1.0f - suppressEased;
    }

    /**
     * True while disable_pendulum or disable_pendulum_physics is active; another arm is affected
     * only when the clip is dual-handed at that time.
     */
    public boolean isPendulumDisabled(float partialTicks, HumanoidArm arm) {
        if (currentClip == null || !isPlaying) {
            return false;
        }
        float renderTime = Mth.lerp(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }
        boolean disablePendulum = (currentClip.hasEffectAny("disable_pendulum")
                && currentClip.isEffectActive("disable_pendulum", renderTime))
                || (currentClip.hasEffectAny("disable_pendulum_physics")
                && currentClip.isEffectActive("disable_pendulum_physics", renderTime));
        if (disablePendulum && activeArm != null && arm != null && arm != activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disablePendulum = false;
            }
        }
        return disablePendulum;
    }

    /**
     * Ends playback without a blend-out but keeps currentClip and currentTime, so the next
     * applyTransformations sees a finished clip, clears its bones and then drops it.
     */
    public void stop() {
        isPlaying = false;
        blendRemaining = 0f;
        prevBlendRemaining = 0f;
        blendInRemaining = 0f;
        prevBlendInRemaining = 0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0f;
        blendInPrevTime = 0f;
        blendInSpeedMultiplier = 1.0f;
        blendOutSlow = BLEND_OUT_SLOW;
        activeArm = null;
        clipArm = null;
        clipArmFilter = false;
        blendArm = null;
        blendArmFilter = false;
        blendOutDuration = BLEND_OUT_SECONDS;
        // A pending blend-in override is consumed here, so it does not carry into the next play.
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
        }
        stopAfterCurrent = false;
        forceLoop = false;
        speedMultiplier = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        // Expression time is pulled back to clip time so nothing sampled later sees a time past
        // the wrapped clip time.
        expressionTime = currentTime;
        prevExpressionTime = prevTime;
        skipClearOnStop = false;
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
        nextForcedSkipArm = null;
        nextForcedSkipArmSet = false;
        clearArmBlend();
        frozen = false;
        paused = false;
        loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        overlapClip = null;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    /**
     * A playing clip finishes its current pass and then blends out from its final pose; a clip
     * that already stopped blends out from the current tick pose now.
     */
    public void stopWithBlendOut() {
        if (currentClip == null) {
            stop();
            return;
        }
        holdOnLastFrame = false;
        if (isPlaying) {
            requestStopAfterCurrent();
            return;
        }
        beginBlendOut();
    }

    /**
     * Blends out from the current pose right away, dropping the blend-in source, overlap clip,
     * holds and pending arm requests. activeArm and clipArm are kept so beginBlendOut can limit
     * the blend to the clip's arm.
     */
    public void stopImmediateWithBlendOut() {
        if (currentClip == null) {
            stop();
            return;
        }
        holdOnLastFrame = false;
        holdReleasePending = false;
        skipClearOnStop = false;
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        clearArmBlend();
        frozen = false;
        paused = false;
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0f;
        blendInPrevTime = 0f;
        blendInSpeedMultiplier = 1.0f;
        blendOutSlow = BLEND_OUT_SLOW;
        beginBlendOut();
        overlapClip = null;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = null;
    }

    /**
     * Like stop, but sets skipClearOnStop so the next applyTransformations drops the clip without
     * clearing parts, leaving the last pose on them. Unlike stop it keeps the arms, forced skip
     * arm and blend durations.
     */
    public void stopWithoutClear() {
        isPlaying = false;
        blendRemaining = 0f;
        prevBlendRemaining = 0f;
        blendInRemaining = 0f;
        prevBlendInRemaining = 0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0f;
        blendInPrevTime = 0f;
        blendInSpeedMultiplier = 1.0f;
        blendOutSlow = BLEND_OUT_SLOW;
        stopAfterCurrent = false;
        forceLoop = false;
        speedMultiplier = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        expressionTime = currentTime;
        prevExpressionTime = prevTime;
        skipClearOnStop = true;
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        clearArmBlend();
        frozen = false;
        paused = false;
        loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        overlapClip = null;
        overlapTime = 0f;
        overlapPrevTime = 0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0f;
        overlapPrevBlendRemaining = 0f;
        overlapArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    /**
     * Advances one game tick in order: suppression alpha, speed choice, dynamic blend source,
     * overlap clip, then blend counters, clip time and end-of-clip handling.
     */
    public void tick(float baseDeltaSeconds, float animationSpeed) {
        tickCounter++;
        tickArmTuningSuppression(baseDeltaSeconds);
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = speedMultiplier;
        // Equip clips ignore both animationSpeed and the multiplier, consume and fixed-speed clips
        // ignore only animationSpeed, and a timeline anim_speed value replaces both. With base
        // 0.05, animationSpeed 1.2 and multiplier 1.5 the step is 0.09; an active anim_speed_2
        // makes it 0.1.
        if (isEquipClip(currentClip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed;
            effectiveMultiplier = 1.0f;
        }
        boolean loopingActive = isPlaying
                && currentClip != null
                && (currentClip.isLoop() || forceLoop)
                && !stopAfterCurrent;
        loopSpeedBoost = 1.0f;
        float animDelta = baseDeltaSeconds * effectiveSpeed * effectiveMultiplier * loopSpeedBoost;
        // The previous clip keeps moving at its own speed so the blend-in eases from a live pose
        // instead of a frozen one.
        if (blendInDynamic && blendInClip != null) {
            float blendDelta = computeAnimDelta(blendInClip, blendInTime, baseDeltaSeconds, animationSpeed, blendInSpeedMultiplier);
            blendInPrevTime = blendInTime;
            blendInTime = advanceClipTime(blendInClip, blendInTime, blendDelta);
        }
        // The overlap clip never loops: at its end it is clamped and a blend-out starts. At 0.05
        // seconds a tick the 0.28 counter drops 0.0278 per tick and reaches 0 after 11 ticks, when
        // the slot is cleared.
        if (overlapClip != null) {
            float overlapSpeed = animationSpeed;
            float overlapMultiplier = overlapSpeedMultiplier;
            if (isEquipClip(overlapClip)) {
                overlapSpeed = 1.0f;
                overlapMultiplier = 1.0f;
            } else if (isConsumeClip(overlapClip)) {
                overlapSpeed = 1.0f;
            } else if (isFixedSpeedClip(overlapClip)) {
                overlapSpeed = 1.0f;
            }
            float overlapTimelineSpeed = resolveTimelineSpeed(overlapClip, overlapTime);
            if (!Float.isNaN(overlapTimelineSpeed)) {
                overlapSpeed = overlapTimelineSpeed;
                overlapMultiplier = 1.0f;
            }
            float overlapDelta = baseDeltaSeconds * overlapSpeed * overlapMultiplier;
            overlapPrevTime = overlapTime;
            overlapTime += overlapDelta;
            if (overlapTime >= overlapClip.getLength()) {
                overlapTime = overlapClip.getLength();
                if (overlapBlendRemaining <= 0f) {
                    overlapBlendRemaining = BLEND_OUT_SECONDS;
                    overlapPrevBlendRemaining = overlapBlendRemaining;
                }
            }
            if (overlapBlendRemaining > 0f) {
                overlapPrevBlendRemaining = overlapBlendRemaining;
                overlapBlendRemaining = Math.max(0f, overlapBlendRemaining - baseDeltaSeconds / BLEND_OUT_SLOW);
                if (overlapBlendRemaining == 0f) {
                    overlapClip = null;
                    overlapArm = null;
                }
            }
        }
        // With no active playback only the blend-out moves, at real time divided by blendOutSlow;
        // clip time stays put.
        if (!isPlaying || currentClip == null) {
            if (blendRemaining > 0f) {
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0f, blendRemaining - baseDeltaSeconds / blendOutSlow);
            }
            return;
        }
        // Blend-in runs on the clip's time step, so a faster clip finishes blending sooner; at 0
        // it releases the frame-0 hold and drops every blend-in source.
        if (blendInRemaining > 0f) {
            prevBlendInRemaining = blendInRemaining;
            blendInRemaining = Math.max(0f, blendInRemaining - animDelta / BLEND_IN_SLOW);
            if (blendInRemaining == 0f) {
                preBlendInActive = false;
                blendInFrom.clear();
                blendInFromActive = false;
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0f;
                blendInPrevTime = 0f;
                blendInSpeedMultiplier = 1.0f;
            }
        }
        tickArmBlend(animDelta);
        // During the pre-blend-in hold clip time does not advance at all.
        if (!preBlendInActive) {
            if (frozen) {
                prevTime = 0f;
                currentTime = 0f;
                prevExpressionTime = 0f;
                expressionTime = 0f;
            } else {
                float timeDelta = paused ? 0f : animDelta;
                prevTime = currentTime;
                currentTime += timeDelta;
                prevExpressionTime = expressionTime;
                expressionTime += timeDelta;
            }
        }
        // A held clip stays clamped at its length and returns before the loop handling; with a
        // release pending the hold ends and the normal end logic below runs.
        if (currentTime >= currentClip.getLength()) {
            if (holdOnLastFrame) {
                if (!holdReleasePending) {
                    currentTime = currentClip.getLength();
                    prevTime = currentTime;
                    return;
                }
                holdOnLastFrame = false;
                holdReleasePending = false;
            }
            // Parsed as (one-shot and not forced) or stopAfterCurrent; blend-out begins and its
            // first step is taken in the same tick.
            if (!currentClip.isLoop() && !forceLoop || stopAfterCurrent) {
                beginBlendOut();
                stopAfterCurrent = false;
                forceLoop = false;
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0f, blendRemaining - baseDeltaSeconds / blendOutSlow);
            } else {
                // Wraps time and sets prevTime one step behind, so interpolation stays continuous:
                // with length 1.0, time 1.03 and step 0.05, time becomes 0.03 and prevTime -0.02
                // instead of sweeping back across the clip.
                currentTime = currentClip.getLength() > 0f ? currentTime % currentClip.getLength() : 0f;
                prevTime = currentTime - animDelta;
                hasLooped = true;
            }
        }
        // Each completed loop of a one-handed, non-equip clip rebalances the other arm's idle pose
        // again.
        if (hasLooped && currentClip != null && activeArm != null) {
            hasLooped = false;
            if (!isEquipClip(currentClip) && !isDualHandedActive(0f)) {
                MovementStateMachine movement = MovementStateMachine.get();
                HumanoidArm opposite = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                movement.triggerIdleBalance(opposite);
            }
        }
    }

    /**
     * Applies the same speed rules as tick to any clip and time, used for the dynamic blend-in
     * source.
     */
    private float computeAnimDelta(AnimationClip clip, float time, float baseDeltaSeconds, float animationSpeed, float clipSpeedMultiplier) {
        if (clip == null) {
            return 0f;
        }
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = clipSpeedMultiplier;
        if (isEquipClip(clip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(clip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(clip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(clip, time);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed;
            effectiveMultiplier = 1.0f;
        }
        return baseDeltaSeconds * effectiveSpeed * effectiveMultiplier;
    }

    /**
     * Looping clips wrap both ways (length 1.5, time 1.4, delta 0.2 gives 0.1); one-shot clips
     * stop at their length, and a zero or negative length yields 0.
     */
    private float advanceClipTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0f;
        }
        float length = clip.getLength();
        if (length <= 0f) {
            return 0f;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next = next % length;
            if (next < 0f) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Clips named hand_in, hand_out or with either name plus an underscore suffix count as equip
     * clips.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return name != null && (name.equals("hand_in")
                || name.equals("hand_out")
                || name.startsWith("hand_in_")
                || name.startsWith("hand_out_"));
    }

    private boolean isConsumeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "use_eat".equals(name) || "use_drink".equals(name);
    }

    private boolean isIdleLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        return "idle".equals(name) || name.startsWith("idle_");
    }

    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        return "falling_in_water".equals(clip.getName());
    }

    /**
     * Scans every timeline effect up to the given time and keeps the last parsable anim_speed
     * value in iteration order; NaN means no override. Matching ignores case and surrounding
     * space, and entries that do not parse are skipped.
     */
    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float resolved = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            for (String effect : entry.getValue()) {
                if (effect == null || effect.isBlank()) {
                    continue;
                }
                String normalized = effect.toLowerCase(Locale.ROOT).trim();
                if (!normalized.startsWith(ANIM_SPEED_PREFIX)) {
                    continue;
                }
                String value = normalized.substring(ANIM_SPEED_PREFIX.length());
                if (value.isEmpty()) {
                    continue;
                }
                try {
                    float parsed = Float.parseFloat(value);
                    resolved = Mth.clamp(parsed, MIN_TIMELINE_SPEED, MAX_TIMELINE_SPEED);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return resolved;
    }

    /**
     * If the clip is already at its end the hold ends now and the next tick finishes it; otherwise
     * the clip will play through its end instead of holding there.
     */
    public void releaseHold() {
        if (!holdOnLastFrame || currentClip == null) {
            return;
        }
        if (currentTime >= currentClip.getLength()) {
            holdOnLastFrame = false;
            return;
        }
        holdReleasePending = true;
    }

    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks) {
        applyTransformations(partsMap, partialTicks, true);
    }

    /**
     * Writes this frame's pose in stages: expire stale arm requests, handle a missing or finished
     * clip, sample the main clip with blend-out or blend-in, draw the overlap clip, then clear
     * parts the pose no longer covers when clearUnused is set.
     */
    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks, boolean clearUnused) {
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }
        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        HumanoidArm clearArm = pendingClearArm;
        HumanoidArm skipArm = pendingSkipArm;
        HumanoidArm forcedArm = forcedSkipArm;
        if (currentClip == null) {
            if (clearUnused) {
                clearTransforms(partsMap);
            }
            return;
        }
        // A finished clip is cleaned up once: its bones are cleared (all clip bones, or only the
        // clip arm's when clearUnused is false) unless stopWithoutClear asked to keep them, and
        // then the clip and arms are dropped.
        if (!isPlaying && blendRemaining <= 0f) {
            if (!skipClearOnStop) {
                if (clearUnused) {
                    clearTransforms(partsMap);
                } else {
                    clearTransformsForClipArm(partsMap);
                }
            }
            skipClearOnStop = false;
            currentClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            return;
        }
        if (clearArm != null) {
            clearTransformsForArm(partsMap, clearArm);
        }
        float renderTime = Mth.lerp(partialTicks, prevTime, currentTime);
        float renderEvalTime = Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) {
            renderTime = 0f;
        }
        // Blend-out progress runs 0 at start to 1 at the end before easing; with duration 0.28 and
        // 0.07 remaining it is 0.75.
        float blendT = 0f;
        if (blendRemaining > 0f) {
            float blendRem = Mth.lerp(partialTicks, prevBlendRemaining, blendRemaining);
            blendT = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = Easing.easeOutBack(blendT);
        }
        // Stays 1 when there is no blend-in, so the sampled pose is used as is.
        float blendInT = 1.0f;
        if (isPlaying && blendInRemaining > 0f) {
            float blendInRem = Mth.lerp(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1.0f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = Mth.lerp(partialTicks, blendInPrevTime, blendInTime);
        // The dual-handed check is made once per frame at the interpolated time and reused for
        // every bone.
        boolean dualHandedActive = isDualHandedActive(renderTime);
        float overlapRenderTime = Mth.lerp(partialTicks, overlapPrevTime, overlapTime);
        float overlapBlendT = 0f;
        if (overlapBlendRemaining > 0f) {
            float overlapRem = Mth.lerp(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            overlapBlendT = 1.0f - (overlapRem / Math.max(0.0001f, BLEND_OUT_SECONDS));
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack track = entry.getValue();
            if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                continue;
            }
            if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                continue;
            }
            // During an overlap blend-out, bones of the blend arm that the active arm does not
            // cover keep easing out while the new clip drives the active arm.
            boolean allowBlendArm = blendRemaining > 0f
                    && blendArmFilter
                    && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
            if (!dualHandedActive) {
                if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm) && !allowBlendArm) {
                    continue;
                }
                if (!isPlaying && blendRemaining > 0f && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    continue;
                }
            }
            ModelPart part = partsMap.get(boneName);
            if (part != null) {
                Sample sample;
                // Blending bones use the snapshot; a bone missing from it gets no transform this
                // frame and the cleanup pass below handles it.
                if (blendRemaining > 0f && (!isPlaying || allowBlendArm)) {
                    Sample from = blendFrom.get(boneName);
                    if (from == null) {
                        continue;
                    }
                    sample = blendToIdentity(from, blendT);
                } else {
                    sample = sampleTrack(track, renderTime, renderEvalTime, currentClip);
                    // The clip's and the bone's arm blend-in multiply; 0.5 and 0.4 give 0.2.
                    float combinedBlendInT = blendInT;
                    if (isPlaying) {
                        HumanoidArm boneArm = resolveBoneArm(boneName);
                        if (boneArm != null) {
                            float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                            combinedBlendInT *= armBlendT;
                        }
                    }
                    if (combinedBlendInT < 1.0f) {
                        // A bone the source clip does not animate eases in from identity instead.
                        if (blendInDynamic && blendInClip != null) {
                            BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                            Sample from = fromTrack != null ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        } else {
                            Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                            if (from != null) {
                                sample = blendBetweenSamples(from, sample, combinedBlendInT);
                            } else {
                                sample = blendFromIdentity(sample, combinedBlendInT);
                            }
                        }
                    }
                }
                Matrix4f transform = matrixFromSample(sample);
                // The part's own rest transform (translation, Z-Y-X rotation, scale) is applied
                // first, so the animation acts in the part's local space.
                Matrix4f base = new Matrix4f()
                        .translate(part.x, part.y, part.z)
                        .rotateZ(part.zRot)
                        .rotateY(part.yRot)
                        .rotateX(part.xRot)
                        .scale(part.xScale, part.yScale, part.zScale);
                transform = base.mul(transform);
                if (part instanceof TransformablePart transformable) {
                    transformable.punchy$setExplicitTransform(transform);
                }
            }
        }
        // Overlap bones are written after the main loop, so on overlapArm they take precedence; a
        // dual-handed overlap clip is not drawn at all.
        if (overlapClip != null && overlapArm != null) {
            boolean overlapDualHanded = isDualHandedActive(overlapClip, overlapRenderTime);
            if (!overlapDualHanded) {
                for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                    String boneName = entry.getKey();
                    if (!isBoneForArm(boneName, overlapArm)) {
                        continue;
                    }
                    if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                        continue;
                    }
                    if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                        continue;
                    }
                    ModelPart part = partsMap.get(boneName);
                    if (part == null) {
                        continue;
                    }
                    Sample sample = sampleTrack(entry.getValue(), overlapRenderTime, overlapRenderTime, overlapClip);
                    if (overlapBlendRemaining > 0f) {
                        sample = blendToIdentity(sample, overlapBlendT);
                    }
                    Matrix4f transform = matrixFromSample(sample);
                    Matrix4f base = new Matrix4f()
                            .translate(part.x, part.y, part.z)
                            .rotateZ(part.zRot)
                            .rotateY(part.yRot)
                            .rotateX(part.xRot)
                            .scale(part.xScale, part.yScale, part.zScale);
                    transform = base.mul(transform);
                    if (part instanceof TransformablePart transformable) {
                        transformable.punchy$setExplicitTransform(transform);
                    }
                }
            }
        }
        // While playing, clear parts the clip does not animate and, for one-handed clips, parts of
        // the other arm, leaving overlap and skipped arms untouched.
        if (isPlaying) {
            if (!clearUnused) {
                return;
            }
            for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) {
                    continue;
                }
                if (overlapClip != null && overlapArm != null && isBoneForArm(boneName, overlapArm)) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!currentClip.getTracks().containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
            return;
        }
        // During blend-out, clear parts outside the snapshot or outside the blend arm.
        if (blendRemaining > 0f) {
            if (!clearUnused) {
                return;
            }
            for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                String boneName = entry.getKey();
                if (boneName == null) {
                    continue;
                }
                if (overlapClip != null && overlapArm != null && isBoneForArm(boneName, overlapArm)) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    clearPartTransform(entry.getValue());
                    continue;
                }
                if (!blendFrom.containsKey(boneName)) {
                    clearPartTransform(entry.getValue());
                }
            }
        }
    }

    /**
     * Stops the clip and snapshots its pose at the tick time into blendFrom, consuming the next
     * blend-out overrides. The arm filter comes from activeArm, else the latched clip arm, and is
     * off when the clip is dual-handed at that time.
     */
    private void beginBlendOut() {
        if (currentClip == null) {
            return;
        }
        isPlaying = false;
        blendInRemaining = 0f;
        prevBlendInRemaining = 0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = BLEND_OUT_SECONDS;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = BLEND_OUT_SLOW;
        }
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        HumanoidArm arm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            blendFrom.put(entry.getKey(), sample);
        }
        speedMultiplier = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        clearArmBlend();
    }

    /**
     * Snapshots the running clip for one arm with the default duration, leaving isPlaying and
     * blendOutSlow unchanged.
     */
    private void beginOverlapBlendOut(HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        blendOutDuration = BLEND_OUT_SECONDS;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            blendFrom.put(entry.getKey(), sample);
        }
    }

    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample);
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        Vector3f pos = kf.sampledPosition(expressionTime);
        Vector3f euler = kf.sampledRotationEuler(expressionTime);
        Vector3f scl = kf.sampledScale(expressionTime);
        Quaternionf rot = quatFromEuler(euler, currentClip, currentTime);

        return new Matrix4f().translate(pos).rotate(rot).scale(scl);
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return sampleTrack(track, time, time, clip);
    }

    /**
     * Each channel looks up its own nearest keyframes that carry that channel, so a keyframe with
     * only rotation does not reset position or scale. time picks keyframes and interpolation
     * factor, evalTime feeds keyframe expressions; missing channels fall back to zero position,
     * identity rotation and unit scale.
     */
    private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
        TreeMap<Float, Keyframe> index = track.getTimeIndex();

        // 位置（最近の位置キーフレームを独立に探す）
        Keyframe prevPos = findPrevWithPosition(index, time);
        Keyframe nextPos = findNextWithPosition(index, time);
        Vector3f pos = sampleVectorChannel(prevPos, nextPos, time, evalTime, new Vector3f(0f, 0f, 0f), (kf, t) -> kf.sampledPosition(t));

        // 回転（最近の回転キーフレームを独立に探す）
        Keyframe prevRot = findPrevWithRotation(index, time);
        Keyframe nextRot = findNextWithRotation(index, time);
        Quaternionf rot = sampleRotationChannel(prevRot, nextRot, time, evalTime, clip);

        // スケール（最近のスケールキーフレームを独立に探す）
        Keyframe prevScale = findPrevWithScale(index, time);
        Keyframe nextScale = findNextWithScale(index, time);
        Vector3f scl = sampleVectorChannel(prevScale, nextScale, time, evalTime, new Vector3f(1f, 1f, 1f), (kf, t) -> kf.sampledScale(t));

        return new Sample(pos, rot, scl);
    }

    /**
     * floorKey and ceilingKey include the exact time, so on a keyframe both searches return the
     * same keyframe.
     */
    private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf == null) {
                continue;
            }
            if (kf.position() != null || kf.positionExpression() != null) {
                return kf;
            }
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf == null) {
                continue;
            }
            if (kf.position() != null || kf.positionExpression() != null) {
                return kf;
            }
        }
        return null;
    }

    private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf == null) {
                continue;
            }
            if (kf.rotationEuler() != null || kf.rotationExpression() != null) {
                return kf;
            }
        }
        return null;
    }

    private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf == null) {
                continue;
            }
            if (kf.rotationEuler() != null || kf.rotationExpression() != null) {
                return kf;
            }
        }
        return null;
    }

    private Keyframe findPrevWithScale(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.floorKey(time); key != null; key = index.lowerKey(key)) {
            Keyframe kf = index.get(key);
            if (kf == null) {
                continue;
            }
            if (kf.scale() != null || kf.scaleExpression() != null) {
                return kf;
            }
        }
        return null;
    }

    private Keyframe findNextWithScale(TreeMap<Float, Keyframe> index, float time) {
        for (Float key = index.ceilingKey(time); key != null; key = index.higherKey(key)) {
            Keyframe kf = index.get(key);
            if (kf == null) {
                continue;
            }
            if (kf.scale() != null || kf.scaleExpression() != null) {
                return kf;
            }
        }
        return null;
    }

    /**
     * Between two keyframes the factor is (time - t1) / (t2 - t1): t1 0.5, t2 1.0 and time 0.6
     * give 0.2. Before the first or after the last keyframe the nearest value is held, and equal
     * timestamps give factor 0. Results are new vectors so callers may change them.
     */
    private Vector3f sampleVectorChannel(Keyframe prev, Keyframe next, float time, float evalTime, Vector3f fallback, BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) {
            return new Vector3f(fallback);
        } else if (prev == null) {
            Vector3f v = getter.apply(next, evalTime);
            return v != null ? new Vector3f(v) : new Vector3f(fallback);
        } else if (next == null) {
            Vector3f v = getter.apply(prev, evalTime);
            return v != null ? new Vector3f(v) : new Vector3f(fallback);
        } else {
            Vector3f v1 = getter.apply(prev, evalTime);
            Vector3f v2 = getter.apply(next, evalTime);
            if (v1 == null && v2 == null) {
                return new Vector3f(fallback);
            } else if (v1 == null) {
                return new Vector3f(v2);
            } else if (v2 == null) {
                return new Vector3f(v1);
            } else {
                float t1 = prev.timeStamp();
                float t2 = next.timeStamp();
                float factor = (t2 - t1) == 0f ? 0f : (time - t1) / (t2 - t1);
                return new Vector3f(v1).lerp(v2, factor);
            }
        }
    }

    /**
     * Rotation is interpolated per Euler axis in degrees and then converted, with the factor
     * clamped to 0..1, instead of slerping the keyframe quaternions.
     */
    private Quaternionf sampleRotationChannel(Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
        if (prev == null && next == null) {
            return new Quaternionf();
        } else if (prev == null) {
            Vector3f euler = next.sampledRotationEuler(evalTime);
            return euler != null ? quatFromEuler(euler, clip, time) : new Quaternionf();
        } else if (next == null) {
            Vector3f euler = prev.sampledRotationEuler(evalTime);
            return euler != null ? quatFromEuler(euler, clip, time) : new Quaternionf();
        } else {
            Vector3f eulerPrev = prev.sampledRotationEuler(evalTime);
            Vector3f eulerNext = next.sampledRotationEuler(evalTime);
            if (eulerPrev == null && eulerNext == null) {
                return new Quaternionf();
            } else if (eulerPrev == null) {
                return quatFromEuler(eulerNext, clip, time);
            } else if (eulerNext == null) {
                return quatFromEuler(eulerPrev, clip, time);
            } else {
                float t1 = prev.timeStamp();
                float t2 = next.timeStamp();
                float factor = (t2 - t1) == 0f ? 0f : (time - t1) / (t2 - t1);
                factor = Mth.clamp(factor, 0f, 1f);

                Vector3f out = new Vector3f(
                        lerpAngleDegrees(eulerPrev.x, eulerNext.x, factor),
                        lerpAngleDegrees(eulerPrev.y, eulerNext.y, factor),
                        lerpAngleDegrees(eulerPrev.z, eulerNext.z, factor)
                );
                return quatFromEuler(out, clip, time);
            }
        }
    }

    /**
     * From 170 to -170 the delta -340 becomes 20, passing through 180; from 0 to 360 the delta is
     * kept, so halfway is 180.
     */
    private static float lerpAngleDegrees(float a, float b, float t) {
        float delta = b - a;
        float abs = Math.abs(delta);
        // Deltas of a full turn or more stay unwrapped so a spin is kept; other large deltas take the shortest path.
        if (abs > 180.0F && abs < 359.9999F) {
            delta -= Math.signum(delta) * 360.0F;
        }
        return a + delta * t;
    }

    /**
     * Copies before lerp and slerp because JOML changes the receiver; the blendFrom snapshot is
     * reused every frame and must stay unchanged.
     */
    private Sample blendToIdentity(Sample from, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0f, 0f, 0f), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1f, 1f, 1f), t);
        return new Sample(pos, rot, scl);
    }

    /**
     * Degrees to a quaternion. javaBlock negates all axes, swaps Y and Z and uses XYZ order;
     * otherwise clips whose names contain mace, trident or crossbow use XYZ, the
     * rotation_zyx/rot_zyx effect forces ZYX over any XYZ effect, and everything else uses ZYX.
     */
    private Quaternionf quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float sampleTime) {
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        if (javaBlock) {
            float rawX = (float) Math.toRadians(-eulerDeg.x);
            float rawY = (float) Math.toRadians(-eulerDeg.z);
            float rawZ = (float) Math.toRadians(-eulerDeg.y);
            return new Quaternionf().rotationXYZ(rawX, rawY, rawZ);
        }
        boolean forceXYZ = clip != null
                && (clip.isEffectActive("rotation_xyz", sampleTime)
                || clip.isEffectActive("rot_xyz", sampleTime));
        boolean forceZYX = clip != null
                && (clip.isEffectActive("rotation_zyx", sampleTime)
                || clip.isEffectActive("rot_zyx", sampleTime));
        String clipName = clip != null && clip.getName() != null ? clip.getName() : "";
        boolean useXYZ = clip != null && (clipName.contains("mace")
                || clipName.contains("trident")
                || clipName.contains("crossbow"));
        if (forceZYX) {
            useXYZ = false;
        } else if (forceXYZ) {
            useXYZ = true;
        }
        if (useXYZ) {
            return new Quaternionf().rotationXYZ(rx, ry, rz);
        }
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    private Sample blendFromIdentity(Sample to, float t) {
        Vector3f pos = new Vector3f(0f, 0f, 0f).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf().slerp(to.rot, t);
        Vector3f scl = new Vector3f(1f, 1f, 1f).lerp(to.scl, t);
        return new Sample(pos, rot, scl);
    }

    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(to.rot, t);
        Vector3f scl = new Vector3f(from.scl).lerp(to.scl, t);
        return new Sample(pos, rot, scl);
    }

    /**
     * javaBlock maps (x, y, z) to (-x, -z, -y); otherwise swapTranslationYZ swaps y and z.
     * Mirroring conjugates with a -1 X scale, so a translation of (1, 2, 3) becomes (-1, 2, 3) and
     * rotations are mirrored to match.
     */
    private Matrix4f matrixFromSample(Sample sample) {
        Vector3f pos = new Vector3f(sample.pos);
        if (javaBlock) {
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += ANIM_POS_X_OFFSET;
        pos.z += ANIM_POS_Z_OFFSET;
        Matrix4f transform = new Matrix4f().translate(pos).rotate(sample.rot).scale(sample.scl);
        if (mirrorX) {
            Matrix4f mirror = new Matrix4f().scale(-1f, 1f, 1f);
            transform = new Matrix4f(mirror).mul(transform).mul(mirror);
        }
        return transform;
    }

    /**
     * Immutable-reference holder for one bone pose; the blend helpers build new vectors rather
     * than changing these.
     */
    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
        }
    }

    /**
     * With no clip every part is cleared; otherwise only the clip's bones, limited to the active
     * arm while playing. Bones missing from the map reach clearPartTransform as null, which does
     * nothing.
     */
    private void clearTransforms(Map<String, ModelPart> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) {
            return;
        }
        if (currentClip == null) {
            for (ModelPart part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Clears the clip's bones on the latched clip arm, or all its bones when no arm was latched.
     */
    private void clearTransformsForClipArm(Map<String, ModelPart> partsMap) {
        if (currentClip == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (clipArmFilter && !isBoneForArm(boneName, clipArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private void clearTransformsForArm(Map<String, ModelPart> partsMap, HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    public HumanoidArm getActiveArm() {
        return activeArm;
    }

    /**
     * A null transform removes the part's override; non-transformable or null parts are left
     * alone.
     */
    private void clearPartTransform(ModelPart part) {
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    private void clearArmBlend() {
        leftArmBlendRemaining = 0f;
        leftArmBlendPrevRemaining = 0f;
        rightArmBlendRemaining = 0f;
        rightArmBlendPrevRemaining = 0f;
    }

    /**
     * Counts down with the clip's time step, like the clip blend-in.
     */
    private void tickArmBlend(float animDelta) {
        if (!isPlaying || currentClip == null) {
            return;
        }
        if (leftArmBlendRemaining > 0f) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0f, leftArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
        if (rightArmBlendRemaining > 0f) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0f, rightArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
    }

    /**
     * Progress is measured against BLEND_IN_SECONDS, the length requestBlendInArm always sets, and
     * eased with the current clip's blend-in curve.
     */
    private float resolveArmBlendInT(HumanoidArm arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0f) {
            return 1.0f;
        }
        float prevRemaining = getArmBlendPrevRemaining(arm);
        float blendRem = Mth.lerp(partialTicks, prevRemaining, remaining);
        float t = 1.0f - (blendRem / Math.max(0.0001f, BLEND_IN_SECONDS));
        return applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            default -> Easing.easeInBack(t);
        };
    }

    /**
     * Runs at the start of each tick. hand_in clips and active keep-arm-tuning reset suppression
     * to 0 at once; otherwise the alpha heads to 1 while a non-equip clip plays and to 0
     * otherwise. At 0.05 seconds a tick the rise moves 0.278 of the gap per tick, e.g. 0 then
     * 0.278 then 0.478.
     */
    private void tickArmTuningSuppression(float deltaSeconds) {
        prevArmTuningSuppressAlpha = armTuningSuppressAlpha;
        boolean equipClip = isPlaying && isEquipClip(currentClip);
        if (equipClip) {
            String name = currentClip != null ? currentClip.getName() : "";
            String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (key.equals("hand_in") || key.startsWith("hand_in_")) {
                clearArmTuningSuppression();
                return;
            }
        }
        boolean disableArmTuning = isPlaying
                && currentClip != null
                && currentClip.hasEffectAny("disable_arm_tuning")
                && currentClip.isEffectActive("disable_arm_tuning", currentTime);
        boolean keepArmTuning = isArmTuningKeepActive(currentTime);
        if (keepArmTuning && !disableArmTuning) {
            clearArmTuningSuppression();
            return;
        }
        boolean shouldSuppress = isPlaying
                && currentClip != null
                && !equipClip;
        float target = shouldSuppress ? 1.0f : 0.0f;
        float duration = shouldSuppress ? ARM_TUNING_SUPPRESS_IN_SECONDS : ARM_TUNING_SUPPRESS_OUT_SECONDS;
        float step = duration <= 0f ? 1.0f : deltaSeconds / duration;
        step = Mth.clamp(step, 0.0f, 1.0f);
        armTuningSuppressAlpha = Mth.lerp(step, armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        armTuningSuppressAlpha = 0f;
        prevArmTuningSuppressAlpha = 0f;
    }

    /**
     * A keep_arm_tuning timeline effect wins; otherwise the held items' tuning profiles decide.
     */
    private boolean isArmTuningKeepActive(float time) {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        boolean timelineKeep = currentClip.hasEffectAny("keep_arm_tuning")
                && currentClip.isEffectActive("keep_arm_tuning", time);
        if (timelineKeep) {
            return true;
        }
        return isCompatKeepArmTuningActive(time);
    }

    /**
     * With no active arm either hand's profile counts; with one, the active arm counts, plus the
     * other arm only while the clip is dual-handed.
     */
    private boolean isCompatKeepArmTuningActive(float time) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        LocalPlayer player = mc.player;
        if (activeArm == null) {
            return hasCompatKeepArmTuning(player, HumanoidArm.LEFT)
                    || hasCompatKeepArmTuning(player, HumanoidArm.RIGHT);
        }
        if (hasCompatKeepArmTuning(player, activeArm)) {
            return true;
        }
        if (isDualHandedActive(time)) {
            HumanoidArm other = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            return hasCompatKeepArmTuning(player, other);
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(LocalPlayer player, HumanoidArm arm) {
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * A latched decision wins while set; otherwise the live profile is checked against the active
     * arm, or the manager's source arm when none is active.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float time, HumanoidArm arm) {
        if (!isPlaying || currentClip == null || arm == null) {
            return false;
        }
        if (latchedKeepTriggerArmTuning && latchedTriggerArm != null) {
            return arm == latchedTriggerArm;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        LocalPlayer player = mc.player;
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        HumanoidArm triggerArm = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        return profile != null
                && Boolean.TRUE.equals(profile.keepTriggerArmTuning)
                && triggerArm != null
                && arm == triggerArm;
    }

    /**
     * Taken once per play so the trigger-arm choice stays fixed for the whole clip and its
     * blend-out.
     */
    private void latchCompatKeepTriggerArmState() {
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        if (!isPlaying || currentClip == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        HumanoidArm triggerArm = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        if (triggerArm == null) {
            return;
        }
        ToolTuning.Profile profile = resolveCompatProfileForArm(mc.player, triggerArm);
        if (profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            latchedKeepTriggerArmTuning = true;
            latchedTriggerArm = triggerArm;
        }
    }

    /**
     * Maps a screen arm to a hand through the player's main arm: for a left-handed player RIGHT
     * means the offhand item. Empty stacks have no profile; unknown items resolve as INGREDIENT.
     */
    private ToolTuning.Profile resolveCompatProfileForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        ItemStack baseStack;
        if (arm == HumanoidArm.RIGHT) {
            baseStack = mainRight ? player.getMainHandItem() : player.getOffhandItem();
        } else {
            baseStack = mainRight ? player.getOffhandItem() : player.getMainHandItem();
        }
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        boolean left = arm == HumanoidArm.LEFT;
        VanillaFirstPersonItemLayer.ToolKind kind =
                ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    /**
     * Any arm other than LEFT, null included, reads and writes the right-arm fields.
     */
    private float getArmBlendRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArmBlendRemaining : rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArmBlendPrevRemaining : rightArmBlendPrevRemaining;
    }

    private void setArmBlendRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            leftArmBlendRemaining = value;
        } else {
            rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            leftArmBlendPrevRemaining = value;
        } else {
            rightArmBlendPrevRemaining = value;
        }
    }

    /**
     * Bones with no side tag, and null names, belong to every arm, so torso and head bones pass
     * every arm filter; "left_arm" belongs to LEFT only.
     */
    private boolean isBoneForArm(String boneName, HumanoidArm arm) {
        if (boneName == null) {
            return true;
        }
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (!isLeft && !isRight) {
            return true;
        }
        return arm == HumanoidArm.LEFT ? isLeft : isRight;
    }

    /**
     * Null for unsided bones and for names tagged both ways, e.g. "left_x_right".
     */
    private HumanoidArm resolveBoneArm(String boneName) {
        if (boneName == null) {
            return null;
        }
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (isLeft && !isRight) {
            return HumanoidArm.LEFT;
        }
        if (isRight && !isLeft) {
            return HumanoidArm.RIGHT;
        }
        return null;
    }

    /**
     * Case-sensitive: "Left_arm" is treated as unsided.
     */
    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    private boolean isDualHandedActive(float time) {
        return isDualHandedActive(currentClip, time);
    }

    /**
     * ignoreDualHanded makes every clip count as one-handed, so arm filtering always applies.
     */
    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (ignoreDualHanded || clip == null) {
            return false;
        }
        return clip.hasEffectAny("dual_handed")
                && clip.isEffectActive("dual_handed", time);
    }
}
