/*
 * Registers the arcade's prize entities, blocks, block entity, data component, items and lava
 * lamps under the minigamesarcade namespace, and builds the prize pool that the random pickers
 * draw from. Static fields and blocks run top to bottom when the class is first initialized, which
 * calling register() triggers. item() and lamp() append each item they add to TAB, and novelty()
 * appends to NOVELTIES, so both lists follow declaration order. The lamp block runs before the
 * pool block, so the lamps exist when the pool lists them. randomCommon and randomBoxPrize filter
 * NOVELTIES on every call and turn the chosen entry into a fresh one-item stack.
 */
package com.example.prize;

import com.example.ModBlocks;
import com.example.platform.FabricBlockEntityTypeBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registry for every prize, novelty toy, and the lava lamps. The novelties and lamps are listed
 * in the prize pool with {@code id, item, price, claw weight, grip, rare}.
 */
public final class ModPrizes {

    /** A prize entry with its price, claw weight, grip and rarity. */
    public record Novelty(String id, ItemLike item, int price, int clawWeight, float grip, boolean rare) {}

    /**
     * No instances; every member is static and all registration happens during class
     * initialization.
     */
    private ModPrizes() {}

    /**
     * Invoking a static method initializes ModPrizes first under Java rules, so every field and
     * static block below has registered its content before PrizeTicks and the payloads of
     * EnderEightBallItem are set up.
     */
    public static void register() {
        PrizeTicks.register();
        com.example.prize.EnderEightBallItem.registerPayloads();
    }

    /**
     * Linear scan by id. Only ids passed to novelty() match, so the inner box ids and
     * fortune_paper give false, while each lava_lamp_<color> id gives true.
     */
    public static boolean isNovelty(String id) {
        for (Novelty n : NOVELTIES) if (n.id.equals(id)) return true;
        return false;
    }

    /** Uniform pick over the common (non-rare) novelties. */
    public static ItemStack randomCommon(RandomSource random) {
        // Rebuilt on each call. With the current pool this is 21 entries (15 named plus 6 lamps),
        // each drawn with chance 1/21; claw weight plays no part. An empty list would make
        // nextInt(0) throw IllegalArgumentException.
        List<Novelty> common = NOVELTIES.stream().filter(n -> !n.rare).toList();
        return new ItemStack(common.get(random.nextInt(common.size())).item);
    }

    /** A box prize: one in four a plushie when any exist, otherwise any novelty except the
     *  mystery boxes and the golden rubber chicken. */
    public static ItemStack randomBoxPrize(RandomSource random) {
        // The nextInt(4) roll is made first and is spent even when there are no plushies. With
        // plushies, each one gets 1/4 divided by their count.
        if (random.nextInt(4) == 0 && !ModBlocks.PLUSHIES.isEmpty()) {
            return new ItemStack(ModBlocks.PLUSHIES.get(random.nextInt(ModBlocks.PLUSHIES.size())));
        }
        // Only the outer mystery_box id matches the prefix, since the inner boxes never enter
        // NOVELTIES, and the rare snow globe stays eligible. That leaves 21 of 23 entries, so each
        // has 3/4 × 1/21 = 1/28 when plushies exist, or 1/21 when none do.
        List<Novelty> pool = NOVELTIES.stream().filter(n ->
                !n.id.startsWith("mystery_box") && !n.id.equals("golden_rubber_chicken")).toList();
        return new ItemStack(pool.get(random.nextInt(pool.size())).item);
    }

    /**
     * Both lists must be declared above the registering fields: static initializers run top to
     * bottom, and item() and lamp() would otherwise add to TAB while it is still null.
     */
    public static final List<Item> TAB = new ArrayList<>();
    public static final List<Novelty> NOVELTIES = new ArrayList<>();

    // --- the meme toys ---

