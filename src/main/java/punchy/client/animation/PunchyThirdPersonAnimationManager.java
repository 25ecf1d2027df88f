package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

/**
 * Holds the third-person clips, loaded on each resource reload. No third-person clip is played,
 * so the tick changes nothing.
 */
public final class PunchyThirdPersonAnimationManager {
    /**
     * Replaced wholesale on each reload; clips from a previous reload do not survive.
     */
    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();

    private PunchyThirdPersonAnimationManager() {
    }

    public static void loadAnimations(ResourceManager manager) {
        // Cleared before filling, so clips dropped by the new resources do not linger.
        CLIPS.clear();
        CLIPS.putAll(PunchyThirdPersonAnimationLoader.loadAll(manager));
    }

    public static void tick(Minecraft client) {
    }
}
