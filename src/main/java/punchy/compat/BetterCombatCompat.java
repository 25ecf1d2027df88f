package punchy.compat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import punchy.platform.Services;

/**
 * Hooks for Better Combat. No stack counts as one of its weapons, and the other hooks
 * change nothing.
 */
public final class BetterCombatCompat {
    private static final String MOD_ID = "bettercombat";


    private BetterCombatCompat() {
    }

    public static void initialize() {
    }

    public static boolean isAvailable() {
        // Checks only the mod id. isWeaponStack answers false whether or not the mod is loaded.
        return Services.PLATFORM.isModLoaded(MOD_ID);
    }

    /**
     * Any stack answers false, whatever its item.
     */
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
