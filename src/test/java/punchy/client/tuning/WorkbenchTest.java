/*
 * Drives the tuning workbench through simulated keys and clicks on the GameHarness client and
 * checks the held diamond pickaxe's ToolTuning profile. A slider drag must change the live profile
 * and show up in the next frame's item matrix; the reset and mirror buttons rewrite profiles;
 * export writes a JSON helper and records its folder as opened. Closing with unsaved edits must
 * first show a confirm screen. Each test holds the pickaxe, opens the workbench with F9, then uses
 * the static helpers, which find widgets by label and drag sliders by clicking their track.
 * restoreTuningFiles runs after every test.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

class WorkbenchTest extends GameHarness {
    /**
     * GLFW key code of F9. With no screen open, Minecraft.keyPress hands it to the bound key
     * mappings; with a screen open the screen gets it instead, so the same key both opens and
     * closes the workbench.
     */
    static final int F9 = 298;
    /**
     * Key of the pickaxe's entry in ToolTuning.snapshotSpecifics, whose left() holds the left-hand
     * profile read in the mirror test.
     */
    static final Identifier PICKAXE = Identifier.fromNamespaceAndPath("minecraft", "diamond_pickaxe");

    @AfterEach
    void restoreTuning() throws IOException {
        // Runs after every test, so profiles, exports and the recorded opened path from one test
        // never reach the next.
        restoreTuningFiles();
    }

    @Test
    void sliderEditsHeldPickaxeProfileAndShowsInNextFrame() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        // Read before any edit; the next frame's offset is compared against it, so only the change
        // made by the slider counts.
        Vector3f before = itemOffset();
        openWorkbench();

        drag("offX", 0.75); // offX runs -2..2: 1.0

        // The 0.05 tolerance absorbs the rounding of the click to a whole pixel: each pixel of a
        // track W wide moves offX by 4 / (W - 8).
        assertEquals(1.0F, pickaxeProfile(false).offX, 0.05F);
        // itemOffset reads poses kept from the last rendered frame, so a tick passes before
        // checking that the edit reached the item matrix.
        tick(1);
        assertEquals(1.0F, itemOffset().x - before.x, 0.1F, "item matrix of the next frame");
    }

    @Test
    void resetButtonsRestoreTheProfile() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();

        drag("offX", 0.75);
        click(button("punchy.tuning.ui.reset_current"));
        assertEquals(0.0F, pickaxeProfile(false).offX, 1e-4F);

        // A second edit, on offY, so reset_to_default is tested on a fresh change rather than on
        // the one reset_current already undid.
        drag("offY", 0.75);
        click(button("punchy.tuning.ui.reset_to_default"));
        assertEquals(0.0F, pickaxeProfile(false).offY, 1e-4F);
        // The sliders must be rebuilt as well as the profile: a value of 0 sits at track fraction
        // 0.5, the centre.
        assertEquals(0.5, slider("offY").getValue(), 1e-4, "sliders reloaded from the defaults");
    }

    @Test
    void mirrorCopiesTheMirroredProfileToTheOtherHand() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();

        drag("offX", 0.75);
        drag("rotY", 0.75); // rotY runs -180..180: 90
        click(button("punchy.tuning.ui.mirror_hand"));

        // Mirroring writes the other hand's entry with offX and rotY negated: offX 1.0 becomes
        // -1.0 and rotY 90 becomes -90. The 1-degree tolerance covers one pixel of rounding on the
        // 360-degree track.
        ToolTuning.Profile left = ToolTuning.snapshotSpecifics().get(PICKAXE).left();
        assertEquals(-1.0F, left.offX, 0.05F);
        assertEquals(-90.0F, left.rotY, 1.0F);
        assertEquals(1.0F, pickaxeProfile(false).offX, 0.05F, "edited hand unchanged");
    }

    @Test
    void exportWritesTheDevHelperFileAndOpensItsFolder() throws IOException {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();
        // Cleared here so the final assertion can only pass if the export itself recorded a folder
        // as opened.
        Util.lastOpenedPath = null;

        drag("offX", 0.75);
        click(button("punchy.tuning.ui.export_tuning_helper_dev"));

        // The export goes to a dev_tuning_helper folder under config/punchy; restoreTuningFiles
        // deletes that folder afterwards.
        Path dir = punchyDir().resolve("dev_tuning_helper");
        String json = Files.readString(dir.resolve("tuning_helper_dev.json"));
        // The JSON must name the held item's id; the whole file text serves as the failure
        // message.
        assertTrue(json.contains("minecraft:diamond_pickaxe"), json);
        // Util.lastOpenedPath must be the folder, not the JSON file inside it.
        assertEquals(dir, Util.lastOpenedPath);
    }

    /**
     * Covers both ways out, F9 and Done, with both answers to the unsaved-changes prompt. It then
     * checks that a workbench without edits closes on F9 at once.
     */
    @Test
    void closingWithUnsavedChangesAsksFirst() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        TuningWorkbenchScreen workbench = openWorkbench();

        drag("offX", 0.75);
        // With the workbench open, keyPress gives F9 to the screen, which answers the unsaved drag
        // with a confirm screen instead of closing.
        mc.keyPress(F9);
        assertInstanceOf(ConfirmScreen.class, mc.screen);
        click(button("punchy.tuning.ui.confirm_unsaved_profile.cancel"));
        // Cancel returns to the very same workbench instance, with the edit still live.
        assertSame(workbench, mc.screen);
        assertEquals(1.0F, pickaxeProfile(false).offX, 0.05F);

        click(button("gui.done"));
        assertInstanceOf(ConfirmScreen.class, mc.screen, "cancel keeps the unsaved changes");
        // Leaving without saving closes every screen and rolls offX back from 1.0 to its default
        // 0.
        click(button("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"));
        assertNull(mc.screen);
        assertEquals(0.0F, pickaxeProfile(false).offX, 1e-4F, "live edits rolled back");

        // A fresh workbench has no changes, so F9 must close it directly.
        openWorkbench();
        mc.keyPress(F9);
        assertNull(mc.screen, "no question without changes");
    }

    @Test
    void mirrorAfterASaveIsAnUnsavedChange() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();

        drag("offX", 0.75);
        // Saving clears the unsaved state, so the only change left when closing is the one the
        // mirror makes to the other hand.
        click(button("punchy.tuning.ui.save_profile"));
        click(button("punchy.tuning.ui.mirror_hand"));

        click(button("gui.done"));
        assertInstanceOf(ConfirmScreen.class, mc.screen, "closing asks before dropping the mirrored hand");
    }

    // ---- shared with the other tuning tests ----

    static TuningWorkbenchScreen openWorkbench() {
        // The press queues a click on any key mapping bound to 298 and the release lets go of it.
        // The tick gives that click a chance to be handled, and assertInstanceOf both checks the
        // screen and returns it cast.
        mc.keyPress(F9);
        mc.keyRelease(F9);
        tick(1);
        return assertInstanceOf(TuningWorkbenchScreen.class, mc.screen);
    }

    static ToolTuning.Profile pickaxeProfile(boolean left) {
        // Builds a new pickaxe stack on each call and resolves its profile through ToolTuning, for
        // the left hand when left is true. It therefore reads the tuning that is live at the
        // moment of the call.
        return ToolTuning.resolveProfile(new ItemStack(Items.DIAMOND_PICKAXE), ToolKind.PICKAXE, left);
    }

    static AbstractWidget button(String key) {
        // The key is turned into the label the screen shows; a key with no translation shows as
        // the key itself. Only visible widgets count, the first match is taken, and the failure
        // lists every child of the screen.
        String label = Component.translatable(key).getString();
        return mc.screen.children().stream().filter(w -> w.visible && label.equals(w.getMessage().getString()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label + " in " + mc.screen.children()));
    }

    /** The profile list row showing that name (the selected row is prefixed "> "). */
    static AbstractWidget profileRow(String name) {
        // name goes into the pattern as is, and matches() must span the whole label. A row
        // therefore matches only on the exact name, optionally after '> '. Characters in name that
        // mean something in a regex act as pattern syntax.
        return mc.screen.children().stream().filter(w -> w.visible && w.getMessage().getString().matches("(> )?" + name))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + name));
    }

    static AbstractSliderButton slider(String key) {
        // Slider labels start with the key and a colon; the colon keeps a key from matching a
        // longer key that begins with it. Throws NoSuchElementException when no slider carries
        // that key.
        return mc.screen.children().stream()
                .filter(w -> w instanceof AbstractSliderButton && w.getMessage().getString().startsWith(key + ":"))
                .map(AbstractSliderButton.class::cast).findFirst().orElseThrow();
    }

    /** Clicks the slider at that fraction of its track, as a drag to there would leave it. */
    static void drag(String key, double fraction) {
        AbstractSliderButton s = slider(key);
        // The track is the slider's width less 4 pixels at each end. For a slider at x 100 and 208
        // wide, fraction 0.75 clicks at 100 + 4 + 0.75 * 200 = 254, halfway down, with the left
        // button (0).
        int x = (int) Math.round(s.getX() + 4 + fraction * (s.getWidth() - 8));
        mc.mouseClick(x, s.getY() + s.getHeight() / 2, 0);
    }

    static void typeInto(EditBox box, String text) {
        // Clicks the box to focus it and presses backspace (GLFW 259) until it is empty. It then
        // types each character through charTyped, so the box ends up holding exactly text.
        click(box);
        while (!box.getValue().isEmpty()) {
            mc.keyPress(259);
            mc.keyRelease(259);
        }
        for (char c : text.toCharArray()) {
            mc.charTyped(c);
        }
    }

    static EditBox nameBox() {
        // The first EditBox among the screen's children; throws when the screen has none.
        return mc.screen.children().stream().filter(w -> w instanceof EditBox).map(EditBox.class::cast)
                .findFirst().orElseThrow();
    }

    static Path punchyDir() {
        // config/punchy under the harness's game directory, where the tuning tests' profiles and
        // exports are written.
        return gameDir.resolve("config").resolve("punchy");
    }

    /** Deletes what the tuning tests write and reloads the tuning from the defaults. */
    static void restoreTuningFiles() throws IOException {
        // Closing the screen first means its removed() runs before the files are deleted and the
        // tuning reloaded.
        mc.setScreen(null);
        // The profile folders, the dev export folder and the creator helper file are all removed
        // under punchyDir.
        for (String name : new String[] {"profiles", "mix_profiles", "dev_tuning_helper", "creator_tuning_helper.json"}) {
            deleteTree(punchyDir().resolve(name));
        }
        // Reapplies the tuning config from the current resource manager, dropping the live profile
        // edits a test left behind.
        PunchyTuningConfig.loadAndApply(mc.getResourceManager());
        Util.lastOpenedPath = null;
    }

    /** The held item's offset from its arm in the last frame (the item tuning the frame applied). */
    private static Vector3f itemOffset() {
        // Only the right arm's last poses are read.
        Matrix4f arm = mc.gameRenderer.itemInHandRenderer.lastArmPoses.get(HumanoidArm.RIGHT);
        Matrix4f item = mc.gameRenderer.itemInHandRenderer.lastItemPoses.get(HumanoidArm.RIGHT);
        assertNotNull(item);
        // The inverse of the arm matrix times the item matrix expresses the item in the arm's
        // frame, so its translation is the offset from the arm. An arm translated to x 2 and an
        // item to x 3, both unrotated, give 1.
        return new Matrix4f(arm).invert().mul(item).getTranslation(new Vector3f());
    }
}
