package punchy.compat;

import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Hook for the entity model and texture mods. The reload hook changes nothing.
 */
public final class EmfEtfCemCompat {

    private EmfEtfCemCompat() {
    }

    /**
     * The manager is passed in but never read.
     */
    public static void onResourceReload(ResourceManager manager) {
    }
}
