/*
 * Listens to entity events at the head of handleEntityEvent, before the game handles them. On the
 * shield-block event, for the local player only, it asks the movement state machine for a
 * shield-block impact on the arm holding the shield in use.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ShieldItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.MovementStateMachine;

/**
 * When the server reports that the local player's raised shield blocked a hit, the shield arm
 * recoils.
 */
@Mixin(LivingEntity.class)
public class LivingEntityShieldBlockMixin {

    @Unique
    private static final byte SHIELD_BLOCK_EVENT = 29;

    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void punchy$onShieldBlock(byte id, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Casting to Object lets the mixin class be compared with the player instance, so events
        // for other entities are ignored.
        if (id != SHIELD_BLOCK_EVENT || mc == null || mc.player == null || (Object) this != mc.player) {
            return;
        }
        // Acts only if a shield is still being used when the event arrives. getUseArm maps the
        // used hand to the arm that recoils.
        if (mc.player.isUsingItem() && mc.player.getUseItem().getItem() instanceof ShieldItem) {
            MovementStateMachine.get().triggerShieldBlockImpact(
                    PunchyAnimationManager.getUseArm(mc, mc.player.getUsedItemHand()));
        }
    }
}
