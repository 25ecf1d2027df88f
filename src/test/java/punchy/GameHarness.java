package punchy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Boots the stand-in game once per test JVM, as the launcher does (the loader agent applies the mod's mixins and
 * starts the mod), and puts a fresh player in a fresh level before each test with the default user config.
 */
public abstract class GameHarness {
    protected static Path gameDir;
    protected static Minecraft mc;

    @BeforeAll
    static void bootGame() {
        if (mc != null) {
            return;
        }
        try {
            gameDir = Files.createTempDirectory("punchy-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mc = Main.boot(gameDir);
    }

    @BeforeEach
    void freshPlayer() {
        mc.setScreen(null);
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        PunchyAnimationManager.SWIM_HANDLER.resetImmediate();
        mc.joinLevel();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    /** Runs client ticks, each followed by a frame, as the launcher does. */
    protected static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            mc.renderFrame(1.0F);
        }
    }

    protected static void hold(InteractionHand hand, Item item) {
        mc.player.setItemInHand(hand, new ItemStack(item));
    }

    /** Holds the item and ticks until the hand-equip animation has finished. */
    protected static void holdAndSettle(InteractionHand hand, Item item) {
        hold(hand, item);
        tick(40);
    }

    /** Name of the clip POSE_HANDLER plays, or null. */
    protected static String poseClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                ? PunchyAnimationManager.POSE_HANDLER.getCurrentClip() : null;
        return clip == null ? null : clip.getName();
    }

    /** Name of the clip SWIM_HANDLER plays, or null. */
    protected static String swimClip() {
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                ? PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() : null;
        return clip == null ? null : clip.getName();
    }
}
