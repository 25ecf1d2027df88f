/*
 * Checks tuning reload and tuning profiles. A reload applies the default tuning from resource
 * packs and writes the tuning file. The workbench saves profiles under cleaned names, with a
 * marker file naming the active one, and loads, resets and deletes them. The next reload restores
 * the profile the marker names, or clears a marker that names none. The profile tests hold a
 * diamond pickaxe, drag its offX in the workbench and read it back with pickaxeProfile; the tuning
 * files are restored after each test.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.tuning.WorkbenchTest.button;
import static punchy.client.tuning.WorkbenchTest.drag;
import static punchy.client.tuning.WorkbenchTest.nameBox;
import static punchy.client.tuning.WorkbenchTest.openWorkbench;
import static punchy.client.tuning.WorkbenchTest.pickaxeProfile;
import static punchy.client.tuning.WorkbenchTest.profileRow;
import static punchy.client.tuning.WorkbenchTest.punchyDir;
import static punchy.client.tuning.WorkbenchTest.typeInto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.render.ToolTuning;

class TuningProfilesTest extends GameHarness {
    /**
     * Set before each test to the profiles folder and the active-profile marker inside it.
     */
    private Path profiles;
    private Path marker;

    @BeforeEach
    void paths() {
        profiles = punchyDir().resolve("profiles");
        marker = profiles.resolve(".active_profile");
    }

    @AfterEach
    void restoreTuning() throws IOException {
        WorkbenchTest.restoreTuningFiles();
    }

    @Test
    void reloadAppliesTheDefaultTuningAndWritesTheTuningFile() throws IOException {
        Path tuningFile = punchyDir().resolve("punchy_tuning.json");
        assertTrue(Files.isRegularFile(tuningFile), "written at start");
        // A resource pack whose default tuning sets the right-hand global offX to 0.25; the reload
        // must both apply it and write it into the tuning file.
        writePackFile("ttuning_defaults", "punchy/default_tuning.json",
                "{\"globalItem\": {\"right\": {\"scale\": 1.0, \"offX\": 0.25}}}");
        try {
            mc.reloadResources();

            assertEquals(0.25F, ToolTuning.getGlobal(false).offX, 1e-6F);
            JsonObject written = JsonParser.parseString(Files.readString(tuningFile)).getAsJsonObject();
            assertEquals(0.25F, written.getAsJsonObject("globalItem").getAsJsonObject("right").get("offX").getAsFloat(), 1e-6F);
        } finally {
            // Removed even when an assertion fails, so the pack doesn't reach later reloads.
            removePacks();
        }
    }

    @Test
    void savedProfileIsActiveAndLoadsAndDeletes() throws IOException {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();
        drag("offX", 0.75);

        typeInto(nameBox(), "My Tune!");
        click(button("punchy.tuning.ui.save_profile"));
        // "My Tune!" is saved as My_Tune_: the case is kept, and the space and the "!" become
        // underscores.
        Path file = profiles.resolve("My_Tune_.json");
        assertTrue(Files.readString(file).contains("minecraft:diamond_pickaxe"));
        assertEquals("My_Tune_", Files.readString(marker));
        assertEquals(1.0F, pickaxeProfile(false).offX, 0.05F, "profile applied by the reload");

        // Reset clears the marker and puts offX back to zero; loading the profile restores both.
        click(button("punchy.tuning.ui.reset_to_default"));
        assertFalse(Files.exists(marker));
        assertEquals(0.0F, pickaxeProfile(false).offX, 1e-4F);

        click(profileRow("My_Tune_"));
        click(button("punchy.tuning.ui.load_profile"));
        assertEquals("My_Tune_", Files.readString(marker));
        assertEquals(1.0F, pickaxeProfile(false).offX, 0.05F);

        // Deleting the active profile removes the marker and puts offX back to zero.
        click(button("punchy.tuning.ui.delete_profile"));
        assertFalse(Files.exists(file));
        assertFalse(Files.exists(marker));
        assertEquals(0.0F, pickaxeProfile(false).offX, 1e-4F);
    }

    @Test
    void blankNameSavesUnderTheDefaultName() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();

        // A name of only spaces counts as blank; the default name, built from the item and the
        // hand, is written back into the box and used for the file.
        typeInto(nameBox(), "   ");
        click(button("punchy.tuning.ui.save_profile"));

        assertEquals("diamond_pickaxe_main_specific", nameBox().getValue());
        assertTrue(Files.isRegularFile(profiles.resolve("diamond_pickaxe_main_specific.json")));
    }

    @Test
    void activeProfileIsRestoredAtTheNextReload() throws IOException {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.DIAMOND_PICKAXE);
        openWorkbench();
        drag("offX", 0.75);
        typeInto(nameBox(), "kept");
        click(button("punchy.tuning.ui.save_profile"));
        // The screen is closed and the tuning reset, so only the reload can bring offX back.
        mc.setScreen(null);
        ToolTuning.resetDefaults();

        mc.reloadResources();
        assertEquals(1.0F, pickaxeProfile(false).offX, 0.05F);

        Files.writeString(marker, "gone");
        mc.reloadResources();
        assertFalse(Files.exists(marker), "a marker naming a missing profile is cleared");
        assertEquals(0.0F, pickaxeProfile(false).offX, 1e-4F);
    }
}
