/*
 * Plays the mod's mini games end to end on one server that ExampleHost starts for the whole class,
 * each test working in its own strip of the overworld. A test lays a floor, joins players, places
 * blocks by clicking their items onto it, then drives play with held items, server ticks and
 * client payloads. It checks results through inventory counts, translated chat messages and the
 * newest payload of a given type sent to a player. World state such as the arcade jackpot persists
 * across tests, so checks on it compare against a value read earlier in the same test.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.duel.DuelManager;
import com.example.golf.ModGolf;
import com.example.hamster.HamsterItem;
import com.example.hamster.HamsterRace;
import com.example.hamster.HamsterRaceBlockEntity;
import com.example.hamster.ModHamsters;
import com.example.network.AirHockeyNetworking;
import com.example.network.DuelNetworking;
import com.example.network.LaserTagNetworking;
import com.example.network.SessionNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Mini golf, hamsters, laser tag, duels and leaving a session, played from the mod's start. */
class SportsJobsTest {

    /**
     * Started once when the class loads and shared by every test, so each test keeps its arena at
     * a distinct x (0, 20, 40, 60, 80, 400) to stay clear of the others' blocks.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    private static final ServerLevel LEVEL = SERVER.overworld();

    /** A floor of the block at y 63 around (x, z), and a player on it at (x, z - 1). */
    private static ServerPlayer player(String name, int x, Block floor) {
        // Covers nine columns (x-4 to x+4) by fifteen rows at fixed z -4 to 10, wide enough for
        // the golf cup at z 6 and the laser tag target at z 6.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 10; dz++)
                LEVEL.setBlockAndUpdate(new BlockPos(x + dx, 63, dz), floor.defaultBlockState());
        // Standing at y 64 puts the player directly on the floor laid at y 63.
        return ExampleHost.join(SERVER, name, new BlockPos(x, 64, -1));
    }

