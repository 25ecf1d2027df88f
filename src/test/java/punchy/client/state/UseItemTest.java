/*
 * Checks the clip played when use is clicked on a block: a pickaxe plays the mining use clip once,
 * a plain item plays the interact clip, and the clip goes to the arm of the hand that used the
 * item.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;

class UseItemTest extends GameHarness {
    @BeforeEach
    void aimAtAStoneBlock() {
        // Each use click below lands on this stone block.
        aimAt(Blocks.STONE);
    }

    @Test
    void usingAPickaxeOnABlockPlaysMiningUseForwardOnce() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        mc.options.keyUse.click();
        tick(1);
        assertEquals("mining_use_foward", poseClip());
        // 20 ticks later the clip has ended rather than looping.
        tick(20);
        assertNull(poseClip());
    }

    @Test
    void aPlainItemInteractsAndTheClipPlaysOnTheHandThatUsedIt() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.STICK);
        mc.options.keyUse.click();
        tick(1);
        assertEquals("interact", poseClip());
        assertEquals(HumanoidArm.RIGHT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
        tick(20);

        // An empty main hand leaves the use to the off-hand pickaxe, so the left arm plays the
        // clip.
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        holdAndSettle(InteractionHand.OFF_HAND, Items.IRON_PICKAXE);
        mc.options.keyUse.click();
        tick(1);
        assertEquals("mining_use_foward", poseClip());
        assertEquals(HumanoidArm.LEFT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
    }
}
