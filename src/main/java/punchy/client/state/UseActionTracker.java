package punchy.client.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Cross-cutting tracker for generic item/block use actions.
 */
public final class UseActionTracker {
    
    /**
     * How the use was reached, stored with each recorded trigger.
     */
    public enum TriggerType {
        USE_ITEM,
        USE_ITEM_ON,
        INTERACT,
        INTERACT_AT
    }

    private static boolean triggered;
    private static InteractionHand triggerHand = InteractionHand.MAIN_HAND;
    private static TriggerType triggerType = TriggerType.USE_ITEM;
    private static BlockHitResult triggerBlockHit;
    private static boolean fallbackTriggered;
    private static InteractionHand fallbackHand = InteractionHand.MAIN_HAND;
    private static TriggerType fallbackType = TriggerType.USE_ITEM;
    private static BlockHitResult fallbackBlockHit;
    /**
     * Counts recordUse calls that were not suppressed; callers compare epochs to notice a new use
     * even after the trigger was consumed.
     */
    private static long triggerEpoch;
    private static long lastRecordNano;
    
    private UseActionTracker() {}
    
    /**
     * Record that use was triggered for the given hand and type.
     */
    public static void recordUse(InteractionHand hand, TriggerType type) {
        recordUse(hand, type, null);
    }

    /**
     * Record that use was triggered for the given hand and type (with optional block hit).
     */
    public static void recordUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            // ignore stray use callbacks immediately after a consume finished
            return;
        }
        triggered = true;
        // A primary use overrides any pending fallback so both never play for the same action.
        fallbackTriggered = false;
        fallbackBlockHit = null;
        triggerEpoch += 1L;
        triggerHand = hand;
        // A null type is stored as USE_ITEM; a null hand is stored as is.
        triggerType = type == null ? TriggerType.USE_ITEM : type;
        triggerBlockHit = blockHit;
        lastRecordNano = System.nanoTime();
    }

    /**
     * Lower-priority trigger; it does not bump the epoch or timestamp, so it never counts as a
     * recent use.
     */
    public static void recordFallbackUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        fallbackTriggered = true;
        fallbackHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        fallbackType = type == null ? TriggerType.USE_ITEM : type;
        fallbackBlockHit = blockHit;
    }
    
    /**
     * Peek at whether there's a pending use without consuming it.
     */
    public static Trigger peekTrigger() {
        if (!triggered) {
            return null;
        }
        return new Trigger(triggerHand, triggerType, triggerBlockHit, false);
    }
    
    /**
     * Peek at the last hand that triggered a use.
     */
    public static InteractionHand peekLastHand() {
        return triggerHand;
    }

    /**
     * Current trigger epoch (increments on every recordUse call).
     */
    public static long peekEpoch() {
        return triggerEpoch;
    }

    public static boolean wasRecentUse(long windowNanos) {
        // Zero means no use was ever recorded, so this is false until the first recordUse.
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        // The nanoTime difference handles wraparound because only the subtraction is compared.
        long age = System.nanoTime() - lastRecordNano;
        return age <= windowNanos;
    }
    
    /**
     * Consume the pending use trigger.
     */
    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return new Trigger(triggerHand, triggerType, triggerBlockHit, false);
    }

    public static Trigger consumeFallbackTrigger() {
        if (!fallbackTriggered) {
            return null;
        }
        fallbackTriggered = false;
        return new Trigger(fallbackHand, fallbackType, fallbackBlockHit, true);
    }
    
    /**
     * Clear all pending triggers.
     */
    public static void clear() {
        // Hand, type and epoch are kept, so peekLastHand and peekEpoch still report the last use
        // after a clear.
        triggered = false;
        triggerBlockHit = null;
        fallbackTriggered = false;
        fallbackBlockHit = null;
    }
    
    /**
     * A pending use; {@code fallback} is set for triggers recorded via recordFallbackUse.
     */
    public record Trigger(InteractionHand hand, TriggerType type, BlockHitResult blockHit, boolean fallback) {}
}
