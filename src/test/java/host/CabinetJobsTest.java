/*
 * Plays arcade cabinets end to end as a client would: a player with tokens places a cabinet on a
 * stone floor and right-clicks its upper half to open it, then start, submit and forfeit payloads
 * are received, each followed by one server tick so the handler runs. Results are read from
 * payloads recorded on the player's connection, the inventory, the cabinet's busy flag and the
 * saved jackpot, daily and score data. One server serves every test, so pot assertions are made
 * relative to values read just before.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.example.network.ArcadeNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Arcade cabinets played from the mod's start: open, start, submit, forfeit, dedicated cabinets, paint. */
class CabinetJobsTest {

    /**
     * One server for the whole class; the jackpot and leaderboards carry over from test to test.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    private static int nextX = 0;

    private static ServerPlayer player(String name, int tokens) {
        // Each new player stands 20 blocks further along x so their cabinets and floors never
        // overlap.
        nextX += 20;
        ServerPlayer p = ExampleHost.join(SERVER, name, new BlockPos(nextX, 64, 0));
        if (tokens > 0) p.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, tokens));
        return p;
    }

    /** The player places the cabinet two blocks ahead and right-clicks it; returns its lower pos. */
    private static BlockPos placeAndOpen(ServerPlayer p, Block cabinet) {
        // The stone goes two blocks north of the player and one below their feet, so the cabinet
        // stands directly ahead at the player's height.
        BlockPos floor = new BlockPos(p.getBlockX(), 63, p.getBlockZ() - 2);
        SERVER.overworld().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        ItemStack held = p.getMainHandItem();
        // The cabinet is in the main hand only for placing; the old stack is put back, so whatever
        // the test gave the player, such as dye, is held for the opening click.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(cabinet));
        ExampleHost.click(p, floor, Direction.UP);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The opening click hits the south face of the upper half, two above the floor; the
        // returned position is the lower half.
        ExampleHost.click(p, floor.above(2), Direction.SOUTH);
        return floor.above();
    }

    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> got = p.connection.sentPayloads(type);
        assertFalse(got.isEmpty(), "no " + type.id());
        return got.get(got.size() - 1);
    }

    private static int count(ServerPlayer p, Item item) {
        return p.getInventory().countItem(item);
    }

    private static int sent(ServerPlayer p, CustomPacketPayload.Type<?> type) {
        return p.connection.sentPayloads(type).size();
    }

    /**
     * receive only queues the payload; the tick lets the server handle it before the newest reply
     * is read.
     */
    private static ArcadeNetworking.RunStartedPayload start(ServerPlayer p, BlockPos cab, ArcadeGame game) {
        p.connection.receive(new ArcadeNetworking.StartRunPayload(cab, game.id()));
        SERVER.tick();
        return last(p, ArcadeNetworking.RunStartedPayload.TYPE);
    }

    private static ArcadeNetworking.ScoresPayload submit(ServerPlayer p, BlockPos cab, ArcadeGame game, int score,
                                                         long token) {
        p.connection.receive(new ArcadeNetworking.SubmitScorePayload(cab, game.id(), score, token));
        SERVER.tick();
        return last(p, ArcadeNetworking.ScoresPayload.TYPE);
    }

    private static boolean busy(BlockPos cab) {
        // Reads the busy flag from the cabinet block entity's update tag, the data a client would
        // be sent.
        return SERVER.overworld().getBlockEntity(cab).getUpdateTag(SERVER.registryAccess()).getBoolean("busy");
    }

    /** Waits out the start cooldown. */
    private static void pause(long ms) {
        // Real wall-clock sleeping, since the start cooldown and the plausibility check are
        // measured in milliseconds.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void openStartAndSubmitPaysTheTierAndFeedsTheBoards() {
        ServerPlayer p = player("Cabby", 5);
        BlockPos cab = placeAndOpen(p, ModBlocks.ARCADE_CABINET);
        ArcadeNetworking.OpenArcadePayload open = last(p, ArcadeNetworking.OpenArcadePayload.TYPE);
        assertEquals(cab, open.pos());
        // The open payload carries one leaderboard per game and the current pot, and opening sends
        // the daily challenge once.
        assertEquals(ArcadeGame.values().length, open.boards().size());
        assertEquals(ArcadeJackpotSavedData.get(SERVER).pot(), open.pot());
        assertEquals(1, sent(p, ArcadeNetworking.DailyPayload.TYPE));

        int pot = open.pot();
        ArcadeNetworking.RunStartedPayload run = start(p, cab, ArcadeGame.REACTION_RUSH);
        assertEquals(ArcadeNetworking.START_OK, run.status());
        // A Reaction Rush start took one of the five tokens and added two to the pot.
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));
        assertEquals(pot + 2, run.pot());
        assertTrue(busy(cab));

        // Score 460 is accepted at rank 0 and earns the tier-1 ticket payout.
        ArcadeNetworking.ScoresPayload scores = submit(p, cab, ArcadeGame.REACTION_RUSH, 460, run.token());
        assertTrue(scores.accepted());
        assertEquals(0, scores.rank());
        assertEquals(ArcadeEconomy.TIER1_TICKETS, scores.payout());
        // A 1-in-400 lucky roll may add the pot.
        assertEquals(ArcadeEconomy.TIER1_TICKETS + scores.jackpotWon(), count(p, ModItems.PRIZE_TICKET));
        assertEquals("Cabby", scores.scores().get(0).name());
        // An accepted submit ends the run and frees the cabinet, and the score reaches the global
        // board under the player's name.
        assertFalse(busy(cab));
        assertTrue(ArcadeGlobalScoresSavedData.get(SERVER).top("reaction_rush").stream()
                .anyMatch(e -> e.name().equals("Cabby") && e.score() == 460));
    }

    @Test
    void aRunThatBeatsTheDailyTargetPaysTheBonus() {
        ServerPlayer p = player("Daily", 5);
        BlockPos cab = placeAndOpen(p, ModBlocks.ARCADE_CABINET);
        ArcadeDailySavedData.Challenge today = ArcadeDailySavedData.challenge(SERVER);
        // The clock starts just before the run, then the test polls every 50 ms until the daily
        // target is plausible for the elapsed time, so the submit is not refused as too fast.
        long startMs = System.currentTimeMillis();
        ArcadeNetworking.RunStartedPayload run = start(p, cab, today.game());
        while (!today.game().plausible(today.target(), System.currentTimeMillis() - startMs)) pause(50);
        ArcadeNetworking.ScoresPayload scores = submit(p, cab, today.game(), today.target(), run.token());
        assertTrue(scores.accepted());
        ArcadeNetworking.DailyPayload daily = last(p, ArcadeNetworking.DailyPayload.TYPE);
        assertTrue(daily.done() && daily.justCompleted());
        // Tickets are the normal payout plus any jackpot plus the daily bonus from the newest
        // daily payload, which has done and justCompleted both set.
        assertEquals(scores.payout() + scores.jackpotWon() + daily.bonus(), count(p, ModItems.PRIZE_TICKET));
    }

    @Test
    void bearSnipTopTierWinsThePlushAndTheJackpot() {
        // Three tokens are exactly the Bear Snip cost, as the zero left after the start shows; the
        // onlooker holds none and is there only to receive the broadcast.
        ServerPlayer p = player("Snipper", 3);
        ServerPlayer other = player("Onlooker", 0);
        BlockPos cab = placeAndOpen(p, ModBlocks.BEAR_SNIP_MACHINE);
        ArcadeNetworking.RunStartedPayload run = start(p, cab, ArcadeGame.BEAR_SNIP);
        assertEquals(ArcadeNetworking.START_OK, run.status());
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        int pot = run.pot();

        ArcadeNetworking.ScoresPayload scores = submit(p, cab, ArcadeGame.BEAR_SNIP, 100, run.token());
        assertTrue(scores.accepted());
        assertEquals(ArcadeEconomy.TIER4_TICKETS, scores.payout());
        // A score of 100 reaches tier 4, which takes the whole pot and resets it to JACKPOT_SEED.
        assertEquals(pot, scores.jackpotWon());
        assertEquals(ArcadeEconomy.JACKPOT_SEED, scores.pot());
        assertEquals(ArcadeEconomy.TIER4_TICKETS + pot, count(p, ModItems.PRIZE_TICKET));
        assertEquals(1, count(p, ModBlocks.GIANT_BEAR_PLUSH.asItem()) + count(p, ModBlocks.GIANT_PANDA_PLUSH.asItem()));
        assertEquals(pot, last(other, ArcadeNetworking.JackpotWonPayload.TYPE).amount());
    }

    @Test
    void forfeitFreesTheCabinetAndSpendsTheToken() {
        ServerPlayer p = player("Quitter", 2);
        BlockPos cab = placeAndOpen(p, ModBlocks.ARCADE_CABINET);
        ArcadeNetworking.RunStartedPayload run = start(p, cab, ArcadeGame.SNAKE);
        assertTrue(busy(cab));
        // A forfeit carrying the wrong token is ignored and the cabinet stays busy; only the run's
        // own token frees it.
        p.connection.receive(new ArcadeNetworking.ForfeitRunPayload(cab, run.token() + 1));
        SERVER.tick();
        assertTrue(busy(cab));
        p.connection.receive(new ArcadeNetworking.ForfeitRunPayload(cab, run.token()));
        SERVER.tick();
        assertFalse(busy(cab));
        // The forfeited start still cost its token, two becoming one, and that token cannot be
        // used to submit afterwards.
        assertEquals(1, count(p, ModItems.ARCADE_TOKEN));
        assertFalse(submit(p, cab, ArcadeGame.SNAKE, 10, run.token()).accepted());
    }

    @Test
    void dedicatedCabinetsPlayOnlyTheirOwnGame() {
        // Parallel arrays: blocks[i] is a cabinet and own[i] the game it accepts; the plain arcade
        // cabinet is expected to take Snake.
        Block[] blocks = {ModBlocks.BLOCK_SLAYER_CABINET, ModBlocks.BEAR_SNIP_MACHINE, ModBlocks.BEELINE_CABINET,
                ModBlocks.ARCADE_CABINET};
        ArcadeGame[] own = {ArcadeGame.BLOCK_SLAYER, ArcadeGame.BEAR_SNIP, ArcadeGame.BEELINE, ArcadeGame.SNAKE};
        for (int i = 0; i < blocks.length; i++) {
            ServerPlayer p = player("Loyal" + i, 10);
            BlockPos cab = placeAndOpen(p, blocks[i]);
            // Snake is foreign to every dedicated cabinet; the plain cabinet is tried with
            // Beeline, which it is expected to refuse.
            ArcadeGame other = i == 3 ? ArcadeGame.BEELINE : ArcadeGame.SNAKE;
            p.connection.receive(new ArcadeNetworking.StartRunPayload(cab, other.id()));
            SERVER.tick();
            // A refused game sends no RunStarted at all and takes no tokens, which is why receive
            // is used here instead of start.
            assertEquals(0, sent(p, ArcadeNetworking.RunStartedPayload.TYPE), blocks[i].toString());
            assertEquals(10, count(p, ModItems.ARCADE_TOKEN));
            assertEquals(ArcadeNetworking.START_OK, start(p, cab, own[i]).status());
            // The cabinet's own game starts and takes exactly that game's cost.
            assertEquals(10 - own[i].cost(), count(p, ModItems.ARCADE_TOKEN));
        }
    }

    @Test
    void theGoldenCabinetRefusesPaintAndPaysDouble() {
        ServerPlayer p = player("Midas", 0);
        // The player holds two red dye, so placeAndOpen's opening click is made with dye in hand.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RED_DYE, 2));
        p.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, 1));
        BlockPos cab = placeAndOpen(p, ModBlocks.GOLDEN_CABINET);
        ServerLevel level = SERVER.overworld();
        assertEquals(CabinetSkin.CLASSIC, level.getBlockState(cab).getValue(ArcadeCabinetBlock.SKIN));
        // The golden cabinet stays CLASSIC, the dye is not used, a message explains why, and the
        // click does not open the screen.
        assertEquals(2, p.getMainHandItem().getCount());
        assertEquals("minigamesarcade.golden.no_paint",
                p.shownMessages.get(p.shownMessages.size() - 1).message().getString());
        assertEquals(0, sent(p, ArcadeNetworking.OpenArcadePayload.TYPE));

        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ExampleHost.click(p, cab, Direction.SOUTH);
        ArcadeNetworking.RunStartedPayload run = start(p, cab, ArcadeGame.REACTION_RUSH);
        ArcadeNetworking.ScoresPayload scores = submit(p, cab, ArcadeGame.REACTION_RUSH, 460, run.token());
        // The golden cabinet pays twice the tier-1 tickets for the same 460 score.
        assertEquals(2 * ArcadeEconomy.TIER1_TICKETS + scores.jackpotWon(), count(p, ModItems.PRIZE_TICKET));
        assertEquals(2 * ArcadeEconomy.TIER1_TICKETS, scores.payout());

        // A plain cabinet takes the same dye.
        ServerPlayer q = player("Painter", 0);
        q.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RED_DYE, 2));
        BlockPos plain = placeAndOpen(q, ModBlocks.ARCADE_CABINET);
        // On a plain cabinet the same click paints both halves ruby and uses one dye.
        assertEquals(CabinetSkin.RUBY, level.getBlockState(plain).getValue(ArcadeCabinetBlock.SKIN));
        assertEquals(CabinetSkin.RUBY, level.getBlockState(plain.above()).getValue(ArcadeCabinetBlock.SKIN));
        assertEquals(1, q.getMainHandItem().getCount());
    }

    @Test
    void startsAndSubmitsAreRefusedWhenTheyDoNotCheckOut() {
        ServerPlayer p = player("Broke", 0);
        BlockPos cab = placeAndOpen(p, ModBlocks.ARCADE_CABINET);
        assertEquals(ArcadeNetworking.START_NO_FUNDS, start(p, cab, ArcadeGame.SNAKE).status());
        p.getInventory().add(new ItemStack(ModItems.ARCADE_TOKEN, 3));
        // Another cabinet than the one opened, then out of reach.
        assertEquals(ArcadeNetworking.START_INVALID, start(p, cab.east(), ArcadeGame.SNAKE).status());
        // Moving nine blocks south puts the player out of reach of the opened cabinet; moving back
        // restores it, and none of the refused starts took a token.
        p.setPos(p.getX(), p.getY(), p.getZ() + 9);
        assertEquals(ArcadeNetworking.START_INVALID, start(p, cab, ArcadeGame.SNAKE).status());
        p.setPos(p.getX(), p.getY(), p.getZ() - 9);
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        ArcadeNetworking.RunStartedPayload run = start(p, cab, ArcadeGame.SNAKE);
        assertEquals(ArcadeNetworking.START_OK, run.status());
        // A second start straight after a successful one is refused by the cooldown.
        assertEquals(ArcadeNetworking.START_COOLDOWN, start(p, cab, ArcadeGame.SNAKE).status());
        // Wrong game or token: refused, the run stays live.
        assertFalse(submit(p, cab, ArcadeGame.REACTION_RUSH, 10, run.token()).accepted());
        // token ^ 1 flips the lowest bit, giving a different token.
        assertFalse(submit(p, cab, ArcadeGame.SNAKE, 10, run.token() ^ 1).accepted());
        // Implausibly fast: refused, and the token is spent.
        assertFalse(submit(p, cab, ArcadeGame.SNAKE, 5000, run.token()).accepted());
        // Once spent, the correct token is refused even with a modest score; no tickets are paid
        // and the name never reaches the Snake board.
        assertFalse(submit(p, cab, ArcadeGame.SNAKE, 10, run.token()).accepted());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertTrue(ArcadeGlobalScoresSavedData.get(SERVER).top("snake").stream()
                .noneMatch(e -> e.name().equals("Broke")));

        // Creative plays free and feeds no pot.
        pause(800);
        // instabuild is the creative building ability; a start with it set is reported as FREE and
        // leaves the pot and tokens alone, the two tokens being what remained after the paid Snake
        // start.
        p.getAbilities().instabuild = true;
        int pot = ArcadeJackpotSavedData.get(SERVER).pot();
        ArcadeNetworking.RunStartedPayload free = start(p, cab, ArcadeGame.SNAKE);
        assertEquals(ArcadeNetworking.START_FREE, free.status());
        assertEquals(pot, free.pot());
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
    }
}
