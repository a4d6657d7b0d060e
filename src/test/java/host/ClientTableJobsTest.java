package host;

import static host.CasinoJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.PrizeWheel;
import com.example.arcade.StackerRules;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.RouletteBlockEntity;
import com.example.client.ArcadeShopScreen;
import com.example.client.BlackjackScreen;
import com.example.client.PinballScreen;
import com.example.client.PlinkoScreen;
import com.example.client.PrizeWheelScreen;
import com.example.client.RouletteScreen;
import com.example.client.StackerScreen;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.BlackjackNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.StackerNetworking;
import com.example.network.RouletteNetworking;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The casino tables and prize machines played through their screens on the client, as a player does. */
class ClientTableJobsTest {

    static final Minecraft mc = Minecraft.getInstance();
    private static int spots;

    /** The client's player on a stone floor of their own, facing its middle. */
    static ServerPlayer client(String name) {
        // Each call moves 200 blocks further west (x = -200, -400, ...), so the players and tables
        // of different tests never share ground.
        var floor = new BlockPos(-200 * ++spots, 63, 400);
        // The 49 cells make a 7 by 7 floor: i % 7 - 3 and i / 7 - 3 each run from -3 to 3 around
        // the centre.
        for (int i = 0; i < 49; i++) {
            level.setBlockAndUpdate(floor.offset(i % 7 - 3, 0, i / 7 - 3), Blocks.STONE.defaultBlockState());
        }
        // The player stands on the floor two blocks south of its centre.
        var p = ExampleHost.joinClient(server, name, floor.above().south(2));
        // A yaw of 180 faces north, toward the floor's centre.
        p.setYRot(180);
        return p;
    }

    /**
     * Runs n host ticks; the tests call it wherever server and client must both catch up.
     */
    static void both(int n) {
        ExampleHost.tick(server, n);
    }

    /** Renders a frame (HUD and the open screen). */
    static void frame() {
        mc.gameRenderer.render(DeltaTracker.ONE, true);
    }

    /** Clicks the nth visible widget whose label reads text. */
    static void press(String text, int nth) {
        for (var w : mc.screen.children()) {
            // nth-- only runs once a widget's label matches, so nth counts matching widgets only:
            // press(text, 1) hits the second such button.
            if (w instanceof AbstractWidget b && b.visible && b.getMessage().getString().equals(text) && nth-- == 0) {
                // A left click (button 0) at the widget's centre.
                mc.screen.mouseClicked(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0);
                return;
            }
        }
        // Reached only when fewer than nth + 1 visible widgets carry the label.
        throw new AssertionError("no button " + text + " on " + mc.screen);
    }

    static void press(String text) {
        press(text, 0);
    }

    static void key(int key) {
        mc.screen.keyPressed(key, 0, 0);
    }

    /** Clicks the centre of the rectangle {x, y, w, h} a private method of the screen gives. */
    static void clickAt(String method, int arg, int button) throws ReflectiveOperationException {
        // The screen must declare a method taking one int and returning {x, y, w, h}; button 0 is
        // a left click and 1 a right click.
        Method m = mc.screen.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        int[] r = (int[]) m.invoke(mc.screen, arg);
        mc.screen.mouseClicked(r[0] + r[2] / 2.0, r[1] + r[3] / 2.0, button);
    }

    /** Lets ms of the client's clock pass for the open screen: its ...Ms stamps move back. */
    static void age(long ms) throws ReflectiveOperationException {
        for (Field f : mc.screen.getClass().getDeclaredFields()) {
            if (f.getType() == long.class && f.getName().endsWith("Ms")) {
                f.setAccessible(true);
                // Only stamps above 0 are moved; a zero stays zero.
                if (f.getLong(mc.screen) > 0) {
                    // Moving a stamp back by ms makes the screen see ms more elapsed the next time
                    // it reads its clock, with no real wait.
                    f.setLong(mc.screen, f.getLong(mc.screen) - ms);
                }
            }
        }
    }

