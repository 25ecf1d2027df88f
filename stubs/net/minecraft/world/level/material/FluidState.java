// Stand-in for the game: the fluid at a position.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
