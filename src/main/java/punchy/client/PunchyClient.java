/*
 * Drives the client-side animation layer. Setup registers keybinds, loads the config, initialises
 * the compat bridges, and registers a resource-reload listener and an end-of-tick callback. Each
 * unpaused tick with a player and the mod enabled, the callback does four things in a fixed order:
 * it syncs the compat bridges, advances the shared animation handlers, ticks every feature state
 * machine, and finally refreshes item overrides, mesh suppression and sounds from the resulting
 * state. The reload path reloads config, tuning, model parts and animation clips, then sets
 * RESOURCES_READY. The tick loop keeps retrying that reload until it reports ready. The two static
 * queries let renderers decide whether the off-hand is hidden or lowered.
 */
package punchy.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.MacePhysics;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BoatPaddleStateMachine;
import punchy.client.state.BoatRowingStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.FireStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.InspectStateMachine;
import punchy.client.state.InterfaceDelayState;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.TridentStateMachine;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WakeUpStateMachine;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.client.tuning.TuningKeybinds;
import punchy.client.tuning.TuningStartupBootstrap;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

public final class PunchyClient {
    /**
     * Minimum elytra speed for the fast-flight check, compared against the length of the per-tick
     * movement vector in blocks per tick.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55F;

    // ========== STATE MACHINES ==========
    private static final MiningStateMachine MINING_STATE = new MiningStateMachine();
    public static final MudStateMachine MUD_STATE = new MudStateMachine();
    private static final SweatStateMachine SWEAT_STATE = new SweatStateMachine();
    private static final UseItemStateMachine USE_STATE = new UseItemStateMachine();
    private static final AttackStateMachine ATTACK_STATE = new AttackStateMachine();
    private static final BowStateMachine BOW_STATE = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW_STATE =
            new CrossbowStateMachine();
    private static final SpearStateMachine SPEAR_STATE = new SpearStateMachine();
    private static final ShieldStateMachine SHIELD_STATE = new ShieldStateMachine();
    private static final TridentStateMachine TRIDENT_STATE = new TridentStateMachine();
    private static final ConsumeStateMachine CONSUME_STATE = new ConsumeStateMachine();
    private static final SwimmingStateMachine SWIM_STATE = new SwimmingStateMachine();
    private static final BoatRowingStateMachine ROW_STATE = new BoatRowingStateMachine();
    private static final CrawlStateMachine CRAWL_STATE = new CrawlStateMachine();
    private static final ClimbStateMachine CLIMB_STATE = new ClimbStateMachine();
    private static final FireStateMachine FIRE_STATE = new FireStateMachine();
    private static final MovementStateMachine MOVEMENT_STATE =
            MovementStateMachine.get();
    private static final HandEquipStateMachine HAND_EQUIP_STATE =
            new HandEquipStateMachine();
    private static final FallingStateMachine FALLING_STATE =
            new FallingStateMachine();
    private static final InspectStateMachine INSPECT_STATE =
            new InspectStateMachine();
    private static final TriggerableStateMachine TRIGGERABLE_STATE =
            new TriggerableStateMachine();
    private static final BoatPaddleStateMachine BOAT_PADDLE_STATE =
            new BoatPaddleStateMachine();
    private static final WakeUpStateMachine WAKE_UP_STATE = new WakeUpStateMachine();

    // ========== STATE ==========
    private static boolean RESOURCES_READY = false;

    /**
     * Holds only static state and entry points, so it is never instantiated.
     */
    private PunchyClient() {
    }

    /**
     * Returns true in just two cases: an attack animation asks to hide the off-hand, or the equip
     * machine suppresses it. It returns false for a null player, for fast elytra flight without
     * equip suppression or lowering, and for an arm the animation manager force-shows.
     */
    public static boolean shouldSuppressOffhandRender(final Player player) {
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }

        // An attack animation that hides the off-hand takes priority over everything else.
        if (PunchyAnimationManager.shouldSuppressOffhandForAttack()) {
            return true;
        }

        // During elytra flight, avoid suppressing the untouched off-hand model.
        // ONLY if it's actually moving fast.
        boolean keepVisibleForFlightPose = shouldKeepOffhandVisibleForFastFlight(player);
        
        // Equip-driven suppression or lowering still wins over the flight pose.
        if (keepVisibleForFlightPose && player instanceof net.minecraft.client.player.LocalPlayer localPlayer) {
            if (HAND_EQUIP_STATE.isOffhandRenderSuppressed() || HAND_EQUIP_STATE.shouldLowerOffhand(localPlayer)) {
                keepVisibleForFlightPose = false;
            }
        }

        if (keepVisibleForFlightPose) {
            return false;
        }

