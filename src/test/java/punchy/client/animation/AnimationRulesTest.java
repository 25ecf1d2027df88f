/*
 * Tests how animation clips from resource packs are merged, timed and loaded. Each test may write
 * a pack, reload resources, settle a held item, then start clips through attack() or directly on
 * POSE_HANDLER. The tests then read the clip name, time and what the hand renders. The harness
 * deletes the pack folder after each test, so tests can reuse the same pack name.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

class AnimationRulesTest extends GameHarness {
    private static final String PACK = "clip_rules_pack";

    @Test
    void aPackVariantKeepsTheBundledLengthAndItsTimelineSwitchesThenHidesTheItem() throws IOException {
        // The pack's attack clip has no animation_length and no bones, only timeline keys: at 0.0
        // it swaps the right hand's item for a stick, and at 0.6 it hides it.
        writePackFile(PACK, "punchy/animations/player.animation.json", """
                {"animations": {"attack": {"bones": {},
                  "timeline": {"0.0": "right_switch_item_minecraft:stick", "0.6": "hide_right_switch_item_*"}}}}
                """);
        mc.reloadResources();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);

        assertEquals("attack", attack());
        // The pack gives no length, so the merged clip keeps the bundled 1.5.
        assertEquals(1.5F, PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getLength(), "the bundled length");
        assertSame(Items.STICK, rightHandRenders().getItem());
        // Ticks until the clip time reaches 0.6, capped at 40 ticks so a clip that never gets
        // there fails the assertions instead of hanging.
        for (int i = 0; i < 40 && PunchyAnimationManager.POSE_HANDLER.getCurrentTime() < 0.6F; i++) {
            tick(1);
        }
        assertEquals("attack", poseClip());
        assertTrue(rightHandRenders().isEmpty(), "the later timeline key wins and stays");
    }

    /** What the right hand renders in place of its own stack. */
    private static ItemStack rightHandRenders() {
        // Passes the real main-hand stack, so a non-empty result other than the sword can only
        // come from the clip's timeline.
        return PunchyAnimationManager.resolveRenderStack(mc.player, HumanoidArm.RIGHT, mc.player.getMainHandItem());
    }

    @Test
    void aBlockedClipStartedAtATimeLeavesTheRunningClipsTimeAlone() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        assertEquals("attack", attack());
        tick(3);
        // Read just before the blocked calls; nothing ticks between them, so the time can be
        // compared exactly.
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        // A blacklisted offhand item blocks the dual-handed wake_up clip; the sword's arm plays on.
        hold(InteractionHand.OFF_HAND, Items.STICK);
        config(data -> data.itemBlacklist.addAll(List.of("minecraft:stick")));
        AnimationClip wakeUp = PunchyAnimationManager.resolveCustomClip("wake_up");

        // Both start methods are tried, and the clip name and time must stay exactly as the
        // running attack left them.
        PunchyAnimationManager.POSE_HANDLER.playAtTime(wakeUp, 1.0F, true, false, 1.5F);
        assertEquals("attack", poseClip());
        assertEquals(time, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
        PunchyAnimationManager.POSE_HANDLER.playAtTimeWithBlendFromCurrent(wakeUp, 1.0F, false, 1.5F);
        assertEquals("attack", poseClip());
        assertEquals(time, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    @Test
    void aSinglePoseLoopWithoutALengthKeepsAFinitePose() throws IOException {
        writePackFile(PACK, "punchy/animations/extra.animation.json", """
                {"animations": {"pack_hold": {"loop": true,
                  "bones": {"right_arm": {"rotation": {"0.0": [-30, 0, 0]}}}}}}
                """);
        mc.reloadResources();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);

        PunchyAnimationManager.POSE_HANDLER.play(PunchyAnimationManager.resolveCustomClip("pack_hold"));
        tick(3);
        assertEquals("pack_hold", poseClip());
        assertTrue(Float.isFinite(PunchyAnimationManager.POSE_HANDLER.getCurrentTime()));
        assertTrue(rightArmPose().isFinite(), "the rendered arm pose");
    }

    @Test
    void malformedAnimationFilesAreSkippedAndOtherClipsStillLoad() throws IOException {
        // A truncated JSON file that replaces the mod's own player file, and a file that is not
        // JSON at all, sit beside two well-formed files.
        writePackFile(PACK, "punchy/animations/player.animation.json", "{\"animations\": {\"attack\": ");
        writePackFile(PACK, "punchy/animations/extra.animation.json",
                "{\"animations\": {\"pack_extra\": {\"animation_length\": 0.5, \"bones\": {}}}}");
        writePackFile(PACK, "punchy/animations_3p/broken.animation.json", "not json at all");
        writePackFile(PACK, "punchy/animations_3p/ok.animation.json",
                "{\"animations\": {\"tp_ok\": {\"animation_length\": 0.5, \"bones\": {}}}}");

        mc.reloadResources();

        assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
        // The broken pack file cannot override the bundled attack clip, so its bundled length of
        // 1.5 remains.
        assertEquals(1.5F, PunchyAnimationManager.ATTACK_CLIP.getLength());
        assertNotNull(PunchyAnimationManager.resolveCustomClip("pack_extra"));
        // Third-person clips are read straight from the resource manager, so the bundled
        // third_person_swing and the pack's tp_ok must both be present.
        Map<String, AnimationClip> thirdPerson = PunchyThirdPersonAnimationLoader.loadAll(mc.getResourceManager());
        assertNotNull(thirdPerson.get("third_person_swing"));
        assertNotNull(thirdPerson.get("tp_ok"));
    }
}
