package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.access.TransformablePart;

/**
 * Lets a model part carry an explicit matrix that replaces its vanilla pose; null keeps vanilla
 * behaviour.
 */
@Mixin(ModelPart.class)
public class ModelPartMixin implements TransformablePart {

    @Unique
    private Matrix4f punchy$explicitMatrix;

    @Override
    public void punchy$setExplicitTransform(Matrix4f matrix) {
        this.punchy$explicitMatrix = matrix;
    }

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        return punchy$explicitMatrix;
    }

    @Inject(method = "translateAndRotate", at = @At("TAIL"))
    private void punchy$applyExplicitTransformAtTail(PoseStack poseStack, CallbackInfo ci) {
        if (punchy$explicitMatrix == null) {
            return;
        }

        ModelPart self = (ModelPart) (Object) this;

        // The explicit matrix uses pixel units like ModelPart x/y/z; dividing translation by 16
        // converts to block units, e.g. 8 becomes 0.5.
        Matrix4f explicit = new Matrix4f(punchy$explicitMatrix);
        Vector3f translation = explicit.getTranslation(new Vector3f());
        translation.div(16.0f);
        explicit.setTranslation(translation);

        // Calculate what vanilla transformation would be applied by translateAndRotate
        // We build this step by step to match the order in ModelPart.translateAndRotate
        Matrix4f vanilla = new Matrix4f()
                .translate(self.x / 16.0f, self.y / 16.0f, self.z / 16.0f)
                .rotateZ(self.zRot)
                .rotateY(self.yRot)
                .rotateX(self.xRot)
                .scale(self.xScale, self.yScale, self.zScale);

        // Calculate the relative correction needed:
        // explicit = vanilla * correction
        // correction = vanilla^-1 * explicit
        Matrix4f correction = vanilla.invert(new Matrix4f()).mul(explicit);

        // Apply the correction as the FINAL step to the pose stack.
        // Since this is at TAIL, all children of this part will inherit this correction.
        poseStack.mulPose(correction);
    }
}
