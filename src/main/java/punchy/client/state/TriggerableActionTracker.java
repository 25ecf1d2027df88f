/*
 * Holds at most one pending manual trigger in static fields: record stores a hand and key code and
 * marks them pending, consumeTrigger hands them out once, and clear resets everything. A new
 * record overwrites one that was never consumed.
 */
package punchy.client.state;

import net.minecraft.world.InteractionHand;

/**
 * Tracks manual triggers for the "Triggerable" item animation type.
 */
public final class TriggerableActionTracker {

    private static boolean triggered;
    private static InteractionHand triggerHand;
    /**
     * -1 stands for no key, the value used for manual triggers.
     */
    private static int triggerKeyCode = -1;

    private TriggerableActionTracker() {}

    public static void record(InteractionHand hand, int keyCode) {
        triggered = true;
        triggerHand = hand;
        triggerKeyCode = keyCode;
    }

    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return new Trigger(triggerHand, triggerKeyCode);
    }

    public static void clear() {
        triggered = false;
        triggerHand = null;
        triggerKeyCode = -1;
    }

    public record Trigger(InteractionHand hand, int keyCode) {}
}
