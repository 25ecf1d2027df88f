package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.tuning.WorkbenchTest.PICKAXE;
import static punchy.client.tuning.WorkbenchTest.punchyDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

        PunchyTuningConfig.saveCurrent();
        assertTrue(PunchyTuningConfig.saveCurrentProfileDeltaToFile(profile));
        assertEquals(Set.of(), filledKeys(tuningFile), "nothing changed");
        assertEquals(Set.of(), filledKeys(profile), "nothing changed");

        // One change, as the workbench makes it.
        ToolTuning.getSpecificProfile(PICKAXE, ToolKind.PICKAXE, false).offX = 0.5F;
        ToolTuning.applySpecific(PICKAXE, ToolKind.PICKAXE, null,
                ToolTuning.getSpecificProfile(PICKAXE, ToolKind.PICKAXE, false),
                ToolTuning.getSpecificProfile(PICKAXE, ToolKind.PICKAXE, true));
        PunchyTuningConfig.saveCurrent();
        assertTrue(PunchyTuningConfig.saveCurrentProfileDeltaToFile(profile));
        for (Path file : new Path[] {tuningFile, profile}) {
            assertEquals(Set.of("itemSpecific"), filledKeys(file));
            JsonObject specific = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("itemSpecific");
            assertEquals(Set.of("minecraft:diamond_pickaxe"), specific.keySet());
            JsonObject pickaxe = specific.getAsJsonObject("minecraft:diamond_pickaxe");
            assertEquals(0.5F, pickaxe.getAsJsonObject("transforms").getAsJsonObject("right").get("offX").getAsFloat(), 1e-6F);
        }
    }

    /** The top-level keys of a tuning file that hold anything (empty maps and lists say nothing). */
    private static Set<String> filledKeys(Path file) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        return json.entrySet().stream()
                .filter(e -> !(e.getValue().isJsonObject() && e.getValue().getAsJsonObject().isEmpty())
                        && !(e.getValue().isJsonArray() && e.getValue().getAsJsonArray().isEmpty()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
