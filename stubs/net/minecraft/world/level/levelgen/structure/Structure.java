// Stand-in for Minecraft's Structure (host, not rebuilt): a structure type; nothing generates here.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
