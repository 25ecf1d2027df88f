// Stand-in for the game: an item type with its default components, tags, use animation and use duration.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class Item {
    private final DataComponentMap components;
    private final Set<TagKey<Item>> tags;
    private final ItemUseAnimation useAnimation;
    private final int useDuration;

    public Item(Properties properties) {
        this.components = DataComponentMap.of(new LinkedHashMap<>(properties.components));
        this.tags = Set.copyOf(properties.tags);
        this.useAnimation = properties.useAnimation;
        this.useDuration = properties.useDuration;
    }

    public DataComponentMap components() {
        return components;
    }

    /**
     * Checks only the tags given to the Properties; in the game, item tags come from tag data
     * loaded into the registry.
     */
    public boolean is(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return useAnimation;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return useDuration;
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private final Set<TagKey<Item>> tags = new LinkedHashSet<>();
        private ItemUseAnimation useAnimation = ItemUseAnimation.NONE;
        private int useDuration;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties durability(int maxDamage) {
            // Sets only the max damage and a damage of 0; the game's version also caps the stack
            // size at 1.
            return component(DataComponents.MAX_DAMAGE, maxDamage).component(DataComponents.DAMAGE, 0);
        }

        @SafeVarargs
        public final Properties tags(TagKey<Item>... tags) {
            this.tags.addAll(List.of(tags));
            return this;
        }

        /** Held in use with this animation for this many ticks (food, drinks, bows, shields, ...). */
        public Properties use(ItemUseAnimation animation, int duration) {
            this.useAnimation = animation;
            this.useDuration = duration;
            return this;
        }
    }
}
