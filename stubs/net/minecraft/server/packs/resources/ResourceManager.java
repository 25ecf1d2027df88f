// Stand-in for the game: the resources of the loaded packs, the top pack winning.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The file from the topmost pack that has it. */
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** Every pack's copy of the file, bottom pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** Files under assets/<ns>/<folder>/ in every pack whose id passes the filter; the top pack wins. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    /** Like listResources, with every pack's copy, bottom pack first. */
    Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter);
}
