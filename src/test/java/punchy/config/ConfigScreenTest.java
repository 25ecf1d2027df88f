/*
 * Exercises the F8 settings screen in the client. Every tab's labels must be translated, and Done
 * must write punchy.json and apply the change. F8 inside the screen must close it without saving.
 * The per-option and Reset All buttons must restore the defaults, and the Blacklist tab must
 * accept a valid pattern but reject a malformed entry. Widgets are found by their exact English
 * labels. After each test the screen is closed, defaults are saved, and the animation speed is
 * passed to the animation manager again.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.config.PunchyConfigScreen;

class ConfigScreenTest extends GameHarness {
    private static final Gson GSON = new Gson();
    /**
     * The tab buttons by their English labels, clicked in this order when checking translations.
     */
    private static final List<String> TABS = List.of("Support", "Blacklist", "Rendering", "Animation", "Physics", "Models", "Compatibility");

    @AfterEach
    void restoreConfig() {
        mc.setScreen(null);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        // The animation manager gets the restored speed again, since one test saves an
        // animationSpeed of 2.0.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
    }

    @Test
    void f8OpensReadableScreenAndDoneSavesAToggleThatSurvivesAReload() throws IOException {
        openWithF8();
        assertEquals("Punchy Settings", mc.screen.getTitle().getString());
        for (String tab : TABS) {
            click(widget(tab));
            // A label that still shows a translation key, starting with punchy. or gui., has no
            // English text.
            for (AbstractWidget w : mc.screen.children()) {
                String label = w.getMessage().getString();
                assertFalse(label.contains("punchy.") || label.startsWith("gui."), tab + ": raw key " + label);
            }
        }

        click(widget("Physics"));
        click(widget("Disable Item Physics: Off"));
        // Looking the toggle up by its new label is the check that the click flipped it from Off
        // to On, since widget() throws otherwise.
        widget("Disable Item Physics: On");
        click(widget("Done"));

        assertNull(mc.screen);
        // The saved file must hold the flag as Gson's pretty printing writes it, with a space
        // after the colon.
        assertTrue(Files.readString(configFile()).contains("\"disableNativeItemPhysics\": true"));
        // reloadResources builds a new resource manager and runs every reload listener, and the
        // flag must still be on afterwards.
        mc.reloadResources();
        assertTrue(PunchyConfig.disableNativeItemPhysics());
    }

    @Test
    void f8InsideTheScreenDiscardsTheEdits() throws IOException {
        // The file text before opening, compared whole after F8 closes the screen.
        String before = Files.readString(configFile());
        openWithF8();
        click(widget("Physics"));
        click(widget("Disable Arm Physics: Off"));

        // With the screen open, keyPress hands F8 to the screen, which must close without saving.
        press(InputConstants.KEY_F8);

        assertNull(mc.screen);
        assertEquals(before, Files.readString(configFile()));
        // The live value is left untouched, as well as the file.
        assertFalse(PunchyConfig.snapshot().disableArmPhysics);
    }

    @Test
    void resetButtonsRestoreTheResetValues() {
        // Starts from five non-default values so that the per-option reset can be told apart from
        // Reset All.
        config(changed -> {
            changed.disableNativeItemPhysics = true;
            changed.disableArmPhysics = true;
            changed.enableMod = false;
            changed.animationSpeed = 2.0f;
            changed.itemBlacklist.add("minecraft:stone");
        });

        openWithF8();
        click(widget("Physics"));
        // The toggle shows On because the config was changed before the screen opened.
        AbstractWidget toggle = widget("Disable Item Physics: On");
        // The Reset on the toggle's row restores this option alone: arm physics stays on after
        // Done.
        click(resetBeside(toggle));
        assertEquals("Disable Item Physics: Off", toggle.getMessage().getString());
        click(widget("Done"));
        assertFalse(PunchyConfig.disableNativeItemPhysics());
        assertTrue(PunchyConfig.snapshot().disableArmPhysics);

        openWithF8();
        click(widget("Reset All"));
        click(widget("Done"));
        // Reloading from the file shows that Reset All plus Done saved the defaults, rather than
        // only setting them live.
        PunchyConfig.load();
        assertEquals(GSON.toJson(new PunchyConfig.Data()), GSON.toJson(PunchyConfig.snapshot()));
    }

    @Test
    void blacklistTabAddsAValidPatternButNotAnInvalidEntry() {
        openWithF8();
        click(widget("Blacklist"));

        typeInto("bad entry!");
        click(widget("Add"));
        // The entry is rejected: Add leaves the text in the box and adds no row with that label.
        assertEquals("bad entry!", input().getValue());
        assertEquals(0, count("bad entry!"));

        // The box is cleared key by key after focusing it, since typeInto here only appends.
        click(input());
        while (!input().getValue().isEmpty()) {
            press(InputConstants.KEY_BACKSPACE);
        }
        typeInto("minecraft:diamond_*");
        click(widget("Add"));
        // A valid entry empties the box and shows up as exactly one row.
        assertEquals("", input().getValue());
        assertEquals(1, count("minecraft:diamond_*"));
        click(widget("Done"));

        // Done saves a list holding just the new pattern, and the pattern already applies to a
        // diamond sword.
        assertEquals(List.of("minecraft:diamond_*"), PunchyConfig.snapshot().itemBlacklist);
        assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(Items.DIAMOND_SWORD)));
    }

    private static Path configFile() {
        return gameDir.resolve("config/punchy/punchy.json");
    }

    private static void press(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
    }

    private static void openWithF8() {
        press(InputConstants.KEY_F8);
        tick(1);
        assertInstanceOf(PunchyConfigScreen.class, mc.screen);
    }

    private static AbstractWidget widget(String label) {
        // Matches the exact displayed label, hidden widgets included, and takes the first match;
        // the failure lists all children.
        return mc.screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget \"" + label + "\" in " + mc.screen.children()));
    }

    private static long count(String label) {
        // Counts widgets with exactly that label, to catch a row added twice or not at all.
        return mc.screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).count();
    }

    /** The per-option Reset button on the toggle's row. */
    private static AbstractWidget resetBeside(AbstractWidget toggle) {
        // A row is identified by its y coordinate: the Reset widget at the toggle's height.
        return mc.screen.children().stream()
                .filter(w -> w.getY() == toggle.getY() && w.getMessage().getString().equals("Reset")).findFirst().orElseThrow();
    }

    private static EditBox input() {
        // The first EditBox on the screen, which in these tests is the Blacklist tab's input.
        return mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
    }

    private static void typeInto(String text) {
        // Focuses the input and appends each character; existing text is kept.
        click(input());
        for (char c : text.toCharArray()) {
            mc.charTyped(c);
        }
    }
}
