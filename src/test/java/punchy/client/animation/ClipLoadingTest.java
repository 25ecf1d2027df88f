package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

/**
 * Tests that first-person and third-person clips load from the mod's own files and from a resource
 * pack written at test time. The checks cover pack overrides, clips new to a pack, and selecting
 * the bundled or the pack version of a clip by source id. After writing a pack file, each test
 * calls reloadResources before reading clips, because the clips are only reloaded then.
 */
class ClipLoadingTest extends GameHarness {
    private static final String PACK = "clip_test_pack";

    @Test
    void thirdPersonClipsLoadFromModAndPacks() throws IOException {
        // Before any pack exists, only the mod's bundled third-person clips load, so tp_wave is
        // absent.
        Map<String, AnimationClip> clips = PunchyThirdPersonAnimationLoader.loadAll(mc.getResourceManager());
        assertNotNull(clips.get("third_person_swing"));
        assertNull(clips.get("tp_wave"));

        // One pack file both adds a looping clip and redefines the bundled third_person_swing with
        // a length of 0.8.
        writePackFile(PACK, "punchy/animations_3p/wave.animation.json", """
                {"animations": {
                  "tp_wave": {"animation_length": 1.0, "loop": true,
                              "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "1.0": [0, 0, 90]}}}},
                  "third_person_swing": {"animation_length": 0.8,
                              "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "0.8": [-60, 0, 0]}}}}}}
                """);
        mc.reloadResources();

        clips = PunchyThirdPersonAnimationLoader.loadAll(mc.getResourceManager());
        AnimationClip wave = clips.get("tp_wave");
        assertNotNull(wave);
        assertTrue(wave.isLoop());
        assertTrue(wave.getTracks().containsKey("right_arm"));
        // The pack's 0.8 replaces the bundled length, so a pack outranks the mod for the same clip
        // name.
        assertEquals(0.8F, clips.get("third_person_swing").getLength());
    }

    @Test
    void packRedefiningTheAttackClipGivesTheVariantTheAttackPlays() throws IOException {
        // The pack's attack sets only right_arm and a length of 0.6; left_arm is left out on
        // purpose for the check below.
        writePackFile(PACK, "punchy/animations/player.animation.json", """
                {"animations": {"attack": {"animation_length": 0.6,
                  "bones": {"right_arm": {"rotation": {"0.0": [0, 0, 0], "0.6": [-90, 0, 0]}}}}}}
                """);
        mc.reloadResources();

        // Settling lets the hand-equip animation finish, so the attack starts the attack clip
        // instead of being absorbed by the equip.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        attack();
        AnimationClip playing = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        assertEquals("attack", playing.getName());
        assertEquals(0.6F, playing.getLength());
        // The variant is laid over the bundled clip: the bone the pack leaves out stays.
        assertTrue(playing.getTracks().containsKey("left_arm"));

        // The source id "punchy_default" picks the mod's own attack clip whatever the pack
        // defines, so its length stays 1.5.
        var bundled = PunchyAnimationManager.resolveNamedClipWithSource("attack", mc, InteractionHand.MAIN_HAND, "punchy_default");
        assertEquals(1.5F, bundled.clip().getLength());
        // A pack is selected by "pack:" followed by its folder name, and the result reports that
        // same id back.
        var variant = PunchyAnimationManager.resolveNamedClipWithSource("attack", mc, InteractionHand.MAIN_HAND, "pack:" + PACK);
        assertEquals("pack:" + PACK, variant.optionId());
    }

    @Test
    void packOverridingTheModsFileLeavesTheBundledOptionAsTheModHasIt() throws IOException {
        // The pack replaces the mod's file with a looping attack that animates only right_item.
        writePackFile(PACK, "punchy/animations/player.animation.json", """
                {"animations": {"attack": {"loop": true,
                  "bones": {"right_item": {"rotation": {"0.0": [0, 0, 0], "1.5": [0, 0, 45]}}}}}}
                """);
        mc.reloadResources();

        // The bundled option must be untouched by the pack: not looping, with no right_item track.
        AnimationClip bundled = PunchyAnimationManager.resolveNamedClipWithSource("attack", mc, InteractionHand.MAIN_HAND, "punchy_default").clip();
        assertFalse(bundled.isLoop());
        assertFalse(bundled.getTracks().containsKey("right_item"));
        AnimationClip variant = PunchyAnimationManager.resolveNamedClipWithSource("attack", mc, InteractionHand.MAIN_HAND, "pack:" + PACK).clip();
        assertTrue(variant.isLoop());
        assertTrue(variant.getTracks().containsKey("right_item"));
        // The variant takes loop and right_item from the pack and keeps the bundled left_arm
        // track, showing it is a merge rather than a replacement.
        assertTrue(variant.getTracks().containsKey("left_arm"));
    }
}
