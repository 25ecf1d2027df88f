/*
 * Cancels a third-party first-person hand rendering handler at its entry when Punchy's
 * sword-blocking compatibility is active, making it return its pass result instead of drawing
 * anything. The target is named by string with remapping off and marked pseudo, and require = 0
 * lets the injection be skipped without error when the method is not found.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.config.PunchyConfig;

/**
 * Optional fallback for Sword Blocking Mechanics:
 * cancel its first-person rendering handler when Punchy compat is enabled.
 */
@Pseudo
@Mixin(targets = "fuzs.swordblockingmechanics.client.handler.FirstPersonRenderingHandler", remap = false)
public class SwordBlockingMechanicsFirstPersonRenderMixin {

    /**
     * The descriptor must match the target signature exactly, and the parameters mirror it in
     * order so the injector can bind them, though the body reads none of them.
     */
    @Inject(method = "onRenderBothHands(Lnet/minecraft/client/renderer/ItemInHandRenderer;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/world/entity/HumanoidArm;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IFFFFF)Lfuzs/puzzleslib/api/event/v1/core/EventResult;", at = @At("HEAD"), cancellable = true, require = 0)
    private static void punchy$disableSwordBlockingFirstPersonRender(
            ItemInHandRenderer itemInHandRenderer,
            InteractionHand interactionHand,
            AbstractClientPlayer player,
            HumanoidArm humanoidArm,
            ItemStack itemStack,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int combinedLight,
            float partialTick,
            float interpolatedPitch,
            float swingProgress,
            float equipProgress,
            float extraFloat,
            CallbackInfoReturnable<Object> cir) {
        // Both the config toggle and the compat helper's availability must hold; otherwise the
        // handler runs untouched.
        if (!PunchyConfig.isSwordBlockingCompatEnabled() || !SwordBlockingMechanicsCompat.isAvailable()) {
            return;
        }

        Object pass = SwordBlockingMechanicsCompat.getEventResultPass();
        // The pass value is typed as Object because the event result class is referenced only by
        // descriptor here, and a null leaves the handler to run normally.
        if (pass != null) {
            cir.setReturnValue(pass);
            cir.cancel();
        }
    }
}
