/*
 * Records when a client attack happens, with which hand and whether it should count as critical,
 * for later readers. A record sets a trigger that stays set until a consume call clears it.
 * triggerEpoch increases only when the trigger goes from clear to set, so repeated records before
 * consumption count as one event. The critical flag is sticky: any critical record sets it, and
 * only consumeCritical clears it, independently of the trigger.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;

public final class AttackActionTracker {
    private static boolean triggered;
    private static InteractionHand lastHand = InteractionHand.MAIN_HAND;
    private static boolean lastCritical;
    private static boolean pendingCritical;
    private static long triggerEpoch;

    private AttackActionTracker() {
    }

    /**
     * Stores a critical check taken earlier so the next recordAttack counts it even if conditions
     * changed by then.
     */
    public static void recordCriticalCandidate(Minecraft client) {
        pendingCritical = client != null && client.player != null && isCriticalHit(client);
    }

    public static void clearPendingCritical() {
        pendingCritical = false;
    }

    public static void recordAttack() {
        boolean wasTriggered = triggered;
        triggered = true;
        // Critical if either the check at this moment or the earlier stored candidate passed; the
        // candidate is cleared afterwards either way.
        boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
        if (!wasTriggered) {
            triggerEpoch++;
            // The hand is set to MAIN_HAND only on a fresh trigger; a repeat record keeps whatever
            // hand was stored.
            lastHand = InteractionHand.MAIN_HAND;
            lastCritical = criticalNow;
        } else if (criticalNow) {
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static void recordAttack(InteractionHand hand) {
        boolean wasTriggered = triggered;
        triggered = true;
        boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
        // A null hand keeps the previously recorded hand.
        if (hand != null) {
            lastHand = hand;
        }
        if (!wasTriggered) {
            triggerEpoch++;
            lastCritical = criticalNow;
        } else if (criticalNow) {
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static InteractionHand peekHand() {
        if (!triggered) {
            return null;
        }
        return lastHand;
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * Unlike peekHand, returns the stored hand even after the trigger is consumed.
     */
    public static InteractionHand peekLastRecordedHand() {
        return lastHand;
    }

    public static InteractionHand consumeHand() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return lastHand;
    }

    /**
     * Read-and-clear, independent of whether the trigger is still set.
     */
    public static boolean consumeCritical() {
        boolean critical = lastCritical;
        lastCritical = false;
        return critical;
    }

    private static boolean isCriticalHit(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        // Requires at least 90% attack strength, then airborne and falling, outside water and
        // lava, not climbing, riding or sprinting, and not blinded.
        if (client.player.getAttackStrengthScale(1.0f) < 0.9f) {
            return false;
        }
        if (client.player.onGround()) {
            return false;
        }
        if (client.player.fallDistance <= 0.0) {
            return false;
        }
        if (client.player.isInWater() || client.player.isInLava()) {
            return false;
        }
        if (client.player.onClimbable()) {
            return false;
        }
        if (client.player.isPassenger()) {
            return false;
        }
        if (client.player.isSprinting()) {
            return false;
        }
        return !client.player.hasEffect(MobEffects.BLINDNESS);
    }

    private static boolean resolveCriticalAtTrigger() {
        return isCriticalHit(Minecraft.getInstance());
    }
}
