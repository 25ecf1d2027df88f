// Stand-in for the game: a resource manager over real files. The bottom pack is the mod's own assets/ from the
// classpath (pack id "punchy"), then each folder under <gameDir>/resourcepacks/ in name order (pack id = folder name).
// Building it also loads every assets/<ns>/lang/en_us.json into the translation table.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

/**
 * Serves real files from the mod's classpath assets and the resourcepacks folders, top pack
 * winning, and fills the translation table once when built.
 */
public class FolderResourceManager implements ResourceManager {
    public static final String MOD_PACK_ID = "punchy";

    /** A pack: its id and the folders holding its assets/ (the classpath may give the mod's assets several roots). */
    private record PackRoots(String id, List<Path> roots) {
    }

    private final List<PackRoots> packs = new ArrayList<>();

    public FolderResourceManager(Path gameDir) {
        packs.add(new PackRoots(MOD_PACK_ID, classpathRoots()));
        Path packDir = gameDir == null ? null : gameDir.resolve("resourcepacks");
        if (packDir != null && Files.isDirectory(packDir)) {
            try (Stream<Path> entries = Files.list(packDir)) {
                // Every subfolder becomes a pack, in name order, unlike the game, which loads only
                // the selected packs in the order chosen, needs a pack.mcmeta and also reads zip
                // files; zips are skipped here.
                entries.filter(Files::isDirectory).sorted()
                        .forEach(dir -> packs.add(new PackRoots(dir.getFileName().toString(), List.of(dir))));
            } catch (IOException e) {
                System.err.println("[stand-in] cannot list " + packDir + ": " + e);
            }
        }
        loadLanguage();
    }

    /** The packs, bottom first. */
    public List<Pack> listPacks() {
        List<Pack> out = new ArrayList<>();
        for (PackRoots pack : packs) out.add(new Pack(pack.id()));
        return out;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (PackRoots pack : packs) {
            for (Path root : pack.roots()) {
                Path file = root.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
                if (Files.isRegularFile(file)) {
                    out.add(new Resource(pack.id(), file));
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        listResourceStacks(folder, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        for (PackRoots pack : packs) {
            Map<Identifier, Path> found = new LinkedHashMap<>();
            for (Path root : pack.roots()) {
                for (String namespace : namespaces(root)) {
                    Path base = root.resolve("assets").resolve(namespace);
                    Path start = base.resolve(folder);
                    if (!Files.isDirectory(start)) continue;
                    try (Stream<Path> files = Files.walk(start)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String path = base.relativize(file).toString().replace('\\', '/');
                            if (!Identifier.isValidPath(path)) return;
                            Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
                            if (filter.test(id)) found.putIfAbsent(id, file);
                        });
                    } catch (IOException e) {
                        System.err.println("[stand-in] cannot list " + start + ": " + e);
                    }
                }
            }
            found.forEach((id, file) -> out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack.id(), file)));
        }
        return out;
    }

    private static List<String> namespaces(Path root) {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return List.of();
        try (Stream<Path> dirs = Files.list(assets)) {
            List<String> out = new ArrayList<>();
            dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString().replace("/", ""))
                    .filter(Identifier::isValidNamespace).sorted().forEach(out::add);
            return out;
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Every assets/<ns>/lang/en_us.json, bottom pack first, so upper packs override keys. */
    private void loadLanguage() {
        TreeSet<String> allNamespaces = new TreeSet<>();
        for (PackRoots pack : packs) {
            for (Path root : pack.roots()) allNamespaces.addAll(namespaces(root));
        }
        Map<String, String> table = new HashMap<>();
        for (String namespace : allNamespaces) {
            // Only en_us.json is read, unlike the game, which layers the chosen language over it.
            for (Resource resource : getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"))) {
                try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) table.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception e) {
                    System.err.println("[stand-in] cannot read " + resource + ": " + e);
                }
            }
        }
        Language.inject(table);
    }

    /** The classpath entries (folders or jars) that hold an assets/ folder, as roots. */
    private static List<Path> classpathRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            ClassLoader loader = FolderResourceManager.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources("assets");
            for (URL url : Collections.list(urls)) {
                Path assets = toPath(url);
                if (assets != null && Files.isDirectory(assets) && !roots.contains(assets.getParent())) {
                    roots.add(assets.getParent());
                }
            }
        } catch (Exception e) {
            System.err.println("[stand-in] cannot find the mod's assets on the classpath: " + e);
        }
        return roots;
    }

    private static Path toPath(URL url) throws Exception {
        URI uri = url.toURI();
        if ("file".equals(uri.getScheme())) return Paths.get(uri);
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.provider().getPath(uri);
        }
        return null;
    }
}
