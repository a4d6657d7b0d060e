/*
 * Registers the laser tag content under the minigamesarcade namespace: sound events, a console
 * block and a base block, each with a block item and a block entity type, a zero-defence armour
 * material, the laser gun, and a chest-slot vest. All of it happens in static initialisers, which
 * run in declaration order when the class is first loaded. That order matters, because the vest
 * needs its armour material and each block entity type needs its block, so those fields must stay
 * declared after what they use.
 */
package com.example;

import com.example.lasertag.LaserGunItem;
import com.example.lasertag.LaserTagBaseBlock;
import com.example.lasertag.LaserTagBaseBlockEntity;
import com.example.lasertag.LaserTagConsoleBlock;
import com.example.lasertag.LaserTagConsoleBlockEntity;
import com.example.platform.FabricBlockEntityTypeBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Laser Tag registrations: sound events, a console block + block entity,
 * a base block + block entity, the laser-gun item and the laser vest.
 */
public final class ModLaserTag {
    private ModLaserTag() {}

    /**
     * Gives every id here the same namespace as the rest of the mod.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * The id is both the registry key and the sound location, so laser_tag.shot becomes
     * minigamesarcade:laser_tag.shot. A variable-range event's audible distance scales with the
     * volume it is played at.
     */
    private static net.minecraft.sounds.SoundEvent sound(String path) {
        ResourceLocation id = id(path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id));
    }

    public static final net.minecraft.sounds.SoundEvent SHOT = sound("laser_tag.shot");
    public static final net.minecraft.sounds.SoundEvent HIT = sound("laser_tag.hit");
    public static final net.minecraft.sounds.SoundEvent TAGGED = sound("laser_tag.tagged");
    public static final net.minecraft.sounds.SoundEvent POWER_DOWN = sound("laser_tag.power_down");
    public static final net.minecraft.sounds.SoundEvent RECHARGE = sound("laser_tag.recharge");
    public static final net.minecraft.sounds.SoundEvent OVERHEAT = sound("laser_tag.overheat");
    public static final net.minecraft.sounds.SoundEvent COUNTDOWN = sound("laser_tag.countdown");
    public static final net.minecraft.sounds.SoundEvent GO = sound("laser_tag.go");
    public static final net.minecraft.sounds.SoundEvent EMPTY = sound("laser_tag.empty");

    /**
     * Same pattern as the item helper in ModItems: apply factory to props, then register under a
     * namespaced item key.
     */
    private static Item item(String path,
                             java.util.function.Function<Item.Properties, Item> factory,
                             Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props));
    }

    /** Register block + its BlockItem under the same id. */
    private static Block block(String path,
                               java.util.function.Function<ResourceKey<Block>, Block> factory,
                               java.util.function.BiFunction<Block, Item.Properties, Item> itemFactory) {
        // The factory is given the block's key. The item is then built from the already-registered
        // block with fresh default properties, so block items stack to the default size and have
        // no rarity set.
        ResourceKey<Block> bKey = ResourceKey.create(Registries.BLOCK, id(path));
        Block block = Registry.register(BuiltInRegistries.BLOCK, bKey, factory.apply(bKey));
        ResourceKey<Item> iKey = ResourceKey.create(Registries.ITEM, id(path));
        Registry.register(BuiltInRegistries.ITEM, iKey,
                itemFactory.apply(block, new Item.Properties()));
        return block;
    }

    /**
     * Console: metal sound, hardness 2.5 and blast resistance 6. It does not occlude, so faces of
     * neighbouring blocks still render. Pistons cannot push it, and every state emits light level
     * 8.
     */
    public static final Block CONSOLE = block("laser_tag_console",
            k -> new LaserTagConsoleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(2.5f, 6.0f).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.BLOCK).lightLevel(s -> 8)),
            BlockItem::new);

    /**
     * Base: the same blast resistance and piston rule as the console, but hardness 1.5, normal
     * occlusion and light level 7.
     */
    public static final Block BASE = block("laser_tag_base",
            k -> new LaserTagBaseBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED).strength(1.5f, 6.0f).sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK).lightLevel(s -> 7)),
            BlockItem::new);

    /** Zero-defense armour material for the laser vest. */
    public static final net.minecraft.core.Holder<net.minecraft.world.item.ArmorMaterial> LASER_VEST_MATERIAL =
            Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, id("laser_vest"),
                    new net.minecraft.world.item.ArmorMaterial(
                            java.util.Map.of(
                                    net.minecraft.world.item.ArmorItem.Type.HELMET, 0,
                                    net.minecraft.world.item.ArmorItem.Type.CHESTPLATE, 0,
                                    net.minecraft.world.item.ArmorItem.Type.LEGGINGS, 0,
                                    net.minecraft.world.item.ArmorItem.Type.BOOTS, 0,
                                    net.minecraft.world.item.ArmorItem.Type.BODY, 0),
                            0, net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER,
                            () -> net.minecraft.world.item.crafting.Ingredient.EMPTY,
                            java.util.List.of(), 0f, 0f));

    public static final Item LASER_GUN = item("laser_gun", LaserGunItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * A plain ArmorItem in the chestplate slot using the zero-defence material, so wearing it adds
     * no protection. It must stay after LASER_VEST_MATERIAL, which would still be null if this
     * initialiser ran first.
     */
    public static final Item LASER_VEST = item("laser_vest",
            p -> new net.minecraft.world.item.ArmorItem(LASER_VEST_MATERIAL,
                    net.minecraft.world.item.ArmorItem.Type.CHESTPLATE, p),
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Each block entity type ties an entity constructor to its block and reuses the block's path
     * as its id. CONSOLE and BASE are already set because they are declared earlier.
     */
    public static final net.minecraft.world.level.block.entity.BlockEntityType<LaserTagConsoleBlockEntity>
            CONSOLE_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("laser_tag_console"),
            FabricBlockEntityTypeBuilder.create(LaserTagConsoleBlockEntity::new, CONSOLE).build());

    public static final net.minecraft.world.level.block.entity.BlockEntityType<LaserTagBaseBlockEntity>
            BASE_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("laser_tag_base"),
            FabricBlockEntityTypeBuilder.create(LaserTagBaseBlockEntity::new, BASE).build());

    /** Ensure class-load (and thus registration) happens during mod init. */
    public static void register() {}
}
