// Stand-in for the game: the game renderer (main camera and first-person hand renderer).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer itemInHandRenderer;

    public GameRenderer(Minecraft minecraft) {
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
