/*
 * These tests start one shared in-process server, build a stone floor per player at a separate x
 * column (0 to 120), place an arcade machine, pay it in tokens and drive it through the same
 * custom payloads a client would send. Each send delivers one payload and ticks the server once,
 * and last reads back the newest payload of a type. The race and garden tests first play the run
 * with the client-side simulators (drive, garden) and then expect the server's replay of those
 * inputs to give the same result. elapse edits a manager's private SESSIONS map by reflection, so
 * server-side wall-clock checks see the time a real player would have spent.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.*;
import java.util.*;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.AirHockeySim;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.block.AirHockeyBlock;
import com.example.arcade.DanceManager;
import com.example.arcade.GardenManager;
import com.example.arcade.GardenSim;
import com.example.arcade.RaceManager;
import com.example.arcade.RaceSim;
import com.example.entity.SeatEntity;
import com.example.network.AirHockeyNetworking;
import com.example.network.DanceNetworking;
import com.example.network.GardenNetworking;
import com.example.network.RaceNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Dance machine, air hockey, Pig Rush and garden defense played from the mod's start. */
class ReplayJobsTest {

    /**
     * One server for every test in the class, so world state, jackpot and leaderboards carry over
     * between tests; separate x columns keep their machines apart.
     */
    private static final MinecraftServer SERVER = ExampleHost.start();

    /** A player standing on a stone floor at x, facing south, holding the item; returns the player. */
    private static ServerPlayer player(String name, int x) {
        // The floor is a 7 by 9 stone patch at y 63 around (x, 0), so the machine and player both
        // stand on it.
        BlockPos floor = new BlockPos(x, 63, 0);
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -4; dz <= 4; dz++)
                SERVER.overworld().setBlockAndUpdate(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        // The player joins at (x, 64, -1), one block north of where place puts the machine.
        return ExampleHost.join(SERVER, name, floor.above().north());
    }

    /** The player places the block on the floor in front of them; returns where it went. */
    private static BlockPos place(ServerPlayer p, ItemLike block) {
        // With the player at (x, 64, -1), this is the floor block (x, 63, 0); clicking its top
        // face puts the block at (x, 64, 0).
        BlockPos floor = p.blockPosition().below().south();
        // Replaces whatever the main hand held, so any earlier stack there is lost.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(p, floor, Direction.UP);
        return floor.above();
    }

