package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BlackjackRules;
import com.example.arcade.PlinkoSim;
import com.example.arcade.PrizeWheel;
import com.example.arcade.ScoreEntry;
import com.example.arcade.SlotReels;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.RouletteBlockEntity;
import com.example.block.entity.SlotMachineBlockEntity;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.BlackjackNetworking;
import com.example.network.CoinPusherNetworking;
import com.example.network.CrashNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.RouletteNetworking;
import com.example.network.WheelNetworking;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The casino machines played from the mod's start the way a player does: clicks, screen payloads, ticks. */
class CasinoJobsTest {

    static final MinecraftServer server = ExampleHost.start();
    static final ServerLevel level = server.overworld();
    static final Item TOKEN = ModItems.ARCADE_TOKEN, TICKET = ModItems.PRIZE_TICKET;
    private static int spots;

    /** A player on a stone floor of their own, far from the other tests' machines, facing its middle. */
    static ServerPlayer player(String name) {
        var floor = new BlockPos(200 * ++spots, 63, 0);
        for (int i = 0; i < 49; i++) {
            level.setBlockAndUpdate(floor.offset(i % 7 - 3, 0, i / 7 - 3), Blocks.STONE.defaultBlockState());
        }
        var p = ExampleHost.join(server, name, floor.above().south(2));
        p.setYRot(180);
        return p;
    }

    /** The player places the block on the floor in front of them; returns where it stands. */
    static BlockPos place(ServerPlayer p, ItemLike block) {
        var floor = p.blockPosition().below().north(2);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(p, floor, Direction.UP);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return floor.above();
    }

    static int count(ServerPlayer p, Item item) {
        return p.getInventory().countItem(item);
    }

