/*
 * Checks that saving writes only what differs from the default tuning, and that a reload layers
 * resource pack tuning over an active profile that fails to parse. Tests call PunchyTuningConfig
 * and ToolTuning directly and read the JSON files back, with the tuning files restored after each.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.tuning.WorkbenchTest.PICKAXE;
import static punchy.client.tuning.WorkbenchTest.punchyDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

class TuningRulesTest extends GameHarness {

    @AfterEach
    void restoreTuning() throws IOException {
        WorkbenchTest.restoreTuningFiles();
    }

    @Test
    void savesWriteOnlyTheDeltaAgainstTheDefaults() throws IOException {
        Path tuningFile = punchyDir().resolve("punchy_tuning.json");
        Path profile = punchyDir().resolve("profiles").resolve("delta.json");

        // With nothing changed, both the tuning file and the profile file hold only empty maps and
        // lists, as filledKeys counts them.
        PunchyTuningConfig.saveCurrent();
        assertTrue(PunchyTuningConfig.saveCurrentProfileDeltaToFile(profile));
        assertEquals(Set.of(), filledKeys(tuningFile), "nothing changed");
        assertEquals(Set.of(), filledKeys(profile), "nothing changed");

        // One change, as the workbench makes it.
        ToolTuning.getSpecificProfile(PICKAXE, ToolKind.PICKAXE, false).offX = 0.5F;
        // Applies the edited right-hand profile, false, together with the left one, true; the
        // saved delta below carries the change under "right".
        ToolTuning.applySpecific(PICKAXE, ToolKind.PICKAXE, null,
                ToolTuning.getSpecificProfile(PICKAXE, ToolKind.PICKAXE, false),
                ToolTuning.getSpecificProfile(PICKAXE, ToolKind.PICKAXE, true));
        PunchyTuningConfig.saveCurrent();
        assertTrue(PunchyTuningConfig.saveCurrentProfileDeltaToFile(profile));
        // Both files carry the same one-entry delta: only itemSpecific, only the diamond pickaxe,
        // and within it the right-hand offX.
        for (Path file : new Path[] {tuningFile, profile}) {
            assertEquals(Set.of("itemSpecific"), filledKeys(file));
            JsonObject specific = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("itemSpecific");
            assertEquals(Set.of("minecraft:diamond_pickaxe"), specific.keySet());
            JsonObject pickaxe = specific.getAsJsonObject("minecraft:diamond_pickaxe");
            assertEquals(0.5F, pickaxe.getAsJsonObject("transforms").getAsJsonObject("right").get("offX").getAsFloat(), 1e-6F);
        }
    }

    @Test
    void reloadLayersPacksOverABrokenProfile() throws IOException {
        // This pack's default tuning holds only a flag, with no transforms.
        writePackFile("ttuning_flags", "punchy/default_tuning.json", "{\"emptyHand\": {\"disableSprintLateralTilt\": true}}");
        // Two compat packs: the upper one has no default animations, so the lower one's fill them.
        writePackFile("ttuning_a", "punchy/compat/extra.json", "{\"default_animations\": [{\"type\": \"falling\", \"name\": \"falling_far\"}]}");
        writePackFile("ttuning_b", "punchy/compat/extra.json", "{\"globalItem\": {\"right\": {\"scale\": 1.0, \"offX\": 0.25}}}");
        Path profiles = punchyDir().resolve("profiles");
        // Creates the folder in case no profile was saved yet, so the writes below succeed.
        Files.createDirectories(profiles);
        // An active profile whose file isn't valid JSON; the reload must still apply the packs.
        Files.writeString(profiles.resolve("broken.json"), "{ not json");
        Files.writeString(profiles.resolve(".active_profile"), "broken");

        mc.reloadResources();

        assertEquals(Boolean.TRUE, ToolTuning.get(ToolKind.EMPTY_HAND, false).disableSprintLateralTilt, "flags alone apply");
        assertEquals(0.25F, ToolTuning.getGlobal(false).offX, 1e-6F, "compat packs apply past the broken profile");
        assertEquals(List.of("falling_far"), ToolTuning.getDefaultAnimations().stream().map(e -> e.name).toList());
    }

    /** The top-level keys of a tuning file that hold anything (empty maps and lists say nothing). */
    private static Set<String> filledKeys(Path file) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Keeps every entry except an empty object or an empty array; a primitive or null, even
        // false or zero, counts as filled, so {"itemSpecific": {}, "x": 0} gives {"x"}.
        return json.entrySet().stream()
                .filter(e -> !(e.getValue().isJsonObject() && e.getValue().getAsJsonObject().isEmpty())
                        && !(e.getValue().isJsonArray() && e.getValue().getAsJsonArray().isEmpty()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
