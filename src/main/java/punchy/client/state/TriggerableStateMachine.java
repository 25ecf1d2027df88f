/*
 * Plays "triggerable" clips once, either on a manual trigger or on a fresh press of a key bound in
 * the held items' config entries. Each tick, a pending trigger from TriggerableActionTracker wins;
 * otherwise pollKeyTrigger looks for a key that went from up to down. The trigger's hand and key
 * code then select a config entry and clip, trying the main hand and then the off hand when no
 * hand is given, and playClip starts it on the pose handler. Key states persist between ticks in a
 * static map, which is what makes press detection work.
 */
package punchy.client.state;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Plays "Triggerable" item animations on manual triggers or configured key presses.
 */
public class TriggerableStateMachine {
    /**
     * Down state of each bound key code seen on the last poll; static, so it is shared by all
     * instances and pruned to keys bound on the held items.
     */
    private static final Map<Integer, Boolean> LAST_KEY_STATE = new HashMap<>();

    /**
     * Key code -1 marks the trigger as manual, which makes resolveEntryForKey prefer entries with
     * no key binding.
     */
    public static void trigger(InteractionHand hand) {
        TriggerableActionTracker.record(hand, -1);
    }

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // Returning before the tracker is consumed keeps a manual trigger pending until the equip
        // ends; key states are not polled either, so a key pressed during the equip and still held
        // afterwards fires on the first tick after it.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        TriggerableActionTracker.Trigger trigger = TriggerableActionTracker.consumeTrigger();
        if (trigger == null) {
            trigger = pollKeyTrigger(client);
        }
        if (trigger == null) {
            return;
        }

        // Called before any clip is resolved, so it runs even when no clip is found below.
        ItemAnimationManager.forceTypeOnce(trigger.hand(), "triggerable");
        ClipSelection selection;
        // Only manual triggers can carry a null hand; key triggers always come with the hand whose
        // entry bound the key.
        if (trigger.hand() != null) {
            ItemStack stack = client.player.getItemInHand(trigger.hand());
            selection = resolveFromStack(client, stack, trigger.hand(), "triggerable", trigger.keyCode());
        } else {
            selection = resolveCustomClip(client, "triggerable", trigger.keyCode());
        }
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

        // The entry can be null here and is passed on as it is.
        CustomAnimationResolver.applyLoopSpeed(selection.entry);

        // A null arm plays on both arms; it is used when the trigger has no hand or the clip has
        // the dual_handed effect at time 0.
        HumanoidArm arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
        if (clip.isEffectActive("dual_handed", 0f)) {
            arm = null;
        }
        // The source hand falls back to the main hand when the trigger named none.
        PunchyAnimationManager.setSourceHand(client, selection.hand == null ? InteractionHand.MAIN_HAND : selection.hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
    }

    /**
     * The off hand is tried only when the main hand gives no clip.
     */
    private ClipSelection resolveCustomClip(Minecraft client, String type, int keyCode) {
        if (client == null || client.player == null) {
            return new ClipSelection(null, null, null);
        }

        ItemStack main = client.player.getMainHandItem();
        ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type, keyCode);
        if (selection.clip != null) {
            return selection;
        }

        ItemStack off = client.player.getOffhandItem();
        return resolveFromStack(client, off, InteractionHand.OFF_HAND, type, keyCode);
    }

    private ClipSelection resolveFromStack(Minecraft client, ItemStack stack, InteractionHand hand, String type,
            int keyCode) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }

        if (PunchyConfig.isItemBlacklisted(stack)) {
            return new ClipSelection(null, null, null);
        }

        List<PunchyTuningConfig.CustomAnimationEntry> entries = CustomAnimationResolver.findEntries(stack, type);
        // The entry can be null, when no entry matches the key or there are none, and is still
        // passed to the lookup.
        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntryForKey(entries, keyCode);
        CustomAnimationResolver.ClipLookup lookup =
            CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }

        return new ClipSelection(lookup.clip(), hand, entry);
    }

    private PunchyTuningConfig.CustomAnimationEntry resolveEntryForKey(
        List<PunchyTuningConfig.CustomAnimationEntry> entries,
        int keyCode
    ) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // A key trigger takes the first entry whose binding matches, or none at all. Example:
        // entries with no key and with G, and the G key code, give the second entry.
        if (keyCode >= 0) {
            for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
                if (entry == null || !TriggerableKeyResolver.matches(entry.key, keyCode)) {
                    continue;
                }
                return entry;
            }
            return null;
        }
        // Manual trigger: prefer an entry without a key binding
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry != null && (entry.key == null || entry.key.isBlank())) {
                return entry;
            }
        }
        return entries.get(0);
    }

    private TriggerableActionTracker.Trigger pollKeyTrigger(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        // With a screen open, no key fires and the stored states are left as they were.
        if (client.screen != null) {
            return null;
        }
        Window window = client.getWindow();
        if (window == null) {
            return null;
        }

        List<PunchyTuningConfig.CustomAnimationEntry> mainEntries =
            CustomAnimationResolver.findEntries(client.player.getMainHandItem(), "triggerable");
        List<PunchyTuningConfig.CustomAnimationEntry> offEntries =
            CustomAnimationResolver.findEntries(client.player.getOffhandItem(), "triggerable");
        // Clearing the map when nothing held binds a key means that newly held items start with
        // every key seen as released.
        if (mainEntries.isEmpty() && offEntries.isEmpty()) {
            LAST_KEY_STATE.clear();
            return null;
        }

        List<KeyCandidate> candidates = new ArrayList<>();
        addCandidates(candidates, mainEntries, InteractionHand.MAIN_HAND);
        addCandidates(candidates, offEntries, InteractionHand.OFF_HAND);
        if (candidates.isEmpty()) {
            LAST_KEY_STATE.clear();
            return null;
        }

        // Fire on the first key that went from released to pressed since the last tick
        Set<Integer> activeCodes = new HashSet<>();
        KeyCandidate fired = null;
        for (KeyCandidate candidate : candidates) {
            int code = candidate.keyCode;
            activeCodes.add(code);
            boolean down = InputConstants.isKeyDown(window, code);
            boolean wasDown = LAST_KEY_STATE.getOrDefault(code, false);
            if (down && !wasDown && fired == null) {
                fired = candidate;
            }
            LAST_KEY_STATE.put(code, down);
        }
        // Codes no longer bound on a held item are dropped from the map.
        LAST_KEY_STATE.keySet().removeIf(code -> !activeCodes.contains(code));

        if (fired == null) {
            return null;
        }
        return new TriggerableActionTracker.Trigger(fired.hand, fired.keyCode);
    }

    private void addCandidates(List<KeyCandidate> out,
                               List<PunchyTuningConfig.CustomAnimationEntry> entries,
                               InteractionHand hand) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // Entries whose key does not resolve to a code of 0 or more cannot be fired by a key
            // press and are skipped.
            int keyCode = TriggerableKeyResolver.resolveKeyCode(entry.key);
            if (keyCode < 0) {
                continue;
            }
            out.add(new KeyCandidate(hand, keyCode));
        }
    }

    /**
     * The clip together with the hand and config entry that produced it; when the clip is null,
     * the hand and entry are null too.
     */
    private record ClipSelection(AnimationClip clip, InteractionHand hand,
                                 PunchyTuningConfig.CustomAnimationEntry entry) {}

    private record KeyCandidate(InteractionHand hand, int keyCode) {}
}
