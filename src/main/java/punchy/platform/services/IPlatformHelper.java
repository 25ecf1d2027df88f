package punchy.platform.services;

/**
 * This interface is used to communicate between common and platform specific code.
 */
public interface IPlatformHelper {

    String getPlatformName();

    /**
     * Returns whether a mod with this id is present on the current loader.
     */
    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();
}
