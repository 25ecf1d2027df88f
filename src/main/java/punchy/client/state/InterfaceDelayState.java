package punchy.client.state;

import net.minecraft.client.Minecraft;

/**
 * Tracks whether an interface (screen) is open and how many ticks have passed since the last one
 * closed.
 */
public final class InterfaceDelayState {
    private static boolean screenOpen;
    private static int ticksSinceScreenClosed = -1;

    private InterfaceDelayState() {}

    /**
     * -1 means no screen has closed yet; the count stops rising at Integer.MAX_VALUE.
     */
    public static void tick(Minecraft client) {
        boolean open = client != null && client.screen != null;
        if (open) {
            ticksSinceScreenClosed = -1;
        } else if (screenOpen) {
            ticksSinceScreenClosed = 0;
        } else if (ticksSinceScreenClosed >= 0 && ticksSinceScreenClosed < Integer.MAX_VALUE) {
            ticksSinceScreenClosed++;
        }
        screenOpen = open;
    }
}
