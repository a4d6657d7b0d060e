/*
 * Drives the mod's client screens, HUDs and toasts end to end against one server and one client
 * started in this process. Each test makes a player on a floor of its own, places or holds an item
 * and clicks or uses it. It then works the open Screen through its widgets, keys and typed
 * characters. Helpers find widgets by their label, which in this host is the raw translation key,
 * press them at their centre and tick the server so packets cross both ways. Results are checked
 * on server block entities, inventories, the payloads recorded on each connection, the client
 * config, and the sounds and toasts the client recorded.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.block.NeonPalette;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.block.entity.ShootingGalleryBlockEntity;
import com.example.client.AmbientMusicPlayer;
import com.example.client.ArcadeClientConfig;
import com.example.client.ClientBowling;
import com.example.client.ClientHoop;
import com.example.client.ClientSessionGuard;
import com.example.client.ClientSkee;
import com.example.client.ArcadeSoundSettings;
import com.example.client.GuideScreen;
import com.example.client.LeaderboardConfigScreen;
import com.example.client.NeonSignEditScreen;
import com.example.client.OwnerScreen;
import com.example.client.SoundTunerScreen;
import com.example.client.StatsBookScreen;
import com.example.client.compat.Pixels;
import com.example.client.lasertag.LaserTagScreen;
import com.example.client.spectate.SpectateListScreen;
import com.example.client.spectate.SpectateScreen;
import com.example.golf.ModGolf;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.LaserTagNetworking;
import com.example.network.OwnerNetworking;
import com.example.network.SkeeNetworking;
import com.example.network.SpectateNetworking;
import com.example.network.StatsBookNetworking;
import com.example.prize.EnderEightBallItem;
import com.example.prize.ModPrizes;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Client panels played through their screens: neon sign, leaderboard config, owner panel, stats book, spectating,
 *  guide, sound tuner, laser tag lobby; and the HUDs and toasts. */
class ClientPanelJobsTest {

    /**
     * Started once when the class loads; every test and helper shares this server and its
     * overworld, so tests keep apart by position rather than by world.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    /**
     * The one client instance; the helpers read its open screen, renderer, connection, sounds and
     * toasts, and they assume MC.screen is the screen the last action opened.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Counts the players made by player(); each one stands 40 blocks further east, so one test's
     * blocks never reach another test's floor.
     */
    private static int spot;

