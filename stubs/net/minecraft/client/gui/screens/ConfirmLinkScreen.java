// Stand-in for the game: asks before opening a link.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The game's version also offers a copy button.
 */
public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback,
                Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                Component.literal(url),
                Component.translatable("chat.link.open"),
                Component.translatable("gui.cancel"));
    }
}
