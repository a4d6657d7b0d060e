/*
 * Registers one loot table modify listener. For each built-in chest table listed in EMPTY_WEIGHT,
 * it appends a pool that rolls once and holds an empty entry plus one weight-1 entry per arcade
 * disc. With n discs, a chest gains some disc with chance n/(empty+n), and each single disc has
 * chance 1/(empty+n).
 */
package com.example.loot;

import com.example.arcade.ArcadeDiscs;
import com.example.platform.LootTableEvents;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Adds the arcade discs as a rare extra loot pool to selected built-in chest loot tables.
 */
public final class ArcadeDiscLoot {

    /** Weight of the empty entry per loot table; each disc gets weight 1. */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>, Integer>
            EMPTY_WEIGHT = java.util.Map.of(
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.SIMPLE_DUNGEON, 90,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.ABANDONED_MINESHAFT, 90,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.WOODLAND_MANSION, 90,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.ANCIENT_CITY, 60,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_PLAINS_HOUSE, 490,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_DESERT_HOUSE, 490,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_SAVANNA_HOUSE, 490,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_SNOWY_HOUSE, 490,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_TAIGA_HOUSE, 490);

    private ArcadeDiscLoot() {}

    public static void register() {
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            Integer empty = EMPTY_WEIGHT.get(key);
            // Tables not in the map, non-built-in sources and an empty disc list are skipped. With
            // no discs, the pool could only ever roll the empty entry.
            if (empty == null || !source.isBuiltin() || ArcadeDiscs.items().isEmpty()) return;
            // The table's empty weight sets the odds. For example, with 4 discs, a dungeon chest
            // gets a disc 4 times in 94, while a village house gets one 4 times in 494.
            var pool = LootPool.lootPool().setRolls(ConstantValue.exactly(1.0f))
                    .add(EmptyLootItem.emptyItem().setWeight(empty));
            // Every disc has equal weight, so adding discs raises the total chance of getting one.
            for (var disc : ArcadeDiscs.items())
                pool.add(LootItem.lootTableItem(disc).setWeight(1));
            // The pool is added alongside the table's existing pools, so none of the usual loot is
            // replaced.
            tableBuilder.withPool(pool);
        });
    }
}
