// Stand-in for the game: the first-person hand renderer; it poses the arm parts and keeps the results instead of drawing.
package net.minecraft.client.renderer;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class ItemInHandRenderer {
    private static final SubmitNodeCollector COLLECTOR = new SubmitNodeCollector() {
    };

    private final Minecraft minecraft;
    /** The player model's arm parts, keyed by bone name. */
    public final Map<String, ModelPart> armParts = new LinkedHashMap<>();
    /** The pose of each arm after the last frame's translateAndRotate: what the screen would show. */
    public final Map<HumanoidArm, Matrix4f> lastArmPoses = new EnumMap<>(HumanoidArm.class);
    /** The item render state each arm held in the last frame. */
    public final Map<HumanoidArm, ItemStackRenderState> lastItemStates = new EnumMap<>(HumanoidArm.class);
    /** The pose each arm's item was rendered with in the last frame. */
    public final Map<HumanoidArm, Matrix4f> lastItemPoses = new EnumMap<>(HumanoidArm.class);

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        armParts.put("right_arm", new ModelPart(-5.0f, 2.0f, 0.0f));
        armParts.put("left_arm", new ModelPart(5.0f, 2.0f, 0.0f));
    }

    /** Renders both hands of the player for one frame. */
    public void renderHandsWithItems(float partialTick, AbstractClientPlayer player, int light) {
        float pitch = player.getViewXRot(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            float swingProgress = player.swinging && player.swingingArm == hand ? (player.swingTime + partialTick) / 6.0f : 0.0f;
            // Equip progress is always 0 here, while the game's renderer interpolates it per hand,
            // so an arm never shows the lowered equip pose.
            renderArmWithItem(player, partialTick, pitch, hand, swingProgress, stack, 0.0f, new PoseStack(), COLLECTOR, light);
        }
    }

    public void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                  float swingProgress, ItemStack stack, float equipProgress, PoseStack poseStack,
                                  SubmitNodeCollector collector, int light) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        ModelPart part = armParts.get(arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm");
        part.translateAndRotate(poseStack);
        lastArmPoses.put(arm, new Matrix4f(poseStack.last().pose()));

        ItemStackRenderState state = new ItemStackRenderState();
        ItemDisplayContext context = arm == HumanoidArm.RIGHT
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        minecraft.getItemModelResolver().updateForTopItem(state, stack, context, player.level(), player, 0);
        lastItemStates.put(arm, state);
        lastItemPoses.put(arm, new Matrix4f(poseStack.last().pose()));
        poseStack.popPose();
    }
}
