/*
 * Registers mini golf's ball entity type, four blocks with their block items, the putter and two
 * block entity types under the minigamesarcade namespace, as static fields set when the class is
 * initialized. Each block or item registration also appends its item to TAB in declaration order.
 * Field order matters: TAB must exist before the first block call, and the marker and windmill
 * entity types must come after the blocks they attach to.
 */
package com.example.golf;

import com.example.platform.FabricBlockEntityTypeBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Mini golf's own registry entries: blocks, the putter, the ball and the
 * block entity types.
 */
public final class ModGolf {
  private ModGolf() {
  }

  // Must be set up before the block and item registrations below add to it.
  public static final List<Item> TAB = new ArrayList<>();

  public static final ResourceKey<EntityType<?>> BALL_KEY = ResourceKey.create(
          Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "golf_ball"));

  /**
   * Balls are 0.15 blocks square, updated to clients every tick, not saved with the world and not
   * summonable by command.
   */
  public static final EntityType<GolfBallEntity> BALL = Registry.register(BuiltInRegistries.ENTITY_TYPE, BALL_KEY,
          EntityType.Builder.of(GolfBallEntity::new, MobCategory.MISC)
                  .sized(0.15f, 0.15f)
                  .clientTrackingRange(8)
                  .updateInterval(1)
                  .noSave()
                  .noSummon()
                  .build(BALL_KEY.location().toString()));

  public static final Block GREEN = block("golf_green", new Block(
          BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.GRASS)
                  .strength(0.8f).sound(SoundType.WOOL)));

  public static final Block TEE = block("golf_tee", new GolfTeeBlock(
          BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.GRASS)
                  .strength(0.8f).sound(SoundType.WOOL).noOcclusion()));

  public static final Block HOLE = block("golf_hole", new GolfHoleBlock(
          BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.GRASS)
                  .strength(0.8f).sound(SoundType.WOOL)));

  public static final Block WINDMILL = block("golf_windmill", new GolfWindmillBlock(
          BlockBehaviour.Properties.of().mapColor(net.minecraft.world.level.material.MapColor.COLOR_RED)
                  .strength(1.5f).sound(SoundType.WOOD).noOcclusion()));

  public static final Item PUTTER = item("golf_putter", PutterItem::new,
          new Item.Properties().stacksTo(1));

  /**
   * One marker entity type serves both TEE and HOLE; GolfMarkerBlockEntity tells them apart by its
   * block.
   */
  public static final net.minecraft.world.level.block.entity.BlockEntityType<GolfMarkerBlockEntity> MARKER_ENTITY =
          Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                  ResourceLocation.fromNamespaceAndPath("minigamesarcade", "golf_marker"),
                  FabricBlockEntityTypeBuilder.create(GolfMarkerBlockEntity::new, TEE, HOLE).build());

  public static final net.minecraft.world.level.block.entity.BlockEntityType<GolfWindmillBlockEntity> WINDMILL_ENTITY =
          Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                  ResourceLocation.fromNamespaceAndPath("minigamesarcade", "golf_windmill"),
                  FabricBlockEntityTypeBuilder.create(GolfWindmillBlockEntity::new, WINDMILL).build());

  /**
   * Registers the block and a plain BlockItem under the same id, so each block here is placeable
   * from its own item.
   */
  private static Block block(String name, Block block) {
    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minigamesarcade", name);
    Block registered = Registry.register(BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, id), block);
    Item item = Registry.register(BuiltInRegistries.ITEM, ResourceKey.create(Registries.ITEM, id),
            new BlockItem(registered, new Item.Properties()));
    TAB.add(item);
    return registered;
  }

  /**
   * The item is built from the given properties through the factory, so the putter keeps its stack
   * size of 1.
   */
  private static Item item(String name, java.util.function.Function<Item.Properties, Item> make,
                           Item.Properties props) {
    ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", name));
    Item item = Registry.register(BuiltInRegistries.ITEM, key, make.apply(props));
    TAB.add(item);
    return item;
  }

  /** Registers the server-side manager. The blocks and entity exist either way. */
  public static void register() {
    // Calling this also initializes the class, which runs the static registrations above; the
    // manager then hooks its tick, disconnect and server-stop events.
    GolfManager.register();
  }
}
