// Stand-in for the mod loader: the API the mod's platform helpers call, and the client start.
package standin.loader;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Loader {

    /** System property that makes isDevelopmentEnvironment() answer true. */
    public static final String DEVELOPMENT_PROPERTY = "loader.development";

    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    public static final Map<Identifier, Consumer<ResourceManager>> RELOAD_LISTENERS = new LinkedHashMap<>();

    private static boolean clientStarted;

    private Loader() {
    }

    /**
     * Only ids from fabric.mod.json files on the classpath count here, so "minecraft" or "java"
     * give false unless such a file names them; Fabric treats those built-in mods as loaded.
     */
    public static boolean isModLoaded(String id) {
        for (ModFiles.ModFile mod : ModFiles.all()) {
            if (mod.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean(DEVELOPMENT_PROPERTY);
    }

    public static void registerEndClientTick(Consumer<Minecraft> listener) {
        Minecraft.END_TICK_LISTENERS.add(listener);
    }

    public static void registerKeyMapping(KeyMapping mapping) {
        KEY_MAPPINGS.add(mapping);
        Minecraft.getInstance().options.keyMappings.add(mapping);
    }

    /** One listener per id; the game calls it with its ResourceManager on every resource reload. */
    public static void registerReloadListener(Identifier id, Consumer<ResourceManager> listener) {
        if (RELOAD_LISTENERS.putIfAbsent(id, listener) == null) {
            Minecraft.RELOAD_LISTENERS.add(listener);
        }
    }

    /**
     * Creates and calls the "client" entrypoints of every fabric.mod.json, once per JVM. A game
     * created later in the same JVM gets the key mappings registered then.
     */
    public static void startClient() {
        if (clientStarted) {
            Minecraft.getInstance().options.keyMappings.addAll(KEY_MAPPINGS);
            return;
        }
        clientStarted = true;
        for (ModFiles.ModFile mod : ModFiles.all()) {
            for (String className : mod.clientEntrypoints()) {
                ClientEntrypoint entrypoint;
                try {
                    entrypoint = (ClientEntrypoint) Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create client entrypoint " + className + " of " + mod.id(), e);
                }
                entrypoint.initClient();
            }
        }
    }
}
