package punchy.client.access;

import org.joml.Matrix4f;

/**
 * A model part that can take a whole transform in place of its own pose, in model pixel units.
 * Mixed into ModelPart.
 */
public interface TransformablePart {
    // Null clears the explicit transform, so the part's own pose applies again.
    void punchy$setExplicitTransform(Matrix4f matrix);

    /**
     * Counterpart of punchy$setExplicitTransform, in the same model pixel units.
     */
    Matrix4f punchy$getExplicitTransform();
}
