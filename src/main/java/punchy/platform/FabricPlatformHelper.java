/*
 * Answers the common platform queries for this loader: a fixed name, "fabric", plus mod presence
 * and development mode, both read from Loader.
 */
package punchy.platform;

import punchy.platform.services.IPlatformHelper;
import standin.loader.Loader;

public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return Loader.isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Loader.isDevelopmentEnvironment();
    }
}
