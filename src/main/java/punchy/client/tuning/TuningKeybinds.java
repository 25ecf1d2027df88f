/*
 * Registers the mix-packs and save-tuning key mappings under one category, only once, and hooks a
 * client tick-end listener. The listener drains each key's queued presses. The mix key opens
 * MixThePacksScreen, passing it the screen that was open, or closes it if it is already showing.
 * The save key writes the current tuning.
 */
package punchy.client.tuning;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Registers the tuning hotkeys that nothing else offers: the mix-the-packs screen, toggled like the
 * editor screens, and saving the current tuning.
 */
public final class TuningKeybinds {

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "tuning"));
    private static KeyMapping openMixPacksKey;
    private static KeyMapping saveTuningKey;

    /**
     * Guards register, so a second call neither creates new mappings nor adds a second tick
     * listener.
     */
    private static boolean registered = false;

    private TuningKeybinds() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        openMixPacksKey = new KeyMapping(
                "key.punchy.tuning.open_mix_packs",
                InputConstants.Type.KEYSYM,
                299, // F10
                CATEGORY
        );
        saveTuningKey = new KeyMapping(
                "key.punchy.tuning.save",
                InputConstants.Type.KEYSYM,
                296, // F7
                CATEGORY
        );
        Services.CLIENT.registerKeyMapping(openMixPacksKey);
        Services.CLIENT.registerKeyMapping(saveTuningKey);
        Services.CLIENT.registerClientTickEnd(TuningKeybinds::onClientTick);
        // Set last; onClientTick also checks this flag, so it never reads a mapping before both
        // exist.
        registered = true;
    }

    private static void onClientTick(Minecraft client) {
        if (client == null || !registered) {
            return;
        }
        // consumeClick is looped so every press queued since the last tick is handled. Two presses
        // in one tick open the screen and then close it again.
        while (openMixPacksKey.consumeClick()) {
            if (client.screen instanceof MixThePacksScreen) {
                client.setScreen(null);
            } else {
                client.setScreen(new MixThePacksScreen(client.screen));
            }
        }
        // Each queued press saves once, so two presses in one tick write twice.
        while (saveTuningKey.consumeClick()) {
            PunchyTuningConfig.saveCurrent();
        }
    }
}
