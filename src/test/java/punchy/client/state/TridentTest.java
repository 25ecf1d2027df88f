/*
 * Checks which trident clip follows a charge: the hold pose while charging, the throw after enough
 * charge, nothing after a short one, and the loyalty or riptide throw for an enchanted trident.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class TridentTest extends GameHarness {
    @AfterEach
    void releaseKeys() throws InterruptedException {
        releaseUseAfterGuard();
    }

    /**
     * Puts the trident in the main hand, waits out the equip, holds use and checks the hold pose
     * two ticks in, then releases after chargeTicks use ticks in all and returns the clip one tick
     * later; for 15 that is 2 + 13 ticks held.
     */
    private static String chargeAndRelease(ItemStack trident, int chargeTicks) {
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, trident);
        tick(40);
        mc.options.keyUse.setDown(true);
        tick(2);
        assertEquals("use_trident", poseClip());
        tick(chargeTicks - 2);
        mc.options.keyUse.setDown(false);
        tick(1);
        return poseClip();
    }

    @SafeVarargs
    private static ItemStack trident(ResourceKey<Enchantment>... enchantments) {
        ItemStack stack = new ItemStack(Items.TRIDENT);
        for (ResourceKey<Enchantment> key : enchantments) {
            // Each given enchantment is looked up in the level's enchantment registry and added at
            // level 1.
            stack.enchant(mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), 1);
        }
        return stack;
    }

    @Test
    void chargingThenReleasingThrowsTheTrident() {
        assertEquals("use_trident_throw", chargeAndRelease(trident(), 15));
    }

    /** The game throws a trident released after 10 ticks of use, and not after 9. */
    @Test
    void theMinimumChargeTheGameThrowsAtPlaysTheThrow() {
        assertEquals("use_trident_throw", chargeAndRelease(trident(), 10));
        assertNull(chargeAndRelease(trident(), 9));
    }

    @Test
    void aShortChargeOnlyBlendsOutAndEnchantmentsPickTheThrow() {
        assertNull(chargeAndRelease(trident(), 5));
        assertEquals("use_trident_throw_loyalty", chargeAndRelease(trident(Enchantments.LOYALTY), 15));
        // With both enchantments, the riptide throw is the one chosen.
        assertEquals("use_trident_throw_riptide",
                chargeAndRelease(trident(Enchantments.LOYALTY, Enchantments.RIPTIDE), 15));
    }
}
