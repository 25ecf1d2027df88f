package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.access.TransformablePart;
import punchy.client.state.MovementStateMachine;

class ArmFrameTest extends GameHarness {

    /** Degrees the right arm of the last frame is turned away from the given pose. */
    private static float turnFrom(Matrix4f rest) {
        return turnBetween(rest, mc.gameRenderer.itemInHandRenderer.lastArmPoses.get(HumanoidArm.RIGHT));
    }

    @AfterEach
    void restoreRootMotion() {
        MovementStateMachine.APPLY_TO_ARMS = true;
    }

    @Test
    void attackWithSwordPosesRightArmAlongTheClip() {
        // The movement root (a job of its own) may still be easing after earlier tests' players;
        // without it the frame shows the clip alone.
        MovementStateMachine.APPLY_TO_ARMS = false;
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        TransformablePart rightArm = (TransformablePart) mc.gameRenderer.itemInHandRenderer.armParts.get("right_arm");
        Matrix4f rest = rightArmPose();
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
        assertNull(poseClip());
        assertNull(rightArm.punchy$getExplicitTransform());
        assertTrue(turnFrom(rest) < 0.01f, "back at rest: " + turnFrom(rest));
    }
}
