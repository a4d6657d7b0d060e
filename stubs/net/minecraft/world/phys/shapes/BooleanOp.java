// Stand-in for Minecraft's BooleanOp (host, not rebuilt): how Shapes.join combines two shapes.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    /**
     * Only four operations here; Minecraft's BooleanOp is an interface with sixteen.
     */
    OR, AND, ONLY_FIRST, ONLY_SECOND
}
