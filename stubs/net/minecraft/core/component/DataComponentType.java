// Stand-in for the game: the type of a data component on an item stack.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        public DataComponentType<T> build() {
            return new DataComponentType<T>() {
            };
        }
    }
}
