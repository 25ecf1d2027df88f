// Stand-in for the game: the limb-swing state of a walking entity.
package net.minecraft.world.entity;

public class WalkAnimationState {
    public float speed;
    public float position;

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
