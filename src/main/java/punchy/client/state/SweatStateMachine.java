package punchy.client.state;

/**
 * The player's wet state. SwimmingStateMachine starts it while the player is soaked and once when
 * the dry-out begins; PunchyClient stops it at the top of every tick. No sweat effect is drawn, so
 * neither call changes anything.
 */
public class SweatStateMachine {

    /**
     * soaked is true while the player is still soaked (long in water or rain), false for the wet
     * state that starts with the dry-out.
     */
    public static void startWet(boolean soaked) {
    }

    /**
     * Does nothing, so it can be called every tick whether or not a wet state was started.
     */
    public static void stopWet() {
    }
}
