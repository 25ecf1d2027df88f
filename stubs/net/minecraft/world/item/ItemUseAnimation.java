// Stand-in for the game: how an item in use is held.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    TRIDENT,
    CROSSBOW,
    SPEAR
}
