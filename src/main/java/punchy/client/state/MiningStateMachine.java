/*
 * Drives the first-person main-hand mining animation once per client tick. It picks one of two
 * paths: a simple punch loop, or a three-phase "mining_v2" sequence (start, loop, end) used when
 * the held item's config entry resolves all three clips. tick reads the raw mining flag and the
 * trigger from MiningActionTracker, stretches mining by a minimum duration and a grace window,
 * gives way to equip transitions, then dispatches to one path. Both paths drive the shared
 * PunchyAnimationManager.POSE_HANDLER and set the hand's persistent "mining" type in
 * ItemAnimationManager while mining is shown. Instance fields carry state between calls: the
 * previous mining flag, trigger ticks, copied stacks used to spot item swaps, and the v2 phase
 * with its cached clips and smoothed speed.
 */
package punchy.client.state;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

public class MiningStateMachine {
    /**
     * Ticks after a trigger during which mining is still reported active through minStopTick, so a
     * brief drop of the raw flag right after a punch starts does not stop it.
     */
    private static final long MIN_MINING_DURATION_TICKS = 4;
    /**
     * Trigger intervals of 1 tick or less map to the fastest start speed; with the next constant,
     * intervals of 6 or more map to the slowest.
     */
    private static final long MINING_V2_FASTEST_TRIGGER_TICKS = 1;
    private static final long MINING_V2_SLOWEST_TRIGGER_TICKS = 6;
    /**
     * Start clip speed stays within 1.0 to 2.35; the response is the fraction the smoothed speed
     * moves toward its target on each trigger.
     */
    private static final float MINING_V2_START_SPEED_MIN = 1.0f;
    private static final float MINING_V2_START_SPEED_MAX = 2.35f;
    private static final float MINING_V2_START_SPEED_RESPONSE = 0.45f;
    /**
     * Result of shouldKeepMiningActive from the previous tick; used to detect start and stop edges
     * and to gate minimum duration and grace.
     */
    private boolean wasMining;
    /**
     * Game tick of the last punch or v2 start, -1 when none; read by shouldSkipBlendIn.
     */
    private long lastTriggerTick = -1;
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
    // Keep mining presentation alive briefly after vanilla drops the mining state while attack is held.
    private int stopGraceTicks = 0;
    /**
     * Caps the grace: after 20 calls in a row with the raw flag off but attack held, mining is
     * reported stopped.
     */
    private static final int MAX_GRACE_TICKS = 20;
    /**
     * Both flags are copied from the config entry whenever a clip is chosen, and are read when
     * mining ends.
     */
    private boolean stopImmediateOnRelease;
    private boolean skipBlendOut;
    /**
     * Copy of the main-hand stack at the last punch, compared with hasItemChanged to restart on a
     * swap.
     */
    private ItemStack lastMiningStack = ItemStack.EMPTY;
    /**
     * lastTriggerTick plus the minimum duration; -1 when nothing is pending.
     */
    private long minStopTick = -1;
    private MiningV2Phase miningV2Phase = MiningV2Phase.NONE;
    /**
     * Entry and clips cached at the v2 restart; the end clip is always played from this cache.
     */
    private PunchyTuningConfig.CustomAnimationEntry miningV2Entry;
    private AnimationClip miningV2StartClip;
    private AnimationClip miningV2LoopClip;
    private AnimationClip miningV2EndClip;
    private ItemStack lastMiningV2Stack = ItemStack.EMPTY;
    /**
     * Tick of the previous v2 trigger, -1 after reset, so the first trigger targets the minimum
     * speed.
     */
    private long miningV2LastTriggerTick = -1;
    private float miningV2StartSpeed = 1.0f;

    /**
     * START plays the start clip once, LOOP repeats the loop clip, LOOP_END_PENDING lets the
     * current loop cycle finish before the end clip, and END waits for the end clip to finish
     * before returning to NONE.
     */
    private enum MiningV2Phase {
        NONE,
        START,
        LOOP,
        LOOP_END_PENDING,
        END
    }

    public void tick(Minecraft client) {
        // Without a player or game mode nothing runs and no state changes.
        if (client == null || client.player == null || client.gameMode == null) {
            return;
        }

        ItemStack stack = client.player.getMainHandItem();
        // On a blacklisted hand, active mining is force-reset, skipping any end clip; otherwise
        // only the persistent type is cleared.
        if (PunchyAnimationManager.isHandBlacklisted(client, InteractionHand.MAIN_HAND)) {
            if (wasMining) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                stopMiningAnimation(client, true);
                clearMiningState();
                resetMiningV2();
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            }
            wasMining = false;
            return;
        }
        boolean rawMining = MiningActionTracker.isMiningActive() && !client.gameMode.isSpectator();
        long now = currentTick();
        // Can be true while rawMining is false, because of the minimum duration or the grace
        // window.
        boolean mining = shouldKeepMiningActive(rawMining, client, now);
        // Read before the equip check below, so a trigger in a tick where the hand counts as out
        // is not acted on.
        boolean triggered = MiningActionTracker.consumeTrigger();

