// Stand-in for the game: a styled character sequence ready to draw.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The plain text of the sequence. */
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        // The style is dropped here; the game keeps it with each character.
        return () -> text;
    }
}
