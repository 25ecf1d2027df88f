/*
 * Reports the local player's item uses to UseActionTracker from useItemOn, useItem and interact.
 * For useItemOn, a fallback entry is recorded at the head before the outcome is known, and a
 * confirmed use is recorded on return. The other two methods record a use only on return, each
 * tagged with its own trigger type.
 */
package punchy.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.UseActionTracker;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {

    /**
     * Recorded whatever the outcome, together with the block hit, so the tracker has an entry even
     * when the call later returns a result that does not consume the action.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void punchy$onUseItemOnHead(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
                                        CallbackInfoReturnable<InteractionResult> cir) {
        UseActionTracker.recordFallbackUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void punchy$onUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
                                    CallbackInfoReturnable<InteractionResult> cir) {
        // The confirmed record reuses the same trigger type and hit as the head fallback.
        if (shouldTrackUse(cir.getReturnValue())) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        }
    }

    @Inject(method = "useItem", at = @At("RETURN"))
    private void punchy$onUseItem(Player player, InteractionHand hand,
                                  CallbackInfoReturnable<InteractionResult> cir) {
        if (shouldTrackUse(cir.getReturnValue())) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM);
        }
    }

    @Inject(method = "interact", at = @At("RETURN"))
    private void punchy$onInteract(Player player, Entity entity, EntityHitResult hit, InteractionHand hand,
                                   CallbackInfoReturnable<InteractionResult> cir) {
        if (shouldTrackUse(cir.getReturnValue())) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.INTERACT);
        }
    }

    /**
     * A null result, or one whose consumesAction() is false, is not tracked, so interactions that
     * pass or fail leave no confirmed use.
     */
    private boolean shouldTrackUse(InteractionResult result) {
        return result != null && result.consumesAction();
    }

}
