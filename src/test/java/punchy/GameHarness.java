package punchy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Boots the stand-in game once per test JVM, as the launcher does (the loader agent applies the mod's mixins and
 * starts the mod), and puts a fresh player in a fresh level before each test with the default user config. After
 * each test it removes the resource packs the test wrote.
 */
public abstract class GameHarness {
    /**
     * Shared by every test class in the JVM; bootGame fills both once.
     */
    protected static Path gameDir;
    protected static Minecraft mc;

    @BeforeAll
    static void bootGame() {
        // JUnit runs @BeforeAll for each test class. The game may boot only once per JVM, so later
        // classes reuse it.
        if (mc != null) {
            return;
        }
        try {
            // A fresh temp folder keeps config and packs from earlier runs out of the tests.
            gameDir = Files.createTempDirectory("punchy-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mc = Main.boot(gameDir);
    }

    @BeforeEach
    void freshPlayer() {
        // Closes a screen a previous test left open.
        mc.setScreen(null);
        // Applied and saved, so each test starts from the default config.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
        // Stops clips at once, with no blend, so none carries over into the new player.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        PunchyAnimationManager.SWIM_HANDLER.resetImmediate();
        mc.joinLevel();
        // Set after joining, so each test renders the first-person hands.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    /** Runs after the subclass's own @AfterEach methods. */
    @AfterEach
    void removeTestPacks() throws IOException {
        removePacks();
    }

    /** Writes a file at that path under assets/ of the named pack in the game's resourcepacks folder. */
    protected static void writePackFile(String pack, String path, String content) throws IOException {
        // Example: pack "p" with path "punchy/default_tuning.json" becomes
        // resourcepacks/p/assets/punchy/default_tuning.json.
        Path file = gameDir.resolve("resourcepacks").resolve(pack).resolve("assets").resolve(path);
        Files.createDirectories(file.getParent());
        // The file is not read until the caller runs mc.reloadResources().
        Files.writeString(file, content);
    }

    /** Deletes every pack folder in the game's resourcepacks folder and, if there was one, reloads resources. */
    protected static void removePacks() throws IOException {
        Path packs = gameDir.resolve("resourcepacks");
        if (!Files.isDirectory(packs)) {
            return;
        }
        List<Path> folders;
        try (Stream<Path> entries = Files.list(packs)) {
            // Only folders count as packs; loose files stay in place.
            folders = entries.filter(Files::isDirectory).toList();
        }
        for (Path folder : folders) {
            deleteTree(folder);
        }
        // Reloads only when something was deleted, so tests that wrote no pack skip the reload.
        if (!folders.isEmpty()) {
            mc.reloadResources();
        }
    }

    protected static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order visits children before their folder, so each folder is empty when
                // it is deleted.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    /** Applies and saves the default config with that change. */
    protected static void config(Consumer<PunchyConfig.Data> change) {
        // Starts from defaults, not the current config, so an earlier config() call in the same
        // test is undone.
        PunchyConfig.Data data = new PunchyConfig.Data();
        change.accept(data);
        PunchyConfig.applyAndSave(data);
    }

    /** Runs client ticks, each followed by a frame, as the launcher does. */
    protected static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            // Partial tick 1.0, so the frame shows the state at the end of that tick.
            mc.renderFrame(1.0F);
        }
    }

    protected static void hold(InteractionHand hand, Item item) {
        mc.player.setItemInHand(hand, new ItemStack(item));
    }

    /** Ticks with frames 50 ms apart, as the movement springs run on frame time; the right arm's last pose. */
    protected static Matrix4f framesLater(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // Sleeping before each tick gives each frame about 50 ms of elapsed frame time.
            Thread.sleep(50);
            tick(1);
        }
        return rightArmPose();
    }

    /** Holds the item and ticks until the hand-equip animation has finished. */
    protected static void holdAndSettle(InteractionHand hand, Item item) {
        hold(hand, item);
        // 40 ticks are taken as long enough for the equip animation to end.
        tick(40);
    }

    /** Puts the block in front of the player and aims at it. */
    protected static void aimAt(Block block) {
        // The hit point is the middle of the block's north face (z = 1.0).
        BlockPos pos = new BlockPos(0, 1, 1);
        mc.level.setBlockAndUpdate(pos, block.defaultBlockState());
        mc.hitResult = new BlockHitResult(new Vec3(0.5, 1.5, 1.0), Direction.NORTH, pos);
    }

    protected static void aimAtAMob() {
        // Only the hit result changes; this method never adds the entity to the level.
        mc.hitResult = new EntityHitResult(new Entity(mc.level) {
        }, new Vec3(0.5, 1.5, 2.0));
    }

    protected static void board() {
        // Sets the vehicle field directly; the boat is never spawned.
        mc.player.vehicle = new AbstractBoat(mc.level) {
        };
    }

    /** Clicks the attack key, ticks once and returns the pose clip. */
    protected static String attack() {
        mc.options.keyAttack.click();
        tick(1);
        return poseClip();
    }

    /** A swing within 250 ms (real time) of a use counts as part of that use, not as an attack. */
    protected static String attackAfterUseGuard() throws InterruptedException {
        // 300 ms clears the 250 ms guard with a margin for timer jitter.
        Thread.sleep(300);
        return attack();
    }

    /** Releases use and lets the 250 ms (real time) use-swing guard expire, so the next test's first attack counts. */
    protected static void releaseUseAfterGuard() throws InterruptedException {
        mc.options.keyUse.setDown(false);
        Thread.sleep(300);
    }

    protected static void click(AbstractWidget widget) {
        // Clicks the widget's centre with button 0, the left button.
        mc.mouseClick(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2, 0);
    }

    /** A copy of the right arm's pose in the last frame. */
    protected static Matrix4f rightArmPose() {
        // Copied, so later frames cannot change the returned pose.
        return new Matrix4f(mc.gameRenderer.itemInHandRenderer.lastArmPoses.get(HumanoidArm.RIGHT));
    }

    /** Degrees between the rotations of two poses. */
    protected static float turnBetween(Matrix4f from, Matrix4f to) {
        // Normalized rotations ignore scale, so two poses are compared by their turn alone.
        Quaternionf a = from.getNormalizedRotation(new Quaternionf());
        Quaternionf b = to.getNormalizedRotation(new Quaternionf());
        // difference is the rotation from a to b; its angle is in radians.
        return (float) Math.toDegrees(a.difference(b).angle());
    }

    /** Name of the clip POSE_HANDLER plays, or null. */
    protected static String poseClip() {
        // Only a playing handler's clip counts, whatever getCurrentClip returns once it has
        // stopped.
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

    /** Ticks until the pose clip changes (at most 40 ticks) and returns the new one. */
    protected static String nextClip() {
        String start = poseClip();
        // Objects.equals counts a change to or from null. After 40 ticks the clip is returned even
        // if it never changed.
        for (int i = 0; i < 40 && Objects.equals(start, poseClip()); i++) {
            tick(1);
        }
        return poseClip();
    }
}
