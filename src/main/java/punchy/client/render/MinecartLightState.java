package punchy.client.render;

/**
 * Packed light carried by a minecart render state; -1 means not set.
 */
public interface MinecartLightState {

    /**
     * Stores the packed light as given; -1 marks it unset.
     */
    void punchy$setLight(int light);

    int punchy$getLight();
}
