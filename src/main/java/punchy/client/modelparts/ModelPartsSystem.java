package punchy.client.modelparts;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Model parts that resource packs add to the first-person view. No parts are loaded, so the tick
 * and the reload change nothing.
 */
public final class ModelPartsSystem {
    /**
     * Created eagerly at class load, so get never returns null and needs no locking.
     */
    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    private ModelPartsSystem() {
    }

    public void tick(Minecraft client) {
    }

    public void onResourceReload(ResourceManager manager) {
    }
}
