// Stand-in for the game: a yes/no question answered through its callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Escape just closes here; the game's ConfirmScreen calls back false.
 */
public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true))
                .pos(width / 2 - 155, height / 6 + 96).size(150, 20).build());
        addRenderableWidget(Button.builder(noButton, button -> callback.accept(false))
                .pos(width / 2 + 5, height / 6 + 96).size(150, 20).build());
    }
}
