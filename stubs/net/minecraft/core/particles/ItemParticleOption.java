// Stand-in for Minecraft's ItemParticleOption (host, not rebuilt): an item-textured particle.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/**
 * Stores a copy, so later stack edits don't reach it.
 */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        this.itemStack = itemStack.copy();
    }

    @Override
    public ParticleType<ItemParticleOption> getType() { return type; }
}
