// Stand-in for Minecraft's BlockAndTintGetter (host, not rebuilt): a block reader that tint providers are given.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
