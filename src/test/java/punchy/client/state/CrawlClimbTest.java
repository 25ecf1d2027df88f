/*
 * Checks the crawl and climb loops on the swim handler. Setting visuallySwimming or onClimbable
 * puts the player in the state, but the clip plays only while the player moves, by W or by sliding
 * down a ladder, and it stops a tick after the movement ends. Options turn both off, and an attack
 * while crawling still drives the arm. Teardown releases W and restores default config.
 */
package punchy.client.state;

import static com.mojang.blaze3d.platform.InputConstants.KEY_W;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.access.TransformablePart;
import punchy.config.PunchyConfig;

class CrawlClimbTest extends GameHarness {
    /** Lets a hand equip left over from an earlier test's items finish. */
    @BeforeEach
    void settle() {
        tick(40);
    }

    @AfterEach
    void releaseKeysAndConfig() {
        mc.keyRelease(KEY_W);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    @Test
    void crawlingLoopsCrawlWhileMovingAndStopsWhenThePlayerStops() {
        mc.player.visuallySwimming = true;
        tick(1);
        // The player is in the state but not moving, so no clip plays yet.
        assertNull(swimClip());

        mc.keyPress(KEY_W);
        // Once the player moves, thirty ticks are enough for the loop to be playing.
        tick(30);
        assertEquals("crawl", swimClip());

        mc.keyRelease(KEY_W);
        tick(1);
        assertNull(swimClip());
    }

    @Test
    void climbingLoopsClimbWhileMovingAndStopsWhenThePlayerStops() {
        mc.player.onClimbable = true;
        tick(1);
        assertNull(swimClip());

        mc.keyPress(KEY_W);
        tick(30);
        assertEquals("climb", swimClip());

        mc.keyRelease(KEY_W);
        tick(1);
        assertNull(swimClip());
    }

    @Test
    void crawlAndClimbRules() {
        // Sliding down a ladder without a key counts as climbing.
        mc.player.onClimbable = true;
        mc.player.onGround = false;
        // A downward speed with no key held counts as movement on the ladder.
        mc.player.setDeltaMovement(0.0, -0.15, 0.0);
        tick(2);
        assertEquals("climb", swimClip());
        mc.player.onClimbable = false;
        tick(1);
        assertNull(swimClip());

        // The options turn both off.
        config(data -> {
            data.enableCrawlAnimation = false;
            data.enableClimbAnimation = false;
        });
        mc.keyPress(KEY_W);
        // W is held here, so only the options keep the clips off.
        mc.player.visuallySwimming = true;
        tick(2);
        assertNull(swimClip());
        mc.player.visuallySwimming = false;
        mc.player.onClimbable = true;
        tick(2);
        assertNull(swimClip());
    }

    @Test
    void anAttackWhileCrawlingKeepsItsArm() throws InterruptedException {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        mc.player.visuallySwimming = true;
        mc.keyPress(KEY_W);
        tick(10);
        assertEquals("crawl", swimClip());

        aimAtAMob();
        assertEquals("attack", attackAfterUseGuard());
        tick(2);
        // Two ticks after the attack, the right arm part still carries an explicit transform, so
        // the arm is posed while the crawl goes on.
        assertNotNull(((TransformablePart) mc.gameRenderer.itemInHandRenderer.armParts.get("right_arm"))
                .punchy$getExplicitTransform());
    }
}
