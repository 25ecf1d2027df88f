/*
 * Checks that raising a shield holds a pose for its side until use is released, and that a
 * blacklisted shield is still used by the game but gets no pose.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.config.PunchyConfig;

class ShieldTest extends GameHarness {
    @AfterEach
    void releaseKeys() throws InterruptedException {
        releaseUseAfterGuard();
        // Fresh defaults drop the blacklist entry added below, so later tests pose the shield
        // again.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void raisingAShieldHoldsItsPoseUntilReleased() {
        holdAndSettle(InteractionHand.OFF_HAND, Items.SHIELD);
        mc.options.keyUse.setDown(true);
        tick(2);
        assertEquals("use_shield_left", poseClip());
        // 60 more ticks of holding use keep the same pose, and release clears it within one tick.
        tick(60);
        assertEquals("use_shield_left", poseClip());
        mc.options.keyUse.setDown(false);
        tick(1);
        assertNull(poseClip());

        // The same item in the main hand takes the right-side pose.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.SHIELD);
        mc.options.keyUse.setDown(true);
        tick(2);
        assertEquals("use_shield_right", poseClip());
    }

    @Test
    void aBlacklistedShieldGetsNoPose() {
        config(data -> data.itemBlacklist.add("minecraft:shield"));
        holdAndSettle(InteractionHand.OFF_HAND, Items.SHIELD);
        mc.options.keyUse.setDown(true);
        tick(5);
        assertTrue(mc.player.isUsingItem());
        assertNull(poseClip());
    }
}
