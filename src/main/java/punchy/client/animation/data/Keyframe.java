package punchy.client.animation.data;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One key of a bone track. Any channel may be null when the file sets no value for it at this
 * time. Values are in the loader's model space: pixels, degrees and scale factors.
 */
public record Keyframe(float timeStamp, Vector3f position, Vector3f rotationEuler, Quaternionf rotation,
                       Vector3f scale, String interpolation) {

    // The loaders read only numeric channels, so no key carries an expression.
    public Object positionExpression() {
        return null;
    }

    public Object rotationExpression() {
        return null;
    }

    public Object scaleExpression() {
        return null;
    }

    /**
     * Without an expression the static value is returned whatever the evaluation time.
     */
    public Vector3f sampledPosition(float evalTime) {
        // Returns the stored vector itself; changing it changes the key for every clip sharing the
        // track.
        return position;
    }

    /**
     * May be null like the channel it returns, so callers must check.
     */
    public Vector3f sampledRotationEuler(float evalTime) {
        return rotationEuler;
    }

    public Vector3f sampledScale(float evalTime) {
        return scale;
    }
}
