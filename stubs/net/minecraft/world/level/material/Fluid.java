// Stand-in for Minecraft's Fluid (host, not rebuilt): a fluid type with one default state; nothing flows here.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
