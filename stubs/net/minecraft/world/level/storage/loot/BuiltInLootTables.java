// Stand-in for Minecraft's BuiltInLootTables (host, not rebuilt): the vanilla chest table keys the mod names.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    private static final java.util.Set<ResourceKey<LootTable>> ALL = new java.util.LinkedHashSet<>();
    public static final ResourceKey<LootTable> SIMPLE_DUNGEON = chest("simple_dungeon");
    public static final ResourceKey<LootTable> ABANDONED_MINESHAFT = chest("abandoned_mineshaft");
    public static final ResourceKey<LootTable> WOODLAND_MANSION = chest("woodland_mansion");
    public static final ResourceKey<LootTable> ANCIENT_CITY = chest("ancient_city");
    public static final ResourceKey<LootTable> ANCIENT_CITY_ICE_BOX = chest("ancient_city_ice_box");
    public static final ResourceKey<LootTable> VILLAGE_WEAPONSMITH = chest("village/village_weaponsmith");
    public static final ResourceKey<LootTable> VILLAGE_TOOLSMITH = chest("village/village_toolsmith");
    public static final ResourceKey<LootTable> VILLAGE_ARMORER = chest("village/village_armorer");
    public static final ResourceKey<LootTable> VILLAGE_CARTOGRAPHER = chest("village/village_cartographer");
    public static final ResourceKey<LootTable> VILLAGE_TEMPLE = chest("village/village_temple");
    public static final ResourceKey<LootTable> VILLAGE_PLAINS_HOUSE = chest("village/village_plains_house");
    public static final ResourceKey<LootTable> VILLAGE_DESERT_HOUSE = chest("village/village_desert_house");
    public static final ResourceKey<LootTable> VILLAGE_SAVANNA_HOUSE = chest("village/village_savanna_house");
    public static final ResourceKey<LootTable> VILLAGE_SNOWY_HOUSE = chest("village/village_snowy_house");
    public static final ResourceKey<LootTable> VILLAGE_TAIGA_HOUSE = chest("village/village_taiga_house");

    private BuiltInLootTables() {
    }

    private static ResourceKey<LootTable> chest(String path) {
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("chests/" + path));
        ALL.add(key);
        return key;
    }

    /**
     * The set holds only the fifteen chest tables declared above, while Minecraft's all() covers
     * every built-in loot table.
     */
    public static java.util.Set<ResourceKey<LootTable>> all() {
        return java.util.Collections.unmodifiableSet(ALL);
    }
}
