// Stand-in for the game: the client (its state, screens, resources, one client tick and one frame).
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.FolderResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /** Called with the new resource manager on every reloadResources (the loader fills it). */
    public static final List<Consumer<ResourceManager>> RELOAD_LISTENERS = new ArrayList<>();
    /** Called at the end of every client tick (the loader fills it). */
    public static final List<Consumer<Minecraft>> END_TICK_LISTENERS = new ArrayList<>();
    private static final int FULL_BRIGHT = 0xF000F0;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final SoundManager soundManager = new SoundManager();
    private final Window window = new Window(854, 480, 2);
    private ResourceManager resourceManager = new EmptyResourceManager();
    private PackRepository resourcePackRepository = new PackRepository(List.of());
    private int mouseX;
    private int mouseY;
    private int rightClickDelay;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static boolean useShaderTransparency() {
        // Always false here; the game answers from its graphics settings.
        return false;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** Single-player pauses while a pause screen is open. */
    public boolean isPaused() {
        // The game also requires a single-player world not opened to LAN; here the open screen
        // alone decides.
        return screen != null && screen.isPauseScreen();
    }

    /** Reads the packs anew (mod assets, then <gameDir>/resourcepacks/*) and calls the reload listeners. */
    public void reloadResources() {
        // Runs at once and returns nothing, where the game reloads packs asynchronously behind a
        // future.
        FolderResourceManager manager = new FolderResourceManager(gameDirectory.toPath());
        resourceManager = manager;
        resourcePackRepository = new PackRepository(manager.listPacks());
        for (Consumer<ResourceManager> listener : List.copyOf(RELOAD_LISTENERS)) {
            listener.accept(manager);
        }
    }

    /** Puts a player standing on the ground into a new level, aiming at nothing. */
    public LocalPlayer joinLevel() {
        level = new ClientLevel();
        level.setBlockAndUpdate(new BlockPos(0, -1, 0), Blocks.STONE.defaultBlockState());
        player = new LocalPlayer(level);
        player.setPos(0.5, 0.0, 0.5);
        player.onGround = true;
        gameMode = new MultiPlayerGameMode(this);
        hitResult = BlockHitResult.miss(player.getEyePosition(), Direction.UP, player.blockPosition());
        return player;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        // A null screen just closes here, even with no level or a dead player, where the game
        // would show the title or death screen instead.
        this.screen = screen;
        if (screen != null) {
            // Opening a screen lets go of the game's keys.
            for (KeyMapping mapping : options.keyMappings) {
                mapping.setDown(false);
            }
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- input from a run -------------------------------------------------------------------

    /** A key goes down: the open screen gets it, else every key mapping bound to it is pressed and clicked. */
    public void keyPress(int key) {
        window.pressedKeys.add(key);
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, 0));
            return;
        }
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getType() == InputConstants.Type.KEYSYM && mapping.getKeyCode() == key) {
                mapping.setDown(true);
                mapping.click();
            }
        }
    }

    public void keyRelease(int key) {
        window.pressedKeys.remove(key);
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getType() == InputConstants.Type.KEYSYM && mapping.getKeyCode() == key) {
                mapping.setDown(false);
            }
        }
    }

    public void charTyped(char character) {
        if (screen != null) {
            screen.charTyped(character);
        }
    }

    /** A mouse click (press and release) on the open screen at GUI coordinates. */
    public void mouseClick(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        if (screen == null) {
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        screen.mouseClicked(event, false);
        if (screen != null) {
            screen.mouseReleased(event);
        }
    }

    // ---- one client tick --------------------------------------------------------------------

    public void tick() {
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        if (screen != null) {
            screen.tick();
        } else if (player != null && gameMode != null) {
            handleKeybinds();
        }
        if (level != null && !isPaused()) {
            if (player != null) {
                player.tick();
            }
            level.gameTime++;
        }
        for (Consumer<Minecraft> listener : List.copyOf(END_TICK_LISTENERS)) {
            listener.accept(this);
        }
    }

    private void handleKeybinds() {
        boolean attackClicked = false;
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                gameMode.releaseUsingItem(player);
            }
            // Clicks made while using are dropped.
            while (options.keyAttack.consumeClick()) {
            }
            while (options.keyUse.consumeClick()) {
            }
        } else {
            while (options.keyAttack.consumeClick()) {
                startAttack();
                attackClicked = true;
            }
            while (options.keyUse.consumeClick()) {
                startUseItem();
            }
        }
        // Holding use repeats it every few ticks until something starts being used.
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) {
            startUseItem();
        }
        if (!attackClicked) {
            continueAttack(options.keyAttack.isDown());
        }
    }

    private boolean startAttack() {
        // No miss cooldown here: the game skips the attack while its miss timer runs and arms that
        // timer after swinging at nothing.
        if (hitResult == null || player == null || gameMode == null) {
            return false;
        }
        // True only when the start broke the targeted block at once.
        boolean brokeBlock = false;
        if (hitResult.getType() == HitResult.Type.ENTITY && hitResult instanceof EntityHitResult entityHit) {
            gameMode.attack(player, entityHit.getEntity());
        } else if (hitResult.getType() == HitResult.Type.BLOCK && hitResult instanceof BlockHitResult blockHit) {
            if (!level.getBlockState(blockHit.getBlockPos()).isAir()) {
                gameMode.startDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection());
                brokeBlock = level.getBlockState(blockHit.getBlockPos()).isAir();
            }
        }
        player.swing(InteractionHand.MAIN_HAND);
        return brokeBlock;
    }

    private void continueAttack(boolean attackDown) {
        if (player.isUsingItem()) {
            return;
        }
        if (attackDown && hitResult != null && hitResult.getType() == HitResult.Type.BLOCK
                && hitResult instanceof BlockHitResult blockHit
                && !level.getBlockState(blockHit.getBlockPos()).isAir()) {
            if (gameMode.continueDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection())) {
                player.swing(InteractionHand.MAIN_HAND);
            }
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** Each hand in turn: the entity or block aimed at, then the item itself; the first consuming result ends it. */
    private void startUseItem() {
        // The game also skips using an item while a block is being broken; this stub does not
        // check that.
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = InteractionResult.PASS;
            if (hitResult != null && hitResult.getType() == HitResult.Type.ENTITY && hitResult instanceof EntityHitResult entityHit) {
                // One interact call here stands for the game's interactAt, followed by interact
                // when interactAt did not consume the action.
                result = gameMode.interact(player, entityHit.getEntity(), entityHit, hand);
            } else if (hitResult != null && hitResult.getType() == HitResult.Type.BLOCK && hitResult instanceof BlockHitResult blockHit) {
                result = gameMode.useItemOn(player, hand, blockHit);
            }
            if (!result.consumesAction() && !stack.isEmpty()) {
                result = gameMode.useItem(player, hand);
            }
            if (result.consumesAction()) {
                if (result == InteractionResult.SUCCESS) {
                    player.swing(hand);
                }
                return;
            }
        }
    }

    // ---- one frame --------------------------------------------------------------------------

    /** First-person hands (their poses are kept by the hand renderer), then the open screen; nothing is drawn. */
    public void renderFrame(float partialTick) {
        if (player != null && options.getCameraType().isFirstPerson()) {
            gameRenderer.itemInHandRenderer.renderHandsWithItems(partialTick, player, FULL_BRIGHT);
        }
        if (screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The resources before the first reload: none. */
    private static final class EmptyResourceManager implements ResourceManager {
        @Override
        public Optional<Resource> getResource(Identifier id) {
            return Optional.empty();
        }

        @Override
        public List<Resource> getResourceStack(Identifier id) {
            return List.of();
        }

        @Override
        public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
            return Map.of();
        }

        @Override
        public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
            return Map.of();
        }
    }
}
