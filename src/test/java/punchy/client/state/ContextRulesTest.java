/*
 * Checks that world context picks among a stick's inspect entries. The test changes one condition
 * at a time (rain, biome, a nearby block, time of day, water) and reads which clip inspect()
 * starts. Each condition is undone before the next, so only that entry or the ungated fallback can
 * match, except at the end where water is left set.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;

/** A custom entry plays only while every context field it sets holds; the first entry that holds wins. */
class ContextRulesTest extends GameHarness {
    /**
     * tc_plain is last and sets no context field, so it plays whenever no earlier entry holds. The
     * night range wraps past the day boundary, running from 13000 to 1000.
     */
    private static final String TUNING = """
            {"itemSpecific": {"minecraft:stick": {"customAnimation": [
              {"type": "inspect", "name": "tc_rain", "weather_detection": {"raining": true}},
              {"type": "inspect", "name": "tc_desert", "biome_detection": {"biome": "minecraft:desert"}},
              {"type": "inspect", "name": "tc_slime", "block_detection": {"block": "minecraft:slime_block", "radius": 2}},
              {"type": "inspect", "name": "tc_night", "time_detection": {"range": [13000, 1000]}},
              {"type": "inspect", "name": "tc_water", "in_water": true},
              {"type": "inspect", "name": "tc_plain", "items": ["minecraft:stick"]}]}}}
            """;

    /**
     * Resets the pose handler first, so an inspect clip still running from the previous call
     * cannot hide the new one. 73 is the same code InspectTriggerTest names INSPECT_KEY.
     */
    private static String inspect() {
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        mc.keyPress(73);
        tick(1);
        mc.keyRelease(73);
        return poseClip();
    }

    @Test
    void entriesFollowWeatherBiomeBlocksTimeAndWater() throws IOException {
        writePackFile("context_rules", "punchy/default_tuning.json", TUNING);
        // Builds one identical clip for each entry name, since only the names matter to the
        // assertions.
        StringBuilder clips = new StringBuilder("{\"animations\": {");
        for (String name : new String[] {"tc_rain", "tc_desert", "tc_slime", "tc_night", "tc_water", "tc_plain"}) {
            clips.append('"').append(name).append("\": {\"animation_length\": 1.0, \"bones\": {\"right_arm\": ")
                    .append("{\"rotation\": [-30, 0, 0]}}},");
        }
        writePackFile("context_rules", "punchy/animations/context.animation.json",
                clips.substring(0, clips.length() - 1) + "}}");
        mc.reloadResources();
        // 6000 lies outside the 13000-to-1000 range, so the time entry does not match at the
        // start.
        mc.level.dayTime = 6000;
        holdAndSettle(InteractionHand.MAIN_HAND, Items.STICK);
        assertEquals("tc_plain", inspect());

        mc.level.rainLevel = 1.0F;
        assertEquals("tc_rain", inspect());
        mc.level.rainLevel = 0.0F;

        mc.level.biome = Identifier.withDefaultNamespace("desert");
        assertEquals("tc_desert", inspect());
        mc.level.biome = Identifier.withDefaultNamespace("plains");

        // An offset of (2, 0, -2) is two blocks on each horizontal axis, within radius 2. A block
        // at (3, 0, -2) is outside it, so tc_plain returns once the nearer block is removed.
        BlockPos near = mc.player.blockPosition().offset(2, 0, -2);
        mc.level.setBlockAndUpdate(near, Blocks.SLIME_BLOCK.defaultBlockState());
        assertEquals("tc_slime", inspect());
        mc.level.setBlockAndUpdate(near.offset(1, 0, 0), Blocks.SLIME_BLOCK.defaultBlockState());
        mc.level.setBlockAndUpdate(near, Blocks.AIR.defaultBlockState());
        assertEquals("tc_plain", inspect());

        // 24500 matches only when taken within a single day: 24500 - 24000 = 500, which is inside
        // the wrapped range. 12000 is before 13000 and does not match.
        mc.level.dayTime = 24000 + 500;
        assertEquals("tc_night", inspect());
        mc.level.dayTime = 12000;
        assertEquals("tc_plain", inspect());

        // The in_water entry is reached because none of the earlier entries hold at this point.
        mc.player.inWater = true;
        assertEquals("tc_water", inspect());
    }
}
