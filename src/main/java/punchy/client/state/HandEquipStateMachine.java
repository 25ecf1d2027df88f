/*
 * Animates item swaps in both hands on the client, one tick at a time. Each tick it compares the
 * held stacks with copies of what is being drawn. On a change it plays a hand_out clip (LOWERING),
 * swaps the drawn copies when the clip reaches a swap effect or ends, then plays a hand_in clip
 * (RAISING) and returns to IDLE. The drawn copies go to PunchyAnimationManager as equip overrides,
 * so the visible item lags the real one, and ItemAnimationManager gets persistent hand_out or
 * hand_in types for the hands being cycled. Changes are held back or applied without animation
 * while a looping action clip, a consume or use, a trident or crossbow shot clip, a skip-equip
 * entry or a blacklisted-item transition is in effect. tick must run once per client tick, and
 * static fields and queries expose the state to render code.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * The static queries only reach the most recently constructed instance, so exactly one instance
 * should be created and ticked.
 */
public class HandEquipStateMachine {
    /**
     * IDLE means the drawn items match the held ones. LOWERING plays hand_out while the old item
     * is still drawn. RAISING plays hand_in with the new item already drawn.
     */
    private enum Phase {
        IDLE,
        LOWERING,
        RAISING
    }

    /**
     * Set by the constructor. Every static query that reads it returns a neutral answer while it
     * is still null.
     */
    private static HandEquipStateMachine instance;
    /**
     * Recomputed at the end of every tick as phase != IDLE. The field is volatile, so readers on
     * other threads see the latest write.
     */
    private static volatile boolean equipActive = false;
    /**
     * Holds "hand_out" while lowering, "hand_in" while raising and null when idle. It is written
     * once per tick, after the phase handlers have run.
     */
    private static volatile String activeType = null;
    /**
     * Set to 2 on each tick that lowers with the offhand cycling. It then drops by one per tick,
     * so shouldTreatHandOutActive still reports true for two ticks after that hand_out ends.
     */
    private static volatile int handOutGraceTicks = 0;
    /**
     * Raised by requestRenderedSync and consumed at the start of the next tick, which then runs
     * syncRenderedItems.
     */
    private static volatile boolean syncRequested = false;
    /**
     * These per-hand countdowns start at VANILLA_HAND_OUT_TICKS when a hand leaves a blacklisted
     * item. While a count is above zero, shouldAllowVanillaHandOut reports true for that hand.
     */
    private static volatile int vanillaHandOutMainTicks = 0;
    private static volatile int vanillaHandOutOffTicks = 0;
    /**
     * Game time of the last finished or abandoned transition. -1 means no transition has been
     * marked yet, and wasEquipTransitionRecent then returns false.
     */
    private static volatile long lastEquipTransitionTick = -1L;
    /**
     * These are the three effect names shouldSwapNow checks at the current clip time. Any one of
     * them being active triggers the swap of the drawn items.
     */
    private static final String EFFECT_SWAP_END = "swap_end";
    private static final String EFFECT_SWAP = "swap_items";
    private static final String EFFECT_SWAP_ITEM = "swap_item";
    private static final int VANILLA_HAND_OUT_TICKS = 4;
    /**
     * A hotbar change keeps the rapid window open for 4 ticks. With a minimum streak of 2, the
     * second slot change within that window makes isRapidHotbarScrollActive true.
     */
    private static final int HOTBAR_RAPID_WINDOW_TICKS = 4;
    private static final int HOTBAR_RAPID_MIN_STREAK = 2;
    /**
     * Multiplies the hand_out speed when lowering starts during rapid scrolling. For example, a
     * base multiplier of 1.0 becomes 2.6.
     */
    private static final float HOTBAR_HAND_OUT_SPEED_BOOST = 2.6f;
    /**
     * Blend-in length in seconds used when hand_out starts over a running action clip instead of
     * replacing it abruptly.
     */
    private static final float HAND_OUT_ACTION_BLEND_SECONDS = 0.1f;

    private Phase phase = Phase.IDLE;
    private boolean initialized = false;
    /**
     * Starts at -1 and is seeded by initialize. The first real tick therefore does not count as a
     * hotbar change.
     */
    private int lastHotbarSlot = -1;
    private int hotbarRapidWindowTicks = 0;
    private int hotbarChangeStreak = 0;

    /**
     * Copies of the stacks currently drawn through equip overrides. copyStack never stores null
     * here, only ItemStack.EMPTY or a copy.
     */
    private ItemStack renderedMain = ItemStack.EMPTY;
    private ItemStack renderedOff = ItemStack.EMPTY;
    /**
     * The stacks waiting to be drawn. Each one is only valid while its pendingMainChange or
     * pendingOffChange flag is set. applyPending clears the flags but keeps these stacks, and
     * startRaising later uses them to pick the hand_in clip.
     */
    private ItemStack pendingMain = ItemStack.EMPTY;
    private ItemStack pendingOff = ItemStack.EMPTY;
    private boolean pendingMainChange = false;
    private boolean pendingOffChange = false;
    /**
     * When set, idle ticks keep collecting changes without animating until the skip-equip window
     * closes. Then everything collected is applied in one step.
     */
    private boolean deferSwapWithoutEquip = false;
    /**
     * These per-hand latches are set while a use clip flagged as skip-hand-equip is playing. A
     * latch is consumed by the next swap of that hand, which is then applied without an equip
     * animation.
     */
    private boolean skipNextEquipMain = false;
    private boolean skipNextEquipOff = false;

    /**
     * Marks that the drawn items were already swapped during the current lowering. This keeps the
     * swap to once per hand_out. startLowering resets it.
     */
    private boolean swapTriggered = false;
    /**
     * These flags record which hands take part in the running transition. resolveActiveArm, clip
     * selection, overrides and persistent types all read them.
     */
    private boolean cycleMain = false;
    private boolean cycleOff = false;
    /**
     * Set while a trident or crossbow shot clip holds the transition. When the clip ends, tick
     * resumes the equip clip for the current phase.
     */
    private boolean pausedByUseClip = false;
    /**
     * These three flags control whether the offhand is drawn during transitions. They are
     * recomputed every tick by the updateOffhand helpers and read by the render-side queries
     * below.
     */
    private boolean suppressOffhandRender = false;
    private boolean offhandRevealPending = false;
    private boolean offhandAwaitingHandIn = false;
    /**
     * Per-hand flags marking that a hand left a blacklisted item and is waiting for its vanilla
     * hand-out countdown to end. blacklistTransitionHandIn makes the following hand_in skip
     * blend-in.
     */
    private boolean pendingBlacklistHandInMain = false;
    private boolean pendingBlacklistHandInOff = false;
    private boolean blacklistTransitionHandIn = false;
    /**
     * Whether the offhand was empty on the previous tick. It is used to catch the empty-to-filled
     * edge in updateOffhandAwaitingHandIn.
     */
    private boolean lastOffhandEmpty = true;
    /**
     * Delayed clears for a hand that went empty during an action clip. The old item stays drawn
     * until the recorded clip reaches the stored time in seconds, or until that clip stops.
     */
    private boolean pendingMainActionClear = false;
    private boolean pendingOffActionClear = false;
    private AnimationClip pendingMainActionClearClip = null;
    private AnimationClip pendingOffActionClearClip = null;
    private float pendingMainActionClearTime = 0f;
    private float pendingOffActionClearTime = 0f;

