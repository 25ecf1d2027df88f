// Stand-in for the game: a block type; here every solid block is a full cube.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final boolean solid;
    private final BlockState defaultState;

    /** A solid block blocks motion (a full cube); air and liquids do not. */
    public Block(boolean solid) {
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }
}
