package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;

class AnimationRulesTest extends GameHarness {
    private static final String PACK = "broken_clip_pack";

    @Test
    void mergeLaysOverlayOverBaseAndEffectsFollowTheTimeline() {
        AnimationClip base = new AnimationClip("base", 2.0F, true);
        base.setLengthDefined(true);
        base.setLoopDefined(true);
        BoneTrack baseRight = new BoneTrack("right_arm");
        base.addTrack(baseRight);
        base.addTrack(new BoneTrack("left_arm"));
        base.addEffect("dual_handed");
        base.addTimelineEffect(0.3F, "hide_item");
        base.addSoundEffect(0.5F, "base_sound");

        AnimationClip overlay = new AnimationClip("overlay", 0.0F, false);
        overlay.setLoopDefined(true);
        BoneTrack overlayRight = new BoneTrack("right_arm");
        overlay.addTrack(overlayRight);
        overlay.addEffect("suppress_mesh_animation");

        AnimationClip merged = AnimationClip.merge(base, overlay);
        assertEquals("overlay", merged.getName());
        assertEquals(2.0F, merged.getLength(), "length the overlay left undefined comes from base");
        assertFalse(merged.isLoop(), "loop the overlay defined wins");
        assertSame(overlayRight, merged.getTracks().get("right_arm"));
        assertTrue(merged.getTracks().containsKey("left_arm"));
        assertFalse(merged.hasEffect("dual_handed"), "overlay has effects, so base's are replaced");
        assertTrue(merged.hasEffect("suppress_mesh_animation"));
        assertTrue(merged.isEffectActive("hide_item", 0.3F), "overlay has no timeline, so base's stays");
        assertEquals(Map.of(0.5F, Set.of("base_sound")), merged.getSoundEffectsBetween(0.0F, 1.0F));
        assertSame(baseRight, base.getTracks().get("right_arm"));
        assertTrue(base.hasEffect("dual_handed"));
        AnimationClip copy = AnimationClip.merge(null, overlay);
        assertNotSame(overlay, copy);
        assertSame(overlayRight, copy.getTracks().get("right_arm"));

        AnimationClip timed = new AnimationClip("timed", 1.0F, false);
        timed.addEffect("dual_handed");
        timed.addTimelineEffect(0.6F, "show_item");
        timed.addTimelineEffect(0.2F, "hide_item");
        timed.addSoundEffect(0.5F, "swoosh");
        assertTrue(timed.isEffectActive("dual_handed", 0.0F));
        assertFalse(timed.isEffectActive("hide_item", 0.1F));
        assertTrue(timed.isEffectActive("hide_item", 0.2F));
        assertTrue(timed.isEffectActive("hide_item", 0.9F));
        List<Float> upTo = new ArrayList<>();
        timed.getTimelineEffectsUpTo(0.6F).forEach(entry -> upTo.add(entry.getKey()));
        assertEquals(List.of(0.2F, 0.6F), upTo);
        assertTrue(timed.getSoundEffectsBetween(0.0F, 0.4F).isEmpty());
        assertTrue(timed.getSoundEffectsBetween(0.5F, 0.9F).isEmpty());
        assertEquals(Set.of("swoosh"), timed.getSoundEffectsBetween(0.4F, 0.5F).get(0.5F));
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
        assertNotNull(PunchyThirdPersonAnimationManager.getClip("third_person_swing"));
        assertNotNull(PunchyThirdPersonAnimationManager.getClip("tp_ok"));
    }
}
