package punchy.client.debug;

/**
 * The debug switch the config screen sets on save. No debug view is drawn, so setting it changes
 * nothing.
 */
public final class PunchyDebug {

    /**
     * Static access only; never instantiated.
     */
    private PunchyDebug() {
    }

    public static void setDebugPositionEnabled(boolean enabled) {
    }
}
