// Stand-in for the game: the GUI font, measuring text at a fixed width per character.
package net.minecraft.client.gui;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }
}
