package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import punchy.client.render.ToolTuning;
import punchy.client.tuning.TuningProfileManager;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/MixPacks");
    private static final Identifier DEFAULTS_ID = Identifier.fromNamespaceAndPath("punchy", "default_tuning.json");
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;

    // --- Data holders for JSON structure ---
    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public java.util.List<CustomAnimationEntry> default_animations;
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        /** Кастомные группы в JSON; читаются из default_tuning.json и из активного профиля при загрузке. */
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public java.util.List<CustomGroupDefinition> customGroups;
    }

    /** Параметры физики предметов. Строка -> name (пресет), объект -> кастомные значения, массив -> первый элемент с заданным name, иное -> нет физики. */
    public static final class PhysicsEntry {
        public String name;
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;
    }

    // --- Runtime-группы: из default_tuning.json и активного профиля (customGroups). ---
    public static final class CustomGroupDefinition {
        public String name;
        public java.util.List<String> items;
    }

    private static final Map<String, java.util.List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();

    // File path: <config dir>/punchy/punchy_tuning.json
    private static java.io.File getFile() {
        Path configDir = getConfigDirectory();
        // A failure to create the directory is ignored here; it shows up later when the file is
        // written.
        try { Files.createDirectories(configDir); } catch (Exception ignored) {}
        return configDir.resolve("punchy").resolve("punchy_tuning.json").toFile();
    }

    public static void loadAndApply() {
        // Passing null makes defaults loading fall back to the classpath and working-directory
        // lookups.
        loadAndApply(Minecraft.getInstance() != null ? Minecraft.getInstance().getResourceManager() : null);
    }

    /** Применяет bundled defaults, затем активный профиль поверх них, затем compat overlays. */
    public static void loadAndApply(ResourceManager resourceManager) {
        try {
            // Groups and tunings are wiped first so a reload never keeps entries from a previous
            // profile; everything below is rebuilt from scratch.
            clearGroupsRegistry();
            resetAllTunings();
            Data defaults = loadDefaultsFromResource(resourceManager);
            DEFAULTS_RESOURCE_STATE = defaults;
            if (defaults != null) {
                if (defaults.customGroups != null) {
                    for (CustomGroupDefinition g : defaults.customGroups) {
                        if (g.name != null && g.items != null) {
                            // Groups are registered before applyData so that item keys naming a
                            // custom group can resolve; a profile group with the same name later
                            // replaces this list.
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                try {
                    applyData(defaults);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed applying bundled defaults", ex);
                }
            } else {
                LOGGER.warn("[mixpacks] default_tuning.json was not found on resource reload");
            }
            if (defaults != null) {
                // Only the bundled defaults are written to the config file, never the active
                // profile, and nothing is written when no defaults were found.
                saveData(defaults);
            }
            // Stays null when there is no active profile path or the file is missing, so only the
            // defaults stay applied.
            Data data = null;
            Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
            if (activeProfile != null && Files.isRegularFile(activeProfile)) {
                try (FileReader reader = new FileReader(activeProfile.toFile())) {
                    data = GSON.fromJson(reader, Data.class);
                }
            }
            if (data != null) {
                if (data.customGroups != null) {
                    for (CustomGroupDefinition g : data.customGroups) {
                        if (g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                // A failure here leaves whatever the defaults and the partly applied profile set;
                // the error is logged and loading continues.
                try {
                    applyData(data);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed applying active tuning profile file={}, keeping defaults active",
                            activeProfile, ex);
                }
            }
            // With neither defaults nor a profile there is nothing to snapshot, so the baseline is
            // cleared and compat overlays are skipped; the initial state is still captured below.
            if (defaults == null && data == null) {
                BASELINE_STATE = null;
            } else {
                // The baseline is taken after defaults and profile but before compat overlays, so
                // it excludes overlay changes.
                rememberBaseline();
                try {
                    applyCompatOverlays(resourceManager);
                } catch (Exception ex) {
                    LOGGER.error("[mixpacks] failed applying compat overlays", ex);
                }
            }
            // Captured last, so it includes compat overlays; it is taken even when an earlier step
            // failed inside its own try.
            INITIAL_STATE = captureCurrent();
        } catch (Exception ex) {
            LOGGER.error("[mixpacks] loadAndApply failed unexpectedly", ex);
        }
    }

    /** Ищет default_tuning.json: resource manager, затем classpath, затем исходники в рабочей папке. */
    private static Data loadDefaultsFromResource(ResourceManager resourceManager) {
        // Sources are tried in order and the first one found wins; any exception, including
        // malformed JSON, yields null and is logged.
        try {
            InputStream stream = null;
            if (resourceManager != null) {
                Resource res = resourceManager.getResource(DEFAULTS_ID).orElse(null);
                if (res != null) {
                    stream = res.open();
                    mixpacksInfo("[mixpacks] loaded default_tuning from resource manager id={}", DEFAULTS_ID);
                }
            }
            if (stream == null) {
                stream = PunchyTuningConfig.class.getResourceAsStream("/assets/punchy/default_tuning.json");
                if (stream != null) {
                    mixpacksInfo("[mixpacks] loaded default_tuning from classpath");
                }
            }
            if (stream == null) {
                // Resolved against the current working directory, so this only finds a file when
                // the process runs from the project root.
                Path workspaceDefaults = Path.of("").toAbsolutePath().resolve("common").resolve("src").resolve("main")
                        .resolve("resources").resolve("assets").resolve("punchy").resolve("default_tuning.json");
                if (Files.isRegularFile(workspaceDefaults)) {
                    stream = Files.newInputStream(workspaceDefaults);
                    mixpacksInfo("[mixpacks] loaded default_tuning from workspace path={}", workspaceDefaults);
                }
            }
            if (stream == null) {
                return null;
            }
            // The stream is closed here whichever source produced it; it is read as UTF-8
            // regardless of platform default.
            try (InputStream in = stream; InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, Data.class);
            }
        } catch (Exception ex) {
            LOGGER.error("[mixpacks] failed to load default_tuning.json", ex);
            return null;
        }
    }

    /**
     * Accepts a string (preset name), an object (custom values) or an array; any other shape, a
     * JSON null or a parse error gives null.
     */
    private static PhysicsEntry resolvePhysicsEntry(JsonElement element) {
        if (element != null && !element.isJsonNull()) {
            try {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String name = element.getAsString();
                    // A blank string means no physics, not an unnamed entry.
                    if (name != null && !name.isBlank()) {
                        PhysicsEntry entry = new PhysicsEntry();
                        entry.name = name;
                        return entry;
                    }
                    return null;
                }
                if (element.isJsonObject()) {
                    PhysicsEntry entry = GSON.fromJson(element, PhysicsEntry.class);
                    // A blank name in an object is turned into null so the entry can still carry
                    // custom values without naming a preset.
                    if (entry != null && entry.name != null && entry.name.isBlank()) {
                        entry.name = null;
                    }
                    return entry;
                }
                // Returns the first element that resolves to a non-blank name; unnamed objects in
                // the array are skipped, and an array with none gives null.
                if (element.isJsonArray()) {
                    for (JsonElement entryElement : element.getAsJsonArray()) {
                        PhysicsEntry entry = resolvePhysicsEntry(entryElement);
                        if (entry != null && entry.name != null && !entry.name.isBlank()) {
                            return entry;
                        }
                    }
                    return null;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Matching is case-insensitive: "swing" and "SWING" give the same constant. An unknown name
     * gives null instead of throwing.
     */
    private static ToolTuning.PhysicsMode resolvePhysicsMode(PhysicsEntry entry) {
        if (entry != null && entry.name != null && !entry.name.isBlank()) {
            try {
                return ToolTuning.PhysicsMode.valueOf(entry.name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /** Возвращает null, если в entry не задано ни одного параметра. */
    private static ToolTuning.PhysicsSettings resolvePhysicsSettings(PhysicsEntry entry) {
        if (entry == null) {
            return null;
        }
        ToolTuning.PhysicsSettings settings = new ToolTuning.PhysicsSettings();
        boolean hasValue = false;
        if (entry.limitDeg != null) {
            settings.limitDeg = entry.limitDeg;
            hasValue = true;
        }
        if (entry.limitDegUp != null) {
            settings.limitDegUp = entry.limitDegUp;
            hasValue = true;
        }
        if (entry.limitDegDown != null) {
            settings.limitDegDown = entry.limitDegDown;
            hasValue = true;
        }
        if (entry.force != null) {
            settings.force = entry.force;
            hasValue = true;
        }
        if (entry.speed != null) {
            settings.speed = entry.speed;
            hasValue = true;
        }
        if (entry.cameraSens != null) {
            settings.cameraSens = entry.cameraSens;
            hasValue = true;
        }
        if (entry.gravity != null) {
            settings.gravity = entry.gravity;
            hasValue = true;
        }
        if (entry.motionSens != null) {
            settings.motionSens = entry.motionSens;
            hasValue = true;
        }
        if (entry.invert != null) {
            settings.invert = entry.invert;
            hasValue = true;
        }
        if (entry.handSpace != null) {
            settings.handSpace = entry.handSpace;
            hasValue = true;
        }
        if (entry.enableCreaturePhysics != null) {
            settings.enableCreaturePhysics = entry.enableCreaturePhysics;
            hasValue = true;
        }
        return hasValue ? settings : null;
    }

}
