package punchy.compat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import punchy.platform.Services;

/**
 * Hooks for Sword Blocking Mechanics. Its event result type is reached by reflection only, by the
 * name SwordBlockingMechanicsFirstPersonRenderMixin's target descriptor gives.
 */
public final class SwordBlockingMechanicsCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("Punchy/SwordBlockingMechanicsCompat");
    private static final String MOD_ID = "swordblockingmechanics";
    private static final String EVENT_RESULT_CLASS = "fuzs.puzzleslib.api.event.v1.core.EventResult";

    /**
     * Set before the lookup, so a failed lookup is never retried and pass stays null from then on.
     */
    private static boolean passResolved;
    private static Object pass;

    private SwordBlockingMechanicsCompat() {
    }

    public static void initialize() {
    }

    public static boolean isAvailable() {
        return Services.PLATFORM.isModLoaded(MOD_ID);
    }

    /**
     * The PASS constant of the mod's event result type, looked up once; null while the mod is
     * absent or the constant cannot be read.
     */
    public static Object getEventResultPass() {
        // Checked before the cache, so this returns null whenever the mod is absent.
        if (!isAvailable()) {
            return null;
        }
        if (!passResolved) {
            passResolved = true;
            try {
                // PASS is a static field, so get takes null as the instance.
                pass = Class.forName(EVENT_RESULT_CLASS).getField("PASS").get(null);
            } catch (Throwable t) {
                LOGGER.warn("[compat] {}.PASS not readable", EVENT_RESULT_CLASS, t);
                pass = null;
            }
        }
        return pass;
    }
}
