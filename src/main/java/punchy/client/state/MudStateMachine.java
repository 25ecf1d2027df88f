/*
 * Tracks how much mud coats one of the player's arms on the client. While the player mines mud the
 * amount rises each tick; in water it is cleared either at once or scaled down in step with the
 * dry-out animation. mudAmount and mudArm are static, so the static getters read a value shared by
 * every instance, while the water and dry-out flags belong to each instance. The fade starts from
 * mudStartAmount, which only isWaitingDryOut captures.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public final class MudStateMachine {
    /**
     * At 0.02 per tick, a clean arm becomes fully muddy (1.0) after 50 ticks of mining mud.
     */
    private static final float MUD_GAIN_PER_TICK = 0.02f;
    private static float mudAmount = 0f;
    private static HumanoidArm mudArm = HumanoidArm.RIGHT;

    private boolean wasInWater;
    private boolean waitingDryOut;
    private float mudStartAmount = 0f;

    public void tick(Minecraft client) {
        if (client == null || client.player == null || client.gameMode == null) return;
        if (!PunchyConfig.enableMud()) return;

        // Standing in water counts as well as being submerged.
        boolean inWater = client.player.isInWater() || client.player.isUnderWater();

        boolean miningMud = MiningActionTracker.isMiningActive() && MiningActionTracker.isMiningMud()
                && !client.gameMode.isSpectator();
        if (miningMud) {
            // The mud moves to whichever arm is the main arm now.
            mudArm = client.player.getMainArm();
            mudAmount = Math.min(1.0f, mudAmount + MUD_GAIN_PER_TICK);
        } else if (mudAmount > 0f && inWater) {
            if (!PunchyConfig.enableDryOutAnimation()) {
                waitingDryOut = false;
                mudAmount = 0f;
                // wasInWater is updated before the early return so that entering water is still
                // detected correctly on later ticks.
                wasInWater = inWater;
                return;
            }
            if (!wasInWater) {
                // Only the tick that enters water arms the wait for the dry-out clip.
                waitingDryOut = true;
            }
            if (isDryOutPlaying()) {
                waitingDryOut = false;
                // The amount scales down from the captured start. For example, a start of 0.8 at a
                // quarter of the clip gives 0.6.
                mudAmount = Math.max(0f, mudStartAmount * (1.0f - dryOutProgress()));
            } else if (!waitingDryOut) {
                // If we are in water, the clip is not playing and nothing is waiting for it, the
                // mud is dropped at once.
                mudAmount = 0f;
            }
        }

        wasInWater = inWater;
    }

    public static int getStageForArm(HumanoidArm arm) {
        // A stage is reported only for the arm that holds the mud. For example, 0.5 on that arm
        // gives stage 2 and the other arm gets 0.
        if (arm == null || arm != mudArm) return 0;
        if (mudAmount <= 0f) return 0;
        if (mudAmount < 0.34f) return 1;
        if (mudAmount < 0.67f) return 2;
        return 3;
    }

    public static boolean hasMud() {
        return mudAmount > 0f;
    }

    public static float getMudAmount() {
        return mudAmount;
    }

    public static boolean isDryOutPlaying() {
        return PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.DRY_OUT_CLIP;
    }

    private float dryOutProgress() {
        AnimationClip clip = PunchyAnimationManager.DRY_OUT_CLIP;
        if (clip == null) return 0f;
        float length = clip.getLength();
        if (length <= 0f) return 0f;
        float t = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        return Mth.clamp(t / length, 0f, 1f);
    }

    public boolean isWaitingDryOut() {
        // Besides reporting the flag, this snapshots the current amount as the level the dry-out
        // fade scales from.
        if (waitingDryOut) {
            mudStartAmount = mudAmount;
        }
        return waitingDryOut;
    }

}
