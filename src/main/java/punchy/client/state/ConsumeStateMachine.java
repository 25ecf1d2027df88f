/*
 * Drives first-person eat and drink animations once per client tick, choosing either a single clip
 * or a three-phase start/loop/end set for the stack being used. tick first lets a finishing
 * animation play out, then starts or advances the consume animation while the use key is held on
 * an EAT or DRINK item, and otherwise hands off to a finishing phase or stops. Results go to the
 * shared pose handler in PunchyAnimationManager. Static flags are published for other code:
 * whether equipping is blocked, whether use input is suppressed after a consume, and a copy of the
 * consumed stack tied to the arm that should render it.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class ConsumeStateMachine {
    /**
     * Static and volatile, so every instance shares one value and readers on other threads see the
     * latest write; true while consuming or while the finishing animation still runs.
     */
    private static volatile boolean equipBlockedByConsumeAnimation = false;
    /**
     * Set whenever a consume runs or finishes, and cleared only at the top of tick once the use
     * key is up, so holding the key after eating keeps use suppressed.
     */
    private static volatile boolean suppressUseAfterConsume = false;
    /**
     * Arm paired with forcedRenderStack; getForcedRenderStack only returns the stack when asked
     * about this exact arm.
     */
    private static volatile HumanoidArm forcedRenderArm = null;
    private static volatile ItemStack forcedRenderStack = ItemStack.EMPTY;

    /**
     * Whether the previous tick was consuming, used to detect the tick on which consuming stops.
     */
    private boolean wasConsuming = false;
    /**
     * True after consuming stops while the last clip is still playing or blending out; during
     * this, tick returns early with equip blocked.
     */
    private boolean finishingConsume = false;
    /**
     * Set when the item use completed on its own, so the forced render stack is dropped on the
     * clip's final frame; swappedOnLastFrame makes that happen once.
     */
    private boolean swapOnLastFramePending = false;
    private boolean swappedOnLastFrame = false;
    /**
     * Clip this machine last started, compared by identity with the pose handler's current clip to
     * tell whether another animation has taken over.
     */
    private AnimationClip activeClip = null;
    private InteractionHand activeHand = null;
    /**
     * Read from the config entry; when true the next stop uses a zero blend-out duration.
     */
    private boolean skipBlendOut = false;

    private enum ConsumeV2Phase {
        NONE,
        START,
        LOOP,
        END
    }

    private ConsumeV2Phase consumeV2Phase = ConsumeV2Phase.NONE;
    /**
     * Phase clips and entry are fixed when a start/loop/end sequence (re)starts;
     * lastConsumeV2Stack is a copy of the used stack so the next tick can detect a swap.
     */
    private AnimationClip consumeV2StartClip;
    private AnimationClip consumeV2LoopClip;
    private AnimationClip consumeV2EndClip;
    private PunchyTuningConfig.CustomAnimationEntry consumeV2Entry;
    private ItemStack lastConsumeV2Stack = ItemStack.EMPTY;

    /**
     * Must be called once per tick: the early returns rely on state carried over from the previous
     * call.
     */
    public void tick(Minecraft client) {
        // Without a player there is nothing to animate, so the shared flags are dropped; instance
        // state is left as is.
        if (client == null || client.player == null) {
            equipBlockedByConsumeAnimation = false;
            clearForcedRenderStack();
            return;
        }

        boolean useDown = client.options != null && client.options.keyUse.isDown();
        if (!useDown) {
            suppressUseAfterConsume = false;
        }

        boolean usingItem = client.player.isUsingItem();
        ItemStack usingStack = client.player.getUseItem();
        // All three are required: releasing the key or the game ending the use both count as no
        // longer consuming.
        boolean consuming = usingItem && useDown && isConsumeStack(usingStack);

        if (finishingConsume) {
            // A new consume began while the old one was still finishing: cut the old clip now.
            // With activeClip null, stillFinishing below is false, so the reset further down runs
            // and the consume branch starts a fresh clip on this same tick.
            if (consuming) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                activeClip = null;
                skipBlendOut = false;
                resetConsumeV2();
                PunchyAnimationManager.clearSourceHand();
            }

            // The hand no longer holds an item matching the stored copy (for example, the player
            // switched slots), so the finishing animation is cut and equipping is unblocked at
            // once.
            if (shouldReleaseFinishingForEquip(client)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                finishingConsume = false;
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                activeClip = null;
                skipBlendOut = false;
                resetConsumeV2();
                PunchyAnimationManager.clearSourceHand();
                clearForcedRenderStack();
                equipBlockedByConsumeAnimation = false;
            }

            UseActionTracker.clear();
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            // Finishing lasts only while the handler still shows our clip, either playing or
            // blending out; a different clip or a full stop ends it.
            boolean stillFinishing = current != null
                    && activeClip != null
                    && current == activeClip
                    && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
            if (stillFinishing) {
                if (swapOnLastFramePending && !swappedOnLastFrame) {
                    float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
                    float length = activeClip.getLength();
                    // Tolerance of 0.0001: with length 0.5, a time of 0.4999 counts as the end. A
                    // clip with zero or negative length counts as ended at once.
                    boolean atEnd = length <= 0.0f || time >= (length - 0.0001f);
                    if (atEnd) {
                        // On the last frame, stop forcing the consumed copy and ask for a rendered
                        // sync, so the hand shows what it really holds after the animation.
                        clearForcedRenderStack();
                        HandEquipStateMachine.requestRenderedSync();
                        swappedOnLastFrame = true;
                    }
                }
                equipBlockedByConsumeAnimation = true;
                return;
            }
            // Finishing is over: clear everything, but keep use suppressed until the key is
            // released.
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeClip = null;
            activeHand = null;
            skipBlendOut = false;
            resetConsumeV2();
            PunchyAnimationManager.clearSourceHand();
            clearForcedRenderStack();
            suppressUseAfterConsume = true;
        }

        // Consuming takes priority over an equip in progress; if the equip cannot be aborted, this
        // whole tick is skipped and state stays unchanged.
        if (consuming && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (consuming) {
            UseActionTracker.clear();
            suppressUseAfterConsume = true;
            equipBlockedByConsumeAnimation = true;
            InteractionHand hand = client.player.getUsedItemHand();
            if (hand == null) {
                hand = InteractionHand.MAIN_HAND;
            }
            // For a blacklisted hand, stop the pose only if this machine started it, then clear
            // state. suppressUseAfterConsume stays true from the line above.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasConsuming) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                    PunchyAnimationManager.clearSourceHand();
                }
                wasConsuming = false;
                finishingConsume = false;
                activeClip = null;
                activeHand = null;
                equipBlockedByConsumeAnimation = false;
                resetConsumeV2();
                clearForcedRenderStack();
                return;
            }
            ConsumeSelection selection = resolveConsumeClip(usingStack);
            // The resolver only returns a phased selection when all three clips exist, so a phased
            // result here always has start, loop and end.
            if (selection.isV2()) {
                tickConsumeV2(client, hand, usingStack, selection);
            } else {
                AnimationClip clip = selection.clip;
                // Replay the single clip when consuming just began, when the resolved clip
                // changed, or whenever the handler reports it is no longer playing.
                if (clip != null && (!wasConsuming || activeClip != clip || !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
                    playConsume(client, hand, usingStack, clip, selection.entry);
                }
                // Switching from a phased set to a single clip drops the phased state so it cannot
                // resume later.
                if (consumeV2Phase != ConsumeV2Phase.NONE) {
                    resetConsumeV2();
                }
            }
            wasConsuming = true;
            finishingConsume = false;
            swapOnLastFramePending = false;
            swappedOnLastFrame = false;
            activeHand = hand;
        } else {
            if (wasConsuming) {
                // Completed means the game ended the use while the key is still held. Released key
                // with use ended gives false, treated as a cancel.
                boolean consumeCompleted = !usingItem && useDown;
                // The phased end clip plays on completion and on cancel alike; the last-frame swap
                // is only armed on completion.
                if (consumeV2Phase != ConsumeV2Phase.NONE && consumeV2EndClip != null) {
                    transitionToConsumeV2End(activeHand);
                    finishingConsume = true;
                    swapOnLastFramePending = consumeCompleted;
                    swappedOnLastFrame = false;
                    equipBlockedByConsumeAnimation = true;
                    suppressUseAfterConsume = true;
                } else if (consumeCompleted) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    if (skipBlendOut) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                    }
                    PunchyAnimationManager.POSE_HANDLER.releaseHold();
                    PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                    finishingConsume = true;
                    swapOnLastFramePending = true;
                    swappedOnLastFrame = false;
                    equipBlockedByConsumeAnimation = true;
                    suppressUseAfterConsume = true;
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    if (skipBlendOut) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                    }
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                    finishingConsume = false;
                    swapOnLastFramePending = false;
                    swappedOnLastFrame = false;
                    equipBlockedByConsumeAnimation = false;
                    resetConsumeV2();
                    clearForcedRenderStack();
                }
            }
            wasConsuming = false;
            // Covers both the cancel path and a tick that was not consuming before.
            if (!finishingConsume) {
                swapOnLastFramePending = false;
                swappedOnLastFrame = false;
                equipBlockedByConsumeAnimation = false;
                resetConsumeV2();
                clearForcedRenderStack();
            }
        }
    }

    public static boolean isEquipBlockedByConsumeAnimation() {
        return equipBlockedByConsumeAnimation;
    }

    public static boolean isUseSuppressedAfterConsume() {
        return suppressUseAfterConsume;
    }

    /**
     * Returns the consume-render stack only for the specific arm currently being animated.
     */
    public static ItemStack getForcedRenderStack(HumanoidArm arm) {
        if (arm == null) {
            return ItemStack.EMPTY;
        }
        if (forcedRenderArm == arm && forcedRenderStack != null && !forcedRenderStack.isEmpty()) {
            return forcedRenderStack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Maps the forced stack's use animation to the config type names that resolveConsumeClip also
     * looks up; null for a null or other arm, no stored stack, or any other animation.
     */
    public static String getForcedConsumeTypeForArm(HumanoidArm arm) {
        if (arm == null) {
            return null;
        }
        if (forcedRenderArm != arm || forcedRenderStack == null || forcedRenderStack.isEmpty()) {
            return null;
        }
        ItemUseAnimation useAnim = forcedRenderStack.getUseAnimation();
        if (useAnim == ItemUseAnimation.DRINK) {
            return "useDrink";
        }
        if (useAnim == ItemUseAnimation.EAT) {
            return "useEat";
        }
        return null;
    }

    /**
     * An empty source leaves any earlier stored stack in place. A copy is stored, so later changes
     * to the stack in hand do not alter what is rendered.
     */
    private void updateForcedRenderStack(InteractionHand hand, ItemStack sourceStack) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || hand == null) {
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        if (sourceStack == null || sourceStack.isEmpty()) {
            return;
        }
        forcedRenderArm = arm;
        forcedRenderStack = sourceStack.copy();
    }

    private static void clearForcedRenderStack() {
        forcedRenderArm = null;
        forcedRenderStack = ItemStack.EMPTY;
    }

    /**
     * Order matters: source hand, render stack and arm are set before play so the first frame
     * already poses the right arm. With no config entry, blend-in is skipped, and the clip's own
     * hold-on-last-frame setting is passed through.
     */
    private void playConsume(Minecraft client, InteractionHand hand, ItemStack sourceStack, AnimationClip clip,
                               PunchyTuningConfig.CustomAnimationEntry entry) {
        PunchyAnimationManager.setSourceHand(client, hand);
        updateForcedRenderStack(hand, sourceStack);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = entry == null || CustomAnimationResolver.shouldSkipBlendIn(entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, clip.isHoldOnLastFrame());
        activeClip = clip;
        skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
    }

    /**
     * Restarts the sequence when no phase is active, when the entry object changed, or when the
     * used stack differs in item or components. Otherwise it advances START to LOOP once the start
     * clip stops, keeps LOOP looping or replays it if it stopped, and clears the phases once the
     * END clip is no longer current.
     */
    private void tickConsumeV2(Minecraft client, InteractionHand hand, ItemStack stack, ConsumeSelection selection) {
        if (!selection.isV2Valid()) {
            resetConsumeV2();
            return;
        }

        boolean needsRestart = consumeV2Phase == ConsumeV2Phase.NONE
                || consumeV2Entry != selection.entry
                || hasConsumeStackChanged(lastConsumeV2Stack, stack);

        if (needsRestart) {
            consumeV2Entry = selection.entry;
            consumeV2StartClip = selection.start;
            consumeV2LoopClip = selection.loop;
            consumeV2EndClip = selection.end;
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
            startConsumeV2(client, hand, stack, consumeV2StartClip, selection.entry);
            lastConsumeV2Stack = copyStack(stack);
            return;
        }

        skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
        // Holds no state, so a fresh instance each tick behaves the same as a shared one.
        PoseHandlerWrapper handler = new PoseHandlerWrapper();

        switch (consumeV2Phase) {
            case START -> {
                if (!handler.isPlaying(consumeV2StartClip)) {
                    transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry);
                }
            }
            case LOOP -> {
                if (!handler.isPlaying(consumeV2LoopClip)) {
                    transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                }
            }
            case END -> {
                if (!handler.isPlaying(consumeV2EndClip) && !handler.isCurrentOrBlending(consumeV2EndClip)) {
                    resetConsumeV2();
                }
            }
            default -> {
            }
        }

        // Stored every tick so the next comparison is against the stack seen on the previous tick,
        // not the one at start.
        lastConsumeV2Stack = copyStack(stack);
    }

    /**
     * The start clip plays once without looping or holding. If the start clip is missing, the
     * phase stays unchanged and no clip is started.
     */
    private void startConsumeV2(Minecraft client, InteractionHand hand, ItemStack sourceStack, AnimationClip startClip,
                                  PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || startClip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        updateForcedRenderStack(hand, sourceStack);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(startClip);
        boolean skipBlendIn = entry == null || CustomAnimationResolver.shouldSkipBlendIn(entry);
        PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn, false);
        activeClip = startClip;
        consumeV2Phase = ConsumeV2Phase.START;
    }

    /**
     * Source hand and render stack keep the values set at start. If a clip is still playing, the
     * loop blends in from the current pose over 0.06 with smooth easing; otherwise it plays
     * plainly, using the entry's blend-in rule.
     */
    private void transitionToConsumeV2Loop(Minecraft client, InteractionHand hand, AnimationClip loopClip,
                                             PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || loopClip == null) {
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);

        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06f);
            PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(loopClip, speedMultiplier, false);
        } else {
            boolean skipBlendIn = entry == null || CustomAnimationResolver.shouldSkipBlendIn(entry);
            PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, skipBlendIn, false);
        }
        activeClip = loopClip;
        consumeV2Phase = ConsumeV2Phase.LOOP;
    }

    /**
     * The end clip replaces the current pose with no blend-in. A null hand falls back to the main
     * hand, the same as in tick.
     */
    private void transitionToConsumeV2End(InteractionHand hand) {
        if (consumeV2EndClip == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            PunchyAnimationManager.setSourceHand(client, hand == null ? InteractionHand.MAIN_HAND : hand);
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand == null ? InteractionHand.MAIN_HAND : hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(consumeV2EndClip);
        PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
        PunchyAnimationManager.POSE_HANDLER.play(consumeV2EndClip, speedMultiplier, true, false);
        activeClip = consumeV2EndClip;
        consumeV2Phase = ConsumeV2Phase.END;
    }

    /**
     * Null is treated as empty. Count is not compared, so eating one item from a stack of 16 down
     * to 15 does not restart the sequence; swapping to another item does.
     */
    private boolean hasConsumeStackChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        return !ItemStack.isSameItemSameComponents(prev, now);
    }

    private ItemStack copyStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stack.copy();
    }

    /**
     * Only the phased fields are cleared; activeClip and skipBlendOut are left for the caller to
     * manage.
     */
    private void resetConsumeV2() {
        consumeV2Phase = ConsumeV2Phase.NONE;
        consumeV2StartClip = null;
        consumeV2LoopClip = null;
        consumeV2EndClip = null;
        consumeV2Entry = null;
        lastConsumeV2Stack = ItemStack.EMPTY;
    }

    /**
     * Only EAT and DRINK count, so other use animations never enter the consume path.
     */
    public static boolean isConsumeStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ItemUseAnimation useAnim = stack.getUseAnimation();
        return useAnim == ItemUseAnimation.EAT || useAnim == ItemUseAnimation.DRINK;
    }

    /**
     * Resolution order: first a phased entry under the listed type names (the first name with an
     * entry wins), used only if all three of its clips resolve; then a single-clip entry under the
     * camel-case or underscore name; then the handed default clip for eat or drink; otherwise an
     * empty selection.
     */
    private ConsumeSelection resolveConsumeClip(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ConsumeSelection.single(null, null);
        }
        ItemUseAnimation useAnim = stack.getUseAnimation();
        Minecraft client = Minecraft.getInstance();
        // Uses the player's current used hand so handed clips match the arm doing the consuming,
        // falling back to the main hand.
        InteractionHand hand = (client != null && client.player != null)
                ? client.player.getUsedItemHand()
                : InteractionHand.MAIN_HAND;
        if (hand == null) {
            hand = InteractionHand.MAIN_HAND;
        }

        PunchyTuningConfig.CustomAnimationEntry v2Entry = null;
        if (useAnim == ItemUseAnimation.EAT) {
            v2Entry = CustomAnimationResolver.findEntry(stack, "eating");
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "eating_v2");
            }
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "useitem_v2");
            }
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "useeat_v2");
            }
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "use_eat_v2");
            }
        } else if (useAnim == ItemUseAnimation.DRINK) {
            v2Entry = CustomAnimationResolver.findEntry(stack, "drinking");
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "drinking_v2");
            }
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "useitem_v2");
            }
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "usedrink_v2");
            }
            if (v2Entry == null) {
                v2Entry = CustomAnimationResolver.findEntry(stack, "use_drink_v2");
            }
        }

        if (v2Entry != null) {
            ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2Entry);
            if (v2Selection.isV2Valid()) {
                return v2Selection;
            }
        }

        PunchyTuningConfig.CustomAnimationEntry entry = null;
        if (useAnim == ItemUseAnimation.EAT) {
            entry = CustomAnimationResolver.findEntry(stack, "useEat");
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_eat");
            }
        } else if (useAnim == ItemUseAnimation.DRINK) {
            entry = CustomAnimationResolver.findEntry(stack, "useDrink");
            if (entry == null) {
                entry = CustomAnimationResolver.findEntry(stack, "use_drink");
            }
        }
        if (entry != null) {
            // This branch only runs for EAT or DRINK, so the two-way choice covers every case.
            String targetType = useAnim == ItemUseAnimation.EAT ? "useEat" : "useDrink";
            CustomAnimationResolver.ClipLookup lookup =
                    CustomAnimationResolver.resolveNamedOrTypeFallback(stack, targetType, entry, client, hand);
            if (lookup.clip() != null) {
                return ConsumeSelection.single(lookup.clip(), entry);
            }
        }

        if (useAnim == ItemUseAnimation.EAT) {
            return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_eat", client, hand), null);
        }
        if (useAnim == ItemUseAnimation.DRINK) {
            return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_drink", client, hand), null);
        }

        return ConsumeSelection.single(null, null);
    }

    /**
     * False during the finishing phase, since wasConsuming is already false by then.
     */
    public boolean isActive() {
        return wasConsuming && activeClip != null;
    }

    /**
     * Compares the stored copy with what the active hand now holds, by item and components. An
     * empty stored copy, for example after the last-frame swap, never triggers a release.
     */
    private boolean shouldReleaseFinishingForEquip(Minecraft client) {
        if (!finishingConsume || client == null || client.player == null || activeHand == null) {
            return false;
        }
        ItemStack reference = forcedRenderStack == null ? ItemStack.EMPTY : forcedRenderStack;
        if (reference.isEmpty()) {
            return false;
        }
        ItemStack current = client.player.getItemInHand(activeHand);
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        return !ItemStack.isSameItemSameComponents(reference, now);
    }

    /**
     * A single selection has null phase clips, so isV2 is false; a phased selection also puts the
     * start clip in clip.
     */
    private record ConsumeSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry,
                                    AnimationClip start, AnimationClip loop, AnimationClip end) {
        private static ConsumeSelection single(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
            return new ConsumeSelection(clip, entry, null, null, null);
        }

        private static ConsumeSelection v2(AnimationClip start, AnimationClip loop, AnimationClip end,
                                             PunchyTuningConfig.CustomAnimationEntry entry) {
            return new ConsumeSelection(start, entry, start, loop, end);
        }

        /**
         * True if any phase clip is set; isV2Valid needs all three.
         */
        private boolean isV2() {
            return start != null || loop != null || end != null;
        }

        private boolean isV2Valid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * isPlaying needs the clip to be current and playing; isCurrentOrBlending only checks
     * identity, so it stays true while the handler still holds the clip but is not playing it.
     */
    private static final class PoseHandlerWrapper {
        private boolean isPlaying(AnimationClip clip) {
            return clip != null
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }
    }

    /**
     * All three names are resolved with the same preferred option from the config. Any name that
     * yields no clip leaves that phase null, making the selection invalid.
     */
    private ConsumeSelection resolveConsumeV2Selection(Minecraft client, InteractionHand hand, ItemStack stack,
                                                        PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) {
            return ConsumeSelection.single(null, null);
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, hand, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, hand, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, hand, preferredOption);
        return ConsumeSelection.v2(start, loop, end, entry);
    }

    /**
     * A null or blank name gives null without asking the manager.
     */
    private AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOption) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOption);
    }
}
