/*
 * Builds a screen that lists animation slots from PunchyAnimationManager and lets the user cycle
 * which pack option supplies each slot. Slots with expandable entry types can open child rows that
 * pick an option per type. A side or bottom panel saves, loads and deletes named mix profiles
 * through MixProfileManager and can open the profiles folder. init works out the layout and
 * creates the fixed widgets, and rebuildRows recreates every row widget from the manager's current
 * state. Row widgets keep an unscrolled base Y and are moved by scrollOffset in
 * updateRowVisibility. The profile list is a fixed pool of buttons that are relabeled from
 * profileListScroll.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import punchy.client.animation.PunchyAnimationManager;

public final class MixThePacksScreen extends Screen {
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 4;
    /**
     * Distance between the tops of consecutive rows (24 px); row i sits at listTop + i * 24 before
     * scrolling.
     */
    private static final int ROW_STEP = ROW_HEIGHT + ROW_SPACING;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_GAP = 6;
    /**
     * Space (10 px) kept free at the right of the list so the 4 px scrollbar strip never overlaps
     * the selector buttons.
     */
    private static final int SCROLLBAR_RESERVE = SCROLLBAR_WIDTH + SCROLLBAR_GAP;
    private static final int EXPANDED_CHILD_INSET = 10;
    /**
     * Upper bound on the pool of profile row buttons; the real count, profileVisibleRows, can be
     * lower when the panel is short.
     */
    private static final int MAX_PROFILE_ROWS = 6;
    private static final int PROFILE_ROW_HEIGHT = 14;

    private final Screen parent;
    /**
     * Slot ids whose child type rows are shown. init does not clear it, so open groups stay open
     * when the screen is resized.
     */
    private final Set<String> expandedSlots = new HashSet<>();
    /**
     * rows, rowBaseY and rowWidgets are filled together in row order, so index i in rows matches
     * index i in rowBaseY.
     */
    private final List<RowEntry> rows = new ArrayList<>();
    /**
     * Unscrolled Y for each row; the drawn Y is this value minus scrollOffset.
     */
    private final List<Integer> rowBaseY = new ArrayList<>();
    /**
     * Holds both buttons of every row so rebuildRows can remove them from the screen before it
     * creates new ones.
     */
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();
    /**
     * One button per visible profile slot; the button at position i shows
     * profiles[profileListScroll + i].
     */
    private final List<Button> profileRowButtons = new ArrayList<>();

    private List<String> profiles = List.of();
    private Button doneButton;
    private Button resetOrderButton;
    private EditBox profileNameBox;
    private Button saveProfileButton;
    private Button loadProfileButton;
    private Button deleteProfileButton;
    private Button openProfilesButton;
    /**
     * Index into profiles, or -1 when nothing is selected or the list is empty.
     */
    private int selectedProfile = -1;
    /**
     * Index of the profile shown in the top row button; it is kept in the range 0..max(0,
     * profiles.size() - profileVisibleRows).
     */
    private int profileListScroll = 0;
    private String statusMessage = "";

    /**
     * Pixel offset of the row list, clamped to 0..maxScroll.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;

    private int listLeft = 0;
    private int listRight = 0;
    private int listTop = 0;
    private int listBottom = 0;
    private int containerLeft = 0;
    private int containerTop = 0;
    private int containerRight = 0;
    private int containerBottom = 0;
    private int selectorWidth = 0;
    private int rowWidth = 0;
    private int profilePanelX = 0;
    private int profilePanelW = 0;
    private int profilePanelTop = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    private int profileVisibleRows = MAX_PROFILE_ROWS;
    /**
     * Pixels the profile panel is shifted up. The shift is applied by moving the widgets
     * themselves, not by offsetting them at draw time.
     */
    private int profilePanelScroll = 0;
    private int profilePanelMaxScroll = 0;
    /**
     * True when the profile panel is stacked under the row list instead of beside it.
     */
    private boolean compactLayout = false;

    public MixThePacksScreen(Screen parent) {
        super(Component.translatable("punchy.mixpacks.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on every resize. clearWidgets removes all widgets, so the bookkeeping
        // lists must be emptied as well to stay in step.
        clearWidgets();
        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();
        this.profileRowButtons.clear();
        this.scrollOffset = 0;

        int sidePadding = 24;
        // Enforces at least 420 x 300 even on a smaller window, so the container can be larger
        // than the screen. At width 854 this gives 806, and the container is capped at 760.
        int safeWidth = Math.max(420, this.width - sidePadding * 2);
        int safeHeight = Math.max(300, this.height - 20);
        int containerWidth = Math.min(760, safeWidth);
        int containerHeight = Math.min(520, safeHeight);

        this.containerLeft = (this.width - containerWidth) / 2;
        this.containerTop = (this.height - containerHeight) / 2;
        this.containerRight = this.containerLeft + containerWidth;
        this.containerBottom = this.containerTop + containerHeight;

        // A third of the container width, clamped to 220..300. For a 760 wide container this is
        // 253.
        this.profilePanelW = Mth.clamp(containerWidth / 3, 220, 300);
        int contentTop = this.containerTop + 36;
        int contentBottom = this.containerBottom - 48;
        int estimatedProfileHeight = 210;

        this.listLeft = this.containerLeft + 14;
        // Width left for the row list beside the panel. For 760 it is 760 - 253 - 12 = 495.
        int leftAreaWidth = containerWidth - this.profilePanelW - 12;
        // Falls back to the stacked layout when the list would be under 300 wide or the content
        // height is below the 210 px panel estimate. A 420 wide container gives 420 - 220 - 12 =
        // 188, so it is compact.
        this.compactLayout = leftAreaWidth < 300 || (contentBottom - contentTop) < estimatedProfileHeight;

        if (this.compactLayout) {
            this.profilePanelX = this.containerLeft + 14;
            this.profilePanelW = containerWidth - 28;
            this.listRight = this.containerRight - 14;
            this.listTop = contentTop;
            // Stacked: the panel is pinned about 210 px above the content bottom but is never
            // placed less than 120 px below the content top, which leaves room for the list above
            // it.
            this.profilePanelTop = Math.max(contentTop + 120, contentBottom - estimatedProfileHeight);
            this.listBottom = this.profilePanelTop - 8;
            if (this.listBottom < this.listTop + 80) {
                this.listBottom = this.listTop + 80;
                this.profilePanelTop = this.listBottom + 8;
            }
        } else {
            // Side by side: the panel is right-aligned in the container and the list ends 12 px to
            // its left.
            this.profilePanelX = this.containerRight - 14 - this.profilePanelW;
            this.profilePanelTop = contentTop;
            this.listRight = this.profilePanelX - 12;
            this.listTop = contentTop;
            this.listBottom = contentBottom;
        }

        // The result always lies in 96..150. With a list width of 467, 467 / 3 = 155, which is
        // capped to 150.
        this.selectorWidth = Math.max(92, Math.min(150, Math.max(96, (this.listRight - this.listLeft) / 3)));
        // Width of the name column: the list width minus the selector, the gap and the scrollbar
        // reserve. For example 467 - 150 - 6 - 10 = 301, with a floor of 100.
        this.rowWidth = Math.max(100, (this.listRight - this.listLeft) - this.selectorWidth - SCROLLBAR_GAP - SCROLLBAR_RESERVE);

        this.resetOrderButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.mixpacks.reset_resourcepack_order"),
            button -> {
                // Resets the manager's selections, then rebuilds the rows so their labels are read
                // again from the new state.
                PunchyAnimationManager.resetMixPacksToResourcePackOrder();
                rebuildRows();
                statusMessage = "";
            }
        ).pos(this.containerLeft + 14, this.containerBottom - 30).size(190, 20).build());

        this.doneButton = addRenderableWidget(Button.builder(
            Component.translatable("gui.done"),
            button -> onClose()
        ).pos(this.containerRight - 88, this.containerBottom - 30).size(70, 20).build());

        // Order matters here. recalcProfilePanelScroll reads openProfilesButton, which
        // initProfilesPanel creates. refreshProfiles labels the profile row buttons created here.
        initProfilesPanel();
        recalcProfilePanelScroll();
        refreshProfiles(true);
        rebuildRows();
    }

    private void initProfilesPanel() {
        this.profilesTitleX = this.profilePanelX;
        this.profilesTitleY = this.profilePanelTop - 14;
        this.profileListX = this.profilePanelX;
        this.profileListY = this.profilePanelTop;
        this.profileListW = this.profilePanelW;
        int profileBottomLimit = this.containerBottom - 48;
        // Reserves 108 px under the list for the name box and four buttons. With a 520 high
        // container: (436 - 108) / 14 = 23 rows, clamped to 6. The lower clamp of 2 can push
        // content past the limit, and panel scrolling then covers the overflow.
        int maxRowsFit = ((profileBottomLimit - this.profilePanelTop) - 108) / PROFILE_ROW_HEIGHT;
        this.profileVisibleRows = Mth.clamp(maxRowsFit, 2, MAX_PROFILE_ROWS);
        this.profileListH = this.profileVisibleRows * PROFILE_ROW_HEIGHT;

        this.profileNameBox = addRenderableWidget(new EditBox(
            this.font,
            this.profilePanelX,
            this.profileListY + this.profileListH + 6,
            this.profilePanelW,
            20,
            Component.translatable("punchy.tuning.ui.profile_name")
        ));
        this.profileNameBox.setMaxLength(64);

        // Save and load share one line with a 4 px gap. Load takes the remainder, so an odd panel
        // width is still filled exactly.
        int halfW = (this.profilePanelW - 4) / 2;
        this.saveProfileButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.save_profile"),
            button -> {
                String name = this.profileNameBox.getValue();
                // A blank name falls back to a default, which is also written back into the box so
                // the user sees what was saved.
                if (name == null || name.isBlank()) {
                    name = "mix_profile";
                    this.profileNameBox.setValue(name);
                }
                boolean ok = MixProfileManager.saveCurrentAs(name);
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_saved", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_save_failed").getString();
                // Passing true re-selects the manager's active profile when it is in the new list.
                // The rows are rebuilt so their labels reflect the manager afterwards.
                refreshProfiles(true);
                rebuildRows();
            }
        ).pos(this.profilePanelX, this.profileNameBox.getY() + 24).size(halfW, 20).build());

        this.loadProfileButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.load_profile"),
            button -> {
                String name = selectedProfileName();
                // With no selection, the short circuit skips the load and reports failure.
                boolean ok = name != null && MixProfileManager.loadProfile(name);
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_loaded", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_load_failed").getString();
                // Passing false keeps the current selection index unless it is now out of range.
                refreshProfiles(false);
                rebuildRows();
            }
        ).pos(this.profilePanelX + halfW + 4, this.profileNameBox.getY() + 24).size(this.profilePanelW - halfW - 4, 20).build());

        this.deleteProfileButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.delete_profile"),
            button -> {
                String name = selectedProfileName();
                boolean ok = name != null && MixProfileManager.deleteProfile(name);
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_deleted", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
                // Passing true re-derives the selection, because removing an entry shifts the
                // indices of the ones after it.
                refreshProfiles(true);
            }
        ).pos(this.profilePanelX, this.profileNameBox.getY() + 46).size(this.profilePanelW, 20).build());

        this.openProfilesButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.open_profiles_folder"),
            button -> {
                boolean ok = openProfilesFolder();
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profiles_folder_opened").getString()
                    : Component.translatable("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
            }
        ).pos(this.profilePanelX, this.profileNameBox.getY() + 68).size(this.profilePanelW, 20).build());

        // Each button captures its visible row position, not a profile index. The profile is
        // resolved through profileListScroll at click time, so scrolling needs no new lambdas.
        for (int i = 0; i < this.profileVisibleRows; i++) {
            final int row = i;
            Button rowButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> selectProfileAtVisibleRow(row)
            ).pos(this.profileListX, this.profileListY + i * PROFILE_ROW_HEIGHT).size(this.profileListW, PROFILE_ROW_HEIGHT).build());
            this.profileRowButtons.add(rowButton);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: backdrop, container frame, profile list box, group boxes, then super draws
        // the widgets above them, and the text and scrollbar come last.
        graphics.fill(0, 0, this.width, this.height, 0xA0000000);

        graphics.fill(this.containerLeft, this.containerTop, this.containerRight, this.containerBottom, 0xFF11161A);
        graphics.fill(this.containerLeft, this.containerTop, this.containerRight, this.containerTop + 1, 0xFF2A3238);
        graphics.fill(this.containerLeft, this.containerBottom - 1, this.containerRight, this.containerBottom, 0xFF2A3238);
        graphics.fill(this.containerLeft, this.containerTop, this.containerLeft + 1, this.containerBottom, 0xFF2A3238);
        graphics.fill(this.containerRight - 1, this.containerTop, this.containerRight, this.containerBottom, 0xFF2A3238);

        graphics.fill(this.profileListX, this.profileListY, this.profileListX + this.profileListW, this.profileListY + this.profileListH, 0x550E1318);
        int profileBorder = 0xFF3A454D;
        graphics.fill(this.profileListX, this.profileListY, this.profileListX + this.profileListW, this.profileListY + 1, profileBorder);
        graphics.fill(this.profileListX, this.profileListY + this.profileListH - 1, this.profileListX + this.profileListW, this.profileListY + this.profileListH, profileBorder);
        graphics.fill(this.profileListX, this.profileListY, this.profileListX + 1, this.profileListY + this.profileListH, profileBorder);
        graphics.fill(this.profileListX + this.profileListW - 1, this.profileListY, this.profileListX + this.profileListW, this.profileListY + this.profileListH, profileBorder);

        // Drawn before super so the group frames sit behind the row buttons.
        drawExpandedTypeGroups(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.text(this.font, this.title, this.containerLeft + 14, this.containerTop + 10, 0xFFFFFFFF);
        // The count passed in is rows.size(), which includes expanded child rows.
        graphics.text(this.font, Component.translatable("punchy.mixpacks.subtitle", this.rows.size()), this.containerLeft + 14, this.containerTop + 22, 0xFFA8B4BE);
        graphics.text(this.font, Component.translatable("punchy.tuning.ui.profiles"), this.profilesTitleX, this.profilesTitleY, 0xFFFFFFFF);
        // Drawn at a fixed Y, so the status line does not move with the profile panel scroll.
        graphics.text(this.font, this.statusMessage == null ? "" : this.statusMessage, this.profilesTitleX, this.containerBottom - 42, 0xFFA8FFB0);
        drawScrollbar(graphics);
    }

    /**
     * Finds each run of consecutive child rows that share a slotId and frames it with one box
     * spanning the name and selector columns. For rows [A, A/x, A/y, B], the run covers indices
     * 1..2, and the box goes from rowBaseY[1] - scroll - 3 to rowBaseY[2] - scroll + 20 + 3,
     * clipped to listTop..listBottom.
     */
    private void drawExpandedTypeGroups(GuiGraphicsExtractor graphics) {
        if (this.rows.isEmpty()) {
            return;
        }

        int contentLeft = this.listLeft;
        int contentRight = this.listLeft + this.rowWidth + SCROLLBAR_GAP + this.selectorWidth;

        int i = 0;
        while (i < this.rows.size()) {
            RowEntry row = this.rows.get(i);
            if (!row.child()) {
                i++;
                continue;
            }

            String slotId = row.slotId();
            int start = i;
            int end = i;
            while (end + 1 < this.rows.size()) {
                RowEntry next = this.rows.get(end + 1);
                if (!next.child() || !slotId.equals(next.slotId())) {
                    break;
                }
                end++;
            }

            int startY = this.rowBaseY.get(start) - this.scrollOffset;
            int endY = this.rowBaseY.get(end) - this.scrollOffset + ROW_HEIGHT;
            int padX = 0;
            int padTop = 3;
            int padBottom = 3;
            int boxLeft = contentLeft - padX;
            int boxRight = contentRight + padX;
            int boxTop = Math.max(this.listTop, startY - padTop);
            int boxBottom = Math.min(this.listBottom, endY + padBottom);
            // After clipping, a run scrolled fully out of the list has no height and is skipped.
            if (boxBottom > boxTop) {
                int fillColor = 0x33131B22;
                int borderColor = 0xAA3A4A56;
                graphics.fill(boxLeft, boxTop, boxRight, boxBottom, fillColor);
                graphics.fill(boxLeft, boxTop, boxRight, boxTop + 1, borderColor);
                graphics.fill(boxLeft, boxBottom - 1, boxRight, boxBottom, borderColor);
                graphics.fill(boxLeft, boxTop, boxLeft + 1, boxBottom, borderColor);
                graphics.fill(boxRight - 1, boxTop, boxRight, boxBottom, borderColor);
            }

            // Resumes scanning after the run, so each group is framed only once.
            i = end + 1;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click on the scrollbar strip jumps the list and is consumed. The strip lies right
        // of the selectors, so no row button loses the click.
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT && isMouseOverList(event.x(), event.y()) && isMouseOverScrollBar(event.x(), event.y())) {
            updateScrollFromMouse(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Horizontal-only wheel input is passed straight to the default handling.
        if (verticalAmount == 0.0D) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Checked before the panel test because the list lies inside the panel. It moves one entry
        // per event whatever the wheel magnitude, since only the sign is used.
        if (isMouseOverProfileList(mouseX, mouseY)) {
            int maxListScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
            this.profileListScroll = Mth.clamp(this.profileListScroll - (int)Math.signum(verticalAmount), 0, maxListScroll);
            updateProfileRowButtons();
            return true;
        }
        if (isMouseOverProfilePanel(mouseX, mouseY) && this.profilePanelMaxScroll > 0) {
            // The panel scrolls 16 px per wheel unit, and only when its content overflows.
            int delta = (int)Math.round(verticalAmount * 16.0D);
            setProfilePanelScroll(Mth.clamp(this.profilePanelScroll - delta, 0, this.profilePanelMaxScroll));
            return true;
        }
        if (isMouseOverList(mouseX, mouseY) && this.maxScroll > 0) {
            // The row list scrolls one row step (24 px) per wheel unit.
            int delta = (int)Math.round(verticalAmount * ROW_STEP);
            this.scrollOffset = Mth.clamp(this.scrollOffset - delta, 0, this.maxScroll);
            updateRowVisibility();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * Total height is n * 24 - 4 because the last row has no trailing spacing. With 20 rows that
     * is 476, and a 300 px viewport gives maxScroll 176. Clamping keeps the offset valid when rows
     * shrink.
     */
    private void recalcScroll() {
        int totalHeight = this.rows.isEmpty() ? 0 : (this.rows.size() * ROW_STEP - ROW_SPACING);
        int viewport = Math.max(0, this.listBottom - this.listTop);
        this.maxScroll = Math.max(0, totalHeight - viewport);
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0, this.maxScroll);
    }

    private void rebuildRows() {
        // rows and rowWidgets grow together, so when rows is empty there are no row widgets to
        // remove.
        if (!this.rows.isEmpty()) {
            for (AbstractWidget widget : this.rowWidgets) {
                removeWidget(widget);
            }
        }
        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();

        // The manager's slot order sets the row order, and child rows are added directly after
        // their parent. drawExpandedTypeGroups relies on that adjacency.
        List<String> slotIds = PunchyAnimationManager.getMixPackAnimationNames();
        for (String slotId : slotIds) {
            addMainRow(slotId);
            if (expandedSlots.contains(slotId)) {
                addTypeRows(slotId);
            }
        }
        // scrollOffset is kept and only clamped, so the view stays put after a selection change.
        recalcScroll();
        updateRowVisibility();
    }

    private void addMainRow(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        List<String> expandableTypes = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        String selectedId = PunchyAnimationManager.getSelectedMixPackOption(slotId);
        int index = selectedIndex(options, selectedId);

        // Y comes from the current row count, so rows must be appended strictly in display order.
        int y = this.listTop + rows.size() * ROW_STEP;
        String friendlyName = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        boolean hasChildren = !expandableTypes.isEmpty();
        boolean expanded = hasChildren && expandedSlots.contains(slotId);
        // The prefix marks the state: "v " when expanded, "> " when collapsed, and two spaces when
        // the slot has no types to expand.
        String prefix = hasChildren ? (expanded ? "v " : "> ") : "  ";

        Button nameButton = addRenderableWidget(Button.builder(
            Component.literal(prefix + friendlyName),
            button -> {
                if (!hasChildren) {
                    return;
                }
                if (expandedSlots.contains(slotId)) {
                    expandedSlots.remove(slotId);
                } else {
                    expandedSlots.add(slotId);
                }
                // Toggling rebuilds every row, because the child rows change the positions of all
                // rows below.
                rebuildRows();
            }
        ).pos(this.listLeft, y).size(this.rowWidth, ROW_HEIGHT).build());

        // Cycles to the next option and wraps around. It reads the current selection at click time
        // instead of using the captured index. If that id is not among the options, selectedIndex
        // returns 0, so the click selects index 1.
        Button selectorButton = addRenderableWidget(Button.builder(
            Component.literal(optionLabel(options, index)),
            button -> {
                String current = PunchyAnimationManager.getSelectedMixPackOption(slotId);
                int currentIndex = selectedIndex(options, current);
                int nextIndex = options.isEmpty() ? -1 : (currentIndex + 1) % options.size();
                if (nextIndex >= 0) {
                    PunchyAnimationManager.PackOption next = options.get(nextIndex);
                    PunchyAnimationManager.selectMixPackOption(slotId, next.optionId());
                    rebuildRows();
                }
            }
        ).pos(this.listLeft + this.rowWidth + SCROLLBAR_GAP, y).size(this.selectorWidth, ROW_HEIGHT).build());

        this.rows.add(new RowEntry(slotId, null, false, nameButton, selectorButton));
        this.rowBaseY.add(y);
        this.rowWidgets.add(nameButton);
        this.rowWidgets.add(selectorButton);
    }

    /**
     * A type with no explicit override shows the slot's own selection. selectedIndex falls back to
     * 0 when that id is not among the type's options.
     */
    private void addTypeRows(String slotId) {
        List<String> types = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        for (String typeId : types) {
            List<PunchyAnimationManager.PackOption> typeOptions = PunchyAnimationManager.getMixPackTypeOptions(slotId, typeId);
            boolean hasExplicitOverride = PunchyAnimationManager.hasExplicitMixPackTypeOption(slotId, typeId);
            String selectedType = hasExplicitOverride
                ? PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, typeId)
                : PunchyAnimationManager.getSelectedMixPackOption(slotId);
            int typeIndex = selectedIndex(typeOptions, selectedType);

            int childY = this.listTop + rows.size() * ROW_STEP;
            // min(10, max(4, rowWidth / 8)); with rowWidth 301 this is 37, capped to 10. The child
            // name is indented and the child selector is moved left by the same amount.
            int childInset = Math.min(EXPANDED_CHILD_INSET, Math.max(4, this.rowWidth / 8));
            int childNameX = this.listLeft + childInset;
            // The name shrinks by the inset on both sides, here 301 - 20 = 281, but never below
            // 80.
            int childNameWidth = Math.max(80, this.rowWidth - childInset * 2);
            int childSelectorX = this.listLeft + this.rowWidth + SCROLLBAR_GAP - childInset;

            String typeLabel = "  - " + prettyTypeLabel(typeId);
            Button childNameButton = addRenderableWidget(Button.builder(
                Component.literal(typeLabel),
                button -> {}
            ).pos(childNameX, childY).size(childNameWidth, ROW_HEIGHT).build());
            // The type label only displays and never responds; updateRowVisibility also keeps
            // child name buttons inactive.
            childNameButton.active = false;

            Button childSelectorButton = addRenderableWidget(Button.builder(
                Component.literal(optionLabel(typeOptions, typeIndex)),
                button -> {
                    boolean explicitOverride = PunchyAnimationManager.hasExplicitMixPackTypeOption(slotId, typeId);
                    String currentType = explicitOverride
                        ? PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, typeId)
                        : PunchyAnimationManager.getSelectedMixPackOption(slotId);
                    int currentTypeIndex = selectedIndex(typeOptions, currentType);
                    // On a type that still inherits, the current value is the slot's option. The
                    // first click therefore stores an explicit override set to the option after
                    // it.
                    int nextTypeIndex = typeOptions.isEmpty() ? -1 : (currentTypeIndex + 1) % typeOptions.size();
                    if (nextTypeIndex >= 0) {
                        PunchyAnimationManager.PackOption next = typeOptions.get(nextTypeIndex);
                        PunchyAnimationManager.selectMixPackTypeOption(slotId, typeId, next.optionId());
                        rebuildRows();
                    }
                }
            ).pos(childSelectorX, childY).size(this.selectorWidth, ROW_HEIGHT).build());

            this.rows.add(new RowEntry(slotId, typeId, true, childNameButton, childSelectorButton));
            this.rowBaseY.add(childY);
            this.rowWidgets.add(childNameButton);
            this.rowWidgets.add(childSelectorButton);
        }
    }

    /**
     * Moves each row to its base Y minus scrollOffset. A row stays visible if any part of it
     * overlaps the list area, so edge rows can be drawn partly outside. Hidden rows are also made
     * inactive so they cannot be clicked.
     */
    private void updateRowVisibility() {
        for (int i = 0; i < this.rows.size(); i++) {
            RowEntry row = this.rows.get(i);
            int base = this.rowBaseY.get(i);
            int y = base - this.scrollOffset;

            row.nameButton().setY(y);
            row.selectorButton().setY(y);

            boolean visible = y + ROW_HEIGHT > this.listTop && y < this.listBottom;
            row.nameButton().visible = visible;
            row.nameButton().active = visible && !row.child();
            row.selectorButton().visible = visible;
            row.selectorButton().active = visible;
        }
    }

    /**
     * The thumb height follows the viewport/content ratio, with a minimum of 10. Track 300 and
     * total 476 give round(300 * 300 / 476) = 189. thumbMax is then 111, and an offset of 88 of
     * 176 puts the thumb top 56 px down.
     */
    private void drawScrollbar(GuiGraphicsExtractor graphics) {
        if (this.maxScroll <= 0) {
            return;
        }
        int barWidth = SCROLLBAR_WIDTH;
        int barX = this.listRight - barWidth;
        int barTop = this.listTop;
        int barBottom = this.listBottom;
        graphics.fill(barX, barTop, barX + barWidth, barBottom, 0x55101920);
        int trackHeight = Math.max(1, barBottom - barTop);
        int totalHeight = this.rows.size() * ROW_STEP - ROW_SPACING;
        int thumbHeight = Math.max(10, Math.round(trackHeight * ((float)(this.listBottom - this.listTop) / (float)totalHeight)));
        int thumbMax = trackHeight - thumbHeight;
        int thumbOffset = this.maxScroll == 0 ? 0 : Math.round(thumbMax * ((float)this.scrollOffset / (float)this.maxScroll));
        int thumbTop = barTop + thumbOffset;
        graphics.fill(barX, thumbTop, barX + barWidth, Math.min(barBottom, thumbTop + thumbHeight), 0xFFD4DADF);
    }

    /**
     * All edges are inclusive, so a point exactly on listRight or listBottom counts as inside.
     */
    private boolean isMouseOverList(double x, double y) {
        return x >= this.listLeft && x <= this.listRight && y >= this.listTop && y <= this.listBottom;
    }

    private boolean isMouseOverScrollBar(double x, double y) {
        int barX = this.listRight - SCROLLBAR_WIDTH;
        return x >= barX && x <= this.listRight && y >= this.listTop && y <= this.listBottom;
    }

    private boolean isMouseOverProfileList(double x, double y) {
        return x >= this.profileListX && x <= this.profileListX + this.profileListW
            && y >= this.profileListY && y <= this.profileListY + this.profileListH;
    }

    /**
     * Covers the panel from just above its title down to the same bottom limit used for its layout
     * and scroll range.
     */
    private boolean isMouseOverProfilePanel(double x, double y) {
        int top = this.profilesTitleY - 2;
        int bottom = this.containerBottom - 48;
        return x >= this.profilePanelX && x <= this.profilePanelX + this.profilePanelW
            && y >= top && y <= bottom;
    }

    /**
     * Maps the click linearly onto the scroll range and truncates. With track 300 and maxScroll
     * 176, a click 150 px below listTop gives 0.5 * 176 = 88; clicks outside the track clamp to 0
     * or maxScroll.
     */
    private void updateScrollFromMouse(double mouseY) {
        int trackHeight = this.listBottom - this.listTop;
        if (trackHeight <= 0) {
            return;
        }
        float ratio = (float)((mouseY - this.listTop) / trackHeight);
        ratio = Mth.clamp(ratio, 0.0f, 1.0f);
        this.scrollOffset = (int)(ratio * this.maxScroll);
        updateRowVisibility();
    }

    private void recalcProfilePanelScroll() {
        // Resets to 0 because the widgets must still be at their initial positions when this runs,
        // as in init. maxScroll is how far the last button's bottom passes the limit.
        this.profilePanelScroll = 0;
        int viewportBottom = this.containerBottom - 48;
        int contentBottom = this.openProfilesButton.getY() + this.openProfilesButton.getHeight();
        this.profilePanelMaxScroll = Math.max(0, contentBottom - viewportBottom);
    }

    /**
     * Moves every panel widget, the title and the list box origin by the change in scroll. The hit
     * tests and the drawn list box therefore follow the widgets.
     */
    private void setProfilePanelScroll(int newValue) {
        int clamped = Mth.clamp(newValue, 0, this.profilePanelMaxScroll);
        if (clamped == this.profilePanelScroll) {
            return;
        }
        int delta = clamped - this.profilePanelScroll;
        this.profilePanelScroll = clamped;

        int shift = -delta;
        this.profilesTitleY += shift;
        this.profileListY += shift;

        this.profileNameBox.setY(this.profileNameBox.getY() + shift);
        this.saveProfileButton.setY(this.saveProfileButton.getY() + shift);
        this.loadProfileButton.setY(this.loadProfileButton.getY() + shift);
        this.deleteProfileButton.setY(this.deleteProfileButton.getY() + shift);
        this.openProfilesButton.setY(this.openProfilesButton.getY() + shift);

        for (Button rowButton : this.profileRowButtons) {
            rowButton.setY(rowButton.getY() + shift);
        }
    }

    private void refreshProfiles(boolean clampSelection) {
        // Reloads the names and clamps the list scroll first, so later index checks work against
        // the new list.
        this.profiles = MixProfileManager.listProfiles();
        this.profileListScroll = Mth.clamp(this.profileListScroll, 0, Math.max(0, this.profiles.size() - this.profileVisibleRows));
        if (this.profiles.isEmpty()) {
            this.selectedProfile = -1;
            if (this.profileNameBox != null) {
                this.profileNameBox.setValue("");
            }
            updateProfileRowButtons();
            return;
        }

        // Re-selects when the index is invalid or clampSelection is set, preferring the active
        // profile. Otherwise the old index is clamped. Deleting entry 2 of 3 with no active
        // profile leaves index 2, which is clamped to 1.
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size() || clampSelection) {
            String active = MixProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = this.profiles.indexOf(active);
                if (activeIndex >= 0) {
                    this.selectedProfile = activeIndex;
                }
            }
            if (this.selectedProfile < 0) {
                this.selectedProfile = 0;
            } else {
                this.selectedProfile = Mth.clamp(this.selectedProfile, 0, this.profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();

        String selected = selectedProfileName();
        // The name box mirrors the selection so that Save overwrites the selected profile by
        // default.
        if (this.profileNameBox != null && selected != null && !selected.isBlank()) {
            this.profileNameBox.setValue(selected);
        }
        updateProfileRowButtons();
    }

    /**
     * Scrolls the minimum needed to bring the selection into view. With 6 rows, selected 8 and
     * scroll 0, scroll becomes 8 - 6 + 1 = 3.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (this.selectedProfile < 0) {
            return;
        }
        int maxScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
        if (this.selectedProfile < this.profileListScroll) {
            this.profileListScroll = this.selectedProfile;
        } else if (this.selectedProfile >= this.profileListScroll + this.profileVisibleRows) {
            this.profileListScroll = this.selectedProfile - this.profileVisibleRows + 1;
        }
        this.profileListScroll = Mth.clamp(this.profileListScroll, 0, maxScroll);
    }

    private void updateProfileRowButtons() {
        for (int i = 0; i < this.profileRowButtons.size(); i++) {
            Button rowButton = this.profileRowButtons.get(i);
            int index = this.profileListScroll + i;
            // Slots past the end of the list are hidden, made inactive and cleared, so short lists
            // leave no stale buttons.
            if (index < 0 || index >= this.profiles.size()) {
                rowButton.visible = false;
                rowButton.active = false;
                rowButton.setMessage(Component.empty());
                continue;
            }
            String name = this.profiles.get(index);
            boolean selected = index == this.selectedProfile;
            rowButton.visible = true;
            rowButton.active = true;
            // The selected profile is marked with a "> " prefix.
            rowButton.setMessage(Component.literal((selected ? "> " : "") + name));
        }
    }

    /**
     * Uses the same index mapping as updateProfileRowButtons. Clicks on empty slots are ignored,
     * although those buttons are inactive anyway.
     */
    private void selectProfileAtVisibleRow(int row) {
        int index = this.profileListScroll + row;
        if (index < 0 || index >= this.profiles.size()) {
            return;
        }
        this.selectedProfile = index;
        String selected = selectedProfileName();
        if (selected != null && this.profileNameBox != null) {
            this.profileNameBox.setValue(selected);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Returns null when there is no valid selection; the load and delete handlers test for that.
     */
    private String selectedProfileName() {
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size()) {
            return null;
        }
        return this.profiles.get(this.selectedProfile);
    }

    /**
     * Tries the game's platform opener first and falls back to AWT Desktop. It returns false if
     * both throw or Desktop is unsupported.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = MixProfileManager.profilesDirectoryPath();
            Util.getPlatform().openPath(dir);
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = MixProfileManager.profilesDirectoryPath();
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
     * Returns -1 for no options, the matching index if found, and otherwise 0. A null id never
     * matches, so it also yields 0.
     */
    private static int selectedIndex(List<PunchyAnimationManager.PackOption> options, String selected) {
        if (options == null || options.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).optionId().equals(selected)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Any out-of-range index or empty list gives "-" as the label.
     */
    private static String optionLabel(List<PunchyAnimationManager.PackOption> options, int selectedIndex) {
        if (options == null || options.isEmpty() || selectedIndex < 0 || selectedIndex >= options.size()) {
            return "-";
        }
        return options.get(selectedIndex).label();
    }

    /**
     * Example: "heavyAttack_ALT" becomes "heavyAttack ALT", then the camelCase split gives "heavy
     * Attack ALT", which is lowercased and word-capitalised to "Heavy Attack Alt". A null or blank
     * input gives "Type".
     */
    private static String prettyTypeLabel(String type) {
        if (type == null || type.isBlank()) {
            return "Type";
        }
        String value = type.trim().replace('_', ' ');
        value = value.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] parts = value.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * entryType is null and child is false for main slot rows; child rows carry their type id.
     */
    private record RowEntry(String slotId, String entryType, boolean child, Button nameButton, Button selectorButton) {
    }
}
