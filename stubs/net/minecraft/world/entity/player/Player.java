// Stand-in for the game: a player; the main hand is the inventory's selected slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public float attackStrengthScale = 1.0F;

    protected Player(Level level) {
        super(level);
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : super.getItemInHand(hand);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            super.setItemInHand(hand, stack);
        }
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** How far the attack cooldown has recharged (1 = full); set by a run or a test. */
    public float getAttackStrengthScale(float partialTick) {
        // partialTick is ignored here; the game adds it to the ticks since the last attack.
        return attackStrengthScale;
    }
}
