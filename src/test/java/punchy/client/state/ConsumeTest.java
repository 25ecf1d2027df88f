/*
 * Checks the eat and drink clips, what happens when a consume completes or is cancelled, and that
 * a blacklisted item gets no clip. Each test ends by releasing use through the harness and
 * restoring default config, so the blacklist does not leak into other tests.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.config.PunchyConfig;

class ConsumeTest extends GameHarness {
    @AfterEach
    void restore() throws InterruptedException {
        releaseUseAfterGuard();
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void eatingPlaysUseEatAndDrinkingUseDrink() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.BREAD);
        mc.options.keyUse.setDown(true);
        tick(3);
        assertEquals("use_eat", poseClip());
        mc.options.keyUse.setDown(false);
        tick(1);

        holdAndSettle(InteractionHand.MAIN_HAND, Items.MILK_BUCKET);
        mc.options.keyUse.setDown(true);
        tick(3);
        assertEquals("use_drink", poseClip());
    }

    @Test
    void aCompletedConsumeLetsTheClipFinishACancelledOneBlendsOut() {
        // Five apples are used so that eating one can be checked by the count dropping to four.
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 5));
        tick(40);
        mc.options.keyUse.setDown(true);
        tick(3);
        // Ticks until the apple is eaten, for at most 40 ticks.
        for (int i = 0; i < 40 && mc.player.isUsingItem(); i++) {
            tick(1);
        }
        // Eaten with the key still held: the clip keeps playing.
        assertEquals(4, mc.player.getMainHandItem().getCount());
        assertEquals("use_eat", poseClip());

        tick(3);
        assertTrue(mc.player.isUsingItem(), "the held key eats the next one");
        mc.options.keyUse.setDown(false);
        tick(1);
        // Releasing the key mid-consume cancels it, and the clip is gone on the next tick.
        assertNull(poseClip());

        config(data -> data.itemBlacklist.add("minecraft:apple"));
        mc.options.keyUse.setDown(true);
        tick(5);
        // The apple is still being used, but because it is blacklisted no clip plays.
        assertTrue(mc.player.isUsingItem());
        assertNull(poseClip());
    }
}
