/*
 * Saves, lists, loads and deletes named mix profiles, each a pretty-printed JSON copy of three
 * selection maps from the main Punchy config, kept under config/punchy/mix_profiles in the game
 * directory. Saving copies the maps out of a config snapshot, and loading replaces them wholesale
 * and saves the config back. A marker file in the same directory holds the name of the last saved
 * or loaded profile, and startup restore reads it to reapply that profile without a tuning reload.
 * Every entry point sanitizes names first and logs I/O errors instead of throwing, reporting
 * failure as false, null or an empty list.
 */
package punchy.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

final class MixProfileManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/MixProfileManager");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXT = ".json";
    /**
     * The marker has no .json suffix, so listProfiles never reports it as a profile.
     */
    private static final String ACTIVE_PROFILE_FILE = ".active_mix_profile";

    private MixProfileManager() {
    }

    /**
     * Returns profile names without the extension, in natural string order, creating the directory
     * if needed; an I/O error is logged and yields an empty list.
     */
    static List<String> listProfiles() {
        List<String> out = new ArrayList<>();
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException e) {
            LOGGER.error("[mix-profiles] failed to list profiles dir={}", dir, e);
        }
        return out;
    }

    /**
     * Writes the current maps to <name>.json, replacing any file of that name, then marks it
     * active; the live config is neither changed nor reloaded. Returns false when the name
     * sanitizes to empty or any write fails.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }

        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            MixProfileData data = readFromCurrentConfig();
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(data, writer);
            }
            Files.createDirectories(activeProfilePath().getParent());
            // An exception while writing the profile skips this step, so a failed save leaves the
            // previous marker as it was.
            Files.writeString(activeProfilePath(), safe);
            return true;
        } catch (IOException e) {
            LOGGER.error("[mix-profiles] failed to save profile name={} path={}", safe, target, e);
            return false;
        }
    }

    /**
     * Applies the file and triggers an immediate tuning reload; the name is sanitized first, so
     * "my mix" reads my_mix.json.
     */
    static boolean loadProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path source = profilePath(safe);
        return loadProfileInternal(safe, source, true);
    }

    /**
     * Returns true only if the profile file existed, but the marker is cleared whenever it names
     * this profile, even when no file was found.
     */
    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        try {
            boolean deleted = Files.deleteIfExists(profilePath(safe));
            String active = getActiveProfileName();
            if (active != null && active.equals(safe)) {
                Files.deleteIfExists(activeProfilePath());
            }
            return deleted;
        } catch (IOException e) {
            LOGGER.error("[mix-profiles] failed to delete profile name={}", safe, e);
            return false;
        }
    }

    /**
     * The marker content is trimmed and sanitized again, so a hand-edited marker with spaces or
     * leading dots still maps to a usable name; a missing or blank marker gives null.
     */
    static String getActiveProfileName() {
        Path marker = activeProfilePath();
        try {
            if (!Files.isRegularFile(marker)) {
                return null;
            }
            String raw = Files.readString(marker).trim();
            String safe = sanitizeName(raw);
            return safe.isEmpty() ? null : safe;
        } catch (IOException e) {
            LOGGER.error("[mix-profiles] failed to read active profile marker={}", marker, e);
            return null;
        }
    }

    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("[mix-profiles] failed to create dir={}", dir, e);
        }
        return dir;
    }

    /**
     * Reapplies the marked profile to the config at startup without reloading tuning, returning
     * false when there is no marker or no matching file.
     */
    static boolean restoreActiveProfileForStartup() {
        String active = getActiveProfileName();
        if (active == null || active.isBlank()) {
            return false;
        }
        Path source = profilePath(active);
        return loadProfileInternal(active, source, false);
    }

    private static boolean loadProfileInternal(String safeName, Path source, boolean reloadNow) {
        // A missing file returns false before any config change, so a stale marker leaves the
        // config untouched.
        if (safeName == null || safeName.isBlank() || source == null || !Files.isRegularFile(source)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(source)) {
            // Parsing happens before anything is applied, so malformed JSON is logged by the broad
            // catch and changes nothing; a null result, as Gson gives for an empty file, clears
            // all three maps instead.
            MixProfileData data = GSON.fromJson(reader, MixProfileData.class);
            applyToCurrentConfig(data);
            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), safeName);
            if (reloadNow) {
                Minecraft mc = Minecraft.getInstance();
                PunchyTuningConfig.loadAndApply(mc != null ? mc.getResourceManager() : null);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("[mix-profiles] failed to load profile name={} path={}", safeName, source, e);
            return false;
        }
    }

    /**
     * Copies the snapshot's maps instead of sharing them; a null map in the snapshot leaves that
     * map empty in the profile.
     */
    private static MixProfileData readFromCurrentConfig() {
        PunchyConfig.Data snapshot = PunchyConfig.snapshot();
        MixProfileData data = new MixProfileData();
        if (snapshot.animationPackSelections != null) {
            data.animationPackSelections.putAll(snapshot.animationPackSelections);
        }
        if (snapshot.animationPackTypeSelections != null) {
            data.animationPackTypeSelections.putAll(snapshot.animationPackTypeSelections);
        }
        if (snapshot.mixSpecificForceOverride != null) {
            data.mixSpecificForceOverride.putAll(snapshot.mixSpecificForceOverride);
        }
        return data;
    }

    /**
     * All three maps are replaced with fresh ones before copying, so keys absent from the profile
     * are dropped, not merged with the current selections.
     */
    private static void applyToCurrentConfig(MixProfileData data) {
        PunchyConfig.Data snapshot = PunchyConfig.snapshot();
        snapshot.animationPackSelections = new LinkedHashMap<>();
        snapshot.animationPackTypeSelections = new LinkedHashMap<>();
        snapshot.mixSpecificForceOverride = new LinkedHashMap<>();

        if (data != null) {
            if (data.animationPackSelections != null) {
                snapshot.animationPackSelections.putAll(data.animationPackSelections);
            }
            if (data.animationPackTypeSelections != null) {
                snapshot.animationPackTypeSelections.putAll(data.animationPackTypeSelections);
            }
            if (data.mixSpecificForceOverride != null) {
                snapshot.mixSpecificForceOverride.putAll(data.mixSpecificForceOverride);
            }
        }

        PunchyConfig.applyAndSave(snapshot);
    }

    /**
     * Trims, turns every character outside letters, digits, dot, underscore and hyphen into an
     * underscore, then strips leading dots: " Big Hit! " becomes "Big_Hit_", while "..." becomes
     * empty and callers reject it.
     */
    private static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        // Leading dots are stripped so a name can't become a hidden file or a parent reference
        while (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }

    /**
     * Falls back to the working directory when there is no client instance.
     */
    private static Path profilesDir() {
        Minecraft mc = Minecraft.getInstance();
        Path game = mc != null ? mc.gameDirectory.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy").resolve("mix_profiles");
    }

    private static Path profilePath(String name) {
        return profilesDir().resolve(name + EXT);
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }

    /**
     * Gson uses these field names as JSON keys, so renaming a field stops existing profile files
     * from filling it.
     */
    private static final class MixProfileData {
        LinkedHashMap<String, String> animationPackSelections = new LinkedHashMap<>();
        LinkedHashMap<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }
}
