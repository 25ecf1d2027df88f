/*
 * Checks the bow and crossbow use clips. Holding use keeps the clip on the right arm for as long
 * as the key is down, and letting go ends it on the next tick. A crossbow loaded by a full charge
 * plays a shot clip on its next use.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class BowCrossbowTest extends GameHarness {
    /**
     * setDown marks the key as held, and click also counts a press, so the use starts on the next
     * tick.
     */
    private static void pressUse() {
        mc.options.keyUse.setDown(true);
        mc.options.keyUse.click();
    }

    @AfterEach
    void releaseUse() {
        mc.options.keyUse.setDown(false);
    }

    @Test
    void drawingABowHoldsUseBowUntilReleased() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.BOW);
        pressUse();
        tick(1);
        assertEquals("use_bow_right", poseClip());
        tick(30);
        assertEquals("use_bow_right", poseClip());

        mc.options.keyUse.setDown(false);
        tick(1);
        assertNull(poseClip());
    }

    @Test
    void chargingThenFiringACrossbowPlaysChargeThenShot() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.CROSSBOW);
        pressUse();
        tick(1);
        assertEquals("use_crossbow_right", poseClip());
        // Thirty ticks are enough to charge the crossbow, and the clip holds throughout. The
        // charge is what makes the next use fire.
        tick(30);
        assertEquals("use_crossbow_right", poseClip());
        mc.options.keyUse.setDown(false);
        tick(1);
        assertNull(poseClip());

        // The loaded crossbow fires on the next use.
        pressUse();
        tick(1);
        // The key is released before the check, so the shot clip comes from that single press.
        mc.options.keyUse.setDown(false);
        assertEquals("use_crossbow_shot", poseClip());
    }
}
