package punchy.compat.entityculling;

/**
 * Hook for Entity Culling. The tick changes nothing.
 */
public final class EntityCullingCompat {

    private EntityCullingCompat() {
    }

    public static void tick() {
    }
}
