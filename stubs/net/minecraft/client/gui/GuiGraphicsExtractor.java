// Stand-in for the game: the GUI draw context; this stand-in draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Every method here ignores its arguments and draws nothing, unlike the game's draw context.
 */
public class GuiGraphicsExtractor {
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void horizontalLine(int x0, int x1, int y, int color) {
    }

    public void verticalLine(int x, int y0, int y1, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void item(ItemStack stack, int x, int y) {
    }
}
