/*
 * Checks the spear's charge poses against its use ticks, the attack clip after release, the left
 * pose for an off-hand spear and no pose for a blacklisted one. After each test, use is released
 * through releaseUseAfterGuard and the default config is restored, so the blacklist doesn't carry
 * over.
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

class SpearTest extends GameHarness {
    @AfterEach
    void restore() throws InterruptedException {
        releaseUseAfterGuard();
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void chargingWalksThePoseStagesAndAnAttackSwingsTheSpear() throws InterruptedException {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SPEAR);
        mc.options.keyUse.setDown(true);
        // The spear's kinetic windows (delay 10; 40, 80, 120) end the stages after 30, 70 and 110 use ticks.
        tick(2);
        assertEquals("use_spear_pose_1", poseClip());
        // 2 + 38 = 40 use ticks, past the first stage's end at 30.
        tick(38);
        assertEquals("use_spear_pose_2", poseClip());
        // 80 use ticks, past 70; 40 more make 120, past 110, where no pose plays.
        tick(40);
        assertEquals("use_spear_pose_3_right", poseClip());
        tick(40);
        assertNull(poseClip(), "past the damage window the pose stops until use is released");
        mc.options.keyUse.setDown(false);
        tick(2);

        assertEquals("attack_spear", attackAfterUseGuard());
    }

    @Test
    void offHandSpearTakesTheLeftPoseAndABlacklistedSpearNone() throws InterruptedException {
        holdAndSettle(InteractionHand.OFF_HAND, Items.WOODEN_SPEAR);
        mc.options.keyUse.setDown(true);
        // 75 use ticks is past 70, so the off-hand spear is in its third stage.
        tick(75);
        assertEquals("use_spear_pose_3_left", poseClip());
        mc.options.keyUse.setDown(false);
        tick(2);
        // The swing is the main hand's, which holds no spear.
        assertEquals("attack", attackAfterUseGuard());

        config(data -> data.itemBlacklist.add("minecraft:wooden_spear"));
        tick(40);
        mc.options.keyUse.setDown(true);
        tick(5);
        // The game still uses the blacklisted spear; only the pose is held back.
        assertTrue(mc.player.isUsingItem());
        assertNull(poseClip());
    }
}
