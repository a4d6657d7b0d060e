/*
 * Runs the mod's world features on one server shared by every test and checks what players get
 * back: jukebox parties, ambient muting, neon signs, the photo booth, the arcade-owner villager,
 * chest loot, village house pools and the creative tab. Each test lays its own 9x9 stone pad with
 * setUp at a separate x (0, 20, 60, 100, 120), so the pads don't overlap, and the village test
 * uses x 300 to 326. Client actions enter through ExampleHost.click or send, which hands a payload
 * to the connection and runs one tick, and replies are read back with last. Since server and level
 * are static, world state carries over between tests.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.ModVillagers;
import com.example.arcade.AmbientMuteSavedData;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.block.MiniJukeboxBlock;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.item.TicketVoucherItem;
import com.example.network.AmbientNetworking;
import com.example.network.ArcadeNetworking;
import com.example.network.DecorNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.ShopNetworking;
import com.example.prize.ModPrizes;
import com.example.world.VillageArcades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import org.junit.jupiter.api.Test;

/** World jobs: jukebox and party, ambient mute, the tuner, discs, neon signs, photo booth, villager, loot, villages, tab. */
class WorldJobsTest {

    /**
     * Started once for the whole class; every test shares this server, and tick() advances it
     * synchronously inside the calling test.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    /**
     * All blocks, block entities, saved data and map data the tests inspect live in this one
     * overworld.
     */
    private static final ServerLevel LEVEL = SERVER.overworld();

