/*
 * Checks which attack clip plays for a held sword. A resource pack maps the iron sword's combo
 * steps and its critical hit to the pack's own clips, and each test then swings and compares the
 * clip name that attack() returns. Setup aims at a mob, writes the tuning and clip files into one
 * pack and reloads resources, so every test starts with the pack active. Items that have no entry
 * keep the bundled clips.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class AttackTest extends GameHarness {
    /**
     * Gives only the iron sword an attack entry, with three combo variants and a critical clip.
     * The diamond sword and mace below have no entry, so they fall back to the bundled clips.
     */
    private static final String TUNING = """
            {"itemSpecific": {"minecraft:iron_sword": {"customAnimation": [{"type": "attack",
              "var_1": "tc_attack_1", "var_2": "tc_attack_2", "var_3": "tc_attack_3", "critical_hit": "tc_critical"}]}}}
            """;
    /**
     * Each clip named in TUNING is defined here with its own right-arm rotation, but the tests
     * compare clip names only.
     */
    private static final String CLIPS = """
            {"animations": {
              "tc_attack_1": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-40, 0, 0]}}},
              "tc_attack_2": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-40, 20, 0]}}},
              "tc_attack_3": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-40, -20, 0]}}},
              "tc_critical": {"animation_length": 0.5, "bones": {"right_arm": {"rotation": [-80, 0, 0]}}}}}
            """;

    @BeforeEach
    void aimAtAMobAndAddPack() throws IOException {
        aimAtAMob();
        writePackFile("tcombat_attack", "punchy/default_tuning.json", TUNING);
        writePackFile("tcombat_attack", "punchy/animations/tcombat.animation.json", CLIPS);
        // Resources are reloaded after both files are written, so the tuning and its clips load
        // together.
        mc.reloadResources();
    }

    @Test
    void consecutiveAttacksAdvanceTheComboAndIdleRestartsIt() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        // The combo position outlives a level; more than 30 idle ticks after a swing start it anew.
        attack();
        tick(35);
        List<String> clips = new ArrayList<>();
        // Two ticks between swings stays well inside the idle window. After variant 3, the fourth
        // swing wraps back to variant 1.
        for (int i = 0; i < 4; i++) {
            clips.add(attack());
            tick(2);
        }
        assertEquals(List.of("tc_attack_1", "tc_attack_2", "tc_attack_3", "tc_attack_1"), clips);
        tick(35);
        assertEquals("tc_attack_1", attack());
    }

    @Test
    void anAttackWhileFallingPlaysTheCriticalClip() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        // Being off the ground with a positive fall distance is the falling state that selects the
        // critical clip.
        mc.player.onGround = false;
        mc.player.fallDistance = 1.0;
        assertEquals("tc_critical", attack());
    }

    @Test
    void noCriticalOnGroundOrWithAWeakSwingAndDefaultClipsWithoutAnEntry() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        mc.player.fallDistance = 1.0;
        // On the ground, a fall distance alone does not make the swing a critical, so a combo clip
        // plays.
        assertTrue(attack().startsWith("tc_attack_"));
        tick(10);
        mc.player.onGround = false;
        // The player is airborne but at half attack strength, so a combo clip plays instead of the
        // critical.
        mc.player.attackStrengthScale = 0.5F;
        assertTrue(attack().startsWith("tc_attack_"));

        mc.player.onGround = true;
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_SWORD);
        // The diamond sword has no pack entry, so the bundled attack clip plays. The mace gets a
        // bundled clip of its own.
        assertEquals("attack", attack());
        holdAndSettle(InteractionHand.MAIN_HAND, Items.MACE);
        assertEquals("attack_mace", attack());
    }
}
