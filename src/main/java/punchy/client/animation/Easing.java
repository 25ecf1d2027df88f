package punchy.client.animation;

/**
 * Easing curves over 0..1; each maps 0 to 0 and 1 to 1.
 */
public final class Easing {
    private static final float BACK_C1 = 1.70158f;
    /**
     * C3 must stay C1 + 1: it makes easeOutBack(0) = 1 - C3 + C1 = 0 and easeInBack(1) = C3 - C1 =
     * 1.
     */
    private static final float BACK_C3 = BACK_C1 + 1.0f;

    private Easing() {
    }

    // Rises fast and briefly overshoots 1 before settling.
    public static float easeOutBack(float t) {
        float u = t - 1.0f;
        return 1.0f + BACK_C3 * u * u * u + BACK_C1 * u * u;
    }

    // Dips below 0 before rising to 1.
    public static float easeInBack(float t) {
        return BACK_C3 * t * t * t - BACK_C1 * t * t;
    }

    // Hermite smoothstep; t is clamped to 0..1 first.
    public static float smoothStep(float t) {
        float x = Math.max(0.0f, Math.min(1.0f, t));
        return x * x * (3.0f - 2.0f * x);
    }
}
