/*
 * Checks that mining mud coats the arm holding the tool in stages, that water washes it off with
 * or without the dry-out clip, and that stone, or the mud option turned off, leaves no mud. Tests
 * mine through mine() and read the stage for each arm from MudStateMachine.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class MudTest extends GameHarness {
    /**
     * Holds attack on the aimed block for the given ticks, then releases it and waits 10 more
     * ticks before the caller reads the mud state.
     */
    private static void mine(Block block, int ticks) {
        aimAt(block);
        mc.options.keyAttack.setDown(true);
        mc.options.keyAttack.click();
        tick(ticks);
        mc.options.keyAttack.setDown(false);
        tick(10);
    }

    private static void setDryOutAnimation(boolean enabled) {
        config(data -> data.enableDryOutAnimation = enabled);
    }

    /** The mud amount is shared: wash it off so no later test starts muddy. */
    @AfterEach
    void washOffMud() {
        mc.options.keyAttack.setDown(false);
        // Dry-out is turned off first, so the water a tick later clears the mud at once instead of
        // through the clip.
        setDryOutAnimation(false);
        mc.player.inWater = true;
        tick(1);
    }

    @Test
    void miningMudCoatsTheMainArmAndWaterWashesItOffWithTheDryOutClip() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SHOVEL);
        // 10 ticks of mining give stage 1 on the right arm alone, the arm holding the shovel; 40
        // more reach stage 3.
        mine(Blocks.MUD, 10);
        assertEquals(1, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));
        assertEquals(0, MudStateMachine.getStageForArm(HumanoidArm.LEFT));
        mine(Blocks.MUD, 40);
        assertEquals(3, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));

        mc.player.inWater = true;
        tick(1);
        assertEquals("dry_out", swimClip());
        tick(30);
        assertFalse(MudStateMachine.hasMud());
    }

    @Test
    void stoneLeavesNoMudTheMudOptionGatesItAndWithoutDryOutWaterClearsAtOnce() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SHOVEL);
        mine(Blocks.STONE, 20);
        assertFalse(MudStateMachine.hasMud());

        config(data -> data.enableMud = false);
        mine(Blocks.PACKED_MUD, 20);
        assertFalse(MudStateMachine.hasMud());

        setDryOutAnimation(false);
        mine(Blocks.PACKED_MUD, 20);
        assertTrue(MudStateMachine.hasMud());
        mc.player.inWater = true;
        tick(1);
        assertFalse(MudStateMachine.hasMud());
        assertNull(swimClip());
    }
}
