// Stand-in for Minecraft's SitWhenOrderedToGoal (host, not rebuilt): a goal the stand-in keeps but does not run.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.TamableAnimal;

public class SitWhenOrderedToGoal extends Goal {
    protected final TamableAnimal mob;

    public SitWhenOrderedToGoal(TamableAnimal mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        // Minecraft starts this when the tame animal is ordered to sit.
        return false;
    }
}
