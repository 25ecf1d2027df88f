/*
 * Checks the water overlay clips: swimming under water, walking in one block of water, falling
 * toward water, and drying out after a long soak or after rain. Each test sets water blocks and
 * the player's water and ground flags directly, then ticks and reads the swim clip and the swim
 * handler's arm and time. The keys, the rain and the config are reset after each test.
 */
package punchy.client.state;

import static com.mojang.blaze3d.platform.InputConstants.KEY_A;
import static com.mojang.blaze3d.platform.InputConstants.KEY_W;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

class SwimTest extends GameHarness {
    /**
     * Water here and in the block above puts the player under; water here alone is shallow.
     */
    private static final BlockPos FEET = new BlockPos(0, 0, 0);

    /** Lets a hand equip left over from an earlier test's items finish. */
    @BeforeEach
    void settle() {
        tick(40);
    }

    @AfterEach
    void releaseKeysAndConfig() {
        mc.keyRelease(KEY_W);
        mc.keyRelease(KEY_A);
        mc.level.rainLevel = 0.0F;
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    /** Two blocks of water at the player's feet, the player under it. */
    private static void submerge() {
        mc.level.setBlockAndUpdate(FEET, Blocks.WATER.defaultBlockState());
        mc.level.setBlockAndUpdate(FEET.above(), Blocks.WATER.defaultBlockState());
        mc.player.inWater = true;
        mc.player.underWater = true;
        mc.player.onGround = false;
    }

    /** Back on the stone floor, out of the water. */
    private static void climbOut() {
        mc.level.setBlockAndUpdate(FEET, Blocks.AIR.defaultBlockState());
        mc.level.setBlockAndUpdate(FEET.above(), Blocks.AIR.defaultBlockState());
        mc.player.inWater = false;
        mc.player.underWater = false;
        mc.player.onGround = true;
    }

    @Test
    void swimmingForwardLoopsSwimingOnBothArmsUntilThePlayerStops() {
        submerge();
        tick(1);
        // Being under water with no movement input plays no clip.
        assertNull(swimClip());

        mc.keyPress(KEY_W);
        tick(30);
        assertEquals("swiming", swimClip());
        // No active arm here means the clip plays on both arms.
        assertNull(PunchyAnimationManager.SWIM_HANDLER.getActiveArm());

        mc.keyRelease(KEY_W);
        tick(1);
        assertNull(swimClip());
    }

    @Test
    void shallowWaterPlaysWalkOnWaterFrozenWhileStandingAndRunningWhileWalking() {
        mc.level.setBlockAndUpdate(FEET, Blocks.WATER.defaultBlockState());
        mc.player.inWater = true;
        tick(10);
        assertEquals("walk_on_water", swimClip());
        // Standing still holds the clip at time zero; walking below makes its time advance.
        assertEquals(0.0F, PunchyAnimationManager.SWIM_HANDLER.getCurrentTime());

        mc.keyPress(KEY_W);
        tick(15);
        assertEquals("walk_on_water", swimClip());
        assertTrue(PunchyAnimationManager.SWIM_HANDLER.getCurrentTime() > 0.0F);
    }

    @Test
    void fallingTowardWaterFiveBlocksDownPlaysFallingInWaterUntilTheSplash() {
        BlockPos water = new BlockPos(0, -10, 0);
        // Clearing the block below the feet opens a drop to the water set ten blocks down, and the
        // fall distance and downward speed are set by hand.
        mc.level.setBlockAndUpdate(new BlockPos(0, -1, 0), Blocks.AIR.defaultBlockState());
        mc.level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
        mc.player.onGround = false;
        mc.player.fallDistance = 3.0;
        mc.player.setDeltaMovement(0.0, -0.5, 0.0);
        tick(2);
        assertEquals("falling_in_water", swimClip());

        // Reaching the water ends the clip within a tick.
        mc.player.setPos(0.5, water.getY(), 0.5);
        mc.player.inWater = true;
        tick(1);
        assertNull(swimClip());
    }

    @Test
    void leavingWaterAfterALongSoakAndRainEndingPlayDryOut() {
        submerge();
        // 80 ticks under water count as a soak, so leaving the water plays the dry-out clip, which
        // ends within 40 ticks.
        tick(80);
        climbOut();
        tick(1);
        assertEquals("dry_out", swimClip());
        tick(40);
        assertNull(swimClip());

        mc.level.rainLevel = 1.0F;
        tick(20);
        mc.level.rainLevel = 0.0F;
        // After 20 ticks of rain, the clip starts on the 30th tick once the rain stops, not on the
        // 29th.
        tick(29);
        assertNull(swimClip());
        tick(1);
        assertEquals("dry_out", swimClip());
    }

    @Test
    void waterOverlayRules() {
        // A single strafe swims with the opposite arm only.
        submerge();
        mc.keyPress(KEY_A);
        tick(2);
        assertEquals("swiming", swimClip());
        // Strafing left with A swims with the right arm.
        assertEquals(HumanoidArm.RIGHT, PunchyAnimationManager.SWIM_HANDLER.getActiveArm());
        mc.keyRelease(KEY_A);

        // Short contact with water or rain is no soak: no dry-out follows.
        climbOut();
        tick(1);
        assertNull(swimClip());
        mc.level.rainLevel = 1.0F;
        // 19 ticks of rain, where the 20 in the test above did soak, bring no dry-out.
        tick(19);
        mc.level.rainLevel = 0.0F;
        tick(40);
        assertNull(swimClip());

        // The options turn the overlays off.
        config(data -> data.enableSwimAnimation = false);
        submerge();
        mc.keyPress(KEY_W);
        tick(2);
        assertNull(swimClip());
        climbOut();
        config(data -> data.enableWalkOnWaterAnimation = false);
        mc.level.setBlockAndUpdate(FEET, Blocks.WATER.defaultBlockState());
        mc.player.inWater = true;
        tick(2);
        assertNull(swimClip());
        config(data -> data.enableDryOutAnimation = false);
        submerge();
        tick(80);
        climbOut();
        tick(1);
        assertNull(swimClip());
    }
}
