package punchy.client.debug;

/**
 * Debug switches set from the config screen.
 */
public final class PunchyDebug {
    private static boolean debugPositionEnabled;

    private PunchyDebug() {
    }

    public static void setDebugPositionEnabled(boolean enabled) {
        debugPositionEnabled = enabled;
    }
}
