package punchy.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import punchy.client.state.InspectActionTracker;
import punchy.client.state.TriggerableStateMachine;
import punchy.platform.Services;

/**
 * Registers the hotkeys for the animations nothing else starts: inspect and the manual
 * "Triggerable" trigger.
 */
public final class AnimationKeybinds {

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "animation"));
    private static KeyMapping inspectKey;
    private static KeyMapping triggerKey;

    /**
     * Guards register, so a second call neither builds new keys nor hooks a second tick handler,
     * and onClientTick does nothing until the keys exist.
     */
    private static boolean registered = false;

    private AnimationKeybinds() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        inspectKey = new KeyMapping(
                "key.punchy.inspect",
                InputConstants.Type.KEYSYM,
                73, // I
                CATEGORY
        );
        triggerKey = new KeyMapping(
                "key.punchy.trigger",
                InputConstants.Type.KEYSYM,
                71, // G
                CATEGORY
        );
        Services.CLIENT.registerKeyMapping(inspectKey);
        Services.CLIENT.registerKeyMapping(triggerKey);
        Services.CLIENT.registerClientTickEnd(AnimationKeybinds::onClientTick);
        registered = true;
    }

    private static void onClientTick(Minecraft client) {
        if (client == null || !registered) {
            return;
        }
        // consumeClick answers true once for each queued press, so the loop drains every press
        // since the last tick; two quick presses give two inspect records.
        while (inspectKey.consumeClick()) {
            InspectActionTracker.record();
        }
        while (triggerKey.consumeClick()) {
            TriggerableStateMachine.trigger(null);
        }
    }
}
