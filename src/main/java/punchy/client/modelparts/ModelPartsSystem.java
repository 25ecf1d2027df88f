package punchy.client.modelparts;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.config.PunchyConfig;

/**
 * Model parts that resource packs add to the first-person view, and their glow. No file of such
 * parts is named anywhere, so none are loaded: the system keeps only whether resource-pack parts
 * are allowed, read on each reload, and whether parts glow, read each tick.
 */
public final class ModelPartsSystem {
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();
    private boolean resourcePackPartsEnabled;
    private boolean glowEnabled;

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    private ModelPartsSystem() {
    }

    public void tick(Minecraft client) {
        glowEnabled = PunchyConfig.enableModelPartsGlow();
    }

    public void onResourceReload(ResourceManager manager) {
        resourcePackPartsEnabled = !PunchyConfig.disableResourcePackModelParts();
    }
}
