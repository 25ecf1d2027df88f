package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.access.TransformablePart;
import punchy.client.state.MovementStateMachine;

class ArmFrameTest extends GameHarness {

    /** Degrees the right arm of the last frame is turned away from the given pose. */
    private static float turnFrom(Matrix4f rest) {
        return turnBetween(rest, rightArmPose());
    }

    private static final byte SHIELD_BLOCK_EVENT = 29;
    /**
     * Saved when the class loads, so restoreRootMotion can put back the value a test changed.
     */
    private static final float IDLE_INTENSITY = MovementStateMachine.IDLE_INTENSITY;

    @AfterEach
    void restoreRootMotion() {
        // These statics outlive a test, so each one is restored for the next test.
        MovementStateMachine.APPLY_TO_ARMS = true;
        MovementStateMachine.IDLE_INTENSITY = IDLE_INTENSITY;
        mc.options.keyUse.setDown(false);
    }

    @Test
    void attackWithSwordPosesRightArmAlongTheClip() {
        // The movement root (a job of its own) may still be easing after earlier tests' players;
        // without it the frame shows the clip alone.
        MovementStateMachine.APPLY_TO_ARMS = false;
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        TransformablePart rightArm = (TransformablePart) mc.gameRenderer.itemInHandRenderer.armParts.get("right_arm");
        Matrix4f rest = rightArmPose();
        // At rest the mod sets no explicit transform and leaves the game's pose.
        assertNull(rightArm.punchy$getExplicitTransform());

        mc.options.keyAttack.click();
        tick(2);
        assertEquals("attack", poseClip());
        assertNotNull(rightArm.punchy$getExplicitTransform());
        float early = turnFrom(rest);
        tick(2);
        float later = turnFrom(rest);
        // The clip turns right_arm from 0 towards -40 degrees: the drawn arm follows it frame by frame.
        assertTrue(early > 3.0f && later > early + 3.0f, early + " then " + later);

        tick(30);
        // 34 ticks after the click, the 1.5 s clip (30 ticks at 20 per second) has ended.
        assertNull(poseClip());
        assertNull(rightArm.punchy$getExplicitTransform());
        // Below 0.01 degrees: the explicit transform is gone, not just close to rest.
        assertTrue(turnFrom(rest) < 0.01f, "back at rest: " + turnFrom(rest));
    }

    @Test
    void anArmTheModStopsPosingMidClipIsDrawnInTheGamesPoseOnTheNextFrame() {
        MovementStateMachine.APPLY_TO_ARMS = false;
        holdAndSettle(InteractionHand.MAIN_HAND, Items.WOODEN_SWORD);
        Matrix4f rest = rightArmPose();

        // A shield that blacklists both hands, put in the off hand during an attack.
        config(data -> {
            data.itemBlacklist.add("minecraft:shield");
            data.blacklistApplyDualHanded.put("minecraft:shield", true);
        });
        attack();
        tick(1);
        assertTrue(turnFrom(rest) > 3.0f);
        hold(InteractionHand.OFF_HAND, Items.SHIELD);
        tick(1);
        // The change shows on the very next frame, with no blend back.
        assertTrue(turnFrom(rest) < 0.01f, "blacklisted: " + turnFrom(rest));

        // The mod switched off during an attack.
        hold(InteractionHand.OFF_HAND, Items.AIR);
        tick(40);
        attack();
        tick(1);
        assertTrue(turnFrom(rest) > 3.0f);
        config(data -> data.enableMod = false);
        tick(1);
        assertTrue(turnFrom(rest) < 0.01f, "mod off: " + turnFrom(rest));
    }

    @Test
    void aPacksArmMeshPoseMovesThatSidesArmOnly() throws IOException {
        // With root motion off, only the tuning moves the arm.
        MovementStateMachine.APPLY_TO_ARMS = false;
        // Lets a hand equip left over from an earlier test's items finish.
        tick(40);
        Matrix4f right = rightArmPose();
        Matrix4f left = new Matrix4f(mc.gameRenderer.itemInHandRenderer.lastArmPoses.get(HumanoidArm.LEFT));
        writePackFile("arm_mesh_pack", "punchy/default_tuning.json", """
                {"armMesh": {"global": {"right": {"scale": 1, "offX": 0.25, "rotZ": 20}}}}
                """);
        mc.reloadResources();
        tick(1);

        // The rotation acts about the arm's pivot, which moves by the offset alone.
        Vector3f moved = rightArmPose().getTranslation(new Vector3f()).sub(right.getTranslation(new Vector3f()));
        // The translation moves by exactly offX, so the 20 degree turn is about the pivot, not the
        // origin.
        assertTrue(moved.distance(0.25f, 0.0f, 0.0f) < 1.0e-4f, "moved " + moved);
        assertEquals(20.0f, turnFrom(right), 0.01f);
        // Matching to 1e-6 shows the right-side tuning leaves the left arm alone.
        assertTrue(left.equals(mc.gameRenderer.itemInHandRenderer.lastArmPoses.get(HumanoidArm.LEFT), 1.0e-6f));
    }

    @Test
    void aShieldBlockMakesTheRaisedShieldArmRecoilAndSettle() throws InterruptedException {
        // No idle sway, so poses can settle within the tolerances below.
        MovementStateMachine.IDLE_INTENSITY = 0.0F;
        holdAndSettle(InteractionHand.MAIN_HAND, Items.SHIELD);
        // The movement springs settle in frame time, which earlier tests' frames hardly advance.
        framesLater(20);
        mc.player.handleEntityEvent(SHIELD_BLOCK_EVENT);
        Matrix4f lowered = framesLater(5);
        // With the shield lowered, the block event must leave the pose still from frame to frame.
        assertTrue(lowered.equals(framesLater(1), 1.0e-4f), "no shield raised, no recoil");

        mc.options.keyUse.setDown(true);
        Matrix4f raised = framesLater(20);
        mc.player.handleEntityEvent(SHIELD_BLOCK_EVENT);
        float recoil = rightArmPose().getTranslation(new Vector3f())
                .distance(framesLater(2).getTranslation(new Vector3f()));
        assertTrue(recoil > 0.01f, "recoil " + recoil);
        // 30 frames later the arm must be back within 1e-3 of the raised pose.
        assertTrue(raised.equals(framesLater(30), 1.0e-3f), "settled");
        mc.options.keyUse.setDown(false);
    }
}