    /** What the client sent of a type, in order. */
    static <T> List<T> sentBy(Class<T> type) {
        // Every payload the client sent, of any type, kept in sending order.
        return mc.getConnection().sentPayloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void rouletteScreenStacksChipsBetsSpinsAndShowsThePayout() throws ReflectiveOperationException {
        var p = client("Croupier");
        var table = place(p, ModBlocks.ROULETTE_TABLE);
        var be = (RouletteBlockEntity) level.getBlockEntity(table);
        give(p, TOKEN, 20);
        ExampleHost.click(p, table, Direction.SOUTH);
        both(1);
        assertTrue(mc.screen instanceof RouletteScreen, String.valueOf(mc.screen));
        frame();
        // Chip 2 on 17, chip 5 on black, then BET.
        press("2");
        clickAt("cell", 17, 0);
        press("5");
        clickAt("cell", 46, 0);
        press("minigamesarcade.roulette.bet");
        both(1);
        // 20 tokens less the 2 and 5 chips leave 13.
        assertEquals(13, count(p, TOKEN));
        assertEquals(List.of(2, 5), List.of(be.chips(17), be.chips(46)));
        // The ball is seeded to land on 17; SPIN hurries the wheel.
        ((Random) field(be, "random")).setSeed(seedFor(r -> r.nextInt(37) == 17));
        press("minigamesarcade.roulette.spin");
        // 170 ticks give the hurried wheel time to stop and pay.
        both(170);
        frame();
        assertEquals(17, be.history().get(0));
        // The 2 on the number pays 36 times and the 5 on black twice: 72 + 10 = 82 tickets.
        assertEquals(2 * 36 + 5 * 2, count(p, TICKET));
        assertEquals(List.of(17, 82), List.of(field(mc.screen, "lastResult"), field(mc.screen, "lastPaid")));
    }

    @Test
    void blackjackScreenDealsHitsAndStandsToAWin() throws ReflectiveOperationException {
        var p = client("Dealer");
        var table = place(p, ModBlocks.BLACKJACK_TABLE);
        give(p, TOKEN, 40);
        ExampleHost.click(p, table, Direction.SOUTH);
        both(1);
        assertTrue(mc.screen instanceof BlackjackScreen, String.valueOf(mc.screen));
        // The second DEAL button bets 4; then H hits once and S stands.
        stack(wins(1).and(s -> total(s, 1, false) < 21));
        press("minigamesarcade.blackjack.deal", 1);
        both(1);
        frame();
        // 40 tokens less the bet of 4 leave 36.
        assertEquals(36, count(p, TOKEN));
        assertEquals(2, ((List<?>) field(mc.screen, "player")).size());
        key(GLFW.GLFW_KEY_H);
        both(1);
        assertEquals(3, ((List<?>) field(mc.screen, "player")).size());
        press("minigamesarcade.blackjack.stand");
        both(1);
        frame();
        // The win pays 8 tickets on the bet of 4.
        assertEquals(List.of(BlackjackNetworking.PHASE_OVER, 8), List.of(field(mc.screen, "phase"), field(mc.screen, "paid")));
        assertEquals(8, count(p, TICKET));
        // The deal buttons are back; ESC closes the screen and leaves the table.
        assertTrue(mc.screen.children().stream().anyMatch(w -> w instanceof AbstractWidget b && b.visible
                && b.getMessage().getString().equals("minigamesarcade.blackjack.deal")));
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.screen);
        // ESC adds a LEAVE after the three plays, in this order.
        assertEquals(List.of(BlackjackNetworking.ACTION_DEAL, BlackjackNetworking.ACTION_HIT, BlackjackNetworking.ACTION_STAND,
                BlackjackNetworking.ACTION_LEAVE), sentBy(BlackjackNetworking.ActionPayload.class).stream().map(a -> a.action()).toList());
    }

