package punchy.client.render;

import java.util.Set;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

/**
 * Makes the creature in a held bucket wriggle: a roll of the item's layers that swings with the
 * wall clock, the off hand half a swing behind. Only buckets holding a creature are touched.
 */
public final class CreatureBucketAnimator {
    private static final float WIGGLE_DEGREES = 6.0f;
    private static final float WIGGLE_HZ = 1.5f;
    /**
     * Buckets whose name ends in _bucket but that hold no creature.
     */
    private static final Set<String> NON_CREATURE_BUCKETS = Set.of("water_bucket", "lava_bucket", "milk_bucket",
            "powder_snow_bucket");

    private CreatureBucketAnimator() {
    }

    /**
     * Runs on every resolve of the render state, which starts from the model's transforms each
     * time, so the roll is added once and never accumulates.
     */
    public static void apply(ItemStack stack, ItemStackRenderState state, InteractionHand hand, ItemDisplayContext displayContext) {
        if (state == null || !isCreatureBucket(stack)) {
            return;
        }
        float seconds = System.nanoTime() / 1_000_000_000.0f;
        float phase = hand == InteractionHand.OFF_HAND ? Mth.PI : 0.0f;
        float roll = Mth.sin(seconds * WIGGLE_HZ * 2.0f * Mth.PI + phase) * WIGGLE_DEGREES;

        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null) {
            return;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
            if (transform == null) {
                continue;
            }
            Vector3fc rotation = transform.rotation();
            layer.setItemTransform(new ItemTransform(new Vector3f(rotation).add(0.0f, 0.0f, roll),
                    new Vector3f(transform.translation()), new Vector3f(transform.scale())));
        }
    }

    private static boolean isCreatureBucket(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        String path = id.getPath();
        return path.endsWith("_bucket") && !NON_CREATURE_BUCKETS.contains(path);
    }
}
