package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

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
    private static final int INSPECT_KEY = 73;
    private static final int TRIGGER_KEY = 71;
    private static final int H_KEY = 72;

    private Path pack;

    @BeforeEach
    void settle() {
        // Lets a clip an earlier test left running end.
        tick(20);
    }

    @AfterEach
    void restore() throws IOException {
        mc.keyRelease(H_KEY);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        if (pack != null) {
            try (Stream<Path> files = Files.walk(pack)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
            mc.reloadResources();
        }
    }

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
        assertEquals("hand_out", poseClip());
        for (int i = 0; i < 40 && HandEquipStateMachine.isEquipInProgress(); i++) {
            tick(1);
        }
        tick(1);
        assertEquals("inspect", poseClip(), "the request waits for the equip to end");
        tick(40);

        PunchyConfig.Data config = new PunchyConfig.Data();
        config.itemBlacklist.add("minecraft:iron_sword");
        PunchyConfig.applyAndSave(config);
        press(INSPECT_KEY);
        assertEquals("inspect", poseClip());
        assertEquals(HumanoidArm.LEFT, PunchyAnimationManager.POSE_HANDLER.getActiveArm(), "the off hand is tried");
    }

    @Test
    void theTriggerKeyAndAnEntrysOwnKeyPlayTheHeldItemsTriggerableClips() throws IOException {
        pack = gameDir.resolve("resourcepacks").resolve("titems_triggerable");
        Path assets = Files.createDirectories(pack.resolve("assets/punchy/animations")).getParent();
        Files.writeString(assets.resolve("animations/stick.animation.json"), """
                {"format_version": "1.8.0", "animations": {
                  "stick_twirl": {"animation_length": 1.0,
                    "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [0, 0, 30]}}}},
                  "stick_flip": {"animation_length": 1.0,
                    "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [30, 0, 0]}}}},
                  "stick_spin": {"animation_length": 1.0,
                    "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [0, 30, 0]}}}}}}
                """);
        Files.writeString(assets.resolve("default_tuning.json"), """
                {"itemSpecific": {"minecraft:stick": {"customAnimation": [
                  {"type": "triggerable", "key": "key.keyboard.j", "name": "stick_spin"},
                  {"type": "triggerable", "key": "key.keyboard.h", "name": "stick_flip"},
                  {"type": "triggerable", "name": "stick_twirl"}]}}}
                """);
        mc.reloadResources();

        holdAndSettle(InteractionHand.MAIN_HAND, Items.STICK);
        press(TRIGGER_KEY);
        assertEquals("stick_twirl", poseClip());
        tick(30);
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

        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND);
        press(TRIGGER_KEY);
        assertNull(poseClip(), "no triggerable entry, no clip");
    }
}
