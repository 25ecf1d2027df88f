/*
 * Drives spear animations on the shared POSE_HANDLER. It shows a staged charge pose while use is
 * held, triggers an impact once when the charging spear first meets a target, and plays attack
 * swings taken from AttackActionTracker. Each tick runs in order: equip abort, then tickUse, then
 * checkImpact, then the attack check. Charge stages come from the item's KineticWeapon condition
 * windows. Per-item custom animations from ToolTuning take priority over the built-in clips, and
 * consecutive attacks cycle through combo variants, starting over after a 30-tick pause or when
 * the variant count changes.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.KineticWeapon;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

public class SpearStateMachine {
    /**
     * This is the maximum gap in game ticks between attacks that still continues a combo rather
     * than restarting it at the first variant.
     */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * The item tag minecraft:spears is one of the ways isSpearStack recognises a spear.
     */
    private static final net.minecraft.tags.TagKey<Item> SPEAR_TAG =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "spears"));
    /**
     * Records whether the previous tick was charging a spear. Both tickUse and checkImpact use it.
     */
    private boolean wasUsing;
    private InteractionHand usingHand;
    private int activeStage;
    private AnimationClip activeUseClip;
    /**
     * Set once the charge passes the stage-3 limit, and cleared only when the use key is released.
     * It keeps the pose stopped for as long as the key stays held.
     */
    private boolean chargeMaxed;
    private boolean wasHitting;
    /**
     * A value of -1 means no combo attack has happened yet, so the next one starts at index 0.
     */
    private long lastComboTick = -1L;
    private int comboIndex;
    private int lastComboSize;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;

        // While an equip animation runs, the whole tick is skipped unless a spear action wants the
        // equip aborted and the abort succeeds.
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (!shouldAbortEquipForAction(client)) {
                return;
            }
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        tickUse(client);
        checkImpact(client);

        net.minecraft.world.InteractionHand swingHand = AttackActionTracker.peekHand();
        // The swing is only peeked here. It is consumed below only if it came from the spear's
        // hand, so other swings stay in the tracker.
        if (swingHand == null) return;
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) return;

        InteractionHand spearHand = resolveSpearHand(client);
        // The main hand is checked first, so a spear in each hand only matches main-hand swings.
        if (spearHand == null || spearHand != swingHand) return;

        AttackActionTracker.consumeHand();

        AnimationClip clip = resolveSpearAttackClip(client, spearHand);
        if (clip == null) return;
        playSpearAttack(client, spearHand, clip);
    }

    private boolean shouldAbortEquipForAction(Minecraft client) {
        if (client == null || client.player == null) return false;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingItem = client.player.isUsingItem();
        ItemStack usingStack = client.player.getUseItem();
        // Charging counts only while the use key is physically held and the item in use passes
        // isSpearStack.
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        net.minecraft.world.InteractionHand swingHand = AttackActionTracker.peekHand();
        InteractionHand spearHand = resolveSpearHand(client);
        boolean attacking = swingHand != null && spearHand != null && spearHand == swingHand;
        return usingSpear || attacking;
    }

    private void tickUse(Minecraft client) {
        if (client == null || client.player == null) return;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingItem = client.player.isUsingItem();
        ItemStack usingStack = client.player.getUseItem();
        if (!useDown) {
            // Releasing the key is the only thing that unlatches a maxed charge.
            chargeMaxed = false;
        }
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        if (usingSpear) {
            net.minecraft.world.InteractionHand hand = client.player.getUsedItemHand();
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasUsing) {
                    UseActionTracker.clear();
                    stopUse();
                    wasUsing = false;
                }
                return;
            }
        }
        // After the charge has maxed out, holding the key keeps the pose stopped until the key is
        // let go.
        if (chargeMaxed && useDown) {
            if (wasUsing) {
                UseActionTracker.clear();
                stopUse();
                wasUsing = false;
            }
            return;
        }
        if (usingSpear) {
            UseActionTracker.clear();
            InteractionHand hand = client.player.getUsedItemHand();
            ChargeInfo info = resolveChargeInfo(client, usingStack);
            // The pose ends once elapsed ticks pass the stage-3 limit. For example, with a limit
            // of 60 it ends at elapsed 61, and chargeMaxed blocks it from restarting.
            if (info.hasLimit && info.elapsedTicks > info.stage3Limit) {
                chargeMaxed = true;
                stopUse();
                wasUsing = false;
                return;
            }
            int stage = info.stage;
            if (stage == 0) {
                stopUse();
            } else {
                // playUseStage restarts the pose only when the stage, clip or hand actually
                // changes.
                playUseStage(client, usingStack, hand, stage);
            }
        } else if (wasUsing) {
            // When use ends, the pose is stopped once and the use tracker is cleared.
            UseActionTracker.clear();
            stopUse();
        }
        wasUsing = usingSpear;
    }

    // Triggers a spear impact once when a charged spear first points at an entity or a nearby block.
    private void checkImpact(Minecraft client) {
        // Impacts are only tracked while charging. Resetting wasHitting here means the next charge
        // can trigger again.
        if (!wasUsing || client.hitResult == null) {
            wasHitting = false;
            return;
        }

        boolean isHitting = false;
        if (client.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
            isHitting = true;
        } else if (client.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            double dist = client.hitResult.getLocation().distanceTo(client.player.getEyePosition());
            // A block counts as hit only within 3 blocks of the eye position, while any targeted
            // entity counts.
            if (dist < 3.0) {
                isHitting = true;
            }
        }

        // The impact fires only on the tick the target first appears, not on every tick it stays
        // targeted.
        if (isHitting && !wasHitting) {
            InteractionHand hand = client.player.getUsedItemHand();
            // The off hand maps to the arm opposite the main arm; the main hand maps to the main
            // arm itself.
            net.minecraft.world.entity.HumanoidArm arm = (hand == InteractionHand.OFF_HAND) ? 
                (client.player.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT ? net.minecraft.world.entity.HumanoidArm.RIGHT : net.minecraft.world.entity.HumanoidArm.LEFT) 
                : client.player.getMainArm();
            MovementStateMachine.get().triggerSpearImpact(arm);
        }
        wasHitting = isHitting;
    }

    private void playUseStage(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        AnimationClip clip = resolveUseClip(client, stack, hand, stage);
        if (clip == null) return;
        // Re-applying the same clip, stage and hand every tick would restart the animation, so
        // that case is skipped.
        if (activeUseClip == clip && activeStage == stage && usingHand == hand) return;

        PunchyAnimationManager.setSourceHand(client, hand);
        boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            net.minecraft.world.entity.HumanoidArm arm =
                    PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // The speed is the inverse of ANIMATION_SPEED with a floor of 0.01 on the divisor. For
        // example, a speed of 2.0 gives 0.5, and the multiplier never exceeds 100.
        float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, clip.isHoldOnLastFrame());
        activeUseClip = clip;
        activeStage = stage;
        usingHand = hand;
    }

    private void stopUse() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
        activeUseClip = null;
        activeStage = 0;
        usingHand = null;
    }

    private AnimationClip resolveUseClip(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        // The lookup order is a custom spear-charge clip for the stage, then the built-in pose for
        // stages 1 and 2, then a handed clip for stage 3.
        AnimationClip custom = resolveCustomSpearChargeClip(client, stack, hand, stage);
        if (custom != null) return custom;
        if (stage == 1) return PunchyAnimationManager.USE_SPEAR_POSE_1;
        if (stage == 2) return PunchyAnimationManager.USE_SPEAR_POSE_2;
        if (stage == 3) return PunchyAnimationManager.resolveHandedClip("use_spear_pose_3", client, hand);
        return null;
    }

    private AnimationClip resolveCustomSpearChargeClip(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        if (stack == null || stack.isEmpty()) return null;
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) return null;
        // Only the first spear-charge entry is used. A blank name for the current stage returns
        // null, so resolveUseClip falls back to the built-in poses.
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (!isSpearChargeType(entry)) continue;
            String clipName;
            switch (stage) {
                case 1 -> clipName = entry.stage_1;
                case 2 -> clipName = entry.stage_2;
                case 3 -> clipName = entry.stage_3;
                default -> clipName = null;
            }
            if (clipName == null || clipName.isBlank()) return null;
            // An exact custom clip name wins; otherwise the name is resolved as a named clip for
            // the hand.
            AnimationClip exact = PunchyAnimationManager.resolveCustomClip(clipName);
            if (exact != null) return exact;
            return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
        }
        return null;
    }

    private static boolean hasCustomSpearChargeAnimation(ItemStack stack) {
        java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) return false;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (isSpearChargeType(entry)) return true;
        }
        return false;
    }

    private static boolean isSpearChargeType(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.type == null || entry.type.isBlank()) return false;
        // Case, surrounding spaces, underscores, hyphens and inner spaces are all ignored. For
        // example, "Spear_Charge" and " spear-charge " both normalize to spearcharge.
        String normalized = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        return "spearcharge".equals(normalized);
    }

    private ChargeInfo resolveChargeInfo(Minecraft client, ItemStack stack) {
        if (client == null || client.player == null) {
            // Without a player or a KineticWeapon component the charge stays at stage 1 and has no
            // limit, so it never maxes out.
            return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);
        }
        KineticWeapon kinetic = stack.get(DataComponents.KINETIC_WEAPON);
        if (kinetic == null) {
            return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);
        }
        // On the first use tick the remaining ticks equal the use duration minus 1, which makes
        // elapsed 0 from the start.
        int elapsedTicks = stack.getUseDuration(client.player) - (client.player.getUseItemRemainingTicks() + 1);
        int delayTicks = kinetic.delayTicks();
        int dismountMax = kinetic.dismountConditions()
                .map(KineticWeapon.Condition::maxDurationTicks)
                .orElse(0);
        int knockbackMax = kinetic.knockbackConditions()
                .map(KineticWeapon.Condition::maxDurationTicks)
                .orElse(0);
        int damageMax = kinetic.damageConditions()
                .map(KineticWeapon.Condition::maxDurationTicks)
                .orElse(0);

        // Stage limits follow the weapon's condition windows after its delay; missing ones fall back to the next stage.
        int stage1Limit = dismountMax - delayTicks;
        int stage2Limit = knockbackMax - delayTicks;
        int stage3Limit = damageMax - delayTicks;
        // hasLimit is decided before the Integer.MAX_VALUE substitution. Example: delay 10, no
        // dismount window, knockback 40 and damage 70 give limits of 30, 30 and 60. Elapsed 25 is
        // stage 1, elapsed 45 is stage 3 (stage 2 is skipped), and elapsed 61 maxes out.
        boolean hasLimit = stage3Limit > 0;
        if (stage3Limit <= 0) {
            stage3Limit = Integer.MAX_VALUE;
        }
        if (stage2Limit <= 0) {
            stage2Limit = stage3Limit;
        }
        if (stage1Limit <= 0) {
            stage1Limit = stage2Limit;
        }

        if (elapsedTicks < stage1Limit) {
            return new ChargeInfo(1, elapsedTicks, stage3Limit, hasLimit);
        }
        if (elapsedTicks < stage2Limit) {
            return new ChargeInfo(2, elapsedTicks, stage3Limit, hasLimit);
        }
        return new ChargeInfo(3, elapsedTicks, stage3Limit, hasLimit);
    }

    private AnimationClip resolveSpearAttackClip(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) return null;
        ItemStack stack = client.player.getItemInHand(hand);
        // The order is custom combo variants from the attack entry, then ATTACK_SPEAR_CLIP, then a
        // handed attack_spear clip.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        AnimationClip custom = resolveCustomSpearAttackClip(stack, hand, client, entry);
        if (custom != null) return custom;
        AnimationClip clip = PunchyAnimationManager.ATTACK_SPEAR_CLIP;
        if (clip != null) return clip;
        return PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
    }

    private AnimationClip resolveCustomSpearAttackClip(ItemStack stack, InteractionHand hand, Minecraft client,
                                                       PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || stack.isEmpty()) return null;
        java.util.List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) return null;
        // The combo index advances on each resolved attack, even if the named clip for that
        // variant fails to resolve.
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    private int nextComboIndex(long now, int total) {
        if (total <= 1) return 0;
        // The combo restarts at 0 after the first attack, after a gap over 30 ticks, or when the
        // variant count changes. For example, with 3 variants, attacks at ticks 100, 110, 120 and
        // 130 pick 0, 1, 2 and 0, and an attack at 200 picks 0.
        if (lastComboTick < 0L || (now - lastComboTick) > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        // This guard keeps the index in range before it is used to read the list.
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }

    private void playSpearAttack(Minecraft client, InteractionHand hand, AnimationClip clip) {
        net.minecraft.world.entity.HumanoidArm arm =
                PunchyAnimationManager.getUseArm(client, hand);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Attacks use the three-argument play, unlike charge poses, which also pass the
        // hold-on-last-frame flag.
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false);
    }

    private InteractionHand resolveSpearHand(Minecraft client) {
        ItemStack main = client.player.getMainHandItem();
        if (isSpear(main)) return InteractionHand.MAIN_HAND;
        ItemStack offhand = client.player.getOffhandItem();
        if (isSpear(offhand)) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * Checks run in order: a trident is never a spear, a spear-charge custom entry makes any item
     * one, and any other specific custom animation rules it out. Otherwise the item qualifies
     * through the spears tag or a KineticWeapon component.
     */
    public static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.getItem() instanceof net.minecraft.world.item.TridentItem) {
            return false;
        }
        if (hasCustomSpearChargeAnimation(stack)) {
            return true;
        }
        if (ToolTuning.getSpecificCustomAnimation(stack) != null) {
            return false;
        }
        if (stack.is(SPEAR_TAG)) return true;
        return stack.get(DataComponents.KINETIC_WEAPON) != null;
    }

    private long currentTick(Minecraft client) {
        // Without a level the time reads 0, so combo timing only advances while a world is loaded.
        return client.level == null ? 0L : client.level.getGameTime();
    }

    private boolean isSpear(ItemStack stack) {
        return isSpearStack(stack);
    }

    /**
     * A snapshot of one charge tick: the stage (1 to 3), the elapsed use ticks, the stage-3
     * cutoff, and whether that cutoff really comes from the weapon.
     */
    private static class ChargeInfo {
        final int stage;
        final int elapsedTicks;
        final int stage3Limit;
        final boolean hasLimit;

        private ChargeInfo(int stage, int elapsedTicks, int stage3Limit, boolean hasLimit) {
            this.stage = stage;
            this.elapsedTicks = elapsedTicks;
            this.stage3Limit = stage3Limit;
            this.hasLimit = hasLimit;
        }
    }
}
