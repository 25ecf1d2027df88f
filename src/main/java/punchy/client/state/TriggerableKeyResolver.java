/*
 * Maps a text key name to an integer key code for triggerable entries. resolveKeyCode normalises
 * the text and then tries letters, digits and function keys by arithmetic before looking in a
 * fixed table of named keys. matches compares a pressed key code with the resolved code. The table
 * is built once at class load and only read afterwards.
 */
package punchy.client.state;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the key text of a "triggerable" entry into a keyboard key code (GLFW numbering, as the
 * game's InputConstants uses).
 */
public final class TriggerableKeyResolver {
    private static final String KEYBOARD_PREFIX = "key.keyboard.";
    /**
     * Keys in this table use "." between words, the form resolveKeyCode turns "_" and spaces into.
     */
    private static final Map<String, Integer> NAMED_KEYS = buildNamedKeys();

    private TriggerableKeyResolver() {}

    /**
     * Accepts the game's key names ("key.keyboard.g", "key.keyboard.left.shift"), the bare part
     * after the prefix ("g", "7", "f6", "left.shift", "left_shift"). Case does not matter.
     * Returns -1 for blank or unknown text.
     */
    public static int resolveKeyCode(String key) {
        if (key == null || key.isBlank()) {
            return -1;
        }
        String name = key.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith(KEYBOARD_PREFIX)) {
            name = name.substring(KEYBOARD_PREFIX.length());
        }
        // "left_shift" and "left shift" both become "left.shift", the form the table uses.
        name = name.replace('_', '.').replace(' ', '.');
        if (name.length() == 1) {
            char c = name.charAt(0);
            if (c >= 'a' && c <= 'z') {
                // Letters give their upper-case character code, so "g" gives 71.
                return 'A' + (c - 'a');
            }
            if (c >= '0' && c <= '9') {
                // Digits give their character code, so "7" gives 55.
                return c;
            }
        }
        // "f" alone was already taken as a letter above; only longer names reach this function-key
        // step.
        if (name.length() >= 2 && name.charAt(0) == 'f') {
            try {
                int n = Integer.parseInt(name.substring(1));
                if (n >= 1 && n <= 25) {
                    // "f6" gives 289 + 6 = 295; numbers outside 1..25, such as "f30", fall through
                    // to the table.
                    return 289 + n;
                }
            } catch (NumberFormatException ignored) {
                // Not a function key; the named table decides.
            }
        }
        Integer code = NAMED_KEYS.get(name);
        return code == null ? -1 : code;
    }

    /**
     * A negative key code never matches.
     */
    public static boolean matches(String key, int keyCode) {
        // Without the sign check, a negative key code of -1 would equal the -1 that unknown text
        // resolves to and count as a match.
        return keyCode >= 0 && resolveKeyCode(key) == keyCode;
    }

    private static Map<String, Integer> buildNamedKeys() {
        Map<String, Integer> keys = new HashMap<>();
        keys.put("space", InputConstants.KEY_SPACE);
        keys.put("apostrophe", 39);
        keys.put("comma", 44);
        keys.put("minus", 45);
        keys.put("period", 46);
        keys.put("slash", 47);
        keys.put("semicolon", 59);
        keys.put("equal", 61);
        keys.put("left.bracket", 91);
        keys.put("backslash", 92);
        keys.put("right.bracket", 93);
        keys.put("grave.accent", 96);
        keys.put("escape", InputConstants.KEY_ESCAPE);
        keys.put("enter", InputConstants.KEY_ENTER);
        keys.put("tab", 258);
        keys.put("backspace", InputConstants.KEY_BACKSPACE);
        keys.put("insert", 260);
        keys.put("delete", 261);
        keys.put("right", 262);
        keys.put("left", 263);
        keys.put("down", 264);
        keys.put("up", 265);
        keys.put("page.up", 266);
        keys.put("page.down", 267);
        keys.put("home", 268);
        keys.put("end", 269);
        keys.put("caps.lock", 280);
        keys.put("scroll.lock", 281);
        keys.put("num.lock", 282);
        keys.put("print.screen", 283);
        keys.put("pause", 284);
        for (int i = 0; i <= 9; i++) {
            // keypad.0 through keypad.9 map to 320 through 329.
            keys.put("keypad." + i, 320 + i);
        }
        keys.put("keypad.decimal", 330);
        keys.put("keypad.divide", 331);
        keys.put("keypad.multiply", 332);
        keys.put("keypad.subtract", 333);
        keys.put("keypad.add", 334);
        keys.put("keypad.enter", 335);
        keys.put("keypad.equal", 336);
        keys.put("left.shift", 340);
        keys.put("left.control", 341);
        keys.put("left.alt", 342);
        keys.put("left.win", 343);
        keys.put("right.shift", 344);
        keys.put("right.control", 345);
        keys.put("right.alt", 346);
        keys.put("right.win", 347);
        keys.put("menu", 348);
        return keys;
    }
}
