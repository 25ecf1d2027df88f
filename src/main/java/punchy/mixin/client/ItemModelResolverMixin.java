/*
 * Rewrites the item transforms that the resolver has just placed on a hand-held item's render
 * layers. While the holder is using a stack with the same item and components as the one shown,
 * and the arm renderer asks for it, every layer gets a baseline transform. That baseline comes
 * from a per-item, per-context cache or, on a miss, from re-running the resolver on a scratch
 * state with the use-animation suppressor forced on. While the holder is not using an item, the
 * current first-layer transform is stored as the baseline if none exists yet. The creature-bucket
 * animator then runs, and for Better Combat weapons in third-person contexts every layer is set to
 * a vanilla third-person transform. A thread-local flag is raised around each nested resolve so
 * that this hook does not process its own scratch results.
 */
package punchy.mixin.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.UseAnimationSuppressor;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

@Mixin(ItemModelResolver.class)
public class ItemModelResolverMixin {

    /**
     * True only while resolveNeutralizedBaselineTransform or resolveVanillaTransform runs its
     * nested resolver call; the RETURN hook returns at once while it is set, so the scratch state
     * is neither post-processed nor able to recurse back into another nested resolve.
     */
    private static final ThreadLocal<Boolean> PUNCHY_REENTRANT = ThreadLocal.withInitial(() -> false);
    /**
     * Keyed by Item alone, so stacks of one item with different components share a single entry
     * per display context. The map is plain and never cleared here. Transforms are copied on store
     * and again on read, so a transform handed to layers never aliases the stored vectors.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> BASELINE_DISPLAY_CACHE = new HashMap<>();

    /**
     * Null or empty stacks are never blacklisted. For a player in a hand context the decision is
     * made per logical hand; for non-hand contexts or owners that are not players it is made from
     * the stack itself.
     */
    private static boolean isBlacklistedForDisplay(ItemStack stack,
                                                   ItemDisplayContext displayContext,
                                                   ItemOwner owner) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        if (owner instanceof Player player) {
            InteractionHand hand = resolveInteractionHand(player, displayContext);
            if (hand == null) {
                return PunchyConfig.isItemBlacklisted(stack);
            }
            return PunchyConfig.isHandBlacklisted(player, hand);
        }

