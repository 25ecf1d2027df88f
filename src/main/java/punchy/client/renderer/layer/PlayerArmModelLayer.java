package punchy.client.renderer.layer;

/**
 * First-person arm layer: its arm kinds. Their names are spelled like the item kinds they stand
 * for; item kinds missing here have no arm counterpart.
 */
public final class PlayerArmModelLayer {

    private PlayerArmModelLayer() {
    }

    /**
     * Each constant gets its own kind profile per side in ArmToolTuning, attached after a reset.
     */
    public enum ToolKind {
        AXE,
        EMPTY_HAND
    }
}
