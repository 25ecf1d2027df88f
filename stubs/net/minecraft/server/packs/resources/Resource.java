// Stand-in for the game: one file of one resource pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final String sourcePackId;
    private final Path file;

    public Resource(String sourcePackId, Path file) {
        this.sourcePackId = sourcePackId;
        this.file = file;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(file);
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    @Override
    public String toString() {
        return "Resource{" + sourcePackId + ", " + file + "}";
    }
}