    static void give(ServerPlayer p, Item item, int n) {
        p.getInventory().add(new ItemStack(item, n));
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    static void away(ServerPlayer p, BlockPos machine) {
        p.teleportTo(machine.getX() + 20, machine.getY(), machine.getZ());
    }

    /** The client sends a payload; the server handles it on its next tick. */
    static void send(ServerPlayer p, CustomPacketPayload payload) {
        p.connection.receive(payload);
        server.tick();
    }

    /** The last client-bound payload of the type the player got, or null. */
    static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        var sent = p.connection.sentPayloads(type);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    static int sent(ServerPlayer p, CustomPacketPayload.Type<?> type) {
        return p.connection.sentPayloads(type).size();
    }

    /** The last message the player saw: its text, or its key with its args. */
    static String said(ServerPlayer p) {
        return p.shownMessages.get(p.shownMessages.size() - 1).message().getString();
    }

    static int pot() {
        return ArcadeJackpotSavedData.get(server).pot();
    }

    /** A static (owner is a class) or instance field of a game, read through reflection. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = (owner instanceof Class<?> c ? c : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class<?> ? null : owner);
    }

    /** Lets ms of wall-clock time (System.currentTimeMillis) pass for a game's static map or list: its Long values and ...Ms fields. */
    @SuppressWarnings("unchecked")
    static void later(Class<?> game, String held, long ms) throws ReflectiveOperationException {
        var all = field(game, held);
        if (all instanceof Map<?, ?> m) {
            ((Map<Object, Object>) m).replaceAll((k, v) -> v instanceof Long t ? t - ms : v);
            all = m.values();
        }
        for (Object v : (Iterable<?>) all) {
            for (Field f : v.getClass().getDeclaredFields()) {
                if (f.getType() == long.class && f.getName().endsWith("Ms")) {
                    f.setAccessible(true);
                    f.setLong(v, f.getLong(v) - ms);
                }
            }
        }
    }

    /** The first seed at which a new java.util.Random fits; set on a game's random, its next draws are known. */
    static long seedFor(Predicate<Random> fits) {
        long seed = 0;
        while (!fits.test(new Random(seed))) {
            seed++;
        }
        return seed;
    }

    @Test
    void slotMachineCyclesTheBetPullsQuickStopsAndPaysLinesAndSevensTheJackpot() throws ReflectiveOperationException {
        var p = player("Slots");
        var other = player("Nudger");
        other.teleportTo(p.getX() + 1, p.getY(), p.getZ());
        var lower = place(p, ModBlocks.SLOT_MACHINE);
        var slot = (SlotMachineBlockEntity) level.getBlockEntity(lower);
        ExampleHost.click(p, lower.above(), Direction.SOUTH);
        assertTrue(said(p).startsWith("minigamesarcade.coin.need"), said(p));
        give(p, TOKEN, 5);
        // The lower half cycles the bet 1 -> 2 -> 3 (1, 3, 5 lines).
        ExampleHost.click(p, lower, Direction.SOUTH);
        assertTrue(said(p).startsWith("minigamesarcade.slot.bet.2[3]"), said(p));
        ExampleHost.click(p, lower, Direction.SOUTH);

        // The reels' draw is seeded to line up three sevens.
        ((Random) field(slot, "random")).setSeed(seedFor(r -> {
            int s0 = r.nextInt(24), s1 = r.nextInt(24), s2 = r.nextInt(24);
            return SlotReels.winOnLine(s0, s1, s2, 0) == 8;
        }));
        int pot = pot();
        ExampleHost.click(p, lower.above(), Direction.SOUTH);
        assertTrue(slot.spinning());
        assertEquals(0, count(p, TOKEN));
        // Only the operator's click stops the next reel early, 5 ticks from now.
        ExampleHost.click(other, lower.above(), Direction.SOUTH);
        assertEquals(ArcadeEconomy.SLOT_STOP_TICKS[0], slot.stopAt(0));
        server.tick();
        ExampleHost.click(p, lower.above(), Direction.SOUTH);
        assertEquals(level.getGameTime() - slot.spinStart() + 5, slot.stopAt(0));
        while (slot.spinning()) {
            server.tick();
        }
        int lines = 0;
        for (int line = 0; line < 5; line++) {
            lines += SlotReels.pays(SlotReels.winOnLine(slot.stop(0), slot.stop(1), slot.stop(2), line));
        }
        assertEquals(8, slot.lastKind());
        assertEquals(lines + pot + 10, slot.lastWin());
        assertEquals(slot.lastWin(), count(p, TICKET));
        assertEquals(ArcadeEconomy.JACKPOT_SEED, pot());
        assertTrue(said(other).startsWith("minigamesarcade.slot.sevens_broadcast"), said(other));
    }

    /** A chip as the roulette screen packs it: the spot in the upper bits, the tokens in the low byte. */
    static RouletteNetworking.CommitPayload chips(BlockPos table, int... spotTokens) {
        List<Integer> chips = new ArrayList<>();
        for (int i = 0; i < spotTokens.length; i += 2) {
            chips.add(spotTokens[i] << 8 | spotTokens[i + 1]);
        }
        return new RouletteNetworking.CommitPayload(table, chips);
    }

    @Test
    void rouletteTakesChipsSpinsLandsAndPays() throws ReflectiveOperationException {
        var p = player("Roulette");
        var table = place(p, ModBlocks.ROULETTE_TABLE);
        var be = (RouletteBlockEntity) level.getBlockEntity(table);
        give(p, TOKEN, 20);
        ExampleHost.click(p, table, Direction.SOUTH);
        assertEquals(table, last(p, RouletteNetworking.OpenPayload.TYPE).pos());
        assertEquals(-1, last(p, RouletteNetworking.MinePayload.TYPE).result());

        // Two on 17, five on black, three on the first dozen.
        int pot = pot();
        send(p, chips(table, 17, 2, 46, 5, 37, 3));
        var mine = last(p, RouletteNetworking.MinePayload.TYPE);
        assertEquals(List.of(0, 2, 5, 3), List.of(mine.status(), mine.bets().get(17), mine.bets().get(46), mine.bets().get(37)));
        assertEquals(10, count(p, TOKEN));
        assertEquals(pot + 20, pot());
        // A player who bets two on 17 and logs off before the landing is paid when they next join.
        var leaver = ExampleHost.join(server, "Leaver", p.blockPosition());
        give(leaver, TOKEN, 2);
        ExampleHost.click(leaver, table, Direction.SOUTH);
        send(leaver, chips(table, 17, 2));
        server.getPlayerList().remove(leaver);

        // The ball is seeded to land on 17 (black, second dozen); the spin button hurries the wheel.
        ((Random) field(be, "random")).setSeed(seedFor(r -> r.nextInt(37) == 17));
        send(p, new RouletteNetworking.SpinPayload(table));
        ticks(40);
        assertEquals(RouletteBlockEntity.SPINNING, be.phase());
        ticks(130);
        mine = last(p, RouletteNetworking.MinePayload.TYPE);
        assertEquals(List.of(17, 2 * 36 + 5 * 2), List.of(mine.result(), mine.paid()));
        assertEquals(82, count(p, TICKET));
        assertEquals(17, be.history().get(0));
        var back = new ServerPlayer(server, level, new GameProfile(leaver.getUUID(), "Leaver"));
        server.getPlayerList().placeNewPlayer(back);
        assertEquals(2 * 36, count(back, TICKET));
    }


    /** The shoe a deal shuffles with this random, in draw order: player, dealer, player, dealer (hole), then hits. */
    static List<Integer> shoe(Random r) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 6 * 52; i++) {
            deck.add(i % 52);
        }
        Collections.shuffle(deck, r);
        Collections.reverse(deck);
        return deck;
    }

    /** The player's total with the first {@code hits} cards after the deal; or, with dealer, the dealer's final total. */
    static int total(List<Integer> s, int hits, boolean dealer) {
        List<Integer> hand = new ArrayList<>(dealer ? List.of(s.get(1), s.get(3)) : List.of(s.get(0), s.get(2)));
        for (int next = 4; dealer ? BlackjackRules.total(hand) < 17 : next < 4 + hits; next++) {
            hand.add(s.get(dealer ? next + hits : next));
        }
        return BlackjackRules.total(hand);
    }

    /** Seeds the table's shuffle so that the next deal's shoe fits. */
    static void stack(Predicate<List<Integer>> fits) throws ReflectiveOperationException {
        ((Random) field(BlackjackNetworking.class, "RANDOM")).setSeed(seedFor(r -> {
            var s = shoe(r);
            return !BlackjackRules.natural(List.of(s.get(1), s.get(3))) && fits.test(s);
        }));
    }

    /** No natural for the player, and after {@code hits} cards a total that beats the dealer's. */
    static Predicate<List<Integer>> wins(int hits) {
        return s -> total(s, 0, false) < 21 && total(s, hits, false) <= 21
                && (total(s, hits, true) > 21 || total(s, hits, true) < total(s, hits, false));
    }

    static BlackjackNetworking.StatePayload act(ServerPlayer p, BlockPos table, int action, int bet) {
        send(p, new BlackjackNetworking.ActionPayload(table, action, bet));
        return last(p, BlackjackNetworking.StatePayload.TYPE);
    }

    @Test
    void blackjackDealsHitsStandsDoublesPushesAndPaysNaturals() throws ReflectiveOperationException {
        var p = player("Blackjack");
        var table = place(p, ModBlocks.BLACKJACK_TABLE);
        give(p, TOKEN, 40);
        ExampleHost.click(p, table, Direction.SOUTH);
        assertEquals(table, last(p, BlackjackNetworking.OpenPayload.TYPE).pos());
        assertEquals(BlackjackNetworking.PHASE_BETTING, last(p, BlackjackNetworking.StatePayload.TYPE).phase());

        // Deal 4, hit once, stand: the dealer draws to 17 and the player wins 4/2 of the stake.
        stack(wins(1).and(s -> total(s, 1, false) < 21));
        int pot = pot();
        var state = act(p, table, BlackjackNetworking.ACTION_DEAL, 4);
        assertEquals(List.of(BlackjackNetworking.PHASE_PLAYING, 2, 0), List.of(state.phase(), state.player().size(), state.dealer().get(1)));
        assertEquals(36, count(p, TOKEN));
        assertEquals(pot + 8, pot());
        assertEquals(3, act(p, table, BlackjackNetworking.ACTION_HIT, 0).player().size());
        state = act(p, table, BlackjackNetworking.ACTION_STAND, 0);
        assertEquals(List.of(BlackjackNetworking.PHASE_OVER, 8), List.of(state.phase(), state.paid()));
        assertFalse(state.dealer().contains(0));
        assertEquals(8, count(p, TICKET));

        // Double down on 4: one more stake, one card, and a win pays 4/2 of 8.
        later(BlackjackNetworking.class, "HANDS", 400);
        stack(wins(1));
        act(p, table, BlackjackNetworking.ACTION_DEAL, 4);
        state = act(p, table, BlackjackNetworking.ACTION_DOUBLE, 0);
        assertEquals(List.of(8, 16, 3), List.of(state.bet(), state.paid(), state.player().size()));
        assertEquals(28, count(p, TOKEN));

        // A push on a stand gives the stake back.
        later(BlackjackNetworking.class, "HANDS", 400);
        stack(s -> total(s, 0, false) < 21 && total(s, 0, true) == total(s, 0, false));
        act(p, table, BlackjackNetworking.ACTION_DEAL, 4);
        assertEquals(BlackjackNetworking.RESULT_PUSH, act(p, table, BlackjackNetworking.ACTION_STAND, 0).result());
        assertEquals(28, count(p, TOKEN));

        // A natural settles at the deal and pays 5/2.
        later(BlackjackNetworking.class, "HANDS", 400);
        stack(s -> total(s, 0, false) == 21);
        state = act(p, table, BlackjackNetworking.ACTION_DEAL, 4);
        assertEquals(List.of(BlackjackNetworking.RESULT_BLACKJACK, 10), List.of(state.result(), state.paid()));
        assertEquals(8 + 16 + 10, count(p, TICKET));
    }


    static CrashNetworking.StatePayload crash(ServerPlayer p, BlockPos rocket, int action, int bet) {
        send(p, new CrashNetworking.ActionPayload(rocket, action, bet, 0));
        return last(p, CrashNetworking.StatePayload.TYPE);
    }

    /** The crash point the server drew for the player's round. */
    static int point(ServerPlayer p) throws ReflectiveOperationException {
        return (int) field(((Map<?, ?>) field(CrashNetworking.class, "ROUNDS")).get(p.getUUID()), "crashX100");
    }

    @Test
    void crashRocketCashesOutBeforeTheCrashAndCrashes() throws ReflectiveOperationException {
        var p = player("Rocket");
        var rocket = place(p, ModBlocks.CRASH_ROCKET);
        give(p, TOKEN, 30);
        ExampleHost.click(p, rocket.above(), Direction.SOUTH);
        assertEquals(rocket, last(p, CrashNetworking.OpenPayload.TYPE).pos());
        assertEquals(CrashNetworking.PHASE_IDLE, last(p, CrashNetworking.StatePayload.TYPE).phase());

        // Bet 3 (a point of 1.00x crashes at once: leave and bet again), cash out halfway to the point.
        int pot = pot();
        assertEquals(CrashNetworking.PHASE_COUNTDOWN, crash(p, rocket, CrashNetworking.ACTION_LAUNCH, 3).phase());
        assertEquals(27, count(p, TOKEN));
        assertEquals(pot, pot()); // a bet feeds the jackpot only once its round is settled
        while (point(p) == 100) {
            crash(p, rocket, CrashNetworking.ACTION_LEAVE, 0);
            ExampleHost.click(p, rocket, Direction.SOUTH);
            crash(p, rocket, CrashNetworking.ACTION_LAUNCH, 3);
        }
        int point = point(p);
        later(CrashNetworking.class, "ROUNDS", 2000 + ArcadeEconomy.crashFlightMs(point) / 2);
        var state = crash(p, rocket, CrashNetworking.ACTION_CASH, 0);
        assertEquals(List.of(CrashNetworking.PHASE_CASHED, point), List.of(state.phase(), state.crashX100()));
        assertTrue(state.cashX100() >= 100 && state.cashX100() < point, state.toString());
        assertEquals(ArcadeEconomy.crashTickets(3, state.cashX100()), state.paid());
        assertEquals(state.paid(), count(p, TICKET));
        assertEquals(pot + 6, pot());

        // Bet 1 and wait: the rocket crashes at its point and pays nothing.
        later(CrashNetworking.class, "ROUNDS", 300);
        crash(p, rocket, CrashNetworking.ACTION_LAUNCH, 1);
        point = point(p);
        later(CrashNetworking.class, "ROUNDS", 2000 + ArcadeEconomy.crashFlightMs(point));
        server.tick();
        state = last(p, CrashNetworking.StatePayload.TYPE);
        assertEquals(List.of(CrashNetworking.PHASE_CRASHED, point, 0, point), List.of(state.phase(), state.crashX100(), state.paid(), state.history().get(0)));
        assertEquals(26, count(p, TOKEN));
    }


    @Test
    void prizeWheelSpinsATierAndPaysTheLandedSegment() throws ReflectiveOperationException {
        ticks(20); // in a world's first second a wheel counts as just landed
        var p = player("Wheel");
        var center = place(p, ModBlocks.PRIZE_WHEEL).above();
        var be = (PrizeWheelBlockEntity) level.getBlockEntity(center);
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 3000));
        // Tier 1 costs 150 and triples the segment; spin until a ticket segment lands. A spin-again
        // segment leaves a free spin of its tier, shown when the wheel is opened.
        ArcadeEconomy.WheelSegment landed = null;
        for (int spin = 0; spin < 20 && (landed == null || landed.kind() != ArcadeEconomy.WheelKind.TICKETS); spin++) {
            boolean free = landed != null && landed.kind() == ArcadeEconomy.WheelKind.SPIN_AGAIN;
            ExampleHost.click(p, center, Direction.SOUTH);
            assertEquals(new WheelNetworking.OpenPayload(center, free ? 1 : -1), last(p, WheelNetworking.OpenPayload.TYPE));
            int balance = ArcadeNetworking.ticketBalance(p) - (free ? 0 : 150);
            later(WheelNetworking.class, "LAST_SPIN", 1500);
            send(p, new WheelNetworking.SpinPayload(center, 1));
            assertEquals(balance, ArcadeNetworking.ticketBalance(p));
            assertTrue(be.busy(level.getGameTime()));
            ticks(181);
            landed = PrizeWheel.segments().get(be.result());
            // The wheel comes to rest on the segment it pays.
            assertEquals(be.result(), (int) (be.restAngle() / 22.5F));
            if (landed.kind() == ArcadeEconomy.WheelKind.TICKETS) {
                assertEquals(balance + landed.amount() * 3, ArcadeNetworking.ticketBalance(p));
            }
            ticks(20);
        }
        assertEquals(ArcadeEconomy.WheelKind.TICKETS, landed.kind());
    }


    @Test
    void coinPusherTakesTokensDropsCoinsAndPaysWhatFalls() {
        var p = player("Pusher");
        var lower = place(p, ModBlocks.COIN_PUSHER);
        give(p, TOKEN, 60);
        int inserted = 0;
        while (inserted < 60 && count(p, TICKET) == 0) {
            ExampleHost.click(p, lower.above(), Direction.SOUTH);
            inserted++;
            ticks(5);
        }
        assertEquals(60 - inserted, count(p, TOKEN));
        var state = last(p, CoinPusherNetworking.StatePayload.TYPE);
        assertTrue(state.active() && state.coins().size() > 20);
        ticks(ArcadeEconomy.PUSHER_IDLE_TICKS + 60);
        state = last(p, CoinPusherNetworking.StatePayload.TYPE);
        assertFalse(state.active());
        assertTrue(count(p, TICKET) > 0);
        assertEquals(count(p, TICKET), state.hud(CoinPusherNetworking.HUD_WON));
    }


    @Test
    void plinkoDropsBallsAndPaysEachSlotsMultiplier() {
        var p = player("Plinko");
        var board = place(p, ModBlocks.PLINKO_MACHINE);
        give(p, TOKEN, 10);
        ExampleHost.click(p, board.above(), Direction.SOUTH);
        assertEquals(board, last(p, PlinkoNetworking.OpenPayload.TYPE).pos());
        send(p, new PlinkoNetworking.DropPayload(board, 160, 5));
        var result = last(p, PlinkoNetworking.ResultPayload.TYPE);
        assertEquals(PlinkoNetworking.OK, result.status());
        assertEquals(5, count(p, TOKEN));
        int total = 0;
        for (int i = 0; i < 5; i++) {
            // The client replays each ball from its seed into the slot the server paid.
            int slot = PlinkoSim.resolve(80.0, result.seeds().get(i));
            assertEquals(slot, result.slots().get(i));
            assertEquals(2 * ArcadeEconomy.PLINKO_MULTIPLIERS[slot] * (result.golden().get(i) + 1), result.tickets().get(i));
            total += result.tickets().get(i);
        }
        assertEquals(total, count(p, TICKET));
        int best = Collections.max(result.tickets());
        assertEquals(best > 0, ArcadeGlobalScoresSavedData.get(server).top("plinko").contains(new ScoreEntry("Plinko", best)));
    }


    @Test
    void tablesRefuseChipsOverTheLimitsOddBetsEmptyPocketsAndFarPlayers() throws ReflectiveOperationException {
        var p = player("Limits");
        var table = place(p, ModBlocks.ROULETTE_TABLE);
        var be = (RouletteBlockEntity) level.getBlockEntity(table);
        give(p, TOKEN, 30);
        // Roulette: 11 on a spot over two commits, over 40 a round, too few tokens (3, 3, 1); a chip on no
        // spot or from afar gets no reply; a rolling ball closes the table (2).
        for (RouletteNetworking.CommitPayload c : List.of(chips(table, 5, 6), chips(table, 5, 5),
                chips(table, 1, 10, 2, 10, 3, 10, 4, 5), chips(table, 1, 10, 2, 10, 3, 10), chips(table, 1, 1, 49, 1))) {
            send(p, c);
        }
        away(p, table);
        send(p, chips(table, 1, 1));
        p.teleportTo(table.getX() + 0.5, table.getY(), table.getZ() + 2.5);
        ticks(400);
        send(p, chips(table, 1, 1));
        assertEquals(List.of(0, 3, 3, 1, 2), p.connection.sentPayloads(RouletteNetworking.MinePayload.TYPE).stream()
                .map(RouletteNetworking.MinePayload::status).toList());
        assertEquals(List.of(24, 6, 0), List.of(count(p, TOKEN), be.chips(5), be.chips(1)));

        // Blackjack: a bet it does not take is ignored, a deal without tokens refused, a deal from afar ignored.
        var b = player("Broke");
        table = place(b, ModBlocks.BLACKJACK_TABLE);
        ExampleHost.click(b, table, Direction.SOUTH);
        act(b, table, BlackjackNetworking.ACTION_DEAL, 3);
        assertEquals(1, sent(b, BlackjackNetworking.StatePayload.TYPE));
        assertEquals(BlackjackNetworking.RESULT_NO_FUNDS, act(b, table, BlackjackNetworking.ACTION_DEAL, 2).result());
        give(b, TOKEN, 10);
        away(b, table);
        act(b, table, BlackjackNetworking.ACTION_DEAL, 10);
        assertEquals(10, count(b, TOKEN));

        // Crash: no tokens, an odd bet, a launch from afar; leaving in the countdown refunds the bet, counting nothing.
        var c = player("Grounded");
        var rocket = place(c, ModBlocks.CRASH_ROCKET);
        ExampleHost.click(c, rocket, Direction.SOUTH);
        assertEquals(CrashNetworking.RESULT_NO_FUNDS, crash(c, rocket, CrashNetworking.ACTION_LAUNCH, 1).result());
        give(c, TOKEN, 5);
        crash(c, rocket, CrashNetworking.ACTION_LAUNCH, 2);
        away(c, rocket);
        crash(c, rocket, CrashNetworking.ACTION_LAUNCH, 5);
        assertEquals(5, count(c, TOKEN));
        c.teleportTo(rocket.getX() + 0.5, rocket.getY(), rocket.getZ() + 2.5);
        crash(c, rocket, CrashNetworking.ACTION_LAUNCH, 5);
        crash(c, rocket, CrashNetworking.ACTION_LEAVE, 0);
        assertEquals(5, count(c, TOKEN));
        assertEquals(0, ArcadeProgress.stat(c, ArcadeProgress.TOKENS_SPENT));
    }

    @Test
    void wheelPusherAndPlinkoRefuseBadRequestsEmptyPocketsAndFarPlayers() throws ReflectiveOperationException {
        ticks(20);
        var p = player("Spinner");
        var center = place(p, ModBlocks.PRIZE_WHEEL).above();
        var be = (PrizeWheelBlockEntity) level.getBlockEntity(center);
        // Wheel: a tier it has not, no tickets, a spin from afar; a spinning wheel is busy.
        send(p, new WheelNetworking.SpinPayload(center, 3));
        send(p, new WheelNetworking.SpinPayload(center, 0));
        assertTrue(said(p).startsWith("minigamesarcade.wheel.no_tickets"), said(p));
        give(p, TICKET, 64);
        away(p, center);
        send(p, new WheelNetworking.SpinPayload(center, 0));
        assertEquals(-1, be.result());
        p.teleportTo(center.getX() + 0.5, center.getY() - 1, center.getZ() + 3.5);
        send(p, new WheelNetworking.SpinPayload(center, 0));
        ExampleHost.click(p, center, Direction.SOUTH);
        assertTrue(said(p).startsWith("minigamesarcade.wheel.busy"), said(p));
        assertEquals(14, count(p, TICKET));

        // Coin pusher: no token; another player's game stays theirs.
        var o = player("Operator");
        var pusher = place(o, ModBlocks.COIN_PUSHER);
        ExampleHost.click(o, pusher, Direction.SOUTH);
        assertTrue(said(o).startsWith("minigamesarcade.coin.need"), said(o));
        give(o, TOKEN, 5);
        give(p, TOKEN, 5);
        ExampleHost.click(o, pusher, Direction.SOUTH);
        p.teleportTo(o.getX() + 1, o.getY(), o.getZ());
        ExampleHost.click(p, pusher, Direction.SOUTH);
        assertTrue(said(p).startsWith("minigamesarcade.coin_pusher.busy"), said(p));

        // Plinko: a ball count it does not take, a start off the board, a block that is no board, too few
        // tokens, a second drop within 400 ms, a drop from afar.
        var d = player("Dropper");
        var board = place(d, ModBlocks.PLINKO_MACHINE);
        give(d, TOKEN, 3);
        List<Integer> statuses = new ArrayList<>();
        for (PlinkoNetworking.DropPayload drop : List.of(new PlinkoNetworking.DropPayload(board, 160, 3),
                new PlinkoNetworking.DropPayload(board, 10, 1), new PlinkoNetworking.DropPayload(board.north(), 160, 1),
                new PlinkoNetworking.DropPayload(board, 160, 5), new PlinkoNetworking.DropPayload(board, 160, 1),
                new PlinkoNetworking.DropPayload(board, 160, 1))) {
            send(d, drop);
            statuses.add(last(d, PlinkoNetworking.ResultPayload.TYPE).status());
        }
        later(PlinkoNetworking.class, "LAST_DROP", 400);
        away(d, board);
        send(d, new PlinkoNetworking.DropPayload(board, 160, 1));
        statuses.add(last(d, PlinkoNetworking.ResultPayload.TYPE).status());
        assertEquals(List.of(2, 2, 2, 1, 0, 2, 2), statuses);
        assertEquals(List.of(2, 5), List.of(count(d, TOKEN), count(p, TOKEN)));
    }
}
