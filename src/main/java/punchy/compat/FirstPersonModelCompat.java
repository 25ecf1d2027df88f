package punchy.compat;

import net.minecraft.client.Minecraft;

/**
 * Hooks for First Person Model. The player is never taken as rendered by it and third-person
 * animations are never applied, so the hooks answer false; the tick changes nothing.
 */
public final class FirstPersonModelCompat {

    private FirstPersonModelCompat() {
    }

    public static boolean isRenderingPlayer() {
        return false;
    }

    /**
     * The client is not read, so the answer is false in every state and camera.
     */
    public static boolean shouldApplyThirdPersonAnimations(Minecraft client) {
        return false;
    }

    public static void tick(Minecraft client) {
    }
}
