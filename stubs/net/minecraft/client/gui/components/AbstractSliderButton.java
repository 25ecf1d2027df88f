// Stand-in for the game: a slider holding a value in [0, 1].
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    /** Moves the slider as a drag would: clamps, applies a changed value and updates the label. */
    public void setValue(double newValue) {
        double old = this.value;
        this.value = Math.max(0.0D, Math.min(1.0D, newValue));
        if (old != this.value) {
            applyValue();
        }
        updateMessage();
    }

    /** A click sets the value from the mouse position along the slider. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValue((event.x() - (getX() + 4)) / (double) (getWidth() - 8));
    }
}
