// Stand-in for the game: the items the mod names and the runs and tests hold, with their classes, tags,
// components, use animations and use durations.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** Held in use until released (bows, shields, tridents, spears). */
    private static final int HELD = 72000;
    /**
     * Every durable item here has 100; in the game each item has its own maximum, such as 384 for
     * the bow.
     */
    private static final int DURABILITY = 100;
    private static final KineticWeapon SPEAR_CHARGE = new KineticWeapon(10,
            Optional.of(new KineticWeapon.Condition(40)), Optional.of(new KineticWeapon.Condition(80)),
            Optional.of(new KineticWeapon.Condition(120)));

    public static final Item AIR = register("air", new Item(new Item.Properties()));

    public static final Item WOODEN_AXE = register("wooden_axe", tool(ItemTags.AXES));
    public static final Item WOODEN_SWORD = register("wooden_sword", tool(ItemTags.SWORDS));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", tool(ItemTags.PICKAXES));
    public static final Item IRON_AXE = register("iron_axe", tool(ItemTags.AXES));
    public static final Item IRON_SHOVEL = register("iron_shovel", tool(ItemTags.SHOVELS));
    public static final Item IRON_HOE = register("iron_hoe", tool(ItemTags.HOES));
    public static final Item IRON_SWORD = register("iron_sword", tool(ItemTags.SWORDS));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", tool(ItemTags.PICKAXES));
    public static final Item DIAMOND_SWORD = register("diamond_sword", tool(ItemTags.SWORDS));

    public static final Item BOW = register("bow",
            new BowItem(new Item.Properties().durability(DURABILITY).use(ItemUseAnimation.BOW, HELD)));
    /**
     * The game's crossbow reports a use duration of 72000 and keeps its 25-tick charge time apart;
     * here 25 is the use duration itself.
     */
    public static final Item CROSSBOW = register("crossbow",
            new CrossbowItem(new Item.Properties().durability(DURABILITY).use(ItemUseAnimation.CROSSBOW, 25)));
    public static final Item SHIELD = register("shield",
            new ShieldItem(new Item.Properties().durability(DURABILITY).use(ItemUseAnimation.BLOCK, HELD)));
    public static final Item TRIDENT = register("trident",
            new TridentItem(new Item.Properties().durability(DURABILITY).use(ItemUseAnimation.TRIDENT, HELD)));
    public static final Item MACE = register("mace", new MaceItem(new Item.Properties().durability(DURABILITY)));
    public static final Item WOODEN_SPEAR = register("wooden_spear", spear());
    public static final Item IRON_SPEAR = register("iron_spear", spear());

    public static final Item APPLE = register("apple", new Item(new Item.Properties().use(ItemUseAnimation.EAT, 32)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().use(ItemUseAnimation.EAT, 32)));
    public static final Item MILK_BUCKET = register("milk_bucket",
            new Item(new Item.Properties().use(ItemUseAnimation.DRINK, 32)));

    public static final Item STONE = register("stone", block(Blocks.STONE));
    public static final Item MUD = register("mud", block(Blocks.MUD));
    public static final Item PACKED_MUD = register("packed_mud", block(Blocks.PACKED_MUD));
    public static final Item MUD_BRICKS = register("mud_bricks", block(Blocks.MUD_BRICKS));
    public static final Item MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", block(Blocks.MUDDY_MANGROVE_ROOTS));
    public static final Item SLIME_BLOCK = register("slime_block", block(Blocks.SLIME_BLOCK));

    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item AXOLOTL_BUCKET = register("axolotl_bucket", new Item(new Item.Properties()));

    private Items() {
    }

    /**
     * These tools carry only durability and a tag; the game's tools also carry tool and attribute
     * components.
     */
    private static Item tool(TagKey<Item> tag) {
        return new Item(new Item.Properties().durability(DURABILITY).tags(tag));
    }

    private static Item spear() {
        return new Item(new Item.Properties().durability(DURABILITY).tags(ItemTags.SPEARS)
                .component(DataComponents.KINETIC_WEAPON, SPEAR_CHARGE).use(ItemUseAnimation.SPEAR, HELD));
    }

    private static Item block(Block block) {
        return new BlockItem(block, new Item.Properties());
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
