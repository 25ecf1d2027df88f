// Stand-in for the game: the client side of the player's actions on blocks, entities and items (blocks never break).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    public boolean spectator;
    private boolean isDestroying;
    private BlockPos destroyBlockPos;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isSpectator() {
        return spectator;
    }

    /** Starts breaking a block that is not air. */
    public boolean startDestroyBlock(BlockPos pos, Direction direction) {
        if (spectator || minecraft.level.getBlockState(pos).isAir()) {
            return false;
        }
        isDestroying = true;
        destroyBlockPos = pos;
        return true;
    }

    /** Keeps breaking the same block; a different block starts anew. */
    public boolean continueDestroyBlock(BlockPos pos, Direction direction) {
        if (isDestroying && pos.equals(destroyBlockPos)) {
            return true;
        }
        return startDestroyBlock(pos, direction);
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyBlockPos = null;
    }

    /** A block item or a tool used on a block succeeds; nothing else does. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        if (spectator || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (stack.getItem() instanceof BlockItem
                || stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** An item with a use animation (bow, shield, food, ...) starts being used; a loaded crossbow fires instead. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (spectator || stack.isEmpty() || stack.getUseAnimation() == ItemUseAnimation.NONE) {
            return InteractionResult.PASS;
        }
        if (Boolean.TRUE.equals(stack.get(DataComponents.CHARGED_PROJECTILES))) {
            stack.set(DataComponents.CHARGED_PROJECTILES, null);
            return InteractionResult.CONSUME;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** Entities here have nothing to interact with. */
    public InteractionResult interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        // Always PASS; the game sends the interaction and lets the player interact with the
        // entity.
        return InteractionResult.PASS;
    }

    /**
     * Empty here; the game sends the attack and makes the player attack unless spectating.
     */
    public void attack(Player player, Entity target) {
    }

    /** A crossbow released after its whole use duration is loaded. */
    public void releaseUsingItem(Player player) {
        ItemStack stack = player.getUseItem();
        if (stack.getItem() instanceof CrossbowItem && player.getTicksUsingItem() >= stack.getUseDuration(player)) {
            stack.set(DataComponents.CHARGED_PROJECTILES, true);
        }
        player.releaseUsingItem();
    }
}
