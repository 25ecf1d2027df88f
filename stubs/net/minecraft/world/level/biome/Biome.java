// Stand-in for the game: a biome (named by its key; no climate here).
package net.minecraft.world.level.biome;

public class Biome {
}
