package com.example.hamster;

import com.example.platform.FabricBlockEntityTypeBuilder;
import com.example.platform.FabricDefaultAttributeRegistry;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registers the hamster content: the {@link #HAMSTER entity type}, its two data components, the
 * {@link #RACE_TRACK race track} and the {@link #CAGE cage} with their items and block entities, the
 * {@link #HAMSTER_ITEM} and the {@link #TAB} list of items for the creative tabs.
 */
public final class ModHamsters {

    /**
     * The hamster's two data components: its look and its win count. Both are persistent and synced to
     * clients as VAR_INTs.
     */
    public static final DataComponentType<Integer> LOOK = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hamster_look"),
            DataComponentType.<Integer>builder().persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());
    /**
     * Same shape as LOOK. Changing the codec or the id breaks reading of stacks already saved with
     * this component.
     */
    public static final DataComponentType<Integer> WINS = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hamster_wins"),
            DataComponentType.<Integer>builder().persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /**
     * The hamster entity: a {@code CREATURE}, 0.42×0.36 in size, with a client tracking range of 8.
     */
    public static final ResourceKey<EntityType<?>> HAMSTER_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hamster"));
    /**
     * The entity type is registered under HAMSTER_KEY, and that key's location is also passed to
     * build(), so the two ids always match.
     */
    public static final EntityType<HamsterEntity> HAMSTER = Registry.register(BuiltInRegistries.ENTITY_TYPE, HAMSTER_KEY,
            EntityType.Builder.of(HamsterEntity::new, MobCategory.CREATURE)
                    .sized(0.42f, 0.36f)
                    .clientTrackingRange(8)
                    .build(HAMSTER_KEY.location().toString()));

    /**
     * The hamster item — {@link HamsterItem}, stacking to 1.
     */
    public static final Item HAMSTER_ITEM = item("hamster", HamsterItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * The hamster race track block (light level 7) and its block entity.
     */
    public static final Block RACE_TRACK;
    /**
     * Set in the static block below, after RACE_TRACK exists, because the builder needs the block
     * it belongs to.
     */
    public static final BlockEntityType<HamsterRaceBlockEntity> RACE_TRACK_ENTITY;

    /**
     * The hamster cage block, its item and its block entity.
     */
    public static final Block CAGE;
    public static final Item CAGE_ITEM;
    public static final BlockEntityType<HamsterCageBlockEntity> CAGE_ENTITY;

    /** The hamster items added to the creative tabs: the race track, the cage and the hamster. */
    public static final List<Item> TAB = new CopyOnWriteArrayList<>();

    static {
        // One id serves the block, its item and its block entity type. Each is in a different
        // registry, so reusing it cannot clash.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hamster_race_track");
        ResourceKey<Block> bKey = ResourceKey.create(Registries.BLOCK, id);
        // PushReaction.BLOCK means pistons cannot move the track. Light level 7 is the same for
        // every block state.
        RACE_TRACK = Registry.register(BuiltInRegistries.BLOCK, bKey, new HamsterRaceBlock(BlockBehaviour.Properties.of()
                .strength(2.5f, 6.0f)
                .sound(SoundType.WOOD)
                .mapColor(MapColor.COLOR_PURPLE)
                .lightLevel(state -> 7)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)));
        ResourceKey<Item> iKey = ResourceKey.create(Registries.ITEM, id);
        // The race item is kept only in a local and reaches the creative tab through TAB; no
        // static field holds it.
        Item raceItem = Registry.register(BuiltInRegistries.ITEM, iKey, new BlockItem(RACE_TRACK, new Item.Properties().rarity(Rarity.RARE)));
        RACE_TRACK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                FabricBlockEntityTypeBuilder.<HamsterRaceBlockEntity>create(HamsterRaceBlockEntity::new, RACE_TRACK).build());

        // The cage: block, block item and block entity.
        ResourceLocation cageId = ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hamster_cage");
        ResourceKey<Block> caKey = ResourceKey.create(Registries.BLOCK, cageId);
        // PushReaction.DESTROY makes a piston push break the cage instead of moving it, unlike the
        // track.
        CAGE = Registry.register(BuiltInRegistries.BLOCK, caKey, new HamsterCageBlock(BlockBehaviour.Properties.of()
                .strength(1.5f, 3.0f).sound(SoundType.METAL).mapColor(MapColor.COLOR_CYAN).noOcclusion()
                .pushReaction(PushReaction.DESTROY)));
        ResourceKey<Item> caItemKey = ResourceKey.create(Registries.ITEM, cageId);
        CAGE_ITEM = Registry.register(BuiltInRegistries.ITEM, caItemKey, new BlockItem(CAGE, new Item.Properties()));
        // The block entity type must be registered after CAGE, because the builder only accepts
        // blocks that already exist.
        CAGE_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, cageId,
                FabricBlockEntityTypeBuilder.<HamsterCageBlockEntity>create(HamsterCageBlockEntity::new, CAGE).build());

        // Items are added in tab order: race track, cage, then hamster. This runs after
        // HAMSTER_ITEM's initializer because that field is declared above the static block.
        TAB.add(raceItem);
        TAB.add(CAGE_ITEM);
        TAB.add(HAMSTER_ITEM);
    }

    /**
     * Holds only static registrations and must not be instantiated.
     */
    private ModHamsters() {}

    /**
     * Registers the item under the "minigamesarcade" namespace. The factory receives the given
     * properties unchanged.
     */
    private static Item item(String id, Function<Item.Properties, Item> factory, Item.Properties settings) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("minigamesarcade", id));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(settings));
    }

    /**
     * Registers the hamster's default attributes from {@link HamsterEntity#createAttributes()}.
     */
    public static void register() {
        // Must run before any hamster spawns, because a living entity type without default
        // attributes fails when it is created.
        FabricDefaultAttributeRegistry.register(HAMSTER, HamsterEntity.createAttributes());
    }

}
