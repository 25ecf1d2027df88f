package punchy.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The third-person hooks of the reload and the tick. No third-person clip is played, so the reload
 * keeps no clips and the tick changes nothing.
 */
public final class PunchyThirdPersonAnimationManager {

    private PunchyThirdPersonAnimationManager() {
    }

    public static void loadAnimations(ResourceManager manager) {
    }

    public static void tick(Minecraft client) {
    }
}
