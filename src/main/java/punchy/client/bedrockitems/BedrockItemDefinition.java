package punchy.client.bedrockitems;

/**
 * What a Bedrock item definition asks of the first-person overlays while its item is held.
 */
public record BedrockItemDefinition(
	boolean disableSwimAnimation,
	boolean disableWalkOnWaterAnimation,
	boolean disableRainDryOut
) {
}
