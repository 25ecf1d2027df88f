// Stand-in for the game: the resolved render state of an item stack (its model layers).
package net.minecraft.client.renderer.item;

import java.util.Arrays;

import net.minecraft.client.resources.model.cuboid.ItemTransform;

public class ItemStackRenderState {
    private int activeLayerCount;
    private LayerRenderState[] layers = new LayerRenderState[]{new LayerRenderState()};
    /** The use-duration model property the resolver read, 0 when the item has no use animation. */
    float useDuration;

    public void clear() {
        useDuration = 0.0f;
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].clear();
        }
        activeLayerCount = 0;
    }

    public float getUseDuration() {
        return useDuration;
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, activeLayerCount * 2);
            for (int i = activeLayerCount; i < layers.length; i++) {
                layers[i] = new LayerRenderState();
            }
        }
        return layers[activeLayerCount++];
    }

    public static class LayerRenderState {
        private ItemTransform transform = ItemTransform.NO_TRANSFORM;

        public void clear() {
            transform = ItemTransform.NO_TRANSFORM;
        }

        public void setItemTransform(ItemTransform transform) {
            this.transform = transform;
        }
    }
}
