package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.DanceManager;
import com.example.arcade.GardenManager;
import com.example.arcade.GardenProgressSavedData;
import com.example.arcade.GardenSim;
import com.example.arcade.RaceManager;
import com.example.arcade.RaceSim;
import com.example.client.DanceScreen;
import com.example.client.DuelLobbyScreen;
import com.example.client.DuelScreen;
import com.example.client.GardenDefenseScreen;
import com.example.client.PhotoBoothScreen;
import com.example.client.PhotoSession;
import com.example.client.PigRushScreen;
import com.example.client.spectate.StreamClient;
import com.example.duel.DuelManager;
import com.example.network.DanceNetworking;
import com.example.network.DuelNetworking;
import com.example.network.GardenNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.RaceNetworking;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Dance, Pig Rush, garden defense, photo booth and duels played through their screens on the client. */
class ClientReplayJobsTest {

    /**
     * One server is started and shared by every test in the class. Each test builds its floor at
     * its own x (0, 20, … 180) so the tests do not meet.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();
    private static final Minecraft MC = Minecraft.getInstance();

    /** A stone floor at x and this JVM's client joined as the player standing on it, north of the spot in front. */
    private static ServerPlayer player(String name, int x) {
        // A 7 by 9 stone floor. The player stands one block north of its centre, so place() puts
        // blocks on the centre cell.
        BlockPos floor = new BlockPos(x, 63, 0);
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -4; dz <= 4; dz++)
                SERVER.overworld().setBlockAndUpdate(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        return ExampleHost.joinClient(SERVER, name, floor.above().north());
    }

    /** The player places the block on the floor in front of them; returns where it went. */
    private static BlockPos place(ServerPlayer p, ItemLike block) {
        // The floor cell south of and below the player, which is the centre of the floor laid in
        // player().
        BlockPos floor = p.blockPosition().below().south();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(p, floor, Direction.UP);
        return floor.above();
    }

