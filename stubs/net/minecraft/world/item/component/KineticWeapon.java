// Stand-in for the game: the charge timing of a kinetic (spear) weapon, in use ticks.
package net.minecraft.world.item.component;

import java.util.Optional;

public record KineticWeapon(int delayTicks, Optional<Condition> dismountConditions,
                            Optional<Condition> knockbackConditions, Optional<Condition> damageConditions) {
    public record Condition(int maxDurationTicks) {
    }
}