        // clearMiningForEquipTransition also sets wasMining to false, so mining that continues
        // after the equip counts as a fresh start.
        if (HandEquipStateMachine.shouldTreatHandOutActive()) {
            clearMiningForEquipTransition();
            return;
        }

        // Stays true while a v2 phase is running even if the item no longer resolves an entry, so
        // the sequence can play out its end clip.
        boolean hasMiningV2 = hasMiningV2Entry(client, stack) || miningV2Phase != MiningV2Phase.NONE;
        // If the equip cannot be aborted, the tick ends here and wasMining keeps its old value.
        if (mining && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }
        // A trigger alone aborts the equip only for v2, because a v2 start is driven by triggers
        // rather than by the mining flag.
        if (triggered && hasMiningV2 && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (hasMiningV2) {
            if (mining || triggered || miningV2Phase != MiningV2Phase.NONE) {
                ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
                tickMiningV2(client, stack, rawMining, mining, triggered);
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            }
            wasMining = mining;
            return;
        }

        // Looping is set on every mining tick. The punch restarts when mining begins, when the
        // pose handler has stopped, or when the item changed in anything other than damage.
        if (mining) {
            ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            if (!wasMining
                    || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || hasItemChanged(lastMiningStack, stack)) {
                playPunch();
            }
        } else if (wasMining) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            stopMiningAnimation(client, false);
            clearMiningState();
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        }

