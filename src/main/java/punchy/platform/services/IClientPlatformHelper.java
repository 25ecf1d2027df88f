package punchy.platform.services;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Client-side registrations that each loader offers in its own way.
 */
public interface IClientPlatformHelper {

    /**
     * StartTest expects mappings registered here to appear among mc.options.keyMappings. Reload
     * listeners must run again on every reloadResources, not only at start.
     */
    void registerKeyMapping(KeyMapping mapping);

    /**
     * The listener runs at the end of every client tick.
     */
    void registerClientTickEnd(Consumer<Minecraft> listener);

    /**
     * The listener runs on the game thread whenever the client resources reload.
     */
    void registerReloadListener(Identifier id, Consumer<ResourceManager> listener);
}
