/*
 * Plays the wake-up clip on both arms once, on the first tick the local player is no longer
 * sleeping after having slept.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class WakeUpStateMachine {
    private boolean wasSleeping;

    public void tick(Minecraft client) {
        // Clearing the flag when there is no player keeps a later session from starting with a
        // wake-up.
        if (client == null || client.player == null) {
            wasSleeping = false;
            return;
        }

        boolean sleeping = client.player.isSleeping();
        if (sleeping) {
            wasSleeping = true;
            return;
        }

        if (wasSleeping) {
            wasSleeping = false;
            triggerWakeUp();
        }
    }

    private void triggerWakeUp() {
        AnimationClip clip = PunchyAnimationManager.WAKE_UP_CLIP;
        if (clip == null) {
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // A different clip already playing is left alone; a wake_up clip that is still playing is
        // restarted.
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && current != null && !PunchyAnimationManager.isClipNamed(current, "wake_up")) {
            return;
        }

        PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, false);
    }

}
