package host;

import static host.CasinoJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.QuizQuestions;
import com.example.arcade.StackerRules;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.network.ClawNetworking;
import com.example.network.PinballNetworking;
import com.example.network.QuizNetworking;
import com.example.network.StackerNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The prize machines (claw, pinball, stacker, quiz) played from the mod's start the way a player does. */
class PrizeMachineJobsTest {

    /** How many of the item the player holds plus what lies loose around the machine. */
    static int held(ServerPlayer p, ItemStack prize, BlockPos machine) {
        // Counts inventory plus loose items within 6 blocks of the machine, so a prize counts
        // whether it lands in the pocket or drops out of the chute.
        int n = count(p, prize.getItem());
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(machine).inflate(6))) {
            n += e.getItem().is(prize.getItem()) ? e.getItem().getCount() : 0;
        }
        return n;
    }

    /**
     * Sends a start for the claw and returns the reply the player got.
     */
    static ClawNetworking.ClawStartedPayload start(ServerPlayer p, BlockPos claw) {
        send(p, new ClawNetworking.ClawStartPayload(claw));
        return last(p, ClawNetworking.ClawStartedPayload.TYPE);
    }

    @Test
    void clawMachineStartsSteersDropsAndGivesThePrizeItGrabs() throws ReflectiveOperationException {
        var p = player("Claw");
        var watcher = player("Watcher");
        watcher.teleportTo(p.getX() + 1, p.getY(), p.getZ());
        var claw = place(p, ModBlocks.CLAW_MACHINE);
        give(p, TOKEN, 40);
        ExampleHost.click(p, claw.above(), Direction.SOUTH);
        var layout = last(p, ClawNetworking.OpenClawPayload.TYPE).layout();
        // The layout is flat triples, one per prize in the case, so a full case has three entries
        // per stocked prize.
        assertEquals(3 * ArcadeEconomy.CLAW_STOCK_MAX, layout.size());

        var won = "";
        // Plays until a run wins something, giving up after 20 runs.
        for (int run = 0; run < 20 && won.isEmpty(); run++) {
            // Moves the session clock on 750 ms so a start is not refused for following the last
            // one too closely.
            later(ClawNetworking.class, "SESSIONS", 750);
            var started = start(p, claw);
            assertEquals(ClawNetworking.START_OK, started.status());
            // Each start takes 2 tokens: 38 left after the first run, 36 after the second, and so
            // on.
            assertEquals(38 - 2 * run, count(p, TOKEN));
            // Steer over the prize with the best grip (the watcher sees the gantry move), drop after 3 s.
            int best = 0;
            // Steps through the triples; ties keep the earlier prize, and best stays 0 if the
            // first prize grips best.
            for (int i = 0; i < layout.size(); i += 3) {
                best = ArcadeEconomy.clawPrizes().get(layout.get(i)).grip()
                        > ArcadeEconomy.clawPrizes().get(layout.get(best)).grip() ? i : best;
            }
            // The second and third entries of the chosen triple place the claw over that prize.
            int x10 = layout.get(best + 1);
            int z10 = layout.get(best + 2);
            send(p, new ClawNetworking.ClawSteerPayload(claw, started.token(), x10, z10));
            // Other nearby players get the steer as a move, so the watcher sees the gantry go
            // where the player steered.
            assertEquals(new ClawNetworking.ClawMovePayload(claw, true, x10, z10), last(watcher, ClawNetworking.ClawMovePayload.TYPE));
            // Without these 3 s the drop comes too soon after the start and is rejected, as the
            // refusal test shows.
            later(ClawNetworking.class, "SESSIONS", 3000);
            send(p, new ClawNetworking.ClawDropPayload(claw, started.token(), x10, z10));
            var result = last(p, ClawNetworking.ClawResultPayload.TYPE);
            assertTrue(result.accepted());
            assertEquals(x10, last(watcher, ClawNetworking.ClawShowPayload.TYPE).x10());
            won = result.prize();
            // While the show plays, the machine takes no new start, not even the same player's.
            later(ClawNetworking.class, "SESSIONS", 750);
            assertEquals(ClawNetworking.START_BUSY, start(p, claw).status());
            var prize = ArcadeEconomy.clawPrizes().get(layout.get(best)).icon();
            // Counted before the show ends, because the prize only appears once it has played out.
            int before = held(p, prize, claw);
            // The show plays out over 3.3 s; the case then holds what the result said, and a won
            // prize comes out of the chute.
            later(ClawNetworking.class, "SHOWS", 3300);
            // 40 ticks give a won prize time to come out of the chute.
            ticks(40);
            // The case keeps the layout the result sent, and the next run aims at that.
            layout = result.layout();
            assertEquals(layout, ((ClawMachineBlockEntity) level.getBlockEntity(claw)).layout());
            assertEquals(won.isEmpty() ? before : before + prize.getCount(), held(p, prize, claw));
        }
        // The loop stops at the first win and nothing restocks in between, so the case ends
        // exactly one prize (three entries) short.
        assertEquals(3 * ArcadeEconomy.CLAW_STOCK_MAX - 3, layout.size());
    }


    /**
     * Sends a start for the table and returns the reply the player got.
     */
    static PinballNetworking.StartedPayload launch(ServerPlayer p, BlockPos table) {
        send(p, new PinballNetworking.StartPayload(table));
        return last(p, PinballNetworking.StartedPayload.TYPE);
    }

    @Test
    void pinballStartsARunAndTakesOnlyAPlausibleScore() throws ReflectiveOperationException {
        var p = player("Pinball");
        var table = place(p, ModBlocks.PINBALL_MACHINE);
        give(p, TOKEN, 5);
        ExampleHost.click(p, table.above(), Direction.SOUTH);
        var open = last(p, PinballNetworking.OpenPayload.TYPE);
        // A new table has no best score and an empty board.
        assertEquals(List.of(0, 0), List.of(open.best(), open.top().size()));

        // 400 000 points a moment after the launch is more than a ball can score: rejected, nothing paid.
        int pot = pot();
        var started = launch(p, table);
        assertEquals(PinballNetworking.START_OK, started.status());
        // The start costs one of the 5 tokens and adds 2 to the jackpot pot.
        assertEquals(List.of(4, pot + 2), List.of(count(p, TOKEN), pot()));
        send(p, new PinballNetworking.SubmitPayload(table, started.token(), 400_000, 0, 1));
        assertFalse(last(p, PinballNetworking.ResultPayload.TYPE).accepted());

        // The same score after a minute of play pays the GREAT tier and tops the machine's board.
        later(PinballNetworking.class, "SESSIONS", 750);
        started = launch(p, table);
        // A minute of play makes 400 000 plausible.
        later(PinballNetworking.class, "SESSIONS", 60_000);
        send(p, new PinballNetworking.SubmitPayload(table, started.token(), 400_000, 0, 1));
        var result = last(p, PinballNetworking.ResultPayload.TYPE);
        assertTrue(result.accepted());
        // Rank 0 means first place on the board.
        assertEquals(List.of(10, 400_000, 0, "Pinball"), List.of(result.tickets(), result.best(), result.rank(), result.top().get(0).name()));
        assertEquals(10, count(p, TICKET));
        // The token is good for one submit only.
        send(p, new PinballNetworking.SubmitPayload(table, started.token(), 400_000, 0, 1));
        // The third submit with the spent token gets no result back, so only two were ever sent.
        assertEquals(2, sent(p, PinballNetworking.ResultPayload.TYPE));
        ExampleHost.click(p, table, Direction.SOUTH);
        assertEquals(400_000, last(p, PinballNetworking.OpenPayload.TYPE).best());
    }


    /** Stops the row when its slice lies whole on (or, with miss, wholly off) the row below; its clock is moved on to then. */
    static StackerNetworking.ResultPayload stop(ServerPlayer p, StackerNetworking.BeginPayload run, int row,
                                                StackerNetworking.ResultPayload below, boolean miss) throws ReflectiveOperationException {
        // The first row starts 3 wide; each later row is as wide as StackerRules gives for what
        // the row below kept.
        int width = StackerRules.width(row, below == null ? 3 : below.keptWidth());
        long t = 0;
        // Searches in 5 ms steps for the first moment the slice lies as wanted. The loop has no
        // bound, so a row that never reaches that state hangs here.
        for (;; t += 5) {
            int left = StackerRules.leftAt(run.seed(), row, width, t);
            // Row 0 has nothing below, so it keeps its whole width.
            int kept = row == 0 ? width : StackerRules.overlap(left, width, below.keptLeft(), below.keptWidth())[1];
            if (miss ? kept == 0 : kept == width) {
                break;
            }
        }
        var game = ((Map<?, ?>) field(StackerNetworking.class, "GAMES")).get(p.getUUID());
        // Moves the game clock back just enough that the row started t ms ago, so the server sees
        // the stop at that moment.
        later(StackerNetworking.class, "GAMES", (long) field(game, "rowStartMs") - (System.currentTimeMillis() - t));
        // Sends the stop time with the left edge the client would show then, so both sides agree.
        send(p, new StackerNetworking.StopPayload(run.token(), row, (int) t, StackerRules.leftAt(run.seed(), row, width, t)));
        return last(p, StackerNetworking.ResultPayload.TYPE);
    }

    /** Starts a run (from the decision, when below is given) and stacks rows from..to-1 perfectly. */
    static StackerNetworking.ResultPayload stack(ServerPlayer p, StackerNetworking.BeginPayload run, int from, int to,
                                                 StackerNetworking.ResultPayload below) throws ReflectiveOperationException {
        // A fresh run begins with Ready; a run that reached the decision goes on with GO_MAJOR.
        send(p, below == null ? new StackerNetworking.ReadyPayload(run.token())
                : new StackerNetworking.DecisionPayload(run.token(), StackerNetworking.GO_MAJOR));
        for (int row = from; row < to; row++) {
            below = stop(p, run, row, below, false);
            // The tenth row (index 9) reaches the decision, the fifteenth (index 14) the major
            // prize, and every other row continues.
            assertEquals(row == 9 ? StackerNetworking.R_DECISION : row == 14 ? StackerNetworking.R_MAJOR
                    : StackerNetworking.R_CONTINUE, below.status());
            // Row 0 never counts as perfect, since nothing lies below it; every later row here
            // does.
            assertEquals(row > 0, below.perfect());
        }
        return below;
    }

    static StackerNetworking.BeginPayload begin(ServerPlayer p, BlockPos machine) {
        send(p, new StackerNetworking.StartPayload(machine));
        return last(p, StackerNetworking.BeginPayload.TYPE);
    }

    @Test
    void blockStackerStopsRowsThenCashesOutOrGoesOnToTheMajorPrize() throws ReflectiveOperationException {
        var p = player("Stacker");
        var machine = place(p, ModBlocks.STACKER_MACHINE);
        var be = (StackerMachineBlockEntity) level.getBlockEntity(machine);
        give(p, TOKEN, 2);
        ExampleHost.click(p, machine.above(), Direction.SOUTH);
        assertEquals(machine, last(p, StackerNetworking.OpenPayload.TYPE).pos());

        // Ten perfect rows reach the decision; taking the tickets pays 40 plus one per perfect row from the fifth.
        var run = begin(p, machine);
        assertEquals(StackerNetworking.OK, run.status());
        // One of the 2 tokens paid for the run.
        assertEquals(1, count(p, TOKEN));
        assertTrue(be.playing());
        stack(p, run, 0, 10, null);
        send(p, new StackerNetworking.DecisionPayload(run.token(), StackerNetworking.TAKE_TICKETS));
        var end = last(p, StackerNetworking.EndPayload.TYPE);
        // 46 tickets = 40 + 6, for perfect rows five to ten. Rank 0 is first place.
        assertEquals(List.of(StackerNetworking.END_MINOR_TICKETS, 10, 10_000, 46, 0, 2),
                List.of(end.outcome(), end.rows(), end.score(), end.tickets(), end.rank(), be.outcome()));
        assertEquals(46, count(p, TICKET));

        // The next run goes on from the decision and tops all fifteen rows: 250 tickets, 11 perfect
        // bonuses and a rare plush or diamonds (and a chance at the jackpot).
        later(StackerNetworking.class, "LAST_START", 750);
        run = begin(p, machine);
        // The inner call stacks rows 0 to 9 up to the decision; the outer call chooses to go on
        // and stacks rows 10 to 14.
        stack(p, run, 10, 15, stack(p, run, 0, 10, null));
        end = last(p, StackerNetworking.EndPayload.TYPE);
        // 261 = 250 + 11, for perfect rows five to fifteen.
        assertEquals(List.of(StackerNetworking.END_MAJOR, 15, 261, 3), List.of(end.outcome(), end.rows(), end.tickets(), be.outcome()));
        // Tickets add up: 46 from the first run, 261 from this one, plus any jackpot.
        assertEquals(46 + 261 + end.jackpot(), count(p, TICKET));
        assertEquals(end.prize().getCount(), count(p, end.prize().getItem()));
    }


    static void quiz(ServerPlayer p, BlockPos machine, int action, int question, int choice) {
        send(p, new QuizNetworking.ActionPayload(machine, action, question, choice));
    }

    @Test
    void quizMachineAsksTheShippedQuestionsAndPaysTheScore() {
        Map<String, String> right = new HashMap<>(); // the first answer in the data is the right one
        QuizQuestions.all().forEach(q -> right.put(q.text(), q.answers().get(0)));
        assertEquals(12, right.size()); // the shipped quiz_questions/arcade.json
        var p = player("Quiz");
        var machine = place(p, ModBlocks.QUIZ_MACHINE);
        give(p, TOKEN, 1);
        ExampleHost.click(p, machine.above(), Direction.SOUTH);
        assertEquals(machine, last(p, QuizNetworking.OpenPayload.TYPE).pos());
        int pot = pot();
        quiz(p, machine, QuizNetworking.ACTION_START, 0, 0);
        // The one token is spent and the pot grows by 2.
        assertEquals(List.of(0, pot + 2), List.of(count(p, TOKEN), pot()));

        // Ten questions; the player knows every answer at once.
        for (int n = 0; n < 10; n++) {
            var q = last(p, QuizNetworking.QuestionPayload.TYPE);
            assertEquals(List.of(n, 10), List.of(q.number(), q.total()));
            // Finds the right answer by its text, since its position in the question's list is not
            // relied on.
            int choice = q.answers().indexOf(right.get(q.text()));
            quiz(p, machine, QuizNetworking.ACTION_ANSWER, n, choice);
            var reveal = last(p, QuizNetworking.RevealPayload.TYPE);
            // Answering right shows the chosen answer as the correct one and adds one to the
            // streak.
            assertEquals(List.of(choice, choice, n + 1), List.of(reveal.chosen(), reveal.correct(), reveal.streak()));
            quiz(p, machine, QuizNetworking.ACTION_NEXT, 0, 0);
        }
        // The top tier pays 25 tickets and the jackpot pot, and the score tops the machine's board.
        var end = last(p, QuizNetworking.EndPayload.TYPE);
        // The pot paid already includes this run's own 2. Rank 0 is first place.
        assertEquals(List.of(QuizNetworking.END_DONE, 10, 10, 0, 25 + pot + 2),
                List.of(end.status(), end.right(), end.total(), end.rank(), end.tickets()));
        assertTrue(end.score() >= 1900, "score " + end.score());
        assertEquals(end.tickets(), count(p, TICKET));
        assertEquals(end.score(), end.top().get(0).score());
    }


    @Test
    void prizeMachinesRefuseEmptyPocketsBusyMachinesFarPlayersAndImplausibleOrLatePlays() throws ReflectiveOperationException {
        // Claw: no tokens; another player's run keeps the case busy; a drop at the far corner a moment
        // after the start is impossible; a start from afar is refused.
        var p = player("Clawless");
        var other = player("Queue");
        other.teleportTo(p.getX() + 1, p.getY(), p.getZ());
        var claw = place(p, ModBlocks.CLAW_MACHINE);
        // Both players open the screen first, since a start before that is refused.
        ExampleHost.click(p, claw, Direction.SOUTH);
        ExampleHost.click(other, claw, Direction.SOUTH);
        assertEquals(ClawNetworking.START_NO_FUNDS, start(p, claw).status());
        give(p, TOKEN, 4);
        give(other, TOKEN, 4);
        // Only one of the two players may run at a time; this start is p's.
        long token = start(p, claw).token();
        assertEquals(ClawNetworking.START_BUSY, start(other, claw).status());
        // A drop at the far corner straight after the start is impossible, so it is rejected.
        send(p, new ClawNetworking.ClawDropPayload(claw, token, 1000, 600));
        assertFalse(last(p, ClawNetworking.ClawResultPayload.TYPE).accepted());
        later(ClawNetworking.class, "SESSIONS", 750);
        away(p, claw);
        assertEquals(ClawNetworking.START_INVALID, start(p, claw).status());
        // p paid 2 for the single accepted start; the busy start cost other nothing.
        assertEquals(List.of(2, 4), List.of(count(p, TOKEN), count(other, TOKEN)));

        // Pinball: no start before the screen opened, nor without tokens, nor from afar.
        var t = player("Tilt");
        var table = place(t, ModBlocks.PINBALL_MACHINE);
        // Refused because the table's screen has not been opened yet.
        assertEquals(PinballNetworking.START_INVALID, launch(t, table).status());
        ExampleHost.click(t, table, Direction.SOUTH);
        assertEquals(PinballNetworking.START_NO_FUNDS, launch(t, table).status());
        give(t, TOKEN, 1);
        away(t, table);
        assertEquals(PinballNetworking.START_INVALID, launch(t, table).status());

        // Stacker: no tokens; another player's run on the block; a slice beside the one below loses the run.
        var s = player("Toppled");
        var machine = place(s, ModBlocks.STACKER_MACHINE);
        assertEquals(StackerNetworking.NO_FUNDS, begin(s, machine).status());
        give(s, TOKEN, 1);
        var run = begin(s, machine);
        // Brings Tilt next to the stacker so the refusal comes from the running game, not from
        // distance.
        t.teleportTo(s.getX() + 1, s.getY(), s.getZ());
        assertEquals(StackerNetworking.BUSY, begin(t, machine).status());
        // Six perfect rows, then row 6 stopped wholly off the row below.
        assertEquals(StackerNetworking.R_LOST, stop(s, run, 6, stack(s, run, 0, 6, null), true).status());
        var end = last(s, StackerNetworking.EndPayload.TYPE);
        // Tilt still holds the token from the pinball section, so the BUSY start cost nothing.
        assertEquals(List.of(StackerNetworking.END_LOST, 6, 2, 1), List.of(end.outcome(), end.rows(), end.tickets(), count(t, TOKEN)));

        // Quiz: no tokens; an answer to another question is dropped; one left past 16.5 s counts as wrong;
        // walking away ends the run with what it earned.
        var g = player("Guesser");
        machine = place(g, ModBlocks.QUIZ_MACHINE);
        quiz(g, machine, QuizNetworking.ACTION_START, 0, 0);
        assertEquals(QuizNetworking.END_NO_FUNDS, last(g, QuizNetworking.EndPayload.TYPE).status());
        give(g, TOKEN, 1);
        quiz(g, machine, QuizNetworking.ACTION_START, 0, 0);
        // Question 5 is not the one being asked, so the answer draws no reveal.
        quiz(g, machine, QuizNetworking.ACTION_ANSWER, 5, 0);
        assertEquals(0, sent(g, QuizNetworking.RevealPayload.TYPE));
        // 16.6 s is past the 16.5 s answer time; the tick lets the server notice the timeout.
        later(QuizNetworking.class, "QUIZZES", 16_600);
        ticks(1);
        var reveal = last(g, QuizNetworking.RevealPayload.TYPE);
        // No choice (-1), no points, and the streak drops to 0.
        assertEquals(List.of(-1, 0, 0), List.of(reveal.chosen(), reveal.points(), reveal.streak()));
        quiz(g, machine, QuizNetworking.ACTION_NEXT, 0, 0);
        away(g, machine);
        ticks(1);
        var over = last(g, QuizNetworking.EndPayload.TYPE);
        // Rank -1 means the score made no board.
        assertEquals(List.of(QuizNetworking.END_DONE, 0, 0, -1), List.of(over.status(), over.score(), over.tickets(), over.rank()));
    }
}
