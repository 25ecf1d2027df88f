// Stand-in for the game: a plain sound instance (event and pitch).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent event;
    private final float pitch;

    public SimpleSoundInstance(SoundEvent event, float pitch) {
        this.event = event;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event, pitch);
    }
}
