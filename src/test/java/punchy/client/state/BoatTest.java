/*
 * Drives rowing and paddle display in a boat from the keyboard and config. board() seats the
 * player, W, S and A set the rowing, and swimClip() and poseClip() report the clips playing on the
 * two handlers. BoatPaddleInHandRenderer is asked per arm whether a paddle is active and what pose
 * it has. Teardown releases every key used, restores default config and clears the vehicle,
 * because these would otherwise carry into the next test.
 */
package punchy.client.state;

import static com.mojang.blaze3d.platform.InputConstants.KEY_A;
import static com.mojang.blaze3d.platform.InputConstants.KEY_S;
import static com.mojang.blaze3d.platform.InputConstants.KEY_W;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.BoatPaddleInHandRenderer;
import punchy.config.PunchyConfig;

class BoatTest extends GameHarness {
    /** Lets a hand equip left over from an earlier test's items finish. */
    @BeforeEach
    void settle() {
        tick(40);
    }

    @AfterEach
    void leaveTheBoat() {
        mc.keyRelease(KEY_W);
        mc.keyRelease(KEY_S);
        mc.keyRelease(KEY_A);
        mc.options.keyUse.setDown(false);
        // Restores default config, undoing the disable option that two of the tests switch on.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        // Clearing the vehicle and ticking once lets the handlers see the player leave the boat
        // before the next test.
        mc.player.vehicle = null;
        tick(1);
    }

    @Test
    void rowingForwardPlaysRowingAndBackwardRowingBack() {
        board();
        // Twenty ticks let the boarding clip settle. With no key held, no rowing clip plays.
        tick(20);
        assertNull(swimClip());

        mc.keyPress(KEY_W);
        tick(2);
        assertEquals("rowing", swimClip());

        mc.keyRelease(KEY_W);
        mc.keyPress(KEY_S);
        tick(2);
        assertEquals("rowing_back", swimClip());

        mc.keyRelease(KEY_S);
        tick(1);
        // Once the key is released, rowing stops on the next tick.
        assertNull(swimClip());
    }

    @Test
    void paddlesShowInTheFreeArms() {
        // The bow goes into the main hand before boarding. The right arm therefore holds an item
        // and still gets a paddle.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.BOW);
        board();
        tick(1);
        // Boarding raises the arms with hand_out and gives each arm a paddle.
        assertEquals("hand_out", poseClip());
        assertNotNull(BoatPaddleInHandRenderer.getPaddlePose(HumanoidArm.LEFT));
        assertNotNull(BoatPaddleInHandRenderer.getPaddlePose(HumanoidArm.RIGHT));
        tick(20);

        // Drawing the bow takes the right arm off its paddle; letting go gives it back.
        mc.options.keyUse.setDown(true);
        tick(3);
        // While the bow is drawn, the right arm reports no paddle and no pose. The left arm keeps
        // its own paddle.
        assertFalse(BoatPaddleInHandRenderer.isActive(HumanoidArm.RIGHT));
        assertNull(BoatPaddleInHandRenderer.getPaddlePose(HumanoidArm.RIGHT));
        assertNotNull(BoatPaddleInHandRenderer.getPaddlePose(HumanoidArm.LEFT));

        mc.options.keyUse.setDown(false);
        tick(1);
        assertTrue(BoatPaddleInHandRenderer.isActive(HumanoidArm.RIGHT));
        // As the right paddle returns, hand_out plays again.
        assertEquals("hand_out", poseClip());
    }

    @Test
    void boatRules() {
        // Turning left rows with the right arm only.
        board();
        tick(20);
        mc.keyPress(KEY_A);
        tick(2);
        assertEquals("rowing", swimClip());
        // A left turn makes only the right arm active.
        assertEquals(HumanoidArm.RIGHT, PunchyAnimationManager.SWIM_HANDLER.getActiveArm());

        // Leaving the boat stops rowing and takes the paddles away.
        mc.player.vehicle = null;
        tick(1);
        assertNull(swimClip());
        assertFalse(BoatPaddleInHandRenderer.isActive(HumanoidArm.LEFT));

        // The option turns rowing and paddles off.
        config(data -> data.disableBoatFirstPersonAnimations = true);
        board();
        mc.keyPress(KEY_W);
        tick(2);
        // Even with W held, neither handler plays a clip and neither arm has a paddle pose.
        assertNull(swimClip());
        assertNull(poseClip());
        assertNull(BoatPaddleInHandRenderer.getPaddlePose(HumanoidArm.LEFT));
    }

    @Test
    void theOptionSwitchedOnMidRideStopsRowingAndTakesThePaddlesAway() {
        board();
        tick(20);
        mc.keyPress(KEY_W);
        tick(2);
        assertEquals("rowing", swimClip());
        assertTrue(BoatPaddleInHandRenderer.isActive(HumanoidArm.RIGHT));

        config(data -> data.disableBoatFirstPersonAnimations = true);
        // One tick is enough for the option to take effect mid-ride.
        tick(1);
        assertNull(swimClip());
        assertFalse(BoatPaddleInHandRenderer.isActive(HumanoidArm.RIGHT));
        assertNull(BoatPaddleInHandRenderer.getPaddlePose(HumanoidArm.LEFT));

        // Switched off again, the paddles come back with hand_out and rowing follows.
        config(data -> data.disableBoatFirstPersonAnimations = false);
        tick(1);
        assertEquals("hand_out", poseClip());
        // Thirty ticks let hand_out finish, and then rowing resumes because W is still held.
        tick(30);
        assertEquals("rowing", swimClip());
    }
}