        return PunchyConfig.isItemBlacklisted(stack);
    }

    /**
     * Maps the physical side named by the context to a logical hand through the player's main arm.
     * Example: a player whose main arm is LEFT, shown in THIRD_PERSON_RIGHT_HAND, gives arm RIGHT
     * with mainRight false, so the result is OFF_HAND. Any non-hand context gives null.
     */
    private static InteractionHand resolveInteractionHand(Player player,
                                                           ItemDisplayContext displayContext) {
        if (player == null || displayContext == null) {
            return null;
        }

        HumanoidArm arm;
        if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            arm = HumanoidArm.RIGHT;
        } else if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            arm = HumanoidArm.LEFT;
        } else {
            return null;
        }

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }

        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Runs at RETURN, so the state already holds the resolver's layers and transforms. The steps
     * run in a fixed order: neutralize or record the baseline, then the bucket animator, then the
     * Better Combat override. Because the steps run in that order, the weapon override overwrites
     * anything the earlier steps set on the layers.
     */
    @Inject(method = "updateForTopItem", at = @At("RETURN"))
    private void punchy$postProcessTopItem(ItemStackRenderState state,
                                           ItemStack stack,
                                           ItemDisplayContext displayContext,
                                           Level level,
                                           ItemOwner owner,
                                           int seed,
                                           CallbackInfo ci) {
        if (PUNCHY_REENTRANT.get()) {
            return;
        }

        if (stack == null
                || stack.isEmpty()
                || isBlacklistedForDisplay(stack, displayContext, owner)
                || !isHandDisplayContext(displayContext)) {
            return;
        }

        // Owners that are not living entities leave this null, and shouldNeutralizeUseTransforms
        // then returns false for them.
        LivingEntity living = owner instanceof LivingEntity livingEntity ? livingEntity : null;

        if (shouldNeutralizeUseTransforms(stack, displayContext, living)) {
            ItemTransform baseline = getCachedBaselineTransform(stack, displayContext);
            if (baseline == null) {
                // A cache miss costs a full nested resolve; only a non-null result is cached, so a
                // miss that resolves to nothing is retried on the next frame.
                baseline = resolveNeutralizedBaselineTransform(stack, displayContext, level, owner, seed);
                if (baseline != null) {
                    cacheBaselineTransform(stack, displayContext, baseline);
                }
            }
            if (baseline != null) {
                applyTransformToLayers(state, baseline);
            }
        } else if (living == null || !living.isUsingItem()) {
            // The baseline is recorded only while the holder is not using any item, so a transform
            // changed by a use animation is not stored. An entity using a different stack still
            // counts as using, so nothing is recorded then.
            cacheCurrentBaselineTransform(stack, displayContext, state);
        }

        CreatureBucketAnimator.apply(stack, state, resolveHand(displayContext), displayContext);

        // For Better Combat weapons, apply the cached vanilla third-person transform
        // to all model layers.
        applyVanillaWeaponDisplay(state, stack, displayContext, living);
    }

    /**
     * Accepts only the four first- and third-person hand contexts; every other context makes the
     * hook return early.
     */
    private static boolean isHandDisplayContext(ItemDisplayContext displayContext) {
        return displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * Every condition must hold: a hand context, the renderer's flag, an entity that is using an
     * item, and a use stack equal in item and components to the rendered stack. A matching stack
     * in the other hand therefore also qualifies.
     */
    private static boolean shouldNeutralizeUseTransforms(ItemStack stack,
                                                         ItemDisplayContext displayContext,
                                                         LivingEntity entity) {
        if (stack == null || stack.isEmpty() || !isHandDisplayContext(displayContext)) {
            return false;
        }
        if (!PunchyArmRenderer.shouldNeutralizeUseTransforms()) {
            return false;
        }
        if (entity == null || !entity.isUsingItem()) {
            return false;
        }
        ItemStack useStack = entity.getUseItem();
        if (useStack == null || useStack.isEmpty()) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(stack, useStack);
    }

    /**
     * An existing entry is never replaced, so the first transform recorded for an item and context
     * stays in place for as long as the cache holds it.
     */
    private static void cacheCurrentBaselineTransform(ItemStack stack,
                                                      ItemDisplayContext displayContext,
                                                      ItemStackRenderState state) {
        ItemTransform cached = getCachedBaselineTransform(stack, displayContext);
        if (cached != null) {
            return;
        }
        ItemTransform current = resolveLayerTransform(state);
        if (current != null) {
            cacheBaselineTransform(stack, displayContext, current);
        }
    }

    /**
     * Declared as an instance method because it re-enters this very resolver. The previous
     * suppressor state is saved and restored in the finally block, so forcing set by an outer
     * caller survives even if the nested call throws.
     */
    private ItemTransform resolveNeutralizedBaselineTransform(ItemStack stack,
                                                              ItemDisplayContext displayContext,
                                                              Level level,
                                                              ItemOwner owner,
                                                              int seed) {
        if (stack == null || stack.isEmpty() || displayContext == null) {
            return null;
        }

        ItemStackRenderState baseline = new ItemStackRenderState();
        boolean prevForced = UseAnimationSuppressor.isForced();
        PUNCHY_REENTRANT.set(true);
        UseAnimationSuppressor.force(true);
        try {
            ((ItemModelResolver)(Object)this).updateForTopItem(baseline, stack, displayContext, level, owner, seed);
        } finally {
            UseAnimationSuppressor.force(prevForced);
            PUNCHY_REENTRANT.set(false);
        }

        // The scratch state is discarded after this, so the transform returned here is referenced
        // only by its caller.
        return resolveLayerTransform(baseline);
    }

    /**
     * When Better Combat is active, apply the stored vanilla third-person model
     * transform to all item render layers of weapon stacks.
     */
    private static void applyVanillaWeaponDisplay(ItemStackRenderState state,
                                                  ItemStack stack,
                                                  ItemDisplayContext displayContext,
                                                  LivingEntity entity) {
        if (state == null || stack == null || stack.isEmpty()) {
            return;
        }
        // The entity is passed as the owner, so for a player the hand-based blacklist applies here
        // too.
        if (isBlacklistedForDisplay(stack, displayContext, entity)) {
            return;
        }
        if (entity == null) {
            return;
        }
        // All three gates must pass: the compat layer is present, the config option is enabled,
        // and the stack counts as a weapon.
        if (!BetterCombatCompat.isAvailable()
                || !PunchyConfig.isBetterCombatCompatEnabled()
                || !BetterCombatCompat.isWeaponStack(stack)) {
            return;
        }
        if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }

        // This cache lives in PunchyArmRenderer and is separate from BASELINE_DISPLAY_CACHE, so
        // entries stored by the arm renderer are reused here.
        ItemTransform vanilla = PunchyArmRenderer.getCachedVanillaThirdPersonTransform(stack, displayContext);
        if (vanilla == null) {
            // Cache miss: resolve inline and remember the result.
            vanilla = resolveVanillaTransform(stack, displayContext, entity);
            if (vanilla != null) {
                PunchyArmRenderer.cacheVanillaThirdPersonTransform(stack, displayContext, vanilla);
            }
        }
        if (vanilla == null) {
            return;
        }

        // Override every item layer's transform to vanilla third-person position.
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return;
        }

        // The loop is bounded by both the active count and the array length, so a count larger
        // than the array cannot index past its end.
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            layer.setItemTransform(vanilla);
        }
    }

    /**
     * Returns null at the first missing level (empty stack, no item, no map for the item, no entry
     * for the context); otherwise it returns a fresh copy.
     */
    private static ItemTransform getCachedBaselineTransform(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        Item item = stack.getItem();
        if (item == null) {
            return null;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = BASELINE_DISPLAY_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        ItemTransform cached = perContext.get(context);
        if (cached == null) {
            return null;
        }
        return cloneTransform(cached);
    }

    /**
     * computeIfAbsent creates the per-item EnumMap on first use; a later call for the same context
     * overwrites the stored copy.
     */
    private static void cacheBaselineTransform(ItemStack stack,
                                               ItemDisplayContext context,
                                               ItemTransform transform) {
        if (stack == null || stack.isEmpty() || context == null || transform == null) {
            return;
        }
        Item item = stack.getItem();
        if (item == null) {
            return;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = BASELINE_DISPLAY_CACHE.computeIfAbsent(item,
                key -> new EnumMap<>(ItemDisplayContext.class));
        perContext.put(context, cloneTransform(transform));
    }

    /**
     * Deep-copies the three vectors into new Vector3f instances. If any of the three is null, the
     * result is null rather than a partial transform.
     */
    private static ItemTransform cloneTransform(ItemTransform transform) {
        if (transform == null) {
            return null;
        }
        Vector3fc rotation = transform.rotation();
        Vector3fc translation = transform.translation();
        Vector3fc scale = transform.scale();
        if (rotation == null || translation == null || scale == null) {
            return null;
        }
        return new ItemTransform(new Vector3f(rotation), new Vector3f(translation), new Vector3f(scale));
    }

    /**
     * One transform instance is assigned to every active layer, so those layers share its vectors;
     * callers pass either a cache copy or a transform taken from a discarded scratch state.
     */
    private static void applyTransformToLayers(ItemStackRenderState state, ItemTransform transform) {
        if (state == null || transform == null) {
            return;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            layer.setItemTransform(transform);
        }
    }

    /**
     * Unlike resolveNeutralizedBaselineTransform, this is static: it uses the client's global
     * resolver and updateForLiving, under the same flag and suppressor save-and-restore protocol.
     */
    private static ItemTransform resolveVanillaTransform(ItemStack stack,
                                                         ItemDisplayContext displayContext,
                                                         LivingEntity entity) {
        if (stack == null || stack.isEmpty() || displayContext == null || entity == null) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ItemModelResolver resolver = mc.getItemModelResolver();
        if (resolver == null) {
            return null;
        }

        ItemStackRenderState baseline = new ItemStackRenderState();
        boolean prevForced = UseAnimationSuppressor.isForced();
        PUNCHY_REENTRANT.set(true);
        UseAnimationSuppressor.force(true);
        try {
            resolver.updateForLiving(baseline, stack, displayContext, entity);
        } finally {
            UseAnimationSuppressor.force(prevForced);
            PUNCHY_REENTRANT.set(false);
        }

        return resolveLayerTransform(baseline);
    }

    /**
     * Returns the first active, non-null layer whose transform is non-null; it returns null when
     * there are no active layers or none of them has a transform.
     */
    private static ItemTransform resolveLayerTransform(ItemStackRenderState state) {
        if (state == null) {
            return null;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
            if (transform != null) {
                return transform;
            }
        }
        return null;
    }

    /**
     * Maps by physical side alone, without the main arm: left-hand contexts give OFF_HAND, and
     * every other context gives MAIN_HAND.
     */
    private static InteractionHand resolveHand(ItemDisplayContext displayContext) {
        if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return InteractionHand.OFF_HAND;
        }
        return InteractionHand.MAIN_HAND;
    }
}
