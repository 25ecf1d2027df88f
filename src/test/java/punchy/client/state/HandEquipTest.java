/*
 * Checks the equip clips. Changing the held item plays hand_out for the old item and then hand_in
 * for the new one, while a change that only damages the item plays nothing. Selecting another slot
 * that holds an identical item still counts as a switch, and an attack during the switch keeps
 * hand_in from following.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class HandEquipTest extends GameHarness {
    @Test
    void switchingItemsLowersTheOldItemThenRaisesTheNewOne() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        assertNull(poseClip());

        hold(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        tick(1);
        assertEquals("hand_out", poseClip());
        // hand_in follows hand_out, and nothing is queued after hand_in.
        assertEquals("hand_in", nextClip());
        assertNull(nextClip());
    }

    @Test
    void wearIsNoSwitchButAnotherSlotIsAndAnAttackCutsTheEquipShort() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        // Only the damage value changes. The item and the slot stay the same.
        mc.player.getMainHandItem().set(DataComponents.DAMAGE, 7);
        tick(1);
        assertNull(poseClip());

        // The same item in another hotbar slot still counts as a switch.
        mc.player.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        mc.player.getInventory().setSelectedSlot(1);
        tick(1);
        assertEquals("hand_out", poseClip());

        aimAtAMob();
        assertEquals("attack", attack());
        // For each of the 20 ticks after the attack, hand_in never starts.
        for (int i = 0; i < 20; i++) {
            tick(1);
            assertNotEquals("hand_in", poseClip());
        }
    }
}
