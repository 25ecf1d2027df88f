package punchy.client.render;

import java.util.HashMap;
import java.util.Map;

/**
 * The pose of a render proxy (chest, fluid, glint, paddle, fishing line); takes scale last.
 */
public class ProxyProfile {
    public float offX;
    public float offY;
    public float offZ;
    public float rotX;
    public float rotY;
    public float rotZ;
    public float scale;

    public ProxyProfile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
        this.offX = offX;
        this.offY = offY;
        this.offZ = offZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        this.scale = scale;
    }

    /**
     * The profiles of one proxy per kind and side. A proxy without sides uses the right one. A null
     * kind holds nothing.
     */
    static final class Store<K, P extends ProxyProfile> {
        private final Map<K, P> right = new HashMap<>();
        private final Map<K, P> left = new HashMap<>();

        /**
         * A null kind is dropped, so the maps never hold a null key and get(null, side) finds
         * nothing.
         */
        void put(K kind, boolean left, P profile) {
            if (kind != null) {
                side(left).put(kind, profile);
            }
        }

        P get(K kind, boolean left) {
            return side(left).get(kind);
        }

        void remove(K kind, boolean left) {
            side(left).remove(kind);
        }

        /**
         * True selects the left map. False selects the right map, which a proxy without sides
         * always uses.
         */
        private Map<K, P> side(boolean left) {
            return left ? this.left : right;
        }
    }
}
