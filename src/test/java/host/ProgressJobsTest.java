/*
 * Integration tests that drive one shared server through the arcade's network payloads with test
 * players, then check the payloads, items, stats and advancements that result. The place, use,
 * send, last, said and count helpers come from EconomyJobsTest. Every paid run goes through start
 * and then finish. Both call later first, which rewrites the player's entry in ArcadeNetworking's
 * private SESSIONS map by reflection so that its start times lie a minute in the past. Server-wide
 * state such as the jackpot pot, the daily challenge and the score boards carries over between
 * tests, so tests read such values before acting or pick games that no other test plays.
 */
package host;

import static com.example.network.ArcadeNetworking.*;
import static com.example.network.LeaderboardNetworking.*;
import static com.example.network.SpectateNetworking.*;
import static com.example.network.StatsBookNetworking.*;
import static host.EconomyJobsTest.count;
import static host.EconomyJobsTest.last;
import static host.EconomyJobsTest.place;
import static host.EconomyJobsTest.player;
import static host.EconomyJobsTest.said;
import static host.EconomyJobsTest.send;
import static host.EconomyJobsTest.use;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.ArcadeNetworking;
import com.mojang.authlib.GameProfile;

import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Jackpot, daily challenge, stats, advancements, stats book, leaderboard walls and spectating, as the games feed them. */
class ProgressJobsTest {

    /**
     * Started once for the whole class, so saved data from one test stays visible to the tests
     * that run after it.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();

    /** A player at a cabinet they placed and opened. */
    private static BlockPos cabinet(ServerPlayer player) {
        BlockPos cabinet = place(player, ModBlocks.ARCADE_CABINET, 0);
        // Using the cabinet with an empty hand opens it, which sends the OpenArcadePayload and
        // DailyPayload that the tests read right after calling this.
        use(player, cabinet, ItemStack.EMPTY);
        return cabinet;
    }

