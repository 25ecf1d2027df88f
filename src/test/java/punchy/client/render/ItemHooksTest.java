package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

class ItemHooksTest extends GameHarness {

    private static ItemStackRenderState rightItemState() {
        return mc.gameRenderer.itemInHandRenderer.lastItemStates.get(HumanoidArm.RIGHT);
    }

    /** Roll of the right hand's item model in the last frame. */
    private static float rightItemRoll() {
        // Layer 0 is the first model layer; its transform's z rotation is the roll.
        ItemStackRenderState.LayerRenderState layer = ((ItemStackRenderStateAccessor) rightItemState()).punchy$getLayers()[0];
        return ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform().rotation().z();
    }

    /** Holds the use key on the item for a few ticks; returns the use duration its model read in the last frame. */
    private static float useDurationWhileUsing(Item item) {
        holdAndSettle(InteractionHand.MAIN_HAND, item);
        mc.options.keyUse.setDown(true);
        // setDown keeps use held; click queues the press that starts using the item.
        mc.options.keyUse.click();
        tick(5);
        // Using the item for at least 5 ticks means a 0.0 below comes from suppression, not from
        // an idle item.
        assertTrue(mc.player.getTicksUsingItem() >= 5);
        float duration = rightItemState().getUseDuration();
        // Releases use and ticks once, so the next call starts from an unused item.
        mc.options.keyUse.setDown(false);
        tick(1);
        return duration;
    }

    @Test
    void useDurationOfShieldModelStaysAtRestWhileTheModAnimatesIt() {
        // Exactly 0.0: the shield model reads its rest state.
        assertEquals(0.0F, useDurationWhileUsing(Items.SHIELD));
        // A bow whose clip asks for no suppression keeps the game's own pull progress.
        assertTrue(useDurationWhileUsing(Items.BOW) > 0.0F);
    }

    /** The right hand's item roll in each of the next ticks. */
    private static Set<Float> rollsOverTicks() {
        Set<Float> rolls = new HashSet<>();
        // Five samples; a set with one value means the roll never changed.
        for (int i = 0; i < 5; i++) {
            tick(1);
            rolls.add(rightItemRoll());
        }
        return rolls;
    }

    @Test
    void aBucketWigglesOnlyWhileTheModIsOnAndItsTuningEnablesCreaturePhysics() throws IOException {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.AXOLOTL_BUCKET);
        assertEquals(Set.of(0.0F), rollsOverTicks(), "no creature physics in its tuning");

        writePackFile("creature_pack", "punchy/default_tuning.json", """
                {"itemSpecific": {"minecraft:axolotl_bucket": {"physics": {"name": "none", "enableCreaturePhysics": true}}}}
                """);
        mc.reloadResources();
        assertTrue(rollsOverTicks().size() > 1, "the creature's roll moves with game time");

        // With the mod off, the roll must go back to exactly 0 at once.
        config(data -> data.enableMod = false);
        assertEquals(Set.of(0.0F), rollsOverTicks(), "mod off");
    }
}
