package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class HandEquipTest extends GameHarness {
    /** Ticks until the pose clip changes (at most 40 ticks) and returns the new one. */
    private static String nextClip() {
        String start = poseClip();
        for (int i = 0; i < 40 && Objects.equals(start, poseClip()); i++) {
            tick(1);
        }
        return poseClip();
    }

    @Test
    void switchingItemsLowersTheOldItemThenRaisesTheNewOne() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        assertNull(poseClip());

        hold(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        tick(1);
        assertEquals("hand_out", poseClip());
        assertEquals("hand_in", nextClip());
        assertNull(nextClip());
    }

    @Test
    void wearIsNoSwitchButAnotherSlotIsAndAnAttackCutsTheEquipShort() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        mc.player.getMainHandItem().set(DataComponents.DAMAGE, 7);
        tick(1);
        assertNull(poseClip());

        // The same item in another hotbar slot still counts as a switch.
        mc.player.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        mc.player.getInventory().setSelectedSlot(1);
        tick(1);
        assertEquals("hand_out", poseClip());

        mc.hitResult = new EntityHitResult(new Entity(mc.level) {
        }, new Vec3(0.5, 1.5, 2.0));
        mc.options.keyAttack.click();
        tick(1);
        assertEquals("attack", poseClip());
        for (int i = 0; i < 20; i++) {
            tick(1);
            assertNotEquals("hand_in", poseClip());
        }
    }
}
