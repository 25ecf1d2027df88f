// Stand-in for the game: a living entity with two hands, an item in use, swings, effects and flags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity implements ItemOwner {
    public float xxa;
    public float zza;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public final Set<Holder<MobEffect>> activeEffects = new HashSet<>();
    public boolean onClimbable;
    public boolean fallFlying;
    public boolean sleeping;

    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;

    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(Level level) {
        super(level);
    }

    /**
     * One tick: the swing runs its 6 ticks; the item in use counts down (and stops when it left the hand); a food
     * or drink is finished when its count reaches 0 (one is eaten, use stops).
     */
    @Override
    public void tick() {
        super.tick();
        // Always 6 ticks here, unlike the game, where haste and mining fatigue change the swing
        // length.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (isUsingItem()) {
            // Compares instances, unlike the game, which keeps using when a stack of the same item
            // replaces it.
            if (getItemInHand(usedItemHand) != useItem) {
                stopUsingItem();
            } else if (--useItemRemaining == 0) {
                ItemUseAnimation animation = useItem.getUseAnimation();
                if (animation == ItemUseAnimation.EAT || animation == ItemUseAnimation.DRINK) {
                    // Only shrinks by one, unlike the game, which runs the item's own finishing
                    // such as food and effects.
                    useItem.shrink(1);
                    stopUsingItem();
                }
            }
        }
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHandItem : offHandItem;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandItem = stack;
        } else {
            offHandItem = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedItemHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void releaseUsingItem() {
        // Just stops, unlike the game, which first calls the item's release handling.
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    /** An event the server sent about this entity (29: its shield blocked a hit); sounds are not played here. */
    public void handleEntityEvent(byte id) {
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.contains(effect);
    }

    public boolean onClimbable() {
        return onClimbable;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public boolean isSleeping() {
        return sleeping;
    }
}
