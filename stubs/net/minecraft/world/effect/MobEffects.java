// Stand-in for the game: the status effects the mod checks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect());

    private MobEffects() {
    }
}
