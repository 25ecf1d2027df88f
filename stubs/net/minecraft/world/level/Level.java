// Stand-in for the game: a level holding plain state a run or a test sets: blocks by position (air elsewhere; a
// liquid block gives its fluid), game time, day time, rain and thunder levels, and one biome everywhere.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    // The enchantments are data-driven in the game; here they are a fixed registry shared by every level.
    private static final RegistryAccess REGISTRIES = new RegistryAccess.ImmutableRegistryAccess(
            BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.DATA_COMPONENT_TYPE, enchantments());

    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public long gameTime;
    public long dayTime;
    public float rainLevel;
    public float thunderLevel;
    public Identifier biome = Identifier.withDefaultNamespace("plains");
    private final Biome biomeValue = new Biome();

    protected Level() {
    }

    private static Registry<Enchantment> enchantments() {
        MappedRegistry<Enchantment> registry = new MappedRegistry<>(Registries.ENCHANTMENT);
        registry.register(Enchantments.RIPTIDE.identifier(), new Enchantment());
        registry.register(Enchantments.LOYALTY.identifier(), new Enchantment());
        return registry;
    }

    public RegistryAccess registryAccess() {
        return REGISTRIES;
    }

    public BlockState getBlockState(BlockPos pos) {
        // There is no build height here, so any position holds what was set, or air; the game
        // gives void air outside the build height.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) {
            blocks.remove(pos.immutable());
        } else {
            blocks.put(pos.immutable(), state);
        }
        // Always true, and the flags are ignored; the game returns false when the position is
        // outside the build height or the state does not change.
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return thunderLevel * rainLevel > 0.9F;
    }

    /** Raining, and nothing solid or liquid above the position. */
    public boolean isRainingAt(BlockPos pos) {
        // The biome is not consulted here; the game also requires that the biome rains, not snows,
        // at the position.
        if (!isRaining()) return false;
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos p = entry.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY()
                    && (entry.getValue().blocksMotion() || !entry.getValue().getFluidState().isEmpty())) {
                return false;
            }
        }
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // The position is ignored, so every position has the biome in the field; the game looks up
        // the biome at the position.
        return new Holder.Reference<>(ResourceKey.create(Registries.BIOME, biome), biomeValue);
    }

    /** Walks the ray block by block; the first block that blocks motion is hit on the face the ray entered. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double nextX = stepX > 0 ? (x + 1 - from.x) * deltaX : stepX < 0 ? (from.x - x) * deltaX : Double.POSITIVE_INFINITY;
        double nextY = stepY > 0 ? (y + 1 - from.y) * deltaY : stepY < 0 ? (from.y - y) * deltaY : Double.POSITIVE_INFINITY;
        double nextZ = stepZ > 0 ? (z + 1 - from.z) * deltaZ : stepZ < 0 ? (from.z - z) * deltaZ : Double.POSITIVE_INFINITY;
        Direction face = facing(-dx, -dy, -dz);
        double t = 0.0;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            // Only solid blocks, as full cubes, stop the ray; the game tests the block shapes and
            // fluids chosen by the context.
            if (getBlockState(pos).blocksMotion()) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, pos);
            }
            if (nextX < nextY && nextX < nextZ) {
                t = nextX;
                nextX += deltaX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY < nextZ) {
                t = nextY;
                nextY += deltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = nextZ;
                nextZ += deltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, facing(-dx, -dy, -dz), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction facing(double x, double y, double z) {
        if (Math.abs(y) >= Math.abs(x) && Math.abs(y) >= Math.abs(z)) return y >= 0 ? Direction.UP : Direction.DOWN;
        if (Math.abs(x) >= Math.abs(z)) return x >= 0 ? Direction.EAST : Direction.WEST;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Particles are not drawn here. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
