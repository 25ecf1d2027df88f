/*
 * Answers three water-overlay questions for an arm. Each one finds the stack that arm holds
 * through PunchyAnimationManager.getHandForArm, looks up that stack's definition in the
 * BedrockItemSystem singleton and reads one flag from it. These are the Bedrock counterparts of
 * ItemAnimationManager's queries, which read custom animation entries instead.
 */
package punchy.client.bedrockitems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PunchyAnimationManager;

/**
 * Answers whether the Bedrock item held in an arm asks to suppress a water overlay.
 */
public final class BedrockItemAnimationManager {
	private BedrockItemAnimationManager() {
	}

	public static boolean isSwimSuppressed(HumanoidArm arm) {
		BedrockItemDefinition def = resolveDefinition(arm);
		return def != null && def.disableSwimAnimation();
	}

	public static boolean isWalkOnWaterSuppressed(HumanoidArm arm) {
		BedrockItemDefinition def = resolveDefinition(arm);
		return def != null && def.disableWalkOnWaterAnimation();
	}

	public static boolean isRainDryOutSuppressed(HumanoidArm arm) {
		BedrockItemDefinition def = resolveDefinition(arm);
		return def != null && def.disableRainDryOut();
	}

	/**
	 * Null when the arm, the client or the player is missing, and each query turns null into
	 * false, so without a player nothing is suppressed.
	 */
	private static BedrockItemDefinition resolveDefinition(HumanoidArm arm) {
		Minecraft client = Minecraft.getInstance();
		if (arm == null || client == null || client.player == null) {
			return null;
		}
		ItemStack stack = client.player.getItemInHand(PunchyAnimationManager.getHandForArm(client, arm));
		return BedrockItemSystem.get().resolveDefinition(stack);
	}
}
