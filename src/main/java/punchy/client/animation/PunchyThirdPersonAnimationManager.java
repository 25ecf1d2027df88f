package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

/**
 * Holds the third-person clips and the handler that plays them, ticked like the first-person
 * handlers.
 */
public final class PunchyThirdPersonAnimationManager {
    public static final PoseHandler HANDLER = new PoseHandler();
    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();

    private PunchyThirdPersonAnimationManager() {
    }

    public static void loadAnimations(ResourceManager manager) {
        CLIPS.clear();
        CLIPS.putAll(PunchyThirdPersonAnimationLoader.loadAll(manager));
    }

    public static AnimationClip getClip(String name) {
        return CLIPS.get(name);
    }

    public static void tick(Minecraft client) {
        HANDLER.tick(0.05F, PunchyAnimationManager.ANIMATION_SPEED);
    }
}