    /** A new client player standing two blocks south of a fresh stone floor, on its own spot of the world. */
    private static ServerPlayer player(String name) {
        // Pre-increment, so the first player's floor is centred on x=40, the next on x=80, and so
        // on.
        int x = 40 * ++spot;
        // A 9x9 stone square at y=63 centred on (x, 0); the player joins at z=2 on it, so place()
        // puts blocks on z=0, near its middle.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                SERVER.overworld().setBlockAndUpdate(new BlockPos(x + dx, 63, dz), Blocks.STONE.defaultBlockState());
            }
        }
        ServerPlayer p = ExampleHost.joinClient(SERVER, name, new BlockPos(x, 64, 2));
        // Yaw 180 faces north, toward the spot that place() uses.
        p.setYRot(180);
        return p;
    }

    /** The player places the item on the floor two blocks north of them (and {@code east}); returns its position. */
    private static BlockPos place(ServerPlayer p, ItemLike item, int east) {
        // From the player's z=2, two blocks north is z=0; east moves a second block beside the
        // first along x.
        BlockPos pos = p.blockPosition().north(2).east(east);
        hold(p, new ItemStack(item));
        // Clicks the top face of the floor block under the target, so the new block lands on pos
        // itself; pos is returned whether or not placement worked, and later block-entity casts
        // catch a failure.
        ExampleHost.click(p, pos.below(), Direction.UP);
        return pos;
    }

    private static void hold(ServerPlayer p, ItemStack stack) {
        // Overwrites the selected hotbar slot, so whatever stack was there before is gone rather
        // than moved.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /** Uses the held item (the server's half). */
    private static void use(ServerPlayer p) {
        // Only the server-side use path runs here; the guide and the tuner open their screens on
        // the client half, which useOnClient covers.
        p.gameMode.useItem(p, p.serverLevel(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** Right-clicks the block with what the player holds, then both sides tick. */
    private static void click(ServerPlayer p, BlockPos pos) {
        // The south face, since the player stands south of the block and looks north at it.
        ExampleHost.click(p, pos, Direction.SOUTH);
        // Two ticks let the click reach the server and its reply, such as the payload that opens a
        // screen, reach the client before the caller checks.
        ExampleHost.tick(SERVER, 2);
    }

    /** The screen of this class is open; a frame is drawn. */
    private static void screen(Class<? extends Screen> type) {
        // On failure the message names whatever screen is open, or null.
        assertTrue(type.isInstance(MC.screen), "open: " + MC.screen);
        // Drawing a frame also runs the screen's and HUD's render code with the new state, so a
        // throw there fails the test.
        frame();
    }

    /** A frame: the HUD, then the open screen. */
    private static void frame() {
        // One full frame with delta one; the HUD is drawn first and the open screen on top.
        MC.gameRenderer.render(DeltaTracker.ONE, true);
    }

    /** The widget whose label starts with the text. */
    private static AbstractWidget widget(String label) {
        // Returns the first child in screen order whose label starts with the text, so labels such
        // as "+" and "-" must be unique on a screen, and a prefix such as
        // "minigamesarcade.tuner.holiday." matches whatever theme name follows it.
        for (GuiEventListener l : MC.screen.children()) {
            if (l instanceof AbstractWidget w && w.getMessage().getString().startsWith(label)) {
                return w;
            }
        }
        // Throws rather than returning null, so a missing widget names both the label and the
        // screen.
        throw new AssertionError("no " + label + " on " + MC.screen);
    }

    /** Clicks the widget at its centre, then both sides tick. */
    private static void press(AbstractWidget w) {
        // Goes through the screen's own mouseClicked with button 0, as a real left click would, so
        // a widget that is not active does not fire; a screen must be open.
        MC.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        // Two ticks carry any payload the press sent to the server and bring back its reply.
        ExampleHost.tick(SERVER, 2);
    }

    private static void press(String label) {
        press(widget(label));
    }

    private static void key(int key) {
        // Key code only, with scancode and modifiers zero; the two ticks then deliver whatever the
        // key sent.
        MC.screen.keyPressed(key, 0, 0);
        ExampleHost.tick(SERVER, 2);
    }

    private static void type(String text) {
        // One charTyped per character and no ticks, since typed text stays on the client until the
        // screen sends it.
        for (char c : text.toCharArray()) {
            MC.screen.charTyped(c, 0);
        }
    }

    private static int count(ServerPlayer p, ItemLike item) {
        // countItem adds up every slot holding the item, not just the hand.
        return p.getInventory().countItem(item.asItem());
    }

    @Test
    void neonSignIsEditedOnItsScreen() {
        ServerPlayer p = player("Neon");
        BlockPos pos = place(p, ModBlocks.NEON_SIGN, 0);
        // An empty hand, so the click opens the sign's screen instead of placing another sign.
        hold(p, ItemStack.EMPTY);
        click(p, pos);
        screen(NeonSignEditScreen.class);
        type("ARCADE");
        key(GLFW.GLFW_KEY_ENTER); // to line 2
        type("open 24/7");
        press("★"); // the rainbow swatch
        key(GLFW.GLFW_KEY_ENTER); // sends
        // Enter on the second line sends and closes the screen.
        assertEquals(null, MC.screen);
        // Read from the server's block entity, so this checks that the edit crossed the network.
        NeonSignBlockEntity sign = (NeonSignBlockEntity) SERVER.overworld().getBlockEntity(pos);
        assertEquals(List.of("ARCADE", "open 24/7"), List.of(sign.line(0), sign.line(1)));
        assertEquals(NeonPalette.RAINBOW, sign.color());
    }

    @Test
    void leaderboardWallIsSetUpOnItsScreen() {
        ServerPlayer p = player("Boards");
        // Two boards side by side, left and left.east(), make one wall.
        BlockPos left = place(p, ModBlocks.LEADERBOARD, 0);
        place(p, ModBlocks.LEADERBOARD, 1);
        hold(p, ItemStack.EMPTY);
        click(p, left);
        screen(LeaderboardConfigScreen.class);
        // Matched by exact label, so a button for any of these ids, however it is placed on the
        // screen, fails the test.
        for (String none : List.of(ArcadeEconomy.QUIZ_ID, ArcadeEconomy.GALLERY_ID, ArcadeEconomy.DUCK_ID, ArcadeEconomy.AIRHOCKEY_ID))
            assertTrue(MC.screen.children().stream().noneMatch(l -> l instanceof AbstractWidget w
                    && w.getMessage().getString().equals("minigamesarcade.game." + none)), none); // no game files scores there
        // The games are kept in press order, which is why the saved list below reads
        // "snake,skee_ball".
        press("minigamesarcade.game.snake");
        press("minigamesarcade.game.skee_ball");
        // Each setting is pressed exactly once; the expected rows, scope, theme and cycle below
        // are the values after one press each, so any extra press here changes them.
        press("minigamesarcade.leaderboard.rows");
        press("minigamesarcade.leaderboard.scope");
        press("minigamesarcade.leaderboard.theme");
        press("minigamesarcade.leaderboard.cycle");
        // The screen is still open after six presses and draws with the new values.
        screen(LeaderboardConfigScreen.class);
        press("minigamesarcade.leaderboard.save");
        assertEquals(null, MC.screen);
        LeaderboardBlockEntity wall = (LeaderboardBlockEntity) SERVER.overworld().getBlockEntity(left);
        // Only one block of the wall reports a width; if the left board reports 0, the settings
        // are read from its east neighbour.
        if (wall.wallW() == 0) {
            wall = (LeaderboardBlockEntity) SERVER.overworld().getBlockEntity(left.east());
        }
        assertEquals(List.of("snake,skee_ball", 15, 1, 1, 8),
                List.of(wall.games(), wall.rows(), wall.scope(), wall.theme(), wall.cycle()));
    }

    @Test
    void ownerPanelSetsThePriceAndCollectsTheTill() {
        ServerPlayer owner = player("Owner");
        BlockPos slot = place(owner, ModBlocks.SLOT_MACHINE, 0);
        ItemStack key = new ItemStack(ModItems.OWNER_KEY);
        hold(owner, key);
        click(owner, slot.above()); // claims
        click(owner, slot.above()); // opens the panel
        screen(OwnerScreen.class);
        // Two presses raise the multiplier from x1 (where the release test shows "-" starts off)
        // to x3, so one play costs three tokens: the visitor's 10 drop to 7.
        press("+");
        press("+");
        ServerPlayer visitor = ExampleHost.join(SERVER, "Patron", owner.blockPosition());
        hold(visitor, new ItemStack(ModItems.ARCADE_TOKEN, 10));
        // No tick is needed; the server takes the tokens during the click itself, as the next
        // assertion shows.
        ExampleHost.click(visitor, slot.above(), Direction.SOUTH);
        assertEquals(7, count(visitor, ModItems.ARCADE_TOKEN));
        press("-"); // the panel refreshes with the till
        screen(OwnerScreen.class);
        // The three tokens in the till go to the owner, who held only the key and so had none
        // before.
        press("minigamesarcade.owner.collect");
        assertEquals(3, count(owner, ModItems.ARCADE_TOKEN));
    }

    @Test
    void statsBookOpensFromTheItemAndPagesThroughTheRows() {
        ServerPlayer p = player("Reader");
        hold(p, new ItemStack(ModItems.STATS_BOOK));
        // The server half of the use sends the book payload; one tick carries it to the client.
        use(p);
        ExampleHost.tick(SERVER, 1);
        screen(StatsBookScreen.class);
        // The first page has nothing before it, so its back button is off.
        assertTrue(!widget("<").active);
        // Counts pages from the first one, adding one for each press of ">" until it turns off.
        int pages = 1;
        while (widget(">").active) {
            press(">");
            screen(StatsBookScreen.class);
            pages++;
        }
        // Every row is on some page, at most 11 (what a page holds) to a page.
        Map<Integer, Long> rows = p.connection.sentPayloads(StatsBookNetworking.BookPayload.TYPE).get(0).rows().stream()
                .collect(Collectors.groupingBy(StatsBookNetworking.Row::page, Collectors.counting()));
        // A group of n rows fills (n + 10) / 11 pages, the ceiling of n/11: 23 rows give 33/11 = 3
        // pages, 11 give 1; the leading 1 is one more page that the grouping does not count.
        assertEquals(1 + rows.values().stream().mapToLong(n -> (n + 10) / 11).sum(), pages);
        // A fresh book while it is open keeps the page.
        use(p);
        // The second use sends a new book payload while the screen is still open.
        ExampleHost.tick(SERVER, 1);
        screen(StatsBookScreen.class);
        // Still on the last page: back is on and forward is off.
        assertTrue(widget("<").active && !widget(">").active);
    }

    @Test
    void aFanPicksAStreamOnTheTabletCheersAndWinsABet() throws InterruptedException {
        ServerPlayer fan = player("Fan");
        // The streamer joins where the fan stands, so both face the same spot.
        ServerPlayer host = ExampleHost.join(SERVER, "Streamer", fan.blockPosition());
        BlockPos cabinet = place(host, ModBlocks.ARCADE_CABINET, 0);
        hold(host, ItemStack.EMPTY);
        // The streamer starts using the cabinet, which makes it busy for the other players.
        click(host, cabinet);
        String game = "block.minigamesarcade.arcade_cabinet";
        // Stands in for the streamer's client announcing a stream of this cabinet; the game label
        // is the cabinet block's translation key.
        host.connection.receive(new SpectateNetworking.StreamPayload(true, cabinet, game));
        ExampleHost.tick(SERVER, 1);
        ServerPlayer doubter = ExampleHost.join(SERVER, "Doubter", fan.blockPosition());
        click(doubter, cabinet); // watches the busy cabinet

        hold(fan, new ItemStack(ModItems.SPECTATOR_TABLET));
        use(fan);
        ExampleHost.tick(SERVER, 1);
        // The tablet's list of live streams.
        screen(SpectateListScreen.class);
        // The stream's button carries the streamer's name as its label.
        press("Streamer");
        screen(SpectateScreen.class);
        // The first two bytes stay zero; the other 512 are filled below.
        byte[] tile = new byte[2 + 16 * 16 * 2]; // one 16x16 tile, all 0xF8F8 (RGB565), deflated
        Arrays.fill(tile, 2, tile.length, (byte) 0xF8);
        // finish() marks the end of input, so one deflate call writes the whole stream; even 514
        // bytes that did not compress would fit in 4096, and copyOf trims to the count deflate
        // returns.
        Deflater d = new Deflater();
        d.setInput(tile);
        d.finish();
        byte[] out = new byte[4096];
        byte[] packed = Arrays.copyOf(out, d.deflate(out));
        // One 16x16 frame from the streamer's side, which the server passes on to the watching
        // fan.
        host.connection.receive(new SpectateNetworking.FramePayload(SpectateNetworking.HQ, 16, 16, 1, packed));
        ExampleHost.tick(SERVER, 2);
        Thread.sleep(100); // the feed plays out 70 ms behind
        screen(SpectateScreen.class);
        // The texture the spectate screen uploads decoded frames into.
        DynamicTexture feed = (DynamicTexture) MC.getTextureManager().getTexture(
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "dynamic/spectate_0"));
        // Pixel (15, 15) is the tile's last corner, so its value shows the whole tile was decoded
        // and uploaded.
        assertEquals(0xFFFF1CC6, Pixels.get(feed.getPixels(), 15, 15));
        // The cheer reaches the streamer as a CheeredPayload naming the cabinet, the fan and a
        // count of one.
        press("\u2605");
        assertEquals(new SpectateNetworking.CheeredPayload(cabinet, "Fan", 1),
                host.connection.sentPayloads(SpectateNetworking.CheeredPayload.TYPE).get(0));
        // The second button labelled "25" is the one the fan bets with below.
        assertTrue(!widgets("25").get(1).active); // no run, no book

        // Exactly the cost of one run, since the earlier click left the streamer with no tokens.
        host.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, ArcadeGame.BLOCK_DROP.cost()));
        host.connection.receive(new ArcadeNetworking.StartRunPayload(cabinet, ArcadeGame.BLOCK_DROP.id()));
        ExampleHost.tick(SERVER, 2);
        // The run token ties the score submitted later to this run.
        long token = last(host, ArcadeNetworking.RunStartedPayload.TYPE).token();
        fan.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 25));
        doubter.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 100));
        // The doubter bets straight through the server payload, 100 tickets on SIDE_BEATS.
        doubter.connection.receive(new SpectateNetworking.BetPayload(SpectateNetworking.SIDE_BEATS, 100));
        press(widgets("25").get(1)); // falls short, 25
        screen(SpectateScreen.class);
        // The fan's 25 tickets are taken when the bet is placed.
        assertEquals(0, count(fan, ModItems.PRIZE_TICKET));

        // A score of 0 ends the run and settles both bets.
        host.connection.receive(new ArcadeNetworking.SubmitScorePayload(cabinet, ArcadeGame.BLOCK_DROP.id(), 0, token));
        ExampleHost.tick(SERVER, 2);
        // The fan wins the whole pot: 0 left after betting, plus the fan's own 25 back, plus the
        // doubter's 100, gives 125.
        assertEquals(125, count(fan, ModItems.PRIZE_TICKET));
        // With the bets settled, no "25" button is active any more.
        assertTrue(widgets("25").stream().noneMatch(w -> w.active));
        // The streamer ends the stream; the fan's screen stays open until it is closed.
        host.connection.receive(new SpectateNetworking.StreamPayload(false, cabinet, ""));
        ExampleHost.tick(SERVER, 2);
        screen(SpectateScreen.class);
        key(GLFW.GLFW_KEY_ESCAPE); // stops watching
        assertEquals(null, MC.screen);
        // The last payload the client sent is the unwatch message.
        assertEquals(new SpectateNetworking.UnwatchPayload(true), MC.getConnection().sentPayloads
                .get(MC.getConnection().sentPayloads.size() - 1));
    }

    @Test
    void theGuideOpensFromItsItemOnTheLastChapterRead() {
        ServerPlayer p = player("Guided");
        hold(p, new ItemStack(ModItems.ARCADE_GUIDE));
        // Goes through the client half of use, which is where the guide opens.
        useOnClient();
        screen(GuideScreen.class);
        press(">");
        press(">");
        // The fourth chapter button on the third page; its title is kept to check that reopening
        // lands on the same page.
        AbstractWidget chapter = chapters().get(3);
        String title = chapter.getMessage().getString();
        press(chapter);
        screen(GuideScreen.class);
        key(GLFW.GLFW_KEY_ESCAPE);
        // Reopening after Escape: back is active, so this is not the first page, and the same
        // title at index 3 shows it is the page last read.
        useOnClient();
        screen(GuideScreen.class);
        assertTrue(widget("<").active);
        assertEquals(title, chapters().get(3).getMessage().getString());
    }

    @Test
    void soundTunerScreenOpensOnSneakUseAndSavesTheSettings() {
        ServerPlayer p = player("Tuner");
        hold(p, new ItemStack(ModItems.SOUND_TUNER));
        // Sneak is read on the client player during the use, so it is set just for the call and
        // cleared straight after.
        MC.player.setShiftKeyDown(true);
        useOnClient();
        MC.player.setShiftKeyDown(false);
        screen(SoundTunerScreen.class);
        // The config values are kept so that finally can put them back, since the config is shared
        // with every other test.
        String holiday = ArcadeClientConfig.holidayTheme;
        float sfxWas = ArcadeClientConfig.sfxVolume;
        boolean muteWas = ArcadeClientConfig.muteAllMachines;
        try {
            AbstractWidget sfx = widget("minigamesarcade.tuner.sfx");
            // Clicking 4 pixels inside the slider's left edge sets it to its lowest value.
            MC.screen.mouseClicked(sfx.getX() + 4, sfx.getY() + 5, 0); // all the way left: off
            // The button labelled "mute_off" turns muting on, as the assertion on muteAllMachines
            // below shows.
            press("minigamesarcade.tuner.mute_off");
            // Matched by prefix, whatever theme the label currently names; the press moves to
            // another theme.
            press("minigamesarcade.tuner.holiday.");
            screen(SoundTunerScreen.class);
            press("gui.done");
            assertEquals(null, MC.screen);
            // With every machine muted, music at any position plays at zero volume.
            assertEquals(0f, ArcadeSoundSettings.volume(ArcadeSoundSettings.KIND_MUSIC, BlockPos.ZERO));
            // Cleared in memory first, so a true value after load can only come from the saved
            // file.
            ArcadeClientConfig.muteAllMachines = false;
            ArcadeClientConfig.load(); // what was saved
            assertEquals(List.of(0f, true), List.of(ArcadeClientConfig.sfxVolume, ArcadeClientConfig.muteAllMachines));
            assertTrue(!holiday.equals(ArcadeClientConfig.holidayTheme));
        } finally { // the shared config file is left as it was
            ArcadeClientConfig.sfxVolume = sfxWas;
            ArcadeClientConfig.muteAllMachines = muteWas;
            ArcadeClientConfig.holidayTheme = holiday;
            ArcadeClientConfig.save();
        }
    }

    @Test
    void laserTagLobbyScreenJoinsSetsLivesAndStartsTheRound() {
        ServerPlayer red = player("Red");
        // Blue stands four blocks south of red, where red aims later.
        ServerPlayer blue = ExampleHost.join(SERVER, "Blue", red.blockPosition().south(4));
        BlockPos console = place(red, ModLaserTag.CONSOLE, 1);
        hold(red, new ItemStack(ModLaserTag.LASER_GUN));
        // The gun fills red's hand, so red's tokens go in slot 8; each player pays one token to
        // start, 3 becoming 2.
        red.getInventory().setItem(8, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        hold(blue, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        click(red, console);
        screen(LaserTagScreen.class);
        press("minigamesarcade.laser_tag.screen.join_red");
        // Blue joins through the server payload directly, with no screen of its own.
        blue.connection.receive(new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_JOIN_BLUE, 0));
        // Four presses on "-" leave one life, as the last lobby payload shows.
        for (int i = 0; i < 4; i++) {
            press("-");
        }
        assertEquals(1, last(red, LaserTagNetworking.LobbyPayload.TYPE).lives());
        screen(LaserTagScreen.class);
        press("minigamesarcade.laser_tag.screen.start");
        assertEquals(List.of(2, 2), List.of(count(red, ModItems.ARCADE_TOKEN), count(blue, ModItems.ARCADE_TOKEN)));
        // Waits past the countdown and the spawn shield, plus two ticks for packets, so the round
        // is live and its stop button is active.
        ExampleHost.tick(SERVER, ArcadeEconomy.LASERTAG_COUNTDOWN_TICKS + ArcadeEconomy.LASERTAG_SHIELD_TICKS + 2);
        screen(LaserTagScreen.class);
        assertTrue(widget("minigamesarcade.laser_tag.screen.stop").active);

        // Vector from red's eyes to the centre of blue's box.
        Vec3 d = blue.getBoundingBox().getCenter().subtract(red.getEyePosition());
        // Yaw in Minecraft's convention is atan2(-dx, dz): a target due north (dx 0, dz below 0)
        // gives ±180, the same facing as player() sets.
        red.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // Pitch is atan2(-dy, horizontal distance), so a target below the eyes gives a positive
        // angle, looking down.
        red.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.hypot(d.x, d.z))));
        use(red);
        ExampleHost.tick(SERVER, 2);
        // Blue has one life, so one tag ends the round: red gets participation, the win and one
        // tag.
        assertEquals(ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS + ArcadeEconomy.LASERTAG_WIN_TICKETS
                + ArcadeEconomy.LASERTAG_TAG_TICKETS, count(red, ModItems.PRIZE_TICKET));
        // Later ticks and the frame draw the lobby screen after the round ends.
        ExampleHost.tick(SERVER, 40);
        screen(LaserTagScreen.class);
    }

    @Test
    void skeeHudFollowsAThrowAndHoldingSneakLeavesTheLane() throws InterruptedException {
        ServerPlayer p = player("Skee");
        BlockPos lane = place(p, ModBlocks.SKEE_BALL, 0);
        p.teleportTo(p.getX(), p.getY(), p.getZ() - 1); // at the foul line
        hold(p, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        // Clicking the block north of the lane starts a game for one token, 2 becoming 1.
        click(p, lane.north());
        assertEquals(List.of(1, lane), List.of(count(p, ModItems.ARCADE_TOKEN), ClientSkee.playingAt()));
        frame();

        // Looking down at the lane, the use button is held for a moment and let go: one ball rolls.
        p.setXRot(30);
        Thread.sleep(610);
        // Raw mouse input, action 1 to press and 0 to release, so the client's key handling runs
        // as it would for a player.
        MC.mouseHandler.onPress(0, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 1, 0);
        ExampleHost.tick(SERVER, 1);
        // The button stays down for this wall-clock wait before it is released.
        Thread.sleep(300);
        frame(); // the power meter
        MC.mouseHandler.onPress(0, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0, 0);
        ExampleHost.tick(SERVER, 2);
        assertTrue(last(p, SkeeNetworking.StatePayload.TYPE).inFlight());
        // Waits at most 200 ticks for the last state payload to report that the ball has stopped.
        for (int t = 0; t < 200 && last(p, SkeeNetworking.StatePayload.TYPE).inFlight(); t++) {
            ExampleHost.tick(SERVER, 1);
        }
        assertEquals(1, last(p, SkeeNetworking.StatePayload.TYPE).thrown());
        frame();

        // The session guard: sneak held for a second and a half leaves the lane.
        MC.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_LEFT_SHIFT, 0, 1, 0);
        // Left shift stays down for HOLD_TICKS ticks, with a frame drawn each tick.
        for (int t = 0; t < ClientSessionGuard.HOLD_TICKS; t++) {
            ExampleHost.tick(SERVER, 1);
            frame(); // the leaving meter
        }
        MC.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0, 0);
        ExampleHost.tick(SERVER, 2);
        // The server's last state says the session ended, and the client no longer plays the lane.
        assertTrue(!last(p, SkeeNetworking.StatePayload.TYPE).active());
        assertEquals(null, ClientSkee.playingAt());
        frame(); // the end summary
    }

    @Test
    void theAttackButtonFiresAGalleryShot() {
        ServerPlayer p = player("Gunslinger");
        BlockPos booth = place(p, ModBlocks.SHOOTING_GALLERY, 0);
        hold(p, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        click(p, booth);
        ShootingGalleryBlockEntity be = (ShootingGalleryBlockEntity) SERVER.overworld().getBlockEntity(booth);
        // The countdown must end before a shot counts.
        ExampleHost.tick(SERVER, 40); // the countdown
        // Shots left before the attack button is pressed.
        int shots = be.shots();
        // A press and release of the left mouse button, the attack button, through raw input.
        MC.mouseHandler.onPress(0, GLFW.GLFW_MOUSE_BUTTON_LEFT, 1, 0);
        MC.mouseHandler.onPress(0, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, 0);
        ExampleHost.tick(SERVER, 2);
        assertEquals(shots - 1, be.shots());
    }

    @Test
    void theAmbientToggleKeyOnceBoundTurnsTheMusicOffAndOnAgain() throws ReflectiveOperationException {
        ServerPlayer p = player("Listener");
        // The mapping is a private static field, so it is read through reflection and bound to M.
        Field f = AmbientMusicPlayer.class.getDeclaredField("toggleKey");
        f.setAccessible(true);
        ((KeyMapping) f.get(null)).setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_M));
        boolean was = ArcadeClientConfig.ambientMusic;
        for (boolean now : List.of(!was, was)) { // the second press leaves the shared config as it was
            // A press and release of M, then one tick for the toggle to take effect.
            MC.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_M, 0, 1, 0);
            MC.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_M, 0, 0, 0);
            ExampleHost.tick(SERVER, 1);
            assertEquals(now, ArcadeClientConfig.ambientMusic);
        }
        // The last chat message names the state after the second press, which is the state the
        // test started with.
        assertEquals("minigamesarcade.ambient.all_" + (was ? "on" : "off"),
                p.shownMessages.get(p.shownMessages.size() - 1).message().getString());
    }

    @Test
    void bowlingHudFollowsAGameToItsEndCard() {
        ServerPlayer p = player("Bowler");
        BlockPos alley = place(p, ModBlocks.BOWLING_ALLEY, 0);
        hold(p, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        // Clicking the top face of the block three north of the alley starts the game.
        ExampleHost.click(p, alley.north(3), Direction.UP);
        ExampleHost.tick(SERVER, 1);
        assertEquals(alley, ClientBowling.playingAt());
        // Runs at most 6000 ticks; each time the player holds a ball it is charged for 30 ticks
        // and released, until the client stops reporting a game.
        for (int t = 0; t < 6000 && ClientBowling.playingAt() != null; t++) {
            if (p.getMainHandItem().is(ModItems.BOWLING_BALL)) {
                use(p);
                ExampleHost.tick(SERVER, 30);
                frame(); // the power meter
                p.releaseUsingItem();
            }
            ExampleHost.tick(SERVER, 1);
            frame();
        }
        BowlingNetworking.StatePayload end = last(p, BowlingNetworking.StatePayload.TYPE);
        assertTrue(!end.active());
        // The player started with no tickets, so the count held equals the tickets named in the
        // end payload.
        assertEquals(end.tickets(), count(p, ModItems.PRIZE_TICKET));
        frame(); // the end card
    }

    @Test
    void theEightBallRevealsThePutterBarFillsAndTheHoopHudShows() {
        ServerPlayer p = player("Putter");
        hold(p, new ItemStack(ModPrizes.ENDER_EIGHT_BALL));
        use(p);
        // The shake time plus two ticks for the reveal payload to go out.
        ExampleHost.tick(SERVER, EnderEightBallItem.SHAKE_TICKS + 2);
        assertEquals(1, p.connection.sentPayloads(EnderEightBallItem.RevealPayload.TYPE).size());
        frame();

        // The floor block under the first block south of the player, z=3, is cleared so a hole can
        // go there.
        BlockPos hole = p.blockPosition().below().south();
        SERVER.overworld().setBlockAndUpdate(hole, Blocks.AIR.defaultBlockState());
        hold(p, new ItemStack(ModGolf.HOLE));
        // Clicking the south face of the floor block under the player places the hole in the
        // cleared spot.
        ExampleHost.click(p, hole.north(), Direction.SOUTH);
        // A green is set under the spot where the tee is placed next.
        SERVER.overworld().setBlockAndUpdate(p.blockPosition().north(2).below(), ModGolf.GREEN.defaultBlockState());
        BlockPos tee = place(p, ModGolf.TEE, 0);
        hold(p, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        ExampleHost.click(p, tee, Direction.UP);
        // Starting at the tee costs two tokens, 3 becoming 1.
        assertEquals(1, count(p, ModItems.ARCADE_TOKEN));
        hold(p, new ItemStack(ModGolf.PUTTER));
        use(p);
        // Seven ticks into charging, the client player is still using the putter.
        ExampleHost.tick(SERVER, 7);
        assertTrue(MC.player.isUsingItem());
        frame(); // the power bar and the aim line
        p.releaseUsingItem();

        // The hoop goes three blocks east, clear of the tee.
        BlockPos hoop = place(p, ModBlocks.HOOP_SHOT, 3);
        hold(p, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        ExampleHost.click(p, hoop, Direction.UP);
        ExampleHost.tick(SERVER, 1);
        assertEquals(hoop, ClientHoop.playingAt());
        frame();
    }

    @Test
    void aDiscPutIntoAJukeboxPlayingEmptyIsHeard() {
        ServerPlayer p = player("Dj");
        BlockPos box = place(p, ModBlocks.MINI_JUKEBOX, 0);
        hold(p, ItemStack.EMPTY);
        click(p, box); // on, with no disc
        ExampleHost.tick(SERVER, 10);
        // Only sounds played after this count are searched.
        int sounds = MC.getSoundManager().played.size();
        // The first disc from the mod's list.
        hold(p, new ItemStack(ArcadeDiscs.item(0)));
        click(p, box);
        ExampleHost.tick(SERVER, 10);
        assertTrue(MC.getSoundManager().played.subList(sounds, MC.getSoundManager().played.size()).stream()
                .anyMatch(s -> s.getLocation().equals(ArcadeDiscs.DISCS.get(0).soundId())));
    }

    @Test
    void aJackpotWonByAnotherPlayerShowsAToastAndChimes() throws ReflectiveOperationException {
        ServerPlayer me = player("Bystander");
        ServerPlayer lucky = ExampleHost.join(SERVER, "Lucky", me.blockPosition());
        BlockPos cabinet = place(lucky, ModBlocks.ARCADE_CABINET, 0);
        hold(lucky, new ItemStack(ModItems.ARCADE_TOKEN, 1));
        click(lucky, cabinet);
        lucky.connection.receive(new ArcadeNetworking.StartRunPayload(cabinet, ArcadeGame.BLOCK_DROP.id()));
        ExampleHost.tick(SERVER, 1);
        long token = last(lucky, ArcadeNetworking.RunStartedPayload.TYPE).token();
        // The server sees the run as having started a minute earlier.
        minuteAgo(lucky);
        int sounds = MC.getSoundManager().played.size();
        // The lowest score of tier index 3.
        lucky.connection.receive(new ArcadeNetworking.SubmitScorePayload(cabinet, ArcadeGame.BLOCK_DROP.id(),
                ArcadeGame.BLOCK_DROP.tiers().get(3).minScore(), token));
        ExampleHost.tick(SERVER, 2);
        int won = last(lucky, ArcadeNetworking.ScoresPayload.TYPE).jackpotWon();
        assertTrue(won > 0);
        // The latest toast; its text is the raw key with its arguments in brackets.
        SystemToast toast = (SystemToast) MC.getToasts().shown.get(MC.getToasts().shown.size() - 1);
        assertEquals("minigamesarcade.jackpot.toast_body[Lucky, " + won + ", minigamesarcade.game.block_drop]",
                toast.getMessage().getString());
        assertTrue(MC.getSoundManager().played.size() > sounds);
    }

    /** The player's live cabinet run started a minute ago (instead of waiting that long). */
    private static void minuteAgo(ServerPlayer p) throws ReflectiveOperationException {
        // SESSIONS is a private static map from player UUID to a session record, read through
        // reflection.
        Field f = ArcadeNetworking.class.getDeclaredField("SESSIONS");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Record> sessions = (Map<UUID, Record>) f.get(null);
        Record session = sessions.get(p.getUUID());
        // Records cannot change, so the run is rebuilt with startMs 60000 lower (100000 becomes
        // 40000) and the session is rebuilt around it, then put back under the same UUID.
        sessions.put(p.getUUID(), copy(session, "run", copy(component(session, "run"), "startMs",
                (long) component(component(session, "run"), "startMs") - 60_000)));
    }

    /**
     * Calls the record's accessor with that name; the unchecked cast fails only where the caller
     * uses the value as the wrong type.
     */
    private static <T> T component(Record r, String name) throws ReflectiveOperationException {
        Method m = r.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        @SuppressWarnings("unchecked") T v = (T) m.invoke(r);
        return v;
    }

    /** A copy of the record with one component changed. */
    private static Record copy(Record r, String name, Object value) throws ReflectiveOperationException {
        // The components in declaration order give the parameter types of the canonical
        // constructor.
        RecordComponent[] cs = r.getClass().getRecordComponents();
        Class<?>[] types = new Class<?>[cs.length];
        Object[] args = new Object[cs.length];
        for (int i = 0; i < cs.length; i++) {
            types[i] = cs[i].getType();
            // If no component has that name, every value is copied and the result equals the
            // original.
            args[i] = cs[i].getName().equals(name) ? value : component(r, cs[i].getName());
        }
        Constructor<?> ctor = r.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return (Record) ctor.newInstance(args);
    }

    @Test
    void neonSignLinesStopAtSixteenAndCancelSendsNothing() {
        ServerPlayer p = player("Scribble");
        BlockPos pos = place(p, ModBlocks.NEON_SIGN, 0);
        hold(p, ItemStack.EMPTY);
        click(p, pos);
        screen(NeonSignEditScreen.class);
        // Twenty letters are typed, more than a line holds.
        type("ABCDEFGHIJKLMNOPQRST");
        // Cancel closes the screen without sending, so the sign's first line stays empty.
        press("minigamesarcade.neon_sign.cancel");
        NeonSignBlockEntity sign = (NeonSignBlockEntity) SERVER.overworld().getBlockEntity(pos);
        assertEquals(null, MC.screen);
        assertEquals("", sign.line(0));
        // The click opens the edit screen again for a second try.
        click(p, pos);
        type("ABCDEFGHIJKLMNOPQRST");
        press("minigamesarcade.neon_sign.done");
        // Only the first sixteen letters, A to P, are kept, and nothing spills onto the second
        // line.
        assertEquals(List.of("ABCDEFGHIJKLMNOP", ""), List.of(sign.line(0), sign.line(1)));
    }

    @Test
    void ownerPanelReleaseWantsTwoPressesAndThePriceStaysInRange() {
        ServerPlayer owner = player("Landlord");
        BlockPos slot = place(owner, ModBlocks.SLOT_MACHINE, 0);
        hold(owner, new ItemStack(ModItems.OWNER_KEY));
        click(owner, slot.above());
        click(owner, slot.above());
        screen(OwnerScreen.class);
        assertTrue(!widget("-").active && !widget("minigamesarcade.owner.collect").active); // x1, empty till
        // Starting from x1, max - 1 presses reach the maximum; a maximum of 5 takes 4 presses.
        for (int i = 1; i < ArcadeEconomy.OWNER_MAX_PRICE_MULT; i++) {
            press("+");
        }
        assertEquals(ArcadeEconomy.OWNER_MAX_PRICE_MULT, last(owner, OwnerNetworking.PanelPayload.TYPE).mult());
        // At the maximum, "+" is off.
        assertTrue(!widget("+").active);
        // The number of payloads the client has sent so far, to show the first release press sends
        // none.
        int sent = MC.getConnection().sentPayloads.size();
        press("minigamesarcade.owner.release");
        assertEquals(sent, MC.getConnection().sentPayloads.size()); // armed only
        screen(OwnerScreen.class);
        // The second press sends the release and closes the panel.
        press("minigamesarcade.owner.release_confirm");
        assertEquals(null, MC.screen);
        click(owner, slot.above()); // released: the key claims it anew
        assertTrue(owner.shownMessages.get(owner.shownMessages.size() - 1).message().getString()
                .startsWith("minigamesarcade.owner.claimed"));
    }

    @Test
    void laserTagStartWaitsForPlayersAndALateRefreshDoesNotReopenTheLobby() {
        ServerPlayer p = player("Lonely");
        BlockPos console = place(p, ModLaserTag.CONSOLE, 1);
        hold(p, ItemStack.EMPTY);
        click(p, console);
        screen(LaserTagScreen.class);
        // Alone and not yet joined, the player can neither start nor leave.
        assertTrue(!widget("minigamesarcade.laser_tag.screen.start").active);
        assertTrue(!widget("minigamesarcade.laser_tag.screen.leave").active);
        press("minigamesarcade.laser_tag.screen.mode_teams");
        press("minigamesarcade.laser_tag.screen.join"); // free for all now
        // The last lobby payload shows the player's team.
        assertEquals(3, last(p, LaserTagNetworking.LobbyPayload.TYPE).entries().get(0).team()); // the first FFA team
        // One player in free-for-all is enough to start.
        assertTrue(widget("minigamesarcade.laser_tag.screen.start").active);
        List<CustomPacketPayload> sent = MC.getConnection().sentPayloads;
        // Ticks at most 60 times, until the last payload the client sent is the ActionPayload this
        // loop looks for.
        for (int t = 0; t < 60 && !(sent.get(sent.size() - 1) instanceof LaserTagNetworking.ActionPayload a
                && a.action() == 11); t++) {
            ExampleHost.tick(SERVER, 1); // until the screen asks for a refresh
        }
        // How many lobby payloads the server had sent before the screen closed.
        int lobbies = p.connection.sentPayloads(LaserTagNetworking.LobbyPayload.TYPE).size();
        key(GLFW.GLFW_KEY_ESCAPE); // closed before the reply lands
        // The server still answered after the screen closed.
        assertTrue(p.connection.sentPayloads(LaserTagNetworking.LobbyPayload.TYPE).size() > lobbies);
        // The late reply did not reopen the lobby.
        assertEquals(null, MC.screen);
        ExampleHost.tick(SERVER, 20);
        click(p, console); // a new click opens it again
        screen(LaserTagScreen.class);
    }

    @Test
    void guideAddOnChaptersFollowTheirAnchorOrCloseTheBook() {
        // A chapter anchored on photo_booth is expected straight after it.
        GuideScreen.addChapter("photo_booth", "test_booth", "test.after_booth", ModItems.ARCADE_GUIDE,
                new Object[0], new Object[0], new Object[0]);
        // An anchor that names no chapter puts the add-on chapter at the very end of the book.
        GuideScreen.addChapter("no_such_chapter", "test_last", "test.last", ModItems.ARCADE_GUIDE,
                new Object[0], new Object[0], new Object[0]);
        // A client player is needed; the returned server player is not used.
        player("Bookworm");
        // Opened directly, without the item.
        MC.setScreen(new GuideScreen());
        // Rewinds to the first page, since the guide may reopen on the chapter last read.
        while (widget("<").active) {
            press("<");
        }
        List<String> titles = new ArrayList<>();
        // Collects every chapter title page by page, in book order, until ">" turns off.
        while (true) {
            chapters().forEach(w -> titles.add(w.getMessage().getString()));
            if (!widget(">").active) break;
            press(">");
        }
        assertEquals("test.after_booth", titles.get(titles.indexOf("block.minigamesarcade.photo_booth") + 1));
        assertEquals("test.last", titles.get(titles.size() - 1));
    }

    /** The client half of using the held item (the guide and the tuner open their screens there). */
    private static void useOnClient() {
        // ItemStack.use on the client player and level, the half where the guide and tuner open
        // their screens; the tick then delivers anything it sent.
        MC.player.getMainHandItem().use(MC.level, MC.player, InteractionHand.MAIN_HAND);
        ExampleHost.tick(SERVER, 1);
    }

    /** The guide's chapter buttons on its page. */
    private static List<AbstractWidget> chapters() {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener l : MC.screen.children()) {
            // Chapter titles are translation keys and contain a dot, while the "<" and ">" buttons
            // do not.
            if (l instanceof AbstractWidget w && w.getMessage().getString().contains(".")) out.add(w);
        }
        return out;
    }

    private static List<AbstractWidget> widgets(String label) {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener l : MC.screen.children()) {
            // Exact label match, every hit in screen order.
            if (l instanceof AbstractWidget w && w.getMessage().getString().equals(label)) out.add(w);
        }
        return out;
    }

    /**
     * The latest payload of this type the server sent to that player; fails naming the type if
     * none was sent.
     */
    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> sent = p.connection.sentPayloads(type);
        assertTrue(!sent.isEmpty(), "no " + type.id());
        return sent.get(sent.size() - 1);
    }
}
