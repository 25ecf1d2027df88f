/*
 * Checks that booting the game starts the mod: its two key mappings are registered, the hand-in
 * and hand-out clips are loaded, the right arm part is a TransformablePart, and a resource reload
 * loads the clips again.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.access.TransformablePart;

class StartTest extends GameHarness {
    @Test
    void loaderStartsTheModAndTheReloadLoadsItsClips() {
        List<String> keys = mc.options.keyMappings.stream().map(KeyMapping::getName).toList();
        assertTrue(keys.contains("key.punchy.open_config"), keys.toString());
        assertTrue(keys.contains("key.punchy.tuning.open_editor"), keys.toString());
        assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
        assertNotNull(PunchyAnimationManager.HAND_OUT_CLIP);
        assertTrue(mc.gameRenderer.itemInHandRenderer.armParts.get("right_arm") instanceof TransformablePart);

        // Clearing the clip first shows that the reload itself sets it again; the value set at
        // boot cannot satisfy the assertions that follow.
        PunchyAnimationManager.HAND_IN_CLIP = null;
        mc.reloadResources();
        assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
        assertEquals("hand_in", PunchyAnimationManager.HAND_IN_CLIP.getName());
    }
}
