// Stand-in for the game: a status effect type.
package net.minecraft.world.effect;

public class MobEffect {
}
