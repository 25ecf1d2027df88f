package punchy.client.state;

import static com.mojang.blaze3d.platform.InputConstants.KEY_SPACE;
import static com.mojang.blaze3d.platform.InputConstants.KEY_W;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

/**
 * The sway springs run on frame time, so frames here are 50 ms apart as at 20 frames a second. The idle breathing is
 * turned off, so standing still leaves the arm where it is.
 */
class MovementSwayTest extends GameHarness {
    private static final float IDLE_INTENSITY = MovementStateMachine.IDLE_INTENSITY;
    private Matrix4f still;
    private float stillChange;

    @BeforeEach
    void standStill() throws InterruptedException {
        MovementStateMachine.IDLE_INTENSITY = 0.0F;
        for (int i = 0; i < 20; i++) {
            frame();
        }
        Matrix4f before = frame();
        still = frame();
        stillChange = change(before, still);
    }

    @AfterEach
    void land() throws InterruptedException {
        MovementStateMachine.IDLE_INTENSITY = IDLE_INTENSITY;
        mc.keyRelease(KEY_W);
        mc.keyRelease(KEY_SPACE);
        mc.player.vehicle = null;
        mc.player.zza = 0.0F;
        mc.player.onGround = true;
        mc.player.setDeltaMovement(0.0, 0.0, 0.0);
        // The springs settle in frame time, which later tests' frames hardly advance.
        for (int i = 0; i < 20; i++) {
            frame();
        }
    }

    /** One tick and frame after 50 ms; the right arm's pose in that frame. */
    private static Matrix4f frame() throws InterruptedException {
        Thread.sleep(50);
        tick(1);
        return rightArmPose();
    }

    private static float change(Matrix4f a, Matrix4f b) {
        float max = 0.0F;
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                max = Math.max(max, Math.abs(a.get(column, row) - b.get(column, row)));
            }
        }
        return max;
    }

    @Test
    void walkingMovesTheArmRootInTheNextFrame() throws InterruptedException {
        mc.keyPress(KEY_W);
        mc.player.zza = 1.0F;
        float walked = change(still, frame());
        assertTrue(walked > 5 * stillChange, walked + " vs " + stillChange);
    }

    @Test
    void jumpingMovesTheArmRootInTheNextFrame() throws InterruptedException {
        mc.keyPress(KEY_SPACE);
        mc.player.onGround = false;
        mc.player.setDeltaMovement(0.0, 0.42, 0.0);
        float jumped = change(still, frame());
        assertTrue(jumped > 5 * stillChange, jumped + " vs " + stillChange);
    }

    @Test
    void noSwayInABoat() throws InterruptedException {
        board();
        // The paddles' hand_out and hand_in play first.
        for (int i = 0; i < 20; i++) {
            frame();
        }
        Matrix4f seated = frame();
        mc.player.zza = 1.0F;
        assertEquals(0.0F, change(seated, frame()));
    }
}
