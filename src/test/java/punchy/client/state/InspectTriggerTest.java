/*
 * Checks the inspect key and the trigger key. Inspect plays the bundled inspect clip on the arm of
 * the hand it uses, waits out an equip, and moves to the off hand when the main-hand item is
 * blacklisted. The trigger key and per-entry keys play triggerable clips from a pack's item
 * entries. Each test starts after 20 idle ticks and ends by releasing H and restoring default
 * config.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

class InspectTriggerTest extends GameHarness {
    /**
     * These are raw key codes that the tests press. H_KEY is the key bound by the key.keyboard.h
     * entry below.
     */
    private static final int INSPECT_KEY = 73;
    private static final int TRIGGER_KEY = 71;
    private static final int H_KEY = 72;

    @BeforeEach
    void settle() {
        // Lets a clip an earlier test left running end.
        tick(20);
    }

    @AfterEach
    void restore() {
        mc.keyRelease(H_KEY);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    /**
     * Holds the key for exactly one tick, so it counts as a single press.
     */
    private static void press(int key) {
        mc.keyPress(key);
        tick(1);
        mc.keyRelease(key);
    }

    @Test
    void theInspectKeyPlaysInspect() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        press(INSPECT_KEY);
        assertEquals("inspect", poseClip());
        assertEquals(HumanoidArm.RIGHT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
    }

    @Test
    void inspectWaitsForAnEquipAndSkipsABlacklistedItem() {
        tick(1);
        hold(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        tick(1);
        press(INSPECT_KEY);
        // The inspect request arrives mid-equip, so hand_out is still playing.
        assertEquals("hand_out", poseClip());
        // Waits for the equip to end, for at most 40 ticks. The tick after gives the pending
        // inspect time to start.
        for (int i = 0; i < 40 && HandEquipStateMachine.isEquipInProgress(); i++) {
            tick(1);
        }
        tick(1);
        assertEquals("inspect", poseClip(), "the request waits for the equip to end");
        // Forty ticks let inspect finish before the blacklist case.
        tick(40);

        config(data -> data.itemBlacklist.add("minecraft:iron_sword"));
        press(INSPECT_KEY);
        // Blacklisting the main-hand sword does not cancel inspect; the clip still plays.
        assertEquals("inspect", poseClip());
        assertEquals(HumanoidArm.LEFT, PunchyAnimationManager.POSE_HANDLER.getActiveArm(), "the off hand is tried");
    }

    @Test
    void theTriggerKeyAndAnEntrysOwnKeyPlayTheHeldItemsTriggerableClips() throws IOException {
        writePackFile("titems_triggerable", "punchy/animations/stick.animation.json", """
                {"format_version": "1.8.0", "animations": {
                  "stick_twirl": {"animation_length": 1.0,
                    "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [0, 0, 30]}}}},
                  "stick_flip": {"animation_length": 1.0,
                    "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [30, 0, 0]}}}},
                  "stick_spin": {"animation_length": 1.0,
                    "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [0, 30, 0]}}}}}}
                """);
        // The stick has three triggerable entries. Two are bound to their own keys, and one has no
        // key, which is the one the trigger key plays.
        writePackFile("titems_triggerable", "punchy/default_tuning.json", """
                {"itemSpecific": {"minecraft:stick": {"customAnimation": [
                  {"type": "triggerable", "key": "key.keyboard.j", "name": "stick_spin"},
                  {"type": "triggerable", "key": "key.keyboard.h", "name": "stick_flip"},
                  {"type": "triggerable", "name": "stick_twirl"}]}}}
                """);
        mc.reloadResources();

        holdAndSettle(InteractionHand.MAIN_HAND, Items.STICK);
        press(TRIGGER_KEY);
        // Only the keyless entry answers the trigger key.
        assertEquals("stick_twirl", poseClip());
        tick(30);
        // stick_flip is one second long. Thirty ticks later it has ended, and H, still held, does
        // not start it again.
        mc.keyPress(H_KEY);
        tick(1);
        assertEquals("stick_flip", poseClip());
        tick(30);
        assertNull(poseClip(), "a held key fires once");
        mc.keyRelease(H_KEY);
        tick(1);

        // A screen that does not pause the game, as in multiplayer.
        mc.setScreen(new Screen(Component.literal("menu")) {
            @Override
            public boolean isPauseScreen() {
                return false;
            }
        });
        mc.keyPress(H_KEY);
        tick(1);
        mc.keyRelease(H_KEY);
        assertNull(poseClip(), "keys are not polled while a screen is open");
        mc.setScreen(null);

        // A diamond has no entry in the pack.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND);
        press(TRIGGER_KEY);
        assertNull(poseClip(), "no triggerable entry, no clip");
    }

    @Test
    void theTriggerKeyTriesTheOffHandWhenTheMainHandHasNoEntry() throws IOException {
        // The pack's only clip moves the left arm.
        writePackFile("titems_offhand", "punchy/animations/stick.animation.json", """
                {"format_version": "1.8.0", "animations": {
                  "stick_wave": {"animation_length": 1.0,
                    "bones": {"left_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [0, 0, 30]}}}}}}
                """);
        writePackFile("titems_offhand", "punchy/default_tuning.json", """
                {"itemSpecific": {"minecraft:stick": {"customAnimation": [
                  {"type": "triggerable", "name": "stick_wave"}]}}}
                """);
        mc.reloadResources();

        // The main hand holds an item with no triggerable entry, while the off-hand stick has one.
        hold(InteractionHand.MAIN_HAND, Items.DIAMOND);
        holdAndSettle(InteractionHand.OFF_HAND, Items.STICK);
        press(TRIGGER_KEY);
        assertEquals("stick_wave", poseClip());
        // Here the off hand plays on the left arm.
        assertEquals(HumanoidArm.LEFT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
    }
}