    public static final EntityType<SlinkyEntity> SLINKY_ENTITY = entity("slinky",
            EntityType.Builder.of(SlinkyEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(8).updateInterval(4));

    /**
     * Tracking range is in chunks and update interval in ticks; noSave keeps bouncy balls out of
     * saved chunk data, as it does for the sticky hand below.
     */
    public static final EntityType<BouncyBallEntity> BOUNCY_BALL_ENTITY = entity("bouncy_ball",
            EntityType.Builder.of(BouncyBallEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(6).updateInterval(2).noSave());

    public static final EntityType<RubberDuckEntity> RUBBER_DUCK_ENTITY = entity("rubber_duck",
            EntityType.Builder.of(RubberDuckEntity::new, MobCategory.MISC)
                    .sized(0.45f, 0.45f).clientTrackingRange(8).updateInterval(3));

    public static final EntityType<ChatteringTeethEntity> CHATTERING_TEETH_ENTITY = entity("chattering_teeth",
            EntityType.Builder.of(ChatteringTeethEntity::new, MobCategory.MISC)
                    .sized(0.45f, 0.35f).clientTrackingRange(8).updateInterval(2));

    public static final EntityType<StickyHandEntity> STICKY_HAND_ENTITY = entity("sticky_hand",
            EntityType.Builder.of(StickyHandEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(8).updateInterval(1).noSave());

    // --- blocks ---

    public static final Block PET_ROCK_BLOCK = block("pet_rock", PetRockBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.3f).sound(SoundType.STONE)
                    .noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * Like the pet rock block, this is registered without an item of its own; the SNOW_GLOBE item
     * below wraps it.
     */
    public static final Block SNOW_GLOBE_BLOCK = block("snow_globe", SnowGlobeBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE).strength(0.4f).sound(SoundType.GLASS)
                    .noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * Reads PET_ROCK_BLOCK, so it must stay below that field. The type and the block share the
     * pet_rock id in separate registries.
     */
    public static final BlockEntityType<PetRockBlockEntity> PET_ROCK_BLOCK_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("pet_rock"),
            FabricBlockEntityTypeBuilder.create(PetRockBlockEntity::new, PET_ROCK_BLOCK).build());

    /**
     * The persistent codec stores a Fortune with the item stack on save, and the stream codec
     * carries it over the network.
     */
    public static final DataComponentType<FortunePaperItem.Fortune> FORTUNE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, id("fortune"),
            DataComponentType.<FortunePaperItem.Fortune>builder()
                    .persistent(FortunePaperItem.Fortune.CODEC)
                    .networkSynchronized(FortunePaperItem.Fortune.STREAM_CODEC)
                    .build());

    // --- items ---

    public static final Item RUBBER_CHICKEN = item("rubber_chicken",
            p -> new RubberChickenItem(p, false),
            new Item.Properties().stacksTo(1).attributes(RubberChickenItem.attributes()));

    /**
     * Same item class as the plain chicken, with the flag set to true. It is one of the two rare
     * pool entries and is never drawn from a mystery box.
     */
    public static final Item GOLDEN_RUBBER_CHICKEN = item("golden_rubber_chicken",
            p -> new RubberChickenItem(p, true),
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                    .attributes(RubberChickenItem.attributes()));

    public static final Item STICKY_HAND = item("sticky_hand", StickyHandItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item SLINKY = item("slinky", SlinkyItem::new,
            new Item.Properties().stacksTo(16));

    public static final Item BOUNCY_BALL = item("bouncy_ball", BouncyBallItem::new,
            new Item.Properties().stacksTo(16));

    public static final Item KAZOO = item("kazoo", KazooItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item ENDER_EIGHT_BALL = item("ender_eight_ball", EnderEightBallItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item GROUCHO_GLASSES = item("groucho_glasses", HeadNoveltyItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item PROPELLER_BEANIE = item("propeller_beanie", HeadNoveltyItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item FOAM_FINGER = item("foam_finger", FoamFingerItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * The item places PET_ROCK_BLOCK, which is already registered by the time this field runs.
     */
    public static final Item PET_ROCK = item("pet_rock",
            p -> new PetRockItem(PET_ROCK_BLOCK, p),
            new Item.Properties().stacksTo(1));

    /**
     * The entity type is passed as a supplier, so PlaceableToyItem reads RUBBER_DUCK_ENTITY only
     * when the toy is used.
     */
    public static final Item RUBBER_DUCK = item("rubber_duck",
            p -> new PlaceableToyItem(p, () -> RUBBER_DUCK_ENTITY),
            new Item.Properties().stacksTo(16));

    public static final Item CHATTERING_TEETH = item("chattering_teeth",
            p -> new PlaceableToyItem(p, () -> CHATTERING_TEETH_ENTITY),
            new Item.Properties().stacksTo(16));

    // --- food ---

    public static final Item FORTUNE_COOKIE = item("fortune_cookie", FortuneCookieItem::new,
            new Item.Properties().stacksTo(64).food(new FoodProperties.Builder()
                    .nutrition(2).saturationModifier(0.3f).alwaysEdible().build()));

    /**
     * item() keeps this out of TAB.
     */
    public static final Item FORTUNE_PAPER = item("fortune_paper", FortunePaperItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * Setting durability also limits the stack to one item, so this lollipop takes 24 points of
     * damage before it breaks.
     */
    public static final Item JUMBO_LOLLIPOP = item("jumbo_lollipop", LollipopItem::new,
            new Item.Properties().durability(24));

    // --- mystery boxes: right-click opens cardboard into a smaller box; smallest pays a prize ---

    public static final Item MYSTERY_BOX = item("mystery_box",
            p -> new MysteryBoxItem(p, 0), new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /**
     * Layer numbers drive MysteryBoxItem: layer 0 opens into this item, layer 1 opens into the
     * tiny box, and layer 2 pays out the prize. Neither inner box is in the tab or the pool.
     */
    public static final Item MYSTERY_BOX_SMALLER = item("mystery_box_smaller",
            p -> new MysteryBoxItem(p, 1), new Item.Properties().stacksTo(16));

    public static final Item MYSTERY_BOX_TINY = item("mystery_box_tiny",
            p -> new MysteryBoxItem(p, 2), new Item.Properties().stacksTo(16));

    // --- snow globe ---

    public static final Item SNOW_GLOBE = item("snow_globe",
            p -> new SnowGlobeItem(SNOW_GLOBE_BLOCK, p),
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    // --- lava lamps ---

    public static final String[] LAVA_COLORS = {"orange", "pink", "purple", "cyan", "green", "red"};
    /**
     * Paired with LAVA_COLORS by index. Both arrays must keep the same length and order, or the
     * lamp loop throws or gives a colour the wrong map colour.
     */
    private static final MapColor[] LAVA_MAP = {
            MapColor.COLOR_ORANGE, MapColor.COLOR_PINK, MapColor.COLOR_PURPLE,
            MapColor.COLOR_CYAN, MapColor.COLOR_LIGHT_GREEN, MapColor.COLOR_RED};
    /**
     * Sized from LAVA_COLORS and filled by the static block below, which must come before the pool
     * block that reads it.
     */
    public static final Block[] LAVA_LAMPS = new Block[LAVA_COLORS.length];

    static {
        for (int i = 0; i < LAVA_COLORS.length; i++) {
            MapColor mc = LAVA_MAP[i];
            LAVA_LAMPS[i] = lamp("lava_lamp_" + LAVA_COLORS[i], mc);
        }
    }

    // --- the prize pool: id, item, price, claw weight, grip, rare ---

    static {
        novelty("rubber_chicken", RUBBER_CHICKEN, 45, 2, 0.9f, false);
        novelty("sticky_hand", STICKY_HAND, 40, 2, 0.85f, false);
        novelty("slinky", SLINKY, 50, 2, 0.8f, false);
        novelty("bouncy_ball", BOUNCY_BALL, 20, 3, 0.7f, false);
        novelty("kazoo", KAZOO, 35, 2, 0.8f, false);
        novelty("ender_eight_ball", ENDER_EIGHT_BALL, 75, 1, 0.7f, false);
        novelty("groucho_glasses", GROUCHO_GLASSES, 55, 2, 0.85f, false);
        novelty("propeller_beanie", PROPELLER_BEANIE, 80, 1, 0.85f, false);
        novelty("foam_finger", FOAM_FINGER, 40, 2, 1.0f, false);
        novelty("pet_rock", PET_ROCK, 30, 2, 0.6f, false);
        novelty("rubber_duck", RUBBER_DUCK, 30, 3, 1.0f, false);
        novelty("chattering_teeth", CHATTERING_TEETH, 45, 2, 0.8f, false);
        novelty("fortune_cookie", FORTUNE_COOKIE, 12, 3, 0.7f, false);
        novelty("jumbo_lollipop", JUMBO_LOLLIPOP, 25, 2, 0.8f, false);
        novelty("mystery_box", MYSTERY_BOX, 90, 1, 0.75f, false);
        // Six lamp entries, all with price 70, weight 1 and grip 0.75, read from the already
        // filled LAVA_LAMPS.
        for (int i = 0; i < LAVA_COLORS.length; i++)
            novelty("lava_lamp_" + LAVA_COLORS[i], LAVA_LAMPS[i], 70, 1, 0.75f, false);

        // The only two rare entries. randomCommon skips both, while randomBoxPrize skips only the
        // golden chicken.
        novelty("snow_globe", SNOW_GLOBE, 220, 1, 0.5f, true);
        novelty("golden_rubber_chicken", GOLDEN_RUBBER_CHICKEN, 400, 1, 0.45f, true);
    }

    private static void novelty(String id, ItemLike item, int price, int weight,
                                float grip, boolean rare) {
        NOVELTIES.add(new Novelty(id, item, price, weight, grip, rare));
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", name);
    }

    private static Item item(String name, Function<Item.Properties, Item> factory,
                             Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // The factory receives the given Properties and builds the item that is registered and
        // returned.
        Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties));
        if (!name.equals("mystery_box_smaller") && !name.equals("mystery_box_tiny")
                && !name.equals("fortune_paper")) TAB.add(item); // inner boxes and fortune paper stay out of the tab
        return item;
    }

    private static Block lamp(String name, MapColor color) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id(name));
        // Every lamp state gives light level 12.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key,
                new LavaLampBlock(BlockBehaviour.Properties.of()
                        .mapColor(color).strength(0.6f).sound(SoundType.GLASS)
                        .noOcclusion().lightLevel(s -> 12)));
        // The lamp's item reuses the block's id in the item registry. Unlike the pet rock and snow
        // globe, it is a plain BlockItem built here.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id(name));
        Item item = Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties()));
        TAB.add(item);
        return block;
    }

    private static Block block(String name, Function<BlockBehaviour.Properties, Block> factory,
                               BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id(name));
        // No item is made here; callers that need one register it through item().
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties));
    }

    private static <T extends Entity> EntityType<T> entity(String name,
                                                           EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id(name));
        // The builder receives the full id string, for example minigamesarcade:slinky.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                builder.build(key.location().toString()));
    }
}
