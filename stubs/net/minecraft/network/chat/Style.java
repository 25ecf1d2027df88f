// Stand-in for the game: text style (colour, bold, ...); only the empty style is used.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
