package punchy.compat;

import net.minecraft.server.packs.resources.ResourceManager;

import punchy.platform.Services;

/**
 * Hooks for the entity model and texture mods. They are detected once; their APIs are not reached,
 * so the reload hook changes nothing.
 */
public final class EmfEtfCemCompat {
    private static final String[] MOD_IDS = {"entity_model_features", "entity_texture_features", "cem"};

    private static boolean initialized;
    private static boolean available;

    private EmfEtfCemCompat() {
    }

    public static boolean isAvailable() {
        if (!initialized) {
            initialized = true;
            for (String modId : MOD_IDS) {
                if (Services.PLATFORM.isModLoaded(modId)) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    public static void onResourceReload(ResourceManager manager) {
    }
}
