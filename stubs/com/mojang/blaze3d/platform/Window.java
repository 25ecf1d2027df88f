// Stand-in for the game: the game window (its GUI-scaled size and the keys held down).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    /** Key codes currently held; InputConstants.isKeyDown answers from it. */
    public final Set<Integer> pressedKeys = new HashSet<>();
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        // Rounds down; the game rounds up.
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
