/*
 * Drives the arcade machines' client screens the way a player would, on one shared server and
 * client. Each test gets a new player on a private stone floor, places a machine block, clicks it
 * open, then presses widgets or keys and ticks so each request reaches the server and the reply
 * comes back. Results are read from the player's inventory, from payloads the server sent or the
 * client sent, and from private screen fields read by reflection. Timers on the screen and in
 * server-side maps are rewound with earlier and CasinoJobsTest.later, so countdowns and request
 * limits pass within a few ticks.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.QuizQuestions;
import com.example.client.ArcadeMenuScreen;
import com.example.client.ArcadeShopScreen;
import com.example.client.ChangeMachineScreen;
import com.example.client.ClawScreen;
import com.example.client.CrashScreen;
import com.example.client.MuncherScreen;
import com.example.client.PrizeCounterScreen;
import com.example.client.QuizScreen;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.ClawNetworking;
import com.example.network.CrashNetworking;
import com.example.network.QuizNetworking;
import com.example.network.ShopNetworking;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The shop and prize machines and a cabinet game played on their screens, as the client's player does. */
class ClientShopJobsTest {

    /**
     * Started once for the class; every test shares this server, level and client, so each player
     * gets a floor of its own.
     */
    static final MinecraftServer server = ExampleHost.start();
    static final ServerLevel level = server.overworld();
    static final Minecraft mc = Minecraft.getInstance();
    static final Item TOKEN = ModItems.ARCADE_TOKEN, TICKET = ModItems.PRIZE_TICKET;
    /**
     * Counts the floors handed out so far; player increments it before use, so floors sit at x =
     * -200, -400 and so on, well apart from the 7-wide squares.
     */
    private static int spots;

    /** The client's player on a stone floor of their own, facing north. */
    static ServerPlayer player(String name) {
        var floor = new BlockPos(-200 * ++spots, 63, 0);
        // The 49 steps cover a 7x7 square centred on floor: i % 7 - 3 and i / 7 - 3 each run from
        // -3 to 3, so i = 0 sets (-3, 0, -3) and i = 48 sets (3, 0, 3).
        for (int i = 0; i < 49; i++) {
            level.setBlockAndUpdate(floor.offset(i % 7 - 3, 0, i / 7 - 3), Blocks.STONE.defaultBlockState());
        }
        // The player stands one block above the floor, two blocks south of its centre, which
        // leaves the centre free for the machine that open places two blocks north.
        var p = ExampleHost.joinClient(server, name, floor.above().south(2));
        // A yaw of 180 faces north in Minecraft, toward the spot where open puts the machine.
        p.setYRot(180);
        return p;
    }

    /** The player places the block in front of them and clicks it; the screen opens. */
    static BlockPos open(ServerPlayer p, ItemLike block) {
        // The support block sits two blocks north of the block under the player's feet.
        var floor = p.blockPosition().below().north(2);
        // Stone is set here because the player may have been teleported past the 7x7 square, as in
        // screensHoldBackWhatThePlayerCannotPay, where there would be nothing to place on.
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The held stack is saved and put back after placing, so the operator test keeps its
        // diamonds in hand.
        var held = p.getMainHandItem();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(p, floor, Direction.UP);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The screen before the click is kept, so the assertion proves that a new screen opened
        // and not just that an earlier one is still showing.
        var before = mc.screen;
        // Clicks the machine's south face, the side facing the player; one tick lets the opening
        // reach the client.
        ExampleHost.click(p, floor.above(), Direction.SOUTH);
        tick(1);
        assertTrue(mc.screen != null && mc.screen != before, "no new screen");
        return floor.above();
    }

    static void tick(int n) {
        ExampleHost.tick(server, n);
    }

    static int count(ServerPlayer p, Item item) {
        return p.getInventory().countItem(item);
    }

    static void give(ServerPlayer p, Item item, int n) {
        p.getInventory().add(new ItemStack(item, n));
    }