        // The off arm is the opposite of the main arm: a right-handed player gives LEFT, and a
        // left-handed player gives RIGHT.
        HumanoidArm offArm =
                player.getMainArm() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;

        // A force-shown item on the off arm overrides equip suppression, which is why this check
        // comes before the suppression check.
        if (PunchyAnimationManager.isItemForceShown(offArm)) {
            return false;
        }

        if (HAND_EQUIP_STATE.isOffhandRenderSuppressed()) {
            return true;
        }

        // For dual-handed swim, do not suppress the off-arm. The swim pose owns both arms.
        if (PunchyAnimationManager.isSwimDualHandedActive()) {
            return false;
        }

        // If the off-arm is itself animating (e.g. swim animation), show it.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            HumanoidArm swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == null) {

                return false;
            }

            // Single-hand swim can animate either hand; never suppress the animated arm.
            if (swimArm == offArm) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns true only for a LocalPlayer with the elytra animation enabled, who is fall-flying
     * and is not on the ground, swimming or in water. For example, a velocity of (0.4, 0.3, 0.2)
     * has a length of about 0.539, which is below 0.55, so the off-hand is not kept visible.
     */
    private static boolean shouldKeepOffhandVisibleForFastFlight(final Player player) {
        if (!(player instanceof net.minecraft.client.player.LocalPlayer localPlayer)) {
            return false;
        }


        if (!PunchyConfig.enableElytraFlightAnimation()) {

            return false;
        }

        if (localPlayer.onGround()
                || localPlayer.isSwimming()
                || localPlayer.isInWater()
                || !localPlayer.isFallFlying()) {

            return false;
        }

        Vec3 velocity = localPlayer.getDeltaMovement();
        // A null movement vector counts as zero speed, so it can never pass the threshold.
        float speed = velocity == null ? 0.0F : (float) velocity.length();

        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }





    /**
     * Null-checks the player, then delegates to the hand-equip state machine, so callers get false
     * rather than an exception for a null player.
     */
    public static boolean shouldLowerOffhand(
            net.minecraft.client.player.LocalPlayer player) {
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }
        return HAND_EQUIP_STATE.shouldLowerOffhand(player);
    }

    /**
     * Keybinds are registered before the config loads. Then the animation speed is pushed from the
     * config before the compat bridges initialise, so the first tick already runs at the
     * configured speed.
     */
    public static void init() {
        TuningEditorKeybinds.register();
        TuningKeybinds.register();
        AnimationKeybinds.register();
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        BetterCombatCompat.initialize();
        SpellEngineCompat.initialize();
        SwordBlockingMechanicsCompat.initialize();

        // Resource reloads registered under this identifier route to onResourceReload, which
        // rebuilds config, tuning and clips together.
        Services.CLIENT.registerReloadListener(
                Identifier.fromNamespaceAndPath("punchy", "animation_loader"),
                PunchyClient::onResourceReload);

        Services.CLIENT.registerClientTickEnd(client -> {
            // Retries loading while readiness is still false and a resource manager exists. This
            // covers the case where a reload ran before the game directory was available or loaded
            // no usable clips.
            if (!RESOURCES_READY && client.getResourceManager() != null) {
                onResourceReload(client.getResourceManager());
            }

            // Nothing below runs without a local player, and the paused and mod-disabled checks
            // then skip all ticking.
            if (client.player == null) {
                return;
            }

            if (!client.isPaused()) {
                if (!PunchyConfig.isModEnabled()) {
                    return;
                }

                EntityCullingCompat.tick();
                LocalPlayer player = client.player;



                // The Better Combat bridge counts as active only under four conditions: its config
                // switch is on, the camera is first person, neither hand is blacklisted, and the
                // first-person-model compat is neither rendering the player nor applying
                // third-person animations. The flag is pushed every tick, so turning off any
                // condition restores the bridge's previous display.
                if (BetterCombatCompat.isAvailable()) {
                    boolean firstPerson = client.options.getCameraType().isFirstPerson();
                    boolean hasBlacklistedHand =
                            PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                                    || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                    boolean firstPersonModelActive =
                            FirstPersonModelCompat.isRenderingPlayer()
                                    || FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client);
                    boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                            && firstPerson
                            && !hasBlacklistedHand
                            && !firstPersonModelActive;

                    BetterCombatCompat.applyVanillaItemDisplay(compatActive);
                    if (compatActive) {
                        BetterCombatCompat.forceStopAttackAnimation(player);
                        // Item poses are only suppressed when the animation manager reports no
                        // blacklisted hand. Otherwise only the attack animation is stopped.
                        if (!PunchyAnimationManager.isAnyHandBlacklisted()) {
                            BetterCombatCompat.suppressItemPoses(player);
                        }
                    }
                }

                if (SpellEngineCompat.isAvailable()) {
                    boolean firstPerson = client.options.getCameraType().isFirstPerson();
                    boolean hasBlacklistedHand =
                            PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                                    || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                    // Spell Engine uses the same config switch as Better Combat, but it ignores
                    // the first-person-model check.
                    boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                            && firstPerson
                            && !hasBlacklistedHand;
                    SpellEngineCompat.applyFirstPersonAnimations(compatActive);
                }

                FirstPersonModelCompat.tick(client);

                PunchyAnimationManager.enforceBlacklist(client);

                // Every handler is advanced by 0.05 seconds, which is one tick at Minecraft's 20
                // ticks per second, scaled by the speed set from config in init and on reload.
                float speed = PunchyAnimationManager.ANIMATION_SPEED;
                PunchyAnimationManager.POSE_HANDLER.tick(0.05F, speed);
                // Runs after the pose handler advances and before the swim handler, so the source
                // hand follows the clip this tick's pose update selected.
                PunchyAnimationManager.syncSourceHandToActiveClip();
                PunchyAnimationManager.SWIM_HANDLER.tick(0.05F, speed);
                PunchyThirdPersonAnimationManager.tick(client);

                MINING_STATE.tick(client);
                MUD_STATE.tick(client);
                SweatStateMachine.stopWet();
                CONSUME_STATE.tick(client);
                USE_STATE.tick(client);



                BOW_STATE.tick(client);
                CROSSBOW_STATE.tick(client);
                SPEAR_STATE.tick(client);
                SHIELD_STATE.tick(client);
                TRIDENT_STATE.tick(client);
                FIRE_STATE.tick(client);
                ATTACK_STATE.tick(client);
                FALLING_STATE.tick(client);
                INSPECT_STATE.tick(client);
                TRIGGERABLE_STATE.tick(client);
                BedrockItemSystem.get().tick(client);
                SWIM_STATE.tick(client);
                CRAWL_STATE.tick(client);
                CLIMB_STATE.tick(client);
                // When boat animations are disabled, the rowing machine is stopped on every tick
                // rather than simply left untouched. This stops a row that was running when the
                // option was switched off.
                if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
                    ROW_STATE.tick(client);
                } else {
                    ROW_STATE.stop();
                }

                WAKE_UP_STATE.tick(client);
                HAND_EQUIP_STATE.tick(client);
                if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
                    BOAT_PADDLE_STATE.tick(client);
                } else {
                    // As with rowing, disabling boat animations clears the paddle overrides
                    // instead of leaving the last values applied.
                    BOAT_PADDLE_STATE.clearOverrides();
                }
                ModelPartsSystem.get().tick(client);
                if (!PunchyConfig.disableNativeItemPhysics()) {
                    // Mace physics only advances while native item physics are allowed. Otherwise
                    // it is left at whatever state it last reached.
                    MacePhysics.get().tick(player);
                }
                InterfaceDelayState.tick(client);

                // These updates run after every state machine has ticked, so they read this tick's
                // states rather than the previous tick's.
                PunchyAnimationManager.updateUseMeshSuppression(client);
                PunchyAnimationManager.updateItemOverrides(client);
                PunchyAnimationManager.updateSoundEffects(client);
            }
        });
    }

    /**
     * Any early exit marks resources as not ready, so the end-of-tick callback retries on the next
     * tick.
     */
    private static void onResourceReload(ResourceManager resourceManager) {
        if (resourceManager == null) {
            RESOURCES_READY = false;
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameDirectory == null) {
            RESOURCES_READY = false;
            return;
        }

        // Config is reloaded first, so the speed, tuning profiles and loaders below all read
        // current settings. Saved tuning profiles are restored before the tuning config is applied
        // from resources.
        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        TuningStartupBootstrap.restoreActiveProfilesForStartup();
        PunchyTuningConfig.loadAndApply(resourceManager);
        ModelPartsSystem.get().onResourceReload(resourceManager);
        BedrockItemSystem.get().onResourceReload(resourceManager);
        EmfEtfCemCompat.onResourceReload(resourceManager);
        PunchyAnimationManager.loadAnimations(resourceManager);
        PunchyThirdPersonAnimationManager.loadAnimations(resourceManager);

        // Readiness needs either both core hand clips or at least one mix-pack animation name. If
        // neither loads, this method runs again on every tick until one does.
        boolean coreClipsReady =
                PunchyAnimationManager.HAND_IN_CLIP != null
                        && PunchyAnimationManager.HAND_OUT_CLIP != null;
        boolean mixCatalogReady = !PunchyAnimationManager.getMixPackAnimationNames().isEmpty();
        RESOURCES_READY = coreClipsReady || mixCatalogReady;
    }

}
