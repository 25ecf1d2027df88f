/*
 * Exposes ItemStackRenderState's private layers array and its active layer count, so other code
 * can read the layers currently in use.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {

    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] punchy$getLayers();

    @Accessor("activeLayerCount")
    int punchy$getActiveLayerCount();
}