    /** Starts a paid run of the game at the open cabinet a while after the last one; returns the run's token. */
    private static long start(ServerPlayer player, BlockPos cabinet, ArcadeGame game) throws ReflectiveOperationException {
        // Moves the previous start back a minute first, so this start does not come too soon after
        // the last one.
        later(player);
        // Exactly the game's cost in tokens, so the run is paid; the unpaid-start test shows that
        // a start with no tokens gets START_NO_FUNDS.
        player.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, game.cost()));
        send(player, new StartRunPayload(cabinet, game.id()));
        RunStartedPayload started = last(player, RunStartedPayload.TYPE);
        // A creative player gets START_FREE here instead, so this helper only fits players who
        // pay.
        assertEquals(START_OK, started.status());
        // The token has to come back in SubmitScorePayload, and it is spent by the first submit
        // that uses it.
        return started.token();
    }

    /** The player plays the live run for a minute, then the client sends the score. */
    private static ScoresPayload finish(ServerPlayer player, BlockPos cabinet, ArcadeGame game, long token, int score)
            throws ReflectiveOperationException {
        // Ages the live run by a minute, so it appears to have been played for a while before the
        // score arrives.
        later(player);
        send(player, new SubmitScorePayload(cabinet, game.id(), score, token));
        return last(player, ScoresPayload.TYPE);
    }

    /** A minute passes for the player's cabinet session: its last start and its live run's start move back. */
    private static void later(ServerPlayer player) throws ReflectiveOperationException {
        // SESSIONS is private and static, so it is read by reflection on no instance, keyed by
        // player UUID; its record type is not visible here, so values are handled as plain Record.
        Field f = ArcadeNetworking.class.getDeclaredField("SESSIONS");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Record> sessions = (Map<UUID, Record>) f.get(null);
        // Records are immutable, so the entry is replaced with an aged copy. The player must
        // already have a session, because a null from get makes older throw on getClass.
        sessions.put(player.getUUID(), older(sessions.get(player.getUUID())));
    }

    /** A copy of the session (or run) record with its start times a minute earlier. */
    private static Record older(Record r) throws ReflectiveOperationException {
        RecordComponent[] cs = r.getClass().getRecordComponents();
        Class<?>[] types = new Class<?>[cs.length];
        Object[] args = new Object[cs.length];
        for (int i = 0; i < cs.length; i++) {
            types[i] = cs[i].getType();
            // The record type may not be public, so its accessors are opened before they are
            // invoked.
            cs[i].getAccessor().setAccessible(true);
            Object v = cs[i].getAccessor().invoke(r);
            // Only a non-null run component is aged recursively; a session with no live run keeps
            // its null.
            boolean run = cs[i].getName().equals("run") && v != null;
            // Matching the suffix "tartMs" catches start-time fields whatever the case of their
            // first letter. For example, 120_000 becomes 60_000. Every other value passes through
            // unchanged, and the boxed Long is unboxed before the subtraction.
            args[i] = cs[i].getName().endsWith("tartMs") ? (Object) ((long) v - 60_000) : run ? older((Record) v) : v;
        }
        Constructor<?> ctor = r.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return (Record) ctor.newInstance(args);
    }

    /**
     * Looks up the advancement minigamesarcade:<id> on the server and returns the player's
     * progress on it, creating the progress record if the player has none.
     */
    private static AdvancementProgress progress(ServerPlayer player, String id) {
        return player.getAdvancements().getOrStartProgress(SERVER.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("minigamesarcade", id)));
    }

    /** A cabinet game that is not today's daily challenge, so its runs pay no daily bonus. */
    private static ArcadeGame notDaily() {
        // The daily game comes from the shared server's saved data. Choosing between two games
        // guarantees a different one: if the daily is REACTION_RUSH this returns SNAKE, and for
        // any other daily it returns REACTION_RUSH.
        ArcadeGame daily = ArcadeDailySavedData.challenge(SERVER).game();
        return daily == ArcadeGame.REACTION_RUSH ? ArcadeGame.SNAKE : ArcadeGame.REACTION_RUSH;
    }

    @Test
    void runsFeedTheJackpotAndATopTierScoreWinsIt() throws ReflectiveOperationException {
        ServerPlayer p = player("Jackpotter");
        ServerPlayer bystander = player("Bystander");
        BlockPos cabinet = cabinet(p);
        // The pot is read first because runs in other tests on this shared server have already
        // changed it.
        int pot = last(p, OpenArcadePayload.TYPE).pot();
        ArcadeGame game = notDaily();
        long token = start(p, cabinet, game);
        // Starting a run adds twice the game's cost to the pot, so a cost of 5 would raise a pot
        // of 40 to 50.
        assertEquals(pot + 2 * game.cost(), last(p, RunStartedPayload.TYPE).pot());

        // A score exactly at the minimum of tier index 3 is enough to pay that tier and win the
        // jackpot.
        ScoresPayload scores = finish(p, cabinet, game, token, game.tiers().get(3).minScore());
        // Payout 80, jackpot pot + 2, and afterwards the pot stands at 100 rather than zero.
        assertEquals(List.of(80, pot + 2, 100), List.of(scores.payout(), scores.jackpotWon(), scores.pot()));
        // The player held no tickets before this, so the count is exactly the payout plus the
        // jackpot.
        assertEquals(80 + pot + 2, count(p, ModItems.PRIZE_TICKET));
        // A player with no part in the run still receives the jackpot announcement.
        assertEquals(new JackpotWonPayload("Jackpotter", game.id(), pot + 2),
                last(bystander, JackpotWonPayload.TYPE));
        assertEquals(1, ArcadeProgress.stat(p, ArcadeProgress.JACKPOTS_WON));
        assertTrue(progress(p, "jackpot").isDone());
    }

    @Test
    void beatingTheDailyTargetPaysTheStreakBonus() throws ReflectiveOperationException {
        ServerPlayer p = player("Daily");
        BlockPos cabinet = cabinet(p);
        DailyPayload daily = last(p, DailyPayload.TYPE);
        // A fresh player sees the streak and bonus that completing today would give: streak 1,
        // bonus 25.
        assertEquals(List.of(false, 1, 25, false), List.of(daily.done(), daily.streak(), daily.bonus(), daily.justCompleted()));

        ArcadeGame game = ArcadeGame.byId(daily.game());
        // Scoring exactly the target counts as beating it.
        ScoresPayload scores = finish(p, cabinet, game, start(p, cabinet, game), daily.target());
        assertEquals(new DailyPayload(daily.game(), daily.target(), true, 1, 25, true),
                last(p, DailyPayload.TYPE));
        // The 25 bonus tickets arrive on top of the run's payout and jackpot share.
        assertEquals(scores.payout() + scores.jackpotWon() + 25, count(p, ModItems.PRIZE_TICKET));
        assertEquals(1, ArcadeProgress.stat(p, ArcadeProgress.DAILY_CHALLENGES));
        assertTrue(progress(p, "daily_player").isDone());
    }

    @Test
    void aRunFeedsStatsAndAdvancements() throws ReflectiveOperationException {
        ServerPlayer p = player("Statter");
        BlockPos cabinet = cabinet(p);
        ArcadeGame game = notDaily();
        // The 500 gifted tickets are held when the run ends, while TICKETS_WON is expected to
        // count only the payout and jackpot. The test expects ticket_hoarder to be done with them
        // in the inventory.
        p.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 500));
        ScoresPayload scores = finish(p, cabinet, game, start(p, cabinet, game), game.tiers().get(0).minScore());
        assertEquals(List.of(1, game.cost(), scores.payout() + scores.jackpotWon()), List.of(
                ArcadeProgress.stat(p, ArcadeProgress.GAMES_PLAYED), ArcadeProgress.stat(p, ArcadeProgress.TOKENS_SPENT),
                ArcadeProgress.stat(p, ArcadeProgress.TICKETS_WON)));
        assertTrue(progress(p, "root").isDone() && progress(p, "insert_coin").isDone() && progress(p, "ticket_hoarder").isDone());
        // After one run only this game's criterion of arcade_legend is expected to be complete, so
        // the first completed criterion is its id.
        assertEquals(game.id(), progress(p, "arcade_legend").getCompletedCriteria().iterator().next());
    }

    @Test
    void theStatsBookShowsStatsBestsAndPlaces() throws ReflectiveOperationException {
        ServerPlayer p = player("Reader");
        BlockPos cabinet = cabinet(p);
        // a game no other test plays, so the player tops its server board
        ArcadeGame game = ArcadeDailySavedData.challenge(SERVER).game() == ArcadeGame.MOB_WHACK
                ? ArcadeGame.PEARL_PONG : ArcadeGame.MOB_WHACK;
        int score = 100;
        finish(p, cabinet, game, start(p, cabinet, game), score);
        ItemStack book = new ItemStack(ModItems.STATS_BOOK);
        p.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Using the book in the main hand is what makes the server send the BookPayload.
        p.gameMode.useItem(p, p.serverLevel(), book, InteractionHand.MAIN_HAND);

        BookPayload sent = last(p, BookPayload.TYPE);
        // STATS fixes the order of the stat values in the payload, and indexOf finds each stat's
        // slot.
        assertEquals(1, sent.stats().get(STATS.indexOf(ArcadeProgress.GAMES_PLAYED)));
        assertEquals(game.cost(), sent.stats().get(STATS.indexOf(ArcadeProgress.TOKENS_SPENT)));
        Row row = sent.rows().stream().filter(r -> r.id().equals(game.id())).findFirst().orElseThrow();
        // Rank 0 is first place on this game's server board, which is why a game no other test
        // plays was chosen.
        assertEquals(List.of(score, 0), List.of(row.best(), row.rank()));
        // The rows also cover games this player never played, such as bowling.
        assertTrue(sent.rows().stream().anyMatch(r -> r.id().equals("bowling")));
    }

    @Test
    void aLeaderboardWallShowsTheBoardsItIsSetTo() throws ReflectiveOperationException {
        ServerPlayer p = player("Boarder");
        BlockPos left = place(p, ModBlocks.LEADERBOARD, 0);
        // Two neighbouring leaderboard blocks join into one wall, reported below as 2 wide and 1
        // high.
        BlockPos right = place(p, ModBlocks.LEADERBOARD, 1);
        use(p, left, ItemStack.EMPTY);
        OpenConfigPayload open = last(p, OpenConfigPayload.TYPE);
        assertEquals(List.of(2, 1), List.of(open.wallW(), open.wallH()));
        // Either block may be the wall's controller; settings are sent to whichever position the
        // payload names.
        assertTrue(open.pos().equals(left) || open.pos().equals(right));

        // The games list is cleaned on save: trimmed, lower-cased, invalid ids dropped and
        // duplicates removed, so " Block_Drop,bad id!,snake,block_drop" is stored as
        // "block_drop,snake". The other arguments are rows, scope, theme and cycle.
        send(p, new SaveConfigPayload(open.pos(), " Block_Drop,bad id!,snake,block_drop", 5,
                ArcadeGlobalScoresSavedData.SCOPE_WORLD, 2, 8));
        LeaderboardBlockEntity wall = (LeaderboardBlockEntity) SERVER.overworld().getBlockEntity(open.pos());
        assertEquals(List.of("block_drop,snake", 5, ArcadeGlobalScoresSavedData.SCOPE_WORLD, 2, 8),
                List.of(wall.games(), wall.rows(), wall.scope(), wall.theme(), wall.cycle()));

        BlockPos cabinet = place(p, ModBlocks.ARCADE_CABINET, 3);
        use(p, cabinet, ItemStack.EMPTY);
        finish(p, cabinet, ArcadeGame.BLOCK_DROP, start(p, cabinet, ArcadeGame.BLOCK_DROP), 4321);
        // The wall refreshes its boards over server ticks, so the new score appears only after
        // some ticks pass.
        for (int t = 0; t < 20; t++) {
            SERVER.tick();
        }
        assertTrue(wall.boards().get(0).contains(new ScoreEntry("Boarder", 4321)), wall.boards().toString());
        // The wall holds one board per configured game, two here.
        assertEquals(2, wall.boards().size());
    }

    @Test
    void spectatorsFindAStreamWatchCheerAndBet() throws ReflectiveOperationException {
        ServerPlayer host = player("Streamer");
        BlockPos cabinet = cabinet(host);
        // The stream's game label is sent as free text; this one is a translation key.
        String game = "block.minigamesarcade.arcade_cabinet";
        send(host, new StreamPayload(true, cabinet, game));

        // The fan joins 10 blocks away, so they reach the stream through the tablet instead of the
        // cabinet.
        ServerPlayer fan = ExampleHost.join(SERVER, "Fan", host.blockPosition().south(10));
        ItemStack tablet = new ItemStack(ModItems.SPECTATOR_TABLET);
        fan.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        fan.gameMode.useItem(fan, fan.serverLevel(), tablet, InteractionHand.MAIN_HAND);
        TabletListPayload list = last(fan, TabletListPayload.TYPE);
        // Names and games run in parallel, one entry per live stream, and only Streamer is live.
        assertEquals(List.of(List.of("Streamer"), List.of(game), 0), List.of(list.names(), list.games(), list.info().get(1)));
        send(fan, new TabletPickPayload("Streamer"));
        assertEquals(new WatchPayload(cabinet, "Streamer", game), last(fan, WatchPayload.TYPE));

        ServerPlayer doubter = ExampleHost.join(SERVER, "Doubter", host.blockPosition());
        use(doubter, cabinet, ItemStack.EMPTY); // clicking the busy cabinet watches it
        assertEquals(cabinet, last(doubter, WatchPayload.TYPE).pos());
        for (int t = 0; t < 5; t++) {
            SERVER.tick();
        }
        // After a few ticks, the host's control payload counts both the tablet viewer and the
        // player who clicked the cabinet.
        assertEquals(2, last(host, ControlPayload.TYPE).watchers());
        byte[] frame = {7, 8, 9};
        // The frame bytes are relayed unchanged, and its width of 64 reaches each watcher's feed.
        send(host, new FramePayload(HQ, 64, 36, 0, frame));
        FeedPayload feed = last(fan, FeedPayload.TYPE);
        assertEquals(List.of(cabinet, 64, 2, game), List.of(feed.pos(), feed.w(), feed.watchers(), feed.game()));
        assertArrayEquals(frame, feed.data());

        // A cheer goes to the host and to the other watchers alike.
        send(fan, new CheerPayload(3));
        assertEquals(new CheeredPayload(cabinet, "Fan", 3), last(host, CheeredPayload.TYPE));
        assertEquals(new CheeredPayload(cabinet, "Fan", 3), last(doubter, CheeredPayload.TYPE));

        long token = start(host, cabinet, ArcadeGame.BLOCK_DROP);
        fan.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 25));
        doubter.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 100));
        // Stakes leave the bettor's inventory at once, which is why the doubter holds 0 right
        // after betting.
        send(fan, new BetPayload(SIDE_BEATS, 25));
        send(doubter, new BetPayload(SIDE_SHORT, 100));
        List<Integer> book = last(fan, BetsPayload.TYPE).numbers();
        assertEquals(List.of(BETS_OPEN, 25, 100), List.of(book.get(N_PHASE),
                book.get(N_POOL_BEATS), book.get(N_POOL_SHORT)));
        assertEquals(0, count(doubter, ModItems.PRIZE_TICKET));

        finish(host, cabinet, ArcadeGame.BLOCK_DROP, token, 1000); // beats a best of 0
        book = last(fan, BetsPayload.TYPE).numbers();
        // The winning side shares the whole pool. The fan was alone on the beats side with 25 of a
        // 125 pool, so they are paid all 125.
        assertEquals(List.of(RESULT_BEAT, 125), List.of(book.get(N_RESULT),
                book.get(N_PAID)));
        assertEquals(125, count(fan, ModItems.PRIZE_TICKET));
        assertEquals(0, count(doubter, ModItems.PRIZE_TICKET));

        // A fan who logs off before the run ends is paid when they next join.
        token = start(host, cabinet, ArcadeGame.BLOCK_DROP);
        doubter.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 25));
        send(fan, new BetPayload(SIDE_BEATS, 25));
        send(doubter, new BetPayload(SIDE_SHORT, 25));
        // The fan leaves after betting 25 of their 125 tickets; the returning player is a fresh
        // object for the same UUID with an empty inventory.
        SERVER.getPlayerList().remove(fan);
        finish(host, cabinet, ArcadeGame.BLOCK_DROP, token, 5000);
        ServerPlayer back = new ServerPlayer(SERVER, SERVER.overworld(), new GameProfile(fan.getUUID(), "Fan"));
        SERVER.getPlayerList().placeNewPlayer(back);
        // 50 is the whole pool of two 25 stakes, paid on rejoin because 5000 beats the best of
        // 1000.
        assertEquals(50, count(back, ModItems.PRIZE_TICKET));

        send(host, new StreamPayload(false, cabinet, "")); // the run screen closed
        // Stopping the stream sends each watcher an EndPayload for the cabinet.
        assertEquals(cabinet, last(doubter, EndPayload.TYPE).pos());
    }

    @Test
    void runsThatAreUnpaidFreeCheatedOrRepeatedNeitherFeedNorWinThePotOrTheDaily()
            throws ReflectiveOperationException {
        ServerPlayer p = player("Chancer");
        BlockPos cabinet = cabinet(p);
        ArcadeJackpotSavedData pot = ArcadeJackpotSavedData.get(SERVER);
        ArcadeGame game = notDaily();
        send(p, new StartRunPayload(cabinet, game.id()));
        // With no tokens in hand, the start is refused before any run or token exists.
        assertEquals(START_NO_FUNDS, last(p, RunStartedPayload.TYPE).status());

        long token = start(p, cabinet, game);
        // The pot is recorded after the paid start has fed it, so later checks see whether
        // anything else changed it.
        int fed = pot.pot();
        // A score 100 times the top tier's minimum is rejected outright, with no payout and no
        // jackpot.
        send(p, new SubmitScorePayload(cabinet, game.id(), game.tiers().get(3).minScore() * 100, token));
        ScoresPayload cheat = last(p, ScoresPayload.TYPE);
        assertEquals(List.of(false, 0, 0), List.of(cheat.accepted(), cheat.payout(), cheat.jackpotWon()));
        assertTrue(!finish(p, cabinet, game, token, 1).accepted()); // the token was spent
        assertEquals(fed, pot.pot());

        p.getAbilities().instabuild = true; // creative plays free
        later(p);
        send(p, new StartRunPayload(cabinet, game.id()));
        RunStartedPayload free = last(p, RunStartedPayload.TYPE);
        assertEquals(START_FREE, free.status());
        ScoresPayload top = finish(p, cabinet, game, free.token(), game.tiers().get(3).minScore());
        // A free run still pays its tier's 80 tickets, but it wins no jackpot and leaves the pot
        // where it was.
        assertEquals(List.of(80, 0, fed), List.of(top.payout(), top.jackpotWon(), pot.pot()));
        p.getAbilities().instabuild = false;

        DailyPayload daily = last(p, DailyPayload.TYPE);
        ArcadeGame dailyGame = ArcadeGame.byId(daily.game());
        // The daily target is reached twice on the same day.
        for (int run = 0; run < 2; run++) {
            finish(p, cabinet, dailyGame, start(p, cabinet, dailyGame), daily.target());
        }
        // sentPayloads keeps every DailyPayload this player received, and only one has
        // justCompleted set, so a repeat completion on the same day counts for nothing.
        assertEquals(1, p.connection.sentPayloads(DailyPayload.TYPE).stream()
                .filter(DailyPayload::justCompleted).count());
        assertEquals(1, ArcadeProgress.stat(p, ArcadeProgress.DAILY_CHALLENGES));
    }

    @Test
    void spectatingKeepsToItsRangesAndLimits() throws ReflectiveOperationException {
        ServerPlayer host = player("Caster");
        BlockPos cabinet = cabinet(host);
        ServerPlayer faraway = player("Faraway");
        send(faraway, new StreamPayload(true, cabinet, "far")); // 40 blocks from it: ignored
        send(host, new StreamPayload(true, cabinet, "near"));

        ServerPlayer fan = ExampleHost.join(SERVER, "Viewer", host.blockPosition());
        send(fan, new TabletPickPayload("Caster")); // no tablet in hand
        // A pick sent without the tablet in hand is ignored, so no WatchPayload arrives.
        assertTrue(fan.connection.sentPayloads(WatchPayload.TYPE).isEmpty());
        fan.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPECTATOR_TABLET));
        send(fan, new TabletPickPayload("Faraway"));
        // Faraway's stream was refused, so the list names only Caster.
        assertEquals(List.of("Caster"), last(fan, TabletListPayload.TYPE).names());
        send(fan, new BetPayload(SIDE_BEATS, 5)); // not watching
        send(fan, new TabletPickPayload("Caster"));
        send(fan, new BetPayload(SIDE_BEATS, 5)); // no run yet
        said(fan, "spectate.bet.closed");

        // Five cheers arrive before a single tick, and only four reach the host, so cheers are
        // capped.
        for (int i = 0; i < 5; i++) {
            fan.connection.receive(new CheerPayload(i));
        }
        SERVER.tick();
        assertEquals(4, host.connection.sentPayloads(CheeredPayload.TYPE).size());

        long token = start(host, cabinet, ArcadeGame.BLOCK_DROP);
        send(fan, new BetPayload(SIDE_BEATS, 100)); // no tickets
        said(fan, "spectate.bet.broke");
        fan.getInventory().add(new ItemStack(ModItems.PRIZE_TICKET, 64 * 10));
        send(fan, new BetPayload(SIDE_BEATS, 7)); // not a stake on offer
        // Six stakes of 100 are tried, but only five are taken before the limit is hit, leaving
        // 640 - 500 = 140 tickets.
        for (int i = 0; i < 6; i++) {
            send(fan, new BetPayload(SIDE_BEATS, 100));
        }
        said(fan, "spectate.bet.max");
        assertEquals(640 - 500, count(fan, ModItems.PRIZE_TICKET));

        finish(host, cabinet, ArcadeGame.BLOCK_DROP, token, 100); // only one side was backed: all back
        List<Integer> book = last(fan, BetsPayload.TYPE).numbers();
        // With only one side backed there is nothing to win from, so the run is void and all 500
        // staked tickets come back.
        assertEquals(List.of(RESULT_VOID, 500), List.of(book.get(N_RESULT),
                book.get(N_PAID)));
        assertEquals(640, count(fan, ModItems.PRIZE_TICKET));
    }

    @Test
    void aLeaderboardWallRefusesOutsidersCleansSettingsAndKeepsThemWhenSplit() {
        ServerPlayer p = player("Builder");
        // Three blocks in a row form a wall 3 wide, with the controller at one end.
        BlockPos a = place(p, ModBlocks.LEADERBOARD, -1);
        place(p, ModBlocks.LEADERBOARD, 0);
        BlockPos c = place(p, ModBlocks.LEADERBOARD, 1);
        use(p, a, ItemStack.EMPTY);
        BlockPos ctrl = last(p, OpenConfigPayload.TYPE).pos();
        // Out-of-range settings are replaced on save: rows 7 is stored as 10, scope 9 falls back
        // to SCOPE_SERVER, theme 99 to 0, and cycle 4 to the default cycle.
        send(p, new SaveConfigPayload(ctrl, "snake", 7, 9, 99, 4));
        LeaderboardBlockEntity wall = (LeaderboardBlockEntity) SERVER.overworld().getBlockEntity(ctrl);
        assertEquals(List.of("snake", 10, ArcadeGlobalScoresSavedData.SCOPE_SERVER, 0, ArcadeEconomy.LEADERBOARD_DEFAULT_CYCLE, 3),
                List.of(wall.games(), wall.rows(), wall.scope(), wall.theme(), wall.cycle(), wall.wallW()));

        ServerPlayer guest = ExampleHost.join(SERVER, "Guest", p.blockPosition());
        // A player who may not build can neither open the settings nor save them.
        guest.getAbilities().mayBuild = false;
        use(guest, a, ItemStack.EMPTY);
        said(guest, "leaderboard.no_permission");
        send(guest, new SaveConfigPayload(ctrl, "beeline", 5, 0, 0, 5));
        // The owner standing 30 blocks away is refused as well, so the games stay "snake" after
        // both attempts.
        p.setPos(p.getX() + 30, p.getY(), p.getZ());
        send(p, new SaveConfigPayload(ctrl, "beeline", 5, 0, 0, 5)); // too far away
        assertEquals("snake", wall.games());

        p.setPos(p.getX() - 30, p.getY(), p.getZ());
        // Breaking the end away from the controller leaves the controller in a 2-wide wall that
        // keeps its settings.
        p.gameMode.destroyBlock(ctrl.equals(a) ? c : a); // the end away from the controller
        LeaderboardBlockEntity rest = (LeaderboardBlockEntity) SERVER.overworld().getBlockEntity(ctrl);
        assertEquals(List.of("snake", 2), List.of(rest.games(), rest.wallW()));
    }

    @Test
    void theDailyStreakGrowsDayByDayAndStartsOverAfterAGap() {
        long today = ArcadeDailySavedData.today();
        UUID yesterday = UUID.randomUUID();
        UUID lapsed = UUID.randomUUID();
        UUID doneToday = UUID.randomUUID();
        // Each entry maps a player UUID string to the last day completed and the streak at that
        // day.
        ArcadeDailySavedData data = new ArcadeDailySavedData(Map.of(yesterday.toString(), List.of(today - 1, 6L),
                lapsed.toString(), List.of(today - 2, 6L), doneToday.toString(), List.of(today, 3L)));
        ArcadeDailySavedData.Status next = data.status(SERVER, yesterday);
        // Completed yesterday with a streak of 6: today's completion would give a streak of 7 and
        // a bonus of 85.
        assertEquals(List.of(false, 7, 85), List.of(next.done(), next.streak(), next.bonus()));
        // complete returns the new status, marked done, and the stored streak moves up to 7.
        assertEquals(List.of(true, 7), List.of(data.complete(SERVER, yesterday).done(), data.currentStreak(yesterday)));
        // The last completion was two days ago, so the streak starts over at 1 with a bonus of 25,
        // and the current streak reads 0.
        assertEquals(List.of(1, 25, 0), List.of(data.status(SERVER, lapsed).streak(), data.status(SERVER, lapsed).bonus(),
                data.currentStreak(lapsed)));
        // Completing again on a day already done returns null and leaves the stored streak of 3.
        assertEquals(null, data.complete(SERVER, doneToday));
        assertEquals(List.of(true, 3), List.of(data.status(SERVER, doneToday).done(), data.status(SERVER, doneToday).streak()));
    }
}