        wasMining = mining;
    }

    /**
     * Uses the configured "mining" clip if it resolves, otherwise a built-in clip chosen by tool
     * kind. On play it records the trigger tick, the minimum stop tick and the held stack.
     */
    private void playPunch() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        ItemStack stack = mc.player.getMainHandItem();
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(mc, stack, entry);
        // Starts from "punch". A trident switches only if its clip resolves, but pickaxe, hoe, axe
        // and shovel replace punch even with a null result, and then nothing plays.
        if (clip == null) {
            // Given null here and the entry in the custom branch, so loop speed always matches the
            // clip source chosen.
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("punch", mc, InteractionHand.MAIN_HAND);
            if (stack.getItem() instanceof TridentItem) {
                AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident",
                        mc,
                        InteractionHand.MAIN_HAND);
                if (tridentClip != null) {
                    clip = tridentClip;
                }
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", mc, InteractionHand.MAIN_HAND);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_digging", mc, InteractionHand.MAIN_HAND);
            }
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        if (clip != null) {
            // Taken from the entry on every play; with the built-in clips the entry may be null
            // and the resolver decides.
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(entry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
            HumanoidArm arm = PunchyAnimationManager.getMiningArm();
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped on rapid re-triggers: with the last trigger at tick 100 and now
            // 103, 3 is at most 4, so it is skipped.
            boolean skipBlendIn = shouldSkipBlendIn() || CustomAnimationResolver.shouldSkipBlendIn(entry);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
            lastTriggerTick = currentTick();
            // For example, a trigger at tick 100 keeps mining reported active through tick 103.
            minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
            // Copied so later changes to the live stack do not change the baseline used by
            // hasItemChanged.
            lastMiningStack = copyStack(stack);
        }
    }

    private ItemStack copyStack(ItemStack stack) {
        // Null and empty stacks both become the shared EMPTY, so comparisons never see null.
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    /**
     * True when the item type differs, or when any data component other than DAMAGE is added,
     * removed or changed. A pickaxe losing durability while mining does not count, but gaining a
     * custom name does. The first loop finds components that are new or changed in the current
     * stack; the second finds those only the previous stack has.
     */
    private boolean hasItemChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        if (!prev.is(now.getItem())) {
            return true;
        }

        for (TypedDataComponent<?> dataComponent : now.getComponents()) {
            if (dataComponent.type() == DataComponents.DAMAGE) {
                continue;
            }
            if (!prev.getComponents().has(dataComponent.type())) {
                return true;
            }
            if (!Objects.equals(prev.get(dataComponent.type()), dataComponent.value())) {
                return true;
            }
        }
        for (TypedDataComponent<?> dataComponent : prev.getComponents()) {
            if (dataComponent.type() == DataComponents.DAMAGE) {
                continue;
            }
            if (!now.getComponents().has(dataComponent.type())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null without an entry; otherwise the resolver's clip, which may itself be null and sends
     * playPunch to the built-in clips.
     */
    private AnimationClip resolveCustomMiningClip(Minecraft client, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || entry == null) {
            return null;
        }
        return CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                "mining",
                entry,
                client,
                InteractionHand.MAIN_HAND).clip();
    }

    /**
     * True only when a "mining_v2" entry exists and all three of its clips resolve.
     */
    private boolean hasMiningV2Entry(Minecraft client, ItemStack stack) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        if (entry == null) {
            return false;
        }
        return resolveMiningV2Selection(client, stack, entry).isValid();
    }

    /**
     * Runs the v2 phase machine. Idle or invalid states fall back or return early, a restart
     * re-resolves and starts the start clip, and otherwise the current phase advances from handler
     * state, attack key, target and trigger.
     */
    private void tickMiningV2(Minecraft client, ItemStack stack, boolean rawMining, boolean mining, boolean triggered) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        MiningV2Selection selection = entry != null
                ? resolveMiningV2Selection(client, stack, entry)
                : MiningV2Selection.INVALID;
        // A solid block under the crosshair lets the loop continue with attack held even while the
        // raw flag is off.
        boolean hasTrackableTarget = hasTrackableMiningTarget(client);
        // Registered before any phase logic, so a restart in this tick already uses the updated
        // start speed.
        if (triggered) {
            registerMiningV2Trigger();
        }

        // While idle, an invalid selection falls back to the simple punch behaviour, and a valid
        // one waits for mining or a trigger.
        if (miningV2Phase == MiningV2Phase.NONE) {
            if (!selection.isValid()) {
                if (mining) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                    if (!wasMining
                            || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                            || hasItemChanged(lastMiningStack, stack)) {
                        playPunch();
                    }
                }
                return;
            }
            if (!mining && !triggered) {
                return;
            }
        }

        // The entry is compared by reference, so a different entry object forces a restart even
        // for the same item.
        boolean needsRestart = miningV2Phase == MiningV2Phase.NONE
                || hasItemChanged(lastMiningV2Stack, stack)
                || miningV2Entry != entry;
        if (needsRestart) {
            // Abandons the sequence straight to NONE with no end clip.
            if (!selection.isValid()) {
                resetMiningV2();
                return;
            }
            miningV2Entry = entry;
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(entry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
            miningV2StartClip = selection.start();
            miningV2LoopClip = selection.loop();
            miningV2EndClip = selection.end();
            startMiningV2(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        // Falls back to the cached entry when the current lookup finds none, so its flags and loop
        // speed stay in effect.
        PunchyTuningConfig.CustomAnimationEntry activeEntry = entry != null ? entry : miningV2Entry;
        if (activeEntry != null) {
            CustomAnimationResolver.applyLoopSpeed(activeEntry);
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(activeEntry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(activeEntry);
        }

        // A trigger during the end clip clears the pose handler and restarts from the start clip.
        if (triggered && miningV2Phase == MiningV2Phase.END) {
            restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        // Refreshed each tick so the next restart check compares against this tick's stack.
        lastMiningV2Stack = copyStack(stack);
        lastMiningStack = copyStack(stack);

        PoseHandlerWrapper handler = new PoseHandlerWrapper();
        switch (miningV2Phase) {
            // Speed is reapplied every tick because triggers during the start clip can raise it.
            // When the start clip finishes, the loop follows only if attack is held with a target
            // or the raw flag set; otherwise the end clip follows.
            case START -> {
                applyMiningV2StartSpeed(selection.start());
                if (!handler.isPlaying(selection.start())) {
                    if (isAttackDown(client) && (hasTrackableTarget || rawMining)) {
                        transitionToMiningV2Loop(selection.loop());
                    } else {
                        transitionToMiningV2End(miningV2EndClip);
                    }
                }
            }
            // Release or loss of both target and raw flag begins the ending; a loop that stopped
            // or was replaced is replayed.
            case LOOP -> {
                if (!isAttackDown(client) || (!hasTrackableTarget && !rawMining)) {
                    beginMiningV2LoopEnd();
                } else if (!handler.isPlaying(selection.loop())) {
                    transitionToMiningV2Loop(selection.loop());
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                }
            }
            // A trigger with a target or raw mining restarts at once. Otherwise the loop plays its
            // current cycle without looping, and the end clip starts once it is no longer playing.
            case LOOP_END_PENDING -> {
                if (triggered) {
                    if (!rawMining && !hasTrackableTarget) {
                        // Keep waiting at the seam while the player is not attacking a block.
                        break;
                    }
                    restartMiningV2FromTrigger(selection.start());
                    break;
                }
                if (handler.isPlaying(selection.loop())) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                } else {
                    transitionToMiningV2End(miningV2EndClip);
                }
            }
            case END -> {
                // Stays in END while the end clip is still the handler's current clip, even after
                // it stops playing.
                if (!handler.isPlaying(miningV2EndClip) && !handler.isCurrentOrBlending(miningV2EndClip)) {
                    resetMiningV2();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Blend-in is forced to zero and looping off. Speed is the clip multiplier times the smoothed
     * trigger speed, so the minimum duration restarts from this tick.
     */
    private void startMiningV2(AnimationClip startClip) {
        if (startClip == null) {
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveMiningV2StartSpeed(startClip);
        boolean skipBlendIn = true;
        PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
        PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn);
        miningV2Phase = MiningV2Phase.START;
        lastTriggerTick = currentTick();
        minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
    }

    private void restartMiningV2FromTrigger(AnimationClip startClip) {
        if (startClip == null) {
            return;
        }
        // Resets the handler so the start clip does not blend from the end pose.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        startMiningV2(startClip);
    }

    /**
     * Blends from the current pose over 0.06 with smooth easing while something plays; otherwise
     * it plays with blend-in skipped.
     */
    private void transitionToMiningV2Loop(AnimationClip loopClip) {
        if (loopClip == null) {
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06f);
            PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(loopClip, speedMultiplier, false);
        } else {
            PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, true);
        }
        miningV2Phase = MiningV2Phase.LOOP;
    }

    private void transitionToMiningV2End(AnimationClip endClip) {
        transitionToMiningV2End(endClip, PoseHandler.BlendInEasing.SMOOTH, 0.08f);
    }

    private void transitionToMiningV2End(AnimationClip endClip, PoseHandler.BlendInEasing easing, float blendDuration) {
        // With no end clip the sequence drops straight to NONE; a negative blend duration is
        // clamped to zero.
        if (endClip == null) {
            resetMiningV2();
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(Math.max(0.0f, blendDuration));
            PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(easing);
            PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(endClip, speedMultiplier, false);
        } else {
            PunchyAnimationManager.POSE_HANDLER.play(endClip, speedMultiplier, true);
        }
        miningV2Phase = MiningV2Phase.END;
    }

    /**
     * Entries that stop immediately cut to the end clip with BACK easing over 0.12. Otherwise the
     * handler finishes the current loop cycle and LOOP_END_PENDING waits for it.
     */
    private void beginMiningV2LoopEnd() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        if (stopImmediateOnRelease) {
            if (skipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
            }
            transitionToMiningV2End(miningV2EndClip, PoseHandler.BlendInEasing.BACK, 0.12f);
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        miningV2Phase = MiningV2Phase.LOOP_END_PENDING;
    }

    // Faster repeated triggers smoothly raise the start clip speed.
    private void registerMiningV2Trigger() {
        long now = currentTick();
        float targetSpeed = MINING_V2_START_SPEED_MIN;
        if (miningV2LastTriggerTick >= 0) {
            // Example: a 2-tick interval gives 1 - 1/5 = 0.8, squared to 0.64, so the target is 1
            // + 0.64 * 1.35 = 1.864. From 1.0 the speed moves to 1.0 + 0.45 * 0.864 = 1.3888.
            // Intervals of 6 or more give target 1.0, and a same-tick interval clamps to 1 and
            // targets 2.35.
            long intervalTicks = Math.max(MINING_V2_FASTEST_TRIGGER_TICKS, now - miningV2LastTriggerTick);
            float normalized = 1.0f - (intervalTicks - MINING_V2_FASTEST_TRIGGER_TICKS)
                    / (float) (MINING_V2_SLOWEST_TRIGGER_TICKS - MINING_V2_FASTEST_TRIGGER_TICKS);
            normalized = Mth.clamp(normalized, 0.0f, 1.0f);
            normalized *= normalized;
            targetSpeed = Mth.lerp(normalized, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        }
        miningV2StartSpeed = Mth.lerp(MINING_V2_START_SPEED_RESPONSE, miningV2StartSpeed, targetSpeed);
        miningV2StartSpeed = Mth.clamp(miningV2StartSpeed, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        miningV2LastTriggerTick = now;
    }

    private float resolveMiningV2StartSpeed(AnimationClip startClip) {
        // The config clip multiplier scaled by the smoothed trigger speed.
        return PunchyAnimationManager.clipSpeedMultiplier(startClip) * miningV2StartSpeed;
    }

    private void applyMiningV2StartSpeed(AnimationClip startClip) {
        if (startClip == null) {
            return;
        }
        // Only adjusts the start clip, so this speed never lands on the loop or end clip.
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != startClip) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(resolveMiningV2StartSpeed(startClip));
    }

    private boolean shouldSkipBlendIn() {
        long now = currentTick();
        // Needs a recorded trigger at a positive tick; the -1 sentinel never counts as recent.
        return lastTriggerTick > 0 && now - lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * The raw flag resets the grace counter. Otherwise the minimum duration holds mining, then
     * each held-attack call spends one grace tick. For example, a trigger at 100 with the raw flag
     * off from 102 stays active through 103 via minStopTick, then for up to 20 more calls while
     * attack is held.
     */
    private boolean shouldKeepMiningActive(boolean rawMining, Minecraft client, long now) {
        if (rawMining) {
            stopGraceTicks = 0;
            return true;
        }
        if (wasMining && minStopTick >= 0 && now < minStopTick) {
            return true;
        }
        if (wasMining && isAttackDown(client) && stopGraceTicks < MAX_GRACE_TICKS) {
            stopGraceTicks++;
            return true;
        }
        return false;
    }

    private boolean isAttackDown(Minecraft client) {
        // Without options the key counts as released.
        return client.options != null && client.options.keyAttack.isDown();
    }

    /**
     * For a running v2 phase without forceReset, an immediate stop applies only when attack is
     * released; otherwise the end clip plays. The simple path either stops at once or lets the
     * current cycle finish.
     */
    private void stopMiningAnimation(Minecraft client, boolean forceReset) {
        if (!forceReset && miningV2Phase != MiningV2Phase.NONE) {
            if (stopImmediateOnRelease && !isAttackDown(client)) {
                if (skipBlendOut) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                resetMiningV2();
                return;
            }
            transitionToMiningV2End(miningV2EndClip);
            return;
        }
        if (skipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        if (stopImmediateOnRelease && !isAttackDown(client)) {
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
    }

    /**
     * Clears simple-path bookkeeping only; v2 fields and wasMining are left untouched.
     */
    private void clearMiningState() {
        stopImmediateOnRelease = false;
        skipBlendOut = false;
        lastMiningStack = ItemStack.EMPTY;
        minStopTick = -1;
        stopGraceTicks = 0;
        lastTriggerTick = -1;
    }

    private long currentTick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level this returns 0, so tick differences stop advancing and grace is counted
        // only by calls.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /**
     * Resets fields only; whatever the pose handler is playing is not stopped here.
     */
    private void resetMiningV2() {
        miningV2Phase = MiningV2Phase.NONE;
        miningV2Entry = null;
        miningV2StartClip = null;
        miningV2LoopClip = null;
        miningV2EndClip = null;
        lastMiningV2Stack = ItemStack.EMPTY;
        miningV2LastTriggerTick = -1;
        miningV2StartSpeed = 1.0f;
    }

    private void clearMiningForEquipTransition() {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        wasMining = false;
        clearMiningState();
        resetMiningV2();
    }

    /**
     * The config's preferred option for this stack is passed to each clip name; any clip that
     * fails to resolve makes the whole selection INVALID.
     */
    private MiningV2Selection resolveMiningV2Selection(Minecraft client,
                                                       ItemStack stack,
                                                       PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) {
            return MiningV2Selection.INVALID;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start == null || loop == null || end == null) {
            return MiningV2Selection.INVALID;
        }
        return new MiningV2Selection(start, loop, end);
    }

    private AnimationClip resolveNamedClip(String name, Minecraft client, String preferredOption) {
        // A missing or blank name yields null, which invalidates the selection.
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, preferredOption);
    }

    /**
     * Only block hits on a non-air block count; misses and entity hits give false.
     */
    private boolean hasTrackableMiningTarget(Minecraft client) {
        if (client == null || client.level == null || client.hitResult == null) {
            return false;
        }
        HitResult hit = client.hitResult;
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            return false;
        }
        BlockState state = client.level.getBlockState(blockHit.getBlockPos());
        return state != null && !state.isAir();
    }

    /**
     * INVALID is one shared instance holding three nulls.
     */
    private record MiningV2Selection(AnimationClip start, AnimationClip loop, AnimationClip end) {
        private static final MiningV2Selection INVALID = new MiningV2Selection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    private static final class PoseHandlerWrapper {
        /**
         * Requires the handler to be playing and the clip to be its current clip.
         */
        private boolean isPlaying(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * Checks only that the clip is current, whether or not the handler reports playing.
         */
        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }
    }
}
