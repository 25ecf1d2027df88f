// Stand-in for the game: what a particle is spawned with.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
