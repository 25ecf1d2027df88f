// Stand-in for the game: the selected resource packs, bottom pack first (the resource manager's order).
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final List<Pack> selected;

    public PackRepository(List<Pack> selected) {
        this.selected = List.copyOf(selected);
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }
}
