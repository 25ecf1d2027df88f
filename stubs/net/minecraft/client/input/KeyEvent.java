// Stand-in for the game: a key press delivered to a screen.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
