package punchy.compat.entityculling;

import punchy.platform.Services;

/**
 * Hook for Entity Culling. The mod is detected once; its API is not reached, so the tick changes
 * nothing.
 */
public final class EntityCullingCompat {
    private static final String MOD_ID = "entityculling";

    private static boolean initialized;
    private static boolean available;

    private EntityCullingCompat() {
    }

    public static boolean isAvailable() {
        if (!initialized) {
            initialized = true;
            available = Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static void tick() {
    }
}
