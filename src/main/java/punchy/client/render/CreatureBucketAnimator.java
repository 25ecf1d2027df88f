package punchy.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

/**
 * Makes the creature in a held item wriggle while the mod is on and the item's tuning enables
 * creature physics: a roll of the item's layers that swings with the game time, the off hand half
 * a swing behind.
 */
public final class CreatureBucketAnimator {
    private static final float WIGGLE_DEGREES = 6.0f;
    /**
     * One full wiggle every 13 ticks; at 20 ticks per second that is 0.65 s.
     */
    private static final float WIGGLE_PERIOD_TICKS = 13.0f;

    private CreatureBucketAnimator() {
    }

    /**
     * Runs on every resolve of the render state, which starts from the model's transforms each
     * time, so the roll is added once and never accumulates.
     */
    public static void apply(ItemStack stack, ItemStackRenderState state, InteractionHand hand, ItemDisplayContext displayContext) {
        Minecraft mc = Minecraft.getInstance();
        // Needs a level for the game time; no level, mod off or no creature physics leaves the
        // item untouched.
        if (state == null || mc.level == null || !PunchyConfig.isModEnabled() || !enablesCreaturePhysics(stack, displayContext)) {
            return;
        }
        // A phase of pi flips the sine, so the off hand sways opposite the main hand.
        float phase = hand == InteractionHand.OFF_HAND ? Mth.PI : 0.0f;
        // The roll stays within -6..6 degrees; at game time 0 the main hand sits at 0.
        float roll = Mth.sin(mc.level.getGameTime() * 2.0f * Mth.PI / WIGGLE_PERIOD_TICKS + phase) * WIGGLE_DEGREES;

        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null) {
            return;
        }
        // Both bounds: only the active layers, and never past the array's end.
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
            if (transform == null) {
                continue;
            }
            // New vectors for all three parts, so the model's transform is never changed; the roll
            // goes on Z.
            layer.setItemTransform(new ItemTransform(new Vector3f(transform.rotation()).add(0.0f, 0.0f, roll),
                    new Vector3f(transform.translation()), new Vector3f(transform.scale())));
        }
    }

    private static boolean enablesCreaturePhysics(ItemStack stack, ItemDisplayContext displayContext) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Only left-hand contexts pick the left profile; every other context uses the right.
        boolean left = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        ToolTuning.Profile profile = ToolTuning.resolveProfile(stack,
                ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT), left);
        // Only an explicit true enables the wiggle; null and false leave it off.
        return profile != null && profile.physicsSettings != null
                && Boolean.TRUE.equals(profile.physicsSettings.enableCreaturePhysics);
    }
}