    /**
     * Replaces whatever the main hand held, so tests move a stack they still need into slot 8
     * before holding something else.
     */
    private static void hold(ServerPlayer p, ItemLike item, int n) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, n));
    }

    /**
     * Counts across the whole inventory, so tokens parked in slot 8 still pay for games.
     */
    private static int count(ServerPlayer p, ItemLike item) {
        return p.getInventory().countItem(item.asItem());
    }

    /**
     * Each tick advances every game on the shared server, not just the one under test.
     */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) SERVER.tick();
    }

    /**
     * Fails with the type id when nothing of that type was sent; otherwise returns the newest, so
     * checks see the state after the latest update.
     */
    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> list = p.connection.sentPayloads(type);
        assertFalse(list.isEmpty(), "no " + type.id());
        return list.get(list.size() - 1);
    }

    /** The last message the player saw with this translation key, or null. */
    private static MutableComponent message(ServerPlayer p, String key) {
        // Scanning from newest to oldest makes a repeated key return its most recent message,
        // whose arguments then reflect the latest event.
        for (int i = p.shownMessages.size() - 1; i >= 0; i--)
            if (p.shownMessages.get(i).message() instanceof MutableComponent m && key.equals(m.getKey())) return m;
        return null;
    }

    @Test
    void miniGolfHoleInOnePaysTheCard() {
        ServerPlayer p = player("Golfer", 0, ModGolf.GREEN);
        // The cup sits at floor height, y 63, so it is set into the green rather than standing on
        // it.
        BlockPos tee = new BlockPos(0, 64, 0), hole = new BlockPos(0, 63, 6);
        // The course: a tee mat on the green, the cup six blocks south, a second mat on the way as a low step.
        hold(p, ModGolf.TEE, 1);
        // Clicking the top face of the floor below places the mat at the tee position itself.
        ExampleHost.click(p, tee.below(), Direction.UP);
        hold(p, ModGolf.TEE, 1);
        // This mat lands at (0, 64, 3), halfway between tee and cup.
        ExampleHost.click(p, new BlockPos(0, 63, 3), Direction.UP);
        // The green block at the cup is cleared first so the hole has a free spot to go into.
        LEVEL.setBlockAndUpdate(hole, Blocks.AIR.defaultBlockState());
        hold(p, ModGolf.HOLE, 1);
        // Clicking the south face of the block just north of the cup places the hole into the
        // cleared spot.
        ExampleHost.click(p, hole.north(), Direction.SOUTH);
        assertTrue(LEVEL.getBlockState(hole).is(ModGolf.HOLE));

        hold(p, ModItems.ARCADE_TOKEN, 3);
        ExampleHost.click(p, tee, Direction.UP);
        assertNotNull(message(p, "minigamesarcade.golf.hole_start"));
        // Three tokens in, one left: starting the hole cost two.
        assertEquals(1, count(p, ModItems.ARCADE_TOKEN));

        // Facing the cup, a short backswing with the putter.
        p.setYRot(0);
        p.setXRot(30);
        hold(p, ModGolf.PUTTER, 1);
        // Starts charging the putter; the seven ticks that follow are the backswing, and releasing
        // takes the shot.
        p.gameMode.useItem(p, LEVEL, p.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(p.isUsingItem());
        ticks(7);
        p.releaseUsingItem();
        // Two hundred ticks give the ball time to roll across the mat and come to rest in the cup.
        ticks(200);

        MutableComponent sunk = message(p, "minigamesarcade.golf.sunk");
        assertNotNull(sunk);
        // The second argument is the stroke count, 1 for a hole in one.
        assertEquals(1, sunk.getArgs()[1]);
        MutableComponent total = message(p, "minigamesarcade.golf.card_total");
        // The fourth argument of the card total equals the five prize tickets paid.
        assertEquals(5, total.getArgs()[3]);
        assertEquals(5, count(p, ModItems.PRIZE_TICKET));
    }

    @Test
    void hamsterKeptInACageThenRacedForStakes() {
        ServerPlayer alice = player("Alice", 20, Blocks.STONE);
        ServerPlayer bob = ExampleHost.join(SERVER, "Bob", new BlockPos(21, 64, -1));
        // The cage is two blocks west of the track, both on Alice's stone floor.
        BlockPos cage = new BlockPos(18, 64, 0), track = new BlockPos(20, 64, 1);

        // The cage: the hamster goes in, then comes back out with its look kept.
        hold(alice, ModHamsters.CAGE, 1);
        ExampleHost.click(alice, cage.below(), Direction.UP);
        hold(alice, ModHamsters.HAMSTER_ITEM, 1);
        ExampleHost.click(alice, cage, Direction.UP);
        // An empty hand shows the hamster went into the cage.
        assertTrue(alice.getMainHandItem().isEmpty());
        // Clicking again with an empty hand takes it back out; peek returning data shows its
        // stored look came with it.
        ExampleHost.click(alice, cage, Direction.UP);
        ItemStack hamster = alice.getMainHandItem();
        assertTrue(hamster.getItem() instanceof HamsterItem);
        assertNotNull(HamsterItem.peek(hamster));

        // The race: Alice raises the stake to 2 and enters her hamster, Bob backs a house runner.
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        hold(alice, ModHamsters.RACE_TRACK, 1);
        ExampleHost.click(alice, track.below(), Direction.UP);
        HamsterRaceBlockEntity race = (HamsterRaceBlockEntity) LEVEL.getBlockEntity(track);
        // A sneak-click on the track raises the stake, which reads 2 afterwards.
        alice.setShiftKeyDown(true);
        ExampleHost.click(alice, track, Direction.UP);
        alice.setShiftKeyDown(false);
        assertEquals(2, race.stake());
        // Tokens sit in slot 8 so the hand is free to carry the hamster in.
        alice.getInventory().setItem(8, new ItemStack(ModItems.ARCADE_TOKEN, 5));
        alice.setItemInHand(InteractionHand.MAIN_HAND, hamster);
        ExampleHost.click(alice, track, Direction.UP);
        hold(bob, ModItems.ARCADE_TOKEN, 5);
        ExampleHost.click(bob, track, Direction.UP);
        // Each player started with five and has three: both paid the stake of 2.
        assertEquals(3, count(alice, ModItems.ARCADE_TOKEN));
        assertEquals(3, count(bob, ModItems.ARCADE_TOKEN));
        assertEquals(HamsterRace.PHASE_LOBBY, race.phase());

        // One tick past the lobby length moves the race into its racing phase.
        ticks(HamsterRace.LOBBY_TICKS + 1);
        assertEquals(HamsterRace.PHASE_RACING, race.phase());
        // Race length depends on the seed; the eight extra ticks let the finish settle into the
        // result phase.
        ticks(HamsterRace.COUNTDOWN_TICKS + HamsterRace.raceTicks(race.seed()) + 8);
        assertEquals(HamsterRace.PHASE_RESULT, race.phase());
        // Indexed by finishing place: first pays 2 × WIN_PAYS, second 2 × PLACE_PAYS, third and
        // fourth nothing, with 2 being the stake.
        int[] pays = {2 * HamsterRace.WIN_PAYS, 2 * HamsterRace.PLACE_PAYS, 0, 0};
        // Only lanes backed by Alice or Bob are checked; other lanes carry no player's bet.
        for (int i = 0; i < HamsterRace.LANES; i++) {
            HamsterRaceBlockEntity.Lane lane = race.lane(i);
            if (lane.backer.equals("Alice")) {
                assertEquals(pays[lane.place], count(alice, ModItems.PRIZE_TICKET));
                // The hamster's own win counter goes to 1 only if it finished first.
                assertEquals(lane.place == 0 ? 1 : 0, hamster.getOrDefault(ModHamsters.WINS, 0));
            } else if (lane.backer.equals("Bob")) {
                assertEquals(pays[lane.place], count(bob, ModItems.PRIZE_TICKET));
            }
        }
    }

    /** The player turns to look at a point. */
    private static void lookAt(ServerPlayer p, Vec3 at) {
        // Yaw is atan2(-dx, dz): a target due south, d = (0, 0, 1), gives 0, and due east, d = (1,
        // 0, 0), gives -90. Pitch is atan2(-dy, horizontal distance), so d = (0, -1, 1) gives 45,
        // looking down.
        Vec3 d = at.subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.hypot(d.x, d.z))));
    }

    private static void send(ServerPlayer p, CustomPacketPayload payload) {
        p.connection.receive(payload);
        // One tick after delivery lets the handler's effects and reply payloads land before the
        // test asserts.
        SERVER.tick();
    }

    @Test
    void laserTagTeamsTagAndPayTheRound() {
        ServerPlayer red = player("Red", 40, Blocks.STONE);
        // Blue stands seven blocks south of Red, inside the stone floor.
        ServerPlayer blue = ExampleHost.join(SERVER, "Blue", new BlockPos(40, 64, 6));
        BlockPos console = new BlockPos(41, 64, 0);
        hold(red, ModLaserTag.CONSOLE, 1);
        ExampleHost.click(red, console.below(), Direction.UP);
        hold(red, ModLaserTag.LASER_GUN, 1);
        // Tokens go to slot 8 so the gun stays in hand while the lobby's start can still charge
        // Red.
        red.getInventory().setItem(8, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        hold(blue, ModItems.ARCADE_TOKEN, 3);

        // The console's lobby: one player a team, one life each, then start.
        ExampleHost.click(red, console, Direction.UP);
        assertTrue(last(red, LaserTagNetworking.LobbyPayload.TYPE).open());
        send(red, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_JOIN_RED, 0));
        send(blue, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_JOIN_BLUE, 0));
        // Four presses of -1 bring the lives setting to 1, so a single tag ends the round.
        for (int i = 0; i < 4; i++) send(red, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_LIVES, -1));
        assertEquals(1, last(red, LaserTagNetworking.LobbyPayload.TYPE).lives());
        assertEquals(2, last(red, LaserTagNetworking.LobbyPayload.TYPE).entries().size());
        send(red, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_START, 0));
        // Starting costs each of the two players one token.
        assertEquals(2, count(red, ModItems.ARCADE_TOKEN));
        assertEquals(2, count(blue, ModItems.ARCADE_TOKEN));

        // After the countdown and the spawn shield, Red fires at Blue.
        ticks(ArcadeEconomy.LASERTAG_COUNTDOWN_TICKS + ArcadeEconomy.LASERTAG_SHIELD_TICKS + 2);
        assertEquals(LaserTagNetworking.P_RUNNING, last(red, LaserTagNetworking.StatePayload.TYPE).phase());
        lookAt(red, blue.getBoundingBox().getCenter());
        red.gameMode.useItem(red, LEVEL, red.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(last(red, LaserTagNetworking.BeamPayload.TYPE).hit());
        // One more tick lets the round end after Blue's only life is tagged.
        SERVER.tick();

        // Red's tickets add up: participation, the win and one tag.
        int win = ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS + ArcadeEconomy.LASERTAG_WIN_TICKETS
                + ArcadeEconomy.LASERTAG_TAG_TICKETS;
        assertEquals(win, count(red, ModItems.PRIZE_TICKET));
        assertNotNull(message(red, "minigamesarcade.laser_tag.won"));
        assertEquals(ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS, count(blue, ModItems.PRIZE_TICKET));
        assertNotNull(message(blue, "minigamesarcade.laser_tag.over"));
        assertEquals(LaserTagNetworking.P_ENDED, last(blue, LaserTagNetworking.StatePayload.TYPE).phase());
    }

    @Test
    void duelChallengeAcceptedPlayedAndPaid() {
        ServerPlayer ann = player("Ann", 60, Blocks.STONE);
        ServerPlayer ben = ExampleHost.join(SERVER, "Ben", new BlockPos(61, 64, -1));
        BlockPos cab = new BlockPos(60, 64, 1);
        hold(ann, ModBlocks.ARCADE_CABINET, 1);
        ExampleHost.click(ann, cab.below(), Direction.UP);
        hold(ann, ModItems.ARCADE_TOKEN, 3);
        hold(ben, ModItems.ARCADE_TOKEN, 3);

        // Ann challenges Ben to Snake at the cabinet; Ben challenges back, which accepts.
        send(ann, new DuelNetworking.ChallengePayload(cab, "snake", ben.getUUID()));
        assertEquals("minigamesarcade.duel.challenged", last(ben, DuelNetworking.NoticePayload.TYPE).key());
        // A counter-challenge for the same game at the same cabinet counts as accepting, and each
        // side pays one token.
        send(ben, new DuelNetworking.ChallengePayload(cab, "snake", ann.getUUID()));
        DuelNetworking.StartPayload start = last(ann, DuelNetworking.StartPayload.TYPE);
        assertEquals(0, start.side());
        assertEquals(1, last(ben, DuelNetworking.StartPayload.TYPE).side());
        assertEquals(2, count(ann, ModItems.ARCADE_TOKEN));
        assertEquals(2, count(ben, ModItems.ARCADE_TOKEN));

        // After the countdown both play the same seed and report their scores.
        ticks(61);
        assertEquals(0, last(ann, DuelNetworking.StatePayload.TYPE).countdown());
        send(ann, new DuelNetworking.InputPayload(start.match(), DuelManager.ACTION_SCORE, 12));
        // The final score is the one sent with the done action, 30, not the earlier update of 12.
        send(ann, new DuelNetworking.InputPayload(start.match(), DuelManager.ACTION_DONE, 30));
        send(ben, new DuelNetworking.InputPayload(start.match(), DuelManager.ACTION_DONE, 20));

        DuelNetworking.EndPayload end = last(ben, DuelNetworking.EndPayload.TYPE);
        assertEquals(0, end.winner());
        assertEquals(DuelManager.END_FINISHED, end.reason());
        assertEquals(30, end.score0());
        assertEquals(20, end.score1());
        // The winner takes both stakes converted at the duel ticket rate; the loser gets nothing.
        int pot = 2 * ArcadeEconomy.DUEL_COST * ArcadeEconomy.DUEL_TICKETS_PER_TOKEN;
        assertEquals(pot, end.payout());
        assertEquals(pot, count(ann, ModItems.PRIZE_TICKET));
        assertEquals(0, count(ben, ModItems.PRIZE_TICKET));
    }

    @Test
    void leavingTheSessionRefundsAWaitingSeatAndForfeitsAMatch() {
        ServerPlayer p = player("Leaver", 80, Blocks.STONE);
        BlockPos table = new BlockPos(80, 64, 0);
        hold(p, ModBlocks.AIR_HOCKEY, 1);
        ExampleHost.click(p, table.below(), Direction.UP);
        hold(p, ModItems.ARCADE_TOKEN, 5);
        // Read before sitting down, since earlier tests may already have fed the shared jackpot.
        int pot = ArcadeJackpotSavedData.get(SERVER).pot();
        ExampleHost.click(p, table, Direction.UP);
        assertEquals(0, last(p, AirHockeyNetworking.SeatPayload.TYPE).side());
        // Sitting at the table with nobody waiting charges the air hockey cost at once.
        assertEquals(5 - ArcadeEconomy.AIRHOCKEY_COST, count(p, ModItems.ARCADE_TOKEN));

        // Escape while waiting for an opponent: the seat is given up and the tokens come back.
        send(p, new SessionNetworking.QuitPayload(SessionNetworking.REASON_MENU));
        // Side -1 means the player no longer has a seat.
        assertEquals(-1, last(p, AirHockeyNetworking.SeatPayload.TYPE).side());
        assertEquals(5, count(p, ModItems.ARCADE_TOKEN));
        assertNotNull(message(p, "minigamesarcade.session.left_menu"));
        assertNotNull(message(p, "minigamesarcade.session.refunded"));
        assertEquals(pot, ArcadeJackpotSavedData.get(SERVER).pot()); // a refunded seat feeds no jackpot
        // Leaving a match under way forfeits it: no refund, the computer wins. The tokens leave the hand, since a
        // sneak-click with an item skips the table.
        p.getInventory().setItem(8, p.getMainHandItem());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Sneaking with an empty hand seats the player again; the lost message after quitting
        // shows a match had begun.
        p.setShiftKeyDown(true);
        ExampleHost.click(p, table, Direction.UP);
        p.setShiftKeyDown(false);
        // Five ticks past the countdown so the match is under way when the player quits.
        ticks(ArcadeEconomy.AIRHOCKEY_COUNTDOWN_TICKS + 5);
        send(p, new SessionNetworking.QuitPayload(SessionNetworking.REASON_SNEAK));
        assertNotNull(message(p, "minigamesarcade.air_hockey.lost"));
        assertEquals(-1, last(p, AirHockeyNetworking.SeatPayload.TYPE).side());
        // The seat was paid for and, unlike the earlier waiting seat, not refunded.
        assertEquals(5 - ArcadeEconomy.AIRHOCKEY_COST, count(p, ModItems.ARCADE_TOKEN));
    }

    @Test
    void refusalsChargeNothingAndUnplayedRoundsAreRefunded() {
        ServerPlayer a = player("Rex", 400, ModGolf.GREEN);
        ServerPlayer b = ExampleHost.join(SERVER, "Kit", new BlockPos(401, 64, -1));
        // Golf: no hole 1 within reach of the tee, so no round and no charge.
        hold(a, ModGolf.TEE, 1);
        // Only a tee is placed on this green; no hole is placed anywhere near it.
        ExampleHost.click(a, new BlockPos(400, 63, 0), Direction.UP);
        hold(a, ModItems.ARCADE_TOKEN, 4);
        ExampleHost.click(a, new BlockPos(400, 64, 0), Direction.UP);
        assertNotNull(message(a, "minigamesarcade.golf.no_hole"));
        // All four tokens remain, so the refused round charged nothing.
        assertEquals(4, count(a, ModItems.ARCADE_TOKEN));

        // Laser tag: two players on one team have nobody to tag; their tokens come back.
        BlockPos console = new BlockPos(402, 64, 0);
        hold(b, ModLaserTag.CONSOLE, 1);
        ExampleHost.click(b, console.below(), Direction.UP);
        hold(b, ModItems.ARCADE_TOKEN, 4);
        send(a, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_JOIN_RED, 0));
        send(b, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_JOIN_RED, 0));
        // With both players on red the start is refused with a need_teams event and nobody is
        // charged.
        send(a, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_START, 0));
        assertEquals("minigamesarcade.laser_tag.need_teams", last(a, LaserTagNetworking.EventPayload.TYPE).text());
        assertEquals(4, count(a, ModItems.ARCADE_TOKEN));
        assertEquals(4, count(b, ModItems.ARCADE_TOKEN));
        // Teams dealt out again by the mode button; a countdown stopped from the console refunds and counts nothing.
        send(a, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_MODE, 0));
        // Read before the start so the stop can be shown to leave the jackpot untouched.
        int pot = ArcadeJackpotSavedData.get(SERVER).pot();
        send(a, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_START, 0));
        // The start took one token from Kit, now down to three.
        assertEquals(3, count(b, ModItems.ARCADE_TOKEN));
        send(b, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_STOP, 0));
        assertEquals(4, count(a, ModItems.ARCADE_TOKEN));
        assertEquals(4, count(b, ModItems.ARCADE_TOKEN));
        assertEquals(pot, ArcadeJackpotSavedData.get(SERVER).pot());
        // Kit's tokens-spent stat stays 0, so the refunded start leaves no record.
        assertEquals(0, ArcadeProgress.stat(b, ArcadeProgress.TOKENS_SPENT));
        // Both leave the console's lobby before the duel part of the test.
        send(a, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_LEAVE, 0));
        send(b, new LaserTagNetworking.ActionPayload(console, LaserTagNetworking.A_LEAVE, 0));

        // Duel: a game the cabinet doesn't run is refused; a score no game could reach so soon counts as 0.
        BlockPos cab = new BlockPos(398, 64, 1);
        hold(a, ModBlocks.ARCADE_CABINET, 1);
        ExampleHost.click(a, cab.below(), Direction.UP);
        // Placing the cabinet replaced the tokens in hand, so they are given again.
        hold(a, ModItems.ARCADE_TOKEN, 4);
        send(a, new DuelNetworking.ChallengePayload(cab, "block_slayer", b.getUUID()));
        assertEquals("minigamesarcade.duel.invalid", last(a, DuelNetworking.NoticePayload.TYPE).key());
        send(a, new DuelNetworking.ChallengePayload(cab, "snake", b.getUUID()));
        send(b, new DuelNetworking.ChallengePayload(cab, "snake", a.getUUID()));
        int match = last(a, DuelNetworking.StartPayload.TYPE).match();
        ticks(61);
        send(a, new DuelNetworking.InputPayload(match, DuelManager.ACTION_SCORE, 100000));
        // The int at byte offset 8 of Kit's state data is 0, showing the huge score was not taken.
        assertEquals(0, ByteBuffer.wrap(last(b, DuelNetworking.StatePayload.TYPE).data()).getInt(8));
        send(a, new DuelNetworking.InputPayload(match, DuelManager.ACTION_DONE, 100000));
        send(b, new DuelNetworking.InputPayload(match, DuelManager.ACTION_DONE, 5));
        DuelNetworking.EndPayload end = last(a, DuelNetworking.EndPayload.TYPE);
        // Side 1 wins, since the challenger's score counts as 0 against Kit's 5.
        assertEquals(1, end.winner());
        assertEquals(0, end.score0());
    }
}
