// Stand-in for Minecraft's FloatGoal (host, not rebuilt): a goal the stand-in keeps but does not run.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        // Minecraft starts this when the mob is in water or lava.
        return false;
    }
}
