// Stand-in for Minecraft's BreedGoal (host, not rebuilt): a goal the stand-in keeps but does not run.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal animal;
    private final double speedModifier;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        // Minecraft starts this when the animal is in love and a mate is near.
        return false;
    }
}
