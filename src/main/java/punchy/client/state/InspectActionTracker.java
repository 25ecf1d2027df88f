package punchy.client.state;

/**
 * Holds an inspect request, recorded by the inspect key, until InspectStateMachine consumes it.
 */
public final class InspectActionTracker {

    private static boolean requested;

    private InspectActionTracker() {}

    /**
     * Several records before a consume count as one request.
     */
    public static void record() {
        requested = true;
    }

    /**
     * Returns true once per recorded request.
     */
    public static boolean consume() {
        if (!requested) {
            return false;
        }
        // Cleared before returning, so a second consume without a new record returns false.
        requested = false;
        return true;
    }
}
