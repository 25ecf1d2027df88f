// Stand-in for the game: a resource pack as the pack list shows it.
package net.minecraft.server.packs.repository;

public class Pack {
    private final String id;

    public Pack(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
