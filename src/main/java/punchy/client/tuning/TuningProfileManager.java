/*
 * Manages tuning profiles as JSON files under config/punchy/profiles, where each saved file is a
 * delta exported by PunchyTuningConfig. A marker file names the active profile; activating only
 * writes that marker and asks PunchyTuningConfig to reload, and nothing here reads a profile's
 * contents, while getActiveProfileFilePath gives callers the file to read. Save, import and load
 * all end in activateProfile, whereas deleting the active profile or unloading clears the marker
 * and reloads defaults. Names are sanitized the same way on every path.
 */
package punchy.client.tuning;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import punchy.config.PunchyTuningConfig;

public final class TuningProfileManager {

    private static final String EXT = ".json";
    private static final String ACTIVE_PROFILE_FILE = ".active_profile";

    /**
     * Lists names without the extension, sorted, with a case-insensitive suffix match; an I/O
     * error is logged and yields an empty list.
     */
    static List<String> listProfiles() {
        List<String> out = new ArrayList<>();
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase().endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException e) {
            LOGGER.error("[profiles] failed to list profiles in {}", dir, e);
        }
        return out;
    }

    private TuningProfileManager() {
    }

    /**
     * Exports the current tuning as a delta, then activates it and reloads; if the export reports
     * failure, the marker is left alone.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }

        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());

            boolean saved = PunchyTuningConfig.saveCurrentProfileDeltaToFile(target);

            if (!saved) {
                LOGGER.warn("[profiles] saveCurrentAs failed: could not export delta profile (name={}, target={})", safe, target);
                return false;
            }
            return activateProfile(safe, true);
        } catch (IOException e) {

            LOGGER.error("[profiles] saveCurrentAs failed: name={} target={}", safe, target, e);
            return false;
        }
    }

    static boolean loadProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {

            LOGGER.warn("[profiles] loadProfile failed: invalid name='{}'", name);
            return false;
        }

        Path source = profilePath(safe);
        // The && short-circuits, so a missing file returns false without touching the marker or
        // reloading.
        return Files.isRegularFile(source) && activateProfile(safe, true);

    }

    /**
     * The marker is cleared and defaults reloaded only when a file was actually deleted and it was
     * the active one; deleting any other profile leaves live tuning as it is.
     */
    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        try {
            boolean deleted = Files.deleteIfExists(profilePath(safe));
            if (deleted && safe.equals(getActiveProfileName())) {
                Files.deleteIfExists(activeProfilePath());
                Minecraft mc = Minecraft.getInstance();
                PunchyTuningConfig.loadAndApply(mc != null ? mc.getResourceManager() : null);
            }
            return deleted;
        } catch (IOException e) {
            LOGGER.error("[profiles] deleteProfile failed: name={}", safe, e);
            return false;
        }
    }

    /**
     * Copies an external file into the profile directory, replacing any profile of that name, and
     * activates it. The name is targetName, or the source file name without .json when targetName
     * is null or blank, so "/tmp/Heavy Hits.json" becomes "Heavy_Hits".
     */
    static boolean importProfile(Path source, String targetName) {
        if (source == null || !Files.isRegularFile(source)) {
            LOGGER.warn("[profiles] importProfile failed: source file missing source={}", source);
            return false;
        }

        String fallback = source.getFileName() == null ? "" : source.getFileName().toString();
        if (fallback.toLowerCase().endsWith(EXT)) {
            fallback = fallback.substring(0, fallback.length() - EXT.length());
        }

        String safe = sanitizeName(targetName == null || targetName.isBlank() ? fallback : targetName);
        if (safe.isEmpty()) {
            return false;
        }

        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return activateProfile(safe, true);
        } catch (IOException e) {
            LOGGER.error("[profiles] importProfile failed: source={} target={} name={}", source, target, safe, e);
            return false;
        }
    }

    // Only validates the marker (clearing it if stale); the profile itself is read by the tuning config load
    static boolean restoreActiveProfileForStartup() {
        Path source = getActiveProfileFilePath();
        if (source == null) {
            return false;
        }
        return true;
    }

    /**
     * Trims and sanitizes the marker text again; a missing or blank marker gives null.
     */
    public static String getActiveProfileName() {
        Path marker = activeProfilePath();
        try {
            if (!Files.isRegularFile(marker)) {
                return null;
            }
            String raw = Files.readString(marker).trim();
            String safe = sanitizeName(raw);
            return safe.isEmpty() ? null : safe;
        } catch (IOException e) {
            LOGGER.error("[profiles] failed to read active profile marker {}", marker, e);
            return null;
        }
    }

    /**
     * Returns the profile file only when the marker names an existing one; a marker pointing at a
     * missing file is deleted, so later calls see no active profile. A failed delete is logged and
     * still returns null.
     */
    public static Path getActiveProfileFilePath() {
        String active = getActiveProfileName();
        if (active == null || active.isBlank()) {
            return null;
        }
        Path source = profilePath(active);
        if (Files.isRegularFile(source)) {
            return source;
        }
        try {
            Files.deleteIfExists(activeProfilePath());
        } catch (IOException e) {
            LOGGER.error("[profiles] failed clearing stale active profile marker {}", activeProfilePath(), e);
        }
        return null;
    }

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

    private static Path profilesDir() {
        return punchyDir().resolve("profiles");
    }

    /**
     * Returns the path even if creating the directory failed.
     */
    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.error("[profiles] failed to create profiles directory {}", dir, e);
        }
        return dir;
    }

    /**
     * Removing the marker before the reload makes tuning fall back to defaults; this returns true
     * even when no marker existed.
     */
    static boolean unloadActiveProfileToDefault() {
        Path marker = activeProfilePath();
        try {
            Files.deleteIfExists(marker);

            Minecraft mc = Minecraft.getInstance();
            PunchyTuningConfig.loadAndApply(mc != null ? mc.getResourceManager() : null);
            return true;
        } catch (IOException e) {
            LOGGER.error("[profiles] unloadActiveProfileToDefault failed marker={}", marker, e);
            return false;
        }
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }

    private static Path profilePath(String name) {
        return profilesDir().resolve(name + EXT);
    }

    private static Path punchyDir() {
        Minecraft mc = Minecraft.getInstance();
        Path game = mc != null ? mc.gameDirectory.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy");
    }

    /**
     * Rejects a missing profile file before the marker is touched, so the marker only ever names a
     * file that existed when it was written.
     */
    private static boolean activateProfile(String profileName, boolean reloadNow) {
        Path sourceProfile = profilePath(profileName);
        try {
            if (sourceProfile == null || !Files.exists(sourceProfile)) {
                LOGGER.warn("[profiles] activateProfile failed: source missing source={} profile={}", sourceProfile, profileName);
                return false;
            }

            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), sanitizeName(profileName));
            if (reloadNow) {

                Minecraft mc = Minecraft.getInstance();
                PunchyTuningConfig.loadAndApply(mc != null ? mc.getResourceManager() : null);
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("[profiles] activateProfile failed profile={} source={}", profileName, sourceProfile, e);
            return false;
        }
    }

    /**
     * A static field is initialized when the class loads, before any static method runs, so
     * methods declared above it can use it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/TuningProfileManager");
}
