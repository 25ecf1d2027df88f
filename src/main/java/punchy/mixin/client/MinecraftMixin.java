/*
 * Brackets startAttack: the head hook records a critical-hit candidate before the attack runs, and
 * the return hook either confirms an attack or clears that pending candidate.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.ToolTuning;
import punchy.client.state.AttackActionTracker;

@Mixin(Minecraft.class)
public class MinecraftMixin {

    @Inject(method = "startAttack", at = @At("HEAD"))
    private void punchy$onStartAttackHead(CallbackInfoReturnable<Boolean> cir) {
        AttackActionTracker.recordCriticalCandidate((Minecraft) (Object) this);
    }

    @Inject(method = "startAttack", at = @At("RETURN"))
    private void punchy$onStartAttackReturn(CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        // A null or false return means no attack started, so the pending critical is cleared.
        if (cir.getReturnValue() != null && cir.getReturnValue()) {
            // A successful start on a block while the main-hand item uses the "mining_v2"
            // animation type is treated as mining: the critical is cleared and no attack is
            // recorded.
            if (mc.player != null
                    && mc.hitResult != null
                    && mc.hitResult.getType() == HitResult.Type.BLOCK
                    && ToolTuning.hasCustomAnimationType(mc.player.getMainHandItem(), "mining_v2")) {
                AttackActionTracker.clearPendingCritical();
                return;
            }
            AttackActionTracker.recordAttack();
        } else {
            AttackActionTracker.clearPendingCritical();
        }
    }
}
