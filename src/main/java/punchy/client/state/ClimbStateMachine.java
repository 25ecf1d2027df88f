package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

/**
 * Loops the climb overlay on SWIM_HANDLER while the player moves on a climbable block.
 */
public class ClimbStateMachine extends OverlayLoopStateMachine {
    public ClimbStateMachine() {
        super("climb");
    }

    @Override
    boolean isActive(Minecraft client) {
        // client.player is dereferenced unchecked, so this must only be asked while a player
        // exists.
        return PunchyConfig.enableClimbAnimation()
            && client.player.onClimbable()
            && isMovingOnLadder(client);
    }

    /**
     * Movement input, a jump, or a vertical speed while off the ground (sliding down) counts;
     * holding still or sneaking on the ladder does not.
     */
    private boolean isMovingOnLadder(Minecraft client) {
        if (OverlayLoopStateMachine.isMoving(client) || client.options.keyJump.isDown()) {
            return true;
        }
        // Only while off the ground, so standing at the foot of a ladder does not count. The 0.01
        // margin ignores tiny residual vertical speed.
        return !client.player.onGround() && Math.abs(client.player.getDeltaMovement().y) > 0.01;
    }
}
