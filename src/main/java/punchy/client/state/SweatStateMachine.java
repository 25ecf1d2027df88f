package punchy.client.state;

/**
 * Keeps the player's wet state. SwimmingStateMachine starts it while the player is soaked and
 * once when the dry-out begins; PunchyClient stops it at the top of every tick, so it lasts only
 * while it is asserted again.
 */
public class SweatStateMachine {
    private static boolean wet;
    private static boolean soaked;

    /**
     * soaked is true while the player is still soaked (long in water or rain), false for the wet
     * state that starts with the dry-out.
     */
    public static void startWet(boolean soaked) {
        wet = true;
        SweatStateMachine.soaked = soaked;
    }

    public static void stopWet() {
        wet = false;
        soaked = false;
    }

    public static boolean isWet() {
        return wet;
    }
}
