// Stand-in for the game: the loaded translation table (en_us).
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static volatile Map<String, String> table = Map.of();

    private Language() {
    }

    /** Replaces the table; the resource manager calls this after reading every assets/<ns>/lang/en_us.json. */
    public static void inject(Map<String, String> translations) {
        table = Map.copyOf(new HashMap<>(translations));
    }

    public static boolean has(String key) {
        return table.containsKey(key);
    }

    /** The text for the key, or the key itself when unknown. */
    public static String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
