/*
 * Static flags fed by mining start, continue and stop calls. They record whether mining is
 * ongoing, whether a start is waiting for a single consumer, and whether the block being mined is
 * one of four mud blocks. A null position always reads as not mud.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class MiningActionTracker {
  private static boolean miningActive;
  private static boolean triggered;
  private static boolean miningMud;

  private MiningActionTracker() {}

  public static void recordStart() {
    recordStart(null);
  }

  public static void recordContinue() {
    recordContinue(null);
  }

  public static void recordStart(BlockPos pos) {
    miningActive = true;
    // Only a start sets the trigger; continue calls never raise it.
    triggered = true;
    miningMud = isMudAt(pos);
  }

  public static void recordContinue(BlockPos pos) {
    miningActive = true;
    // Rechecked on every call, so moving onto another block updates the mud flag.
    miningMud = isMudAt(pos);
  }

  public static void recordStop() {
    miningActive = false;
    miningMud = false;
  }

  public static boolean isMiningActive() {
    return miningActive;
  }

  public static boolean isMiningMud() {
    return miningMud;
  }

  /**
   * Returns true once per start and false until the next recordStart; several starts before a
   * consume collapse into one.
   */
  public static boolean consumeTrigger() {
    if (!triggered) {
      return false;
    }
    triggered = false;
    return true;
  }

  private static boolean isMudAt(BlockPos pos) {
    Minecraft mc = Minecraft.getInstance();
    if (mc == null || mc.level == null || pos == null) {
      return false;
    }
    return isMudBlock(mc.level.getBlockState(pos));
  }

  private static boolean isMudBlock(BlockState state) {
    if (state == null) {
      return false;
    }
    // Only mud, packed mud, mud bricks and muddy mangrove roots count.
    return state.is(Blocks.MUD)
        || state.is(Blocks.PACKED_MUD)
        || state.is(Blocks.MUD_BRICKS)
        || state.is(Blocks.MUDDY_MANGROVE_ROOTS);
  }
}
