/*
 * Exposes the private item transform of one ItemStackRenderState layer, so other code can read how
 * that layer is positioned.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemStackRenderStateLayerAccessor {

    @Accessor("transform")
    ItemTransform punchy$getItemTransform();
}