    private static void hold(ServerPlayer p, ItemLike item, int n) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, n));
    }

    private static int count(ServerPlayer p, ItemLike item) {
        return p.getInventory().countItem(item.asItem());
    }

    private static void tick(int n) {
        ExampleHost.tick(SERVER, n);
    }

    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> list = p.connection.sentPayloads(type);
        assertFalse(list.isEmpty(), "no " + type.id());
        return list.get(list.size() - 1);
    }

    /** The player presses the button of the open screen whose label is this text. */
    private static void press(String label) {
        for (GuiEventListener l : MC.screen.children()) {
            if (l instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) {
                // A left click (button 0) at the widget's centre; the screen must report it
                // handled.
                assertTrue(MC.screen.mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0), label);
                return;
            }
        }
        throw new AssertionError("no button " + label + " on " + MC.screen);
    }

    private static void key(int key) {
        MC.screen.keyPressed(key, 0, 0);
    }

    /** A frame is drawn: HUD and the open screen. */
    private static void render() {
        MC.gameRenderer.render(DeltaTracker.ONE, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        try {
            // Walks up from the class itself, so a field declared in a superclass is found too. A
            // Class argument reads a static field (null target); if no class up to the root
            // declares the name, the test fails with an AssertionError.
            for (Class<?> c = o instanceof Class<?> k ? k : o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o instanceof Class<?> ? null : o);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of o (a class: a static field). */
    private static void set(Object o, String name, Object value) {
        try {
            // Unlike get, only the exact class is searched, so a field inherited from a superclass
            // is not found here.
            Field f = (o instanceof Class<?> c ? c : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            f.set(o instanceof Class<?> ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Wall-clock time passes for o (a class: its static stamps): its millisecond stamps move back. */
    private static void back(Object o, long ms) {
        try {
            for (Field f : (o instanceof Class<?> c ? c : o.getClass()).getDeclaredFields()) {
                // Only long fields whose names end in "Ms" are shifted, and only static ones for a
                // Class or instance ones for an object. Subtracting makes any "now minus stamp"
                // reading grow by ms: a stamp of 10_000 moved back 500 becomes 9_500, which reads
                // as 500 ms more elapsed.
                if (f.getType() != long.class || !f.getName().endsWith("Ms")
                        || Modifier.isStatic(f.getModifiers()) != o instanceof Class<?>) continue;
                f.setAccessible(true);
                Object target = o instanceof Class<?> ? null : o;
                f.setLong(target, f.getLong(target) - ms);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The player's running session in a server manager, or null. */
    private static Object session(Class<?> manager, ServerPlayer p) {
        return ((Map<?, ?>) get(manager, "SESSIONS")).get(p.getUUID());
    }

    /** Wall-clock time passes for the player's session in a server manager: its millisecond stamps move back. */
    @SuppressWarnings("unchecked")
    private static void elapse(Class<?> manager, ServerPlayer p, long ms) {
        Map<Object, Object> sessions = get(manager, "SESSIONS");
        Object s = session(manager, p);
        // The player must have a running session here. A mutable session is shifted in place; a
        // record cannot be changed, so it is rebuilt below and put back under the player's key.
        if (!s.getClass().isRecord()) {
            back(s, ms);
            return;
        }
        try {
            // Record components come back in declaration order, which is also the parameter order
            // of the canonical constructor.
            RecordComponent[] rc = s.getClass().getRecordComponents();
            Object[] args = new Object[rc.length];
            Class<?>[] types = new Class<?>[rc.length];
            for (int i = 0; i < rc.length; i++) {
                rc[i].getAccessor().setAccessible(true);
                args[i] = rc[i].getAccessor().invoke(s);
                types[i] = rc[i].getType();
                // Components named "...Ms" must be long; anything else would fail this cast.
                if (rc[i].getName().endsWith("Ms")) args[i] = (Long) args[i] - ms;
            }
            // Passing the component types in order selects the canonical constructor.
            Constructor<?> k = s.getClass().getDeclaredConstructor(types);
            k.setAccessible(true);
            sessions.put(p.getUUID(), k.newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void danceDancedOnTheScreenIsGradedAndPaid() {
        ServerPlayer p = player("Dancer", 0);
        BlockPos pad = place(p, ModBlocks.DANCE_DASH);
        hold(p, ModItems.ARCADE_TOKEN, 5);
        ExampleHost.click(p, pad, Direction.UP);
        tick(1);
        DanceScreen screen = (DanceScreen) MC.screen;
        render();
        press("minigamesarcade.dance.start");
        tick(2);
        assertTrue(screen.busy());
        // Five tokens were held and a dance costs two.
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        // Each note's lane key when the note reaches the judge line, a few ms off either way.
        int[] times = get(screen, "times"), lanes = get(screen, "lanes");
        int[] keys = {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT};
        long now = 0;
        // Each press lands between 20 ms early and 20 ms late: (i * 7) % 41 - 20 gives -20 for
        // note 0 and +1 for note 3. The screen's clock is set to the note time, and the server
        // session is moved on by only the gap since the last note, because elapse subtracts from
        // what is already there.
        for (int i = 0; i < times.length; i++) {
            long at = times[i] + (i * 7) % 41 - 20;
            set(screen, "startMs", Util.getMillis() - at);
            elapse(DanceManager.class, p, at - now);
            now = at;
            key(keys[lanes[i]]);
            tick(1);
        }
        render();
        // Both clocks are then moved to the end of the song, so the screen and the server close
        // the run together.
        int length = get(screen, "length");
        set(screen, "startMs", Util.getMillis() - length);
        elapse(DanceManager.class, p, length - now);
        tick(3);

        DanceNetworking.ResultPayload result = last(p, DanceNetworking.ResultPayload.TYPE);
        assertTrue(result.accepted());
        assertTrue(result.fullCombo());
        assertTrue(result.tickets() > 0);
        assertEquals(result.tickets(), count(p, ModItems.PRIZE_TICKET));
        assertEquals(result, get(screen, "result"));
        assertFalse(screen.busy());
        render();
    }

    /** The held keys are set to this input: A / D steer, SPACE sprints. */
    private static void steer(int in) {
        // Every key not in the input is released, so the held set always matches `in` exactly.
        int[][] keys = {{RaceSim.LEFT, GLFW.GLFW_KEY_A}, {RaceSim.RIGHT, GLFW.GLFW_KEY_D}, {RaceSim.SPRINT, GLFW.GLFW_KEY_SPACE}};
        for (int[] k : keys) {
            if ((in & k[0]) != 0) key(k[1]);
            else MC.screen.keyReleased(k[1], 0, 0);
        }
    }

    @Test
    void pigRushDrivenOnTheScreenIsReplayedAndPaid() {
        ServerPlayer p = player("Racer", 20);
        BlockPos cab = place(p, ModBlocks.RACE_CABINET);
        hold(p, ModItems.ARCADE_TOKEN, 5);
        ExampleHost.click(p, cab, Direction.NORTH);
        tick(1);
        PigRushScreen screen = (PigRushScreen) MC.screen;
        press("minigamesarcade.pig_rush.start");
        tick(1);
        assertTrue(screen.busy());
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));
        render();

        // The driver follows the bend ahead, keeps off the fence and eats the carrot on a straight.
        RaceSim.Live race = get(screen, "race");
        RaceSim.Track t = race.track();
        // The bound stops the loop even if the race never ends.
        for (int n = 0; screen.busy() && n < RaceSim.MAX_TICKS + 100; n++) {
            // The point 8 units ahead of the driver, wrapped round the lap. The loop subtracts
            // segment lengths until it reaches the segment holding that point. `ahead` becomes
            // that segment's turn in radians per unit of length, and stays 0 on a straight.
            double at = (race.s(0) + 8) % t.lapLength(), ahead = 0;
            for (int i = 0; i < t.lengths().length; at -= t.lengths()[i++])
                if (at >= 0 && at < t.lengths()[i]) ahead = Math.toRadians(t.turns()[i]) / t.lengths()[i];
            // Aims at 40% of the half width, to the side opposite the sign of the bend.
            double want = -Math.signum(ahead) * t.halfWidth() * 0.4;
            // The offset error is clamped to ±0.5 so a big miss cannot swamp the rest. The bend is
            // then added as a feed-forward term and the current heading is subtracted.
            double err = Math.max(-0.5, Math.min(0.5, (want - race.d(0)) * 0.08)) + ahead * 6.0 - race.h(0);
            // The dead band of ±0.035 keeps the keys from flipping every tick near the target.
            // Sprint is used only with a carrot and on a straight, where |ahead| is under 1e-4.
            steer((err < -0.035 ? RaceSim.LEFT : err > 0.035 ? RaceSim.RIGHT : 0)
                    | (race.hasCarrot() && Math.abs(ahead) < 1e-4 ? RaceSim.SPRINT : 0));
            // One server tick is 50 ms of wall time, so the session clock keeps pace with the
            // ticks.
            elapse(RaceManager.class, p, 50);
            tick(1);
            if (n == 200) render();
        }
        tick(2);

        RaceNetworking.ResultPayload result = last(p, RaceNetworking.ResultPayload.TYPE);
        assertEquals(race.place(), result.place());
        assertTrue(result.place() > 0, result.toString());
        assertEquals(result.tickets() + result.jackpot(), count(p, ModItems.PRIZE_TICKET));
        assertEquals(result, get(screen, "result"));
        render();
    }

    @Test
    void gardenDefendedOnTheScreenIsReplayedAndPaid() {
        ServerPlayer p = player("Gardener", 40);
        BlockPos machine = place(p, ModBlocks.GARDEN_DEFENSE);
        hold(p, ModItems.ARCADE_TOKEN, 5);
        ExampleHost.click(p, machine, Direction.NORTH);
        tick(1);
        GardenDefenseScreen screen = (GardenDefenseScreen) MC.screen;
        render();
        press("minigamesarcade.garden.start");
        tick(1);
        // Five tokens were held and a garden run costs one.
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));

        // Sunflowers, a dispenser per 400 health of the mobs in a lane and a wall where mobs come: the card's
        // key, then a click on the cell.
        GardenSim.Live lawn = get(screen, "run");
        List<Integer> actions = get(screen, "actions");
        int[] health = {200, 150, 1000, 6000};
        // The lawn is COLS cells of 28 px, centred in a 290 px panel and starting 34 px below the
        // panel top; rows are 26 px. Clicks go to a cell's centre (+14, +13).
        int lx = (int) get(screen, "x0") + (290 - GardenSim.COLS * 28) / 2, ly = (int) get(screen, "y0") + 34;
        int ticks = 0;
        for (; screen.streamPos() != null && ticks < GardenSim.MAX_TICKS + 10; ticks++) {
            double[] threat = new double[5];
            // Threat for a lane is the base health for the mob's kind (m[0]) scaled by m[3],
            // summed over the mobs in that lane (m[1]).
            for (double[] m : lawn.mobs()) threat[(int) m[1]] += health[(int) m[0]] * m[3];
            List<int[]> wants = new ArrayList<>();
            for (int lane = 0; lane < 5; lane++) {
                int d = 0;
                for (int col = 1; col <= 4; col++) if (lawn.plant(lane, col) == 1) d++;
                // One dispenser is wanted per 400 of threat, filled from column 1 up to column 4.
                // For example, threat 900 with two dispensers: 900 > 800, so column 3 is wanted.
                if (threat[lane] > 400 * d && d < 4) wants.add(new int[]{1, lane, 1 + d});
                // A wall goes into column 6 once a lane's threat reaches 600 and that cell is
                // empty (plant < 0).
                if (threat[lane] >= 600 && lawn.plant(lane, 6) < 0) wants.add(new int[]{2, lane, 6});
            }
            // At most one sunflower is wanted per tick, in the first lane whose column 0 is empty.
            for (int lane = 0; lane < 5; lane++) if (lawn.plant(lane, 0) < 0) { wants.add(new int[]{0, lane, 0}); break; }
            for (int[] a : wants) {
                int before = actions.size();
                // Keys 1, 2 and 3 pick cards 0, 1 and 2.
                key(GLFW.GLFW_KEY_1 + a[0]);
                MC.screen.mouseClicked(lx + a[2] * 28 + 14, ly + a[1] * 26 + 13, 0);
                // Stop at the first placement the screen records, so at most one action is added
                // per tick.
                if (actions.size() > before) break;
                if (a[0] == 1 && lawn.recharge(1) == 0) break; // saving up for the dispenser
            }
            if (ticks == 300) render();
            tick(1);
        }
        // The whole run's wall time is given to the server session in one step before it checks
        // the replay.
        elapse(GardenManager.class, p, ticks * 50L);
        tick(2);

        GardenNetworking.ResultPayload result = last(p, GardenNetworking.ResultPayload.TYPE);
        assertTrue(result.valid());
        assertEquals(lawn.won(), result.won());
        assertEquals(lawn.score(), result.score());
        // The odd lost run pays only for the waves it cleared, which may be none.
        assertEquals(ArcadeEconomy.gardenTickets(0, lawn.won(), lawn.wavesCleared()), result.tickets());
        assertEquals(result.tickets(), count(p, ModItems.PRIZE_TICKET));
        assertEquals(result, get(screen, "result"));
        render();

        // A won level unlocks its card, which the coins won buy in the shop (the odd lost run skips this); the
        // cards of levels not beaten yet stay dark, and the bought card is dealt in the next run.
        if (!result.won()) return;
        // 100 coins are added and card 3 costs 60, so the shop shows 40 more than the result did.
        GardenProgressSavedData.get(SERVER).of(p.getUUID()).coins += 100;
        press("minigamesarcade.garden.back");
        press("minigamesarcade.garden.shop");
        press("minigamesarcade.garden.card.3");
        tick(2);
        assertEquals("minigamesarcade.garden.bought", get(screen, "status"));
        GardenNetworking.View view = get(screen, "view");
        assertTrue(view.owns(3));
        assertEquals(result.view().coins() + 40, view.coins());
        assertFalse(MC.screen.children().stream().anyMatch(l -> l instanceof AbstractWidget w && w.active
                && w.getMessage().getString().equals("minigamesarcade.garden.card.4")));
        render();
        press("minigamesarcade.garden.back");
        ((Map<?, ?>) get(GardenManager.class, "LAST_START")).clear(); // the start cooldown is real time
        press("minigamesarcade.garden.start");
        tick(1);
        // Card n is bit n of the loadout; `<<` binds tighter than `&`, so this tests loadout & 8.
        assertTrue((last(p, GardenNetworking.StartedPayload.TYPE).loadout() & 1 << 3) != 0);
    }

    /** The last message the player saw, as its text. */
    private static String saw(ServerPlayer p) {
        return p.shownMessages.get(p.shownMessages.size() - 1).message().getString();
    }

    @Test
    void photoBoothStripIsShotOnTheClientAndPrinted() {
        ServerPlayer p = player("Smile", 60);
        BlockPos booth = place(p, ModBlocks.PHOTO_BOOTH);
        hold(p, ModItems.ARCADE_TOKEN, 5);
        ExampleHost.click(p, booth.above(), Direction.NORTH);
        tick(1);
        assertTrue(MC.screen instanceof PhotoBoothScreen);
        render();
        press("minigamesarcade.photo.strip");
        tick(2);
        // The booth closes, the camera turns round and counts down; each shot is taken with the HUD hidden.
        assertNull(MC.screen);
        assertTrue(PhotoSession.active());
        assertEquals(CameraType.THIRD_PERSON_FRONT, MC.options.getCameraType());
        // A strip costs three of the five tokens.
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
        render();
        for (int t = 0; t < 200 && PhotoSession.active(); t++) {
            // The client booth's static stamps and the server's session both move on 500 ms per
            // tick, so countdown and shots advance together. The loop gives up after 200 ticks.
            back(PhotoSession.class, 500);
            elapse(PhotoNetworking.class, p, 500);
            tick(1);
            if (t == 2) render();
        }
        assertFalse(PhotoSession.active());
        List<PhotoNetworking.PrintedPayload> prints = p.connection.sentPayloads(PhotoNetworking.PrintedPayload.TYPE);
        assertEquals(4, prints.size());
        assertTrue(prints.stream().allMatch(x -> x.status() == PhotoNetworking.PRINT_OK));
        assertEquals(5, count(p, Items.FILLED_MAP));
        assertEquals("minigamesarcade.photo.printed", saw(p));
        assertEquals(CameraType.FIRST_PERSON, MC.options.getCameraType());
        assertFalse(MC.options.hideGui);
    }

    @Test
    void duelFromTheCabinetMenuIsPlayedOnTheScreenAndPaid() {
        ServerPlayer ann = player("Ann", 80);
        BlockPos cab = place(ann, ModBlocks.ARCADE_CABINET);
        // Ben joins without a client, right beside the cabinet, so the duel has a nearby player.
        ServerPlayer ben = ExampleHost.join(SERVER, "Ben", new BlockPos(81, 64, -1));
        hold(ben, ModItems.ARCADE_TOKEN, 3);
        hold(ann, ModItems.ARCADE_TOKEN, 3);
        // With a player near, the server asks the duel screen for its spectator feed, which is read from the GL
        // framebuffer: this host has no GL, so the capture is held off as if one were running.
        set(StreamClient.class, "capturing", true);
        ExampleHost.click(ann, cab, Direction.NORTH);
        tick(1);
        press("minigamesarcade.duel.button");
        assertTrue(MC.screen instanceof DuelLobbyScreen);
        render();
        press("Ben");
        tick(1);
        assertEquals("minigamesarcade.duel.sent[Ben]", get(MC.screen, "notice"));
        // Ben is no client here: his challenge back, which accepts, goes as the payload his lobby would send.
        ben.connection.receive(new DuelNetworking.ChallengePayload(cab, "snake", ann.getUUID()));
        tick(2);
        DuelScreen screen = (DuelScreen) MC.screen;
        assertEquals(2, count(ann, ModItems.ARCADE_TOKEN));
        assertEquals(2, count(ben, ModItems.ARCADE_TOKEN));
        tick(62);

        // Ann steers the snake to the apple, then lets it run into the wall.
        Object snake = get(screen, "play");
        int[] keys = {GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT};
        // Directions 0 to 3 are up, right, down and left, matching `keys`. The apple is chased
        // along x first, then along y.
        for (int t = 0; t < 600 && !(boolean) get(snake, "over"); t++) {
            int[] head = ((java.util.ArrayDeque<int[]>) get(snake, "body")).peekFirst();
            int fx = get(snake, "foodX"), fy = get(snake, "foodY"), dir = get(snake, "dir");
            int want = fx > head[0] ? 1 : fx < head[0] ? 3 : fy > head[1] ? 2 : 0;
            // A turn straight back is replaced with a clockwise turn.
            if (want == (dir + 2) % 4) want = (dir + 1) % 4;
            // The apple is chased only until the first one is eaten. After that the only turns
            // dodge an apple dead ahead: for a horizontal move (odd dir) the apple must share the
            // row and lie on the side the snake faces. For dir 1, (2 - dir) = 1 needs fx > head;
            // for dir 3 it is -1 and needs fx < head. The vertical case works the same way with
            // (dir - 1).
            if ((int) get(snake, "score") == 0 && want != dir) key(keys[want]);
            // After the first apple, a turn keeps the snake off any apple straight ahead.
            else if ((int) get(snake, "score") > 0 && (dir % 2 == 1 ? fy == head[1] && (fx - head[0]) * (2 - dir) > 0
                    : fx == head[0] && (fy - head[1]) * (dir - 1) > 0)) key(keys[(dir + 1) % 4]);
            tick(1);
            if (t == 20) render();
        }
        assertEquals(10, (int) get(snake, "score"));
        ben.connection.receive(new DuelNetworking.InputPayload(screen.matchId(), DuelManager.ACTION_DONE, 0));
        tick(3);

        DuelNetworking.EndPayload end = last(ann, DuelNetworking.EndPayload.TYPE);
        // Ann holds slot 0 and Ben slot 1; Ben's DONE with 0 leaves Ann the winner on score.
        assertEquals(List.of(0, DuelManager.END_FINISHED, 10, 0), List.of(end.winner(), end.reason(), end.score0(), end.score1()));
        assertEquals(end.payout(), count(ann, ModItems.PRIZE_TICKET));
        assertTrue(end.payout() > 0);
        assertEquals(end, get(screen, "end"));
        render();
        press("minigamesarcade.duel.close");
        assertNull(MC.screen);
        set(StreamClient.class, "capturing", false);
    }

    @Test
    void refusedUntakenAndAbandonedRunsOnTheGameScreens() {
        // Dance: a refusal is shown on the menu; a start granted after the screen closed is handed back, refunded.
        ServerPlayer p = player("Shy", 100);
        BlockPos pad = place(p, ModBlocks.DANCE_DASH);
        hold(p, ModItems.ARCADE_TOKEN, 1);
        ExampleHost.click(p, pad, Direction.UP);
        tick(1);
        DanceScreen dance = (DanceScreen) MC.screen;
        press("minigamesarcade.dance.start");
        tick(2);
        assertEquals("minigamesarcade.dance.no_funds", get(dance, "status"));
        assertFalse(dance.busy());
        hold(p, ModItems.ARCADE_TOKEN, 5);
        press("minigamesarcade.dance.start");
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(3);
        assertNull(MC.screen);
        assertTrue(MC.getConnection().sentPayloads.get(MC.getConnection().sentPayloads.size() - 1)
                instanceof DanceNetworking.AbortPayload);
        // The refund leaves all five tokens.
        assertEquals(5, count(p, ModItems.ARCADE_TOKEN));
        assertNull(session(DanceManager.class, p));

        // Pig Rush: ESC mid-race aborts it; the tokens stay spent.
        p = player("Quitter", 120);
        BlockPos cab = place(p, ModBlocks.RACE_CABINET);
        hold(p, ModItems.ARCADE_TOKEN, 3);
        ExampleHost.click(p, cab, Direction.NORTH);
        tick(1);
        press("minigamesarcade.pig_rush.start");
        tick(80);
        long token = last(p, RaceNetworking.StartedPayload.TYPE).token();
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(1);
        assertEquals(new RaceNetworking.AbortPayload(cab, token),
                MC.getConnection().sentPayloads.get(MC.getConnection().sentPayloads.size() - 1));
        assertNull(session(RaceManager.class, p));
        // The race took two of three tokens and aborting does not return them.
        assertEquals(1, count(p, ModItems.ARCADE_TOKEN));

        // Garden: closing mid-run gives up; the run so far is still replayed and scored, as lost.
        p = player("Giver", 140);
        BlockPos garden = place(p, ModBlocks.GARDEN_DEFENSE);
        hold(p, ModItems.ARCADE_TOKEN, 3);
        ExampleHost.click(p, garden, Direction.NORTH);
        tick(1);
        press("minigamesarcade.garden.start");
        tick(40);
        elapse(GardenManager.class, p, 40 * 50L);
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(2);
        GardenNetworking.ResultPayload result = last(p, GardenNetworking.ResultPayload.TYPE);
        assertTrue(result.valid());
        assertFalse(result.won());
        // The abandoned run still cost its token.
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
    }

    @Test
    void boothRefusalsAnAnswerAfterClosingAndAStalledSession() {
        ServerPlayer p = player("Shutter", 160);
        BlockPos booth = place(p, ModBlocks.PHOTO_BOOTH);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ExampleHost.click(p, booth.above(), Direction.NORTH);
        tick(1);
        press("minigamesarcade.photo.snapshot");
        tick(2);
        assertEquals("minigamesarcade.photo.no_funds", get(MC.screen, "status"));

        // The booth closed before the answer: the granted session is cancelled and refunded.
        hold(p, ModItems.ARCADE_TOKEN, 3);
        press("minigamesarcade.photo.snapshot");
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(3);
        assertTrue(MC.getConnection().sentPayloads.get(MC.getConnection().sentPayloads.size() - 1)
                instanceof PhotoNetworking.CancelPayload);
        assertFalse(PhotoSession.active());
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        // Within 3 s of the last session the booth says to wait. A running session keeps the booth screen shut;
        // with no progress for 20 s it is given up and cancelled.
        ExampleHost.click(p, booth.above(), Direction.NORTH);
        tick(1);
        press("minigamesarcade.photo.snapshot");
        tick(2);
        assertEquals("minigamesarcade.photo.cooldown", get(MC.screen, "status"));
        Map<Object, Long> last = get(PhotoNetworking.class, "LAST_SESSION");
        // Moves the last session 3 s into the past, so the cooldown has passed.
        last.put(p.getUUID(), last.get(p.getUUID()) - 3000);
        press("minigamesarcade.photo.snapshot");
        tick(2);
        assertTrue(PhotoSession.active());
        ExampleHost.click(p, booth.above(), Direction.NORTH);
        tick(1);
        assertNull(MC.screen);
        // More than the 20 s without progress after which the session is given up.
        back(PhotoSession.class, 21_000);
        tick(2);
        assertFalse(PhotoSession.active());
        assertEquals("minigamesarcade.photo.timeout", saw(p));
        assertNull(session(PhotoNetworking.class, p));
        // The cancelled session is refunded, so the three tokens remain.
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));
    }

    @Test
    void duelNoticeWithoutALobbyAndLeavingMidDuelForfeits() {
        ServerPlayer ann = player("Anna", 180);
        BlockPos cab = place(ann, ModBlocks.ARCADE_CABINET);
        ServerPlayer bob = ExampleHost.join(SERVER, "Bob", new BlockPos(181, 64, -1));
        hold(bob, ModItems.ARCADE_TOKEN, 3);
        hold(ann, ModItems.ARCADE_TOKEN, 3);
        set(StreamClient.class, "capturing", true); // no GL here to read the spectator feed (see above)
        // Bob challenges first (his payload: one client here); with no lobby open Anna sees it on the action bar.
        bob.connection.receive(new DuelNetworking.ChallengePayload(cab, "snake", ann.getUUID()));
        tick(2);
        assertEquals("minigamesarcade.duel.challenged[Bob]", saw(ann));
        assertTrue(ann.shownMessages.get(ann.shownMessages.size() - 1).actionBar());
        ExampleHost.click(ann, cab, Direction.NORTH);
        tick(1);
        press("minigamesarcade.duel.button");
        press("Bob");
        tick(2);
        DuelScreen screen = (DuelScreen) MC.screen;
        tick(70);
        // ESC mid-duel forfeits: Bob wins the pot.
        key(GLFW.GLFW_KEY_ESCAPE);
        tick(2);
        assertNull(MC.screen);
        DuelNetworking.EndPayload end = last(bob, DuelNetworking.EndPayload.TYPE);
        assertEquals(List.of(screen.matchId(), 0, DuelManager.END_FORFEIT), List.of(end.match(), end.winner(), end.reason()));
        assertEquals(end.payout(), count(bob, ModItems.PRIZE_TICKET));
        assertEquals(0, count(ann, ModItems.PRIZE_TICKET));
        set(StreamClient.class, "capturing", false);
    }
}
