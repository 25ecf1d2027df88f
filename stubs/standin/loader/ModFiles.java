// Stand-in for the mod loader: the fabric.mod.json files on the classpath (read without touching any game class).
package standin.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class ModFiles {

    /** One fabric.mod.json: its mod id, its "client" entrypoint classes and the mixin configs it names. */
    public record ModFile(String id, List<String> clientEntrypoints, List<String> mixinConfigs) {
    }

    private static List<ModFile> mods;

    private ModFiles() {
    }

    public static synchronized List<ModFile> all() {
        if (mods == null) {
            List<ModFile> found = new ArrayList<>();
            try {
                Enumeration<URL> urls = ModFiles.class.getClassLoader().getResources("fabric.mod.json");
                while (urls.hasMoreElements()) {
                    found.add(read(urls.nextElement()));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read fabric.mod.json", e);
            }
            mods = Collections.unmodifiableList(found);
        }
        return mods;
    }

    private static ModFile read(URL url) throws Exception {
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<String> client = new ArrayList<>();
            // Only "client" entrypoints are collected here, while Fabric on a client also runs the
            // "main" entrypoints.
            if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has("client")) {
                client = strings(json.getAsJsonObject("entrypoints").getAsJsonArray("client"));
            }
            List<String> mixins = json.has("mixins") ? strings(json.getAsJsonArray("mixins")) : List.of();
            return new ModFile(json.get("id").getAsString(), client, mixins);
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : array) {
            // Only plain string entries are read: Fabric also accepts object entries such as
            // {"value": ...} or {"config": ...}, which make getAsString throw here.
            out.add(element.getAsString());
        }
        return out;
    }
}