    /**
     * Lazily found reflective accessors for the selected hotbar slot. A null value means not found
     * yet, so the lookup is tried again on the next call.
     */
    private java.lang.reflect.Method selectedSlotMethod;
    private java.lang.reflect.Field selectedSlotField;

    /**
     * The clips this machine started. They are compared by identity with the pose handler's
     * current clip to tell whether hand_out or hand_in is still playing.
     */
    private AnimationClip activeHandInClip;
    private AnimationClip activeHandOutClip;
    /**
     * The arm the hand_in pose targets. It is null when both hands or a dual-handed clip are used,
     * and also for a custom single-hand clip.
     */
    private HumanoidArm activeHandInArm;

    public HandEquipStateMachine() {
        instance = this;
    }

    /**
     * Defers the sync to the next tick, so a caller on another thread never touches the drawn
     * stacks directly.
     */
    public static void requestRenderedSync() {
        syncRequested = true;
    }

    /**
     * The order matters. Latches and hotbar streaks update before change detection. Pause handling
     * and delayed action clears can suppress a change before it is measured. Offhand flags are
     * updated before the phase handler. Static state and persistent types are published after it,
     * so they reflect this tick's final phase.
     */
    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        LocalPlayer player = client.player;
        // Lazy initialization, because the player does not exist when the machine is constructed.
        if (!initialized) {
            initialize(player);
        }

        if (syncRequested) {
            syncRequested = false;
            syncRenderedItems(player);
        }

