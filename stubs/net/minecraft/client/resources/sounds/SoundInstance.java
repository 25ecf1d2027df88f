// Stand-in for the game: a sound to be played.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
