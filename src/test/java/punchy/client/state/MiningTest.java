package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class MiningTest extends GameHarness {
    private static final String TUNING = """
            {"itemSpecific": {
              "minecraft:iron_pickaxe": {"customAnimation": [{"type": "mining_v2",
                "start": "tc_mine_start", "looping": "tc_mine_loop", "end": "tc_mine_end"}]},
              "minecraft:diamond_pickaxe": {"customAnimation": [{"type": "mining_v2",
                "start": "tc_mine_start", "looping": "tc_mine_loop", "end": "tc_no_such_clip"}]}}}
            """;
    private static final String CLIPS = """
            {"animations": {
              "tc_mine_start": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-20, 0, 0]}}},
              "tc_mine_loop": {"animation_length": 1.0, "loop": true, "bones": {"right_arm": {"rotation": [-40, 0, 0]}}},
              "tc_mine_end": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-10, 0, 0]}}}}}
            """;

    private static Path pack() {
        return gameDir.resolve("resourcepacks/tcombat_mining");
    }

    @BeforeEach
    void aimAtAStoneBlock() {
        BlockPos pos = new BlockPos(0, 1, 1);
        mc.level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        mc.hitResult = new BlockHitResult(new Vec3(0.5, 1.5, 1.0), Direction.NORTH, pos);
    }

    @AfterEach
    void releaseAttackAndRemovePack() throws IOException {
        mc.options.keyAttack.setDown(false);
        removePack();
    }

    private static void addPack() throws IOException {
        Path assets = pack().resolve("assets/punchy");
        Files.createDirectories(assets.resolve("animations"));
        Files.writeString(assets.resolve("default_tuning.json"), TUNING);
        Files.writeString(assets.resolve("animations/tcombat.animation.json"), CLIPS);
        mc.reloadResources();
    }

    private static void removePack() throws IOException {
        if (!Files.exists(pack())) {
            return;
        }
        try (Stream<Path> files = Files.walk(pack())) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        }
        mc.reloadResources();
    }

    private static void startMining() {
        mc.options.keyAttack.setDown(true);
        mc.options.keyAttack.click();
        tick(1);
    }

    /** Ticks until the pose clip changes (at most 40 ticks) and returns the new one. */
    private static String nextClip() {
        String start = poseClip();
        for (int i = 0; i < 40 && Objects.equals(start, poseClip()); i++) {
            tick(1);
        }
        return poseClip();
    }

    @Test
    void holdingAttackOnABlockWithAPickaxeLoopsMiningForwardUntilReleased() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        startMining();
        assertEquals("mining_foward", poseClip());
        tick(40);
        assertEquals("mining_foward", poseClip());

        mc.options.keyAttack.setDown(false);
        assertNull(nextClip());
    }

    @Test
    void aPackMiningV2EntryPlaysItsStartLoopAndEndClipsUntilThePackIsRemoved() throws IOException {
        addPack();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_PICKAXE);
        startMining();
        assertEquals("tc_mine_start", poseClip());
        assertEquals("tc_mine_loop", nextClip());
        tick(20);
        assertEquals("tc_mine_loop", poseClip());
        mc.options.keyAttack.setDown(false);
        assertEquals("tc_mine_end", nextClip());
        tick(20);

        removePack();
        startMining();
        assertEquals("mining_foward", poseClip());
    }

    @Test
    void aMiningV2EntryWithAMissingClipFallsBackToTheToolClip() throws IOException {
        addPack();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        startMining();
        assertEquals("mining_foward", poseClip());
    }
}
