/*
 * Turns each queued attack swing into a first-person pose clip. The clip comes from the first
 * source that yields one: a critical-hit clip, a Better Combat combo, a configured combo, or the
 * default handed "attack" clip, which may be swapped for a mace or trident clip. tick peeks the
 * hand queued in AttackActionTracker, drops the swing for blacklisted hands, and waits on or
 * aborts an equip in progress before consuming the hand. Pickaxes, hoes and shovels swung at
 * anything but an entity play a short mining clip instead, which updateToolMiningFallback cuts off
 * on a later tick. lastTriggerTick and the combo fields carry timing between calls, so rapid
 * swings skip blend-in and combos advance.
 */
package punchy.client.state;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class AttackStateMachine {

    /**
     * Game ticks after the previous trigger during which a new clip plays with blend-in skipped
     * (see shouldSkipBlendIn).
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;
    /**
     * Window passed to HandEquipStateMachine.wasEquipTransitionRecent, so an attack soon after an
     * equip transition also skips blend-in.
     */
    private static final int RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS = 8;
    /**
     * A gap longer than this between two combo picks restarts the combo at its first variant.
     */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * The mining fallback clip is stopped once this many ticks have passed since it was triggered.
     */
    private static final long TOOL_MINING_FALLBACK_MAX_TICKS = 4L;

    /**
     * Game tick of the last clip started here, or -1 before any; shouldSkipBlendIn ignores values
     * not above zero.
     */
    private long lastTriggerTick = -1;
    /**
     * Combo state shared by both combo resolvers: a Better Combat list and a custom list advance
     * one counter, and a change in list size resets it.
     */
    private long lastComboTick = -1;
    private int comboIndex = 0;
    private int lastComboSize = 0;
    private boolean wasAttackKeyDown = false;
    private HumanoidArm lastAttackArm = null;

    /**
     * Mining fallback state, set together by playToolMiningFallback and reset together by
     * clearToolMiningFallbackState; the clip name lets the updater notice when another clip has
     * replaced the fallback.
     */
    private boolean toolMiningFallbackActive = false;
    private boolean toolMiningFallbackStopImmediate = false;
    private boolean toolMiningFallbackSkipBlendOut = false;
    private long toolMiningFallbackExpireTick = -1L;
    private String toolMiningFallbackClipName = null;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;
        // Runs before the swing check, so a fallback clip can still be stopped on ticks with no
        // new swing.
        updateToolMiningFallback(client);
        boolean abortedEquipForAttack = false;

        // Only peeked here, so when the equip cannot be aborted the swing stays queued and is
        // retried next tick.
        InteractionHand swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) return;

        // A blacklisted hand consumes the swing without playing anything.
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            AttackActionTracker.consumeHand();
            return;
        }

        // Interrupt a running equip animation, or wait if it can't be aborted
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
            abortedEquipForAttack = true;
        }

        // The hand is consumed only once the blacklist and equip checks have passed.
        swingHand = AttackActionTracker.consumeHand();
        if (swingHand == null) return;
        playAttack(client, swingHand, abortedEquipForAttack);
    }

    /**
     * Resolves and plays the clip for one consumed swing; abortedEquipForAttack forces blend-in
     * off because the equip pose was just cut.
     */
    private void playAttack(Minecraft client, InteractionHand hand, boolean abortedEquipForAttack) {
        ItemStack stack = resolveAttackStack(client, hand);
        // Digging tools reach the attack path only with an entity under the crosshair; otherwise
        // nothing plays while mining or aiming at a block, and the mining fallback plays in all
        // other cases.
        if (requiresEntityHit(stack) && !isEntityTarget(client)) {
            if (shouldSuppressToolMiningFallback(client)) {
                clearToolMiningFallbackState();
                return;
            }
            playToolMiningFallback(client, hand, stack);
            return;
        }
        // Force the item animation type for this hand to "attack".
        ItemAnimationManager.forceTypeOnce(hand, "attack", true);

        // The critical flag is consumed on every swing that reaches this point, even when no
        // critical clip is found.
        boolean criticalHit = AttackActionTracker.consumeCritical();
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        AnimationClip clip = null;
        boolean usedBetterCombat = false;
        if (criticalHit) {
            String criticalName = CustomAnimationResolver.resolveCriticalName(entry);
            if (criticalName != null) {
                clip = PunchyAnimationManager.resolveNamedClip(criticalName, client, hand);
            }
        }
        // Better Combat is tried only when the mod is present and its compatibility option is on,
        // and only if no critical clip was found.
        if (clip == null && BetterCombatCompat.isAvailable() && PunchyConfig.isBetterCombatCompatEnabled()) {
            clip = resolveBetterCombatClip(stack, hand, client);
            usedBetterCombat = clip != null;
        }
        if (clip == null) {
            clip = resolveCustomAttackClip(stack, hand, client, entry);
        }
        // Loop speed comes from the entry only for critical or custom combo clips; the default and
        // Better Combat clips reset it with null.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("attack", client, hand);
        } else if (usedBetterCombat) {
            CustomAnimationResolver.applyLoopSpeed(null);
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        // Only the generic "attack" clip is swapped, so a custom or Better Combat clip on a mace
        // or trident is kept; if the special clip is missing, the generic one stays.
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.getItem() instanceof MaceItem) {
            AnimationClip maceClip = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand);
            if (maceClip != null) {
                clip = maceClip;
            }
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.getItem() instanceof TridentItem) {
            AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
            if (tridentClip != null) {
                clip = tridentClip;
            }
        }
        if (clip != null) {
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);

            // Determine if this clip controls both arms completely or should be restricted
            boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
            // For Better Combat dual-handed clips, skip the off arm unless the other hand also holds a weapon
            boolean skipOffhandCombo = dualHanded && usedBetterCombat && !isOffhandWeapon(client, hand);
            HumanoidArm offArm = (arm == HumanoidArm.LEFT) ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            // Null clears any forced skip left over from an earlier play.
            PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(skipOffhandCombo ? offArm : null);
            PunchyAnimationManager.setSuppressOffhandForAttack(clip, false);

            if (dualHanded && !skipOffhandCombo) {
                arm = null;
            }

            PunchyAnimationManager.POSE_HANDLER.prepareOverlapBlendOut(arm, clip);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped if an equip was aborted this tick, an equip transition happened
            // within 8 ticks, the previous trigger was within 4 ticks, or the entry asks for it.
            boolean skipBlendIn = abortedEquipForAttack
                    || HandEquipStateMachine.wasEquipTransitionRecent(client, RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS)
                    || shouldSkipBlendIn(client)
                    || CustomAnimationResolver.shouldSkipBlendIn(entry);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
            // Recorded after play, so the next swing's shouldSkipBlendIn measures from this
            // trigger.
            lastTriggerTick = currentTick(client);
            lastAttackArm = arm;
        }
    }

    /**
     * Checks the hand opposite the attacking one with Better Combat's weapon test; used only for
     * dual-handed Better Combat clips.
     */
    private boolean isOffhandWeapon(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) return false;
        InteractionHand offhand = (hand == InteractionHand.MAIN_HAND)
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        ItemStack stack = client.player.getItemInHand(offhand);
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * A null hand is treated as the main hand; without a player the result is EMPTY, which
     * requiresEntityHit treats as not a tool.
     */
    private ItemStack resolveAttackStack(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) return ItemStack.EMPTY;
        InteractionHand resolved = hand != null ? hand : InteractionHand.MAIN_HAND;
        return client.player.getItemInHand(resolved);
    }

    /**
     * True only for stacks tagged minecraft:pickaxes, hoes or shovels; other items, swords and
     * axes included, always take the attack path.
     */
    private boolean requiresEntityHit(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return stack.is(TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("minecraft", "pickaxes")))
                || stack.is(TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("minecraft", "hoes")))
                || stack.is(TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("minecraft", "shovels")));
    }

    /**
     * True only when the crosshair hit is an entity hit that carries a non-null entity.
     */
    private boolean isEntityTarget(Minecraft client) {
        if (client == null) return false;
        HitResult hit = client.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.ENTITY) return false;
        if (hit instanceof EntityHitResult entityHit) {
            return entityHit.getEntity() != null;
        }
        return false;
    }

    /**
     * A configured mining entry's clip is tried first; otherwise the tool kind picks
     * "mining_foward" for pickaxes and hoes or "mining_digging" for shovels, and any other kind
     * plays nothing and leaves the fallback inactive.
     */
    private void playToolMiningFallback(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || stack == null || stack.isEmpty()) return;
        ItemAnimationManager.forceTypeOnce(hand, "mining", true);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(client, hand, entry);
        if (clip == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                    stack,
                    VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
            );
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand);
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                clip = PunchyAnimationManager.resolveHandedClip("mining_digging", client, hand);
            }
        } else {
            // Only the configured clip applies the entry's loop speed; the built-in clips do not
            // call applyLoopSpeed.
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        if (clip == null) return;

        boolean stopImmediate = CustomAnimationResolver.shouldStopImmediately(entry);
        boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);

        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Unlike attacks, recent equip transitions are not considered for blend-in here.
        boolean skipBlendIn = shouldSkipBlendIn(client) || CustomAnimationResolver.shouldSkipBlendIn(entry);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);

        lastTriggerTick = currentTick(client);
        lastAttackArm = arm;

        toolMiningFallbackActive = true;
        toolMiningFallbackStopImmediate = stopImmediate;
        toolMiningFallbackSkipBlendOut = skipBlendOut;
        // Example: triggered at tick 100, the fallback expires at 104, and the first tick call at
        // or after 104 stops it.
        toolMiningFallbackExpireTick = lastTriggerTick + TOOL_MINING_FALLBACK_MAX_TICKS;
        toolMiningFallbackClipName = clip.getName();
    }

    /**
     * Clears the fallback state without touching playback if mining or block targeting takes over,
     * or if the fallback clip is no longer the playing one; only on expiry does it stop the clip.
     */
    private void updateToolMiningFallback(Minecraft client) {
        if (!toolMiningFallbackActive) return;
        if (client == null || client.player == null) {
            clearToolMiningFallbackState();
            return;
        }
        if (shouldSuppressToolMiningFallback(client)) {
            clearToolMiningFallbackState();
            return;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || activeClip == null
                || toolMiningFallbackClipName == null
                || !toolMiningFallbackClipName.equals(activeClip.getName())) {
            clearToolMiningFallbackState();
            return;
        }

        long now = currentTick(client);
        // The >= 0 check keeps the cleared value -1 from counting as expired.
        boolean expired = toolMiningFallbackExpireTick >= 0 && now >= toolMiningFallbackExpireTick;
        if (!expired) return;

        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // The blend-out duration is zeroed before the stop call so that stop uses it.
        if (toolMiningFallbackSkipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        // The entry chooses between cutting the clip now with a blend-out and letting the current
        // play finish.
        if (toolMiningFallbackStopImmediate) {
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
        clearToolMiningFallbackState();
    }

    /**
     * True while MiningActionTracker reports mining or the crosshair is on a block; in those cases
     * the fallback neither starts nor continues.
     */
    private boolean shouldSuppressToolMiningFallback(Minecraft client) {
        if (client == null) return false;
        if (MiningActionTracker.isMiningActive()) return true;
        HitResult hit = client.hitResult;
        return hit != null && hit.getType() == HitResult.Type.BLOCK;
    }

    private void clearToolMiningFallbackState() {
        toolMiningFallbackActive = false;
        toolMiningFallbackStopImmediate = false;
        toolMiningFallbackSkipBlendOut = false;
        toolMiningFallbackExpireTick = -1L;
        toolMiningFallbackClipName = null;
    }

    /**
     * Returns null without a mining entry; the stack is read again from the hand rather than taken
     * from the caller.
     */
    private AnimationClip resolveCustomMiningClip(Minecraft client, InteractionHand hand,
                                                  PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) return null;
        ItemStack stack = resolveAttackStack(client, hand);
        return CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                "mining",
                entry,
                client,
                hand
        ).clip();
    }

    /**
     * Example: last trigger at tick 200, so tick 204 (gap 4) skips blend-in and tick 205 blends; a
     * trigger recorded at tick 0 never counts.
     */
    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = currentTick(client);
        return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Returns 0 when there is no level, so gaps measured then are against tick 0.
     */
    private long currentTick(Minecraft client) {
        return client.level == null ? 0L : client.level.getGameTime();
    }

    /**
     * Picks the next name from the entry's combo list and resolves it for the hand; null for no
     * stack, no names, or an unresolved name.
     */
    private AnimationClip resolveCustomAttackClip(ItemStack stack,
                                                  InteractionHand hand,
                                                  Minecraft client,
                                                  PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null) return null;
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) return null;

        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    /**
     * Same combo walk over the Better Combat "melee_combo" entry; null for no entry, no names, or
     * an unresolved name.
     */
    private AnimationClip resolveBetterCombatClip(ItemStack stack, InteractionHand hand, Minecraft client) {
        PunchyTuningConfig.BetterCombatEntry entry = CustomAnimationResolver.findBetterCombatEntry(stack, "melee_combo");
        if (entry == null) return null;
        List<String> variants = CustomAnimationResolver.resolveBetterCombatComboNames(entry);
        if (variants.isEmpty()) return null;

        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    /**
     * Example with 3 variants: calls within 30 ticks return 0, 1, 2, 0; a 31-tick gap or a list of
     * a different size restarts at 0. Lists of one or zero return 0 and leave the state untouched.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) return 0;
        if (lastComboTick < 0 || (now - lastComboTick) > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        // Guards against an index out of range for the current list before it is used.
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }

}
