// Stand-in for the game: a posable part of an entity model (position in pixels, rotation in radians, scale).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0f;
    public float yScale = 1.0f;
    public float zScale = 1.0f;

    /**
     * Holds no cubes or child parts, unlike the game's ModelPart.
     */
    public ModelPart(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves the pose to this part: translation (pixels / 16), rotation Z, Y, X, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0f, y / 16.0f, z / 16.0f);
        if (xRot != 0.0f || yRot != 0.0f || zRot != 0.0f) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0f || yScale != 1.0f || zScale != 1.0f) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }
}
