/*
 * Counts the local player's arm swings as attacks in AttackActionTracker. Swings by other entities
 * are ignored, as are swings that come from use: a pending use trigger, a use within the guard
 * window, the use key held without the attack key, or a crosshair aimed at a block.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.UseActionTracker;

@Mixin(LivingEntity.class)
public class LivingEntitySwingMixin {

    /**
     * 250,000,000 nanoseconds is 0.25 seconds; a use recorded within that window suppresses the
     * swing.
     */
    private static final long USE_SWING_GUARD_NANOS = 250_000_000L; // 250ms

    @Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V", at = @At("HEAD"))
    private void punchy$onSwing(InteractionHand hand, boolean fromServer, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }

        // Compared by identity, so other players and mobs swinging on this client are not
        // recorded.
        if ((Object) this != mc.player) {
            return;
        }

        if (UseActionTracker.peekTrigger() != null) {
            return;
        }

        if (UseActionTracker.wasRecentUse(USE_SWING_GUARD_NANOS)) {
            return;
        }

        // Swings while only the use key is held are not counted as attacks.
        if (mc.options != null && mc.options.keyUse.isDown() && !mc.options.keyAttack.isDown()) {
            return;
        }

        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            return;
        }

        AttackActionTracker.recordAttack(hand);
    }
}
