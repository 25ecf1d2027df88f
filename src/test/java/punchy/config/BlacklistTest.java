/*
 * Checks in the running client that PunchyConfig's item blacklist stops the mod's attack pose clip
 * and arm posing. A pattern entry blocks matching items, and an entry added while a clip runs ends
 * that clip. An entry marked dual-handed for the off-hand item also blocks attacks with the main
 * hand. Defaults are saved back after each test.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;

class BlacklistTest extends GameHarness {
    @AfterEach
    void restoreConfig() {
        // Saving a fresh Data after every test returns the blacklist and enableMod to their
        // defaults.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    /** No clip and no posing for a blacklisted item; a clip already running stops once its item is blacklisted. */
    @Test
    void blacklistedSwordGetsNoAttackClipAndKeepsTheVanillaArm() {
        blacklist("minecraft:diamond_*", false);
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_SWORD);
        attack();
        assertNull(poseClip());
        // The blacklisted sword's arm pose is kept and compared with the pose rendered with the
        // whole mod switched off, which is the vanilla arm.
        Matrix4f blacklistedPose = rightArmPose();
        PunchyConfig.Data modOff = PunchyConfig.snapshot();
        modOff.enableMod = false;
        PunchyConfig.applyAndSave(modOff);
        // One frame is rendered so that rightArmPose reflects the mod-off state.
        mc.renderFrame(1.0F);
        assertEquals(rightArmPose(), blacklistedPose, "the frame with the mod off");

        blacklist("minecraft:diamond_*", false);
        // An iron sword falls outside the diamond_* pattern, so its attack starts an attack clip
        // and moves the arm away from the vanilla pose.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        attack();
        assertNotNull(poseClip());
        assertTrue(poseClip().startsWith("attack"), poseClip());
        assertNotEquals(blacklistedPose, rightArmPose());

        // Blacklisting the item while its clip runs must end the clip within one tick.
        blacklist("minecraft:iron_sword", false);
        tick(1);
        assertNull(poseClip());
    }

    @Test
    void dualHandedEntryInTheOtherHandBlocksThisHand() {
        blacklist("minecraft:shield", false);
        hold(InteractionHand.OFF_HAND, Items.SHIELD);
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        attack();
        assertNotNull(poseClip());

        // The shield entry now applies dual-handed: a blacklisted item in the off hand also blocks
        // the main-hand sword's attack clip.
        blacklist("minecraft:shield", true);
        tick(40);
        attack();
        assertNull(poseClip());
    }

    private static void blacklist(String entry, boolean dualHanded) {
        // Adds the entry to the blacklist and records whether it applies dual-handed; a repeated
        // entry overwrites its flag in the map.
        config(data -> {
            data.itemBlacklist.add(entry);
            data.blacklistApplyDualHanded.put(entry, dualHanded);
        });
    }
}
