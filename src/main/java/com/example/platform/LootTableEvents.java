package com.example.platform;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * {@code LootTableEvents.MODIFY} equivalent backed by NeoForge's
 * {@code LootTableLoadEvent}.
 */
public final class LootTableEvents {

    /**
     * Listeners run for every loot table NeoForge loads, builtin or not.
     */
    public static final Event<Modify> MODIFY = new Event<>();

    private LootTableEvents() {
    }

    @FunctionalInterface
    public interface Modify {
        /**
         * The table builder mutates the loaded table in place, so pools added here persist for
         * that load.
         */
        void modifyLootTable(ResourceKey<LootTable> key, TableBuilder table,
                             LootTableSource source, HolderLookup.Provider registries);
    }

    /** Append pools to the table. */
    public record TableBuilder(LootTable table) {

        /** Appends the pool to this table. */
        public TableBuilder withPool(LootPool.Builder pool) {
            // The pool is built immediately, so later changes to the builder are not seen.
            table.addPool(pool.build());
            return this;
        }
    }

    /**
     * The table source. Tables under the {@code minecraft} namespace count as
     * builtin.
     */
    public record LootTableSource(boolean builtin) {

        /** True when the table is in the {@code minecraft} namespace. */
        public boolean isBuiltin() {
            // Derived only from the namespace: any table under minecraft counts, even if a
            // datapack replaced it.
            return builtin;
        }
    }
}
