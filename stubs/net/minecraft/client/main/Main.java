// Stand-in for the game: the launcher. Boots the game, lets the loader start the mods, runs ticks and frames, prints what the game shows.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

import standin.loader.Loader;

public final class Main {

    private Main() {
    }

    /** Arguments: game directory (default run), number of client ticks (default 20). */
    public static void main(String[] args) {
        // Positional arguments and a fixed tick count; the game's launcher takes named options
        // such as --gameDir and runs until quit.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 20;
        Minecraft minecraft = boot(gameDir);
        for (int i = 0; i < ticks; i++) {
            minecraft.tick();
            minecraft.renderFrame(1.0f);
        }

        System.out.println("Game directory: " + gameDir.toAbsolutePath());
        System.out.println("Ticks: " + ticks);
        System.out.println("Key mappings:");
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            System.out.println("  " + mapping.getName() + " = " + mapping.getType() + " " + mapping.getKeyCode());
        }
        System.out.println("Screen: " + (minecraft.screen == null
                ? "none"
                : minecraft.screen.getClass().getName() + " \"" + minecraft.screen.getTitle().getString() + "\""));
        System.out.println("First-person arm matrices of the last frame:");
        for (Map.Entry<HumanoidArm, Matrix4f> entry : minecraft.gameRenderer.itemInHandRenderer.lastArmPoses.entrySet()) {
            System.out.println("  " + entry.getKey() + ":");
            Matrix4f m = entry.getValue();
            for (int row = 0; row < 4; row++) {
                System.out.println(String.format(Locale.ROOT, "    %9.4f %9.4f %9.4f %9.4f",
                        m.get(0, row), m.get(1, row), m.get(2, row), m.get(3, row)));
            }
        }
    }

    /** The booted game: the mods' client entrypoints have run, resources are loaded and a player is in a level. */
    public static Minecraft boot(Path gameDir) {
        Minecraft minecraft = new Minecraft(gameDir.toFile());
        Loader.startClient();
        minecraft.reloadResources();
        minecraft.joinLevel();
        return minecraft;
    }
}
