package punchy.compat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import punchy.platform.Services;

/**
 * Hooks for Better Combat. Whether the mod is loaded is asked once; no stack counts as one of its
 * weapons, and the other hooks change nothing.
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
