// Stand-in for the game: the collector that render calls submit draw nodes to (nothing is drawn here).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
