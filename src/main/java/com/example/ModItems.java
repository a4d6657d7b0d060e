/*
 * Registers the mod's standalone items in the item registry under the minigamesarcade namespace
 * and builds the mod's creative tab. Every item constant is created by the private register helper
 * during class initialisation, so the empty public register method exists to trigger that. Skin
 * constants go through skin, which derives each id from a CabinetSkin. The tab's icon and contents
 * are lambdas that run later, when the game builds the tab, and they read constants from
 * ModBlocks, ModLaserTag and other holder classes, which must be registered by then.
 */
package com.example;

import com.example.block.CabinetSkin;
import com.example.item.ArcadeBasketballItem;
import com.example.item.ArcadeGuideItem;
import com.example.item.BowlingBallItem;
import com.example.item.BumperCarItem;
import com.example.item.CabinetSkinItem;
import com.example.item.OwnerKeyItem;
import com.example.item.SoundTunerItem;
import com.example.item.SpectatorTabletItem;
import com.example.item.StatsBookItem;
import com.example.item.TicketVoucherItem;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;

/** Mod items and the mod creative tab. */
public final class ModItems {
    /**
     * Not instantiable; everything here is static.
     */
    private ModItems() {}

    /** Arcade token. */
    public static final Item ARCADE_TOKEN = register("arcade_token", Item::new,
            new Item.Properties().stacksTo(64));

    /** Prize ticket. */
   public static final Item PRIZE_TICKET = register("prize_ticket", Item::new,
            new Item.Properties().stacksTo(99));

