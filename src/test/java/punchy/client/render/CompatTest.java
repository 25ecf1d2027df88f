package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.GameHarness;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import standin.loader.Loader;

class CompatTest extends GameHarness {
    private record Compat(Class<?> type, String modId, BooleanSupplier available) {
    }

    /** Each compat class with one mod id it detects. */
    private static final List<Compat> COMPATS = List.of(
            new Compat(BetterCombatCompat.class, "bettercombat", BetterCombatCompat::isAvailable),
            new Compat(SpellEngineCompat.class, "spell_engine", SpellEngineCompat::isAvailable),
            new Compat(SwordBlockingMechanicsCompat.class, "swordblockingmechanics", SwordBlockingMechanicsCompat::isAvailable),
            new Compat(FirstPersonModelCompat.class, "firstperson", FirstPersonModelCompat::isAvailable),
            new Compat(EmfEtfCemCompat.class, "entity_model_features", EmfEtfCemCompat::isAvailable),
            new Compat(EntityCullingCompat.class, "entityculling", EntityCullingCompat::isAvailable));

    /** The classes detect their mod once; this drops that answer so the next call asks the loader again. */
    private static void forgetDetection(Class<?> compat) throws ReflectiveOperationException {
        var initialized = compat.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        var available = compat.getDeclaredField("available");
        available.setAccessible(true);
        available.setBoolean(null, false);
    }

    @AfterEach
    void restoreLoader() throws ReflectiveOperationException {
        for (Compat compat : COMPATS) {
            Loader.ADDED_MOD_IDS.remove(compat.modId());
            forgetDetection(compat.type());
        }
    }

    @Test
    void allCompatClassesReportUnavailableInTheBootedGame() {
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        mc.reloadResources();
        for (Compat compat : COMPATS) {
            assertFalse(compat.available().getAsBoolean(), compat.type().getSimpleName());
        }
    }

    @Test
    void loaderReportingTheModMakesItsCompatClassAvailable() throws ReflectiveOperationException {
        for (Compat compat : COMPATS) {
            Loader.ADDED_MOD_IDS.add(compat.modId());
            forgetDetection(compat.type());
            assertTrue(compat.available().getAsBoolean(), compat.type().getSimpleName());
        }
        // With every one of them present the tick loop, a frame and a reload still run.
        holdAndSettle(InteractionHand.MAIN_HAND, Items.IRON_SWORD);
        mc.options.keyAttack.click();
        tick(3);
        mc.reloadResources();
        tick(1);
    }
}
