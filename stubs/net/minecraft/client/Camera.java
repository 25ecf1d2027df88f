// Stand-in for the game: the main camera (its rotation is plain state a run may set).
package net.minecraft.client;

import org.joml.Quaternionf;

public class Camera {
    private final Quaternionf rotation = new Quaternionf();

    public Quaternionf rotation() {
        return rotation;
    }
}
