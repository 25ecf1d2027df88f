package punchy.client.bedrockitems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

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
	 * On a left-handed player the right arm holds the offhand item.
	 */
	private static BedrockItemDefinition resolveDefinition(HumanoidArm arm) {
		Minecraft client = Minecraft.getInstance();
		if (arm == null || client == null || client.player == null) {
			return null;
		}
		LocalPlayer player = client.player;
		boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
		ItemStack stack = (arm == HumanoidArm.RIGHT) == mainRight ? player.getMainHandItem() : player.getOffhandItem();
		return BedrockItemSystem.get().resolveDefinition(stack);
	}
}
