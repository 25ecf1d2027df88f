/*
 * Registers two toggle keys, one for the tuning workbench and one for the config screen, and polls
 * both at the end of every client tick. register has to run before those ticks can do anything,
 * and calling it again does nothing.
 */
package punchy.client.tuning;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import punchy.client.config.PunchyConfigScreen;
import punchy.platform.Services;

public final class TuningEditorKeybinds {

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "tuning_editor"));
    private static KeyMapping openEditorKey;
    private static KeyMapping openConfigKey;

    private static boolean registered = false;

    private TuningEditorKeybinds() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        openEditorKey = new KeyMapping(
                "key.punchy.tuning.open_editor",
                InputConstants.Type.KEYSYM,
                298,
                CATEGORY
        );
        openConfigKey = new KeyMapping(
                "key.punchy.open_config",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_F8,
                CATEGORY
        );
        Services.CLIENT.registerKeyMapping(openEditorKey);
        Services.CLIENT.registerKeyMapping(openConfigKey);
        Services.CLIENT.registerClientTickEnd(TuningEditorKeybinds::onClientTick);
        registered = true;
    }

    /**
     * Drains all queued clicks, and each click toggles, so two presses landing in one tick open
     * the screen and then close it again.
     */
    private static void onClientTick(Minecraft client) {
        if (client == null || !registered) {
            return;
        }
        while (openEditorKey.consumeClick()) {
            if (client.screen instanceof TuningWorkbenchScreen) {
                client.setScreen(null);
            } else {
                client.setScreen(new TuningWorkbenchScreen());
            }
        }
        while (openConfigKey.consumeClick()) {
            if (client.screen instanceof PunchyConfigScreen) {
                client.setScreen(null);
            } else {
                // The screen showing at that moment, which may be null, is handed to the config
                // screen.
                client.setScreen(new PunchyConfigScreen(client.screen));
            }
        }
    }
}
