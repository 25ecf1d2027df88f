// Stand-in for the game: the item model property giving how long (or how much longer) the owner uses the item.
package net.minecraft.client.renderer.item.properties.numeric;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public record UseDuration(boolean remaining) {
    public float get(ItemStack stack, ClientLevel level, ItemOwner owner, int seed) {
        if (!(owner instanceof LivingEntity entity) || !entity.isUsingItem() || entity.getUseItem() != stack) {
            return 0.0f;
        }
        int remainingTicks = entity.getUseItemRemainingTicks();
        return remaining ? remainingTicks : stack.getUseDuration(entity) - remainingTicks;
    }
}
