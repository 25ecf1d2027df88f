// Stand-in for the game: resolves an item stack into its render state (one layer with the model's display transform).
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.UseDuration;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    private static final UseDuration USE_DURATION = new UseDuration(false);

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed) {
        state.clear();
        if (stack.isEmpty()) {
            return;
        }
        // Models of items with a use animation (bow pull, ...) select on the use-duration property.
        if (stack.getUseAnimation() != ItemUseAnimation.NONE) {
            state.useDuration = USE_DURATION.get(stack, level instanceof ClientLevel clientLevel ? clientLevel : null, owner, seed);
        }
        // Every non-empty stack gets one untransformed layer, while the game builds layers and
        // transforms from the item's model.
        state.newLayer().setItemTransform(ItemTransform.NO_TRANSFORM);
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                LivingEntity entity) {
        updateForTopItem(state, stack, displayContext, entity.level(), entity, 0);
    }
}
