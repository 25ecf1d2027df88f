/*
 * Drives the pack mixing screen with key presses and clicks. F10 opens it and Done closes it, mix
 * profiles are saved, loaded and deleted from it with a marker file naming the active one, and F7
 * writes the tuning file. The tuning files are restored after each test through WorkbenchTest.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.tuning.WorkbenchTest.button;
import static punchy.client.tuning.WorkbenchTest.nameBox;
import static punchy.client.tuning.WorkbenchTest.profileRow;
import static punchy.client.tuning.WorkbenchTest.punchyDir;
import static punchy.client.tuning.WorkbenchTest.typeInto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.config.PunchyConfig;

class MixPacksTest extends GameHarness {
    /**
     * GLFW key codes for F10 and F7.
     */
    private static final int F10 = 299;
    private static final int F7 = 296;

    @AfterEach
    void restoreTuning() throws IOException {
        WorkbenchTest.restoreTuningFiles();
    }

    @Test
    void mixKeyOpensTheScreenAndDoneReturnsToTheParent() {
        pressKey(F10);
        assertInstanceOf(MixThePacksScreen.class, mc.screen);

        click(button("gui.done"));
        assertNull(mc.screen);
    }

    @Test
    void mixProfilesSaveLoadAndDeleteFromTheScreen() throws IOException {
        Path dir = punchyDir().resolve("mix_profiles");
        Path marker = dir.resolve(".active_mix_profile");
        // Set before the screen opens, so the saved profile carries this pickaxe selection.
        PunchyConfig.setAnimationPackSelection("pickaxe", "pack:my_pack");
        pressKey(F10);

        typeInto(nameBox(), "my mix!");
        click(button("punchy.tuning.ui.save_profile"));
        // The typed name "my mix!" is saved as my_mix_: the space and the "!" each become an
        // underscore.
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("my_mix_.json"))).getAsJsonObject();
        assertEquals("pack:my_pack", saved.getAsJsonObject("animationPackSelections").get("pickaxe").getAsString());
        assertEquals("my_mix_", Files.readString(marker));

        typeInto(nameBox(), "other");
        click(button("punchy.tuning.ui.save_profile"));
        // Saving a second profile moves the marker to it; loading the first moves it back.
        assertEquals("other", Files.readString(marker));

        click(profileRow("my_mix_"));
        click(button("punchy.tuning.ui.load_profile"));
        assertEquals("my_mix_", Files.readString(marker));

        click(button("punchy.tuning.ui.delete_profile"));
        // Deleting the active profile also removes the marker but leaves the other profiles.
        assertFalse(Files.exists(dir.resolve("my_mix_.json")));
        assertFalse(Files.exists(marker));
        assertTrue(Files.exists(dir.resolve("other.json")));
    }

    @Test
    void saveKeyWritesTheTuningFile() throws IOException {
        Path tuningFile = punchyDir().resolve("punchy_tuning.json");
        // Deleted first, so a file found afterwards can only come from the F7 press.
        Files.delete(tuningFile);

        pressKey(F7);

        assertTrue(Files.isRegularFile(tuningFile));
    }

    /**
     * Presses and releases the key, then ticks once so the game handles it.
     */
    private static void pressKey(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
        tick(1);
    }
}
