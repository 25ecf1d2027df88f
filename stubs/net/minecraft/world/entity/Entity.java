// Stand-in for the game: an entity with plain position, motion, rotation and flag state a run or a test sets.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds position, motion, rotation and state flags as plain fields set from outside; motion is
 * never added to the position here, unlike the game, whose tick also updates fire, fluids and
 * other state.
 */
public abstract class Entity {
    public Level level;
    public int tickCount;
    public double fallDistance;

    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public float eyeHeight = 1.62F;
    public float bbWidth = 0.6F;
    public float bbHeight = 1.8F;

    public boolean onGround;
    public boolean inWater;
    public boolean inLava;
    public boolean underWater;
    public boolean swimming;
    /** The swimming/crawling pose: swimming in water, crawling out of it. */
    public boolean visuallySwimming;
    public boolean sprinting;
    public boolean shiftKeyDown;
    public boolean crouching;
    public boolean noGravity;
    private int remainingFireTicks;
    public Entity vehicle;

    protected final RandomSource random = RandomSource.create();

    protected Entity(Level level) {
        this.level = level;
    }

    /** One tick: the previous rotation becomes the current one. */
    public void tick() {
        tickCount++;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Level level() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + eyeHeight, z);
    }

    public AABB getBoundingBox() {
        double half = bbWidth / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean isUnderWater() {
        return underWater;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isVisuallyCrawling() {
        return visuallySwimming && !inWater;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean isCrouching() {
        return crouching;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    /**
     * Counts only the fire ticks, unlike the game, which also checks fire immunity and, on the
     * client, the synced burning flag.
     */
    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }
}
