package punchy.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;

/**
 * Instruments {@link MultiPlayerGameMode} to report block-breaking actions to
 * {@link MiningActionTracker}.
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMiningMixin {

    /**
     * Records the start of a mining action when starting to destroy a block succeeds.
     */
    @Inject(method = "startDestroyBlock", at = @At("RETURN"))
    private void punchy$onStartDestroy(BlockPos pos, Direction direction,
                                       CallbackInfoReturnable<Boolean> cir) {
        // Boolean.TRUE.equals also treats a null return as failure.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordStart(pos);
        }
    }

    /**
     * Records continued mining when continuing to destroy a block succeeds.
     */
    @Inject(method = "continueDestroyBlock", at = @At("RETURN"))
    private void punchy$onContinueDestroy(BlockPos pos, Direction direction,
                                          CallbackInfoReturnable<Boolean> cir) {
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordContinue(pos);
        }
    }

    /**
     * Records the end of the mining action.
     */
    @Inject(method = "stopDestroyBlock", at = @At("HEAD"))
    private void punchy$onStopDestroy(CallbackInfo ci) {
        // At HEAD so the stop is recorded even if the method exits early.
        MiningActionTracker.recordStop();
    }
}