        ItemStack currentMain = player.getMainHandItem();
        ItemStack currentOff = player.getOffhandItem();
        updateSkipEquipLatches(currentMain, currentOff);
        boolean hotbarChanged = updateHotbarSlot(player);
        if (hotbarChanged) {
            // The streak is capped at 2 + 6 = 8. Each change adds one and reopens the 4-tick
            // window. After 4 ticks without a change the window is empty, and the next quiet tick
            // resets the streak to 0.
            hotbarChangeStreak = Math.min(HOTBAR_RAPID_MIN_STREAK + 6, hotbarChangeStreak + 1);
            hotbarRapidWindowTicks = HOTBAR_RAPID_WINDOW_TICKS;
        } else if (hotbarRapidWindowTicks > 0) {
            hotbarRapidWindowTicks--;
        } else {
            hotbarChangeStreak = 0;
        }
        boolean blockingClipActive = isBlockingEquipClipActive(currentMain);
        // While a shot clip plays, nothing is animated. If the main hand just emptied, for example
        // after a throw, the drawn main item is dropped at once rather than waiting for an equip
        // cycle.
        if (blockingClipActive) {
            pausedByUseClip = true;
            if (currentMain.isEmpty() && !renderedMain.isEmpty()) {
                renderedMain = ItemStack.EMPTY;
            }
        } else if (pausedByUseClip) {
            if (phase != Phase.IDLE) {
                resumeEquipClip(player);
            }
            pausedByUseClip = false;
        }
        // A true result means a delayed action clear owns that hand this tick, so its change must
        // not also start an equip transition.
        boolean suppressMainEquipChange = updatePendingActionClearMain(currentMain);
        boolean suppressOffEquipChange = updatePendingActionClearOff(currentOff);
        // A hotbar change counts even when the item is unchanged, unless both stacks are empty.
        // Moving between two slots holding equal swords animates. Moving between two empty slots
        // does not.
        boolean mainChanged = !suppressMainEquipChange && (hasItemChanged(renderedMain, currentMain)
                || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain)));
        boolean offChanged = !suppressOffEquipChange && hasItemChanged(renderedOff, currentOff);
        updateOffhandRevealPending(player, currentOff, offChanged);
        updateOffhandAwaitingHandIn(player, currentOff);
        suppressOffhandRender = shouldSuppressOffhandRender(currentOff);

        // Exactly one phase handler runs per tick. Any of them may change phase, and the lines
        // after this switch read the result.
        switch (phase) {
            case IDLE -> handleIdle(client, player, currentMain, currentOff, mainChanged, offChanged);
            case LOWERING -> handleLowering(client, player, currentMain, currentOff, hotbarChanged);
            case RAISING -> handleRaising(client, player, currentMain, currentOff, hotbarChanged);
        }

        equipActive = phase != Phase.IDLE;
        activeType = switch (phase) {
            case IDLE:
                yield null;
            case LOWERING:
                yield "hand_out";
            case RAISING:
                yield "hand_in";
        };

        // The grace window only applies to hand_out with the offhand cycling. Any other tick
        // counts the window down.
        if ("hand_out".equals(activeType) && cycleOff) {
            handOutGraceTicks = 2;
        } else if (handOutGraceTicks > 0) {
            handOutGraceTicks--;
        }

        // Persistent types follow the phase. The hands in the cycle get the current type and the
        // opposite type is cleared. The offhand hand_out type is left out when
        // shouldSuppressOffhandHandOut holds.
        if (phase == Phase.LOWERING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "hand_out", false);
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, currentOff)) {
                ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, "hand_out", false);
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_out");
            }
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_in");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_in");
        } else if (phase == Phase.RAISING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "hand_in", false);
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, "hand_in", false);
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_in");
            }
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_out");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_out");
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_out");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_out");
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_in");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_in");
        }
    }

    /**
     * Idle cases are checked in priority order: blacklist transition, deferred swap, looping
     * action clip, blocked equip, skip-equip swap, normal hand_out. If none applies and nothing
     * changed, the drawn copies are simply refreshed.
     */
    private void handleIdle(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean mainChanged, boolean offChanged) {
        if (handleBlacklistToPunchyTransition(player, currentMain, currentOff, mainChanged, offChanged)) {
            return;
        }
        // While deferring, new changes keep overwriting the queue. Once no non-equip clip is
        // playing, the whole queue is applied with no animation and both latches are cleared.
        if (deferSwapWithoutEquip) {
            if (mainChanged || offChanged) {
                queuePending(currentMain, currentOff, mainChanged, offChanged);
            }
            if (!isSkipHandEquipWindowActive()) {
                applyPending(player);
                deferSwapWithoutEquip = false;
                skipNextEquipMain = false;
                skipNextEquipOff = false;
            } else {
                applyEquipOverrides(player);
            }
            return;
        }
        // During a looping action clip the drawn items follow the held ones at once, with no
        // hand_out or hand_in. Anything queued earlier is dropped.
        if (isLoopingActionClip()) {
            if (mainChanged) {
                renderedMain = copyStack(currentMain);
            }
            if (offChanged) {
                renderedOff = copyStack(currentOff);
            }
            pendingMainChange = false;
            pendingOffChange = false;
            applyEquipOverrides(player);
            return;
        }
        // Blocked changes are queued but not applied. On later ticks the held items still differ
        // from the drawn ones, so once the block lifts the same change is detected again and
        // animated.
        if (shouldBlockEquip(client, currentMain) && (mainChanged || offChanged)) {
            queuePending(currentMain, currentOff, mainChanged, offChanged);
            applyEquipOverrides(player);
            return;
        }

        if (!shouldBlockEquip(client, currentMain) && (mainChanged || offChanged)) {
            // A skip-equip swap is queued and deferred. It is applied by the deferred branch above
            // once the use clip ends.
            if (shouldSkipHandEquipOnSwap(currentMain, currentOff, mainChanged, offChanged)) {
                queuePending(currentMain, currentOff, mainChanged, offChanged);
                deferSwapWithoutEquip = true;
                applyEquipOverrides(player);
                return;
            }
            queuePending(currentMain, currentOff, mainChanged, offChanged);
            startLowering(player);
            return;
        }

        // Reached only when no change counts. Refreshing the copies still picks up differences
        // that hasItemChanged ignores, such as damage, so the drawn item shows them.
        renderedMain = copyStack(currentMain);
        renderedOff = copyStack(currentOff);
        applyEquipOverrides(player);
    }

    /**
     * Handles leaving a blacklisted item: vanilla's own hand-out runs for the countdown, then
     * hand_in is raised directly with no hand_out. It returns true while it owns the tick, which
     * keeps handleIdle from doing anything else.
     */
    private boolean handleBlacklistToPunchyTransition(
        LocalPlayer player,
        ItemStack currentMain,
        ItemStack currentOff,
        boolean mainChanged,
        boolean offChanged
    ) {
        if (player == null) {
            return false;
        }

        boolean queued = false;
        // Starts the countdown for a hand whose drawn item was blacklisted and that has changed,
        // provided the hand itself is not blacklisted now. A hand already waiting is not
        // restarted.
        if (!pendingBlacklistHandInMain
            && mainChanged
            && wasItemBlacklisted(renderedMain)
            && !isHandBlacklisted(player, InteractionHand.MAIN_HAND)) {
            pendingBlacklistHandInMain = true;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            vanillaHandOutMainTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        if (!pendingBlacklistHandInOff
            && offChanged
            && wasItemBlacklisted(renderedOff)
            && !isHandBlacklisted(player, InteractionHand.OFF_HAND)) {
            pendingBlacklistHandInOff = true;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            vanillaHandOutOffTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }

        if (!queued && !pendingBlacklistHandInMain && !pendingBlacklistHandInOff) {
            return false;
        }

        // The countdown is also decremented on the tick that starts it. Starting at 4, the values
        // run 3, 2, 1, 0, so the hand is ready on the fourth tick that runs this method.
        if (pendingBlacklistHandInMain && vanillaHandOutMainTicks > 0) {
            vanillaHandOutMainTicks--;
        }
        if (pendingBlacklistHandInOff && vanillaHandOutOffTicks > 0) {
            vanillaHandOutOffTicks--;
        }

        boolean readyMain = pendingBlacklistHandInMain && vanillaHandOutMainTicks <= 0;
        boolean readyOff = pendingBlacklistHandInOff && vanillaHandOutOffTicks <= 0;
        // Neither hand is ready yet. The overrides are refreshed and the tick is consumed so no
        // other idle path runs.
        if (!readyMain && !readyOff) {
            applyEquipOverrides(player);
            return true;
        }

        // The held stacks are copied again at ready time, so a change made during the countdown is
        // what gets raised.
        if (readyMain) {
            pendingBlacklistHandInMain = false;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (readyOff) {
            pendingBlacklistHandInOff = false;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        cycleMain = readyMain;
        cycleOff = readyOff;
        // Makes the next startRaising skip its blend-in. startRaising clears this flag once it has
        // used it.
        blacklistTransitionHandIn = true;
        applyPending(player);
        startRaising(player);
        return true;
    }

    /**
     * The checks run in order. A looping action clip abandons the transition. A shot clip pauses
     * it. Any other non-equip clip is stopped, and lowering goes on next tick. After that come a
     * new item change, the swap marker and the end of the clip.
     */
    private void handleLowering(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean hotbarChanged) {
        if (isLoopingActionClip()) {
            resetToCurrent(player);
            return;
        }
        if (isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            stopConflictingClip();
            return;
        }

        boolean changedNow = updatePendingIfChanged(currentMain, currentOff, hotbarChanged);
        if (changedNow) {
            // During rapid scrolling with only the main hand changing, the new item is swapped in
            // and raised at once. Restarting hand_out on every slot step would keep the hand down.
            if (isRapidHotbarScrollActive() && pendingMainChange && !pendingOffChange) {
                swapTriggered = true;
                applyPending(player);
                startRaising(player);
                return;
            }
            // Any other new change replays hand_out from the start, with cycle flags rebuilt from
            // the updated queue.
            startLowering(player);
            return;
        }

        if (!swapTriggered && shouldSwapNow()) {
            swapTriggered = true;
            // Evaluated before applyPending because it reads pendingOffChange, which applyPending
            // clears.
            boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
            applyPending(player);
            if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player)) {
                finishLoweringWithoutRaise(player);
            } else {
                startRaising(player);
            }
            return;
        }

        // Fallback for a hand_out that ended or was replaced without reaching a swap effect. The
        // swap still happens then, with the same skip-raise check.
        if (!isClipPlaying(activeHandOutClip)) {
            boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
            applyPending(player);
            if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player)) {
                finishLoweringWithoutRaise(player);
            } else {
                startRaising(player);
            }
        }
    }

    private void handleRaising(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean hotbarChanged) {
        if (isLoopingActionClip()) {
            resetToCurrent(player);
            return;
        }
        if (isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            stopConflictingClip();
            return;
        }

        // A change during hand_in raises the newest queued items at once without lowering again.
        boolean changedNow = updatePendingIfChanged(currentMain, currentOff, hotbarChanged);
        if (changedNow) {
            restartRaisingFromPending(player);
            return;
        }

        // hand_in is done once its clip is no longer the current playing clip, whether it finished
        // or something replaced it.
        if (!isClipPlaying(activeHandInClip)) {
            finishRaise(player);
        }
    }

    /**
     * Seeds the drawn copies and the hotbar slot from the player, so items held at start never
     * trigger a transition. All transient flags are cleared.
     */
    private void initialize(LocalPlayer player) {
        renderedMain = copyStack(player.getMainHandItem());
        renderedOff = copyStack(player.getOffhandItem());
        lastHotbarSlot = resolveSelectedSlot(player);
        lastOffhandEmpty = renderedOff == null || renderedOff.isEmpty();
        offhandAwaitingHandIn = false;
        offhandRevealPending = false;
        suppressOffhandRender = false;
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        initialized = true;
    }

    /**
     * Abandons any transition. The drawn items jump to the held ones, every queue, latch and
     * countdown is cleared, the phase goes to IDLE and the transition tick is recorded.
     */
    private void resetToCurrent(LocalPlayer player) {
        renderedMain = copyStack(player.getMainHandItem());
        renderedOff = copyStack(player.getOffhandItem());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        swapTriggered = false;
        cycleMain = false;
        cycleOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.isEmpty();
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        phase = Phase.IDLE;
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
    }

    /**
     * Like resetToCurrent, but phase, cycle flags, swapTriggered and the active clips are kept. A
     * running clip therefore continues while the drawn items are replaced.
     */
    private void syncRenderedItems(LocalPlayer player) {
        renderedMain = copyStack(player.getMainHandItem());
        renderedOff = copyStack(player.getOffhandItem());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.isEmpty();
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        applyEquipOverrides(player);
    }

    /**
     * Ends hand_in and clears per-transition state but not the queue. If changes are still queued,
     * a new hand_in starts straight away with them and skips hand_out.
     */
    private void finishRaise(LocalPlayer player) {
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandInClip = null;
        activeHandInArm = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        clearPendingActionClears();
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
        if (pendingMainChange || pendingOffChange) {
            restartRaisingFromPending(player);
        }
    }

    /**
     * Does nothing without a queued change. Otherwise the queued hands become the cycle, their
     * items are drawn and hand_in starts.
     */
    private void restartRaisingFromPending(LocalPlayer player) {
        if (!pendingMainChange && !pendingOffChange) {
            return;
        }
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        applyPending(player);
        startRaising(player);
    }

    /**
     * Both flags are overwritten. A hand that did not change this time loses any earlier queued
     * flag, while its pending stack is left as it was.
     */
    private void queuePending(ItemStack currentMain, ItemStack currentOff, boolean mainChanged, boolean offChanged) {
        pendingMainChange = mainChanged;
        pendingOffChange = offChanged;
        if (mainChanged) {
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOff = copyStack(currentOff);
        }
    }

    /**
     * Starts hand_out for the queued hands. The rapid-scroll boost is decided before clips are
     * touched. A running action clip is kept and blended from, while other non-equip clips are
     * stopped. If no clip can be found anywhere, the swap happens at once and hand_in starts.
     */
    private void startLowering(LocalPlayer player) {
        deferSwapWithoutEquip = false;
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        boolean rapidHotbarLowering = cycleMain && isRapidHotbarScrollActive();
        if (!shouldPreserveCurrentClipForHandOut()) {
            stopConflictingClip();
        }

        EquipSelection selection = resolveHandOutClip();
        AnimationClip clip = selection.clip;

        // A custom single-hand case arises when both hands cycle and the chosen explicit custom
        // clip belongs to one hand. The other hand then plays its default hand_out as a secondary
        // clip, or the case is dropped if it has none.
        boolean customSingleHand = cycleMain && cycleOff && selection.explicitCustom && selection.hand != null;
        InteractionHand customSingleHandOther = null;
        AnimationClip customSingleHandSecondary = null;
        if (customSingleHand) {
            Minecraft client = Minecraft.getInstance();
            InteractionHand other = selection.hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_out", client, other);
            if (defaultClip != null) {
                customSingleHandOther = other;
                customSingleHandSecondary = defaultClip;
                clip = selection.clip;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        // With no custom clip, the default handed hand_out is used. It belongs to the offhand only
        // when the offhand cycles alone, and otherwise to the main hand.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            Minecraft client = Minecraft.getInstance();
            InteractionHand hand = cycleOff && !cycleMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            clip = PunchyAnimationManager.resolveHandedClip("hand_out", client, hand);
        } else if (!customSingleHand) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        // No hand_out clip exists at all. The item-level hand_out is forced once per cycled hand,
        // and the swap and hand_in follow immediately.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, player.getOffhandItem())) {
                ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_out");
            }
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            applyPending(player);
            startRaising(player);
            return;
        }
        activeHandOutClip = clip;
        swapTriggered = false;
        applyEquipOverrides(player);

        HumanoidArm arm = resolveActiveArm(player);
        if (customSingleHand) {
            arm = resolveArm(player, selection.hand);
        } else {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        // A clip with the dual_handed effect active at time 0 drives both arms, so the single-arm
        // target is dropped.
        if (clip.isEffectActive("dual_handed", 0.0f)) {
            arm = null;
        }
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // Equip speed is the inverse of the global animation speed. For example, ANIMATION_SPEED
        // 0.5 gives 2.0, and rapid scrolling raises that to 5.2.
        float speedMultiplier = resolveEquipSpeedMultiplier();
        if (rapidHotbarLowering) {
            speedMultiplier *= HOTBAR_HAND_OUT_SPEED_BOOST;
        }
        if (customSingleHand && customSingleHandSecondary != null && customSingleHandOther != null) {
            HumanoidArm otherArm = resolveArm(player, customSingleHandOther);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
        }
        // Blend-in is skipped during rapid scrolling, when there is no custom entry, or when the
        // entry asks for it.
        boolean skipBlendIn = rapidHotbarLowering
            || selection.entry == null
            || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        if (shouldBlendHandOutFromCurrent()) {
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(HAND_OUT_ACTION_BLEND_SECONDS);
            PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrent(clip, speedMultiplier, false);
        } else {
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        }
        phase = Phase.LOWERING;
    }

    /**
     * Starts hand_in for the cycled hands. If the offhand is in the cycle but now holds nothing,
     * there is nothing to raise there. The machine finishes without a raise when only the offhand
     * cycles, and otherwise removes the offhand from the cycle.
     */
    private void startRaising(LocalPlayer player) {
        suppressOffhandRender = false;
        stopConflictingClip();
        if (player != null && cycleOff) {
            ItemStack currentOff = player.getOffhandItem();
            if (currentOff == null || currentOff.isEmpty()) {
                if (!cycleMain) {
                    finishLoweringWithoutRaise(player);
                    return;
                }
                cycleOff = false;
            }
        }
        // hand_in is resolved from the pending stacks, which applyPending leaves in place.
        // hand_out is resolved from the drawn stacks, meaning the outgoing items.
        EquipSelection selection = resolveHandInClip();
        AnimationClip clip = selection.clip;

        boolean customSingleHand = cycleMain && cycleOff && selection.explicitCustom && selection.hand != null;
        InteractionHand customSingleHandOther = null;
        AnimationClip customSingleHandSecondary = null;
        if (customSingleHand) {
            Minecraft client = Minecraft.getInstance();
            InteractionHand other = selection.hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_in", client, other);
            if (defaultClip != null) {
                customSingleHandOther = other;
                customSingleHandSecondary = defaultClip;
                clip = selection.clip;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            Minecraft client = Minecraft.getInstance();
            InteractionHand hand = cycleOff && !cycleMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            clip = PunchyAnimationManager.resolveHandedClip("hand_in", client, hand);
        } else if (!customSingleHand) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        // No hand_in clip exists. The item-level hand_in is forced once, every equip override is
        // cleared and the machine goes straight to IDLE without recording a transition tick.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_in");
            }
            PunchyAnimationManager.clearAllEquipOverrides();
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            phase = Phase.IDLE;
            cycleMain = false;
            cycleOff = false;
            blacklistTransitionHandIn = false;
            return;
        }
        activeHandInClip = clip;
        applyEquipOverrides(player);
        HumanoidArm poseArm = resolveActiveArm(player);
        if (customSingleHand) {
            poseArm = resolveArm(player, selection.hand);
        } else {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        if (clip.isEffectActive("dual_handed", 0.0f)) {
            poseArm = null;
        }
        // activeHandInArm stays null for a custom single-hand raise. The offhand visibility checks
        // then treat the raise as covering both hands or neither, depending on the check.
        activeHandInArm = customSingleHand ? null : poseArm;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(poseArm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveEquipSpeedMultiplier();
        if (customSingleHand && customSingleHandSecondary != null && customSingleHandOther != null) {
            HumanoidArm otherArm = resolveArm(player, customSingleHandOther);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
        }
        // Skipping blend-in after a blacklist transition starts hand_in directly from vanilla's
        // lowered pose.
        boolean skipBlendIn = blacklistTransitionHandIn
            || selection.entry == null
            || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        blacklistTransitionHandIn = false;
        phase = Phase.RAISING;
    }

    /**
     * Only the flagged hands are copied into the drawn stacks. Both flags are then cleared while
     * the pending stacks stay, and the overrides are pushed at once.
     */
    private void applyPending(LocalPlayer player) {
        if (pendingMainChange) {
            renderedMain = copyStack(pendingMain);
        }
        if (pendingOffChange) {
            renderedOff = copyStack(pendingOff);
        }
        pendingMainChange = false;
        pendingOffChange = false;
        applyEquipOverrides(player);
    }

    /**
     * The main override is always set, even to an empty stack. The offhand override is cleared
     * when the offhand is empty and not cycling, or empty while suppressed. Otherwise it is set to
     * the drawn offhand item.
     */
    private void applyEquipOverrides(LocalPlayer player) {
        HumanoidArm mainArm = resolveArm(player, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        PunchyAnimationManager.setEquipOverride(mainArm, renderedMain);
        if (!cycleOff && renderedOff.isEmpty()) {
            PunchyAnimationManager.clearEquipOverride(offArm);
        } else {
            if (suppressOffhandRender && (renderedOff == null || renderedOff.isEmpty())) {
                PunchyAnimationManager.clearEquipOverride(offArm);
                return;
            }
            PunchyAnimationManager.setEquipOverride(offArm, renderedOff);
        }
    }

    /**
     * A hand with a queued change is compared with its queued stack, and other hands with their
     * drawn stack. For example, while lowering toward a pickaxe, scrolling to an axe replaces the
     * queued pickaxe and returns true.
     */
    private boolean updatePendingIfChanged(ItemStack currentMain, ItemStack currentOff, boolean hotbarChanged) {
        boolean mainChanged = false;
        boolean offChanged = false;
        if (pendingMainChange) {
            mainChanged = hasItemChanged(pendingMain, currentMain);
        } else {
            mainChanged = hasItemChanged(renderedMain, currentMain)
                || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain));
        }

        if (pendingOffChange) {
            offChanged = hasItemChanged(pendingOff, currentOff);
        } else {
            offChanged = hasItemChanged(renderedOff, currentOff);
        }

        if (mainChanged) {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        return mainChanged || offChanged;
    }

    /**
     * Equip is blocked with no client player, during a looping action clip, during a consume
     * animation, while the player is using an item, or while a shot clip actively blocks.
     */
    private boolean shouldBlockEquip(Minecraft client, ItemStack currentMain) {
        if (client == null || client.player == null) {
            return true;
        }
        if (isLoopingActionClip()) {
            return true;
        }
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            return true;
        }
        if (client.player.isUsingItem()) {
            return true;
        }
        return isBlockingEquipClipActive(currentMain);
    }

    /**
     * Shot clips are excluded here because they pause the transition instead of being stopped.
     */
    private boolean isInterruptedByOtherClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isBlockingEquipClip(clip)) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.isPlaying() && !isEquipClip(clip);
    }

    /**
     * Only non-equip, non-shot clips are stopped, with a blend out, and the clip's source hand is
     * cleared.
     */
    private void stopConflictingClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && !isEquipClip(clip) && !isBlockingEquipClip(clip)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
    }

    public static boolean isEquipInProgress() {
        return equipActive;
    }

    public static String getActiveType() {
        return activeType;
    }

    /**
     * True during hand_out and for the grace ticks after an offhand hand_out, so callers see no
     * gap while the next phase starts.
     */
    public static boolean shouldTreatHandOutActive() {
        if ("hand_out".equals(activeType)) {
            return true;
        }
        return handOutGraceTicks > 0;
    }

    /**
     * A null hand is treated as the main hand.
     */
    public static boolean shouldAllowVanillaHandOut(InteractionHand hand) {
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        if (resolved == InteractionHand.OFF_HAND) {
            return vanillaHandOutOffTicks > 0;
        }
        return vanillaHandOutMainTicks > 0;
    }

    /**
     * True only while lowering the offhand toward an empty queued item. The old offhand item must
     * stay drawn until hand_out finishes.
     */
    public static boolean shouldKeepOffhandVisibleUntilHandOutEnds() {
        if (instance == null) {
            return false;
        }
        return instance.phase == Phase.LOWERING
            && instance.cycleOff
            && instance.pendingOffChange
            && (instance.pendingOff == null || instance.pendingOff.isEmpty());
    }

    public static boolean isOffhandEquipTransitionActive() {
        if (instance == null) {
            return false;
        }
        if (instance.phase == Phase.IDLE) {
            return false;
        }
        // Any offhand involvement counts here: the offhand being cycled or queued, or waiting to
        // be revealed or raised.
        return instance.cycleOff || instance.pendingOffChange || instance.offhandRevealPending || instance.offhandAwaitingHandIn;
    }

    /**
     * Returns false when the held offhand is empty or when a hand_in covering the offhand is
     * running. Otherwise it hides the incoming offhand item while a reveal is pending, while it
     * awaits a hand_in that has not started, or while nothing is drawn and nothing is queued.
     */
    public static boolean shouldHideIncomingOffhandUntilHandInStarts(LocalPlayer player) {
        if (instance == null || player == null) {
            return false;
        }
        ItemStack currentOff = player.getOffhandItem();
        if (currentOff == null || currentOff.isEmpty()) {
            return false;
        }
        if (instance.isHandInActive()) {
            HumanoidArm offArm = instance.resolveArm(player, InteractionHand.OFF_HAND);
            boolean offhandHandInActive = instance.cycleOff
                || instance.activeHandInArm == null
                || instance.activeHandInArm == offArm;
            if (offhandHandInActive) {
                return false;
            }
        }
        boolean renderedEmpty = instance.renderedOff == null || instance.renderedOff.isEmpty();
        boolean pendingHasItem = instance.pendingOff != null && !instance.pendingOff.isEmpty();
        return instance.offhandRevealPending
            || (instance.offhandAwaitingHandIn && !instance.isHandInActive())
            || (renderedEmpty && !pendingHasItem);
    }

    public static void requestFlightOffhandLandingHide(LocalPlayer player) {
        if (instance == null || player == null) {
            return;
        }
        instance.requestFlightOffhandLandingHideInternal(player);
    }

    public static boolean abortEquipForAction(Minecraft client) {
        if (instance == null || client == null || client.player == null) {
            return false;
        }
        return instance.abortEquipForActionInternal(client.player);
    }

    /**
     * Returns false outside a transition. Otherwise it stops the playing equip clip, if it is
     * current, and resets to the held items.
     */
    private boolean abortEquipForActionInternal(LocalPlayer player) {
        if (!equipActive) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip != null && isEquipClip(clip) && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        resetToCurrent(player);
        return true;
    }

    /**
     * Plays an offhand hand_out toward empty. This only happens when idle, with an empty held
     * offhand, on the ground, not flying or gliding, and with nothing queued or cycling.
     */
    private void requestFlightOffhandLandingHideInternal(LocalPlayer player) {
        if (player == null || phase != Phase.IDLE) {
            return;
        }
        ItemStack currentOff = player.getOffhandItem();
        if (currentOff != null && !currentOff.isEmpty()) {
            return;
        }
        if (player.isFallFlying() || player.getAbilities().flying || !player.onGround()) {
            return;
        }
        if (pendingMainChange || pendingOffChange || cycleMain || cycleOff) {
            return;
        }

        pendingMainChange = false;
        pendingOffChange = true;
        pendingOff = ItemStack.EMPTY;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        startLowering(player);
    }

    /**
     * A clip counts as an equip clip if it is one of the active clips, if its name is hand_in,
     * hand_out or starts with either plus an underscore, or if the manager matches it to those
     * names.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (clip == activeHandInClip || clip == activeHandOutClip) {
            return true;
        }
        String name = clip.getName();
        if (name != null
                && (name.equals("hand_in")
                || name.equals("hand_out")
                || name.startsWith("hand_in_")
                || name.startsWith("hand_out_"))) {
            return true;
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * True only for a playing, looping or force-looped clip that is neither an equip clip nor a
     * shot clip.
     */
    private boolean isLoopingActionClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return clip.isLoop() || PunchyAnimationManager.POSE_HANDLER.isForceLooping();
    }

    private boolean isActionClipActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true while this tick's main-hand change should be suppressed. A filled hand cancels
     * any delayed clear. A running delayed clear suppresses until it finishes and then drops the
     * drawn item. Otherwise a new delayed clear may start.
     */
    private boolean updatePendingActionClearMain(ItemStack currentMain) {
        if (currentMain != null && !currentMain.isEmpty()) {
            clearPendingMainActionClear();
            return false;
        }
        if (pendingMainActionClear) {
            if (shouldFinishPendingActionClear(pendingMainActionClearClip, pendingMainActionClearTime)) {
                renderedMain = ItemStack.EMPTY;
                pendingMainChange = false;
                clearPendingMainActionClear();
                return false;
            }
            return true;
        }
        // When a delayed clear starts, it records the current clip and the time at which it
        // finishes, and suppresses the change from this tick on.
        if (!shouldDelayActionClear(currentMain, renderedMain, pendingMainChange, cycleMain)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        pendingMainActionClear = true;
        pendingMainActionClearClip = clip;
        pendingMainActionClearTime = resolveActionClearTime(clip);
        return true;
    }

    /**
     * Offhand twin of updatePendingActionClearMain, working on the drawn offhand and its own
     * delayed-clear fields.
     */
    private boolean updatePendingActionClearOff(ItemStack currentOff) {
        if (currentOff != null && !currentOff.isEmpty()) {
            clearPendingOffActionClear();
            return false;
        }
        if (pendingOffActionClear) {
            if (shouldFinishPendingActionClear(pendingOffActionClearClip, pendingOffActionClearTime)) {
                renderedOff = ItemStack.EMPTY;
                pendingOffChange = false;
                clearPendingOffActionClear();
                return false;
            }
            return true;
        }
        if (!shouldDelayActionClear(currentOff, renderedOff, pendingOffChange, cycleOff)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        pendingOffActionClear = true;
        pendingOffActionClearClip = clip;
        pendingOffActionClearTime = resolveActionClearTime(clip);
        return true;
    }

    /**
     * A clear is delayed only while idle with nothing queued or cycling for that hand, during a
     * non-equip action clip, and when the hand just emptied while its drawn copy still has an
     * item.
     */
    private boolean shouldDelayActionClear(ItemStack current, ItemStack rendered, boolean pendingChange, boolean cycle) {
        if (!isActionClipActive()) {
            return false;
        }
        if (phase != Phase.IDLE || pendingChange || cycle) {
            return false;
        }
        return current != null && current.isEmpty() && rendered != null && !rendered.isEmpty();
    }

    /**
     * Half the clip length, never negative. For example, a 1.2 second clip clears the drawn item
     * at 0.6 seconds. A null clip gives 0, which finishes at once.
     */
    private float resolveActionClearTime(AnimationClip clip) {
        if (clip == null) {
            return 0f;
        }
        return Math.max(0f, clip.getLength() * 0.5f);
    }

    /**
     * Finishes early if the recorded clip was null, was replaced or stopped. Otherwise it waits
     * until playback reaches the recorded time.
     */
    private boolean shouldFinishPendingActionClear(AnimationClip expectedClip, float clearTime) {
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (expectedClip == null || currentClip != expectedClip) {
            return true;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= clearTime;
    }

    private void clearPendingActionClears() {
        clearPendingMainActionClear();
        clearPendingOffActionClear();
    }

    private void clearPendingMainActionClear() {
        pendingMainActionClear = false;
        pendingMainActionClearClip = null;
        pendingMainActionClearTime = 0f;
    }

    private void clearPendingOffActionClear() {
        pendingOffActionClear = false;
        pendingOffActionClearClip = null;
        pendingOffActionClearTime = 0f;
    }

    /**
     * True when a playing non-equip, non-shot clip is current. hand_out then blends from that pose
     * instead of replacing it.
     */
    private boolean shouldBlendHandOutFromCurrent() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(current) || isBlockingEquipClip(current)) {
            return false;
        }
        return true;
    }

    private boolean shouldPreserveCurrentClipForHandOut() {
        return shouldBlendHandOutFromCurrent();
    }

    /**
     * These four shot clips, matched by name, pause equip transitions rather than being stopped by
     * them.
     */
    private boolean isBlockingEquipClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")
            || PunchyAnimationManager.isClipNamed(clip, "use_crossbow_shot");
    }

    private boolean isBlockingEquipClipActive(ItemStack currentMain) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!isBlockingEquipClip(clip)) {
            return false;
        }
        // Trident throws stop blocking once the main hand holds a different non-empty item than
        // the drawn one. The crossbow shot always blocks while it plays.
        if (PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return !shouldBypassTridentThrowBlock(currentMain);
        }
        return true;
    }

    /**
     * Restarts the current phase's clip only if something else replaced it. An equip clip that is
     * still playing just continues.
     */
    private void resumeEquipClip(LocalPlayer player) {
        if (player == null) {
            return;
        }
        if (phase == Phase.LOWERING && !isClipPlaying(activeHandOutClip)) {
            startLowering(player);
            return;
        }
        if (phase == Phase.RAISING && !isClipPlaying(activeHandInClip)) {
            startRaising(player);
        }
    }

    /**
     * Checked before the swap. The raise is skipped when only the offhand cycles and its queued
     * item is empty.
     */
    private boolean shouldSkipRaiseForOffhandRemovalBefore() {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (!pendingOffChange) {
            return false;
        }
        return pendingOff == null || pendingOff.isEmpty();
    }

    /**
     * Checked after the swap. The raise is skipped when only the offhand cycles and both the drawn
     * and held offhand are empty.
     */
    private boolean shouldSkipRaiseForOffhandRemovalAfter(LocalPlayer player) {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (renderedOff != null && !renderedOff.isEmpty()) {
            return false;
        }
        ItemStack currentOff = player == null ? ItemStack.EMPTY : player.getOffhandItem();
        return currentOff == null || currentOff.isEmpty();
    }

    /**
     * Ends a hand_out that needs no hand_in. If further changes were queued meanwhile, a new
     * hand_out starts for them.
     */
    private void finishLoweringWithoutRaise(LocalPlayer player) {
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        swapTriggered = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandOutClip = null;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
        if (pendingMainChange || pendingOffChange) {
            startLowering(player);
        }
    }

    private void markEquipTransitionTick(LocalPlayer player) {
        if (player == null || player.level() == null) {
            return;
        }
        lastEquipTransitionTick = player.level().getGameTime();
    }

    /**
     * True when the last mark is within maxTicks of now. For example, a mark at 100 with now at
     * 103 and maxTicks 3 gives true. A time earlier than the mark, or no mark, gives false.
     */
    public static boolean wasEquipTransitionRecent(Minecraft client, int maxTicks) {
        if (client == null || client.level == null || maxTicks < 0) {
            return false;
        }
        long mark = lastEquipTransitionTick;
        if (mark < 0L) {
            return false;
        }
        long now = client.level.getGameTime();
        return now >= mark && (now - mark) <= maxTicks;
    }

    private boolean shouldBypassTridentThrowBlock(ItemStack currentMain) {
        if (currentMain == null || currentMain.isEmpty()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return false;
        }
        return hasItemChanged(renderedMain, currentMain);
    }

    public boolean isOffhandRenderSuppressed() {
        return suppressOffhandRender || (offhandAwaitingHandIn && !isHandInActive());
    }

    public boolean isHandInActiveForOffhand() {
        return isHandInActive();
    }

    /**
     * Applies only on the Fabric platform, and only when the offhand is empty.
     */
    private boolean shouldSuppressOffhandHandOut(LocalPlayer player, ItemStack currentOff) {
        if (!isFabricPlatform()) {
            return false;
        }
        return (currentOff == null || currentOff.isEmpty());
    }

    /**
     * Any error while querying the platform counts as not Fabric.
     */
    private static boolean isFabricPlatform() {
        try {
            return Services.PLATFORM != null
                && "fabric".equalsIgnoreCase(Services.PLATFORM.getPlatformName());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The offhand is lowered while suppressed or awaiting a reveal. When it awaits hand_in, it is
     * lowered until a hand_in starts, and kept lowered if that hand_in targets the other arm.
     */
    public boolean shouldLowerOffhand(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (suppressOffhandRender || offhandRevealPending) {
            return true;
        }
        if (!offhandAwaitingHandIn) {
            return false;
        }
        if (!isHandInActive()) {
            return true;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        return activeHandInArm != null && activeHandInArm != offArm;
    }

    /**
     * Suppresses the offhand while a reveal is pending, or while lowering an offhand whose drawn
     * copy is already empty.
     */
    private boolean shouldSuppressOffhandRender(ItemStack currentOff) {
        if (offhandRevealPending) {
            return true;
        }
        if (phase == Phase.LOWERING
            && cycleOff
            && (renderedOff == null || renderedOff.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * A reveal is cleared once a hand_in covering the offhand runs. It is set when an empty drawn
     * offhand is receiving an item. It is dropped when the offhand is empty with nothing queued.
     */
    private void updateOffhandRevealPending(LocalPlayer player, ItemStack currentOff, boolean offChanged) {
        if (isHandInActive() && shouldClearOffhandReveal(player)) {
            offhandRevealPending = false;
            return;
        }
        boolean renderedEmpty = renderedOff == null || renderedOff.isEmpty();
        boolean currentHasItem = currentOff != null && !currentOff.isEmpty();
        if (renderedEmpty && currentHasItem && (offChanged || pendingOffChange)) {
            offhandRevealPending = true;
            return;
        }
        if (!currentHasItem && (pendingOff == null || pendingOff.isEmpty()) && !pendingOffChange) {
            offhandRevealPending = false;
        }
    }

    /**
     * An empty-to-filled edge of the held offhand starts waiting for hand_in. An empty offhand
     * ends the wait, as does a running hand_in that covers the offhand.
     */
    private void updateOffhandAwaitingHandIn(LocalPlayer player, ItemStack currentOff) {
        boolean handInActive = isHandInActive();
        if (handInActive && shouldClearOffhandReveal(player)) {
            offhandAwaitingHandIn = false;
            lastOffhandEmpty = currentOff == null || currentOff.isEmpty();
            return;
        }
        boolean currentEmpty = currentOff == null || currentOff.isEmpty();
        if (lastOffhandEmpty && !currentEmpty) {
            offhandAwaitingHandIn = true;
        } else if (currentEmpty) {
            offhandAwaitingHandIn = false;
        }
        lastOffhandEmpty = currentEmpty;
    }

    private boolean isHandInActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return phase == Phase.RAISING && clip != null && clip == activeHandInClip && PunchyAnimationManager.POSE_HANDLER.isPlaying();
    }

    /**
     * An offhand-cycling transition always covers the offhand. A null target arm counts as not
     * covering it here. Otherwise the target arm must be the offhand's arm.
     */
    private boolean shouldClearOffhandReveal(LocalPlayer player) {
        if (player == null) {
            return true;
        }
        if (cycleOff) {
            return true;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        if (activeHandInArm == null) {
            return false;
        }
        return activeHandInArm == offArm;
    }

    /**
     * With no current clip the swap happens at once. Otherwise any of the three swap effects
     * active at the current time triggers it.
     */
    private boolean shouldSwapNow() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return true;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        return clip.isEffectActive(EFFECT_SWAP_END, time)
            || clip.isEffectActive(EFFECT_SWAP, time)
            || clip.isEffectActive(EFFECT_SWAP_ITEM, time);
    }

    private boolean isClipPlaying(AnimationClip clip) {
        return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * An unknown slot, -1, never counts as a change and leaves the last known slot untouched.
     */
    private boolean updateHotbarSlot(LocalPlayer player) {
        int slot = resolveSelectedSlot(player);
        if (slot < 0) {
            return false;
        }
        boolean changed = slot != lastHotbarSlot;
        lastHotbarSlot = slot;
        return changed;
    }

    private boolean shouldAnimateHotbarChange(ItemStack rendered, ItemStack current) {
        return !rendered.isEmpty() || !current.isEmpty();
    }

    private boolean isRapidHotbarScrollActive() {
        return hotbarRapidWindowTicks > 0 && hotbarChangeStreak >= HOTBAR_RAPID_MIN_STREAK;
    }

    /**
     * Both hands or no hands give null, which means the pose is not limited to one arm.
     */
    private HumanoidArm resolveActiveArm(LocalPlayer player) {
        if (cycleMain && cycleOff) {
            return null;
        }
        if (cycleMain) {
            return resolveArm(player, InteractionHand.MAIN_HAND);
        }
        if (cycleOff) {
            return resolveArm(player, InteractionHand.OFF_HAND);
        }
        return null;
    }

    /**
     * Maps hands to arms using the player's main arm. For a left-handed player, MAIN_HAND gives
     * LEFT and OFF_HAND gives RIGHT.
     */
    private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand) {
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (hand == InteractionHand.MAIN_HAND) {
            return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        }
        return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    private EquipSelection resolveHandOutClip() {
        EquipSelection mainSelection = resolveCustomEquipClip(cycleMain ? renderedMain : ItemStack.EMPTY, InteractionHand.MAIN_HAND, "hand_out");
        EquipSelection offSelection = resolveCustomEquipClip(cycleOff ? renderedOff : ItemStack.EMPTY, InteractionHand.OFF_HAND, "hand_out");
        return chooseEquipSelection(mainSelection, offSelection);
    }

    private EquipSelection resolveHandInClip() {
        EquipSelection mainSelection = resolveCustomEquipClip(cycleMain ? pendingMain : ItemStack.EMPTY, InteractionHand.MAIN_HAND, "hand_in");
        EquipSelection offSelection = resolveCustomEquipClip(cycleOff ? pendingOff : ItemStack.EMPTY, InteractionHand.OFF_HAND, "hand_in");
        return chooseEquipSelection(mainSelection, offSelection);
    }

    /**
     * explicitCustom is true only when a named clip was found without falling back to the type. A
     * missing clip still returns the entry, so its speed and blend settings can apply.
     */
    private EquipSelection resolveCustomEquipClip(ItemStack stack, InteractionHand hand, String type) {
        if (stack == null || type == null) {
            return new EquipSelection(null, null, hand, false);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        Minecraft mc = Minecraft.getInstance();
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, mc, hand);
        if (lookup.clip() == null) {
            return new EquipSelection(null, entry, hand, false);
        }
        boolean explicitCustom = !lookup.usedTypeFallback()
            && lookup.resolvedName() != null
            && !lookup.resolvedName().isBlank();
        return new EquipSelection(lookup.clip(), entry, hand, explicitCustom);
    }

    /**
     * A hand that has a clip beats one without. An explicit custom clip beats a type fallback. On
     * a tie the main hand wins.
     */
    private EquipSelection chooseEquipSelection(EquipSelection mainSelection, EquipSelection offSelection) {
        if (mainSelection.clip == null) {
            return offSelection;
        }
        if (offSelection.clip == null) {
            return mainSelection;
        }
        if (mainSelection.explicitCustom != offSelection.explicitCustom) {
            return mainSelection.explicitCustom ? mainSelection : offSelection;
        }
        return mainSelection;
    }

    /**
     * The 0.01 floor keeps a zero or negative speed from dividing by zero. The largest possible
     * multiplier is 100.
     */
    private float resolveEquipSpeedMultiplier() {
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    private record EquipSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, InteractionHand hand, boolean explicitCustom) {
    }

    /**
     * Never returns null. Empty or null input gives ItemStack.EMPTY, so later checks can call
     * isEmpty safely.
     */
    private ItemStack copyStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stack.copy();
    }

    private boolean wasItemBlacklisted(ItemStack stack) {
        return PunchyConfig.isItemBlacklisted(stack);
    }

    private boolean isHandBlacklisted(LocalPlayer player, InteractionHand hand) {
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    /**
     * A different item always counts as a change. Two crossbows never do. Otherwise a change means
     * any differing or missing component, apart from the ignored ones. For example, the same sword
     * with more damage is unchanged, while a renamed one is changed.
     */
    private boolean hasItemChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        if (!prev.is(now.getItem())) {
            return true;
        }
        // Component differences between two crossbows never count as an equip change.
        if (prev.getItem() instanceof CrossbowItem && now.getItem() instanceof CrossbowItem) {
            return false;
        }
        for (TypedDataComponent<?> dataComponent : now.getComponents()) {
            if (shouldIgnoreComponentForEquipDiff(dataComponent.type())) {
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
            if (shouldIgnoreComponentForEquipDiff(dataComponent.type())) {
                continue;
            }
            if (!now.getComponents().has(dataComponent.type())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Damage and any component registered outside the minecraft namespace are ignored. A type with
     * no registry key is compared normally.
     */
    private boolean shouldIgnoreComponentForEquipDiff(DataComponentType<?> type) {
        if (type == null) {
            return false;
        }
        if (type == DataComponents.DAMAGE) {
            return true;
        }
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        return id != null && !"minecraft".equals(id.getNamespace());
    }

    /**
     * The main hand is checked first. Only the latch of the hand that triggers is consumed, so an
     * offhand latch survives a main-hand skip.
     */
    private boolean shouldSkipHandEquipOnSwap(
        ItemStack currentMain,
        ItemStack currentOff,
        boolean mainChanged,
        boolean offChanged
    ) {
        if (!mainChanged && !offChanged) {
            return false;
        }
        if (mainChanged && (hasSkipHandEquipFlag(renderedMain, currentMain) || skipNextEquipMain)) {
            skipNextEquipMain = false;
            return true;
        }
        if (offChanged && (hasSkipHandEquipFlag(renderedOff, currentOff) || skipNextEquipOff)) {
            skipNextEquipOff = false;
            return true;
        }
        return false;
    }

    /**
     * Latches are only set while a non-equip clip plays. A flag seen on the held stack is kept
     * even after that stack no longer carries it.
     */
    private void updateSkipEquipLatches(ItemStack currentMain, ItemStack currentOff) {
        if (!isSkipHandEquipWindowActive()) {
            return;
        }
        if (hasSkipHandEquipFlagForStack(currentMain)) {
            skipNextEquipMain = true;
        }
        if (hasSkipHandEquipFlagForStack(currentOff)) {
            skipNextEquipOff = true;
        }
    }

    private boolean hasSkipHandEquipFlag(ItemStack previous, ItemStack current) {
        return hasSkipHandEquipFlagForStack(previous) || hasSkipHandEquipFlagForStack(current);
    }

    /**
     * Looks up the stack's custom entries for the three use types. It is true when any entry both
     * asks to skip hand equip and matches the clip now playing.
     */
    private boolean hasSkipHandEquipFlagForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (activeClip == null) {
            return false;
        }
        String[] types = new String[] {
            "useDrink",
            "useEat",
            "useItem"
        };
        for (String type : types) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
            if (CustomAnimationResolver.shouldSkipHandEquip(entry)
                && isEntryActiveForCurrentUseClip(entry, type, activeClip)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSkipHandEquipWindowActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        return true;
    }

    /**
     * A named custom clip must match exactly. Otherwise the type is normalized to lower case
     * without underscores, so "use_Drink" becomes "usedrink", and mapped to the built-in clip
     * names for that use.
     */
    private boolean isEntryActiveForCurrentUseClip(PunchyTuningConfig.CustomAnimationEntry entry, String type, AnimationClip activeClip) {
        if (activeClip == null || type == null) {
            return false;
        }
        String customName = CustomAnimationResolver.resolveSingleName(entry);
        if (customName != null && !customName.isBlank()) {
            return PunchyAnimationManager.isClipNamed(activeClip, customName);
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if ("usedrink".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_drink");
        }
        if ("useeat".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_eat");
        }
        if ("useitem".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "interact")
                || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_foward")
                || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_digging");
        }
        return false;
    }

    /**
     * Tries a cached public getter first, then a cached declared int field. Each lookup that fails
     * is retried on every call, and any reflection error yields -1.
     */
    private int resolveSelectedSlot(LocalPlayer player) {
        if (player == null) {
            return -1;
        }
        var inventory = player.getInventory();
        if (inventory == null) {
            return -1;
        }
        try {
            java.lang.reflect.Method method = selectedSlotMethod;
            if (method == null) {
                method = tryResolveSelectedSlotMethod(inventory);
                selectedSlotMethod = method;
            }
            if (method != null) {
                Object value = method.invoke(inventory);
                if (value instanceof Integer i) {
                    return i;
                }
            }
        } catch (Exception ignored) {
        }
        try {
            java.lang.reflect.Field field = selectedSlotField;
            if (field == null) {
                field = tryResolveSelectedSlotField(inventory);
                selectedSlotField = field;
            }
            if (field == null) {
                return -1;
            }
            return field.getInt(inventory);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Takes the first public no-argument method, in candidate order, that returns a primitive int.
     */
    private java.lang.reflect.Method tryResolveSelectedSlotMethod(Object inventory) {
        String[] candidates = new String[] {
            "getSelectedSlot",
            "getSelectedHotbarSlot",
            "getSelectedSlotIndex"
        };
        for (String name : candidates) {
            try {
                java.lang.reflect.Method method = inventory.getClass().getMethod(name);
                if (method.getReturnType() != int.class) {
                    continue;
                }
                return method;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Searches only fields declared on the inventory's own runtime class. Access is forced so the
     * field can be read even when it is not public.
     */
    private java.lang.reflect.Field tryResolveSelectedSlotField(Object inventory) {
        String[] candidates = new String[] {
            "selected",
            "selectedSlot"
        };
        for (String name : candidates) {
            try {
                java.lang.reflect.Field field = inventory.getClass().getDeclaredField(name);
                if (field.getType() != int.class) {
                    continue;
                }
                field.setAccessible(true);
                return field;
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
