// Stand-in for Minecraft's FluidState (host, not rebuilt): the fluid held in a block position.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }
}
