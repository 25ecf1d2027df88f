package punchy;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
public final class Punchy {

    /**
     * When set to a compat profile name, PunchyTuningConfig.saveCurrent() writes to that compat profile.
     */
    public static volatile String ACTIVE_COMPAT_EDIT_TARGET = null;

    private Punchy() {
    }
}
