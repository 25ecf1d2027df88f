// Stand-in for the game: the render state of a minecart.
package net.minecraft.client.renderer.entity.state;

public class MinecartRenderState {
}
