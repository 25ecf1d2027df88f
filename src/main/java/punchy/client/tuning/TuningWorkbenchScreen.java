/*
 * Provides an in-game screen for adjusting the offset, rotation, scale and pivot of a held item's
 * profile, or of the player's arm profile, and for keeping those settings as named profiles. Each
 * slider move goes through applyToCurrentProfile into the ToolTuning or ArmToolTuning profile
 * chosen by editor target, scope, hand and held item, and is committed right away.
 * loadFromCurrentProfile fills the sliders back from that profile whenever the selection changes.
 * layoutWidgets places everything from the screen size and one shared scroll offset, and
 * applyFocusVisibility runs each frame so that a dragged slider is the only widget shown. Named
 * profiles are listed, saved, loaded and deleted through TuningProfileManager, and closing with
 * edits not yet saved asks for confirmation first.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

public final class TuningWorkbenchScreen extends Screen {
    /**
     * GLOBAL reads and commits the per-hand profile through getGlobal and commitGlobal, while
     * SPECIFIC is keyed by the held item's id, or by the EMPTY_HAND kind in the arm editor when
     * nothing is held. Each constant carries the translation key shown on the scope button.
     */
    private enum Scope {
        GLOBAL("punchy.tuning.ui.scope.global"),
        SPECIFIC("punchy.tuning.ui.scope.specific");

        final String key;

        Scope(String key) {
            this.key = key;
        }
    }

    /**
     * Chooses whether the sliders drive ToolTuning item profiles or ArmToolTuning arm profiles.
     * normalizeScopeForTarget keeps the item editor in SPECIFIC scope.
     */
    private enum EditorTarget {
        ITEM,
        ARM
    }

    private Scope scope = Scope.SPECIFIC;
    /**
     * True selects the off hand and false the main hand. Every held-item lookup and every commit
     * uses it, and autoKindFromHeldItem may flip it without any button press.
     */
    private boolean leftHand = false;
    /**
     * Tool kind used for item-specific ToolTuning lookups. Whenever an item is held, it is
     * replaced by what ToolKindResolver resolves for that item.
     */
    private VanillaFirstPersonItemLayer.ToolKind selectedKind = VanillaFirstPersonItemLayer.ToolKind.AXE;

    private Button scopeButton;
    private Button handButton;
    private Button targetButton;
    private Button kindButton;
    private Button resetButton;
    private Button resetCurrentButton;
    private Button mirrorButton;
    private Button exportTuningHelperButton;

    private Button saveProfileButton;
    private Button loadProfileButton;
    private Button deleteProfileButton;
    private Button openProfilesButton;
    private Button doneButton;

    private FloatSlider offX;
    private FloatSlider offY;
    private FloatSlider offZ;
    private FloatSlider rotX;
    private FloatSlider rotY;
    private FloatSlider rotZ;
    private FloatSlider scale;
    private FloatSlider pivotX;
    private FloatSlider pivotY;
    private FloatSlider pivotZ;

    /**
     * All ten value sliders in creation order. They are searched to find the slider under the
     * cursor, and their shared active state is set from here.
     */
    private final List<FloatSlider> sliders = new ArrayList<>();
    /**
     * Every widget added through addUiWidget, which in init is every widget on the screen.
     * applyFocusVisibility walks this list to hide all but the dragged slider and to restore them
     * afterwards.
     */
    private final List<AbstractWidget> uiWidgets = new ArrayList<>();
    /**
     * The slider being dragged. It is set on a left click over a visible, active slider and
     * cleared on left release. While it is non-null, only that slider is drawn, and the screen's
     * own wheel and scrollbar handling is skipped.
     */
    private FloatSlider activeSlider = null;

    private EditBox profileNameBox;
    private List<String> profiles = List.of();
    /**
     * Index into profiles, or -1 when the list is empty; refreshProfiles keeps it in range.
     */
    private int selectedProfile = -1;
    private String statusMessage = "";
    /**
     * Set while sliders are filled from a profile or reset, so the slider callback does not write
     * half-updated values back and commit them.
     */
    private boolean syncing = false;

    private boolean compactLayout = false;
    /**
     * Pixels the whole layout is shifted up, kept between 0 and maxScroll. place and the profile
     * list geometry both subtract it.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;

    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Index of the first profile shown in the list, between 0 and profiles.size() minus the
     * visible rows.
     */
    private int profileListScroll = 0;
    private final List<Button> profileRowButtons = new ArrayList<>();
    private int containerLeft = 0;
    private int containerRight = 0;

    private int mainScrollX = 0;
    private int mainScrollTop = 0;
    private int mainScrollBottom = 0;
    private int profileScrollX = 0;
    private int profileScrollTop = 0;
    private int profileScrollBottom = 0;
    private EditorTarget editorTarget = EditorTarget.ITEM;
    /**
     * Set by any slider edit, current-profile reset or mirror, and cleared by a successful save,
     * load or reset to default. onClose asks for confirmation while it is set.
     */
    private boolean hasUnsavedProfileChanges = false;
    /**
     * Registry id of the item last seen by autoKindFromHeldItem, so swapping to another item of
     * the same kind still reloads the sliders.
     */
    private Identifier autoItemId = null;

    public TuningWorkbenchScreen() {
        super(Component.translatable("punchy.tuning.ui.title"));
    }

    /**
     * Static, so it can be called without an instance. It is false without a client and true only
     * while the open screen is this workbench.
     */
    public static boolean shouldRenderPivotMarker() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        return mc.screen instanceof TuningWorkbenchScreen;
    }

    @Override
    protected void init() {
        // init runs again whenever this screen is set or resized, so every widget list is emptied
        // before rebuilding. Scope, hand, editor target, scroll offset and the unsaved flag are
        // not reset here, so they survive the rebuild.
        clearWidgets();
        sliders.clear();
        uiWidgets.clear();
        profileRowButtons.clear();

        // Every widget is created at 0,0 with a placeholder size. The layoutWidgets call at the
        // end of init gives each one its real position and width.
        int sliderW = 200;
        int sliderH = 20;

        scopeButton = addUiWidget(Button.builder(scopeLabel(), button -> {
            // Scope can be toggled only in the arm editor. The item editor stays in SPECIFIC
            // scope, and refreshHeaderButtons also keeps the button inactive there.
            if (!isArmEditor()) {
                return;
            }
            scope = switch (scope) {
                case GLOBAL -> Scope.SPECIFIC;
                case SPECIFIC -> Scope.GLOBAL;
            };
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(110, 20).build());

        handButton = addUiWidget(Button.builder(handLabel(), button -> {
            // autoKindFromHeldItem may flip the hand straight back. Toggling from a main hand that
            // holds an item to an empty off hand returns to the main hand, because the selected
            // hand is empty and the other is not.
            leftHand = !leftHand;
            autoKindFromHeldItem();
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(90, 20).build());

        targetButton = addUiWidget(Button.builder(targetLabel(), button -> {
            editorTarget = (editorTarget == EditorTarget.ITEM) ? EditorTarget.ARM : EditorTarget.ITEM;
            // Switching to the item editor forces SPECIFIC scope. Any drag in progress is dropped
            // because the set of visible sliders changes.
            normalizeScopeForTarget();
            activeSlider = null;
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(92, 20).build());

        // Display-only button showing the held item. Its press action is empty and it is kept
        // inactive here, in refreshHeaderButtons and in applyFocusVisibility.
        kindButton = addUiWidget(Button.builder(kindLabel(), button -> {
        }).pos(0, 0).size(160, 20).build());
        kindButton.active = false;

        // Ranges are -2 to 2 for offsets, -180 to 180 for rotations, 0.10 to 3.0 for scale and -1
        // to 1 for pivots. When a profile is loaded, setFloat clamps any value outside its range.
        offX = addSlider(0, 0, sliderW, sliderH, "offX", -2.0F, 2.0F);
        offY = addSlider(0, 0, sliderW, sliderH, "offY", -2.0F, 2.0F);
        offZ = addSlider(0, 0, sliderW, sliderH, "offZ", -2.0F, 2.0F);

        rotX = addSlider(0, 0, sliderW, sliderH, "rotX", -180.0F, 180.0F);
        rotY = addSlider(0, 0, sliderW, sliderH, "rotY", -180.0F, 180.0F);
        rotZ = addSlider(0, 0, sliderW, sliderH, "rotZ", -180.0F, 180.0F);

        scale = addSlider(0, 0, sliderW, sliderH, "scale", 0.10F, 3.0F);
        pivotX = addSlider(0, 0, sliderW, sliderH, "pivotX", -1.0F, 1.0F);
        pivotY = addSlider(0, 0, sliderW, sliderH, "pivotY", -1.0F, 1.0F);
        pivotZ = addSlider(0, 0, sliderW, sliderH, "pivotZ", -1.0F, 1.0F);

        resetButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.reset_to_default"), button -> {
            // The list and sliders are refreshed whether or not this succeeds; only success clears
            // the unsaved flag.
            boolean ok = TuningProfileManager.unloadActiveProfileToDefault();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.reset_to_default_done").getString()
                    : Component.translatable("punchy.tuning.ui.status.reset_to_default_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
            }
            refreshProfiles(true);
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, 20).build());

        resetCurrentButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.reset_current"), button -> {
            // resetCurrentProfile commits the reset values itself. Loading afterwards brings the
            // sliders into line with the committed profile.
            resetCurrentProfile();
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, 20).build());

        mirrorButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.mirror_hand"), button -> {
            mirrorToOtherHand();
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, 20).build());

        exportTuningHelperButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.export_tuning_helper_dev"), button -> {
            boolean ok = PunchyTuningConfig.exportTuningHelperDevAndOpen();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.export_tuning_helper_dev_done").getString()
                    : Component.translatable("punchy.tuning.ui.status.export_tuning_helper_dev_failed").getString();
        }).pos(0, 0).size(120, 20).build());

        // Holds the name used by Save. Picking a profile in the list copies its name here, and
        // input is capped at 64 characters.
        profileNameBox = new EditBox(font, 0, 0, 220, 20, Component.translatable("punchy.tuning.ui.profile_name"));
        profileNameBox.setMaxLength(64);
        addUiWidget(profileNameBox);

        saveProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.save_profile"), button -> {
            String name = profileNameBox.getValue();
            // A blank or null name is replaced by defaultProfileName and written back into the
            // box, so saveCurrentAs always receives a name.
            if (name == null || name.isBlank()) {
                name = defaultProfileName();
                profileNameBox.setValue(name);
            }
            boolean ok = TuningProfileManager.saveCurrentAs(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_saved", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_save_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
            }
            refreshProfiles(true);
        }).pos(0, 0).size(106, 20).build());

        loadProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.load_profile"), button -> {
            String name = selectedProfileName();
            // With no selection the manager is not called and the load counts as failed. Either
            // way the sliders are reloaded, and refreshProfiles(false) keeps the current selection
            // instead of jumping to the active profile.
            boolean ok = name != null && TuningProfileManager.loadProfile(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_loaded", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_load_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
            }
            loadFromCurrentProfile();
            refreshProfiles(false);
        }).pos(0, 0).size(106, 20).build());

        deleteProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.delete_profile"), button -> {
            String name = selectedProfileName();
            boolean ok = name != null && TuningProfileManager.deleteProfile(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_deleted", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
            // refreshProfiles(true) selects the active profile if it is still listed, or else
            // clamps the old index. With no active profile listed, deleting the last of three rows
            // selects the new last row, index 1.
            refreshProfiles(true);
        }).pos(0, 0).size(220, 20).build());

        openProfilesButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.open_profiles_folder"), button -> {
            boolean ok = openProfilesFolder();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profiles_folder_opened").getString()
                    : Component.translatable("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
        }).pos(0, 0).size(220, 20).build());

        // Goes through onClose, so unsaved profile changes trigger the confirmation screen.
        doneButton = addUiWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).pos(0, 0).size(220, 20).build());

        // Six fixed row buttons, one per visible list row. Each is bound to its row position
        // rather than to a profile, and updateProfileRowButtons gives it the name at the current
        // list scroll.
        for (int i = 0; i < 6; i++) {
            int row = i;
            Button rowButton = addUiWidget(Button.builder(Component.empty(), button -> selectProfileAtVisibleRow(row)).pos(0, 0).size(220, 14).build());
            profileRowButtons.add(rowButton);
        }

        // Order matters. Scope is normalised and the hand and kind are settled from the held item
        // before the header labels and slider values load. Layout runs last so that label widths
        // and the hidden rotation rows are already known.
        normalizeScopeForTarget();
        refreshProfiles(true);
        autoKindFromHeldItem();
        refreshHeaderButtons();
        loadFromCurrentProfile();
        layoutWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // With unsaved profile changes, a confirmation screen is shown instead of closing.
        if (hasUnsavedProfileChanges) {
            confirmDiscardUnsavedProfileChanges();
            return;
        }
        discardUnsavedChangesAndClose();
    }

    private void discardUnsavedChangesAndClose() {
        Minecraft client = minecraft;
        if (client != null) {
            // loadAndApply runs before the screen closes, so what that load applies replaces
            // whatever the slider edits left in the live tuning.
            PunchyTuningConfig.loadAndApply(client.getResourceManager());
        }
        super.onClose();
    }

    private void confirmDiscardUnsavedProfileChanges() {
        Minecraft client = minecraft;
        // Without a client there is no way to show the confirmation, so the screen closes
        // directly.
        if (client == null) {
            discardUnsavedChangesAndClose();
            return;
        }
        client.setScreen(new ConfirmScreen(result -> {
            // Confirming clears the flag and closes through the reload path. Cancelling sets this
            // same instance again, so init rebuilds the widgets while the editing state in its
            // fields is kept.
            if (result) {
                hasUnsavedProfileChanges = false;
                discardUnsavedChangesAndClose();
            } else {
                client.setScreen(this);
            }
        }, Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.title"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.message"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.cancel")));
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        applyFocusVisibility();
        // While a slider is dragged, only that slider is drawn. The dim fill, title, lists, status
        // text and scrollbars are all left out.
        if (activeSlider != null) {
            activeSlider.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        // Dims the whole screen before widgets and text are drawn over it.
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.text(this.font, this.title, 14, 4, 0xFFFFFFFF);
        guiGraphics.text(this.font, Component.translatable("punchy.tuning.ui.held_item", currentHeldItemString()), 14, this.height - 28, 0xFFE0E0E0);
        guiGraphics.text(this.font, Component.translatable("punchy.tuning.ui.profiles"), profilesTitleX, profilesTitleY, 0xFFFFFFFF);
        renderKindButtonContent(guiGraphics);
        renderProfileList(guiGraphics);
        renderProfileScrollbar(guiGraphics);
        renderMainScrollbar(guiGraphics);
        guiGraphics.text(this.font, statusMessage == null ? "" : statusMessage, profilesTitleX, this.height - 14, 0xFFA8FFB0);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This and the two background overrides below skip drawing during a drag, matching the
        // slider-only render above.
        if (activeSlider == null) {
            super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor guiGraphics) {
        if (activeSlider == null) {
            super.extractTransparentBackground(guiGraphics);
        }
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor guiGraphics) {
        if (activeSlider == null) {
            super.extractBlurredBackground(guiGraphics);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Runs each tick, so a change of held item or an emptied hand is picked up while the
        // screen stays open.
        autoKindFromHeldItem();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // This key closes the workbench through onClose, so the unsaved-change check still
        // applies.
        if (event.key() == 298) {
            this.onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT && activeSlider == null) {
            // Scrollbar clicks are handled only when that area can scroll and no drag is active.
            // They jump the view to the click position and consume the click before any widget
            // sees it.
            if (maxScroll > 0 && isMouseOverMainScrollbar(event.x(), event.y())) {
                updateMainScrollFromMouse(event.y());
                return true;
            }
            if (maxProfileScroll() > 0 && isMouseOverProfileScrollbar(event.x(), event.y())) {
                updateProfileScrollFromMouse(event.y());
                return true;
            }
        }
        // After the default handling, a left click makes the visible, active slider under the
        // cursor the dragged one. If there is none, the click may select a profile row. Visibility
        // is updated at once so the other widgets hide from this click on.
        boolean handled = super.mouseClicked(event, doubleClick);
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT) {
            activeSlider = null;
            for (FloatSlider slider : sliders) {
                if (slider.visible && slider.active && slider.isMouseOver(event.x(), event.y())) {
                    activeSlider = slider;
                    break;
                }
            }
            if (activeSlider == null && trySelectProfileFromList(event.x(), event.y())) {
                handled = true;
            }
            applyFocusVisibility();
            return handled;
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean handled = super.mouseReleased(event);
        // Releasing the left button ends the drag and brings all widgets back.
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT && activeSlider != null) {
            activeSlider = null;
            applyFocusVisibility();
        }
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Over the profile list the wheel moves exactly one row per event whatever the amount;
        // with 10 profiles and 6 visible rows the scroll stays within 0 to 4. If the list cannot
        // scroll, the event falls through to page scrolling.
        if (activeSlider == null && verticalAmount != 0.0D && isMouseOverProfileList(mouseX, mouseY)) {
            int visible = visibleProfileRows();
            int maxListScroll = Math.max(0, profiles.size() - visible);
            if (maxListScroll > 0) {
                profileListScroll = Mth.clamp(profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
                updateProfileRowButtons();
                return true;
            }
        }
        // Page scrolling moves 24 pixels per wheel unit, and a positive (upward) amount lowers the
        // offset. The layout is redone because every widget position depends on the offset.
        if (activeSlider == null && maxScroll > 0 && verticalAmount != 0.0D) {
            scrollOffset = Mth.clamp(scrollOffset - (int) Math.round(verticalAmount * 24.0D), 0, maxScroll);
            layoutWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Runs every tick. If the chosen hand is empty but the other hand holds an item, this switches
     * hands, so the editor follows whatever item is held. The sliders are reloaded only when the
     * kind, the held item or the hand actually changes, so repeated calls do not reset them.
     */
    private void autoKindFromHeldItem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        ItemStack stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        boolean flipped = false;
        if (stack == null || stack.isEmpty()) {
            ItemStack other = mc.player.getItemInHand(leftHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            if (other != null && !other.isEmpty()) {
                leftHand = !leftHand;
                stack = other;
                flipped = true;
            }
        }
        // If both hands are empty, the hand stays as chosen and autoItemId keeps its old value.
        // Picking that same item up again then does not count as a new item.
        if (stack == null || stack.isEmpty()) {
            refreshHeaderButtons();
            return;
        }
        // resolveItemKind receives the current kind as its second argument.
        VanillaFirstPersonItemLayer.ToolKind resolved = ToolKindResolver.resolveItemKind(stack, selectedKind);
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (resolved != selectedKind || flipped || !id.equals(autoItemId)) {
            selectedKind = resolved;
            autoItemId = id;
            refreshHeaderButtons();
            loadFromCurrentProfile();
        } else {
            refreshHeaderButtons();
        }
    }

    private String currentHeldItemString() {
        // In the arm editor's specific scope an empty hand is a valid target of its own, so it
        // gets its own label rather than the none-item text.
        if (isArmSpecificEmptyHandTarget()) {
            return Component.translatable("punchy.tuning.selection.empty_hand").getString();
        }
        Identifier id = heldItemId();
        return id == null ? Component.translatable("punchy.tuning.selection.none_item").getString() : id.toString();
    }

    private ItemStack heldItemStack() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // Never returns null: no client, no player or a null stack all become ItemStack.EMPTY.
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private FloatSlider addSlider(int x, int y, int width, int height, String key, float min, float max) {
        // Moving a slider calls back into applyToCurrentProfile unless syncing is set.
        FloatSlider slider = new FloatSlider(x, y, width, height, key, min, max, value -> {
            if (!syncing) {
                applyToCurrentProfile();
            }
        });
        sliders.add(slider);
        addUiWidget(slider);
        return slider;
    }

    private void loadFromCurrentProfile() {
        // Only one of the two profiles is looked up, chosen by editor target. When it is null, for
        // example item specific scope with nothing held, the slider values stay as they were and
        // every slider is disabled below.
        ToolTuning.Profile itemProfile = isArmEditor() ? null : getCurrentProfile();
        ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
        boolean has = itemProfile != null || armProfile != null;
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        syncing = true;
        if (itemProfile != null) {
            offX.setFloat(itemProfile.offX);
            offY.setFloat(itemProfile.offY);
            offZ.setFloat(itemProfile.offZ);
            rotX.setFloat(itemProfile.rotX);
            rotY.setFloat(itemProfile.rotY);
            rotZ.setFloat(itemProfile.rotZ);
            scale.setFloat(itemProfile.scale);
            pivotX.setFloat(itemProfile.pivotX);
            pivotY.setFloat(itemProfile.pivotY);
            pivotZ.setFloat(itemProfile.pivotZ);
        } else if (armProfile != null) {
            // Arm sliders show the difference from the base profile, except scale, which is
            // absolute. A base offX of 0.2 and a profile offX of 0.5 make the slider read 0.3.
            // Pivots are not part of the arm edit and read 0.
            ArmToolTuning.Profile base = armEditorBaseProfile();
            offX.setFloat(armProfile.offX - base.offX);
            offY.setFloat(armProfile.offY - base.offY);
            offZ.setFloat(armProfile.offZ - base.offZ);
            rotX.setFloat(armProfile.rotX - base.rotX);
            rotY.setFloat(armProfile.rotY - base.rotY);
            rotZ.setFloat(armProfile.rotZ - base.rotZ);
            scale.setFloat(armProfile.scale);
            pivotX.setFloat(0.0F);
            pivotY.setFloat(0.0F);
            pivotZ.setFloat(0.0F);
        }
        syncing = false;
        for (FloatSlider slider : sliders) {
            slider.active = has;
        }
        // In the arm editor, pivots are always hidden, and rotations are also hidden in global
        // scope. A drag on a slider that has just been hidden is dropped.
        if (isArmEditor()) {
            rotX.active = !hideArmGlobalRotation && has;
            rotY.active = !hideArmGlobalRotation && has;
            rotZ.active = !hideArmGlobalRotation && has;
            rotX.visible = !hideArmGlobalRotation;
            rotY.visible = !hideArmGlobalRotation;
            rotZ.visible = !hideArmGlobalRotation;
            pivotX.active = false;
            pivotY.active = false;
            pivotZ.active = false;
            pivotX.visible = false;
            pivotY.visible = false;
            pivotZ.visible = false;
            if (activeSlider != null && (activeSlider.isPivotSlider() || (hideArmGlobalRotation && activeSlider.isRotationSlider()))) {
                activeSlider = null;
            }
        }
    }

    /**
     * Item profile for the current scope and hand. In SPECIFIC scope it is keyed by the held
     * item's id and the selected kind, and it is null when the hand is empty.
     */
    private ToolTuning.Profile getCurrentProfile() {
        return switch (scope) {
            case GLOBAL -> ToolTuning.getGlobal(leftHand);
            case SPECIFIC -> {
                Identifier id = heldItemId();
                yield id == null ? null : ToolTuning.getSpecificProfile(id, selectedKind, leftHand);
            }
        };
    }

    private void applyToCurrentProfile() {
        // Arm branch: each slider delta is added back onto the base, the inverse of
        // loadFromCurrentProfile, so a slider at 0.1 over a base offX of 0.2 stores 0.3. The
        // returned profile's fields are set, then the commit call for the current scope is made.
        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                statusMessage = Component.translatable("punchy.tuning.toast.hold_item_edit_specific").getString();
                return;
            }
            ArmToolTuning.Profile base = armEditorBaseProfile();
            profile.offX = base.offX + offX.getFloat();
            profile.offY = base.offY + offY.getFloat();
            profile.offZ = base.offZ + offZ.getFloat();
            profile.rotX = base.rotX + rotX.getFloat();
            profile.rotY = base.rotY + rotY.getFloat();
            profile.rotZ = base.rotZ + rotZ.getFloat();
            profile.scale = scale.getFloat();
            currentArmKind();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.commitGlobal(leftHand);
                }
                case SPECIFIC -> {
                    Identifier id = heldItemId();
                    // With an empty hand in specific scope, the edit is committed under the
                    // EMPTY_HAND kind instead of an item id.
                    if (id == null) {
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, leftHand);
                    } else {
                        ArmToolTuning.commitSpecific(id, leftHand);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            return;
        }
        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            statusMessage = Component.translatable("punchy.tuning.toast.hold_item_edit_specific").getString();
            return;
        }
        // Item branch stores slider values as they are, with no base added.
        profile.offX = offX.getFloat();
        profile.offY = offY.getFloat();
        profile.offZ = offZ.getFloat();
        profile.rotX = rotX.getFloat();
        profile.rotY = rotY.getFloat();
        profile.rotZ = rotZ.getFloat();
        profile.scale = scale.getFloat();
        profile.pivotX = pivotX.getFloat();
        profile.pivotY = pivotY.getFloat();
        profile.pivotZ = pivotZ.getFloat();
        // Called after the rotation fields change and before the commit below.
        profile.recomputeRadians();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.commitGlobal(leftHand);
            }
            case SPECIFIC -> {
                Identifier id = heldItemId();
                if (id == null) {
                    return;
                }
                // The specific profiles for both hands of this item and kind are fetched and
                // passed together to applySpecific.
                ToolTuning.Profile right = ToolTuning.getSpecificProfile(id, selectedKind, false);
                ToolTuning.Profile left = ToolTuning.getSpecificProfile(id, selectedKind, true);
                ToolTuning.applySpecific(id, selectedKind, null, right, left);
            }
        }
        hasUnsavedProfileChanges = true;
    }

    private void resetCurrentProfile() {
        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                return;
            }
            // Values are set with syncing on and then applied once, so the whole reset is written
            // and committed by a single applyToCurrentProfile call.
            syncing = true;
            offX.setFloat(0.0F);
            offY.setFloat(0.0F);
            offZ.setFloat(0.0F);
            rotX.setFloat(0.0F);
            rotY.setFloat(0.0F);
            rotZ.setFloat(0.0F);
            // All deltas go to zero, so offsets and rotations return to the base, while the
            // absolute scale takes the base scale.
            scale.setFloat(armEditorBaseProfile().scale);
            syncing = false;
            applyToCurrentProfile();
            statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
            return;
        }
        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            return;
        }
        syncing = true;
        offX.setFloat(0.0F);
        offY.setFloat(0.0F);
        offZ.setFloat(0.0F);
        rotX.setFloat(0.0F);
        rotY.setFloat(0.0F);
        rotZ.setFloat(0.0F);
        // Item reset uses zero offsets, rotations and pivots with a scale of 1.0.
        scale.setFloat(1.0F);
        pivotX.setFloat(0.0F);
        pivotY.setFloat(0.0F);
        pivotZ.setFloat(0.0F);
        syncing = false;
        applyToCurrentProfile();
        statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
    }

    private void mirrorToOtherHand() {
        if (isArmEditor()) {
            ArmToolTuning.Profile src = getCurrentArmProfile();
            if (src == null) {
                return;
            }
            // The copy from mirror() goes to the opposite hand and the current hand's profile is
            // left as it is. When editing the main hand (leftHand false), the right profile is
            // kept and the left one is replaced.
            ArmToolTuning.Profile mirrored = src.mirror();
            boolean other = !leftHand;
            PlayerArmModelLayer.ToolKind armKind = currentArmKind();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.applyGlobal(other, mirrored);
                    ArmToolTuning.commitGlobal(other);
                }
                case SPECIFIC -> {
                    Identifier id = heldItemId();
                    // In specific scope with an empty hand, the mirror is written to the
                    // EMPTY_HAND kind for the other hand.
                    if (id == null) {
                        ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other, mirrored);
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other);
                        break;
                    }
                    ArmToolTuning.Profile right = other ? ArmToolTuning.getSpecificProfile(id, armKind, false) : mirrored;
                    ArmToolTuning.Profile left = other ? mirrored : ArmToolTuning.getSpecificProfile(id, armKind, true);
                    ArmToolTuning.applySpecific(id, armKind, right, left);
                }
            }
            hasUnsavedProfileChanges = true;
            statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
            return;
        }
        ToolTuning.Profile src = getCurrentProfile();
        if (src == null) {
            return;
        }
        ToolTuning.Profile mirrored = src.mirror();
        boolean other = !leftHand;
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.applyGlobal(other, mirrored);
                ToolTuning.commitGlobal(other);
            }
            case SPECIFIC -> {
                Identifier id = heldItemId();
                // Without a held item there is no item-specific profile, so nothing is mirrored
                // and no status is set.
                if (id == null) {
                    return;
                }
                ToolTuning.Profile right = other ? ToolTuning.getSpecificProfile(id, selectedKind, false) : mirrored;
                ToolTuning.Profile left = other ? mirrored : ToolTuning.getSpecificProfile(id, selectedKind, true);
                ToolTuning.applySpecific(id, selectedKind, null, right, left);
            }
        }
        hasUnsavedProfileChanges = true;
        statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
    }

    private Component scopeLabel() {
        return Component.translatable(scope.key);
    }

    private Component handLabel() {
        return leftHand ? Component.translatable("punchy.tuning.ui.hand.off") : Component.translatable("punchy.tuning.ui.hand.main");
    }

    private Component kindLabel() {
        return Component.translatable("punchy.tuning.ui.editing_item", currentHeldItemString());
    }

    /**
     * Draws the held item's icon over the left of the kind button, in the space kept by the
     * label's leading spaces. For a 20-pixel-tall button the 16-pixel icon sits at x + 5, 2 pixels
     * down.
     */
    private void renderKindButtonContent(GuiGraphicsExtractor guiGraphics) {
        if (kindButton == null || !kindButton.visible) {
            return;
        }
        int x = kindButton.getX();
        int y = kindButton.getY();
        int height = kindButton.getHeight();
        ItemStack stack = heldItemStack();
        if (stack == null || stack.isEmpty()) {
            return;
        }
        int iconX = x + 5;
        int iconY = y + Math.max(0, (height - 16) / 2);
        renderItemIcon(guiGraphics, stack, iconX, iconY);
    }

    private void renderItemIcon(GuiGraphicsExtractor guiGraphics, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty() || guiGraphics == null) {
            return;
        }
        guiGraphics.item(stack, x, y);
    }

    private Component targetLabel() {
        return Component.translatable(editorTarget == EditorTarget.ITEM ? "punchy.tuning.ui.editor.item" : "punchy.tuning.ui.editor.arm");
    }

    /**
     * Registry id of the item in the selected hand, or null when there is no player or the hand is
     * empty. A null here is what switches specific scope to the empty-hand or no-profile cases.
     */
    private Identifier heldItemId() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return null;
        }
        ItemStack stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private void refreshProfiles(boolean clampSelection) {
        // The list scroll is clamped first, because the number of profiles may have shrunk.
        profiles = TuningProfileManager.listProfiles();
        profileListScroll = Mth.clamp(profileListScroll, 0, Math.max(0, profiles.size() - visibleProfileRows()));
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameBox != null) {
                profileNameBox.setValue("");
            }
            updateProfileRowButtons();
            return;
        }
        // A new selection is picked when the index is out of range or clampSelection is set. It is
        // the active profile if that is listed, otherwise the old index clamped to the list, or
        // the first row when there was none.
        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            String active = TuningProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = profiles.indexOf(active);
                if (activeIndex >= 0) {
                    selectedProfile = activeIndex;
                }
            }
            if (selectedProfile < 0) {
                selectedProfile = 0;
            } else {
                selectedProfile = Mth.clamp(selectedProfile, 0, profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        // The selected name is copied into the box, so a Save without editing reuses that name.
        if (profileNameBox != null && selected != null && !selected.isBlank()) {
            profileNameBox.setValue(selected);
        }
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        // Null when nothing is selected or the index is out of range.
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    private void refreshHeaderButtons() {
        if (scopeButton != null) {
            scopeButton.setMessage(scopeLabel());
            // Re-applied because applyFocusVisibility turns every widget active; scope is
            // switchable only in the arm editor.
            scopeButton.active = isArmEditor();
        }
        if (handButton != null) {
            handButton.setMessage(handLabel());
        }
        if (targetButton != null) {
            targetButton.setMessage(targetLabel());
        }
        if (kindButton != null) {
            kindButton.setMessage(kindButtonLabel());
            kindButton.active = false;
        }
    }

    private Component kindButtonLabel() {
        String fullText = kindLabel().getString();
        int width = kindButton != null ? kindButton.getWidth() : 160;
        // The text is cut to the button width minus 34 pixels for the icon and padding, and never
        // below 40. A 197-pixel button leaves 163 pixels for the label.
        int availableWidth = Math.max(40, width - 34);
        String renderText = this.font.plainSubstrByWidth(fullText, availableWidth);
        // Leading spaces leave room for the item icon drawn over the button.
        return Component.literal("    " + renderText);
    }

    private String defaultProfileName() {
        Identifier id = heldItemId();
        // Built from the held item's path, the hand and the scope. Holding minecraft:iron_axe in
        // the main hand in specific scope gives iron_axe_main_specific; an arm-specific empty hand
        // uses empty_hand, and no item gives tuning.
        String base = isArmSpecificEmptyHandTarget() ? "empty_hand" : (id == null ? "tuning" : id.getPath());
        String hand = leftHand ? "off" : "main";
        String sc = scope.name().toLowerCase(Locale.ROOT);
        return base + "_" + hand + "_" + sc;
    }

    private void layoutWidgets() {
        // Widgets do not exist before init, so layout is skipped until then.
        if (scopeButton == null) {
            return;
        }

        int sidePadding = 24;
        int maxMenuWidth = 800;
        int gap = 6;
        int row = 20;
        int panelGap = 12;

        // At a width of 854: available 806, total 800, panel clamp(266, 220, 300) = 266, and left
        // column 800 - 266 - 12 = 522, which is enough for two columns. At 500 the left column
        // would be only 220, so the compact layout stacks both at the full 452.
        int availableWidth = Math.max(260, this.width - sidePadding * 2);
        int totalWidth = Math.min(maxMenuWidth, availableWidth);
        int targetPanelWidth = Mth.clamp(totalWidth / 3, 220, 300);
        int leftWidth = totalWidth - targetPanelWidth - panelGap;
        this.compactLayout = leftWidth < 280;
        if (this.compactLayout) {
            leftWidth = totalWidth;
            targetPanelWidth = totalWidth;
        }

        // The vertical start comes from the fixed content height, not from the widgets as placed.
        int top = computeContainerTop(this.compactLayout, row, gap);
        int leftX = (this.width - totalWidth) / 2;
        this.containerLeft = leftX;
        this.containerRight = leftX + totalWidth;
        int rightX = this.compactLayout ? leftX : (leftX + leftWidth + panelGap);
        int y = top;

        if (this.compactLayout) {
            int headerW = (leftWidth - gap * 3) / 4;
            place(scopeButton, leftX, y, headerW);
            place(handButton, leftX + headerW + gap, y, headerW);
            place(targetButton, leftX + (headerW + gap) * 2, y, headerW);
            place(kindButton, leftX + (headerW + gap) * 3, y, leftWidth - (headerW + gap) * 3);
        } else {
            // Header widths are clamped and the kind button takes what remains. With a 522-pixel
            // column: scope 120, hand 95, target 92 and kind 522 - 307 - 18 = 197.
            int scopeW = Math.min(120, Math.max(96, leftWidth / 4));
            int handW = Math.min(95, Math.max(80, leftWidth / 5));
            int targetW = Math.min(110, Math.max(92, leftWidth / 6));
            int kindW = leftWidth - scopeW - handW - targetW - gap * 3;
            place(scopeButton, leftX, y, scopeW);
            place(handButton, leftX + scopeW + gap, y, handW);
            place(targetButton, leftX + scopeW + gap + handW + gap, y, targetW);
            place(kindButton, leftX + scopeW + gap + handW + gap + targetW + gap, y, kindW);
        }
        y += row + gap;

        place(offX, leftX, y, leftWidth);
        y += row + 2;
        place(offY, leftX, y, leftWidth);
        y += row + 2;
        place(offZ, leftX, y, leftWidth);
        y += row + 2;
        // When arm global scope hides the rotations, their rows are skipped, so scale and the
        // pivots move up by three rows.
        if (!shouldHideArmGlobalRotationControls()) {
            place(rotX, leftX, y, leftWidth);
            y += row + 2;
            place(rotY, leftX, y, leftWidth);
            y += row + 2;
            place(rotZ, leftX, y, leftWidth);
            y += row + 2;
        }
        place(scale, leftX, y, leftWidth);
        y += row + 2;
        place(pivotX, leftX, y, leftWidth);
        y += row + 2;
        place(pivotY, leftX, y, leftWidth);
        y += row + 2;
        place(pivotZ, leftX, y, leftWidth);
        y += row + gap;

        // Four action buttons share the column, and the last one takes the remainder left by
        // integer division.
        int actionW = (leftWidth - gap * 3) / 4;
        int lastActionW = leftWidth - actionW * 3 - gap * 3;
        place(resetButton, leftX, y, actionW);
        place(resetCurrentButton, leftX + actionW + gap, y, actionW);
        place(mirrorButton, leftX + (actionW + gap) * 2, y, actionW);
        place(exportTuningHelperButton, leftX + (actionW + gap) * 3, y, lastActionW);
        y += row + gap;
        int leftBottom = y;

        // In compact mode the profile panel starts 12 pixels below the left column; otherwise it
        // starts at the same top, to the right.
        int profileY = this.compactLayout ? (leftBottom + 12) : top;
        int listRows = 6;
        int listRowHeight = 14;
        int listPadding = 4;
        // Six rows of 14 pixels plus 4 pixels of padding top and bottom make 92 pixels, which
        // visibleProfileRows turns back into 6 rows.
        int listHeight = listRows * listRowHeight + listPadding * 2;
        profileListX = rightX;
        profileListY = profileY - scrollOffset;
        profileListW = targetPanelWidth;
        profileListH = listHeight;
        layoutProfileRowButtons();

        profileY += listHeight + 6;
        place(profileNameBox, rightX, profileY, targetPanelWidth);
        profileY += row + 4;
        int profileActionW = (targetPanelWidth - gap) / 2;
        place(saveProfileButton, rightX, profileY, profileActionW);
        place(loadProfileButton, rightX + profileActionW + gap, profileY, targetPanelWidth - profileActionW - gap);
        profileY += row + 2;
        place(deleteProfileButton, rightX, profileY, targetPanelWidth);
        profileY += row + 14;
        place(openProfilesButton, rightX, profileY, targetPanelWidth);
        profileY += row + 2;
        place(doneButton, rightX, profileY, targetPanelWidth);
        profileY += row + gap;

        // maxScroll is how far the content, plus an 8-pixel margin, reaches past height - 8. When
        // scrolling is possible, every widget is placed again with the offset clamped just above,
        // because the first pass used the offset from before that clamp.
        int contentBottom = Math.max(leftBottom, profileY) + 8;
        maxScroll = Math.max(0, contentBottom - (this.height - 8));
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);
        if (maxScroll > 0) {
            reflowWithScroll(totalWidth, leftX, leftWidth, rightX, targetPanelWidth, top, gap, row);
        } else {
            profilesTitleX = rightX;
            profilesTitleY = profileTitleY(top, this.compactLayout, leftBottom);
        }
        updateMainScrollbarRects();
        updateProfileScrollbarRects();
        // Relabels the kind button now that its width is final.
        if (kindButton != null) {
            kindButton.setMessage(kindButtonLabel());
        }
    }

    /**
     * Content height from fixed row sizes, counting all ten sliders, used to centre the block.
     * Left column: 26 + 224 + 26 = 276; right column: 92 + 134 = 226. Side by side this needs 276,
     * so a 480-pixel screen starts at 102. Stacked it needs 514, so the top falls back to 12.
     */
    private int computeContainerTop(boolean compact, int row, int gap) {
        int headerHeight = row + gap;
        int sliderHeight = (row + 2) * 9 + row + gap;
        int actionHeight = row + gap;
        int leftColumnHeight = headerHeight + sliderHeight + actionHeight;

        int listRows = 6;
        int listRowHeight = 14;
        int listPadding = 4;
        int listHeight = listRows * listRowHeight + listPadding * 2;
        int rightColumnHeight = listHeight + 6;
        rightColumnHeight += row + 4;
        rightColumnHeight += row + 2;
        rightColumnHeight += row + 14;
        rightColumnHeight += row + 2;
        rightColumnHeight += row + gap;

        int contentHeight = compact ? (leftColumnHeight + 12 + rightColumnHeight) : Math.max(leftColumnHeight, rightColumnHeight);
        return Math.max(12, (this.height - contentHeight) / 2);
    }

    /**
     * Repeats the placement pass of layoutWidgets using the clamped scrollOffset. A change to
     * either layout has to be made in both, or widgets shift once scrolling starts. maxScroll is
     * not recomputed here.
     */
    private void reflowWithScroll(int totalWidth, int leftX, int leftWidth, int rightX, int panelWidth, int top, int gap, int row) {
        int y = top;
        if (this.compactLayout) {
            int headerW = (leftWidth - gap * 3) / 4;
            place(scopeButton, leftX, y, headerW);
            place(handButton, leftX + headerW + gap, y, headerW);
            place(targetButton, leftX + (headerW + gap) * 2, y, headerW);
            place(kindButton, leftX + (headerW + gap) * 3, y, leftWidth - (headerW + gap) * 3);
        } else {
            int scopeW = Math.min(120, Math.max(96, leftWidth / 4));
            int handW = Math.min(95, Math.max(80, leftWidth / 5));
            int targetW = Math.min(110, Math.max(92, leftWidth / 6));
            int kindW = leftWidth - scopeW - handW - targetW - gap * 3;
            place(scopeButton, leftX, y, scopeW);
            place(handButton, leftX + scopeW + gap, y, handW);
            place(targetButton, leftX + scopeW + gap + handW + gap, y, targetW);
            place(kindButton, leftX + scopeW + gap + handW + gap + targetW + gap, y, kindW);
        }
        y += row + gap;

        place(offX, leftX, y, leftWidth);
        y += row + 2;
        place(offY, leftX, y, leftWidth);
        y += row + 2;
        place(offZ, leftX, y, leftWidth);
        y += row + 2;
        if (!shouldHideArmGlobalRotationControls()) {
            place(rotX, leftX, y, leftWidth);
            y += row + 2;
            place(rotY, leftX, y, leftWidth);
            y += row + 2;
            place(rotZ, leftX, y, leftWidth);
            y += row + 2;
        }
        place(scale, leftX, y, leftWidth);
        y += row + 2;
        place(pivotX, leftX, y, leftWidth);
        y += row + 2;
        place(pivotY, leftX, y, leftWidth);
        y += row + 2;
        place(pivotZ, leftX, y, leftWidth);
        y += row + gap;

        int actionW = (leftWidth - gap * 3) / 4;
        int lastActionW = leftWidth - actionW * 3 - gap * 3;
        place(resetButton, leftX, y, actionW);
        place(resetCurrentButton, leftX + actionW + gap, y, actionW);
        place(mirrorButton, leftX + (actionW + gap) * 2, y, actionW);
        place(exportTuningHelperButton, leftX + (actionW + gap) * 3, y, lastActionW);
        y += row + gap;
        int leftBottom = y;

        int profileY = this.compactLayout ? (leftBottom + 12) : top;
        int listRows = 6;
        int listRowHeight = 14;
        int listPadding = 4;
        int listHeight = listRows * listRowHeight + listPadding * 2;
        profileListX = rightX;
        profileListY = profileY - scrollOffset;
        profileListW = panelWidth;
        profileListH = listHeight;
        layoutProfileRowButtons();
        profileY += listHeight + 6;
        place(profileNameBox, rightX, profileY, panelWidth);
        profileY += row + 4;
        int profileActionW = (panelWidth - gap) / 2;
        place(saveProfileButton, rightX, profileY, profileActionW);
        place(loadProfileButton, rightX + profileActionW + gap, profileY, panelWidth - profileActionW - gap);
        profileY += row + 2;
        place(deleteProfileButton, rightX, profileY, panelWidth);
        profileY += row + 14;
        place(openProfilesButton, rightX, profileY, panelWidth);
        profileY += row + 2;
        place(doneButton, rightX, profileY, panelWidth);

        profilesTitleX = rightX;
        profilesTitleY = profileTitleY(top, this.compactLayout, leftBottom);
        if (kindButton != null) {
            kindButton.setMessage(kindButtonLabel());
        }
    }

    /**
     * The Profiles heading sits 12 pixels above the panel top and scrolls with the widgets.
     */
    private int profileTitleY(int top, boolean compact, int leftBottom) {
        int profileTop = compact ? (leftBottom + 12) : top;
        return profileTop - 12 - scrollOffset;
    }

    /**
     * Draws only the list frame and, when the list is empty, the placeholder text. The profile
     * names are the labels of the row buttons.
     */
    private void renderProfileList(GuiGraphicsExtractor guiGraphics) {
        if (profileListW <= 0 || profileListH <= 0) {
            return;
        }
        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;
        guiGraphics.fill(x0, y0, x1, y1, 0x66101010);
        guiGraphics.horizontalLine(x0, x1 - 1, y0, 0x99FFFFFF);
        guiGraphics.horizontalLine(x0, x1 - 1, y1 - 1, 0x99FFFFFF);
        guiGraphics.verticalLine(x0, y0, y1 - 1, 0x99FFFFFF);
        guiGraphics.verticalLine(x1 - 1, y0, y1 - 1, 0x99FFFFFF);

        if (profiles.isEmpty()) {
            guiGraphics.text(this.font, Component.translatable("punchy.tuning.selection.none_item"), x0 + 6, y0 + 6, 0xFFA0A0A0);
        }
    }

    /**
     * Thumb size is the visible share of the content. For height 240 and maxScroll 100: track 204,
     * view 224, content 324, thumb round(204 × 224 / 324) = 141. At offset 50 the thumb moves
     * round(63 × 0.5) = 32 of its 63 free pixels.
     */
    private void renderMainScrollbar(GuiGraphicsExtractor guiGraphics) {
        if (maxScroll <= 0) {
            return;
        }
        int barW = 4;
        guiGraphics.fill(mainScrollX, mainScrollTop, mainScrollX + barW, mainScrollBottom, 0xAA000000);
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int viewH = Math.max(1, this.height - 16);
        int contentH = viewH + maxScroll;
        int thumbH = Math.max(10, Math.round(trackH * (viewH / (float) contentH)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (scrollOffset / (float) maxScroll));
        int thumbTop = mainScrollTop + thumbOffset;
        guiGraphics.fill(mainScrollX, thumbTop, mainScrollX + barW, Math.min(mainScrollBottom, thumbTop + thumbH), 0xFFFFFFFF);
    }

    /**
     * Same scheme counted in rows. With 10 profiles and 6 visible on an 88-pixel track, the thumb
     * is 53 pixels, and a list scroll of 2 out of 4 puts it 18 pixels down.
     */
    private void renderProfileScrollbar(GuiGraphicsExtractor guiGraphics) {
        int maxListScroll = maxProfileScroll();
        if (maxListScroll <= 0 || profileListH <= 0) {
            return;
        }
        int barW = 4;
        guiGraphics.fill(profileScrollX, profileScrollTop, profileScrollX + barW, profileScrollBottom, 0xAA000000);
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int visible = Math.max(1, visibleProfileRows());
        int total = Math.max(visible, profiles.size());
        int thumbH = Math.max(10, Math.round(trackH * (visible / (float) total)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxListScroll == 0 ? 0 : Math.round(thumbMax * (profileListScroll / (float) maxListScroll));
        int thumbTop = profileScrollTop + thumbOffset;
        guiGraphics.fill(profileScrollX, thumbTop, profileScrollX + barW, Math.min(profileScrollBottom, thumbTop + thumbH), 0xFFFFFFFF);
    }

    /**
     * Rows that fit after the 8 pixels of padding, at least 1. Before the first layout
     * profileListH is 0, and 1 is returned.
     */
    private int visibleProfileRows() {
        if (profileListH <= 0) {
            return 1;
        }
        int rows = (profileListH - 8) / 14;
        return Math.max(1, rows);
    }

    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return mouseX >= profileListX && mouseX < profileListX + profileListW
                && mouseY >= profileListY && mouseY < profileListY + profileListH;
    }

    private boolean isMouseOverMainScrollbar(double mouseX, double mouseY) {
        return mouseX >= mainScrollX && mouseX < mainScrollX + 4
                && mouseY >= mainScrollTop && mouseY < mainScrollBottom;
    }

    private boolean isMouseOverProfileScrollbar(double mouseX, double mouseY) {
        return mouseX >= profileScrollX && mouseX < profileScrollX + 4
                && mouseY >= profileScrollTop && mouseY < profileScrollBottom;
    }

    /**
     * The row is the distance below the top padding divided by the row height. With the list at y
     * 100, a click at y 133 is 29 pixels in, which is row 2 and index profileListScroll + 2.
     * Integer division truncates toward zero, so a click in the top padding still counts as row 0.
     */
    private boolean trySelectProfileFromList(double mouseX, double mouseY) {
        if (!isMouseOverProfileList(mouseX, mouseY) || profiles.isEmpty()) {
            return false;
        }
        int relativeY = (int) mouseY - (profileListY + 4);
        int row = relativeY / 14;
        if (row < 0) {
            return false;
        }
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return false;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null) {
            profileNameBox.setValue(selectedName);
        }
        updateProfileRowButtons();
        return true;
    }

    /**
     * Scrolls only as far as needed. With 6 visible rows, scroll 0 and selection 8, the scroll
     * becomes 3, so rows 3 to 8 show.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int visible = visibleProfileRows();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = selectedProfile - visible + 1;
        }
        int maxListScroll = Math.max(0, profiles.size() - visible);
        profileListScroll = Mth.clamp(profileListScroll, 0, maxListScroll);
    }

    private void updateMainScrollbarRects() {
        // The main scrollbar sits 6 pixels right of the content block, pulled back to width - 8 if
        // it would be off screen. Its track runs from 18 to height - 18 and is at least 12 pixels
        // tall.
        this.mainScrollX = Math.max(6, this.containerRight + 6);
        if (this.mainScrollX > this.width - 8) {
            this.mainScrollX = this.width - 8;
        }
        this.mainScrollTop = 18;
        this.mainScrollBottom = Math.max(this.mainScrollTop + 12, this.height - 18);
    }

    private void updateProfileScrollbarRects() {
        // The profile scrollbar lies 6 pixels inside the list's right edge, with 2 pixels free at
        // the top and bottom.
        this.profileScrollX = Math.max(this.profileListX + 2, this.profileListX + this.profileListW - 6);
        this.profileScrollTop = this.profileListY + 2;
        this.profileScrollBottom = this.profileListY + Math.max(6, this.profileListH - 2);
    }

    /**
     * The click maps linearly onto the track: halfway down a 204-pixel track with maxScroll 100
     * gives offset 50.
     */
    private void updateMainScrollFromMouse(double mouseY) {
        int trackH = Math.max(1, this.mainScrollBottom - this.mainScrollTop);
        int knobCenter = Mth.clamp((int) Math.round(mouseY) - this.mainScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * this.maxScroll);
        this.scrollOffset = Mth.clamp(newOffset, 0, this.maxScroll);
        layoutWidgets();
    }

    private void updateProfileScrollFromMouse(double mouseY) {
        int maxListScroll = maxProfileScroll();
        int trackH = Math.max(1, this.profileScrollBottom - this.profileScrollTop);
        int knobCenter = Mth.clamp((int) Math.round(mouseY) - this.profileScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxListScroll);
        this.profileListScroll = Mth.clamp(newOffset, 0, maxListScroll);
        updateProfileRowButtons();
    }

    private int maxProfileScroll() {
        return Math.max(0, profiles.size() - visibleProfileRows());
    }

    /**
     * Rows start under the 4-pixel top padding and follow the scrolled list position. They end at
     * listX + listW - 8, short of the scrollbar at listX + listW - 6.
     */
    private void layoutProfileRowButtons() {
        int rowHeight = 14;
        int startY = profileListY + 4;
        int rowWidth = Math.max(10, profileListW - 10);
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            rowButton.setX(profileListX + 2);
            rowButton.setY(startY + i * rowHeight);
            rowButton.setWidth(rowWidth);
            rowButton.setHeight(rowHeight);
        }
        updateProfileRowButtons();
    }

    private void updateProfileRowButtons() {
        int visible = visibleProfileRows();
        // Row buttons past the last profile, or past the rows that fit, are hidden, disabled and
        // emptied. The selected profile's row gets a "> " prefix.
        int startIndex = Mth.clamp(profileListScroll, 0, Math.max(0, profiles.size() - visible));
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            int index = startIndex + i;
            if (index >= profiles.size() || i >= visible) {
                rowButton.visible = false;
                rowButton.active = false;
                rowButton.setMessage(Component.empty());
                continue;
            }
            String name = profiles.get(index);
            boolean selected = index == selectedProfile;
            rowButton.visible = true;
            rowButton.active = true;
            rowButton.setMessage(Component.literal((selected ? "> " : "") + name));
        }
    }

    /**
     * Handler for the row buttons. The row is a visible position, so the current list scroll is
     * added to find the profile.
     */
    private void selectProfileAtVisibleRow(int row) {
        int visible = visibleProfileRows();
        if (row < 0 || row >= visible) {
            return;
        }
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameBox != null) {
            profileNameBox.setValue(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    private boolean openProfilesFolder() {
        // Tries the platform's openPath first and, if that throws, the AWT Desktop API. Returns
        // false only when Desktop is unsupported or the second attempt also throws.
        try {
            Path dir = TuningProfileManager.profilesDirectoryPath();
            Util.getPlatform().openPath(dir);
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = TuningProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) {
                    return false;
                }
                Desktop.getDesktop().open(dir.toFile());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Every placement subtracts scrollOffset, so callers pass unscrolled positions.
     */
    private void place(AbstractWidget widget, int x, int baseY, int width) {
        widget.setX(x);
        widget.setY(baseY - scrollOffset);
        widget.setWidth(width);
    }

    /**
     * Runs every frame. While a slider is being dragged, only that slider is shown and active, so
     * the item preview stays visible behind it. Otherwise every widget is re-enabled, and then the
     * slider availability, arm-mode hiding, scope button and empty profile rows are applied again,
     * because the blanket re-enable resets them.
     */
    private void applyFocusVisibility() {
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        boolean hidePivotInCurrentMode = isArmEditor();
        if (activeSlider == null) {
            for (AbstractWidget widget : uiWidgets) {
                widget.visible = true;
                widget.active = true;
            }
            ToolTuning.Profile profile = getCurrentProfile();
            ArmToolTuning.Profile armProfile = getCurrentArmProfile();
            // Usability comes from a fresh profile lookup every frame, so picking up or dropping
            // an item enables or disables the sliders without another reload.
            boolean has = isArmEditor() ? armProfile != null : profile != null;
            for (FloatSlider slider : sliders) {
                slider.active = has;
                if (hidePivotInCurrentMode && slider.isPivotSlider()) {
                    slider.visible = false;
                    slider.active = false;
                    continue;
                }
                if (hideArmGlobalRotation && slider.isRotationSlider()) {
                    slider.visible = false;
                    slider.active = false;
                    continue;
                }
                slider.visible = true;
            }
            // The kind button only displays information. Turning every widget active above would
            // otherwise make it look clickable; the scope button and the empty profile rows get
            // back the state they had before the blanket re-enable.
            if (kindButton != null) {
                kindButton.active = false;
            }
            if (scopeButton != null) {
                scopeButton.active = isArmEditor();
            }
            updateProfileRowButtons();
            return;
        }
        for (AbstractWidget widget : uiWidgets) {
            // During a drag everything except the dragged slider is hidden and inactive, including
            // the header and profile widgets.
            boolean keep = widget == activeSlider;
            widget.visible = keep;
            widget.active = keep;
        }
    }

    /**
     * Registers the widget with the screen and also records it in uiWidgets. A widget added any
     * other way would be skipped by applyFocusVisibility.
     */
    private <T extends AbstractWidget> T addUiWidget(T widget) {
        T added = this.addRenderableWidget(widget);
        uiWidgets.add(added);
        return added;
    }

    private void normalizeScopeForTarget() {
        if (!isArmEditor()) {
            scope = Scope.SPECIFIC;
        }
    }

    private boolean isArmEditor() {
        return editorTarget == EditorTarget.ARM;
    }

    private boolean isArmSpecificEmptyHandTarget() {
        // True when the arm editor in specific scope has no held item, which routes edits and
        // mirrors to the EMPTY_HAND kind.
        return isArmEditor() && scope == Scope.SPECIFIC && heldItemId() == null;
    }

    private boolean shouldHideArmGlobalRotationControls() {
        // In arm global scope the rotation sliders are hidden and left out of the layout.
        return isArmEditor() && scope == Scope.GLOBAL;
    }

    /**
     * Arm kind for the selected hand's stack, or for an empty stack when there is no player. AXE
     * is passed to resolveArmKind as its second argument.
     */
    private PlayerArmModelLayer.ToolKind currentArmKind() {
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = ItemStack.EMPTY;
        if (mc != null && mc.player != null) {
            stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        }
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    /**
     * Arm profile for the current scope and hand. In SPECIFIC scope an empty hand gives the
     * EMPTY_HAND kind profile rather than null.
     */
    private ArmToolTuning.Profile getCurrentArmProfile() {
        PlayerArmModelLayer.ToolKind armKind = currentArmKind();
        return switch (scope) {
            case GLOBAL -> ArmToolTuning.getGlobal(leftHand);
            case SPECIFIC -> {
                Identifier id = heldItemId();
                yield id == null ? ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, leftHand)
                        : ArmToolTuning.getSpecificProfile(id, armKind, leftHand);
            }
        };
    }

    /**
     * Base that arm sliders are measured from. Global scope uses the configured default global arm
     * base; otherwise it is a fresh profile built from 1.0F and zeros, including when the item
     * editor is active.
     */
    private ArmToolTuning.Profile armEditorBaseProfile() {
        if (!isArmEditor()) {
            return new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }
        return switch (scope) {
            case GLOBAL -> PunchyTuningConfig.getDefaultGlobalArmBase(leftHand);
            case SPECIFIC -> new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        };
    }

    private void applyArmGlobalToAllSpecifics(boolean left, ArmToolTuning.Profile newGlobal) {
        if (newGlobal == null) {
            return;
        }
        Map<Identifier, ArmToolTuning.SpecificSnapshot> specifics = ArmToolTuning.snapshotSpecifics();
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> entry : specifics.entrySet()) {
            Identifier id = entry.getKey();
            ArmToolTuning.SpecificSnapshot snap = entry.getValue();
            if (id == null || snap == null) {
                continue;
            }
            ArmToolTuning.Profile right = snap.right();
            ArmToolTuning.Profile leftProfile = snap.left();
            ArmToolTuning.Profile target = left ? leftProfile : right;
            if (target != null) {
                target.offX = newGlobal.offX;
                target.offY = newGlobal.offY;
                target.offZ = newGlobal.offZ;
                target.rotX = newGlobal.rotX;
                target.rotY = newGlobal.rotY;
                target.rotZ = newGlobal.rotZ;
                target.scale = newGlobal.scale;
            }
            ArmToolTuning.applySpecific(id, snap.kind(), right, leftProfile);
        }
    }

    /**
     * Slider that stores a value between min and max as a 0-to-1 position in the inherited value
     * field and shows its key in the label. The key also marks which sliders are pivot or rotation
     * sliders.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        private final String key;
        private final float min;
        private final float max;
        private final Consumer<Float> onChanged;

        private FloatSlider(int x, int y, int width, int height, String key, float min, float max, Consumer<Float> onChanged) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            // Starting at 0 puts an offset slider at position 0.5. Because 0 is below scale's
            // minimum, the scale slider starts at 0.10.
            setFloat(0.0F);
        }

        private float getFloat() {
            // Maps the 0-to-1 position back into the range: position 0.75 on the rotation range
            // gives -180 + 0.75 × 360 = 90.
            return Mth.lerp((float) this.value, this.min, this.max);
        }

        private void setFloat(float value) {
            // Clamps into the range and normalises, updating only the label. It does not call
            // applyValue, so a value set from code never reaches onChanged. Scale 1.0 becomes (1.0
            // - 0.10) / 2.9 ≈ 0.310.
            float clamped = Mth.clamp(value, this.min, this.max);
            this.value = (clamped - this.min) / (this.max - this.min);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, with
            // three decimals, as in rotX: 90.000.
            String formatted = String.format(Locale.ROOT, "%.3f", getFloat());
            setMessage(Component.literal(key + ": " + formatted));
        }

        @Override
        protected void applyValue() {
            // Passes the value mapped back into its range, not the 0-to-1 position. With no
            // callback, moving the slider changes only its label.
            if (onChanged != null) {
                onChanged.accept(getFloat());
            }
        }

        private boolean isPivotSlider() {
            return "pivotX".equals(key) || "pivotY".equals(key) || "pivotZ".equals(key);
        }

        private boolean isRotationSlider() {
            return "rotX".equals(key) || "rotY".equals(key) || "rotZ".equals(key);
        }
    }
}
