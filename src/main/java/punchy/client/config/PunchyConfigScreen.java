/*
 * Builds a tabbed options screen that edits a snapshot of the mod's config data and writes it back
 * through saveAndClose, which runs from Done or onClose. Every layout change goes through
 * rebuild(): switching tabs, adding or removing blacklist entries, toggling an entry's dual-handed
 * flag and resetting everything. rebuild() clears all widgets and per-tab scroll state, then
 * recreates the sidebar, the active tab's rows and the bottom action buttons. Toggles and sliders
 * write straight into the shared data object through getter and setter lambdas, and animation
 * speed is also pushed live to the animation manager. The blacklist and animation tabs place rows
 * at fixed base positions and shift them by a scroll offset, hiding and disabling rows that fall
 * outside their viewport.
 */
package punchy.client.config;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

/**
 * Layout results computed in rebuild() are kept in fields so that rendering and scroll handling
 * can reuse them without laying the screen out again.
 */
public final class PunchyConfigScreen extends Screen {
	private final Screen parent;
	/**
	 * Working copy taken from PunchyConfig.snapshot(); every widget edits this object, and the
	 * config only sees it in saveAndClose.
	 */
	private final PunchyConfig.Data data;
	/**
	 * Each new screen instance opens on SUPPORT. Rebuilds within the same instance keep whichever
	 * tab was chosen.
	 */
	private Tab tab = Tab.SUPPORT;
	private EditBox blacklistInput;
	/**
	 * Keeps the typed blacklist text across rebuilds, because rebuild() throws away the EditBox
	 * and creates a new one.
	 */
	private String blacklistDraft = "";
	private int dividerX;
	private int dividerTop;
	private int dividerBottom;
	/**
	 * Null on every tab except the blacklist tab, and extractRenderState uses that null to skip
	 * drawing the help text.
	 */
	private java.util.List<FormattedCharSequence> blacklistHelpLines;
	private int blacklistHelpX;
	private int blacklistHelpY;
	private int blacklistHelpWidth;
	private int blacklistHelpHeight;
	/**
	 * These three lists run in parallel: index i in each holds the label, dual-handed and remove
	 * buttons of the same visible entry, and updateBlacklistScroll reads them together.
	 */
	private final java.util.List<Button> blacklistEntryButtons = new java.util.ArrayList<>();
	private final java.util.List<Button> blacklistDualButtons = new java.util.ArrayList<>();
	private final java.util.List<Button> blacklistRemoveButtons = new java.util.ArrayList<>();
	/**
	 * Pixel offset subtracted from each row's y; it is kept between 0 and the list's maximum
	 * scroll.
	 */
	private int blacklistScrollOffset;
	private int blacklistListStartY;
	private int blacklistViewportHeight;
	private int blacklistEntryHeight;
	private int blacklistScrollbarReserve;
	/**
	 * Parallel to animationWidgetBaseY: each scrollable widget is stored with the y it would have
	 * at scroll offset 0.
	 */
	private final java.util.List<net.minecraft.client.gui.components.AbstractWidget> animationWidgets = new java.util.ArrayList<>();
	private final java.util.List<Integer> animationWidgetBaseY = new java.util.ArrayList<>();
	private int animationScrollOffset;
	private int animationListStartY;
	private int animationViewportHeight;
	private int animationEntryHeight;
	/**
	 * Number of laid-out rows on the animation tab. Sliders count as rows too, and this value
	 * drives the total scroll height.
	 */
	private int animationRowCount;

	/**
	 * Declaration order sets the top-to-bottom order of the sidebar buttons.
	 */
	private enum Tab {
		SUPPORT("punchy.config.tab.support"),
		BLACKLIST("punchy.config.tab.blacklist"),
		RENDERING("punchy.config.tab.rendering"),
		ANIMATION("punchy.config.tab.animation"),
		PHYSICS("punchy.config.tab.physics"),
		MODELS("punchy.config.tab.models"),
		COMPAT("punchy.config.tab.compat");

		private final String labelKey;

		Tab(String labelKey) {
			this.labelKey = labelKey;
		}
	}

