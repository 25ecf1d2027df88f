// Stand-in for the game: the player's abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
