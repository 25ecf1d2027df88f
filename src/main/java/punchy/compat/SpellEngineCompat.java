package punchy.compat;

import punchy.platform.Services;

/**
 * Hooks for Spell Engine. Whether the mod is loaded is asked once; the animation hook changes
 * nothing.
 */
public final class SpellEngineCompat {
    private static final String MOD_ID = "spell_engine";

    private static boolean initialized;
    private static boolean available;

    private SpellEngineCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        available = Services.PLATFORM.isModLoaded(MOD_ID);
    }

    public static boolean isAvailable() {
        initialize();
        return available;
    }

    public static void applyFirstPersonAnimations(boolean active) {
    }
}
