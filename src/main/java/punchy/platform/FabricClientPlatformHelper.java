/*
 * Implements the client helper by passing each key mapping, end-of-tick listener and reload
 * listener straight to the matching Loader registration, keeping no state and adding no checks of
 * its own.
 */
package punchy.platform;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.platform.services.IClientPlatformHelper;
import standin.loader.Loader;

public class FabricClientPlatformHelper implements IClientPlatformHelper {

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        Loader.registerKeyMapping(mapping);
    }

    @Override
    public void registerClientTickEnd(Consumer<Minecraft> listener) {
        Loader.registerEndClientTick(listener);
    }

    @Override
    public void registerReloadListener(Identifier id, Consumer<ResourceManager> listener) {
        Loader.registerReloadListener(id, listener);
    }
}
