// Stand-in for the game: a stack of pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose last = last();
        poses.addLast(new Pose(new Matrix4f(last.pose()), new Matrix3f(last.normal())));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose().scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale keeps normals' directions; only a negative one flips them.
            if (x < 0.0f) {
                pose.normal().scale(-1.0f);
            }
            return;
        }
        pose.normal().scale(1.0f / x, 1.0f / y, 1.0f / z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = last();
        pose.pose().rotate(rotation);
        pose.normal().rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        Pose pose = last();
        pose.pose().mul(matrix);
        pose.normal().mul(new Matrix3f(matrix).normal());
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
