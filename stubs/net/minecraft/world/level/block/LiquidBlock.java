// Stand-in for the game: a liquid block (water); its fluid fills the position.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        super(false);
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }
}
