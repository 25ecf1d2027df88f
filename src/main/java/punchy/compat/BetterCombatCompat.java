package punchy.compat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import punchy.platform.Services;

/**
 * Hooks for Better Combat. The mod is detected once; its API is not reached, so every hook
 * answers neutrally and changes nothing.
 */
public final class BetterCombatCompat {
    private static final String MOD_ID = "bettercombat";

    private static boolean initialized;
    private static boolean available;

    private BetterCombatCompat() {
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

    public static boolean isWeaponStack(ItemStack stack) {
        return false;
    }

    public static void applyVanillaItemDisplay(boolean active) {
    }

    public static void forceStopAttackAnimation(LocalPlayer player) {
    }

    public static void suppressItemPoses(LocalPlayer player) {
    }
}