    @Test
    void pinballScreenReachesTheSpecialPlaysAndSubmitsTheScoreWithTheirFlags() throws ReflectiveOperationException {
        var p = client("Flipper");
        var table = place(p, ModBlocks.PINBALL_MACHINE);
        give(p, TOKEN, 5);
        ExampleHost.click(p, table.above(), Direction.SOUTH);
        both(1);
        assertTrue(mc.screen instanceof PinballScreen, String.valueOf(mc.screen));
        press("minigamesarcade.pinball.start");
        both(1);
        // Starting costs 1 of the 5 tokens.
        assertEquals(4, count(p, TOKEN));
        assertTrue((boolean) field(mc.screen, "playing"));
        // The ball set on the three rollovers, then four times on the centre bumper, three times over: the
        // rollovers lit twice are multiball, thrice an extra ball; the second jackpot is the super jackpot
        // and the tenth bumper hit on the ball a frenzy.
        float[][] spots = {{24, 108}, {100, 70}, {52, 64}, {54, 77}, {54, 77}, {54, 77}, {54, 77}};
        // 21 placements run the seven spots three times: each rollover is set three times and the
        // bumper twelve.
        for (int i = 0; i < 21; i++) {
            ball(spots[i % 7]);
        }
        // Each round: 50 ms pass on both clocks; a ball on the plunger is pulled for a second and let go.
        for (int i = 0; i < 6000 && last(p, PinballNetworking.ResultPayload.TYPE) == null; i++) {
            // Every 20th round (once a second) while the ball waits in the plunger lane.
            if ((boolean) field(mc.screen, "playing") && (boolean) field(mc.screen, "inLane") && i % 20 == 0) {
                key(GLFW.GLFW_KEY_SPACE);
                // The held second passes both on the screen and in the server's session, so both
                // sides see the same one-second pull.
                age(1000);
                later(PinballNetworking.class, "SESSIONS", 1000);
                // The release lets the ball go.
                mc.screen.keyReleased(GLFW.GLFW_KEY_SPACE, 0, 0);
            }
            age(50);
            later(PinballNetworking.class, "SESSIONS", 50);
            both(1);
            // A frame every 200 rounds (10 s of play) runs the drawing code during play.
            if (i % 200 == 0) {
                frame();
            }
        }
        var result = last(p, PinballNetworking.ResultPayload.TYPE);
        int score = (int) field(mc.screen, "score");
        assertTrue(result.accepted() && score > 0, result + " " + score);
        // The ticket count comes from the score alone; any jackpot is paid on top of it.
        assertEquals(ArcadeEconomy.pinballTickets(score), result.tickets());
        assertEquals(result.tickets() + result.jackpot(), count(p, TICKET));
        assertEquals(score, sentBy(PinballNetworking.SubmitPayload.class).get(0).score());
        assertEquals(List.of(score, result.tickets()), List.of(field(mc.screen, "best"), field(mc.screen, "lastTickets")));
        // 15 has the four low bits set, matching the four special plays reached above.
        assertEquals(15, sentBy(PinballNetworking.SubmitPayload.class).get(0).flags());
        for (String a : List.of("pinball_multiball", "pinball_super_jackpot", "pinball_frenzy", "pinball_extra_ball")) {
            assertTrue(p.getAdvancements().getOrStartProgress(server.getAdvancements().get(
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", a))).isDone(), a);
        }
        frame();
    }

    /** Sets the pinball down at rest on {x, y} and lets a few ms of play pass. */
    static void ball(float[] at) throws ReflectiveOperationException {
        // Zero velocity: the ball rests on the spot it is set to.
        float[] values = {at[0], at[1], 0, 0};
        String[] names = {"bx", "by", "vx", "vy"};
        for (int i = 0; i < 4; i++) {
            Field f = PinballScreen.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            f.setFloat(mc.screen, values[i]);
        }
        // 5 ms and one tick let the screen play the ball from that spot.
        age(5);
        both(1);
    }

    /** The status line the open arcade screen shows. */
    static String status() throws ReflectiveOperationException {
        // status is declared on ArcadeShopScreen, so the open screen must be one or extend it.
        Method m = ArcadeShopScreen.class.getDeclaredMethod("status");
        m.setAccessible(true);
        return (String) m.invoke(mc.screen);
    }

    @Test
    void plinkoScreenAimsDropsFiveBallsAndLandsThemInThePaidSlots() throws ReflectiveOperationException {
        var p = client("Pegs");
        var board = place(p, ModBlocks.PLINKO_MACHINE);
        give(p, TOKEN, 10);
        ExampleHost.click(p, board.above(), Direction.SOUTH);
        both(1);
        assertTrue(mc.screen instanceof PlinkoScreen, String.valueOf(mc.screen));
        // Aim two steps left of the middle (72 of 160), five balls, SPACE drops.
        key(GLFW.GLFW_KEY_LEFT);
        key(GLFW.GLFW_KEY_LEFT);
        press("x5");
        key(GLFW.GLFW_KEY_SPACE);
        both(1);
        var result = last(p, PlinkoNetworking.ResultPayload.TYPE);
        // x2 is the aim doubled: 72 becomes 144. 10 tokens less 5 balls leave 5.
        assertEquals(List.of(PlinkoNetworking.OK, 144, 5), List.of(result.status(), result.x2(), count(p, TOKEN)));
        assertEquals(result.tickets().stream().mapToInt(Integer::intValue).sum(), count(p, TICKET));
        // Each ball replays its seed's bounces and ends over the slot the server paid.
        List<?> balls = (List<?>) field(mc.screen, "balls");
        assertEquals(5, balls.size());
        int best = 0;
        for (int i = 0; i < 5; i++) {
            double[] path = (double[]) field(balls.get(i), "path");
            // There are 13 slots across the 160 width, so the slot is the final x / 160 × 13,
            // truncated: an x of 100 gives 8.125, slot 8.
            assertEquals((int) result.slots().get(i), (int) (path[path.length - 1] / 160.0 * 13));
            assertEquals(result.slots().get(i), field(balls.get(i), "slot"));
            Field start = balls.get(i).getClass().getDeclaredField("startMs");
            start.setAccessible(true);
            // Later balls start 250 ms apart, so each start moves back 1700 ms plus its own
            // stagger; that puts every ball at the end of its fall before the frame.
            start.setLong(balls.get(i), start.getLong(balls.get(i)) - 1700 - i * 250);
            best = Math.max(best, result.tickets().get(i));
        }
        frame();
        // The won message is only expected if some ball paid.
        assertTrue(best == 0 || status().startsWith("minigamesarcade.plinko.won"), status());
    }

    /** Stops the moving row with SPACE at a time its slice lies whole on the row below; both clocks move on to then. */
    static void stopRow(ServerPlayer p) throws ReflectiveOperationException {
        int row = (int) field(mc.screen, "row"), width = (int) field(mc.screen, "width");
        long seed = (long) field(mc.screen, "seed");
        int[] lefts = (int[]) field(mc.screen, "lefts"), widths = (int[]) field(mc.screen, "widths");
        long t = 0;
        // A time whose left edge holds for 30 ms, so the press lands on it.
        while (!(StackerRules.leftAt(seed, row, width, t) == StackerRules.leftAt(seed, row, width, t + 30)
                && (row == 0 || StackerRules.overlap(StackerRules.leftAt(seed, row, width, t), width, lefts[row - 1], widths[row - 1])[1] == width))) {
            t += 5;
        }
        var game = ((Map<?, ?>) field(StackerNetworking.class, "GAMES")).get(p.getUUID());
        // Moves the server's row start back so that its now minus start equals t; the server side
        // keeps time with System.currentTimeMillis.
        later(StackerNetworking.class, "GAMES", (long) field(game, "rowStartMs") - (System.currentTimeMillis() - t));
        // The same for the screen on Util.getMillis: the new start is start − (start − (now − t))
        // = now − t.
        age((long) field(mc.screen, "rowStartMs") - (Util.getMillis() - t));
        key(GLFW.GLFW_KEY_SPACE);
        both(1);
    }

    @Test
    void stackerScreenStopsTenRowsGoesForTheMajorAndWinsIt() throws ReflectiveOperationException {
        var p = client("Stacks");
        var machine = place(p, ModBlocks.STACKER_MACHINE);
        give(p, TOKEN, 2);
        ExampleHost.click(p, machine.above(), Direction.SOUTH);
        both(1);
        assertTrue(mc.screen instanceof StackerScreen, String.valueOf(mc.screen));
        press("minigamesarcade.stacker.start");
        // Starting takes 1 of the 2 tokens, and over two ticks the screen sends exactly one
        // ReadyPayload.
        both(2);
        assertEquals(1, count(p, TOKEN));
        assertEquals(1, sentBy(StackerNetworking.ReadyPayload.class).size());
        for (int row = 0; row < 10; row++) {
            stopRow(p);
        }
        frame();
        // After ten rows the run waits for the player to choose.
        assertTrue((boolean) field(mc.screen, "deciding"));
        press("minigamesarcade.stacker.go_major");
        both(1);
        for (int row = 10; row < 15; row++) {
            stopRow(p);
        }
        frame();
        var end = (StackerNetworking.EndPayload) field(mc.screen, "end");
        // Fifteen rows reaching the major pay 261 tickets.
        assertEquals(List.of(StackerNetworking.END_MAJOR, 15, 261), List.of(end.outcome(), end.rows(), end.tickets()));
        // The jackpot is paid on top of the 261.
        assertEquals(261 + end.jackpot(), count(p, TICKET));
        assertEquals(end.prize().getCount(), count(p, end.prize().getItem()));
        assertFalse((boolean) field(mc.screen, "playing"));
    }

    @Test
    void stackerPickedOnAGoldenCabinetsMenuIsPlayedAndPaidOnTheCabinet() throws ReflectiveOperationException {
        var p = client("Midas");
        var cabinet = place(p, ModBlocks.GOLDEN_CABINET);
        give(p, TOKEN, 1);
        ExampleHost.click(p, cabinet, Direction.SOUTH);
        both(1);
        press(ArcadeGame.BLOCK_STACKER.titleKey());
        assertTrue(mc.screen instanceof StackerScreen, String.valueOf(mc.screen));
        press("minigamesarcade.stacker.start");
        both(2);
        assertEquals(0, count(p, TOKEN));
        // The cabinet reports busy in its update tag while the run lasts; the flag is cleared once
        // the tickets are taken.
        assertTrue(level.getBlockEntity(cabinet).getUpdateTag(server.registryAccess()).getBoolean("busy"));
        // Ten rows, then the minor tickets: the golden cabinet pays them double.
        for (int row = 0; row < 10; row++) {
            stopRow(p);
        }
        press("minigamesarcade.stacker.take_tickets");
        both(1);
        // 92 is double the 46 a plain stacker machine pays for the same minor run.
        assertEquals(List.of(92, 92), List.of(((StackerNetworking.EndPayload) field(mc.screen, "end")).tickets(), count(p, TICKET)));
        assertFalse(level.getBlockEntity(cabinet).getUpdateTag(server.registryAccess()).getBoolean("busy"));
    }

    @Test
    void prizeWheelScreenSpinsTheChosenTierAndTheWheelPaysInTheWorld() throws ReflectiveOperationException {
        ticks(20); // in a world's first second a wheel counts as just landed
        var p = client("Wheeler");
        var center = place(p, ModBlocks.PRIZE_WHEEL).above();
        var be = (PrizeWheelBlockEntity) level.getBlockEntity(center);
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 3000));
        ExampleHost.click(p, center, Direction.SOUTH);
        both(1);
        assertTrue(mc.screen instanceof PrizeWheelScreen, String.valueOf(mc.screen));
        frame();
        // The x3 tier costs 150; the screen closes so the wheel can be watched.
        press("minigamesarcade.wheel.tier[x3]");
        assertNull(mc.screen);
        both(1);
        // 3000 less the x3 tier's 150 leave 2850 on the voucher balance.
        assertEquals(2850, ArcadeNetworking.ticketBalance(p));
        // 181 ticks let the wheel stop and pay in the world.
        both(181);
        var landed = PrizeWheel.segments().get(be.result());
        // Ticket segments pay their amount × 3 on the x3 tier and the jackpot pays 300; other
        // segments pay nothing.
        int won = landed.kind() == ArcadeEconomy.WheelKind.TICKETS ? landed.amount() * 3
                : landed.kind() == ArcadeEconomy.WheelKind.JACKPOT ? 300 : 0;
        assertEquals(2850 + won, ArcadeNetworking.ticketBalance(p));
        // Opened again, the screen offers a free spin of the tier only after a spin-again segment.
        both(20);
        ExampleHost.click(p, center, Direction.SOUTH);
        both(1);
        // freeTier is 1 after a spin-again segment and -1 when no free spin is offered.
        assertEquals(landed.kind() == ArcadeEconomy.WheelKind.SPIN_AGAIN ? 1 : -1, field(mc.screen, "freeTier"));
    }

    /** Whether the visible widgets with this label can be pressed, in order. */
    static List<Boolean> active(String text) {
        return mc.screen.children().stream().filter(w -> w instanceof AbstractWidget b && b.visible
                && b.getMessage().getString().equals(text)).map(w -> ((AbstractWidget) w).active).toList();
    }

    @Test
    void tableScreensRefuseChipsOverTheLimitEmptyBetsBrokeDealsAndOtherTablesUpdates() throws ReflectiveOperationException {
        var p = client("Limits");
        var table = place(p, ModBlocks.ROULETTE_TABLE);
        give(p, TOKEN, 30);
        ExampleHost.click(p, table, Direction.SOUTH);
        both(1);
        // A third 5-chip on one spot is over its 10: refused on the screen; a right click takes a chip off.
        press("5");
        // The first two chips make 10; the third would make 15.
        for (int i = 0; i < 3; i++) {
            clickAt("cell", 7, 0);
        }
        assertTrue(status().startsWith("minigamesarcade.roulette.limit"), status());
        clickAt("cell", 7, 1);
        // One right click takes one chip off, leaving 5 of the 10.
        assertEquals(5, ((int[]) field(mc.screen, "pending"))[7]);
        // Cleared, BET has nothing to send.
        press("minigamesarcade.roulette.clear");
        press("minigamesarcade.roulette.bet");
        // Nothing is pending, so no CommitPayload is sent.
        assertTrue(sentBy(RouletteNetworking.CommitPayload.class).isEmpty());
        // A result for another table does not reach this screen.
        ServerPlayNetworking.send(p, new RouletteNetworking.MinePayload(
                table.east(3), List.of(), 0, 9, 99));
        both(1);
        assertEquals(-1, field(mc.screen, "lastResult"));

        // Blackjack without tokens: the DEAL buttons are off; SPACE deals the last bet and the table refuses it.
        var b = client("Broke");
        table = place(b, ModBlocks.BLACKJACK_TABLE);
        ExampleHost.click(b, table, Direction.SOUTH);
        both(1);
        // With no tokens, all three deal buttons are inactive.
        assertEquals(List.of(false, false, false), active("minigamesarcade.blackjack.deal"));
        key(GLFW.GLFW_KEY_SPACE);
        both(1);
        // Refused for want of 2 tokens; the table stays in betting.
        assertEquals("minigamesarcade.coin.need[2]", status());
        assertEquals(BlackjackNetworking.PHASE_BETTING, field(mc.screen, "phase"));
    }

    @Test
    void machineScreensRefuseWhatThePocketCannotPayAndClosingMidRunSettles() throws ReflectiveOperationException {
        // Plinko: five balls with three tokens is refused before anything is sent.
        var p = client("Pocket");
        var board = place(p, ModBlocks.PLINKO_MACHINE);
        give(p, TOKEN, 3);
        ExampleHost.click(p, board.above(), Direction.SOUTH);
        both(1);
        press("x5");
        press("minigamesarcade.plinko.drop");
        // Refused on the client: the status asks for 5, and no DropPayload goes out.
        assertEquals("minigamesarcade.coin.need[5]", status());
        assertTrue(sentBy(PlinkoNetworking.DropPayload.class).isEmpty());

        // Wheel: with 100 tickets only the 50-ticket tier can be pressed.
        ticks(20);
        var w = client("Thrifty");
        var center = place(w, ModBlocks.PRIZE_WHEEL).above();
        give(w, TICKET, 100);
        ExampleHost.click(w, center, Direction.SOUTH);
        both(1);
        // With 100 tickets the x1 tier at 50 can be pressed and the x3 tier at 150 cannot.
        assertEquals(List.of(true), active("minigamesarcade.wheel.tier[x1]"));
        assertEquals(List.of(false), active("minigamesarcade.wheel.tier[x3]"));

        // Pinball: ENTER without a token is refused; closed seven seconds into a game, the score so far is submitted.
        var f = client("Quitter");
        var table = place(f, ModBlocks.PINBALL_MACHINE);
        ExampleHost.click(f, table.above(), Direction.SOUTH);
        both(1);
        key(GLFW.GLFW_KEY_ENTER);
        both(1);
        assertEquals("minigamesarcade.pinball.no_funds", status());
        give(f, TOKEN, 1);
        both(1);
        press("minigamesarcade.pinball.start");
        both(1);
        // A press and release with no hold between them.
        key(GLFW.GLFW_KEY_SPACE);
        mc.screen.keyReleased(GLFW.GLFW_KEY_SPACE, 0, 0);
        // Seven seconds pass on both clocks.
        age(7000);
        later(PinballNetworking.class, "SESSIONS", 7000);
        // ESC mid-game submits the score so far; the server accepts that single SubmitPayload.
        key(GLFW.GLFW_KEY_ESCAPE);
        both(1);
        assertTrue(last(f, PinballNetworking.ResultPayload.TYPE).accepted());
        assertEquals(1, sentBy(PinballNetworking.SubmitPayload.class).size());

        // Stacker: closed at the decision, the run banks the minor tickets.
        var s = client("Banker");
        var machine = place(s, ModBlocks.STACKER_MACHINE);
        give(s, TOKEN, 1);
        ExampleHost.click(s, machine.above(), Direction.SOUTH);
        both(1);
        press("minigamesarcade.stacker.start");
        both(2);
        for (int row = 0; row < 10; row++) {
            stopRow(s);
        }
        // ESC at the decision sends a ForfeitPayload and banks the minor tickets.
        key(GLFW.GLFW_KEY_ESCAPE);
        both(1);
        assertEquals(1, sentBy(StackerNetworking.ForfeitPayload.class).size());
        assertEquals(StackerNetworking.END_MINOR_TICKETS, last(s, StackerNetworking.EndPayload.TYPE).outcome());
        // A plain stacker machine pays 46 for ten rows.
        assertEquals(46, count(s, TICKET));
    }
}
