package punchy.client.state;

import static com.mojang.blaze3d.platform.InputConstants.KEY_SPACE;
import static com.mojang.blaze3d.platform.InputConstants.KEY_W;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

/**
 * The sway springs run on frame time, so frames here are 50 ms apart as at 20 frames a second. The idle breathing is
 * turned off, so standing still leaves the arm where it is.
 */
class MovementSwayTest extends GameHarness {
    /**
     * Kept so the idle breathing can be restored after each test, since the field is static and
     * later test classes share it.
     */
    private static final float IDLE_INTENSITY = MovementStateMachine.IDLE_INTENSITY;
    private Matrix4f still;
    private float stillChange;

    @BeforeEach
    void standStill() throws InterruptedException {
        MovementStateMachine.IDLE_INTENSITY = 0.0F;
        // Lets the springs settle before the two frames that measure standing still are taken.
        framesLater(20);
        Matrix4f before = framesLater(1);
        still = framesLater(1);
        // The change between two still frames is the noise floor, and a "moves" check must beat it
        // five times over.
        stillChange = change(before, still);
    }

    @AfterEach
    void land() throws InterruptedException {
        MovementStateMachine.IDLE_INTENSITY = IDLE_INTENSITY;
        mc.keyRelease(KEY_W);
        mc.keyRelease(KEY_SPACE);
        // Clears the seat left by noSwayInABoat so the next test starts on foot.
        mc.player.vehicle = null;
        mc.player.zza = 0.0F;
        mc.player.onGround = true;
        mc.player.setDeltaMovement(0.0, 0.0, 0.0);
        // The springs settle in frame time, which later tests' frames hardly advance.
        framesLater(20);
    }

    /**
     * The largest difference between any of the 16 matrix entries; it is 0 only when the two
     * matrices are equal entry for entry.
     */
    private static float change(Matrix4f a, Matrix4f b) {
        float max = 0.0F;
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                max = Math.max(max, Math.abs(a.get(column, row) - b.get(column, row)));
            }
        }
        return max;
    }

    /** The farthest the right hand (10 pixels down the arm) gets from where it stood still, over 20 frames. */
    private float handSway() throws InterruptedException {
        // The point 0.625 blocks (10/16) along the arm's Y axis stands for the hand; at 16 pixels
        // a block the whole arm is 12 pixels, or 0.75 blocks.
        Vector3f rest = still.transformPosition(new Vector3f(0.0F, 0.625F, 0.0F));
        float max = 0.0F;
        for (int i = 0; i < 20; i++) {
            max = Math.max(max, framesLater(1).transformPosition(new Vector3f(0.0F, 0.625F, 0.0F)).distance(rest));
        }
        return max;
    }

    @Test
    void walkingStrafingAndSprintingSwayTheHandBySmallFractionsOfTheArm() throws InterruptedException {
        mc.keyPress(KEY_W);
        mc.player.zza = 1.0F;
        mc.player.walkAnimation.speed = 0.6F;
        assertTrue(change(still, framesLater(1)) > 5 * stillChange, "the arm moves in the next frame");
        float walked = handSway();
        mc.player.sprinting = true;
        mc.player.walkAnimation.speed = 1.0F;
        float sprinted = handSway();
        mc.player.sprinting = false;
        mc.player.zza = 0.0F;
        mc.player.xxa = 1.0F;
        float strafed = handSway();
        mc.player.xxa = 0.0F;

        // The arm is 0.75 blocks long.
        assertTrue(walked > 0.03F && walked < 0.25F, "walk " + walked);
        assertTrue(strafed > 0.03F && strafed < 0.25F, "strafe " + strafed);
        // Sprinting must sway the hand more than walking does, yet stay under 0.3 of a block.
        assertTrue(sprinted > walked && sprinted < 0.3F, "sprint " + sprinted + " vs walk " + walked);
    }

    @Test
    void jumpingMovesTheArmRootInTheNextFrame() throws InterruptedException {
        mc.keyPress(KEY_SPACE);
        mc.player.onGround = false;
        mc.player.setDeltaMovement(0.0, 0.42, 0.0);
        float jumped = change(still, framesLater(1));
        assertTrue(jumped > 5 * stillChange, jumped + " vs " + stillChange);
    }

    @Test
    void noSwayInABoat() throws InterruptedException {
        board();
        // The paddles' hand_out and hand_in play first.
        framesLater(20);
        Matrix4f seated = framesLater(1);
        mc.player.zza = 1.0F;
        // Exactly zero, below even the standing noise: while seated the sway adds nothing at all.
        assertEquals(0.0F, change(seated, framesLater(1)));
    }
}
