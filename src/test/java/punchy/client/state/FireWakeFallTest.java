/*
 * Checks three pose clips started by changes in player state. put_out_fire plays when burning
 * ends, wake_up plays when sleeping ends, and a pack-added falling clip loops in the air until
 * landing. Fire and wake fire on the transition rather than the state itself, so each test sets a
 * state, ticks, then clears it. Falling needs the pack that addFallingPack writes and reloads.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;

class FireWakeFallTest extends GameHarness {
    @BeforeEach
    void settle() {
        // Lets a clip an earlier test left running end.
        tick(20);
    }

    /** The bundled clips hold no "falling"; a pack gives the type's clip and a default entry for falls of 5+ blocks. */
    private static void addFallingPack() throws IOException {
        // Both clips loop and move both arms. falling_far is the clip the default entry names.
        writePackFile("titems_falling", "punchy/animations/falling.animation.json", """
                {"format_version": "1.8.0", "animations": {
                  "falling": {"animation_length": 1.0, "loop": true, "effects": "dual_handed",
                    "bones": {"right_arm": {"rotation": [-45, 0, 0]}, "left_arm": {"rotation": [-45, 0, 0]}}},
                  "falling_far": {"animation_length": 1.0, "loop": true, "effects": "dual_handed",
                    "bones": {"right_arm": {"rotation": [-90, 0, 0]}, "left_arm": {"rotation": [-90, 0, 0]}}}}}
                """);
        // min_blocks 5 selects falling_far for drops of five blocks or more. Shorter falls play
        // the type's own clip, falling.
        writePackFile("titems_falling", "punchy/default_tuning.json", """
                {"default_animations": [{"type": "falling", "min_blocks": 5, "name": "falling_far"}]}
                """);
        mc.reloadResources();
    }

    @Test
    void puttingOutAFirePlaysPutOutFireOncePerIgnition() {
        mc.player.setRemainingFireTicks(60);
        // While the player is still burning, no clip plays.
        tick(5);
        assertNull(poseClip());
        mc.player.setRemainingFireTicks(0);
        tick(1);
        assertEquals("put_out_fire", poseClip());
        assertNull(PunchyAnimationManager.POSE_HANDLER.getActiveArm(), "both arms");

        // Forty ticks let the clip end, and with no new ignition it does not replay.
        tick(40);
        assertNull(poseClip(), "played once, no replay without a new ignition");
        mc.player.setRemainingFireTicks(20);
        tick(1);
        mc.player.setRemainingFireTicks(0);
        tick(1);
        assertEquals("put_out_fire", poseClip());
    }

    @Test
    void wakingUpPlaysWakeUpButInterruptsNoOtherClip() {
        mc.player.sleeping = true;
        tick(10);
        assertNull(poseClip());
        mc.player.sleeping = false;
        tick(1);
        assertEquals("wake_up", poseClip());

        // Forty-five ticks let wake_up end.
        tick(45);
        assertNull(poseClip());
        // The fire goes out while the player is asleep, and waking follows a tick later.
        // put_out_fire is still playing, so wake_up does not replace it.
        mc.player.setRemainingFireTicks(20);
        mc.player.sleeping = true;
        tick(1);
        mc.player.setRemainingFireTicks(0);
        tick(1);
        mc.player.sleeping = false;
        tick(1);
        assertEquals("put_out_fire", poseClip());
    }

    @Test
    void aLongFallLoopsItsFallingClipUntilLanding() throws IOException {
        addFallingPack();
        // y 6 above a landing at y 0 is a six-block drop, over the five-block threshold, so
        // falling_far plays.
        mc.player.setPos(0.5, 6.0, 0.5);
        mc.player.onGround = false;
        tick(1);
        assertEquals("falling_far", poseClip());
        tick(20);
        assertEquals("falling_far", poseClip());
        mc.player.setPos(0.5, 0.0, 0.5);
        mc.player.onGround = true;
        tick(1);
        assertNull(poseClip());
    }

    @Test
    void fallingNeedsHeightOrADescentOutOfWaterAndLeavesAnAttackAlone() throws IOException, InterruptedException {
        addFallingPack();
        // One block up with no downward speed does not count as a fall.
        mc.player.setPos(0.5, 1.0, 0.5);
        mc.player.onGround = false;
        tick(1);
        assertNull(poseClip(), "one block up, not descending");
        // A downward speed makes it a fall, but below five blocks, so the plain falling clip
        // plays.
        mc.player.setDeltaMovement(0.0, -0.1, 0.0);
        tick(1);
        assertEquals("falling", poseClip(), "a short fall takes the type's clip");

        mc.player.setPos(0.5, 6.0, 0.5);
        // Even six blocks up, being in water stops the falling clip.
        mc.player.inWater = true;
        tick(1);
        assertNull(poseClip());
        mc.player.inWater = false;
        mc.player.onGround = true;
        tick(1);

        // The attack clip is already playing when the player leaves the ground, and three ticks
        // later it has not been replaced.
        assertEquals("attack", attackAfterUseGuard());
        mc.player.onGround = false;
        tick(3);
        assertEquals("attack", poseClip());
    }
}
