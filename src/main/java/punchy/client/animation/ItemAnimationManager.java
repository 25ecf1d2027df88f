package punchy.client.animation;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

/**
 * Per-hand item animation types set by the state machines: a persistent type that lasts while its
 * state does, and a type forced to play once. Types are the custom animation entry types
 * ("attack", "mining", "useItem", "hand_in", ...). It also answers whether the item held in an
 * arm asks to suppress the water overlays, from its custom animation entries.
 */
public final class ItemAnimationManager {
    /**
     * Keyed by the resolved hand, so a null hand shares the main hand's entry.
     */
    private static final EnumMap<InteractionHand, PersistentType> PERSISTENT = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, ForcedType> FORCED = new EnumMap<>(InteractionHand.class);

    /**
     * Records compare by value, and loop may be null, so equals in setPersistentType spots a
     * repeat of the same type, loop and flag.
     */
    private record PersistentType(String type, Boolean loop, boolean flag) {
    }

    private record ForcedType(String type, boolean flag) {
    }

    private ItemAnimationManager() {
    }

    /**
     * Called every tick while the state lasts, so setting the type already set is a no-op.
     */
    public static void setPersistentType(InteractionHand hand, String type, Boolean loop, boolean flag) {
        PersistentType next = new PersistentType(type, loop, flag);
        if (!next.equals(PERSISTENT.get(resolveHand(hand)))) {
            PERSISTENT.put(resolveHand(hand), next);
        }
    }

    public static void setPersistentType(InteractionHand hand, String type, Boolean loop) {
        setPersistentType(hand, type, loop, false);
    }

    // Clears the hand's persistent type only when it is this type.
    public static void clearPersistentType(InteractionHand hand, String type) {
        PersistentType current = PERSISTENT.get(resolveHand(hand));
        // Only the matching type is cleared, so one state ending does not wipe a type another
        // state has set since.
        if (current != null && current.type().equals(type)) {
            PERSISTENT.remove(resolveHand(hand));
        }
    }

    public static void forceTypeOnce(InteractionHand hand, String type) {
        forceTypeOnce(hand, type, false);
    }

    // A newer request replaces the stored one.
    public static void forceTypeOnce(InteractionHand hand, String type, boolean flag) {
        FORCED.put(resolveHand(hand), new ForcedType(type, flag));
    }

    /**
     * True when any effective entry of the arm's stack sets the flag; null and false both count as
     * not set.
     */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        for (PunchyTuningConfig.CustomAnimationEntry entry : entriesForArm(arm)) {
            if (Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWalkOnWaterSuppressed(HumanoidArm arm) {
        for (PunchyTuningConfig.CustomAnimationEntry entry : entriesForArm(arm)) {
            if (Boolean.TRUE.equals(entry.disable_walk_on_water_animation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRainDryOutSuppressed(HumanoidArm arm) {
        for (PunchyTuningConfig.CustomAnimationEntry entry : entriesForArm(arm)) {
            if (Boolean.TRUE.equals(entry.disable_rain_dry_out)) {
                return true;
            }
        }
        return false;
    }

    // A null hand (a trigger without a hand) counts as the main hand.
    private static InteractionHand resolveHand(InteractionHand hand) {
        return hand == null ? InteractionHand.MAIN_HAND : hand;
    }

    /**
     * The effective custom animation entries of the stack the arm holds.
     */
    private static List<PunchyTuningConfig.CustomAnimationEntry> entriesForArm(HumanoidArm arm) {
        Minecraft client = Minecraft.getInstance();
        // With no arm or no local player nothing is held, so no overlay is suppressed.
        if (arm == null || client == null || client.player == null) {
            return List.of();
        }
        ItemStack stack = client.player.getItemInHand(PunchyAnimationManager.getHandForArm(client, arm));
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        // A null from ToolTuning becomes an empty list, so the callers' loops need no null check.
        return entries == null ? List.of() : entries;
    }
}
