package punchy.client.renderer.layer;

/**
 * First-person item layer: its item kinds. The kind names are the keys of the tuning file's "item"
 * map.
 */
public final class VanillaFirstPersonItemLayer {

    private VanillaFirstPersonItemLayer() {
    }

    /**
     * A renamed constant no longer matches its old key in the tuning file's "item" map.
     */
    public enum ToolKind {
        AXE,
        PICKAXE,
        HOE,
        SHOVEL,
        FULL_BLOCK,
        BLOCK,
        BUILDING_BLOCKS,
        COLORED_BLOCKS,
        NATURAL_BLOCKS,
        FUNCTIONAL_BLOCKS,
        INGREDIENT,
        EMPTY_HAND
    }
}
