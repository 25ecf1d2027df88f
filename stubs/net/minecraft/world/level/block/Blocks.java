// Stand-in for the game: the blocks the mod names and the runs and tests place.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(true));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    /**
     * A full cube here; the game's mud has a lower collision box, 14 of 16 pixels tall.
     */
    public static final Block MUD = register("mud", new Block(true));
    public static final Block PACKED_MUD = register("packed_mud", new Block(true));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(true));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(true));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(true));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
