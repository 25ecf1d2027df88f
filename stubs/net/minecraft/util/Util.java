// Stand-in for the game: platform helpers. Opening a folder opens nothing here; it only records the path.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    /** The last path the game was asked to open in the system's file browser. */
    public static volatile Path lastOpenedPath;

    private Util() {
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        // SOLARIS is never returned here, unlike the game.
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        public void openPath(Path path) {
            lastOpenedPath = path;
        }
    }
}
