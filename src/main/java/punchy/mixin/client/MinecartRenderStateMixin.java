/*
 * Adds a packed light value to the minecart render state through MinecartLightState; it stays -1,
 * meaning unset, until the setter is called.
 */
package punchy.mixin.client;

import net.minecraft.client.renderer.entity.state.MinecartRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import punchy.client.render.MinecartLightState;

@Mixin(MinecartRenderState.class)
public class MinecartRenderStateMixin implements MinecartLightState {

    @Unique
    private int punchy$light = -1;

    @Override
    public void punchy$setLight(int light) {
        this.punchy$light = light;
    }

    @Override
    public int punchy$getLight() {
        return this.punchy$light;
    }
}
