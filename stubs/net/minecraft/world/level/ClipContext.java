// Stand-in for the game: a ray from one point to another, for Level.clip.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /**
     * Block, fluid and entity are ignored here; in the game they choose which shapes stop the ray.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Which block shapes stop the ray: COLLIDER = blocks that block motion. */
    public enum Block {
        COLLIDER
    }

    /** Which fluids stop the ray: NONE = none. */
    public enum Fluid {
        NONE
    }
}
