/*
 * Hooks PunchyArmRenderer into ItemInHandRenderer at four points. Once per frame, at the head of
 * renderHandsWithItems, beginFrame runs for the local player. Then, per arm, the stack parameter
 * is replaced at the head of renderArmWithItem. The arm is posed just before
 * ModelPart.translateAndRotate and swayed just after it. The item is posed just before its model
 * is resolved. Every per-hand hook uses the same shouldApply check.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.PunchyArmRenderer;
import punchy.config.PunchyConfig;

/**
 * Runs the first-person frame pass inside the game's hand renderer: once per frame before the
 * hands, then per hand around the posing of its arm part and where its item is rendered. A hand
 * the blacklist covers, a disabled mod or another camera leaves the arm to the game.
 */
@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererMixin {

    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void punchy$beginFrame(float partialTick, AbstractClientPlayer player, int light, CallbackInfo ci) {
        // Only the LocalPlayer starts a frame. The blacklist is not checked here because it is
        // decided per hand in the hooks below.
        if (player instanceof LocalPlayer local && PunchyConfig.isModEnabled() && isFirstPerson()) {
            PunchyArmRenderer.beginFrame(local, partialTick);
        }
    }

    /**
     * The arm renders what the animations ask for (equip swaps, item-switch effects, hidden
     * items) instead of the hand's own stack.
     */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true)
    private ItemStack punchy$resolveRenderStack(ItemStack stack, AbstractClientPlayer player, float partialTick,
                                                float pitch, InteractionHand hand) {
        if (!shouldApply(player, hand)) {
            return stack;
        }
        // Because the argument itself is replaced at HEAD, the later hooks in this method receive
        // the resolved stack as their stack argument, not the hand's own item.
        return PunchyAnimationManager.resolveRenderStack(player, PunchyArmRenderer.armFor(player, hand), stack);
    }

    @Inject(method = "renderArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;translateAndRotate(Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void punchy$poseArm(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                SubmitNodeCollector collector, int light, CallbackInfo ci) {
        // Each call reaches PunchyArmRenderer with the renderer's shared armParts, through poseArm
        // when applying and otherwise through releaseArm.
        if (shouldApply(player, hand)) {
            PunchyArmRenderer.poseArm(player, hand, stack, poseStack,
                    ((ItemInHandRenderer) (Object) this).armParts, partialTick);
        } else {
            PunchyArmRenderer.releaseArm(player, hand, ((ItemInHandRenderer) (Object) this).armParts);
        }
    }

    @Inject(method = "renderArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;translateAndRotate(Lcom/mojang/blaze3d/vertex/PoseStack;)V",
                    shift = At.Shift.AFTER))
    private void punchy$swayArm(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                SubmitNodeCollector collector, int light, CallbackInfo ci) {
        if (shouldApply(player, hand)) {
            // Runs after translateAndRotate, so the sway is added on top of the arm transform the
            // game has just applied.
            PunchyArmRenderer.swayArm(player, hand, poseStack, partialTick);
        }
    }

    @Inject(method = "renderArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/item/ItemModelResolver;updateForTopItem(Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/ItemOwner;I)V"))
    private void punchy$poseItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                 float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                 SubmitNodeCollector collector, int light, CallbackInfo ci) {
        if (shouldApply(player, hand)) {
            // Runs before updateForTopItem, so the item pose is pushed onto the pose stack before
            // the item's render state is built.
            PunchyArmRenderer.poseItem(player, hand, stack, poseStack, partialTick);
        }
    }

    private static boolean shouldApply(AbstractClientPlayer player, InteractionHand hand) {
        // The player null check comes first because isHandBlacklisted returns false for a null
        // player and would not exclude it.
        return player != null
                && PunchyConfig.isModEnabled()
                && isFirstPerson()
                && !PunchyConfig.isHandBlacklisted(player, hand);
    }

    private static boolean isFirstPerson() {
        Minecraft mc = Minecraft.getInstance();
        // The camera type comes from the client options, so third-person views leave every hook
        // inactive.
        return mc != null && mc.options.getCameraType().isFirstPerson();
    }
}
