/*
 * Holds one loader-specific implementation of each helper interface, looked up once when the class
 * initializes, so every caller shares the same two instances.
 */
package punchy.platform;

import java.util.ServiceLoader;

import punchy.platform.services.IClientPlatformHelper;
import punchy.platform.services.IPlatformHelper;

/**
 * The loader-specific helpers, found through META-INF/services.
 */
public final class Services {

    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);
    public static final IClientPlatformHelper CLIENT = load(IClientPlatformHelper.class);

    private Services() {
    }

    /**
     * Takes the first provider that ServiceLoader finds through this class's loader and ignores
     * any others. If none is found it throws, which fails the class's initialization and blocks
     * both fields.
     */
    private static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
