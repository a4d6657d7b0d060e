/*
 * Registers the arcade decor blocks and gumball items with the game's built-in registries when
 * this class is first loaded, and collects every registered item in TAB in registration order.
 * Static field initializers and static blocks run top to bottom, and each one calls block() or
 * item(), which builds a key in the minigamesarcade namespace, registers the object and appends
 * its item to TAB. Style, colour and map-colour arrays are parallel and are read with the same
 * index. Textual order matters: TAB must exist before the first registration, CHECKER_TILE must be
 * registered before its stairs, and the gumball arrays must be declared before the last static
 * block fills GUMBALLS. poster() only builds painting-variant keys and registers nothing.
 */
package com.example;

import com.example.block.decor.ArcadeStoolBlock;
import com.example.block.decor.ChristmasTreeBlock;
import com.example.block.decor.DiscoBallBlock;
import com.example.block.decor.DiscoFloorBlock;
import com.example.block.decor.FacingDecorBlock;
import com.example.block.decor.GumballMachineBlock;
import com.example.block.decor.MarqueeLightsBlock;
import com.example.block.decor.NeonTubeBlock;
import com.example.block.decor.PrizeShelfBlock;
import com.example.block.decor.ShapedDecorBlock;
import com.example.block.decor.TicketPileBlock;
import com.example.block.decor.VelvetRopeBlock;
import com.example.item.DecorBlockItem;
import com.example.item.GumballItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Arcade <b>decor kit</b>.
 * <p>
 * Every block and item registered here is added to {@link #TAB}. Each variant is its own block id.
 */
public final class ModDecor {

    /**
     * Declared first because static initializers run in textual order; if it were placed below any
     * block() call, TAB would still be null when block() adds to it and class loading would fail
     * with a NullPointerException.
     */
    public static final List<Item> TAB = new ArrayList<>();

    /**
     * Private so the class is never instantiated; it is only a holder for static registrations.
     */
    private ModDecor() {}

    /** Games that have a poster painting variant. */
    public static final String[] POSTERS = {"claw_machine", "skee_ball", "hoop_shot", "dance_dash", "air_hockey",
            "pinball", "plinko", "block_stacker", "prize_wheel", "flappy_phantom"};

    /** Resource key for a painting variant added under {@code data/minigamesarcade/painting_variant/}. */
    public static ResourceKey<PaintingVariant> poster(String game) {
        // Builds a key without registering anything, so the variant must exist as data; for
        // example poster("pinball") yields minigamesarcade:poster_pinball, and any string is
        // accepted whether or not it is listed in POSTERS.
        return ResourceKey.create(Registries.PAINTING_VARIANT, ResourceLocation.fromNamespaceAndPath("minigamesarcade", "poster_" + game));
    }

    // ---------------------------------------------------------------- floors & stage

    /** Full carpet blocks, one per style. */
    public static final String[] CARPET_STYLES = {"cosmic", "confetti", "galaxy", "jazz"};
    /**
     * Filled by the static block below, index for index with CARPET_STYLES, so CARPET_BLOCKS[2] is
     * the galaxy block.
     */
    public static final Block[] CARPET_BLOCKS = new Block[CARPET_STYLES.length];
    /** Thin carpet variants in the same styles. */
    public static final Block[] CARPETS = new Block[CARPET_STYLES.length];

    static {
        // Must have at least as many entries as CARPET_STYLES, otherwise the loops throw
        // ArrayIndexOutOfBoundsException during class loading.
        MapColor[] carpetMap = {MapColor.COLOR_BLACK, MapColor.COLOR_BLACK, MapColor.COLOR_BLUE, MapColor.SNOW};
        // Full blocks are all registered before any thin carpet, so in TAB the four carpet blocks
        // come before the four carpets.
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable i.
            final MapColor mc = carpetMap[i];
            // All four styles pass the same family string, so their DecorBlockItems share one
            // family while their ids differ by suffix, e.g. arcade_carpet_block_jazz.
            CARPET_BLOCKS[i] = block("arcade_carpet_block_" + CARPET_STYLES[i], "arcade_carpet_block",
                    key -> new Block(props(key, mc, 0.8F, SoundType.WOOL).ignitedByLava()));
        }
        // Second pass over the same styles and map colours, producing thin CarpetBlocks with
        // hardness 0.1 instead of 0.8.
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            final MapColor mc = carpetMap[i];
            // Blast resistance still ends up 3.0 because props raises anything below 3.0.
            CARPETS[i] = block("arcade_carpet_" + CARPET_STYLES[i], "arcade_carpet",
                    key -> new CarpetBlock(props(key, mc, 0.1F, SoundType.WOOL).ignitedByLava()));
        }
    }

    /** Glowing neon tubes without collision, one per colour. */
    public static final String[] TUBE_COLORS = {"white", "red", "orange", "yellow", "lime", "cyan", "blue", "purple", "pink"};
    /**
     * One tube per entry in TUBE_COLORS, each with the same constant light level of 11 whatever
     * its state.
     */
    public static final Block[] NEON_TUBES = new Block[TUBE_COLORS.length];

    static {
        for (int i = 0; i < TUBE_COLORS.length; i++) {
            // Ids follow neon_tube_<colour>, e.g. neon_tube_cyan; the colour changes only the id,
            // since every tube uses MapColor.NONE.
            NEON_TUBES[i] = block("neon_tube_" + TUBE_COLORS[i], "neon_tube",
                    key -> new NeonTubeBlock(props(key, MapColor.NONE, 0.3F, SoundType.GLASS).noCollission().noOcclusion()
                            .lightLevel(s -> 11)));
        }
    }

    /** Disco floor — emits light only while lit. */
    public static final Block DISCO_FLOOR = block("disco_floor", "disco_floor",
            key -> new DiscoFloorBlock(props(key, MapColor.COLOR_MAGENTA, 1.2F, SoundType.GLASS)
                    .lightLevel(s -> s.getValue(DiscoFloorBlock.LIT) ? 12 : 0)));

    // ---------------------------------------------------------------- centrepiece

    /** Mirror ball — dim glow when unlit, bright when lit. */
    public static final Block DISCO_BALL = block("disco_ball", "disco_ball",
            key -> new DiscoBallBlock(props(key, MapColor.METAL, 0.8F, SoundType.GLASS).noOcclusion()
                    .lightLevel(s -> s.getValue(DiscoBallBlock.LIT) ? 13 : 3)));

    // ---------------------------------------------------------------- furniture

    public static final Block ARCADE_STOOL = block("arcade_stool", "arcade_stool",
            key -> new ArcadeStoolBlock(props(key, MapColor.COLOR_RED, 1.5F, SoundType.METAL).noOcclusion()));

    /** Table top on a thin leg with a round-ish base plate. */
    public static final Block BAR_TABLE = block("bar_table", "bar_table",
            key -> new ShapedDecorBlock(props(key, MapColor.METAL, 1.5F, SoundType.METAL).noOcclusion(),
                    Shapes.or(Block.box(1, 14, 1, 15, 16, 15), Block.box(7, 1, 7, 9, 14, 9), Block.box(3, 0, 3, 13, 1, 13))));

    /** Velvet rope posts and the rope between them. */
    public static final Block VELVET_ROPE_POST = block("velvet_rope_post", "velvet_rope_post",
            key -> new VelvetRopeBlock(props(key, MapColor.GOLD, 1.0F, SoundType.METAL).noOcclusion(), true));
    /**
     * Same block class as the post but constructed with false, and much softer (hardness 0.3
     * against 1.0), with resistance raised to 3.0 by props.
     */
    public static final Block VELVET_ROPE = block("velvet_rope", "velvet_rope",
            key -> new VelvetRopeBlock(props(key, MapColor.COLOR_RED, 0.3F, SoundType.WOOL).noOcclusion(), false));

    // ---------------------------------------------------------------- ticket booth

    /** Counter + window — both are facing decor blocks. */
    public static final Block TICKET_BOOTH_COUNTER = block("ticket_booth_counter", "ticket_booth_counter",
            key -> new FacingDecorBlock(props(key, MapColor.COLOR_RED, 1.5F, SoundType.WOOD).noOcclusion(),
                    Shapes.or(Block.box(0, 0, 1, 16, 14, 16), Block.box(0, 14, 0, 16, 16, 16))));
    /**
     * Shape is a 2-pixel panel against one side plus a ledge from height 13 to 16 reaching 6
     * pixels out; it gives a constant light level of 5.
     */
    public static final Block TICKET_BOOTH_WINDOW = block("ticket_booth_window", "ticket_booth_window",
            key -> new FacingDecorBlock(props(key, MapColor.COLOR_RED, 1.0F, SoundType.WOOD).noOcclusion()
                    .lightLevel(s -> 5),
                    Shapes.or(Block.box(0, 0, 0, 16, 16, 2), Block.box(0, 13, 0, 16, 16, 6))));

    // ---------------------------------------------------------------- gumball machine

    public static final Block GUMBALL_MACHINE = block("gumball_machine", "gumball_machine",
            key -> new GumballMachineBlock(props(key, MapColor.COLOR_RED, 1.0F, SoundType.GLASS).noOcclusion()));

    /**
     * Index i pairs a colour name with GUMBALL_RGB[i] and with the i-th effect in the gumball
     * static block, so the three lists must stay the same length and order.
     */
    public static final String[] GUMBALL_COLORS = {"red", "orange", "yellow", "green", "blue", "purple", "pink", "white"};
    /**
     * Passed unchanged to each GumballItem for the colour at the same index.
     */
    public static final int[] GUMBALL_RGB = {
            0xE8344A, 0xFF9A2E, 0xFFE04A, 0x5CE07A, 0x4AA8FF, 0xB46CFF, 0xFF7AD0, 0xF4F4F4
    };
    /**
     * Stays filled with nulls until the gumball static block near the end runs, so gumballs are
     * the last entries added to TAB.
     */
    public static final Item[] GUMBALLS = new Item[GUMBALL_COLORS.length];

    // ---------------------------------------------------------------- lighting & set dressing

    /** Glowing light strip without collision. */
    public static final Block MARQUEE_LIGHTS = block("marquee_lights", "marquee_lights",
            key -> new MarqueeLightsBlock(props(key, MapColor.GOLD, 0.3F, SoundType.GLASS).noCollission().noOcclusion()
                    .lightLevel(s -> 12)));
    /** Solid glowing marquee block. */
    public static final Block MARQUEE_BLOCK = block("marquee_block", "marquee_block",
            key -> new Block(props(key, MapColor.GOLD, 1.0F, SoundType.GLASS).lightLevel(s -> 13)));
    /**
     * Hardness 0.2 but resistance 3.0 through props.
     */
    public static final Block TICKET_PILE = block("ticket_pile", "ticket_pile",
            key -> new TicketPileBlock(props(key, MapColor.COLOR_ORANGE, 0.2F, SoundType.WOOL).noOcclusion()));
    /**
     * Registered after the ticket pile, which fixes its position in TAB.
     */
    public static final Block PRIZE_SHELF = block("prize_shelf", "prize_shelf",
            key -> new PrizeShelfBlock(props(key, MapColor.WOOD, 1.5F, SoundType.WOOD).noOcclusion()));

    // ---------------------------------------------------------------- checker tile

    /** Checker tile with a matching slab and stairs. */
    public static final Block CHECKER_TILE = block("checker_tile", "checker_tile",
            key -> new Block(props(key, MapColor.QUARTZ, 1.5F, SoundType.STONE)));
    /**
     * Uses the same properties as the full tile, so it breaks as fast as CHECKER_TILE.
     */
    public static final Block CHECKER_TILE_SLAB = block("checker_tile_slab", "checker_tile_slab",
            key -> new SlabBlock(props(key, MapColor.QUARTZ, 1.5F, SoundType.STONE)));
    /**
     * The factory runs immediately inside block(), so CHECKER_TILE must already be assigned above;
     * moving this field earlier would call defaultBlockState() on null.
     */
    public static final Block CHECKER_TILE_STAIRS = block("checker_tile_stairs", "checker_tile_stairs",
            key -> new StairBlock(CHECKER_TILE.defaultBlockState(),
                    props(key, MapColor.QUARTZ, 1.5F, SoundType.STONE)) {});

    // ---------------------------------------------------------------- christmas extras

    /** <b>Christmas tree</b> — always glows and is destroyed when pushed by a piston. */
    public static final Block CHRISTMAS_TREE = block("christmas_tree", "christmas_tree",
            key -> new ChristmasTreeBlock(props(key, MapColor.COLOR_GREEN, 0.6F, SoundType.GRASS).noOcclusion()
                    .lightLevel(s -> 12).pushReaction(PushReaction.DESTROY)));

    /**
     * Parallel to presentMap below; adding a colour needs a matching MapColor there.
     */
    public static final String[] PRESENT_COLORS = {"red", "green", "blue"};
    public static final Block[] PRESENTS = new Block[PRESENT_COLORS.length];
    static {
        // Same length rule as the other parallel map-colour arrays: one entry per present colour.
        MapColor[] presentMap = {MapColor.COLOR_RED, MapColor.COLOR_GREEN, MapColor.COLOR_BLUE};
        for (int i = 0; i < PRESENT_COLORS.length; i++) {
            final MapColor mc = presentMap[i];
            // Every present shares the box from 3 to 13 horizontally and 0 to 12 vertically, so
            // only id and map colour differ.
            PRESENTS[i] = block("present_" + PRESENT_COLORS[i], "present",
                    key -> new ShapedDecorBlock(props(key, mc, 0.4F, SoundType.WOOL).noOcclusion(),
                            Block.box(3, 0, 3, 13, 12, 13)));
        }
    }

    // ---------------------------------------------------------------- neon wall panels

    /** Glowing wall panels, one per pattern. */
    public static final String[] PANEL_STYLES = {"grid", "chevron", "wave", "stripe"};
    /**
     * Filled index for index with PANEL_STYLES; every panel glows at level 7.
     */
    public static final Block[] WALL_PANELS = new Block[PANEL_STYLES.length];
    static {
        // Must match PANEL_STYLES in length; grid gets cyan and stripe gets light green, by
        // position.
        MapColor[] panelMap = {MapColor.COLOR_CYAN, MapColor.COLOR_PINK, MapColor.COLOR_PURPLE, MapColor.COLOR_LIGHT_GREEN};
        for (int i = 0; i < PANEL_STYLES.length; i++) {
            final MapColor mc = panelMap[i];
            WALL_PANELS[i] = block("neon_wall_panel_" + PANEL_STYLES[i], "neon_wall_panel",
                    key -> new Block(props(key, mc, 1.5F, SoundType.STONE)
                            .lightLevel(s -> 7)));
        }
    }

    // ---------------------------------------------------------------- gumballs

    /** Each gumball colour is a fast, always-edible snack with its own effect. */
    static {
        // Needed because a raw Supplier array assigned to a generic array type is an unchecked
        // conversion.
        @SuppressWarnings("unchecked")
        final Supplier<MobEffectInstance>[] GUMBALL_EFFECTS = new Supplier[]{
                () -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 20),
                () -> new MobEffectInstance(MobEffects.DIG_SPEED, 30 * 20),
                () -> new MobEffectInstance(MobEffects.LUCK, 60 * 20),
                () -> new MobEffectInstance(MobEffects.JUMP, 20 * 20),
                () -> new MobEffectInstance(MobEffects.SLOW_FALLING, 12 * 20),
                () -> new MobEffectInstance(MobEffects.NIGHT_VISION, 30 * 20),
                () -> new MobEffectInstance(MobEffects.REGENERATION, 5 * 20),
                () -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 15 * 20)
        };
        // Runs last, after all blocks are registered, and relies on GUMBALL_COLORS, GUMBALL_RGB
        // and the effect list having equal lengths.
        for (int i = 0; i < GUMBALL_COLORS.length; i++) {
            final String color = GUMBALL_COLORS[i];
            // Final copy of i so the index can be used in a captured expression, the same reason
            // as the map-colour copies above.
            final int idx = i;
            // Each supplier is called once here, so each gumball's food gets its own effect
            // instance; durations are in ticks, e.g. red gives 20 * 20 = 400 ticks of speed at
            // probability 1.0.
            Item.Properties props = new Item.Properties().stacksTo(64).food(new FoodProperties.Builder()
                    .nutrition(1).saturationModifier(0.2F).alwaysEdible().fast()
                    .effect(GUMBALL_EFFECTS[idx].get(), 1.0F).build());
            final int rgb = GUMBALL_RGB[i];
            // Ids follow gumball_<colour>; the item factory receives the food properties built
            // above along with the colour name and RGB value.
            GUMBALLS[i] = item("gumball_" + color, props, p -> new GumballItem(p, color, rgb));
        }
    }

    // ---------------------------------------------------------------- block helpers

    private static BlockBehaviour.Properties props(ResourceKey<Block> key, MapColor color, float strength, SoundType sound) {
        // Hardness is the given strength and blast resistance is at least 3.0; for example 0.1
        // gives 0.1 and 3.0, while 1.5 gives 1.5 and 3.0.
        return BlockBehaviour.Properties.of().mapColor(color).strength(strength, Math.max(strength, 3.0F)).sound(sound);
    }

    /** Registers the block and its {@link DecorBlockItem}, and adds the item to {@link #TAB}. */
    private static Block block(String name, String family, Function<ResourceKey<Block>, Block> factory) {
        // Block and item share this id, so every decor block's item has exactly the block's name.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minigamesarcade", name);
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
        // The factory receives the block key before the block exists, so it can build properties
        // for that specific key.
        Block registered = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(blockKey));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        // Every block item gets default item properties plus the family string passed by the
        // caller.
        Item item = Registry.register(BuiltInRegistries.ITEM, itemKey, new DecorBlockItem(registered, new Item.Properties(), family));
        // Adding at registration time makes TAB order match the textual order of the declarations
        // above.
        TAB.add(item);
        return registered;
    }

    private static Item item(String name, Item.Properties properties, Function<Item.Properties, Item> factory) {
        // Used only for items with no block, so the id is just the name under minigamesarcade.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("minigamesarcade", name));
        // The caller's properties, for example the gumball food settings, are applied through the
        // factory instead of new default properties.
        Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties));
        TAB.add(item);
        return item;
    }

    /** Calling this loads the class, which runs all the registrations above. */
    public static void register() {}
}
