// Stand-in for the game: a block's state (one default state per block here).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        // Only Blocks.AIR counts; the game also counts cave air and void air.
        return block == Blocks.AIR;
    }

    public boolean blocksMotion() {
        return block.isSolid();
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }
}
