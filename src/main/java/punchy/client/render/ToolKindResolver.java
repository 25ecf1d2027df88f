package punchy.client.render;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/**
 * Sorts item stacks into tuning kinds.
 */
public final class ToolKindResolver {

    private ToolKindResolver() {
    }

    /**
     * The kind an item-specific tuning entry sets for the stack's item wins; otherwise the kind
     * comes from the item itself.
     */
    public static ToolKind resolveItemKind(ItemStack stack, ToolKind fallback) {
        if (stack != null && !stack.isEmpty()) {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            ToolKind override = ToolTuning.getSpecificKind(id);
            if (override != null) {
                return override;
            }
        }
        return resolveItemKindWithoutOverrides(stack, fallback);
    }

    /**
     * The kind from the item alone, never from tuning data, so it is safe to call while tuning
     * data is being loaded: tools by their item tags, block items as BLOCK, an empty hand as
     * EMPTY_HAND, anything else the fallback.
     */
    public static ToolKind resolveItemKindWithoutOverrides(ItemStack stack, ToolKind fallback) {
        // The fallback is never used for a null or empty stack.
        if (stack == null || stack.isEmpty()) {
            return ToolKind.EMPTY_HAND;
        }
        // A stack in several tool tags takes the first match, in this order: pickaxe, axe, hoe,
        // shovel.
        if (stack.is(ItemTags.PICKAXES)) {
            return ToolKind.PICKAXE;
        }
        if (stack.is(ItemTags.AXES)) {
            return ToolKind.AXE;
        }
        if (stack.is(ItemTags.HOES)) {
            return ToolKind.HOE;
        }
        if (stack.is(ItemTags.SHOVELS)) {
            return ToolKind.SHOVEL;
        }
        // Tags are checked first, so a block item that carries a tool tag counts as that tool.
        if (stack.getItem() instanceof BlockItem) {
            return ToolKind.BLOCK;
        }
        return fallback;
    }

    /**
     * The arm kind spelled like the stack's item kind; the fallback for a null stack or an item
     * kind with no arm counterpart.
     */
    public static PlayerArmModelLayer.ToolKind resolveArmKind(ItemStack stack, PlayerArmModelLayer.ToolKind fallback) {
        if (stack == null) {
            return fallback;
        }
        // A null fallback lets a stack that is neither tool, block nor empty reach the caller's
        // fallback.
        ToolKind kind = resolveItemKind(stack, null);
        if (kind == null) {
            return fallback;
        }
        for (PlayerArmModelLayer.ToolKind armKind : PlayerArmModelLayer.ToolKind.values()) {
            // The two enums pair by constant name, so a kind only carries over while both enums
            // spell it the same.
            if (armKind.name().equals(kind.name())) {
                return armKind;
            }
        }
        return fallback;
    }
}
