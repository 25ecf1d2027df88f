package punchy.client.state;

import net.minecraft.client.Minecraft;

/**
 * The tick hook for the time since an interface (screen) closed. Nothing waits on that time, so
 * the tick changes nothing.
 */
public final class InterfaceDelayState {

    private InterfaceDelayState() {}

    /**
     * A null client is accepted, since nothing is read from it.
     */
    public static void tick(Minecraft client) {
    }
}