    /** A stone floor around x,z and a player two blocks south of x,z. */
    private static ServerPlayer setUp(String name, int x, int z) {
        // The pad covers x-4..x+4 and z-4..z+4 at y 63, so blocks placed at y 64 stand on stone;
        // with x 0 it spans -4..4, which is why the jukebox at x 3 in the first test still has a
        // floor.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                LEVEL.setBlockAndUpdate(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState());
            }
        }
        return ExampleHost.join(SERVER, name, new BlockPos(x, 64, z + 2));
    }

    /** The player places the item on the floor block below pos. */
    private static void place(ServerPlayer player, ItemLike item, BlockPos pos) {
        // Clicking the top face of the floor block makes pos the placement spot, as a vanilla
        // block item places into the block next to the clicked face.
        hold(player, new ItemStack(item));
        ExampleHost.click(player, pos.below(), Direction.UP);
    }

    private static void hold(ServerPlayer player, ItemStack stack) {
        // Replaces whatever was in the main hand, so tests use it to set an exact stack, such as
        // ten tokens, before each action.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    private static void tick(int n) {
        // Each pass runs one full server tick; tick(40) is two seconds of game time at the
        // standard 20 ticks per second.
        for (int i = 0; i < n; i++) SERVER.tick();
    }

    /** The client sends the payload; the server handles it on its next tick. */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // The single tick here lets assertions made right after send see the handled result; the
        // booth rate-limit check calls receive on its own so that two shots are handled in the
        // same tick.
        player.connection.receive(payload);
        tick(1);
    }

    /** The last client-bound payload of the type. */
    private static <T extends CustomPacketPayload> T last(ServerPlayer player, CustomPacketPayload.Type<T> type) {
        // sentPayloads holds every payload of that type sent to this player so far, so last gives
        // the newest, or null when none was sent, which the shop check in the mute test relies on.
        List<T> sent = player.connection.sentPayloads(type);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static int count(ServerPlayer player, ItemLike item) {
        // countItem adds up the item across all inventory slots, not just the main hand.
        return player.getInventory().countItem(item.asItem());
    }

    private static boolean saw(ServerPlayer player, String key) {
        // Matches a substring of every message shown to the player so far, so one hit anywhere in
        // the history is enough.
        return player.shownMessages.stream().anyMatch(m -> m.message().getString().contains(key));
    }

    @Test
    void jukeboxPlaysADiscAndItsPartyHypesCabinetPayouts() {
        ServerPlayer player = setUp("Dj", 0, 0);
        // The cabinet goes at the pad centre and the jukebox three blocks east of it, both on the
        // stone floor.
        BlockPos cabinet = new BlockPos(0, 64, 0);
        BlockPos jukebox = new BlockPos(3, 64, 0);
        place(player, ModBlocks.ARCADE_CABINET, cabinet);
        place(player, ModBlocks.MINI_JUKEBOX, jukebox);
        hold(player, new ItemStack(ArcadeDiscs.item(0)));
        // Clicking the jukebox with disc 0 in hand inserts it; the block entity and the PLAYING
        // block state must agree.
        ExampleHost.click(player, jukebox, Direction.UP);
        MiniJukeboxBlockEntity box = (MiniJukeboxBlockEntity) LEVEL.getBlockEntity(jukebox);
        assertTrue(box.isPlaying() && LEVEL.getBlockState(jukebox).getValue(MiniJukeboxBlock.PLAYING));
        assertEquals(ArcadeDiscs.DISCS.get(0), ArcadeDiscs.of(box.disc()));
        // machines() must list exactly the cabinet three blocks away, the one whose run later gets
        // the party bonus.
        assertEquals(List.of(cabinet), box.machines());
        // A vanilla jukebox plays each disc's song from its shipped jukebox_song file.
        Registry<JukeboxSong> songs = SERVER.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG);
        // Each disc item's JUKEBOX_PLAYABLE component must resolve to a registered song whose
        // sound id, comparator output and length match the disc's own record in ArcadeDiscs.
        for (Item item : ArcadeDiscs.items()) {
            ArcadeDiscs.Disc d = ArcadeDiscs.of(new ItemStack(item));
            JukeboxSong song = songs.get(new ItemStack(item).get(DataComponents.JUKEBOX_PLAYABLE));
            assertEquals(List.of(d.soundId(), d.comparator(), d.seconds()),
                    List.of(song.soundEvent().value().getLocation(), song.comparatorOutput(), song.lengthInSeconds()));
        }

        // A cabinet run with the party on: the payout gets 15% on top.
        ArcadeGame game = ArcadeGame.BLOCK_DROP;
        hold(player, new ItemStack(ModItems.ARCADE_TOKEN, 10));
        ExampleHost.click(player, cabinet, Direction.SOUTH);
        send(player, new ArcadeNetworking.StartRunPayload(cabinet, game.id()));
        // The token from RunStartedPayload must come back with the score, and the submission names
        // the same cabinet and game id as the start.
        long token = last(player, ArcadeNetworking.RunStartedPayload.TYPE).token();
        send(player, new ArcadeNetworking.SubmitScorePayload(cabinet, game.id(), 2000, token));
        // payoutFor gives the base ticket prize for a score of 2000, taken from the game itself so
        // the test follows any change to its table.
        int payout = game.payoutFor(2000);
        assertTrue(payout > 0);
        // The bonus is 15% of the payout rounded, never less than 1: a payout of 40 adds 6 for 46
        // tickets, while a payout of 3 gives 0.45, which rounds to 0 and is raised to 1, for 4.
        assertEquals(payout + Math.max(1, Math.round(payout * 0.15F)), count(player, ModItems.PRIZE_TICKET));
        assertTrue(saw(player, "minigamesarcade.jukebox.hype_bonus"));

        // A sneaking empty-handed click takes the disc out and the party stops.
        hold(player, ItemStack.EMPTY);
        // Sneaking is set only around this click and cleared straight after, so later actions are
        // not sneak clicks.
        player.setShiftKeyDown(true);
        ExampleHost.click(player, jukebox, Direction.UP);
        player.setShiftKeyDown(false);
        // The disc, the playing flag and the PLAYING block state must all be cleared together.
        assertFalse(box.isPlaying() || box.hasDisc() || LEVEL.getBlockState(jukebox).getValue(MiniJukeboxBlock.PLAYING));
    }

    @Test
    void sneakClickMutesAMachineForEveryoneAndTheTunerKeepsItShut() {
        ServerPlayer player = setUp("Hush", 20, 0);
        // A second player nearby checks that the mute is broadcast, not only shown to the one who
        // clicked.
        ServerPlayer other = ExampleHost.join(SERVER, "Listener", new BlockPos(21, 64, 2));
        BlockPos machine = new BlockPos(20, 64, 0);
        place(player, ModBlocks.CHANGE_MACHINE, machine);
        hold(player, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        // An empty-handed sneak click on the change machine mutes it rather than opening its shop.
        ExampleHost.click(player, machine, Direction.SOUTH);
        player.setShiftKeyDown(false);
        // Mutes are kept in level saved data keyed by the packed position from asLong(), one long
        // per machine.
        assertTrue(AmbientMuteSavedData.get(LEVEL).isMuted(machine.asLong()));
        assertTrue(saw(player, "minigamesarcade.ambient.off"));
        assertEquals(new AmbientNetworking.TogglePayload(machine, true), last(other, AmbientNetworking.TogglePayload.TYPE));
        // A player who joins after the toggle gets the full muted list, so the state reaches
        // players who missed the TogglePayload.
        ServerPlayer late = ExampleHost.join(SERVER, "Late", new BlockPos(19, 64, 2));
        assertTrue(last(late, AmbientNetworking.MutedPayload.TYPE).muted().contains(machine.asLong()));

        // With the sound tuner in hand the click is the tuner's, and a sneak-click with tokens skips the machine:
        // neither opens it.
        hold(player, new ItemStack(ModItems.SOUND_TUNER));
        // With the tuner held, the plain click is handled by the tuner rather than by the machine.
        ExampleHost.click(player, machine, Direction.SOUTH);
        hold(player, new ItemStack(ModItems.ARCADE_TOKEN));
        player.setShiftKeyDown(true);
        ExampleHost.click(player, machine, Direction.SOUTH);
        player.setShiftKeyDown(false);
        // Still null, so neither the tuner click, the token sneak click nor the earlier mute click
        // sent an OpenShopPayload.
        assertEquals(null, last(player, ShopNetworking.OpenShopPayload.TYPE));
        hold(player, ItemStack.EMPTY);
        ExampleHost.click(player, machine, Direction.SOUTH);
        // Only the plain empty-handed click opens the shop, and it reports the machine's position.
        assertEquals(machine, last(player, ShopNetworking.OpenShopPayload.TYPE).pos());

        // Breaking the machine unmutes its spot.
        player.gameMode.destroyBlock(machine);
        // One tick after the block is broken, the saved mute is gone and the other player gets a
        // TogglePayload with false.
        tick(1);
        assertFalse(AmbientMuteSavedData.get(LEVEL).isMuted(machine.asLong()));
        assertEquals(new AmbientNetworking.TogglePayload(machine, false), last(other, AmbientNetworking.TogglePayload.TYPE));
    }

    @Test
    void neonSignEditorSetsTextAndColour() {
        ServerPlayer player = setUp("Neon", 60, 0);
        BlockPos pos = new BlockPos(60, 64, 0);
        place(player, ModBlocks.NEON_SIGN, pos);
        hold(player, ItemStack.EMPTY);
        // A freshly placed sign opens its editor with two empty lines and colour 0.
        ExampleHost.click(player, pos, Direction.SOUTH);
        assertEquals(new DecorNetworking.OpenSignPayload(pos, "", "", 0), last(player, DecorNetworking.OpenSignPayload.TYPE));
        // The update must reach the block entity, and the next open sends the stored text and
        // colour back.
        send(player, new DecorNetworking.UpdateSignPayload(pos, "ARCADE", "OPEN 24/7", 3));
        NeonSignBlockEntity sign = (NeonSignBlockEntity) LEVEL.getBlockEntity(pos);
        assertEquals(List.of("ARCADE", "OPEN 24/7", 3), List.of(sign.line(0), sign.line(1), sign.color()));
        ExampleHost.click(player, pos, Direction.SOUTH);
        assertEquals(new DecorNetworking.OpenSignPayload(pos, "ARCADE", "OPEN 24/7", 3),
                last(player, DecorNetworking.OpenSignPayload.TYPE));
    }

    /** A grey 128x128 shot as the client's camera sends it. */
    private static byte[] shot() {
        // 16384 bytes is 128 times 128, one byte per map pixel.
        byte[] pixels = new byte[16384];
        // Every pixel gets the same byte, giving a uniform image.
        java.util.Arrays.fill(pixels, (byte) 45);
        return pixels;
    }

    @Test
    void photoBoothPrintsAStripOfShotsAsLockedMaps() throws InterruptedException {
        ServerPlayer player = setUp("Smile", 100, 0);
        BlockPos booth = new BlockPos(100, 64, 0);
        place(player, ModBlocks.PHOTO_BOOTH, booth);
        // Five tokens; starting the booth leaves two, so a session costs three.
        hold(player, new ItemStack(ModItems.ARCADE_TOKEN, 5));
        // The click goes to the block above the booth, yet OpenPayload reports the booth's own
        // position, the position StartPayload must name.
        ExampleHost.click(player, booth.above(), Direction.SOUTH);
        assertEquals(booth, last(player, PhotoNetworking.OpenPayload.TYPE).pos());
        send(player, new PhotoNetworking.StartPayload(booth, 0, true));
        PhotoNetworking.BeginPayload begin = last(player, PhotoNetworking.BeginPayload.TYPE);
        // The session starts with status OK and four shots, and its token ties every ShotPayload
        // to it.
        assertEquals(List.of(PhotoNetworking.OK, 4), List.of(begin.status(), begin.shots()));
        assertEquals(2, count(player, ModItems.ARCADE_TOKEN));
        for (int i = 0; i < 4; i++) {
            // Shots after the first are spaced 1510 ms apart; the refusal test shows that a shot
            // handled in the same tick as the one before is rate limited.
            if (i > 0) Thread.sleep(1510);
            // Shot indexes go 0 to 3 in order, each answered by a PrintedPayload with PRINT_OK.
            send(player, new PhotoNetworking.ShotPayload(begin.token(), i, shot()));
            assertEquals(new PhotoNetworking.PrintedPayload(begin.token(), i, PhotoNetworking.PRINT_OK),
                    last(player, PhotoNetworking.PrintedPayload.TYPE));
        }
        // Four prints and the strip collage, each a locked map of its own.
        Set<Object> maps = new HashSet<>();
        // Only filled maps are checked; each must be locked, and its id goes into a set, so stacks
        // sharing an id count once.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(Items.FILLED_MAP)) {
                assertTrue(LEVEL.getMapData(stack.get(DataComponents.MAP_ID)).locked);
                maps.add(stack.get(DataComponents.MAP_ID));
            }
        }
        // Five distinct maps: one per shot plus the strip collage.
        assertEquals(5, maps.size());
    }

    @Test
    void signEditsAndBoothRequestsOutOfRuleAreRefused() throws InterruptedException {
        ServerPlayer player = setUp("Vandal", 120, 0);
        // The sign at x 118 and the booth at x 121 both sit on the pad at x 120, which spans 116
        // to 124.
        BlockPos pos = new BlockPos(118, 64, 0);
        BlockPos booth = new BlockPos(121, 64, 0);
        place(player, ModBlocks.NEON_SIGN, pos);
        place(player, ModBlocks.PHOTO_BOOTH, booth);
        NeonSignBlockEntity sign = (NeonSignBlockEntity) LEVEL.getBlockEntity(pos);
        // A colour off the palette, then an edit within 250 ms of it, then one from afar: none lands.
        send(player, new DecorNetworking.UpdateSignPayload(pos, "BAD", "", 99));
        // Sent one tick after the refused edit, well inside 250 ms; the sign's first line staying
        // empty at the end shows this edit is refused as well.
        send(player, new DecorNetworking.UpdateSignPayload(pos, "SOON", "", 1));
        // Sleeping 300 ms clears the 250 ms window, so the next edit fails only on distance.
        Thread.sleep(300);
        // About 20 blocks south of the sign, so the edit comes from out of range.
        player.teleportTo(118.5, 64, 20.5);
        send(player, new DecorNetworking.UpdateSignPayload(pos, "FAR", "", 1));
        assertEquals("", sign.line(0));

        player.teleportTo(120.5, 64, 2.5);
        hold(player, ItemStack.EMPTY);
        // An empty hand means no tokens, so the start is refused with NO_FUNDS.
        send(player, new PhotoNetworking.StartPayload(booth, 0, false));
        assertEquals(PhotoNetworking.NO_FUNDS, last(player, PhotoNetworking.BeginPayload.TYPE).status());
        // The block above the booth opens it when clicked but is refused as a StartPayload target.
        send(player, new PhotoNetworking.StartPayload(booth.above(), 0, false));
        assertEquals(PhotoNetworking.INVALID, last(player, PhotoNetworking.BeginPayload.TYPE).status());
        // Three tokens, the exact start price seen in the strip test, so the cancel check can
        // expect none left.
        hold(player, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        send(player, new PhotoNetworking.StartPayload(booth, 0, true));
        long token = last(player, PhotoNetworking.BeginPayload.TYPE).token();
        // A second start while the first session is open gets COOLDOWN.
        send(player, new PhotoNetworking.StartPayload(booth, 0, true));
        assertEquals(PhotoNetworking.COOLDOWN, last(player, PhotoNetworking.BeginPayload.TYPE).status());
        // Shot 1 before shot 0 is out of order and gets PRINT_REJECTED.
        send(player, new PhotoNetworking.ShotPayload(token, 1, shot()));
        assertEquals(PhotoNetworking.PRINT_REJECTED, last(player, PhotoNetworking.PrintedPayload.TYPE).status());
        // Queued without a tick, so shot 0 and the following shot 1 are handled in one tick and
        // shot 1 is rate limited.
        player.connection.receive(new PhotoNetworking.ShotPayload(token, 0, shot()));
        send(player, new PhotoNetworking.ShotPayload(token, 1, shot()));
        assertEquals(PhotoNetworking.PRINT_RATE_LIMITED, last(player, PhotoNetworking.PrintedPayload.TYPE).status());
        // Only shot 0 printed, hence one filled map.
        assertEquals(1, count(player, Items.FILLED_MAP));
        // Cancelling after a shot keeps the tokens spent.
        send(player, new PhotoNetworking.CancelPayload(token));
        assertEquals(0, count(player, ModItems.ARCADE_TOKEN));
    }

    @Test
    void arcadeOwnerWorksAtThePrizeCounterAndTradesByLevel() {
        VillagerProfession owner = BuiltInRegistries.VILLAGER_PROFESSION.get(ModVillagers.ARCADE_OWNER);
        Holder<PoiType> poi = BuiltInRegistries.POINT_OF_INTEREST_TYPE.getHolder(ModVillagers.ARCADE_OWNER_POI).get();
        // The job site is the prize counter only; the change machine must not count as one.
        assertTrue(poi.value().is(ModBlocks.PRIZE_COUNTER.defaultBlockState())
                && !poi.value().is(ModBlocks.CHANGE_MACHINE.defaultBlockState()));
        // The profession must both keep and claim that POI.
        assertTrue(owner.heldJobSite().test(poi) && owner.acquirableJobSite().test(poi));
        var trades = ExampleHost.TRADES.get(owner);
        // Offers per level 1 to 5 are 4, 10, 12, 9 and 4, 39 in all.
        assertEquals(List.of(4, 10, 12, 9, 4), List.of(trades.get(1).size(), trades.get(2).size(),
                trades.get(3).size(), trades.get(4).size(), trades.get(5).size()));
        // The first level-1 listing, built with no trader and seed 1, trades one emerald for four
        // tokens.
        MerchantOffer tokens = trades.get(1).get(0).getOffer(null, RandomSource.create(1));
        assertTrue(tokens.getCostA().is(Items.EMERALD) && tokens.getCostA().getCount() == 1);
        assertTrue(tokens.getResult().is(ModItems.ARCADE_TOKEN) && tokens.getResult().getCount() == 4);
        // A vanilla profession such as the farmer must get no trades from here.
        assertTrue(ExampleHost.TRADES.get(VillagerProfession.FARMER).isEmpty());
    }

    /** How many of the items rolled from the table n times (fixed seed) are the item, or discs for null. */
    private static long roll(ResourceKey<LootTable> table, int n, Item item) {
        // A fresh RandomSource with seed 42 per call, so each call sees the same sequence and
        // results repeat from run to run; the two plains-house calls roll identical loot.
        RandomSource random = RandomSource.create(42);
        long found = 0;
        for (int i = 0; i < n; i++) {
            // Counts matching stacks, not the items in them, so a stack of two discs counts once.
            for (ItemStack s : ExampleHost.LOOT_TABLES.get(table.location()).getRandomItems(random)) {
                // With item null, any stack ArcadeDiscs recognises as a disc counts.
                if (item == null ? ArcadeDiscs.of(s) != null : s.is(item)) found++;
            }
        }
        return found;
    }

    @Test
    void vanillaChestsSometimesHoldAGoldenCabinetOrAnArcadeDisc() {
        Item cabinet = ModBlocks.GOLDEN_CABINET.asItem();
        long cabinets = roll(BuiltInLootTables.VILLAGE_PLAINS_HOUSE, 4000, cabinet);
        long discs = roll(BuiltInLootTables.VILLAGE_PLAINS_HOUSE, 4000, null);
        // Over 4000 rolls, 8 to 40 cabinets is 0.2% to 1% of rolls, and 40 to 130 discs is 1% to
        // about 3.3%.
        assertTrue(cabinets >= 8 && cabinets <= 40, "cabinets " + cabinets);
        assertTrue(discs >= 40 && discs <= 130, "discs " + discs);
        // Dungeon chests must give at least 60 discs in 1000 rolls, that is 6%, and never a golden
        // cabinet.
        assertTrue(roll(BuiltInLootTables.SIMPLE_DUNGEON, 1000, null) >= 60);
        assertEquals(0, roll(BuiltInLootTables.SIMPLE_DUNGEON, 1000, cabinet));
        // Ancient city chests must give at least one cabinet in 1000 rolls.
        assertTrue(roll(BuiltInLootTables.ANCIENT_CITY, 1000, cabinet) > 0);
        // The weaponsmith table must have exactly one pool.
        assertEquals(1, ExampleHost.LOOT_TABLES.get(BuiltInLootTables.VILLAGE_WEAPONSMITH.location()).getPools().size());
    }

    @Test
    void villageHousePoolsGetTheArcadeAndStandingInOneFindsItOnce() {
        Registry<StructureTemplatePool> pools = SERVER.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        // Each biome in VillageArcades.BIOMES has its pool at village/<biome>/houses.
        for (String biome : VillageArcades.BIOMES) {
            StructureTemplatePool houses = pools.get(ResourceLocation.withDefaultNamespace("village/" + biome + "/houses"));
            // templates repeats each element by its weight, so two arcade copies mean weight 2.
            List<StructurePoolElement> ours = houses.templates.stream().filter(VillageArcades::isArcade).toList();
            assertEquals(2, ours.size(), biome);
            // The raw list holds two weighted entries with the arcade second at weight 2, the same
            // element object that appears in templates.
            assertEquals(2, houses.rawTemplates.size());
            assertTrue(houses.rawTemplates.get(1).getFirst() == ours.get(0) && houses.rawTemplates.get(1).getSecond() == 2);
        }
        // World generation puts a plains village with the arcade and a vanilla house into the level.
        StructureTemplatePool plains = pools.get(ResourceLocation.withDefaultNamespace("village/plains/houses"));
        Structure village = SERVER.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.withDefaultNamespace("village_plains"));
        // Registers a hand-made village start with two pieces: the arcade in x 300 to 310 and the
        // first raw house in x 320 to 326.
        LEVEL.structureManager().setStartForStructure(village, new StructureStart(village, List.of(
                new PoolElementStructurePiece(plains.rawTemplates.get(1).getFirst(), new BlockPos(300, 64, 300),
                        new BoundingBox(300, 63, 300, 310, 72, 310)),
                new PoolElementStructurePiece(plains.rawTemplates.get(0).getFirst(), new BlockPos(320, 64, 300),
                        new BoundingBox(320, 63, 300, 326, 70, 306)))));
        // The visitor starts at (322, 64, 302), inside the vanilla house's box, where nothing is
        // found.
        ServerPlayer visitor = ExampleHost.join(SERVER, "Visitor", new BlockPos(322, 64, 302));
        tick(40);
        assertEquals(0, ArcadeProgress.stat(visitor, ArcadeProgress.ARCADES_FOUND));
        // Moving to (304.5, 64, 304.5) puts the visitor inside the arcade's box, which is counted
        // once along with the local_arcade advancement.
        visitor.teleportTo(304.5, 64, 304.5);
        tick(40);
        assertEquals(1, ArcadeProgress.stat(visitor, ArcadeProgress.ARCADES_FOUND));
        assertTrue(visitor.getAdvancements().getOrStartProgress(SERVER.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "local_arcade"))).isDone());
        // 80 more ticks in the same arcade leave the count at 1, so standing in it does not count
        // it again.
        tick(80);
        assertEquals(1, ArcadeProgress.stat(visitor, ArcadeProgress.ARCADES_FOUND));
    }

    @Test
    void creativeTabListsTheMachinesDiscsPlushesAndPrizes() {
        // Builds the tab's contents against the server's registries before they are read.
        ModItems.ARCADE_TAB.buildContents(new CreativeModeTab.ItemDisplayParameters(false, SERVER.registryAccess()));
        List<ItemStack> shown = ModItems.ARCADE_TAB.getDisplayItems();
        List<Item> items = shown.stream().map(ItemStack::getItem).toList();
        // The arcade cabinet must come first.
        assertEquals(ModBlocks.ARCADE_CABINET.asItem(), items.get(0));
        assertTrue(items.containsAll(ArcadeDiscs.items()) && items.containsAll(ModPrizes.TAB));
        ModBlocks.PLUSHIES.forEach(plush -> assertTrue(items.contains(plush.asItem())));
        assertTrue(items.containsAll(List.of(ModItems.SOUND_TUNER, ModBlocks.MINI_JUKEBOX.asItem(),
                ModBlocks.NEON_SIGN.asItem(), ModBlocks.PHOTO_BOOTH.asItem(), ModItems.BUMPER_CAR)));
        // The voucher shown in the tab carries an amount of 100.
        assertEquals(100, TicketVoucherItem.amount(shown.get(items.indexOf(ModItems.TICKET_VOUCHER))));
        // No item may appear twice.
        assertEquals(items.size(), new HashSet<>(items).size());
    }
}
