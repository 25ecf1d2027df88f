// Stand-in for the game: the built-in registries, filled with the stand-in's blocks, items and component types.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    // The game bootstraps its content before anything reads a registry; here the first lookup loads the class
    // whose constants register it.
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, null, () -> load(DataComponents.class));
    public static final Registry<Block> BLOCK =
            new MappedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"), () -> load(Blocks.class));
    public static final Registry<Item> ITEM =
            new MappedRegistry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"), () -> load(Items.class));

    private BuiltInRegistries() {
    }

    private static void load(Class<?> content) {
        try {
            Class.forName(content.getName(), true, content.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
