// Stand-in for Minecraft's LootPoolSingletonContainer (host, not rebuilt): the builder base of single-result entries.
package net.minecraft.world.level.storage.loot.entries;

public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    protected LootPoolSingletonContainer(int weight) {
        super(weight);
    }

    public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
        protected int quality;
    }
}
