/*
 * Checks the clips played while attack is held on a block: a bundled clip chosen by tool kind, and
 * a pack's mining_v2 entry that plays start, then loop, then end on release. Each test aims at
 * stone first and releases attack afterwards. An entry naming a clip the pack lacks is passed over
 * for the tool's own clip, and tools swung at air play their kind's mining clip.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class MiningTest extends GameHarness {
    /**
     * The iron pickaxe gets a complete entry. The diamond pickaxe's end names a clip that CLIPS
     * does not define.
     */
    private static final String TUNING = """
            {"itemSpecific": {
              "minecraft:iron_pickaxe": {"customAnimation": [{"type": "mining_v2",
                "start": "tc_mine_start", "looping": "tc_mine_loop", "end": "tc_mine_end"}]},
              "minecraft:diamond_pickaxe": {"customAnimation": [{"type": "mining_v2",
                "start": "tc_mine_start", "looping": "tc_mine_loop", "end": "tc_no_such_clip"}]}}}
            """;
    /**
     * Only the loop clip repeats; start and end each play once.
     */
    private static final String CLIPS = """
            {"animations": {
              "tc_mine_start": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-20, 0, 0]}}},
              "tc_mine_loop": {"animation_length": 1.0, "loop": true, "bones": {"right_arm": {"rotation": [-40, 0, 0]}}},
              "tc_mine_end": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-10, 0, 0]}}}}}
            """;

    @BeforeEach
    void aimAtAStoneBlock() {
        aimAt(Blocks.STONE);
    }

    @AfterEach
    void releaseAttack() {
        mc.options.keyAttack.setDown(false);
    }

    private static void addPack() throws IOException {
        writePackFile("tcombat_mining", "punchy/default_tuning.json", TUNING);
        writePackFile("tcombat_mining", "punchy/animations/tcombat.animation.json", CLIPS);
        mc.reloadResources();
    }

    /**
     * setDown keeps attack held, click counts the first press, and one tick starts mining.
     */
    private static void startMining() {
        mc.options.keyAttack.setDown(true);
        mc.options.keyAttack.click();
        tick(1);
    }

    @Test
    void holdingAttackOnABlockWithAPickaxeLoopsMiningForwardUntilReleased() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        startMining();
        // The bundled pickaxe clip stays for as long as attack is held.
        assertEquals("mining_foward", poseClip());
        tick(40);
        assertEquals("mining_foward", poseClip());

        mc.options.keyAttack.setDown(false);
        // On release, nothing is queued after the bundled loop.
        assertNull(nextClip());
    }

    @Test
    void holdingAttackOnABlockPlaysTheHeldKindsClipNotAnAttack() {
        // An axe gets a different bundled clip from the pickaxe.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_AXE);
        startMining();
        assertEquals("mining_sideways", poseClip());
        tick(20);
        assertEquals("mining_sideways", poseClip());
        mc.options.keyAttack.setDown(false);
        // Forty ticks let the sideways clip end before the next item.
        tick(40);

        // An empty hand plays punch rather than a mining clip.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.AIR);
        startMining();
        assertEquals("punch", poseClip());
    }

    @Test
    void aPackMiningV2EntryPlaysItsStartLoopAndEndClipsUntilThePackIsRemoved() throws IOException {
        addPack();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        startMining();
        assertEquals("tc_mine_start", poseClip());
        // The start clip is followed by the loop.
        assertEquals("tc_mine_loop", nextClip());
        tick(20);
        assertEquals("tc_mine_loop", poseClip());
        mc.options.keyAttack.setDown(false);
        // Releasing attack queues the end clip.
        assertEquals("tc_mine_end", nextClip());
        tick(20);

        // Once the pack is removed, the same item goes back to the bundled clip.
        removePacks();
        startMining();
        assertEquals("mining_foward", poseClip());
    }

    @Test
    void aMiningV2EntryWithAMissingClipFallsBackToTheToolClip() throws IOException {
        addPack();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        startMining();
        // The missing end clip sets aside the whole entry, not only its end step.
        assertEquals("mining_foward", poseClip());
    }

    @Test
    void aToolSwungAtAirPlaysItsKindsMiningClip() throws InterruptedException {
        // A miss result makes the swing land on air instead of a block.
        mc.hitResult = BlockHitResult.miss(mc.player.position(), Direction.UP, mc.player.blockPosition());
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SHOVEL);
        assertEquals("mining_digging", attackAfterUseGuard());
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        assertEquals("mining_foward", attackAfterUseGuard());
    }
}
