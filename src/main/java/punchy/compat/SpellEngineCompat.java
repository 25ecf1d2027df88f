package punchy.compat;

import punchy.platform.Services;

/**
 * Hooks for Spell Engine. The animation hook changes nothing.
 */
public final class SpellEngineCompat {
    private static final String MOD_ID = "spell_engine";


    private SpellEngineCompat() {
    }

    public static void initialize() {
    }

    public static boolean isAvailable() {
        // True exactly when the platform reports the spell_engine mod id as loaded.
        return Services.PLATFORM.isModLoaded(MOD_ID);
    }

    public static void applyFirstPersonAnimations(boolean active) {
    }
}
