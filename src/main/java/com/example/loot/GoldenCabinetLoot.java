/*
 * Registers one loot table modify listener. For built-in village and ancient city chest tables, it
 * appends a pool that rolls once between an empty entry and a Golden Cabinet of weight 1. The
 * empty weight comes from ArcadeEconomy and depends on which of the two sets holds the table key.
 * A chest therefore gets the cabinet with probability 1/(emptyWeight + 1). Any other table, and
 * any table that is not from a built-in source, is left unchanged.
 */
package com.example.loot;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.platform.LootTableEvents;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Adds a rare Golden Cabinet pool to built-in village and ancient city chest loot tables.
 */
public final class GoldenCabinetLoot {

    /**
     * This set covers both workshop chests and house chests; all of them share the village empty
     * weight.
     */
    private static final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>>
            VILLAGE = java.util.Set.of(
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_WEAPONSMITH,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_TOOLSMITH,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_ARMORER,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_TEMPLE,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_CARTOGRAPHER,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_PLAINS_HOUSE,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_DESERT_HOUSE,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_SAVANNA_HOUSE,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_SNOWY_HOUSE,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.VILLAGE_TAIGA_HOUSE);
    private static final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>>
            ANCIENT = java.util.Set.of(
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.ANCIENT_CITY,
                    net.minecraft.world.level.storage.loot.BuiltInLootTables.ANCIENT_CITY_ICE_BOX);

    private GoldenCabinetLoot() {}

    public static void register() {
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            // Non-built-in sources are skipped, so a replacement table keeps only the loot it
            // defines itself.
            if (!source.isBuiltin()) return;
            int emptyWeight;
            // The two sets hold different keys, so checking village before ancient does not change
            // the result. As an example, an empty weight of 99 would give the cabinet a 1 in 100
            // chance per chest.
            if (VILLAGE.contains(key)) emptyWeight = ArcadeEconomy.GOLDEN_VILLAGE_EMPTY_WEIGHT; // tier total 200 -> ~1/200 per drawn pool
            else if (ANCIENT.contains(key)) emptyWeight = ArcadeEconomy.GOLDEN_ANCIENT_EMPTY_WEIGHT; // tier total 60
            else return;
            // The pool rolls exactly once, so a chest holds at most one cabinet from this pool.
            tableBuilder.withPool(LootPool.lootPool().setRolls(ConstantValue.exactly(1.0f))
                    .add(EmptyLootItem.emptyItem().setWeight(emptyWeight))
                    .add(LootItem.lootTableItem(ModBlocks.GOLDEN_CABINET).setWeight(1)));
        });
    }
}
