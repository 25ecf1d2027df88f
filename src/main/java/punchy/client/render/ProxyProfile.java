package punchy.client.render;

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
}
