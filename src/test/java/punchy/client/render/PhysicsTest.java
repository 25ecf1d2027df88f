package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.config.PunchyConfig;

class PhysicsTest extends GameHarness {
    private static final String PACK = "physics_test_pack";

    /** Frames at a screen's pace: the springs integrate over wall-clock time. */
    private static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // 16 ms is about 60 frames a second.
            Thread.sleep(16);
            tick(1);
        }
    }

    /** Whether the item of that arm was drawn with the arm's own pose in the last frame. */
    private static boolean itemFollowsArm(HumanoidArm arm) {
        var renderer = mc.gameRenderer.itemInHandRenderer;
        // Equal poses, to 1e-4, mean the item has no physics offset.
        return renderer.lastItemPoses.get(arm).equals(renderer.lastArmPoses.get(arm), 1.0e-4f);
    }

    /** Degrees the right hand's item is turned away from its arm in the last frame. */
    private static float itemTurnFromArm() {
        var poses = mc.gameRenderer.itemInHandRenderer;
        return turnBetween(poses.lastArmPoses.get(HumanoidArm.RIGHT), poses.lastItemPoses.get(HumanoidArm.RIGHT));
    }

    /** Holds the item until its pendulum settles, turns the camera; how much farther the item turns from the arm. */
    private static float swingAfter(Item item, Runnable turn) throws InterruptedException {
        holdAndSettle(InteractionHand.MAIN_HAND, item);
        // 30 frames of 16 ms, about half a second, let the pendulum come to rest.
        frames(30);
        float before = itemTurnFromArm();
        turn.run();
        frames(10);
        // The difference from before, so a resting tilt does not count as a swing.
        return itemTurnFromArm() - before;
    }

    @Test
    void pendulumModesSwingTheItemAfterACameraTurn() throws Exception {
        // Stiff, well damped pendulums that ignore the walk sway settle soon after the hand equip.
        writePackFile(PACK, "punchy/default_tuning.json", """
                {"item": {"PICKAXE": {"physics": {"name": "FORWARD_PENDULUM", "gravity": 100, "speed": 0.2, "motionSens": 0}},
                  "AXE": {"physics": {"name": "swing", "gravity": 100, "speed": 0.2, "motionSens": 0}}}}
                """);
        mc.reloadResources();

        // A 40 degree pitch turn must add more than 10 degrees of tilt.
        assertTrue(swingAfter(Items.IRON_PICKAXE, () -> mc.player.setXRot(40.0F)) > 10.0f, "the pickaxe swings");
        // A "swing" pendulum keeps its roll axis, so a yaw turn rolls the axe.
        assertTrue(swingAfter(Items.IRON_AXE, () -> mc.player.setYRot(mc.player.getYRot() + 60.0F)) > 5.0f, "the axe rolls");
    }

    @Test
    void slimeBallAndSlimeBlockSquashOnJump() throws Exception {
        // The off hand first, so both items finish equipping during the main hand's settle.
        hold(InteractionHand.OFF_HAND, Items.SLIME_BLOCK);
        holdAndSettle(InteractionHand.MAIN_HAND, Items.SLIME_BALL);
        assertTrue(itemFollowsArm(HumanoidArm.RIGHT));
        assertTrue(itemFollowsArm(HumanoidArm.LEFT));

        // Off the ground and rising at 0.42, the rise both slime tests squash on.
        mc.player.onGround = false;
        mc.player.setDeltaMovement(0.0, 0.42, 0.0);
        frames(3);
        assertFalse(itemFollowsArm(HumanoidArm.RIGHT), "slime ball squashed");
        assertFalse(itemFollowsArm(HumanoidArm.LEFT), "slime block squashed");
    }

    @Test
    void slimeBallSettlesIntoTheRiseSquashAtTenFramesASecond() throws Exception {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.SLIME_BALL);
        mc.player.onGround = false;
        mc.player.setDeltaMovement(0.0, 0.42, 0.0);
        for (int i = 0; i < 12; i++) {
            // 110 ms per frame, just under ten frames a second, tests the squash at a low frame
            // rate.
            Thread.sleep(110);
            tick(1);
        }
        var poses = mc.gameRenderer.itemInHandRenderer;
        // The inverse arm pose times the item pose leaves the item's own offset, and m11 is its
        // height scale. Worked: 1 - 0.45 * 0.42 / 0.6 = 1 - 0.315 = 0.685.
        Matrix4f slime = new Matrix4f(poses.lastArmPoses.get(HumanoidArm.RIGHT)).invert()
                .mul(poses.lastItemPoses.get(HumanoidArm.RIGHT));
        // A steady rise of 0.42 squashes the ball's height to 1 - 0.45 * 0.42 / 0.6.
        assertEquals(0.685f, slime.m11(), 0.02f);
    }

    @Test
    void turningWithAMaceTiltsTheDrawnMaceUnlessNativeItemPhysicsDisabled() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.MACE);
        // Defaults apart from this one flag, which alone must stop the tilt.
        config(data -> data.disableNativeItemPhysics = true);
        mc.player.setYRot(mc.player.getYRot() + 40.0F);
        tick(3);
        assertTrue(itemFollowsArm(HumanoidArm.RIGHT), "no tilt: " + itemTurnFromArm());

        // Back to defaults with the flag off before the second turn.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        mc.player.setYRot(mc.player.getYRot() + 40.0F);
        tick(3);
        assertTrue(itemTurnFromArm() > 3.0f, "the mace head trails the turn: " + itemTurnFromArm());
    }
}