    /**
     * Sets, not adds: tokens(p, 6) after tokens(p, 1) leaves 6 tokens, not 7.
     */
    private static void tokens(ServerPlayer p, int n) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, n));
    }

    private static int count(ServerPlayer p, ItemLike item) {
        return p.getInventory().countItem(item.asItem());
    }

    /** The client sends a payload; the server runs it on its next tick. */
    private static void send(ServerPlayer p, CustomPacketPayload payload) {
        // Receiving only queues the payload; the tick that follows is what makes the server handle
        // it.
        p.connection.receive(payload);
        SERVER.tick();
    }

    /**
     * Fails the test when the server never sent this payload type; otherwise returns the newest
     * one.
     */
    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> list = p.connection.sentPayloads(type);
        assertFalse(list.isEmpty(), "no " + type.id());
        return list.get(list.size() - 1);
    }

    /** Wall-clock time passes for the player's session in a manager: its millisecond stamps move back. */
    @SuppressWarnings("unchecked")
    private static void elapse(Class<?> manager, ServerPlayer p, long ms) {
        try {
            // Each manager keeps its sessions in a static SESSIONS map keyed by player UUID, read
            // here with null as the static receiver.
            Field f = manager.getDeclaredField("SESSIONS");
            f.setAccessible(true);
            Map<Object, Object> sessions = (Map<Object, Object>) f.get(null);
            // The player must hold an open session in this manager, or s is null and getClass
            // throws.
            Object s = sessions.get(p.getUUID());
            Class<?> c = s.getClass();
            // A record's fields cannot be changed, so the session is rebuilt through its canonical
            // constructor and put back under the same key.
            if (c.isRecord()) {
                RecordComponent[] rc = c.getRecordComponents();
                Object[] args = new Object[rc.length];
                Class<?>[] types = new Class<?>[rc.length];
                for (int i = 0; i < rc.length; i++) {
                    rc[i].getAccessor().setAccessible(true);
                    args[i] = rc[i].getAccessor().invoke(s);
                    types[i] = rc[i].getType();
                    // Every component whose name ends in Ms is taken as a boxed long stamp and
                    // moved earlier: a stamp of 10000 with ms 3000 becomes 7000, so the manager
                    // sees 3000 ms more elapsed.
                    if (rc[i].getName().endsWith("Ms")) args[i] = (Long) args[i] - ms;
                }
                Constructor<?> k = c.getDeclaredConstructor(types);
                k.setAccessible(true);
                sessions.put(p.getUUID(), k.newInstance(args));
            } else {
                // A plain class keeps the same object; its Ms fields are moved back in place with
                // setLong.
                for (Field sf : c.getDeclaredFields()) {
                    sf.setAccessible(true);
                    if (sf.getName().endsWith("Ms")) sf.setLong(s, sf.getLong(s) - ms);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    void danceFromOpenToPaidResult() {
        ServerPlayer p = player("Dancer", 0);
        BlockPos pad = place(p, ModBlocks.DANCE_DASH);
        tokens(p, 5);
        // Clicking the pad from above opens the song menu, which answers with an OpenPayload for
        // this pad.
        ExampleHost.click(p, pad, Direction.UP);
        DanceNetworking.OpenPayload open = last(p, DanceNetworking.OpenPayload.TYPE);
        assertEquals(pad, open.pos());
        String song = open.songs().get(0).id();

        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        DanceNetworking.StartedPayload started = last(p, DanceNetworking.StartedPayload.TYPE);
        assertEquals(DanceNetworking.START_OK, started.status());
        // Starting costs 2 of the 5 tokens.
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        // The dancer steps on every note in time, a few ms off either way.
        JsonObject chart = JsonParser.parseString(started.json()).getAsJsonObject();
        JsonArray notes = chart.getAsJsonArray("notes");
        int[] results = new int[notes.size()];
        long now = 0;
        for (int i = 0; i < notes.size(); i++) {
            JsonArray n = notes.get(i).getAsJsonArray();
            // Each note row holds a time in ms at index 0; moving the session clock by the gap
            // from the last note lands every step exactly on its note time.
            elapse(DanceManager.class, p, n.get(0).getAsInt() - now);
            now = n.get(0).getAsInt();
            // Offsets run from -30 to 30: i = 5 gives 35 - 30 = 5, and i = 9 gives 63 % 61 - 30 =
            // -28.
            results[i] = (i * 7) % 61 - 30;
            // The fifth argument counts up from 1 with each step sent.
            send(p, new DanceNetworking.StepPayload(pad, started.token(), n.get(1).getAsInt(), 0, i + 1, 0, 1000));
        }
        // Moves the clock to the chart's length so the submit arrives after the song has ended.
        elapse(DanceManager.class, p, chart.get("length").getAsInt() - now);
        send(p, new DanceNetworking.SubmitPayload(pad, started.token(), results));

        DanceNetworking.ResultPayload result = last(p, DanceNetworking.ResultPayload.TYPE);
        assertTrue(result.accepted());
        // Every note within 30 either way earns grade 0, a full combo and 13 tickets, all paid
        // into the inventory.
        assertEquals(0, result.grade());
        assertTrue(result.fullCombo());
        assertEquals(13, result.tickets());
        assertEquals(13, count(p, ModItems.PRIZE_TICKET));
        // The player's run tops the list returned with the result.
        assertEquals(p.getName().getString(), result.top().get(0).name());
    }

    /**
     * A racer's inputs, recorded as PigRushScreen does while RaceSim.Live runs the race: steer to follow the bend
     * ahead, keep off the fence, and eat the carrot on a straight.
     */
    private static byte[] drive(int track, long seed, byte[] ghost) {
        RaceSim.Live race = new RaceSim.Live(track, seed, ghost);
        RaceSim.Track t = race.track();
        java.io.ByteArrayOutputStream inputs = new java.io.ByteArrayOutputStream();
        // Stops at the finish or at RaceSim.MAX_TICKS, the same cap the server applies to a
        // submitted run.
        while (!race.finished() && race.tick() < RaceSim.MAX_TICKS) {
            // Looks 8 units past racer 0's track position, wrapped by the lap length, so the
            // steering reacts to the bend before reaching it.
            double at = (race.s(0) + 8) % t.lapLength(), ahead = 0;
            // Subtracts each segment's length in turn; only the segment that contains the point
            // sets ahead, because later segments see a negative remainder.
            for (int i = 0; i < t.lengths().length; at -= t.lengths()[i++])
                if (at >= 0 && at < t.lengths()[i]) ahead = Math.toRadians(t.turns()[i]) / t.lengths()[i];
            // Aims for the side opposite the bend, at 40 percent of the half width: with a half
            // width of 5, a bend of positive sign gives a target of -2.
            double want = -Math.signum(ahead) * t.halfWidth() * 0.4;
            // The lateral correction is clamped to ±0.5, then the bend's curvature times 6 is
            // added and the current heading taken away.
            double err = Math.max(-0.5, Math.min(0.5, (want - race.d(0)) * 0.08)) + ahead * 6.0 - race.h(0);
            // A dead band of ±0.035 keeps straight input; sprint is only used with a carrot in
            // hand on a straight, where the curvature is under 1e-4.
            int in = (err < -0.035 ? RaceSim.LEFT : err > 0.035 ? RaceSim.RIGHT : 0)
                    | (race.hasCarrot() && Math.abs(ahead) < 1e-4 ? RaceSim.SPRINT : 0);
            race.step(in);
            // One byte per tick, in the same order as race.step saw them; this array is what the
            // server replays.
            inputs.write(in);
        }
        return inputs.toByteArray();
    }

    @Test
    void pigRushFromSeatToPaidPlace() {
        ServerPlayer p = player("Racer", 20);
        BlockPos cab = place(p, ModBlocks.RACE_CABINET);
        tokens(p, 5);
        // Clicking the cabinet's north face seats the player and opens the race screen.
        ExampleHost.click(p, cab, Direction.NORTH);
        assertTrue(p.getVehicle() instanceof SeatEntity);
        assertEquals(cab, last(p, RaceNetworking.OpenPayload.TYPE).pos());

        send(p, new RaceNetworking.StartPayload(cab, 0));
        RaceNetworking.StartedPayload started = last(p, RaceNetworking.StartedPayload.TYPE);
        assertEquals(RaceNetworking.START_OK, started.status());
        // Starting track 0 costs 2 of the 5 tokens.
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        byte[] inputs = drive(0, started.seed(), started.ghost());
        // Replaying the recorded inputs locally gives the place and time the server should reach
        // from the same seed and ghost.
        RaceSim.Result best = RaceSim.replay(0, started.seed(), started.ghost(), inputs);
        // 50 ms per tick, plus 3000 ms of slack: a run of 1200 ticks moves the session stamps back
        // 63000 ms.
        elapse(RaceManager.class, p, best.ticks() * 50L + 3000);
        send(p, new RaceNetworking.SubmitPayload(cab, started.token(), inputs));

        RaceNetworking.ResultPayload result = last(p, RaceNetworking.ResultPayload.TYPE);
        assertEquals(best.place(), result.place());
        assertEquals(best.timeCs(), result.timeCs());
        // The jackpot condition: first place and a time at or under track 0's par.
        boolean underPar = best.place() == 1 && best.timeCs() <= ArcadeEconomy.raceParCs(0);
        assertEquals(ArcadeEconomy.raceTickets(best.place(), underPar), result.tickets());
        assertEquals(underPar, result.jackpot() > 0);
        assertEquals(result.tickets() + result.jackpot(), count(p, ModItems.PRIZE_TICKET));
        // This is the only race the test plays on track 0, and the result must report it as a new
        // record with lap rank 0.
        assertTrue(result.newRecord());
        assertEquals(0, result.lapRank());
    }

    /**
     * A level-1 run played as GardenDefenseScreen records it while GardenSim.Live runs the lawn: dispensers (one
     * per 400 health of the mobs in a lane) and a wall where mobs come, else one more sunflower.
     */
    private static GardenSim.Live garden(long seed, List<Integer> actions) {
        // Level 0, with the loadout built from card mask 7, the same loadout the server gets in
        // the start payload.
        GardenSim.Live lawn = new GardenSim.Live(0, seed, GardenSim.cardsOf(7));
        // Health per mob kind, indexed by m[0].
        int[] health = {200, 150, 1000, 6000};
        while (!lawn.over() && lawn.tick() < GardenSim.MAX_TICKS) {
            double[] threat = new double[5];
            // Each mob adds its kind's health, weighted by m[3], to the threat of lane m[1].
            for (double[] m : lawn.mobs()) threat[(int) m[1]] += health[(int) m[0]] * m[3];
            List<Integer> wants = new ArrayList<>();
            for (int lane = 0; lane < 5; lane++) {
                int d = 0;
                // Counts the plants of type 1 in columns 1 to 4 of this lane.
                for (int col = 1; col <= 4; col++) if (lawn.plant(lane, col) == 1) d++;
                // An action packs type << 7, lane << 4 and column: a dispenser in lane 2 with one
                // already there is 128 | 32 | 2 = 162, going into column 2.
                if (threat[lane] > 400 * d && d < 4) wants.add(1 << 7 | lane << 4 | 1 + d);
                // A type 2 plant goes in column 6 once the lane's threat reaches 600 and that cell
                // is empty (plant below 0).
                if (threat[lane] >= 600 && lawn.plant(lane, 6) < 0) wants.add(2 << 7 | lane << 4 | 6);
            }
            // Only the first lane with an empty column 0 gets a type 0 plant, packed as lane << 4.
            for (int lane = 0; lane < 5; lane++) if (lawn.plant(lane, 0) < 0) { wants.add(lane << 4); break; }
            for (int a : wants) {
                // At most one action per tick; + binds tighter than <<, so an action taken at tick
                // 40 is stamped (41 << 11) | a, e.g. 83968 | 162 = 84130.
                if (lawn.act(a)) { actions.add(lawn.tick() + 1 << 11 | a); break; }
                if (a >> 7 == 1 && lawn.recharge(1) == 0) break; // saving up for the dispenser
            }
            lawn.step();
        }
        return lawn;
    }

    @Test
    void gardenDefenseFromOpenToPaidResult() {
        ServerPlayer p = player("Gardener", 40);
        BlockPos machine = place(p, ModBlocks.GARDEN_DEFENSE);
        tokens(p, 5);
        ExampleHost.click(p, machine, Direction.NORTH);
        GardenNetworking.OpenPayload open = last(p, GardenNetworking.OpenPayload.TYPE);
        // Loadout 7 is what the machine offers on first open.
        assertEquals(7, open.view().loadout());

        send(p, new GardenNetworking.StartPayload(machine, 0, open.view().loadout()));
        GardenNetworking.StartedPayload started = last(p, GardenNetworking.StartedPayload.TYPE);
        assertEquals(GardenNetworking.START_OK, started.status());
        // Garden defense costs 1 of the 5 tokens.
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));

        List<Integer> list = new ArrayList<>();
        GardenSim.Live best = garden(started.seed(), list);
        int[] actions = list.stream().mapToInt(i -> i).toArray();
        // Moves the session clock back by the run's length at 50 ms per tick.
        elapse(GardenManager.class, p, best.tick() * 50L);
        send(p, new GardenNetworking.SubmitPayload(machine, started.token(), best.tick(), actions));

        GardenNetworking.ResultPayload result = last(p, GardenNetworking.ResultPayload.TYPE);
        assertTrue(result.valid());
        assertEquals(best.won(), result.won());
        assertEquals(best.score(), result.score());
        // The expected payout for level 0, from whether the lawn was won and how many waves were
        // cleared.
        int tickets = ArcadeEconomy.gardenTickets(0, best.won(), best.wavesCleared());
        assertEquals(tickets, result.tickets());
        assertEquals(tickets, count(p, ModItems.PRIZE_TICKET));
        // The level 0 best score, the level unlock (1 only after a win) and a coin balance above
        // zero come back in the result's view.
        assertEquals(best.score(), result.view().best()[0]);
        assertEquals(best.won() ? 1 : 0, result.view().unlocked());
        assertTrue(result.view().coins() > 0);
    }

    /** The player turns to look at a point. */
    private static void lookAt(ServerPlayer p, Vec3 at) {
        Vec3 d = at.subtract(p.getEyePosition());
        // Yaw 0 faces +z, so the yaw is atan2(-dx, dz); the pitch is positive when looking down,
        // hence -dy.
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.hypot(d.x, d.z))));
    }

    /** The last message the player saw with this translation key. */
    private static MutableComponent message(ServerPlayer p, String key) {
        // Searches from the newest message back, so a repeated key returns the latest; null when
        // none matches.
        for (int i = p.shownMessages.size() - 1; i >= 0; i--)
            if (p.shownMessages.get(i).message() instanceof MutableComponent m && key.equals(m.getKey())) return m;
        return null;
    }

    @Test
    void airHockeyAgainstTheComputerPaysTheWin() {
        ServerPlayer p = player("Hockey", 60);
        BlockPos master = place(p, ModBlocks.AIR_HOCKEY);
        // The table's facing is needed to turn table coordinates into world positions.
        Direction f = SERVER.overworld().getBlockState(master).getValue(AirHockeyBlock.FACING);
        // The computer aims with a random error, so a match it wins (rare) is played again.
        MutableComponent won = null;
        int before = 0;
        // At most three matches, stopping at the first one won.
        for (int match = 0; match < 3 && won == null; match++) {
            for (int t = 0; match > 0 && t <= ArcadeEconomy.AIRHOCKEY_OVER_TICKS; t++) SERVER.tick(); // the table clears
            p.shownMessages.clear();
            // Tickets are counted from here so the final check sees only this match's payout.
            before = count(p, ModItems.PRIZE_TICKET);
            p.getInventory().setItem(8, new ItemStack(ModItems.ARCADE_TOKEN, 2)); // off the hand: a sneak-click with an item skips the table
            p.setShiftKeyDown(true); // a sneak-click takes the A side and starts against the computer at once
            ExampleHost.click(p, master, Direction.UP);
            p.setShiftKeyDown(false);
            SERVER.tick();
            // The sneak-click takes both tokens from slot 8.
            assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
            // Side 0 is the A side.
            assertEquals(0, last(p, AirHockeyNetworking.SeatPayload.TYPE).side());

            // The mallet follows the look: behind the puck toward the far goal in the own half, else on guard.
            for (int t = 0; t < 4000 && won == null && message(p, "minigamesarcade.air_hockey.lost") == null
                    && message(p, "minigamesarcade.air_hockey.draw") == null; t++) {
                // puck[0] is across the table and puck[1] along its length, both measured from the
                // A corner.
                float[] puck = last(p, AirHockeyNetworking.StatePayload.TYPE).puck();
                // The guard spot sits 0.4 along the table and follows the puck across at 0.6 of
                // its offset from 1.0.
                double x = 0.4 + (puck[0] - 1.0) * 0.6, z = 0.4;
                if (puck[1] < AirHockeySim.LENGTH / 2) {
                    // ax and az point from the puck to (1.0, LENGTH), the far goal; the mallet
                    // waits 0.1 behind the puck on that line, so following the puck pushes it
                    // goalward.
                    double ax = 1.0 - puck[0], az = AirHockeySim.LENGTH - puck[1], d = Math.hypot(ax, az);
                    x = puck[0] - ax / d * 0.1;
                    z = puck[1] - az / d * 0.1;
                }
                // Table coordinates are shifted by half the width and length because toWorld takes
                // them from the table's centre.
                lookAt(p, AirHockeyBlock.toWorld(master, f, x - AirHockeySim.WIDTH / 2, 0, z - AirHockeySim.LENGTH / 2));
                SERVER.tick();
                won = message(p, "minigamesarcade.air_hockey.won");
            }
        }
        // The won message's first argument must be 7.
        assertEquals(7, won.getArgs()[0]);
        // The second argument is the computer's goals; zero changes the payout passed to
        // airHockeyTickets.
        int against = (Integer) won.getArgs()[1];
        int tickets = ArcadeEconomy.airHockeyTickets(true, ArcadeEconomy.AIRHOCKEY_DEFAULT_DIFFICULTY, against == 0);
        assertEquals(tickets, won.getArgs()[2]);
        // Only the tickets gained during the winning match are compared.
        assertEquals(tickets, count(p, ModItems.PRIZE_TICKET) - before);
    }

    @Test
    void aFastMalletHitsTheRestingPuckItPassesOver() {
        ServerPlayer p = player("Striker", 120);
        BlockPos master = place(p, ModBlocks.AIR_HOCKEY);
        Direction f = SERVER.overworld().getBlockState(master).getValue(AirHockeyBlock.FACING);
        // The second player stands three blocks along the facing, past the table's B end.
        ServerPlayer q = ExampleHost.join(SERVER, "Keeper", master.relative(f, 3));
        tokens(p, 2);
        ExampleHost.click(p, master, Direction.UP);
        tokens(q, 2);
        // Both ends paid starts the match without the computer.
        ExampleHost.click(q, master.relative(f, 2), Direction.UP); // the B end: the match starts
        SERVER.tick();
        // The serving side's mallet waits 0.23 behind the resting puck (touching at 0.21), then ends 0.22 past it in one tick.
        boolean a = last(p, AirHockeyNetworking.StatePayload.TYPE).puck()[1] < AirHockeySim.LENGTH / 2;
        ServerPlayer serving = a ? p : q;
        lookAt(serving, AirHockeyBlock.toWorld(master, f, 0, 0, a ? -0.83 : 0.83)); // from the table's centre
        // Looking does nothing until the countdown ends, so the mallet stays put until then.
        for (int t = 0; t <= ArcadeEconomy.AIRHOCKEY_COUNTDOWN_TICKS; t++) SERVER.tick();
        // The new look moves the mallet from behind the puck to past it within a single tick.
        lookAt(serving, AirHockeyBlock.toWorld(master, f, 0, 0, a ? -0.38 : 0.38));
        SERVER.tick();
        // The puck's fourth value must no longer be zero after that single tick.
        assertTrue(last(p, AirHockeyNetworking.StatePayload.TYPE).puck()[3] != 0F);
    }

    @Test
    void danceStartsAreRefusedAndForgedRunsRejected() {
        ServerPlayer p = player("Stepper", 80);
        // The second player stands at (81, 64, -1), beside the first.
        ServerPlayer q = ExampleHost.join(SERVER, "Waiter", new BlockPos(81, 64, -1));
        BlockPos pad = place(p, ModBlocks.DANCE_DASH);
        String song = "insert_coin";
        tokens(p, 1);
        // One token is less than the start price, so the start is refused.
        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        assertEquals(DanceNetworking.START_NO_FUNDS, last(p, DanceNetworking.StartedPayload.TYPE).status());
        tokens(p, 6);
        send(p, new DanceNetworking.StartPayload(pad, song, 3));
        // Option 3 is refused as invalid, and no tokens are taken for it.
        assertEquals(DanceNetworking.START_INVALID, last(p, DanceNetworking.StartedPayload.TYPE).status());
        assertEquals(6, count(p, ModItems.ARCADE_TOKEN));

        // A start the screen never took is aborted: the tokens come back, nothing counts as played, the machine is free.
        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        DanceNetworking.StartedPayload started = last(p, DanceNetworking.StartedPayload.TYPE);
        tokens(q, 2);
        send(q, new DanceNetworking.StartPayload(pad, song, 0));
        // While the first player's start is open, the pad refuses a second player as busy.
        assertEquals(DanceNetworking.START_BUSY, last(q, DanceNetworking.StartedPayload.TYPE).status());
        send(p, new DanceNetworking.AbortPayload(pad, started.token()));
        assertEquals(6, count(p, ModItems.ARCADE_TOKEN));
        // The abort left the spent-tokens stat at zero.
        assertEquals(0, ArcadeProgress.stat(p, ArcadeProgress.TOKENS_SPENT));

        // A perfect result sent at once, with no steps danced, is refused and pays nothing; kept, it counts as played.
        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        started = last(p, DanceNetworking.StartedPayload.TYPE);
        int notes = JsonParser.parseString(started.json()).getAsJsonObject().getAsJsonArray("notes").size();
        int[] perfect = new int[notes];
        // Every note gets a value from 0 to 6, cycling with its index.
        for (int i = 0; i < notes; i++) perfect[i] = i % 7;
        send(p, new DanceNetworking.SubmitPayload(pad, started.token(), perfect));
        // Sent straight after the start, with no steps, the result is not accepted.
        assertFalse(last(p, DanceNetworking.ResultPayload.TYPE).accepted());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        // The start's 2 tokens are kept and counted as spent.
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));
        assertEquals(2, ArcadeProgress.stat(p, ArcadeProgress.TOKENS_SPENT));
    }

    @Test
    void raceAndGardenRefuseBadStartsAndForgedRuns() {
        ServerPlayer p = player("Cheat", 100);
        BlockPos cab = place(p, ModBlocks.RACE_CABINET);
        // One token: too few for a race start.
        tokens(p, 1);
        ExampleHost.click(p, cab, Direction.NORTH);
        send(p, new RaceNetworking.StartPayload(cab, 0));
        assertEquals(RaceNetworking.START_NO_FUNDS, last(p, RaceNetworking.StartedPayload.TYPE).status());
        // Track 2 is refused as invalid.
        send(p, new RaceNetworking.StartPayload(cab, 2));
        assertEquals(RaceNetworking.START_INVALID, last(p, RaceNetworking.StartedPayload.TYPE).status());
        // Four tokens, so the start on track 1 can be paid.
        tokens(p, 4);
        send(p, new RaceNetworking.StartPayload(cab, 1));
        RaceNetworking.StartedPayload started = last(p, RaceNetworking.StartedPayload.TYPE);
        assertEquals(RaceNetworking.START_OK, started.status());
        // Held "steer left" into the fence never finishes the race.
        byte[] fence = new byte[RaceSim.MAX_TICKS];
        Arrays.fill(fence, (byte) RaceSim.LEFT);
        send(p, new RaceNetworking.SubmitPayload(cab, started.token(), fence));
        // Place 0 marks a race that never finished.
        assertEquals(0, last(p, RaceNetworking.ResultPayload.TYPE).place());
        // A restart within 750 ms is refused before any charge.
        send(p, new RaceNetworking.StartPayload(cab, 1));
        assertEquals(RaceNetworking.START_INVALID, last(p, RaceNetworking.StartedPayload.TYPE).status());
        // Only the first track 1 start was charged: 4 - 2 = 2 tokens left, and no tickets.
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));

        BlockPos garden = new BlockPos(103, 64, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.GARDEN_DEFENSE));
        // Clicking the floor block at (103, 63, 0) puts the machine at (103, 64, 0), next to the
        // cabinet.
        ExampleHost.click(p, garden.below(), Direction.UP);
        tokens(p, 3);
        // Level 1 stays locked until level 0 is won.
        send(p, new GardenNetworking.StartPayload(garden, 1, 7));
        assertEquals(GardenNetworking.START_LOCKED, last(p, GardenNetworking.StartedPayload.TYPE).status());
        // Card mask 1 << 5 is refused as invalid.
        send(p, new GardenNetworking.StartPayload(garden, 0, 1 << 5));
        assertEquals(GardenNetworking.START_INVALID, last(p, GardenNetworking.StartedPayload.TYPE).status());
        send(p, new GardenNetworking.StartPayload(garden, 0, 7));
        GardenNetworking.StartedPayload run = last(p, GardenNetworking.StartedPayload.TYPE);
        // The accepted start cost 1 of the 3 tokens.
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
        // A dispenser planted before there is sun for it is caught by the replay.
        int[] forged = {1 << 11 | 1 << 7, 2 << 11 | 1 << 7 | 1 << 4};
        // 60000 ms is far more than the 100 ticks (5000 ms) claimed, so it is the replay that
        // rejects the run.
        elapse(GardenManager.class, p, 60_000);
        send(p, new GardenNetworking.SubmitPayload(garden, run.token(), 100, forged));
        assertFalse(last(p, GardenNetworking.ResultPayload.TYPE).valid());
        send(p, new GardenNetworking.BuyPayload(garden, 100));
        // A BuyPayload for 100 is answered with a progress message code of 2.
        assertEquals(2, last(p, GardenNetworking.ProgressPayload.TYPE).message());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
    }
}
