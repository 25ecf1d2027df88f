/*
 * Replaces the numeric use-duration value that item models read, but only for the exact stack the
 * local player is using while the camera is in first person. Blacklisted items keep the original
 * computation. When UseAnimationSuppressor reports suppression or forcing and the item's use
 * properties are not preserved, the value is pinned to 0. Otherwise it is rebuilt from a
 * release-start tick and remaining-tick count that UseAnimationSuppressor records, and that record
 * is cleared when the player is not using an item.
 */
package punchy.mixin.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.UseDuration;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.UseDurationAccessor;

/**
 * Gates every item-model use-duration predicate so shields, bows, crossbows, and other
 * use-animation models do not leak into Punchy-enabled first-person combat.
 */
@Mixin(UseDuration.class)
public abstract class UseDurationPropertyMixin {

    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private void punchy$gateUseDuration(ItemStack stack, ClientLevel world, ItemOwner owner,
            int seed, CallbackInfoReturnable<Float> cir) {
        // A blacklisted item in active use, or a blacklisted stack rendered for the local
        // first-person player, keeps the original value.
        if (isUsingBlacklistedItem(owner)) {
            return;
        }
        if (shouldSkipBlacklist(stack, owner)) {
            return;
        }

        if (!(owner instanceof LivingEntity livingEntity)) {
            return;
        }
        if (!(livingEntity instanceof Player player)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) {
            return;
        }
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }
        if (mc.player != player) {
            return;
        }

        // Clearing here stops a release start from one use leaking into the next.
        if (!player.isUsingItem()) {
            UseAnimationSuppressor.clearReleaseStart();
            return;
        }

        ItemStack useStack = player.getUseItem();
        // This is a reference comparison, so only the very instance being used is altered, and
        // another copy of the same item, such as one in the other hand, keeps the original value.
        if (useStack.isEmpty() || stack.isEmpty() || useStack != stack) {
            return;
        }

        boolean preserveUseProperties = shouldPreserveUseProperties(useStack);
        if (!preserveUseProperties && (
                UseAnimationSuppressor.isSuppressed()
                        || UseAnimationSuppressor.isForced())) {
            cir.setReturnValue(0.0f);
            return;
        }

        boolean remaining = ((UseDurationAccessor) (Object) this).punchy$isRemaining();
        long start = UseAnimationSuppressor.getReleaseStartTick();
        // A negative start tick means no release is recorded. With startRemaining 20, start 100
        // and game time 105, elapsed is 5 and remainingTicks is 15. The first clamp keeps elapsed
        // at 0 if game time is behind start, and the second stops remainingTicks going below 0.
        if (start >= 0 && world != null) {
            long elapsed = Math.max(0L, world.getGameTime() - start);
            int startRemaining = UseAnimationSuppressor.getReleaseStartRemainingTicks();
            int remainingTicks;
            // A negative stored count falls back to the player's live remaining ticks.
            if (startRemaining >= 0) {
                remainingTicks = Math.max(0, startRemaining - (int) elapsed);
            } else {
                remainingTicks = player.getUseItemRemainingTicks();
            }
            // The accessor flag picks the mode: either the remaining ticks themselves or the ticks
            // used so far, so a use duration of 40 with 15 remaining gives 25.
            if (remaining) {
                cir.setReturnValue((float) remainingTicks);
            } else {
                cir.setReturnValue((float) (useStack.getUseDuration(player) - remainingTicks));
            }
            return;
        }

        int remainingTicks = player.getUseItemRemainingTicks();
        if (remaining) {
            cir.setReturnValue((float) remainingTicks);
        } else {
            cir.setReturnValue((float) (useStack.getUseDuration(player) - remainingTicks));
        }
    }

    private static boolean shouldSkipBlacklist(ItemStack stack, ItemOwner owner) {
        if (stack == null || stack.isEmpty() || !(owner instanceof Player player)) {
            return false;
        }
        if (!PunchyConfig.isItemBlacklisted(stack)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null && mc.options.getCameraType() == CameraType.FIRST_PERSON) {
            return mc.player == player;
        }
        return false;
    }

    private static boolean isUsingBlacklistedItem(ItemOwner owner) {
        if (!(owner instanceof Player player)) {
            return false;
        }
        if (!player.isUsingItem()) {
            return false;
        }
        return PunchyConfig.isItemBlacklisted(player.getUseItem());
    }

    /**
     * Shields, tridents, bows and crossbows return false, so suppression zeroes them. Any other
     * item keeps its value unless forcing is on, because suppression alone does not zero it.
     */
    private static boolean shouldPreserveUseProperties(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (stack.getItem() instanceof ShieldItem) {
            return false;
        }
        if (stack.getItem() instanceof TridentItem) {
            return false;
        }
        if (stack.getItem() instanceof BowItem) {
            return false;
        }
        if (stack.getItem() instanceof CrossbowItem) {
            return false;
        }
        return !UseAnimationSuppressor.isForced();
    }
}
