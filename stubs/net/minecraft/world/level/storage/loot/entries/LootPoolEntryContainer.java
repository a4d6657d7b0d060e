// Stand-in for Minecraft's LootPoolEntryContainer (host, not rebuilt): one weighted entry of a loot pool.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.ItemStack;

public abstract class LootPoolEntryContainer {
    private final int weight;

    protected LootPoolEntryContainer(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    /** The stack this entry gives, or an empty stack. */
    public abstract ItemStack createItemStack();

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        protected abstract T getThis();

        public T setWeight(int weight) {
            this.weight = weight;
            return getThis();
        }

        public abstract LootPoolEntryContainer build();
    }
}
