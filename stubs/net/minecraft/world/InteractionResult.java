// Stand-in for the game: the outcome of a use or interaction.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS(true),
    CONSUME(true),
    PASS(false);

    private final boolean consumesAction;

    InteractionResult(boolean consumesAction) {
        this.consumesAction = consumesAction;
    }

    public boolean consumesAction() {
        return consumesAction;
    }
}