    /** Bulk prize-ticket voucher. */
    public static final Item TICKET_VOUCHER = register("ticket_voucher", TicketVoucherItem::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /**
     * From here through BUMPER_CAR every item stacks to one; only PADDED_MALLET uses the plain
     * Item class, the rest use their own subclasses.
     */
    public static final Item ARCADE_BASKETBALL = register("arcade_basketball",
            ArcadeBasketballItem::new, new Item.Properties().stacksTo(1));

    public static final Item BOWLING_BALL = register("bowling_ball",
            BowlingBallItem::new, new Item.Properties().stacksTo(1));

    public static final Item PADDED_MALLET = register("padded_mallet",
            Item::new, new Item.Properties().stacksTo(1));

    public static final Item STATS_BOOK = register("stats_book", StatsBookItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item SOUND_TUNER = register("sound_tuner", SoundTunerItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item OWNER_KEY = register("owner_key", OwnerKeyItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item SPECTATOR_TABLET = register("spectator_tablet", SpectatorTabletItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final Item ARCADE_GUIDE = register("arcade_guide", ArcadeGuideItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item BUMPER_CAR = register("bumper_car", BumperCarItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * One skin item per CabinetSkin constant listed here. Rarity is chosen per skin, from COMMON
     * for CLASSIC to EPIC for GOLD, and sets how the item name is coloured.
     */
    public static final Item SKIN_CLASSIC = skin(CabinetSkin.CLASSIC, Rarity.COMMON);
    public static final Item SKIN_NEON = skin(CabinetSkin.NEON, Rarity.UNCOMMON);
    public static final Item SKIN_CREEPER = skin(CabinetSkin.CREEPER, Rarity.UNCOMMON);
    public static final Item SKIN_RUBY = skin(CabinetSkin.RUBY, Rarity.RARE);
    public static final Item SKIN_GOLD = skin(CabinetSkin.GOLD, Rarity.EPIC);
    public static final Item SKIN_HOLIDAY = skin(CabinetSkin.HOLIDAY, Rarity.RARE);

    /**
     * The registry path is the skin's serialized name prefixed with cabinet_skin_, so a skin
     * serializing as neon would become minigamesarcade:cabinet_skin_neon. The lambda captures the
     * skin so each CabinetSkinItem receives it at construction; skins stack to 16.
     */
    private static Item skin(CabinetSkin skin, Rarity rarity) {
        return register("cabinet_skin_" + skin.getSerializedName(),
                props -> new CabinetSkinItem(skin, props),
                new Item.Properties().stacksTo(16).rarity(rarity));
    }

    /**
     * The tab is registered during class initialisation like the items. Its icon supplier and
     * displayItems callback run only when tab contents are built, so the references to ModBlocks
     * and the other holders are resolved then, not now. The order of accept calls is the order
     * entries appear in the tab.
     */
    public static final CreativeModeTab ARCADE_TAB = Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "minigamesarcade_tab"),
            CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                   .title(Component.translatable("itemGroup.minigamesarcade.minigamesarcade_tab"))
                    .icon(() -> new ItemStack(ModBlocks.ARCADE_CABINET.asItem()))
                    .displayItems((params, output) -> {
                        // Each accept adds one stack. The creative tab builder rejects the same
                        // stack added twice, so nothing listed directly here may also appear in
                        // one of the TAB lists iterated below.
                        output.accept(ModBlocks.ARCADE_CABINET);
                        output.accept(ModBlocks.GOLDEN_CABINET);
                        output.accept(ModBlocks.BLOCK_SLAYER_CABINET);
                        output.accept(ModBlocks.BEAR_SNIP_MACHINE);
                        output.accept(ModBlocks.BEELINE_CABINET);
                        output.accept(ModBlocks.GIANT_BEAR_PLUSH);
                        output.accept(ModBlocks.GIANT_PANDA_PLUSH);
                        output.accept(ModBlocks.CHANGE_MACHINE);
                        output.accept(ModBlocks.PRIZE_COUNTER);
                        output.accept(ModBlocks.CLAW_MACHINE);
                        output.accept(ModBlocks.SKEE_BALL);
                        output.accept(ModBlocks.HOOP_SHOT);
                        output.accept(ModBlocks.BOWLING_ALLEY);
                        output.accept(ModBlocks.DANCE_DASH);
                        output.accept(ModBlocks.AIR_HOCKEY);
                        output.accept(ModLaserTag.CONSOLE);
                        output.accept(ModLaserTag.BASE);
                        output.accept(ModLaserTag.LASER_GUN);
                        output.accept(ModLaserTag.LASER_VEST);
                        output.accept(ModBlocks.WHACK_MACHINE);
                        output.accept(ModItems.PADDED_MALLET);
                        output.accept(ModBlocks.RACE_CABINET);
                        output.accept(ModBlocks.PINBALL_MACHINE);
                        output.accept(ModBlocks.GARDEN_DEFENSE);
                        output.accept(ModBlocks.PLINKO_MACHINE);
                        output.accept(ModBlocks.COIN_PUSHER);
                        output.accept(ModBlocks.SLOT_MACHINE);
                        output.accept(ModBlocks.ROULETTE_TABLE);
                        output.accept(ModBlocks.BLACKJACK_TABLE);
                        output.accept(ModBlocks.CRASH_ROCKET);
                        output.accept(ModBlocks.QUIZ_MACHINE);
                        output.accept(ModBlocks.SHOOTING_GALLERY);
                        output.accept(ModBlocks.HOOK_A_DUCK);
                        output.accept(ModItems.BUMPER_CAR);
                        output.accept(ModBlocks.BUMPER_FLOOR);
                        output.accept(ModBlocks.BALL_PIT);
                        // Golf and hamster entries come from lists owned by their holder classes,
                        // so entries added to those lists appear here without changing this
                        // callback.
                        for (Item golf : com.example.golf.ModGolf.TAB) output.accept(golf);
                        for (Item hamster : com.example.hamster.ModHamsters.TAB) output.accept(hamster);
                        // Redemption
                        output.accept(ModBlocks.STACKER_MACHINE);
                        output.accept(ModBlocks.PHOTO_BOOTH);
                        output.accept(ModBlocks.PRIZE_WHEEL);
                        output.accept(ModBlocks.TICKET_MUNCHER);
                        output.accept(ModBlocks.LEADERBOARD);
                        // Décor
                        output.accept(ModBlocks.NEON_SIGN);
                        for (Block carpet : ModBlocks.NEON_CARPETS) output.accept(carpet);
                        for (Block tile : ModBlocks.GLOW_TILES) output.accept(tile);
                        for (Item decor : com.example.ModDecor.TAB) output.accept(decor);
                        // Mod poster paintings
                        params.holders().lookup(net.minecraft.core.registries.Registries.PAINTING_VARIANT)
                                .ifPresent(paintings -> {
                                    for (String game : com.example.ModDecor.POSTERS) {
                                        paintings.get(
                                                com.example.ModDecor.poster(game))
                                                .ifPresent(holder -> {
                                                    // Each poster is a vanilla painting item whose
                                                    // ENTITY_DATA component carries the painting entity
                                                    // id and the variant id, so the placed painting
                                                    // takes that variant.
                                                    ItemStack poster =
                                                            new ItemStack(Items.PAINTING);
                                                    net.minecraft.nbt.CompoundTag tag =
                                                            new net.minecraft.nbt.CompoundTag();
                                                    // The id entry names the entity type that the stored
                                                    // data belongs to; the variant entry is the full
                                                    // location string of the poster key.
                                                    tag.putString("id", "minecraft:painting");
                                                    tag.putString("variant",
                                                            com.example.ModDecor.poster(game)
                                                                    .location().toString());
                                                    poster.set(DataComponents.ENTITY_DATA,
                                                            net.minecraft.world.item.component
                                                                    .CustomData.of(tag));
                                                    output.accept(poster);
                                                });
                                    }
                                });
                        // Utility / currency
                        output.accept(ModItems.ARCADE_GUIDE);
                        output.accept(ModItems.STATS_BOOK);
                        output.accept(ModItems.SOUND_TUNER);
                        output.accept(ModItems.OWNER_KEY);
                        output.accept(ModItems.SPECTATOR_TABLET);
                        output.accept(ModItems.ARCADE_TOKEN);
                        output.accept(ModItems.PRIZE_TICKET);
                        // The voucher appears as the stack returned by TicketVoucherItem.of with
                        // 100, not as a bare voucher item, so whatever that method puts on the
                        // stack becomes part of this tab entry.
                        output.accept(TicketVoucherItem.of(ModItems.TICKET_VOUCHER,
                                100));
                        output.accept(ModBlocks.MINI_JUKEBOX);
                        // Discs come from a method call rather than a field, so the list is
                        // fetched each time the tab contents are built.
                        for (Item disc : com.example.arcade.ArcadeDiscs.items()) {
                            output.accept(disc);
                        }
                        // Plushies
                        for (Block plush : ModBlocks.PLUSHIES) output.accept(plush);
                        // Novelty prizes
                        for (Item novelty : com.example.prize.ModPrizes.TAB) output.accept(novelty);
                        // Cabinet skins
                        output.accept(SKIN_CLASSIC);
                        output.accept(SKIN_NEON);
                        output.accept(SKIN_CREEPER);
                        output.accept(SKIN_RUBY);
                        output.accept(SKIN_GOLD);
                        output.accept(SKIN_HOLIDAY);
                    })
                    .build());

    /**
     * Used by every item constant above. It wraps path in a minigamesarcade item key, builds the
     * item by applying factory to props, and registers it. Paths must be unique, because
     * registering an existing key fails.
     */
    private static Item register(String path, java.util.function.Function<Item.Properties, Item> factory,
                                 Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props));
    }

    /**
     * Intentionally empty: calling it during mod initialisation loads the class, which runs all
     * the static registrations above in declaration order.
     */
    public static void register() {}
}
