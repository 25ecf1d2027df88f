package punchy.client.bedrockitems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

/**
 * Owns the Bedrock item definitions, keyed by item id, and the per-arm puffer feedback they drive.
 * No definitions are loaded: a reload drops the old ones and leaves the registry empty.
 */
public final class BedrockItemSystem {
	private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
	/**
	 * Keyed by registry id, so every stack of an item shares one definition.
	 */
	private final Map<Identifier, BedrockItemDefinition> definitions = new HashMap<>();
	private final BedrockPufferPhysicsStateMachine pufferPhysics = new BedrockPufferPhysicsStateMachine();

	public static BedrockItemSystem get() {
		return INSTANCE;
	}

	private BedrockItemSystem() {
	}

	public void tick(Minecraft client) {
		// Advances the per-arm puffer state once per call.
		this.pufferPhysics.tick(client);
	}

	public void onResourceReload(ResourceManager manager) {
		// Only definitions are dropped; the puffer state carries across reloads.
		this.definitions.clear();
	}

	/**
	 * Null for an empty hand or an item without a definition.
	 */
	public BedrockItemDefinition resolveDefinition(ItemStack stack) {
		// An empty hand returns null before any registry lookup.
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		return this.definitions.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}
}
