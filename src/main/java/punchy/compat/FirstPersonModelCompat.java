package punchy.compat;

import net.minecraft.client.Minecraft;

import punchy.platform.Services;

/**
 * Hooks for First Person Model. The mod is detected once; its API is not reached, so the hooks
 * answer false and change nothing.
 */
public final class FirstPersonModelCompat {
    private static final String MOD_ID = "firstperson";

    private static boolean initialized;
    private static boolean available;

    private FirstPersonModelCompat() {
    }

    public static boolean isAvailable() {
        if (!initialized) {
            initialized = true;
            available = Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return available;
    }

    public static boolean isRenderingPlayer() {
        return false;
    }

    public static boolean shouldApplyThirdPersonAnimations(Minecraft client) {
        return false;
    }

    public static void tick(Minecraft client) {
    }
}
