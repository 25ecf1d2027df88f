// Stand-in for the game: input constants (GLFW key codes) and key state queries.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_S = 83;
    public static final int KEY_W = 87;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_F8 = 297;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        // Reads the window's recorded pressed keys, where the game queries GLFW.
        return window != null && window.pressedKeys.contains(key);
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
