// Stand-in for the game: an enchantment type.
package net.minecraft.world.item.enchantment;

/**
 * The game's enchantment carries its definition and effects; this one holds nothing.
 */
public class Enchantment {
}
