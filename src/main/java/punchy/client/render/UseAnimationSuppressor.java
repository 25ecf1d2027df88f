/*
 * Holds static flags that coordinate suppression of an item-use animation. suppress() sets the
 * suppressed flag and arms a pending reset. Only the first release() after a suppress() records
 * the game tick and remaining use ticks; later releases just clear the flag. A value of -1 in
 * either field means no release start is recorded, and forced is an independent switch.
 */
package punchy.client.render;

public final class UseAnimationSuppressor {
    private static boolean suppressed;
    private static boolean forced;
    private static boolean pendingReset;
    private static long releaseStartTick = -1L;
    private static int releaseStartRemainingTicks = -1;

    private UseAnimationSuppressor() {
    }

    public static void suppress() {
        suppressed = true;
        pendingReset = true;
        // Drops any earlier release start so a stale one is not read while suppressed.
        releaseStartTick = -1L;
    }

    public static void release(long gameTime, int remainingTicks) {
        suppressed = false;
        if (pendingReset) {
            releaseStartTick = gameTime;
            releaseStartRemainingTicks = remainingTicks;
            pendingReset = false;
        }
    }

    public static void clear() {
        suppressed = false;
        pendingReset = false;
        releaseStartTick = -1L;
        releaseStartRemainingTicks = -1;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    public static void force(boolean value) {
        forced = value;
    }

    public static boolean isForced() {
        return forced;
    }

    public static long getReleaseStartTick() {
        return releaseStartTick;
    }

    public static int getReleaseStartRemainingTicks() {
        return releaseStartRemainingTicks;
    }

    public static void clearReleaseStart() {
        releaseStartTick = -1L;
        releaseStartRemainingTicks = -1;
    }
}