	public PunchyConfigScreen(Screen parent) {
		super(Component.translatable("punchy.config.title"));
		this.parent = parent;
		this.data = PunchyConfig.snapshot();
	}
	@Override
	public boolean keyPressed(KeyEvent event) {
		// Goes back to the parent screen without calling saveAndClose, so the edits held in data
		// are not applied on this path.
		if (event.key() == InputConstants.KEY_F8) { // F8
			if (this.minecraft != null) {
				this.minecraft.setScreen(this.parent);
			}
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	protected void init() {
		rebuild();
	}

	/**
	 * Tears down and recreates the whole screen for the current tab. Both scroll offsets reset to
	 * 0 here, so any rebuild returns the lists to the top.
	 */
	private void rebuild() {
		clearWidgets();
		// The current text has to be read before the EditBox reference is dropped, or the typed
		// draft would be lost on rebuild.
		if (this.blacklistInput != null) {
			this.blacklistDraft = this.blacklistInput.getValue();
		}
		this.blacklistInput = null;
		this.blacklistHelpLines = null;
		this.blacklistHelpHeight = 0;
		this.blacklistEntryButtons.clear();
		this.blacklistDualButtons.clear();
		this.blacklistRemoveButtons.clear();
		this.blacklistScrollOffset = 0;
		this.blacklistListStartY = 0;
		this.blacklistViewportHeight = 0;
		// 26 matches ROW_HEIGHT plus ROW_SPACING, so list entries use the same pitch as ordinary
		// option rows.
		this.blacklistEntryHeight = 26;
		this.blacklistScrollbarReserve = 0;
		this.animationWidgets.clear();
		this.animationWidgetBaseY.clear();
		this.animationScrollOffset = 0;
		this.animationListStartY = 0;
		this.animationViewportHeight = 0;
		this.animationEntryHeight = 26;
		this.animationRowCount = 0;
		int tabHeight = 20;
		int tabSpacing = 6;
		int tabCount = Tab.values().length;
		// Height of the tab column. With 7 tabs it is 7 * 26 - 6 = 176, because there is no
		// spacing after the last tab.
		int tabsHeight = tabCount * (tabHeight + tabSpacing) - tabSpacing;
		int layoutWidth = CONTENT_WIDTH + SIDEBAR_GAP + SIDEBAR_WIDTH;
		// The layout is 320 + 16 + 120 = 456 px wide and is centred horizontally, but never starts
		// closer than 8 px to the left edge.
		int layoutX = Math.max(8, (this.width - layoutWidth) / 2);
		int tabX = layoutX;
		// The tab column is centred vertically with at least 12 px above it. The content rows also
		// start at this y.
		int tabY = Math.max(12, (this.height - tabsHeight) / 2);

		for (int i = 0; i < Tab.values().length; i++) {
			Tab current = Tab.values()[i];
			// Each button captures its own Tab constant, so clicking it switches to that tab and
			// rebuilds.
			Button tabButton = Button.builder(Component.translatable(current.labelKey), button -> {
				this.tab = current;
				rebuild();
			}).pos(tabX, tabY + i * (tabHeight + tabSpacing)).size(SIDEBAR_WIDTH, tabHeight).build();
			// Disabling the button of the current tab is the only indicator of which tab is
			// selected.
			tabButton.active = this.tab != current;
			this.addRenderableWidget(tabButton);
		}

		int startY = tabY;
		int startX = layoutX + SIDEBAR_WIDTH + SIDEBAR_GAP;
		int row = 0;
		// Width of each option row after the reset button is carved out: 320 - 6 - 44 = 270.
		int optionWidth = CONTENT_WIDTH - RESET_GAP - RESET_WIDTH;

		// The divider sits in the middle of the gap and is forced onto an even x. For example, a
		// width of 502 gives layoutX 23 and startX 159, so 159 - 8 = 151 is lowered to 150.
		this.dividerX = startX - (SIDEBAR_GAP / 2);
		if ((this.dividerX & 1) == 1) {
			this.dividerX--;
		}
		this.dividerTop = tabY - 4;
		this.dividerBottom = tabY + tabsHeight + 4;

		// Each support row is a full-width button that goes through a confirmation screen before
		// opening its link.
		if (this.tab == Tab.SUPPORT) {
			row = addLinkButton(row, startX, startY, CONTENT_WIDTH,
				"punchy.config.support.donate", "https://donate.example/support");
			row = addLinkButton(row, startX, startY, CONTENT_WIDTH,
				"punchy.config.support.discord", "https://chat.example/invite");
			row = addLinkButton(row, startX, startY, CONTENT_WIDTH,
				"punchy.config.support.wiki", "https://wiki.example/docs");
			row = addLinkButton(row, startX, startY, CONTENT_WIDTH,
				"punchy.config.support.bug_report", "https://chat.example/invite");
		} else if (this.tab == Tab.BLACKLIST) {
			int addWidth = 50;
			int inputWidth = CONTENT_WIDTH - addWidth - RESET_GAP;
			String helpText = Component.translatable("punchy.config.blacklist.examples").getString();
			this.blacklistHelpX = startX;
			this.blacklistHelpY = startY + rowOffset(row);
			this.blacklistHelpWidth = CONTENT_WIDTH;
			float helpScale = 1.0f;
			// The scale factor is fixed at 1.0, so lineHeight here equals the font's line height.
			int helpLineHeight = (int) Math.ceil(this.font.lineHeight * helpScale);
			// Estimates how many characters fit on one line from the average width of a lowercase
			// letter. For example, if the alphabet measures 156 px, the average is 6 px and 320 /
			// 6 gives 53 characters; the result is never below 10.
			int maxChars = Math.max(10, (int) (this.blacklistHelpWidth / (this.font.width("abcdefghijklmnopqrstuvwxyz") / 26.0f)));
			this.blacklistHelpLines = splitHelpText(helpText, maxChars);
			// Lines times line height, plus 4 px of padding. With no help text the list of lines
			// is empty and this is just 4.
			this.blacklistHelpHeight = this.blacklistHelpLines.size() * helpLineHeight + 4;
			// Everything else on this tab is pushed down by the height of the help block.
			int baseY = startY + this.blacklistHelpHeight;

			this.blacklistInput = new EditBox(this.font, startX, baseY + rowOffset(row), inputWidth, 20,
				Component.translatable("punchy.config.blacklist.input"));
			// Restores whatever was typed before the last rebuild.
			this.blacklistInput.setValue(this.blacklistDraft);
			this.addRenderableWidget(this.blacklistInput);

			this.addRenderableWidget(Button.builder(Component.translatable("punchy.config.blacklist.add"), button -> handleAddBlacklist())
				.pos(startX + inputWidth + RESET_GAP, baseY + rowOffset(row)).size(addWidth, 20).build());
			row++;

			if (this.data.itemBlacklist != null) {
				// Five or more entries switch the list to a 4-row viewport (4 * 26 - 6 = 98 px)
				// and reserve 7 px on the right for the scrollbar. Fewer entries get 5 rows (124
				// px) and no reserve.
				int visibleRows = this.data.itemBlacklist.size() >= 5 ? 4 : 5;
				this.blacklistScrollbarReserve = this.data.itemBlacklist.size() >= 5 ? 7 : 0;
				this.blacklistListStartY = baseY + rowOffset(row);
				this.blacklistViewportHeight = visibleRows * this.blacklistEntryHeight - 6;
				for (String entry : this.data.itemBlacklist) {
					// Blank entries are skipped, so positions come from the button list's size
					// rather than from the entry's index in itemBlacklist.
					if (entry == null || entry.isBlank()) {
						continue;
					}
					String label = entry;
					int dualWidth = 66;
					int removeWidth = 20;
					// 320 - 66 - 20 - 12 - reserve, which gives 222 px without a scrollbar and 215
					// px with one.
					int labelWidth = CONTENT_WIDTH - dualWidth - removeWidth - (RESET_GAP * 2) - this.blacklistScrollbarReserve;
					Button labelButton = Button.builder(Component.literal(label), b -> {})
						.pos(startX, this.blacklistListStartY + (this.blacklistEntryButtons.size() * this.blacklistEntryHeight))
						.size(labelWidth, 20).build();
					// The label is a disabled button used only to display the entry text.
					labelButton.active = false;
					this.addRenderableWidget(labelButton);

					String entryId = entry;
					Button dualButton = Button.builder(blacklistDualLabel(isBlacklistDualHanded(entryId)), button -> {
						// Reads the current flag again at click time rather than using the value
						// captured when the button was built, then rebuilds to refresh the button
						// label.
						setBlacklistDualHanded(entryId, !isBlacklistDualHanded(entryId));
						rebuild();
					}).pos(startX + labelWidth + RESET_GAP, this.blacklistListStartY + (this.blacklistDualButtons.size() * this.blacklistEntryHeight))
						.size(dualWidth, 20).build();
					this.addRenderableWidget(dualButton);

					String removeId = entry;
					Button removeButton = Button.builder(Component.literal("X"), button -> {
						// Removes the entry from both the list and the dual-handed map, so no
						// stale flag is left behind. The rebuild that follows scrolls the list
						// back to the top.
						this.data.itemBlacklist.remove(removeId);
						if (this.data.blacklistApplyDualHanded != null) {
							this.data.blacklistApplyDualHanded.remove(removeId);
						}
						rebuild();
					}).pos(startX + labelWidth + RESET_GAP + dualWidth + RESET_GAP, this.blacklistListStartY + (this.blacklistRemoveButtons.size() * this.blacklistEntryHeight))
						.size(removeWidth, 20).build();
					this.addRenderableWidget(removeButton);

					this.blacklistEntryButtons.add(labelButton);
					this.blacklistDualButtons.add(dualButton);
					this.blacklistRemoveButtons.add(removeButton);
					row++;
				}
				// Runs once with offset 0 so that entries below the viewport start hidden and
				// inactive.
				updateBlacklistScroll();
			}
		} else if (this.tab == Tab.RENDERING) {
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.render_armor_arms_fp",
				() -> this.data.renderArmorArmsFP,
				value -> this.data.renderArmorArmsFP = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.vanilla_arm_fire",
				() -> this.data.disableEnhancedFireArmEffects,
				value -> this.data.disableEnhancedFireArmEffects = value,
				false);
		} else if (this.tab == Tab.ANIMATION) {
			int buttonHeight = 24;
			// Mirrors the y of the bottom action bar, so the animation viewport can stop 12 px
			// above it.
			int buttonY = this.height - (buttonHeight + 8);
			this.animationListStartY = startY;
			final int maxVisibleRows = 7;
			// The viewport is capped at 7 rows (7 * 26 - 6 = 176 px) and shrinks on short windows;
			// it can reach 0.
			this.animationViewportHeight = Math.min(Math.max(0, buttonY - 12 - this.animationListStartY), maxVisibleRows * this.animationEntryHeight - 6);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_particles",
				() -> this.data.enableParticles,
				value -> this.data.enableParticles = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_model_parts_glow",
				() -> this.data.enableModelPartsGlow,
				value -> this.data.enableModelPartsGlow = value,
				true);
			// The row++ puts the slider on this row, so the reset button that follows uses row - 1
			// to share the same y.
			final AnimationSpeedSlider slider = new AnimationSpeedSlider(startX, startY + rowOffset(row++), optionWidth, 20, this.data);
			registerAnimationWidget(slider, slider.getY());
			registerAnimationWidget(Button.builder(
				Component.translatable("punchy.config.reset.option"),
				button -> {
					// Resets the speed to 5.5, moves the slider to match and pushes the new speed
					// live, in the same way applyValue does when the slider is dragged.
					this.data.animationSpeed = 5.5f;
					slider.setSpeed(this.data.animationSpeed);
					PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
				})
				.pos(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1))
				.size(RESET_WIDTH, 20).build(), startY + rowOffset(row - 1));
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.disable_boat_fp_animations",
				() -> this.data.disableBoatFirstPersonAnimations,
				value -> this.data.disableBoatFirstPersonAnimations = value,
				false);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_custom_walk",
				() -> this.data.enableCustomWalk,
				value -> this.data.enableCustomWalk = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_sprint_arm_swing",
				() -> this.data.enableSprintArmSwing,
				value -> this.data.enableSprintArmSwing = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_fall_arm_animation",
				() -> this.data.enableFallArmAnimation,
				value -> this.data.enableFallArmAnimation = value,
				true);
			final SprintArmSwingIntensitySlider sprintSlider = new SprintArmSwingIntensitySlider(startX, startY + rowOffset(row++), optionWidth, 20, this.data);
			registerAnimationWidget(sprintSlider, sprintSlider.getY());
			registerAnimationWidget(Button.builder(
				Component.translatable("punchy.config.reset.option"),
				button -> {
					// The sprint intensity reset only updates the data and the slider. Nothing is
					// pushed live from here.
					this.data.sprintArmSwingIntensity = 1.0f;
					sprintSlider.setIntensity(this.data.sprintArmSwingIntensity);
				})
				.pos(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1))
				.size(RESET_WIDTH, 20).build(), startY + rowOffset(row - 1));
			final SprintArmSwingSpeedSlider sprintSpeedSlider = new SprintArmSwingSpeedSlider(startX, startY + rowOffset(row++), optionWidth, 20, this.data);
			registerAnimationWidget(sprintSpeedSlider, sprintSpeedSlider.getY());
			registerAnimationWidget(Button.builder(
				Component.translatable("punchy.config.reset.option"),
				button -> {
					this.data.sprintArmSwingSpeed = 0.0f;
					sprintSpeedSlider.setSpeed(this.data.sprintArmSwingSpeed);
				})
				.pos(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1))
				.size(RESET_WIDTH, 20).build(), startY + rowOffset(row - 1));
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_crawl_animation",
				() -> this.data.enableCrawlAnimation,
				value -> this.data.enableCrawlAnimation = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_climb_animation",
				() -> this.data.enableClimbAnimation,
				value -> this.data.enableClimbAnimation = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_swim_animation",
				() -> this.data.enableSwimAnimation,
				value -> this.data.enableSwimAnimation = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_walk_on_water_animation",
				() -> this.data.enableWalkOnWaterAnimation,
				value -> this.data.enableWalkOnWaterAnimation = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_dry_out_animation",
				() -> this.data.enableDryOutAnimation,
				value -> this.data.enableDryOutAnimation = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_elytra_flight_animation",
				() -> this.data.enableElytraFlightAnimation,
				value -> this.data.enableElytraFlightAnimation = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.freeze_shake",
				() -> this.data.enableFreezeShake,
				value -> this.data.enableFreezeShake = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.freeze_arm_overlay",
				() -> this.data.enableFreezeArmOverlay,
				value -> this.data.enableFreezeArmOverlay = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_mud",
				() -> this.data.enableMud,
				value -> this.data.enableMud = value,
				true);
			row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
				"punchy.config.option.enable_burn",
				() -> this.data.enableBurn,
				value -> this.data.enableBurn = value,
				true);
			// 19 rows in total, so the content is 19 * 26 - 6 = 488 px tall. With the maximum 176
			// px viewport the list can scroll by up to 312 px.
			this.animationRowCount = row;
			// Hides and disables every row that starts outside the viewport before the first frame
			// is drawn.
			updateAnimationScroll();
		} else if (this.tab == Tab.PHYSICS) {
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.disable_arm_physics",
				() -> this.data.disableArmPhysics,
				value -> this.data.disableArmPhysics = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.disable_native_item_physics",
				() -> this.data.disableNativeItemPhysics,
				value -> this.data.disableNativeItemPhysics = value,
				false);
		} else if (this.tab == Tab.MODELS) {
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.disable_boat_minecart_models",
				() -> this.data.disableBoatMinecartRaftModels,
				value -> this.data.disableBoatMinecartRaftModels = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.disable_piston_models",
				() -> this.data.disablePistonModels,
				value -> this.data.disablePistonModels = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.disable_chest_models",
				() -> this.data.disableChestModels,
				value -> this.data.disableChestModels = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.disable_enchanting_table_models",
				() -> this.data.disableEnchantingTableModels,
				value -> this.data.disableEnchantingTableModels = value,
				false);
		} else {
			row = addInteractiveStuffCompatToggle(row, startX, startY, optionWidth);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.firstperson_hide_enabled",
				() -> this.data.firstPersonModelHideEnabled,
				value -> this.data.firstPersonModelHideEnabled = value,
				true);
			// The pitch slider and its reset button are added directly, not through
			// registerAnimationWidget, so they never scroll.
			int pitchRowY = startY + rowOffset(row);
			FirstPersonHidePitchSlider pitchSlider = new FirstPersonHidePitchSlider(startX, pitchRowY, optionWidth, 20, this.data);
			this.addRenderableWidget(pitchSlider);
			this.addRenderableWidget(Button.builder(
				Component.translatable("punchy.config.reset.option"),
				button -> {
					// Resets the pitch to 60 degrees and moves the slider to match.
					this.data.firstPersonModelHidePitch = 60.0f;
					pitchSlider.setPitch(this.data.firstPersonModelHidePitch);
				})
				.pos(startX + optionWidth + RESET_GAP, pitchRowY)
				.size(RESET_WIDTH, 20).build());
			row++;
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.enable_mod",
				() -> this.data.enableMod,
				value -> this.data.enableMod = value,
				true);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.enable_tuning",
				() -> this.data.enableTuning,
				value -> this.data.enableTuning = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.bettercombat_compat",
				() -> this.data.bettercombatCompat,
				value -> this.data.bettercombatCompat = value,
				false);
			row = addToggleWithReset(row, startX, startY, optionWidth,
				"punchy.config.option.swordblocking_compat",
				() -> this.data.swordBlockingCompat,
				value -> this.data.swordBlockingCompat = value,
				false);		}

		int buttonHeight = 24;
		// Two 130 px buttons with a 10 px gap (270 px in total) are centred 8 px above the bottom
		// edge.
		int buttonY = this.height - (buttonHeight + 8);
		int buttonWidth = 130;
		int buttonSpacing = 10;
		int totalWidth = buttonWidth * 2 + buttonSpacing;
		int actionX = (this.width - totalWidth) / 2;
		this.addRenderableWidget(Button.builder(Component.translatable("punchy.config.reset"), button -> {
			// Rebuilding after the reset makes every toggle label and slider show the restored
			// values.
			resetAll();
			rebuild();
		}).pos(actionX, buttonY).size(buttonWidth, buttonHeight).build());

		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
			.pos(actionX + buttonWidth + buttonSpacing, buttonY).size(buttonWidth, buttonHeight).build());
	}

	private static final int CONTENT_WIDTH = 320;
	private static final int SIDEBAR_WIDTH = 120;
	private static final int SIDEBAR_GAP = 16;
	private static final int ROW_HEIGHT = 20;
	private static final int ROW_SPACING = 6;
	private static final int RESET_GAP = 6;
	private static final int RESET_WIDTH = 44;

	/**
	 * Top offset of a row relative to startY. For example, row 3 gives 3 * 26 = 78.
	 */
	private int rowOffset(int row) {
		return row * (ROW_HEIGHT + ROW_SPACING);
	}

	/**
	 * Records the widget's unscrolled y and places it at that y minus the current offset. During
	 * rebuild the offset has just been reset to 0, so the widget lands at its base y.
	 */
	private <T extends net.minecraft.client.gui.components.AbstractWidget> T registerAnimationWidget(T widget, int baseY) {
		this.animationWidgets.add(widget);
		this.animationWidgetBaseY.add(baseY);
		widget.setY(baseY - this.animationScrollOffset);
		this.addRenderableWidget(widget);
		return widget;
	}

	/**
	 * Same layout as addToggleWithReset, except both buttons are registered for scrolling with the
	 * row's base y.
	 */
	private int addToggleWithResetScrollable(int row, int startX, int startY, int optionWidth, String labelKey,
		BooleanSupplier getter, Consumer<Boolean> setter, boolean resetValue) {
		int y = startY + rowOffset(row);
		Button toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
		registerAnimationWidget(toggle, y);
		registerAnimationWidget(Button.builder(
			Component.translatable("punchy.config.reset.option"),
			button -> {
				setter.accept(resetValue);
				// Sets the label from resetValue directly, because the reset skips the toggle's
				// own click handler.
				toggle.setMessage(toggleLabel(labelKey, resetValue));
			})
			.pos(startX + optionWidth + RESET_GAP, y)
			.size(RESET_WIDTH, 20).build(), y);
		return row + 1;
	}

	/**
	 * Normalises the typed text by trimming it, lowercasing it and dropping one trailing colon,
	 * then accepts either a bare namespace or a namespace:path pattern. For example, "  Mod:Tool_*
	 * " becomes "mod:tool_*", and "mod:" becomes the namespace "mod". Invalid input is ignored
	 * silently and left in the box.
	 */
	private void handleAddBlacklist() {
		if (this.blacklistInput == null) {
			return;
		}
		String raw = this.blacklistInput.getValue();
		if (raw == null) {
			return;
		}
		String trimmed = raw.trim().toLowerCase(java.util.Locale.ROOT);
		if (trimmed.isEmpty()) {
			return;
		}
		if (trimmed.endsWith(":")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		if (trimmed.indexOf(':') >= 0) {
			if (!isValidNamespacedBlacklistPattern(trimmed)) {
				return;
			}
		} else if (!isValidNamespace(trimmed)) {
			return;
		}
		if (this.data.itemBlacklist == null) {
			this.data.itemBlacklist = new java.util.ArrayList<>();
		}
		if (this.data.blacklistApplyDualHanded == null) {
			this.data.blacklistApplyDualHanded = new LinkedHashMap<>();
		}
		// A duplicate entry is not added again, and putIfAbsent keeps its existing dual-handed
		// flag instead of resetting it to false.
		if (!this.data.itemBlacklist.contains(trimmed)) {
			this.data.itemBlacklist.add(trimmed);
		}
		this.data.blacklistApplyDualHanded.putIfAbsent(trimmed, false);
		// Both the draft and the box are cleared, because rebuild() copies the box's value into
		// the draft before recreating it.
		this.blacklistDraft = "";
		this.blacklistInput.setValue("");
		rebuild();
	}

	/**
	 * Accepts only lowercase ASCII letters, digits, '_', '-' and '.'. Empty or blank input is
	 * rejected.
	 */
	private static boolean isValidNamespace(String namespace) {
		if (namespace == null || namespace.isBlank()) {
			return false;
		}
		for (int i = 0; i < namespace.length(); i++) {
			char c = namespace.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidNamespacedBlacklistPattern(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		int firstColon = value.indexOf(':');
		if (firstColon <= 0 || firstColon != value.lastIndexOf(':')) {
			return false;
		}
		String namespace = value.substring(0, firstColon);
		String path = value.substring(firstColon + 1);
		if (!isValidNamespace(namespace) || path.isBlank()) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '/' || c == '*' || c == '?';
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds one full-width link button on the given row and returns the index of the next row.
	 */
	private int addLinkButton(int row, int startX, int startY, int width, String labelKey, String url) {
		int y = startY + rowOffset(row);
		this.addRenderableWidget(Button.builder(Component.translatable(labelKey), button -> openLink(url))
			.pos(startX, y).size(width, 20).build());
		return row + 1;
	}

	private void openLink(String url) {
		if (url == null || url.isBlank() || this.minecraft == null) {
			return;
		}
		Minecraft client = this.minecraft;
		// The confirmation callback returns to this same screen instance whether or not the user
		// confirmed, so the current tab and the unsaved edits survive.
		client.setScreen(new ConfirmLinkScreen(confirmed -> {
			if (confirmed) {
				openUri(url);
			}
			client.setScreen(this);
		}, url, true));
	}

	/**
	 * Opens the URL through AWT Desktop. If the desktop or the browse action is unsupported,
	 * nothing happens, and any exception, including a malformed URI, is swallowed.
	 */
	private static void openUri(String url) {
		if (url == null || url.isBlank()) {
			return;
		}
		try {
			if (!java.awt.Desktop.isDesktopSupported()) {
				return;
			}
			java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
			if (!desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
				return;
			}
			desktop.browse(new URI(url));
		} catch (Exception ignored) {
		}
	}
	/**
	 * Adds a toggle and its reset button on one fixed, non-scrolling row and returns the index of
	 * the next row.
	 */
	private int addToggleWithReset(int row, int startX, int startY, int optionWidth, String labelKey,
		BooleanSupplier getter, Consumer<Boolean> setter, boolean resetValue) {
		int y = startY + rowOffset(row);
		Button toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
		this.addRenderableWidget(toggle);
		this.addRenderableWidget(Button.builder(
			Component.translatable("punchy.config.reset.option"),
			button -> {
				setter.accept(resetValue);
				toggle.setMessage(toggleLabel(labelKey, resetValue));
			})
			.pos(startX + optionWidth + RESET_GAP, y)
			.size(RESET_WIDTH, 20).build());
		return row + 1;
	}

	/**
	 * Unlike the shared toggles, this one writes its field directly and shows literal "on"/"off"
	 * text rather than translated text. Its reset value is false.
	 */
	private int addInteractiveStuffCompatToggle(int row, int startX, int startY, int optionWidth) {
		int y = startY + rowOffset(row);
		Button toggle = Button.builder(interactiveStuffCompatLabel(this.data.interactiveStuffCompat), btn -> {
			this.data.interactiveStuffCompat = !this.data.interactiveStuffCompat;
			btn.setMessage(interactiveStuffCompatLabel(this.data.interactiveStuffCompat));
		}).pos(startX, y).size(optionWidth, 20).build();
		this.addRenderableWidget(toggle);

		this.addRenderableWidget(Button.builder(
			Component.translatable("punchy.config.reset.option"),
			button -> {
				this.data.interactiveStuffCompat = false;
				toggle.setMessage(interactiveStuffCompatLabel(false));
			})
			.pos(startX + optionWidth + RESET_GAP, y)
			.size(RESET_WIDTH, 20).build());
		return row + 1;
	}

	/**
	 * The click handler reads the current value through the getter instead of keeping local state,
	 * so it stays correct after a reset button has changed the data.
	 */
	private Button createToggleButton(int x, int y, int width, String labelKey, BooleanSupplier getter, Consumer<Boolean> setter) {
		return Button.builder(toggleLabel(labelKey, getter.getAsBoolean()), btn -> {
			boolean next = !getter.getAsBoolean();
			setter.accept(next);
			btn.setMessage(toggleLabel(labelKey, next));
		}).pos(x, y).size(width, 20).build();
	}

	/**
	 * Builds "label: on/off" from the option's translation key and the shared toggle keys.
	 */
	private net.minecraft.network.chat.Component toggleLabel(String labelKey, boolean value) {
		return Component.translatable(labelKey)
			.append(Component.literal(": "))
			.append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
	}

	private net.minecraft.network.chat.Component interactiveStuffCompatLabel(boolean value) {
		return Component.translatable("punchy.config.option.interactive_stuff_compat")
			.append(Component.literal(": "))
			.append(Component.literal(value ? "on" : "off"));
	}

	/**
	 * Turning on tuning forces the mod on before saving. Debug positioning is enabled only when
	 * both flags are set, and the animation speed is then read back from the saved config.
	 */
	private void saveAndClose() {
		if (this.data.enableTuning && !this.data.enableMod) {
			this.data.enableMod = true;
		}
		PunchyConfig.applyAndSave(this.data);
		PunchyDebug.setDebugPositionEnabled(this.data.enableTuning && this.data.enableMod);
		PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
		if (this.minecraft != null) {
			this.minecraft.setScreen(parent);
		}
	}

	private void resetAll() {
		// A fresh Data instance provides the defaults. The list and map are copied into new
		// collections, so later edits do not touch the defaults object.
		PunchyConfig.Data defaults = new PunchyConfig.Data();
		this.data.renderArmorArmsFP = defaults.renderArmorArmsFP;
		this.data.interactiveStuffCompat = defaults.interactiveStuffCompat;
		this.data.bettercombatCompat = defaults.bettercombatCompat;
		this.data.swordBlockingCompat = defaults.swordBlockingCompat;
		this.data.animationSpeed = defaults.animationSpeed;
		this.data.enableMod = defaults.enableMod;
		this.data.enableTuning = defaults.enableTuning;
		this.data.disableResourcePackModelParts = defaults.disableResourcePackModelParts;
		this.data.disableArmPhysics = defaults.disableArmPhysics;
		this.data.disableNativeItemPhysics = defaults.disableNativeItemPhysics;
		this.data.disableBoatMinecartRaftModels = defaults.disableBoatMinecartRaftModels;
		this.data.disablePistonModels = defaults.disablePistonModels;
		this.data.disableChestModels = defaults.disableChestModels;
		this.data.disableEnchantingTableModels = defaults.disableEnchantingTableModels;
		this.data.disableBoatFirstPersonAnimations = defaults.disableBoatFirstPersonAnimations;
		this.data.disableEnhancedFireArmEffects = defaults.disableEnhancedFireArmEffects;
		this.data.enableCrawlAnimation = defaults.enableCrawlAnimation;
		this.data.enableClimbAnimation = defaults.enableClimbAnimation;
		this.data.enableSwimAnimation = defaults.enableSwimAnimation;
		this.data.enableWalkOnWaterAnimation = defaults.enableWalkOnWaterAnimation;
		this.data.enableDryOutAnimation = defaults.enableDryOutAnimation;
		this.data.enableElytraFlightAnimation = defaults.enableElytraFlightAnimation;
		this.data.enableCustomWalk = defaults.enableCustomWalk;
		this.data.enableSprintArmSwing = defaults.enableSprintArmSwing;
		this.data.enableFallArmAnimation = defaults.enableFallArmAnimation;
		this.data.sprintArmSwingIntensity = defaults.sprintArmSwingIntensity;
		this.data.sprintArmSwingSpeed = defaults.sprintArmSwingSpeed;
		this.data.enableFreezeShake = defaults.enableFreezeShake;
		this.data.enableFreezeArmOverlay = defaults.enableFreezeArmOverlay;
		this.data.enableMud = defaults.enableMud;
		this.data.enableSweat = defaults.enableSweat;
		this.data.enableBurn = defaults.enableBurn;
		this.data.enableParticles = defaults.enableParticles;
		this.data.enableModelPartsGlow = defaults.enableModelPartsGlow;
		this.data.firstPersonModelHideEnabled = defaults.firstPersonModelHideEnabled;
		this.data.firstPersonModelHidePitch = defaults.firstPersonModelHidePitch;
		this.data.itemBlacklist = new java.util.ArrayList<>(defaults.itemBlacklist);
		this.data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
		// Pushes the restored speed live, since no slider callback fires during a reset.
		PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
	}

	/**
	 * Closing the screen this way saves the edits, unlike the F8 shortcut.
	 */
	@Override
	public void onClose() {
		saveAndClose();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Dims the whole screen first so that widgets and text are drawn over the overlay.
		graphics.fill(0, 0, this.width, this.height, 0xAA000000);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		// blacklistHelpLines is non-null only after a blacklist-tab rebuild, so this block
		// effectively runs on that tab only.
		if (this.blacklistHelpLines != null && !this.blacklistHelpLines.isEmpty()) {
			float helpScale = 1.0f;
			int lineHeight = (int) Math.ceil(this.font.lineHeight * helpScale);
			for (int i = 0; i < this.blacklistHelpLines.size(); i++) {
				FormattedCharSequence line = this.blacklistHelpLines.get(i);
				int textX = this.blacklistHelpX;
				int textY = this.blacklistHelpY + i * lineHeight;
				graphics.text(this.font, line, textX, textY, 0xFFFFFFFF, false);
			}
		}
		if (this.tab == Tab.BLACKLIST && this.blacklistViewportHeight > 0 && !this.blacklistEntryButtons.isEmpty()) {
			// Example: 6 entries give 6 * 26 - 6 = 150 px of content. With a 98 px viewport,
			// maxScroll is 52 and a scrollbar appears.
			int totalHeight = this.blacklistEntryButtons.size() * this.blacklistEntryHeight - 6;
			int maxScroll = Math.max(0, totalHeight - this.blacklistViewportHeight);
			if (maxScroll > 0) {
				int barWidth = 4;
				// The bar sits at the right edge of the content column, inside the 7 px reserved
				// beside each row.
				int barX = this.blacklistHelpX + this.blacklistHelpWidth - barWidth;
				int barTop = this.blacklistListStartY;
				int barBottom = this.blacklistListStartY + this.blacklistViewportHeight;
				graphics.fill(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
				int trackHeight = Math.max(1, barBottom - barTop);
				// Thumb size is proportional to how much of the list is visible, with a minimum of
				// 8 px. For 150 px of content in a 98 px track, round(98 * 98 / 150) = 64, leaving
				// a travel of 34. At scroll offset 26 the thumb moves down round(34 * 0.5) = 17
				// px.
				int thumbHeight = Math.max(8, Math.round(trackHeight * (this.blacklistViewportHeight / (float) totalHeight)));
				int thumbMax = trackHeight - thumbHeight;
				int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (this.blacklistScrollOffset / (float) maxScroll));
				int thumbTop = barTop + thumbOffset;
				int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
				graphics.fill(barX, thumbTop, barX + barWidth, thumbBottom, 0xFFFFFFFF);
			}
		}
		if (this.tab == Tab.ANIMATION && this.animationViewportHeight > 0 && this.animationRowCount > 0) {
			int totalHeight = this.animationRowCount * this.animationEntryHeight - 6;
			int maxScroll = Math.max(0, totalHeight - this.animationViewportHeight);
			if (maxScroll > 0) {
				int barWidth = 4;
				// The x is taken from the divider rather than from startX, so it shifts with the
				// divider's rounding to an even x.
				int barX = this.dividerX + SIDEBAR_GAP + CONTENT_WIDTH - barWidth;
				int barTop = this.animationListStartY;
				int barBottom = this.animationListStartY + this.animationViewportHeight;
				graphics.fill(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
				int trackHeight = Math.max(1, barBottom - barTop);
				int thumbHeight = Math.max(8, Math.round(trackHeight * (this.animationViewportHeight / (float) totalHeight)));
				int thumbMax = trackHeight - thumbHeight;
				int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (this.animationScrollOffset / (float) maxScroll));
				int thumbTop = barTop + thumbOffset;
				int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
				graphics.fill(barX, thumbTop, barX + barWidth, thumbBottom, 0xFFFFFFFF);
			}
		}
		// The divider is drawn last so it stays on top of everything else.
		graphics.verticalLine(this.dividerX, this.dividerTop, this.dividerBottom, 0xFFFFFFFF);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
		// The blacklist list is tried first and the animation list second. Each handler returns
		// false when its tab is not active, so at most one of them consumes the event.
		if (handleBlacklistScroll(mouseX, mouseY, scrollDeltaY)) {
			return true;
		}
		if (handleAnimationScroll(mouseX, mouseY, scrollDeltaY)) {
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
	}

	/**
	 * The event is consumed only when the pointer is over the list column and viewport and the
	 * list is taller than the viewport. One wheel notch moves the list by one entry (26 px), and a
	 * positive delta scrolls toward the top.
	 */
	private boolean handleBlacklistScroll(double mouseX, double mouseY, double scrollDelta) {
		if (this.tab != Tab.BLACKLIST) {
			return false;
		}
		if (this.blacklistEntryButtons.isEmpty()) {
			return false;
		}
		int viewTop = this.blacklistListStartY;
		int viewBottom = this.blacklistListStartY + this.blacklistViewportHeight;
		if (mouseX < this.blacklistHelpX || mouseX > this.blacklistHelpX + this.blacklistHelpWidth) {
			return false;
		}
		if (mouseY < viewTop || mouseY > viewBottom) {
			return false;
		}
		int totalHeight = this.blacklistEntryButtons.size() * this.blacklistEntryHeight - 6;
		int maxScroll = Math.max(0, totalHeight - this.blacklistViewportHeight);
		if (maxScroll <= 0) {
			return false;
		}
		int deltaPixels = (int) Math.round(scrollDelta * this.blacklistEntryHeight);
		this.blacklistScrollOffset = clamp(this.blacklistScrollOffset - deltaPixels, 0, maxScroll);
		updateBlacklistScroll();
		return true;
	}

	private void updateBlacklistScroll() {
		int viewTop = this.blacklistListStartY;
		int viewBottom = this.blacklistListStartY + this.blacklistViewportHeight;
		for (int i = 0; i < this.blacklistEntryButtons.size(); i++) {
			int y = this.blacklistListStartY + (i * this.blacklistEntryHeight) - this.blacklistScrollOffset;
			Button label = this.blacklistEntryButtons.get(i);
			Button dual = this.blacklistDualButtons.get(i);
			Button remove = this.blacklistRemoveButtons.get(i);
			label.setY(y);
			dual.setY(y);
			remove.setY(y);
			// A row stays shown while any part of its 20 px height overlaps the viewport, so
			// partly visible rows are drawn in full. Hidden rows are also made inactive so they
			// cannot be clicked.
			boolean visible = y + 20 > viewTop && y < viewBottom;
			label.visible = visible;
			dual.visible = visible;
			remove.visible = visible;
			label.active = visible;
			dual.active = visible;
			remove.active = visible;
		}
	}

	/**
	 * A missing map or missing key counts as false.
	 */
	private boolean isBlacklistDualHanded(String entry) {
		if (entry == null || entry.isBlank() || this.data.blacklistApplyDualHanded == null) {
			return false;
		}
		return Boolean.TRUE.equals(this.data.blacklistApplyDualHanded.get(entry));
	}

	/**
	 * Creates the map on first use. Blank ids are ignored.
	 */
	private void setBlacklistDualHanded(String entry, boolean value) {
		if (entry == null || entry.isBlank()) {
			return;
		}
		if (this.data.blacklistApplyDualHanded == null) {
			this.data.blacklistApplyDualHanded = new LinkedHashMap<>();
		}
		this.data.blacklistApplyDualHanded.put(entry, value);
	}

	private Component blacklistDualLabel(boolean value) {
		return Component.translatable("punchy.config.blacklist.dual_handed.short")
			.append(Component.literal(": "))
			.append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
	}

	/**
	 * Same rules as the blacklist scroll, but the hit area is the content column measured from the
	 * divider.
	 */
	private boolean handleAnimationScroll(double mouseX, double mouseY, double scrollDelta) {
		if (this.tab != Tab.ANIMATION) {
			return false;
		}
		if (this.animationRowCount <= 0 || this.animationViewportHeight <= 0) {
			return false;
		}
		int viewTop = this.animationListStartY;
		int viewBottom = this.animationListStartY + this.animationViewportHeight;
		int viewLeft = this.dividerX + SIDEBAR_GAP;
		int viewRight = viewLeft + CONTENT_WIDTH;
		if (mouseX < viewLeft || mouseX > viewRight) {
			return false;
		}
		if (mouseY < viewTop || mouseY > viewBottom) {
			return false;
		}
		int totalHeight = this.animationRowCount * this.animationEntryHeight - 6;
		int maxScroll = Math.max(0, totalHeight - this.animationViewportHeight);
		if (maxScroll <= 0) {
			return false;
		}
		int deltaPixels = (int) Math.round(scrollDelta * this.animationEntryHeight);
		this.animationScrollOffset = clamp(this.animationScrollOffset - deltaPixels, 0, maxScroll);
		updateAnimationScroll();
		return true;
	}

	private void updateAnimationScroll() {
		int viewTop = this.animationListStartY;
		int viewBottom = this.animationListStartY + this.animationViewportHeight;
		for (int i = 0; i < this.animationWidgets.size(); i++) {
			net.minecraft.client.gui.components.AbstractWidget widget = this.animationWidgets.get(i);
			int baseY = this.animationWidgetBaseY.get(i);
			int y = baseY - this.animationScrollOffset;
			widget.setY(y);
			// Same overlap rule as the blacklist rows, applied to each registered widget.
			boolean visible = y + 20 > viewTop && y < viewBottom;
			widget.visible = visible;
			widget.active = visible;
		}
	}

	/**
	 * Bounds value to [min, max]. With min 0 and a maxScroll of 52, an input of -10 becomes 0 and
	 * an input of 60 becomes 52.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Greedy word wrap by character count. A single word longer than maxChars still gets its own
	 * unbroken line, and null or blank text gives an empty list.
	 */
	private static java.util.List<FormattedCharSequence> splitHelpText(String text, int maxChars) {
		java.util.List<FormattedCharSequence> lines = new java.util.ArrayList<>();
		if (text == null || text.isBlank()) {
			return lines;
		}
		String[] words = text.split("\\s+");
		StringBuilder line = new StringBuilder();
		for (String word : words) {
			if (line.length() == 0) {
				line.append(word);
				continue;
			}
			if (line.length() + 1 + word.length() > maxChars) {
				lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
				line.setLength(0);
				line.append(word);
			} else {
				line.append(' ').append(word);
			}
		}
		if (line.length() > 0) {
			lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
		}
		return lines;
	}

	/**
	 * Maps an animation speed from 0.5 to 7.0 onto the slider's 0 to 1 range. For example, 5.5
	 * becomes (5.5 - 0.5) / 6.5 ≈ 0.769, and moving the slider pushes the speed to the animation
	 * manager immediately.
	 */
	private static final class AnimationSpeedSlider extends AbstractSliderButton {
		private final PunchyConfig.Data data;

		private AnimationSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
			super(x, y, width, height, Component.empty(), toSliderValue(data.animationSpeed));
			this.data = data;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			float speed = sliderToSpeed(this.value);
			String formatted = String.format(Locale.ROOT, "%.1f", speed);
			setMessage(Component.translatable("punchy.config.option.animation_speed")
				.append(Component.literal(": "))
				.append(Component.literal(formatted)));
		}

		@Override
		protected void applyValue() {
			float speed = sliderToSpeed(this.value);
			// Rounds to one decimal place, so 3.14 is stored as 3.1.
			speed = Math.round(speed * 10.0f) / 10.0f;
			this.data.animationSpeed = speed;
			PunchyAnimationManager.setAnimationSpeed(speed);
		}

		private void setSpeed(float speed) {
			this.value = toSliderValue(speed);
			updateMessage();
		}

		private static double toSliderValue(float speed) {
			float min = 0.5f;
			float max = 7.0f;
			return (speed - min) / (max - min);
		}

		private static float sliderToSpeed(double sliderValue) {
			float min = 0.5f;
			float max = 7.0f;
			// The slider value is clamped to [0, 1] before mapping, so the speed stays between 0.5
			// and 7.0.
			float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
			return min + (max - min) * clamped;
		}
	}

	/**
	 * Maps a pitch from 0 to 90 degrees onto the slider range. For example, the default of 60
	 * becomes 0.667, and the stored value is rounded to whole degrees.
	 */
	private static final class FirstPersonHidePitchSlider extends AbstractSliderButton {
		private final PunchyConfig.Data data;

		private FirstPersonHidePitchSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
			super(x, y, width, height, Component.empty(), toSliderValue(data.firstPersonModelHidePitch));
			this.data = data;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			float pitch = sliderToPitch(this.value);
			String formatted = String.format(Locale.ROOT, "%.0f", pitch);
			setMessage(Component.translatable("punchy.config.option.firstperson_hide_pitch")
				.append(Component.literal(": "))
				.append(Component.literal(formatted)));
		}

		@Override
		protected void applyValue() {
			float pitch = sliderToPitch(this.value);
			pitch = Math.round(pitch);
			this.data.firstPersonModelHidePitch = pitch;
		}

		private void setPitch(float pitch) {
			this.value = toSliderValue(pitch);
			updateMessage();
		}

		private static double toSliderValue(float pitch) {
			float min = 0.0f;
			float max = 90.0f;
			return (pitch - min) / (max - min);
		}

		private static float sliderToPitch(double sliderValue) {
			float min = 0.0f;
			float max = 90.0f;
			float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
			return min + (max - min) * clamped;
		}
	}

	/**
	 * Maps an intensity from -1 to 1 onto the slider range, so 0 sits at the middle (0.5) and 1.0
	 * at the right end. The label shows a percentage, for example -0.5 becomes -50%.
	 */
	private static final class SprintArmSwingIntensitySlider extends AbstractSliderButton {
		private final PunchyConfig.Data data;

		private SprintArmSwingIntensitySlider(int x, int y, int width, int height, PunchyConfig.Data data) {
			super(x, y, width, height, Component.empty(), toSliderValue(data.sprintArmSwingIntensity));
			this.data = data;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			float intensity = sliderToIntensity(this.value);
			int percent = Math.round(intensity * 100.0f);
			setMessage(Component.translatable("punchy.config.option.sprint_arm_swing_intensity")
				.append(Component.literal(": "))
				.append(Component.literal(percent + "%")));
		}

		@Override
		protected void applyValue() {
			float intensity = sliderToIntensity(this.value);
			// Rounds to hundredths, so 0.456 is stored as 0.46, matching the whole-percent label.
			intensity = Math.round(intensity * 100.0f) / 100.0f;
			this.data.sprintArmSwingIntensity = intensity;
			updateMessage();
		}

		private void setIntensity(float intensity) {
			this.value = toSliderValue(intensity);
			updateMessage();
		}

		private static double toSliderValue(float intensity) {
			float min = -1.0f;
			float max = 1.0f;
			return (intensity - min) / (max - min);
		}

		private static float sliderToIntensity(double sliderValue) {
			float min = -1.0f;
			float max = 1.0f;
			float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
			return min + (max - min) * clamped;
		}
	}

	/**
	 * Covers the same -1 to 1 range as the intensity slider. Unlike the other sliders, it clamps
	 * when converting a speed to a slider position, does not clamp on the way back, and stores the
	 * value unrounded.
	 */
	private static final class SprintArmSwingSpeedSlider extends AbstractSliderButton {
		private final PunchyConfig.Data data;

		private SprintArmSwingSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
			super(x, y, width, height, Component.empty(), toSliderValue(data.sprintArmSwingSpeed));
			this.data = data;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			float speed = sliderToSpeed(this.value);
			int percent = Math.round(speed * 100.0f);
			Component label = Component.translatable("punchy.config.option.sprint_arm_swing_speed");
			Component valueLabel = Component.literal(percent + "%");
			setMessage(label.copy().append(": ").append(valueLabel));
		}

		@Override
		protected void applyValue() {
			this.data.sprintArmSwingSpeed = sliderToSpeed(this.value);
		}

		private void setSpeed(float speed) {
			this.value = toSliderValue(speed);
			updateMessage();
		}

		// Maps the speed range [-1, 1] onto the slider range [0, 1]
		private static double toSliderValue(float speed) {
			// Speeds outside the range are clamped, so 1.5 still lands at 1.0; the default of 0
			// maps to 0.5.
			return Mth.clamp((speed - -1.0f) / 2.0f, 0.0, 1.0);
		}

		private static float sliderToSpeed(double sliderValue) {
			float value = (float) sliderValue;
			// The inverse of toSliderValue: 0 gives -1, 0.5 gives 0 and 1 gives 1.
			return -1.0f + value * 2.0f;
		}
	}
}
