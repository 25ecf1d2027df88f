package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.util.Util;

import punchy.Punchy;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.tuning.TuningProfileManager;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        /**
         * Both the snake_case and camelCase spellings are read; the snake_case name is used when
         * writing.
         */
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public List<CustomAnimationEntry> default_animations;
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
        /**
         * Both spellings are read; the camelCase name is used when writing.
         */
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }

    private static void applyChestProxy(Map<String, Pose> proxyData) {
        // A null map, such as a section absent from the JSON, leaves the current tuning untouched.
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            // Keys are matched case-insensitively; entries with unknown names are skipped without
            // error.
            ChestProxyTuning.Kind kind = parseChestProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            ChestProxyTuning.Profile p = e.getValue().toChestProxy();
            ChestProxyTuning.apply(kind, p);
        }
    }

    private static void applyFluidProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            FluidProxyTuning.Kind kind = parseFluidProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            FluidProxyTuning.Profile p = e.getValue().toFluidProxy();
            FluidProxyTuning.apply(kind, p);
        }
    }

    private static void applyEnchantParticleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            // Side and kind are parsed from the same key; the kind parser strips a trailing
            // "_right" or "_left" first, so "book_left" and "book" both resolve to BOOK.
            EnchantParticleProxySide side = parseEnchantParticleProxySide(e.getKey());
            EnchantParticleProxyTuning.Kind kind = parseEnchantParticleProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            EnchantParticleProxyTuning.Profile p = e.getValue().toEnchantParticleProxy();
            if (side == EnchantParticleProxySide.LEFT) {
                EnchantParticleProxyTuning.apply(kind, true, p);
            } else if (side == EnchantParticleProxySide.RIGHT) {
                EnchantParticleProxyTuning.apply(kind, false, p);
            } else {
                // keys without a side suffix apply to both hands
                EnchantParticleProxyTuning.apply(kind, false, p);
                EnchantParticleProxyTuning.apply(kind, true, p);
            }
        }
    }

    private static void applyPaddleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            PaddleProxySide side = parsePaddleProxySide(e.getKey());
            PaddleProxyTuning.Kind kind = parsePaddleProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            PaddleProxyTuning.Profile p = e.getValue().toPaddleProxy();
            if (side == PaddleProxySide.LEFT) {
                PaddleProxyTuning.apply(kind, true, p);
            } else if (side == PaddleProxySide.RIGHT) {
                PaddleProxyTuning.apply(kind, false, p);
            } else {
                PaddleProxyTuning.apply(kind, false, p);
                PaddleProxyTuning.apply(kind, true, p);
            }
        }
    }

    private static void applyFishingLineProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) {
            return;
        }
        for (Map.Entry<String, Pose> e : proxyData.entrySet()) {
            if (e == null || e.getKey() == null || e.getValue() == null) {
                continue;
            }
            FishingLineProxySide side = parseFishingLineProxySide(e.getKey());
            FishingLineProxyTuning.Kind kind = parseFishingLineProxyKind(e.getKey());
            if (kind == null) {
                continue;
            }
            FishingLineProxyTuning.Profile p = e.getValue().toFishingLineProxy();
            if (side == FishingLineProxySide.LEFT) {
                FishingLineProxyTuning.apply(kind, true, p);
            } else if (side == FishingLineProxySide.RIGHT) {
                FishingLineProxyTuning.apply(kind, false, p);
            } else {
                FishingLineProxyTuning.apply(kind, false, p);
                FishingLineProxyTuning.apply(kind, true, p);
            }
        }
    }

    private static Map<String, Pose> captureChestProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.Profile p = ChestProxyTuning.get(kind);
            if (p == null) {
                continue;
            }
            // Keys are the lowercased enum names, matching what parseChestProxyKind accepts when
            // the data is read back.
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromChestProxy(p));
        }
        return out;
    }

    private static Map<String, Pose> captureFluidProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.Profile p = FluidProxyTuning.get(kind);
            if (p == null) {
                continue;
            }
            out.put(kind.name().toLowerCase(Locale.ROOT), Pose.fromFluidProxy(p));
        }
        return out;
    }

    private static Map<String, Pose> captureEnchantParticleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.Profile right = EnchantParticleProxyTuning.get(kind, false);
            EnchantParticleProxyTuning.Profile left = EnchantParticleProxyTuning.get(kind, true);
            if (right != null) {
                // Capture always writes side-suffixed keys, for example "book_right" and
                // "book_left", so a round trip never produces the unsuffixed both-hands form.
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromEnchantParticleProxy(right));
            }
            if (left != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromEnchantParticleProxy(left));
            }
        }
        return out;
    }

    private static Map<String, Pose> capturePaddleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.Profile right = PaddleProxyTuning.get(kind, false);
            PaddleProxyTuning.Profile left = PaddleProxyTuning.get(kind, true);
            if (right != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromPaddleProxy(right));
            }
            if (left != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromPaddleProxy(left));
            }
        }
        return out;
    }

    private static Map<String, Pose> captureFishingLineProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.Profile right = FishingLineProxyTuning.get(kind, false);
            FishingLineProxyTuning.Profile left = FishingLineProxyTuning.get(kind, true);
            if (right != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_right", Pose.fromFishingLineProxy(right));
            }
            if (left != null) {
                out.put(kind.name().toLowerCase(Locale.ROOT) + "_left", Pose.fromFishingLineProxy(left));
            }
        }
        return out;
    }

    private static ChestProxyTuning.Kind parseChestProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "boat" -> ChestProxyTuning.Kind.BOAT;
            case "raft" -> ChestProxyTuning.Kind.RAFT;
            case "minecart" -> ChestProxyTuning.Kind.MINECART;
            default -> null;
        };
    }

    private static FluidProxyTuning.Kind parseFluidProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "water" -> FluidProxyTuning.Kind.WATER;
            case "lava" -> FluidProxyTuning.Kind.LAVA;
            case "milk" -> FluidProxyTuning.Kind.MILK;
            default -> null;
        };
    }

    private static EnchantParticleProxyTuning.Kind parseEnchantParticleProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        // Only one suffix is stripped; matching is case-insensitive because the key is lowercased
        // first. Unknown names return null and the entry is ignored by the caller.
        if (key.endsWith("_right")) {
            key = key.substring(0, key.length() - "_right".length());
        } else if (key.endsWith("_left")) {
            key = key.substring(0, key.length() - "_left".length());
        }
        return switch (key) {
            case "book" -> EnchantParticleProxyTuning.Kind.BOOK;
            default -> null;
        };
    }

    private static PaddleProxyTuning.Kind parsePaddleProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) {
            key = key.substring(0, key.length() - "_right".length());
        } else if (key.endsWith("_left")) {
            key = key.substring(0, key.length() - "_left".length());
        }
        return switch (key) {
            case "boat" -> PaddleProxyTuning.Kind.BOAT;
            case "raft" -> PaddleProxyTuning.Kind.RAFT;
            default -> null;
        };
    }

    private static FishingLineProxyTuning.Kind parseFishingLineProxyKind(String raw) {
        if (raw == null) {
            return null;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_right")) {
            key = key.substring(0, key.length() - "_right".length());
        } else if (key.endsWith("_left")) {
            key = key.substring(0, key.length() - "_left".length());
        }
        return switch (key) {
            // Both "rod" and "fishing_rod" map to ROD, but capture writes the enum name, so saved
            // files use "rod".
            case "rod", "fishing_rod" -> FishingLineProxyTuning.Kind.ROD;
            default -> null;
        };
    }

    private enum PaddleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static PaddleProxySide parsePaddleProxySide(String raw) {
        if (raw == null) {
            return PaddleProxySide.BOTH;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        // The left suffix is checked first; a null or unsuffixed key means both hands.
        if (key.endsWith("_left")) {
            return PaddleProxySide.LEFT;
        }
        if (key.endsWith("_right")) {
            return PaddleProxySide.RIGHT;
        }
        return PaddleProxySide.BOTH;
    }

    private enum FishingLineProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static FishingLineProxySide parseFishingLineProxySide(String raw) {
        if (raw == null) {
            return FishingLineProxySide.BOTH;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) {
            return FishingLineProxySide.LEFT;
        }
        if (key.endsWith("_right")) {
            return FishingLineProxySide.RIGHT;
        }
        return FishingLineProxySide.BOTH;
    }

    private enum EnchantParticleProxySide {
        LEFT,
        RIGHT,
        BOTH
    }

    private static EnchantParticleProxySide parseEnchantParticleProxySide(String raw) {
        if (raw == null) {
            return EnchantParticleProxySide.BOTH;
        }
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.endsWith("_left")) {
            return EnchantParticleProxySide.LEFT;
        }
        if (key.endsWith("_right")) {
            return EnchantParticleProxySide.RIGHT;
        }
        return EnchantParticleProxySide.BOTH;
    }

    public static void saveCurrent() {
        try {
            Data current = captureCurrent();
            if (INITIAL_STATE != null) {
                // the helper file only records session changes, without global and mesh poses
                Data sessionDelta = computeDelta(INITIAL_STATE, current);
                sessionDelta.globalItem = null;
                sessionDelta.globalArm = null;
                sessionDelta.armMesh = null;
                saveHelperData(sessionDelta);
            }
            String compatTarget = Punchy.ACTIVE_COMPAT_EDIT_TARGET;
            if (compatTarget != null && !compatTarget.isBlank()) {
                // A compat edit target takes precedence over profiles; the delta is taken against
                // BASELINE_STATE, and BASELINE_STATE is not advanced on this path, so repeated
                // saves keep writing the full difference from the same baseline.
                Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, current) : current;
                saveCompatData(compatTarget, toSave);
            } else {
                Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
                if (activeProfile != null) {
                    saveCurrentProfileDeltaToFile(activeProfile);
                } else {
                    Data toSave = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, current) : current;
                    saveData(toSave);
                }
                // Advancing the baseline here means a later saveCurrentDeltaToFile or compat save
                // only records changes made after this point.
                BASELINE_STATE = current;
            }
        } catch (Exception e) {
        }
    }

    public static boolean saveCurrentDeltaToFile(Path targetFile) {
        if (targetFile == null) {
            return false;
        }
        try {
            Data current = captureCurrent();
            // Without a baseline the whole captured state is written, not a delta.
            Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, current) : current;
            if (toSave == null) {
                toSave = new Data();
            }
            // Empty maps and lists are pruned before writing so the file only carries keys that
            // have content.
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            // After exporting, INITIAL_STATE moves to the exported state, so the next session
            // delta and helper file start from this point rather than from session start.
            INITIAL_STATE = copyData(current);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean saveCurrentProfileDeltaToFile(Path targetFile) {
        if (targetFile == null) {
            return false;
        }
        try {
            Data current = captureCurrent();
            Data toSave = buildProfileSaveData(targetFile, current);
            if (toSave == null) {
                toSave = new Data();
            }
            // Same pruning as the plain delta export; INITIAL_STATE is left unchanged here, so
            // repeated profile saves re-merge the same session delta idempotently.
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Data buildProfileSaveData(Path targetFile, Data current) {
        Data sessionDelta = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, current) : copyData(current);
        if (sessionDelta == null) {
            sessionDelta = new Data();
        }

        // The session delta is layered over what the profile file already holds, so edits from
        // earlier sessions survive; a missing or unreadable file reads as null and only the
        // session delta remains.
        Data mergedProfile = mergeData(readDataFile(targetFile), copyData(sessionDelta));
        if (mergedProfile == null) {
            mergedProfile = new Data();
        }

        // Without loaded defaults there is nothing to diff against, so the merged profile is
        // written as it stands.
        if (DEFAULTS_RESOURCE_STATE == null) {
            pruneEmptyCollections(mergedProfile);
            return mergedProfile;
        }

        // store the profile only as its difference from the bundled defaults
        Data effective = mergeData(copyData(DEFAULTS_RESOURCE_STATE), copyData(mergedProfile));
        Data canonical = computeDelta(DEFAULTS_RESOURCE_STATE, effective);
        if (canonical == null) {
            canonical = new Data();
        }
        pruneEmptyCollections(canonical);
        return canonical;
    }

    private static Data readDataFile(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try (FileReader reader = new FileReader(file.toFile())) {
            // Gson returns null for an empty file; parse errors also yield null, which callers
            // treat as no existing data.
            return GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean exportTuningHelperDevAndOpen() {
        try {
            // Writes the export through saveCurrentDeltaToFile, which also resets INITIAL_STATE to
            // the exported state.
            Path exportDir = getConfigDirectory().resolve("punchy").resolve("dev_tuning_helper");
            Files.createDirectories(exportDir);
            Path target = exportDir.resolve("tuning_helper_dev.json");
            if (!saveCurrentDeltaToFile(target)) {
                return false;
            }
            // If opening the folder fails after a successful write, the AWT fallback below tries
            // again without rewriting the file.
            Util.getPlatform().openPath(exportDir);
            return true;
        } catch (Exception ignored) {
        }

        // fall back to the AWT desktop when the platform opener fails
        try {
            Path exportDir = getConfigDirectory().resolve("punchy").resolve("dev_tuning_helper");
            // Headless or unsupported environments report failure rather than throwing.
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop.getDesktop().open(exportDir.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void saveHelperData(Data data) {
        Path configDir = getConfigDirectory();
        try {
            Files.createDirectories(configDir.resolve("punchy"));
            // The helper file is overwritten on every save and holds only the latest session
            // delta.
            File file = configDir.resolve("punchy").resolve("creator_tuning_helper.json").toFile();
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
        }
    }

    private static Data captureCurrent() {
        Data d = new Data();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            GroupEntry e = new GroupEntry();
            boolean hasData = false;

            SideSet ss = null;
            // Attached kinds are skipped on each side; a kind whose both sides are attached yields
            // no transforms entry at all.
            if (!ToolTuning.isKindAttached(kind, false)) {
                ss = new SideSet();
                ss.right = Pose.fromTool(ToolTuning.snapshot(kind, false));
            }
            if (!ToolTuning.isKindAttached(kind, true)) {
                if (ss == null) ss = new SideSet();
                ss.left = Pose.fromTool(ToolTuning.snapshot(kind, true));
            }
            if (ss != null) {
                e.transforms = ss;
                hasData = true;
            }

            // item kinds without a matching arm kind get no arm transforms
            PlayerArmModelLayer.ToolKind armKind = null;
            try {
                // valueOf throws for names the arm enum lacks, which is how item kinds without an
                // arm counterpart are detected.
                armKind = PlayerArmModelLayer.ToolKind.valueOf(kind.name());
            } catch (IllegalArgumentException ignore) {
            }

            if (armKind != null) {
                SideSet armSS = null;
                if (!ArmToolTuning.isKindAttached(armKind, false)) {
                    ArmToolTuning.Profile rightProfile = ArmToolTuning.snapshot(armKind, false);
                    // A profile that matches the implicit empty-hand arm pose is not stored, so it
                    // is not written back as an explicit override.
                    if (!isImplicitEmptyHandArmProfile(armKind, false, rightProfile)) {
                        armSS = new SideSet();
                        armSS.right = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, false, rightProfile));
                    }
                }
                if (!ArmToolTuning.isKindAttached(armKind, true)) {
                    ArmToolTuning.Profile leftProfile = ArmToolTuning.snapshot(armKind, true);
                    if (!isImplicitEmptyHandArmProfile(armKind, true, leftProfile)) {
                        if (armSS == null) armSS = new SideSet();
                        armSS.left = Pose.fromArm(normalizeKindArmProfileForSerialization(armKind, true, leftProfile));
                    }
                }
                if (armSS != null) {
                    e.armTransforms = armSS;
                    hasData = true;
                }
            }

            // Kinds with neither item nor arm data are left out of the map entirely rather than
            // stored as empty entries.
            if (hasData) {
                d.item.put(kind.name(), e);
            }
        }
        SideSet globalItem = new SideSet();
        globalItem.right = Pose.fromTool(ToolTuning.snapshotGlobal(false));
        globalItem.left = Pose.fromTool(ToolTuning.snapshotGlobal(true));
        d.globalItem = globalItem;

        SideSet globalArm = new SideSet();
        globalArm.right = Pose.fromArm(ArmToolTuning.snapshotGlobal(false));
        globalArm.left = Pose.fromArm(ArmToolTuning.snapshotGlobal(true));
        d.globalArm = globalArm;

        SideSet meshSet = new SideSet();
        meshSet.right = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(false));
        meshSet.left = Pose.fromArmMesh(ArmMeshTuning.snapshotGlobal(true));
        // The mesh poses are captured only under the "global" key.
        d.armMesh.put("global", meshSet);

        d.itemSpecific = captureSpecificCurrent();
        d.chestProxy = captureChestProxy();
        d.fluidProxy = captureFluidProxy();
        d.enchantParticleProxy = captureEnchantParticleProxy();
        d.paddleProxy = capturePaddleProxy();
        d.fishingLineProxy = captureFishingLineProxy();

        return d;
    }

    private static void rememberBaseline() {
        // Records the current live tuning as the reference that later compat and export deltas are
        // computed against.
        BASELINE_STATE = captureCurrent();
    }
}