    /** Draws a frame of the HUD and the open screen. */
    static void render() {
        // Runs the screen's drawing code in whatever state the test has reached; no assertion
        // reads the frame.
        mc.gameRenderer.render(DeltaTracker.ONE, true);
    }

    /** The open screen's visible widgets whose label starts with the key (or text). */
    static List<AbstractWidget> widgets(String label) {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener l : mc.screen.children()) {
            // Matches by prefix and keeps only visible widgets in the screen's child order, so
            // "minigamesarcade.crash.bet" returns every bet button and callers pick one by index.
            if (l instanceof AbstractWidget w && w.visible && w.getMessage().getString().startsWith(label)) {
                out.add(w);
            }
        }
        return out;
    }

    static AbstractWidget widget(String label) {
        var found = widgets(label);
        assertTrue(!found.isEmpty(), "no " + label + " on " + mc.screen);
        return found.get(0);
    }

    /** Clicks the widget with the label in the middle; the server and the client then tick. */
    static void press(String label) {
        press(widget(label));
    }

    static void press(AbstractWidget w) {
        // A disabled widget fails the test instead of swallowing the click.
        assertTrue(w.active, w.getMessage().getString() + " is off");
        // Aims at the widget's centre: a widget at x 100 with width 20 is clicked at 110.0.
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        mc.screen.mouseClicked(x, y, 0);
        mc.screen.mouseReleased(x, y, 0);
        // One tick lets the click's request reach the server and its answer reach the screen.
        tick(1);
    }

    /** Presses and releases a key on the screen. */
    static void key(int key) {
        mc.screen.keyPressed(key, 0, 0);
        // A key such as ESC may close the screen and leave mc.screen null, so the release is sent
        // only if a screen is still open.
        if (mc.screen != null) {
            mc.screen.keyReleased(key, 0, 0);
        }
    }

    /** The status line the machine screen shows. */
    static String status() throws ReflectiveOperationException {
        // status is declared on ArcadeShopScreen, so invoking it needs the open screen to be an
        // instance of that class.
        Method m = ArcadeShopScreen.class.getDeclaredMethod("status");
        m.setAccessible(true);
        return (String) m.invoke(mc.screen);
    }

    /** A field of the open screen (or of an object), read through reflection. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only one class's own fields, so the loop climbs through the
        // superclasses; the first match wins, and NoSuchFieldException comes only after Object has
        // been searched.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Lets ms of the client clock pass for the screen's stamp (a long field). */
    static void earlier(Object owner, String name, long ms) throws ReflectiveOperationException {
        // Unlike field, this looks only at the owner's own class, and the field must be a long.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Pulling the stamp back makes that much time look already spent: a stamp of 5000 with ms
        // 200 becomes 4800.
        f.setLong(owner, f.getLong(owner) - ms);
    }

    @Test
    void changeMachineScreenChangesEmeraldsIntoTokens() throws ReflectiveOperationException {
        var p = player("Changer");
        give(p, Items.EMERALD, 5);
        open(p, ModBlocks.CHANGE_MACHINE);
        assertTrue(mc.screen instanceof ChangeMachineScreen, String.valueOf(mc.screen));
        render();
        // Changing 4 of the 5 emeralds leaves 1 emerald and gives 16 tokens, 4 per emerald.
        press("minigamesarcade.change.n[4]");
        assertEquals(List.of(1, 16), List.of(count(p, Items.EMERALD), count(p, TOKEN)));
        assertEquals("minigamesarcade.change.got[16]", status());
        // "All" takes the last emerald; with none left the buttons go dark.
        earlier(mc.screen, "lastRequestMs", 200);
        CasinoJobsTest.later(ShopNetworking.class, "LAST_ACTION", 200);
        press("minigamesarcade.change.all");
        // The last emerald adds 4 more tokens, 16 + 4 = 20.
        assertEquals(List.of(0, 20), List.of(count(p, Items.EMERALD), count(p, TOKEN)));
        assertTrue(!widget("minigamesarcade.change.all").active);
        render();
    }

    @Test
    void muncherScreenPrintsLooseTicketsAndVouchersIntoOneVoucher() throws ReflectiveOperationException {
        var p = player("Muncher");
        give(p, TICKET, 70);
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 30));
        open(p, ModBlocks.TICKET_MUNCHER);
        assertTrue(mc.screen instanceof MuncherScreen, String.valueOf(mc.screen));
        // 70 loose tickets plus a 30 voucher add up to 100, yet the 100 button stays dark.
        assertTrue(!widget("minigamesarcade.muncher.n[100]").active);
        render();
        press("minigamesarcade.muncher.all");
        assertEquals("minigamesarcade.muncher.printed[100]", status());
        assertEquals(0, count(p, TICKET));
        // The first voucher stack found in the main inventory; the count of 1 below shows that the
        // 30 voucher was used up in the print.
        var voucher = p.getInventory().items.stream().filter(s -> s.is(ModItems.TICKET_VOUCHER)).findFirst().orElseThrow();
        assertEquals(List.of(1, 100), List.of(count(p, ModItems.TICKET_VOUCHER), TicketVoucherItem.amount(voucher)));
    }

    /** Pages the prize counter on (its last ">") until the prize's button shows. */
    static void pageTo(String prize) {
        // Gives up after 20 pages without failing; the later widget lookup then reports the
        // missing prize.
        for (int page = 0; widgets(prize).isEmpty() && page < 20; page++) {
            // The prefix ">" may match more than one widget, so the last one is taken as the
            // next-page stepper.
            var steppers = widgets(">");
            press(steppers.get(steppers.size() - 1));
        }
    }

    @Test
    void prizeCounterScreenPagesToAPrizeAndBuysItWithTicketsAndAVoucher() throws ReflectiveOperationException {
        var p = player("Buyer");
        give(p, TICKET, 25);
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 50));
        open(p, ModBlocks.PRIZE_COUNTER);
        assertTrue(mc.screen instanceof PrizeCounterScreen, String.valueOf(mc.screen));
        String tablet = "minigamesarcade.prize_counter.item.spectator_tablet";
        pageTo(tablet);
        render();
        press(tablet);
        assertEquals("minigamesarcade.prize_counter.got[" + tablet + "]", status());
        // Neither currency was enough alone: all 25 loose tickets are gone, and one voucher stack
        // is still held.
        assertEquals(List.of(1, 0, 1), List.of(count(p, ModItems.SPECTATOR_TABLET), count(p, TICKET),
                count(p, ModItems.TICKET_VOUCHER)));
        render();
    }

    @Test
    void clawScreenStartsSteersToThePrizeAndDrops() throws ReflectiveOperationException {
        var p = player("Claw");
        give(p, TOKEN, 40);
        var claw = open(p, ModBlocks.CLAW_MACHINE);
        var screen = (ClawScreen) mc.screen;
        press("minigamesarcade.claw.start");
        // Starting the claw costs 2 tokens, 40 - 2 = 38.
        assertEquals(38, count(p, TOKEN));
        assertTrue(widget("minigamesarcade.claw.drop").visible);
        // Click the best-gripping prize in the case; the gantry travels there over the ticks.
        @SuppressWarnings("unchecked")
        var layout = (List<Integer>) field(screen, "layout");
        int best = 0;
        // layout is read as triples of prize index, x and y; best holds the offset of the triple
        // with the highest grip, and on a tie the earlier one stays. With grips 2, 5, 5 at offsets
        // 0, 3 and 6, best ends at 3.
        for (int i = 0; i < layout.size(); i += 3) {
            best = ArcadeEconomy.clawPrizes().get(layout.get(i)).grip()
                    > ArcadeEconomy.clawPrizes().get(layout.get(best)).grip() ? i : best;
        }
        // The case's inner corner sits 4 pixels in from x0 and y0, and layout coordinates are
        // divided by 5, so a coordinate of 120 lands 24 pixels in.
        int x0 = (int) field(screen, "x0") + 4, y0 = (int) field(screen, "y0") + 4;
        mc.screen.mouseClicked(x0 + layout.get(best + 1) / 5.0, y0 + layout.get(best + 2) / 5.0, 0);
        // target turns null once the gantry has arrived; rewinding lastMoveMs 100 ms before each
        // tick lets every tick move it, and 60 ticks caps the wait.
        for (int t = 0; t < 60 && field(screen, "target") != null; t++) {
            earlier(screen, "lastMoveMs", 100);
            tick(1);
        }
        render();
        // Rewinds the server's claw sessions 3 s before SPACE drops the claw.
        CasinoJobsTest.later(ClawNetworking.class, "SESSIONS", 3000);
        key(GLFW.GLFW_KEY_SPACE);
        tick(1);
        var result = p.connection.sentPayloads(ClawNetworking.ClawResultPayload.TYPE).get(0);
        assertTrue(result.accepted());
        // The client must show the same layout the server judged.
        assertEquals(result.layout(), field(screen, "layout"));
        // The expected status follows the result: won if a prize came back, otherwise slipped or
        // missed by the slipped flag.
        assertEquals(result.prize().isEmpty() ? result.slipped() ? "minigamesarcade.claw.slipped" : "minigamesarcade.claw.missed"
                : "minigamesarcade.claw.won", status());
        // The show plays out; a won prize comes out of the chute.
        var prize = ArcadeEconomy.clawPrizes().get(layout.get(best)).icon();
        int before = PrizeMachineJobsTest.held(p, prize, claw);
        // Rewinding the server's shows and running 40 ticks lets the show end; the held count
        // rises by the prize stack's count only when the result carried a prize.
        CasinoJobsTest.later(ClawNetworking.class, "SHOWS", 3300);
        tick(40);
        assertEquals(result.prize().isEmpty() ? before : before + prize.getCount(), PrizeMachineJobsTest.held(p, prize, claw));
    }

    @Test
    void crashScreenBetsThreeAndCashesOutBeforeTheCrash() throws ReflectiveOperationException {
        var p = player("Rocket");
        give(p, TOKEN, 30);
        open(p, ModBlocks.CRASH_ROCKET);
        var screen = (CrashScreen) mc.screen;
        render();
        // The second bet button bets 3; a point of 1.00x crashes at once: bet again.
        int point = 100;
        for (int round = 0; point == 100; round++) {
            CasinoJobsTest.later(CrashNetworking.class, "ROUNDS", 300);
            press(widgets("minigamesarcade.crash.bet").get(1));
            // Each round's bet of 3 comes off the 30 tokens: 27 after round 0, 24 after round 1.
            assertEquals(27 - 3 * round, count(p, TOKEN));
            assertTrue(!widget("minigamesarcade.crash.cash").active);
            point = CasinoJobsTest.point(p);
            if (point == 100) {
                // On an instant crash both clocks are rewound 2 s and two ticks pass, so that
                // round ends and the next bet is taken.
                CasinoJobsTest.later(CrashNetworking.class, "ROUNDS", 2000);
                earlier(screen, "launchAtMs", 2000);
                tick(2);
            }
        }
        // half is 2000 ms plus half of crashFlightMs(point): for a 4000 ms flight that is 4000 ms,
        // so the rocket is mid-flight and below its crash point when cash is pressed.
        long half = 2000 + ArcadeEconomy.crashFlightMs(point) / 2;
        CasinoJobsTest.later(CrashNetworking.class, "ROUNDS", half);
        earlier(screen, "launchAtMs", half);
        tick(1);
        render();
        press("minigamesarcade.crash.cash");
        var state = p.connection.sentPayloads(CrashNetworking.StatePayload.TYPE);
        // The last state payload sent carries the final phase and the payout.
        int paid = state.get(state.size() - 1).paid();
        assertEquals(CrashNetworking.PHASE_CASHED, state.get(state.size() - 1).phase());
        assertTrue(paid > 0);
        // The player started with no tickets, so every ticket held is the payout.
        assertEquals(paid, count(p, TICKET));
        assertEquals("minigamesarcade.crash.won[" + paid + "]", status());
        assertTrue(widget("minigamesarcade.crash.bet").visible);
        render();
    }

    @Test
    void quizScreenAnswersTenQuestionsByKeyAndPaysTheTopTier() throws ReflectiveOperationException {
        Map<String, String> right = new HashMap<>();
        // Each question's text is mapped to its first listed answer, which the test treats as
        // right; the screen's own order then gives the index to press.
        QuizQuestions.all().forEach(q -> right.put(q.text(), q.answers().get(0)));
        var p = player("Quiz");
        give(p, TOKEN, 1);
        open(p, ModBlocks.QUIZ_MACHINE);
        var screen = (QuizScreen) mc.screen;
        render();
        // The pot is read before the run starts, because the expected payout at the end adds it.
        int pot = CasinoJobsTest.pot();
        press("minigamesarcade.quiz.start");
        tick(1);
        assertEquals(0, count(p, TOKEN));
        for (int n = 0; n < 10; n++) {
            assertEquals(n, field(screen, "number"));
            @SuppressWarnings("unchecked")
            int choice = ((List<String>) field(screen, "answers")).indexOf(right.get((String) field(screen, "question")));
            render();
            // Even questions are answered with the digit keys and odd ones with the letter keys,
            // so both key sets are used: choice 2 on question 3 presses C.
            key(n % 2 == 0 ? GLFW.GLFW_KEY_1 + choice : GLFW.GLFW_KEY_A + choice);
            tick(1);
            assertEquals(List.of(choice, n + 1), List.of(field(screen, "correct"), field(screen, "streak")));
            // Rewinding revealMs 1700 ms and ticking twice moves the screen past the reveal to the
            // next question.
            earlier(screen, "revealMs", 1700);
            tick(2);
        }
        // The top tier pays 25 tickets and the jackpot pot, shown on the screen's end view.
        int paid = 25 + pot + 2;
        assertEquals(List.of("OVER", 10, paid, paid), List.of(field(screen, "mode").toString(), field(screen, "finalRight"),
                field(screen, "finalTickets"), count(p, TICKET)));
        assertEquals("minigamesarcade.quiz.again", widget("minigamesarcade.quiz.again").getMessage().getString());
        render();
    }

    @Test
    void cabinetScreenPlaysReactionRushWithTheSpaceKeyAndIsPaid() throws ReflectiveOperationException, InterruptedException {
        var p = player("Cabby");
        give(p, TOKEN, 2);
        open(p, ModBlocks.ARCADE_CABINET);
        var screen = (ArcadeMenuScreen) mc.screen;
        render();
        press(ArcadeGame.REACTION_RUSH.titleKey());
        assertEquals(1, count(p, TOKEN));
        var game = field(screen, "game");
        assertNotNull(game);
        // The player reads the controls for two seconds, then hits SPACE each time the light goes green.
        Thread.sleep(1900);
        for (int t = 0; t < 1000 && !(boolean) field(game, "over"); t++) {
            // A greenAt of 0 or more is taken as the light being green, and SPACE is pressed only
            // then.
            if ((long) field(game, "greenAt") >= 0) {
                key(GLFW.GLFW_KEY_SPACE);
            }
            tick(1);
            if (t % 100 == 0) {
                render();
            }
        }
        // One more tick lets the scores payload reach the screen after the game is over.
        tick(1);
        var scores = (ArcadeNetworking.ScoresPayload) field(screen, "result");
        assertNotNull(scores);
        assertTrue(scores.accepted());
        assertEquals(field(game, "score"), scores.scores().get(0).score());
        // Tickets paid are the TIER4_TICKETS amount plus any jackpot the payload reports won.
        assertEquals(ArcadeEconomy.TIER4_TICKETS + scores.jackpotWon(), count(p, TICKET));
        assertTrue(widget("minigamesarcade.arcade.again").visible);
        render();
    }

    /** How many of the payload's class the client sent. */
    static long sentByClient(Class<?> type) {
        // isInstance also counts subclasses of the given type.
        return mc.getConnection().sentPayloads.stream().filter(type::isInstance).count();
    }

    @Test
    void closingOrEscapingMidPlaySettlesTheRunOnTheServer() throws ReflectiveOperationException {
        // Crash: leaving during the countdown gives the bet back.
        var r = player("Leaver");
        give(r, TOKEN, 5);
        open(r, ModBlocks.CRASH_ROCKET);
        // The third bet button takes all 5 tokens, as the count of 0 shows; after ESC the full 5
        // come back.
        press(widgets("minigamesarcade.crash.bet").get(2));
        assertEquals(0, count(r, TOKEN));
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(1);
        assertEquals(null, mc.screen);
        assertEquals(5, count(r, TOKEN));

        // Quiz: closing mid-game quits the run; it ends with what it earned.
        var q = player("Quitter");
        give(q, TOKEN, 1);
        open(q, ModBlocks.QUIZ_MACHINE);
        press("minigamesarcade.quiz.start");
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(1);
        // The server's QUIZZES map must no longer hold the player, and the run's end payload says
        // it finished.
        assertTrue(!((Map<?, ?>) CasinoJobsTest.field(QuizNetworking.class, "QUIZZES")).containsKey(q.getUUID()));
        assertEquals(QuizNetworking.END_DONE, q.connection.sentPayloads(QuizNetworking.EndPayload.TYPE).get(0).status());

        // Claw: closing while steering drops where the claw is; the paid run is judged.
        var c = player("Dropper");
        give(c, TOKEN, 2);
        open(c, ModBlocks.CLAW_MACHINE);
        press("minigamesarcade.claw.start");
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(1);
        assertTrue(c.connection.sentPayloads(ClawNetworking.ClawResultPayload.TYPE).get(0).accepted());

        // Cabinet: ESC during play forfeits the run and goes back to the menu; the cabinet is free again.
        var a = player("Forfeiter");
        give(a, TOKEN, 1);
        var cab = open(a, ModBlocks.ARCADE_CABINET);
        press(ArcadeGame.SNAKE.titleKey());
        // The cabinet's update tag reports busy while the Snake run is live.
        assertTrue(level.getBlockEntity(cab).getUpdateTag(server.registryAccess()).getBoolean("busy"));
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(1);
        assertEquals(1, sentByClient(ArcadeNetworking.ForfeitRunPayload.class));
        assertTrue(!level.getBlockEntity(cab).getUpdateTag(server.registryAccess()).getBoolean("busy"));
        // After the forfeit the Snake button is back but dark, since its one token was spent.
        assertTrue(widget(ArcadeGame.SNAKE.titleKey()).visible && !widget(ArcadeGame.SNAKE.titleKey()).active);
        render();
    }

    @Test
    void screensHoldBackWhatThePlayerCannotPay() throws ReflectiveOperationException {
        var p = player("Broke");
        open(p, ModBlocks.CHANGE_MACHINE);
        // With no emeralds every change button is dark.
        assertTrue(widgets("minigamesarcade.change").stream().noneMatch(w -> w.active));

        give(p, TICKET, 5);
        // Each later machine goes 3 blocks east, beside the earlier one; open lays stone under it.
        p.teleportTo(p.getX() + 3, p.getY(), p.getZ());
        open(p, ModBlocks.TICKET_MUNCHER);
        // With 5 tickets only the third of the first three muncher buttons is on.
        assertEquals(List.of(false, false, true), widgets("minigamesarcade.muncher").subList(0, 3).stream().map(w -> w.active).toList());

        // A prize dearer than the tickets carried is refused on the screen; nothing goes to the server.
        p.teleportTo(p.getX() + 3, p.getY(), p.getZ());
        open(p, ModBlocks.PRIZE_COUNTER);
        var plush = widgets("minigamesarcade.prize_counter.item.").get(0);
        // press asserts that the button is active, so the refusal comes from the screen and not
        // from a disabled button.
        press(plush);
        assertTrue(status().startsWith("minigamesarcade.prize_counter.need["), status());
        assertEquals(0, sentByClient(ShopNetworking.BuyPrizePayload.class));

        // Two tokens: only the bet of 1 is offered; with none left SPACE bets nothing.
        give(p, TOKEN, 2);
        p.teleportTo(p.getX() + 3, p.getY(), p.getZ());
        open(p, ModBlocks.CRASH_ROCKET);
        // With 2 tokens only the first bet is on, since the others bet 3 and 5 as the earlier
        // tests show.
        assertEquals(List.of(true, false, false), widgets("minigamesarcade.crash.bet").stream().map(w -> w.active).toList());
        // The tokens are taken away and one tick passes, so the screen shows an empty purse before
        // SPACE.
        p.getInventory().clearContent();
        tick(1);
        key(GLFW.GLFW_KEY_SPACE);
        assertEquals(0, sentByClient(CrashNetworking.ActionPayload.class));

        // Quiz and cabinet: START and the games stay dark, SPACE does nothing.
        p.teleportTo(p.getX() + 3, p.getY(), p.getZ());
        open(p, ModBlocks.QUIZ_MACHINE);
        assertTrue(!widget("minigamesarcade.quiz.start").active);
        key(GLFW.GLFW_KEY_SPACE);
        assertEquals(0, sentByClient(QuizNetworking.ActionPayload.class));
        p.teleportTo(p.getX() + 3, p.getY(), p.getZ());
        open(p, ModBlocks.ARCADE_CABINET);
        assertTrue(widgets("minigamesarcade.game.").stream().noneMatch(w -> w.active));

        // Claw: START is dark with one token; SPACE still asks, and the machine's refusal shows.
        give(p, TOKEN, 1);
        p.teleportTo(p.getX() + 3, p.getY(), p.getZ());
        open(p, ModBlocks.CLAW_MACHINE);
        // Starting needs 2 tokens, so one token leaves START dark, and the token is still held
        // after the refusal.
        assertTrue(!widget("minigamesarcade.claw.start").active);
        key(GLFW.GLFW_KEY_SPACE);
        tick(1);
        assertEquals("minigamesarcade.claw.no_funds", status());
        assertEquals(1, count(p, TOKEN));
        render();
    }

    @Test
    void timersActForThePlayerWhoWaitsAndDoubleClicksCountOnce() throws ReflectiveOperationException {
        // Quiz: a question left unanswered past its time is revealed as a timeout.
        var q = player("Ponder");
        give(q, TOKEN, 1);
        open(q, ModBlocks.QUIZ_MACHINE);
        press("minigamesarcade.quiz.start");
        // 16.6 s are rewound both on the server and on the screen, so both see the question run
        // out; chosen then reads -1.
        CasinoJobsTest.later(QuizNetworking.class, "QUIZZES", 16_600);
        earlier(mc.screen, "askedMs", 16_600);
        tick(2);
        assertEquals(List.of(-1, "minigamesarcade.quiz.timeout"), List.of(field(mc.screen, "chosen"), status()));

        // Claw: a run left alone drops by itself after 15 s.
        var c = player("Idler");
        give(c, TOKEN, 2);
        open(c, ModBlocks.CLAW_MACHINE);
        press("minigamesarcade.claw.start");
        // Both clocks lose 15 s, so one drop is sent with no key pressed and the server still
        // accepts the run.
        earlier(mc.screen, "startMs", 15_000);
        CasinoJobsTest.later(ClawNetworking.class, "SESSIONS", 15_000);
        tick(2);
        assertEquals(1, sentByClient(ClawNetworking.ClawDropPayload.class));
        assertTrue(c.connection.sentPayloads(ClawNetworking.ClawResultPayload.TYPE).get(0).accepted());

        // Crash: key A sets the auto cash-out to x1.50; the server cashes out there unless the rocket crashes first.
        var r = player("Autopilot");
        give(r, TOKEN, 1);
        open(r, ModBlocks.CRASH_ROCKET);
        key(GLFW.GLFW_KEY_A);
        assertEquals("minigamesarcade.crash.auto[x1.50]", widget("minigamesarcade.crash.auto").getMessage().getString());
        press(widgets("minigamesarcade.crash.bet").get(0));
        int point = CasinoJobsTest.point(r);
        // Server rounds are rewound to the point where the rocket reaches x1.50 after the 2000 ms
        // before flight.
        CasinoJobsTest.later(CrashNetworking.class, "ROUNDS", 2000 + ArcadeEconomy.crashFlightMs(150));
        tick(2);
        int paid = point > 150 ? ArcadeEconomy.crashTickets(1, 150) : 0;
        // Above x1.50 the auto cash-out pays crashTickets(1, 150) and the screen's phase reads 4;
        // otherwise the rocket crashed first, phase reads 3, and nothing is paid.
        assertEquals(List.of(point > 150 ? 4 : 3, paid), List.of(field(mc.screen, "phase"), count(r, TICKET)));

        // Change machine: a double click sends one exchange.
        var e = player("Clicker");
        give(e, Items.EMERALD, 2);
        open(e, ModBlocks.CHANGE_MACHINE);
        var one = widget("minigamesarcade.change.n[1]");
        press(one);
        // The second press comes with no clock rewound, so only one exchange is sent: 1 emerald
        // for 4 tokens.
        press(one);
        assertEquals(List.of(1L, 4), List.of(sentByClient(ShopNetworking.ChangePayload.class), count(e, TOKEN)));
    }

    /** Clicks into the box, clears it and types the text. */
    static void type(EditBox box, String text) {
        // The click focuses the box; the cursor is moved to the end so each backspace removes one
        // character until the box is empty.
        mc.screen.mouseClicked(box.getX() + 2, box.getY() + 2, 0);
        box.setCursorPosition(box.getValue().length());
        while (!box.getValue().isEmpty()) {
            mc.screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
        text.chars().forEach(ch -> mc.screen.charTyped((char) ch, 0));
    }

    @Test
    void operatorAddsTheHeldStackToTheShelfOnTheCounterScreenAndRemovesIt() throws ReflectiveOperationException {
        var op = player("Operator");
        // Permission level 2 is given so the operator's edit controls are available on the
        // counter.
        op.permissionLevel = 2;
        op.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
        open(op, ModBlocks.PRIZE_COUNTER);
        press("minigamesarcade.prize_admin.edit");
        List<EditBox> boxes = mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        // The boxes are filled in screen order with 10, Gems! and 1; the shop's tag later reads
        // "10 (1)".
        type(boxes.get(0), "10");
        type(boxes.get(1), "Gems!");
        type(boxes.get(2), "1");
        render();
        press("minigamesarcade.prize_admin.add");
        tick(1);
        assertEquals("minigamesarcade.prize_admin.added", status());
        // The sync rebuilds the editor with the new entry; the shop shows it for 10 tickets.
        assertEquals(1, widgets("minigamesarcade.prize_admin.remove").size());
        press("minigamesarcade.prize_admin.shop");
        // The shop button is found by the diamond's own hover name, not by the text typed into the
        // second box.
        String gems = new ItemStack(Items.DIAMOND).getHoverName().getString();
        pageTo(gems);
        assertEquals("10 (1)", ((Supplier<?>) field(widget(gems), "tag")).get());
        render();
        press("minigamesarcade.prize_admin.edit");
        press("minigamesarcade.prize_admin.remove");
        tick(1);
        assertEquals(List.of("minigamesarcade.prize_admin.removed", 0), List.of(status(), widgets("minigamesarcade.prize_admin.remove").size()));
    }
}
