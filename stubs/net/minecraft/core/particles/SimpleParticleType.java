// Stand-in for the game: a particle type without options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
