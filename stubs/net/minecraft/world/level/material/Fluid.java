// Stand-in for the game: a fluid type with its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = Set.copyOf(tags);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
