package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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
        writePackFile(PACK, "punchy/animations/player.animation.json", """
                {"animations": {"attack": {"bones": {},
                  "timeline": {"0.0": "right_switch_item_minecraft:stick", "0.6": "hide_right_switch_item_*"}}}}
                """);
        mc.reloadResources();
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);

        assertEquals("attack", attack());
        assertEquals(1.5F, PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getLength(), "the bundled length");
        assertSame(Items.STICK, rightHandRenders().getItem());
        for (int i = 0; i < 40 && PunchyAnimationManager.POSE_HANDLER.getCurrentTime() < 0.6F; i++) {
            tick(1);
        }
        assertEquals("attack", poseClip());
        assertTrue(rightHandRenders().isEmpty(), "the later timeline key wins and stays");
    }

    /** What the right hand renders in place of its own stack. */
    private static ItemStack rightHandRenders() {
        return PunchyAnimationManager.resolveRenderStack(mc.player, HumanoidArm.RIGHT, mc.player.getMainHandItem());
    }

    @Test
    void malformedAnimationFilesAreSkippedAndOtherClipsStillLoad() throws IOException {
        writePackFile(PACK, "punchy/animations/player.animation.json", "{\"animations\": {\"attack\": ");
        writePackFile(PACK, "punchy/animations/extra.animation.json",
                "{\"animations\": {\"pack_extra\": {\"animation_length\": 0.5, \"bones\": {}}}}");
        writePackFile(PACK, "punchy/animations_3p/broken.animation.json", "not json at all");
        writePackFile(PACK, "punchy/animations_3p/ok.animation.json",
                "{\"animations\": {\"tp_ok\": {\"animation_length\": 0.5, \"bones\": {}}}}");

        mc.reloadResources();

        assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
        assertEquals(1.5F, PunchyAnimationManager.ATTACK_CLIP.getLength());
        assertNotNull(PunchyAnimationManager.resolveCustomClip("pack_extra"));
        Map<String, AnimationClip> thirdPerson = PunchyThirdPersonAnimationLoader.loadAll(mc.getResourceManager());
        assertNotNull(thirdPerson.get("third_person_swing"));
        assertNotNull(thirdPerson.get("tp_ok"));
    }
}
