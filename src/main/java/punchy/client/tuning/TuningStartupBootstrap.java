/*
 * Restores the tuning profile marker first, then reapplies the mix profile, ignoring both results.
 */
package punchy.client.tuning;

public final class TuningStartupBootstrap {
    private TuningStartupBootstrap() {
    }

    public static void restoreActiveProfilesForStartup() {
        TuningProfileManager.restoreActiveProfileForStartup();
        MixProfileManager.restoreActiveProfileForStartup();
    }
}
