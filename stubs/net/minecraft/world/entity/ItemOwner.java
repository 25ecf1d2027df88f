// Stand-in for the game: something that holds items for rendering (a living entity here).
package net.minecraft.world.entity;

public interface ItemOwner {
}
