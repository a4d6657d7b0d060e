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

    private static final MinecraftServer SERVER = ExampleHost.start();

    /** A player standing on a stone floor at x, facing south, holding the item; returns the player. */
    private static ServerPlayer player(String name, int x) {
        BlockPos floor = new BlockPos(x, 63, 0);
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -4; dz <= 4; dz++)
                SERVER.overworld().setBlockAndUpdate(floor.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        return ExampleHost.join(SERVER, name, floor.above().north());
    }

    /** The player places the block on the floor in front of them; returns where it went. */
    private static BlockPos place(ServerPlayer p, ItemLike block) {
        BlockPos floor = p.blockPosition().below().south();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(block));
        ExampleHost.click(p, floor, Direction.UP);
        return floor.above();
    }

    private static void tokens(ServerPlayer p, int n) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ARCADE_TOKEN, n));
    }

    private static int count(ServerPlayer p, ItemLike item) {
        return p.getInventory().countItem(item.asItem());
    }

    /** The client sends a payload; the server runs it on its next tick. */
    private static void send(ServerPlayer p, CustomPacketPayload payload) {
        p.connection.receive(payload);
        SERVER.tick();
    }

    private static <T extends CustomPacketPayload> T last(ServerPlayer p, CustomPacketPayload.Type<T> type) {
        List<T> list = p.connection.sentPayloads(type);
        assertFalse(list.isEmpty(), "no " + type.id());
        return list.get(list.size() - 1);
    }

    /** Wall-clock time passes for the player's session in a manager: its millisecond stamps move back. */
    @SuppressWarnings("unchecked")
    private static void elapse(Class<?> manager, ServerPlayer p, long ms) {
        try {
            Field f = manager.getDeclaredField("SESSIONS");
            f.setAccessible(true);
            Map<Object, Object> sessions = (Map<Object, Object>) f.get(null);
            Object s = sessions.get(p.getUUID());
            Class<?> c = s.getClass();
            if (c.isRecord()) {
                RecordComponent[] rc = c.getRecordComponents();
                Object[] args = new Object[rc.length];
                Class<?>[] types = new Class<?>[rc.length];
                for (int i = 0; i < rc.length; i++) {
                    rc[i].getAccessor().setAccessible(true);
                    args[i] = rc[i].getAccessor().invoke(s);
                    types[i] = rc[i].getType();
                    if (rc[i].getName().endsWith("Ms")) args[i] = (Long) args[i] - ms;
                }
                Constructor<?> k = c.getDeclaredConstructor(types);
                k.setAccessible(true);
                sessions.put(p.getUUID(), k.newInstance(args));
            } else {
                for (Field sf : c.getDeclaredFields()) {
                    sf.setAccessible(true);
                    if (sf.getName().endsWith("Ms")) sf.setLong(s, sf.getLong(s) - ms);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void danceFromOpenToPaidResult() {
        ServerPlayer p = player("Dancer", 0);
        BlockPos pad = place(p, ModBlocks.DANCE_DASH);
        tokens(p, 5);
        ExampleHost.click(p, pad, Direction.UP);
        DanceNetworking.OpenPayload open = last(p, DanceNetworking.OpenPayload.TYPE);
        assertEquals(pad, open.pos());
        String song = open.songs().get(0).id();

        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        DanceNetworking.StartedPayload started = last(p, DanceNetworking.StartedPayload.TYPE);
        assertEquals(DanceNetworking.START_OK, started.status());
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        // The dancer steps on every note in time, a few ms off either way.
        JsonObject chart = JsonParser.parseString(started.json()).getAsJsonObject();
        JsonArray notes = chart.getAsJsonArray("notes");
        int[] results = new int[notes.size()];
        long now = 0;
        for (int i = 0; i < notes.size(); i++) {
            JsonArray n = notes.get(i).getAsJsonArray();
            elapse(DanceManager.class, p, n.get(0).getAsInt() - now);
            now = n.get(0).getAsInt();
            results[i] = (i * 7) % 61 - 30;
            send(p, new DanceNetworking.StepPayload(pad, started.token(), n.get(1).getAsInt(), 0, i + 1, 0, 1000));
        }
        elapse(DanceManager.class, p, chart.get("length").getAsInt() - now);
        send(p, new DanceNetworking.SubmitPayload(pad, started.token(), results));

        DanceNetworking.ResultPayload result = last(p, DanceNetworking.ResultPayload.TYPE);
        assertTrue(result.accepted());
        assertEquals(0, result.grade());
        assertTrue(result.fullCombo());
        assertEquals(13, result.tickets());
        assertEquals(13, count(p, ModItems.PRIZE_TICKET));
        assertEquals(p.getName().getString(), result.top().get(0).name());
    }

    /** A racer's inputs: RaceSim's own pig and driver on the seeded course (noisier after the first try). */
    private static byte[] drive(int track, long seed, int attempt) throws ReflectiveOperationException {
        Class<?> cc = Class.forName("com.example.arcade.RaceSim$Course"), pc = Class.forName("com.example.arcade.RaceSim$Pig");
        Constructor<?> course = cc.getDeclaredConstructor(RaceSim.Track.class, long.class), pig = pc.getDeclaredConstructor(double.class);
        Method driver = RaceSim.class.getDeclaredMethod("drive", cc, pc, double.class, Random.class);
        Method step = pc.getDeclaredMethod("step", cc, int.class, int.class);
        Field finish = pc.getDeclaredField("finishTick");
        for (var a : new AccessibleObject[]{course, pig, driver, step, finish}) a.setAccessible(true);
        RaceSim.Track t = RaceSim.TRACKS[track];
        Object c = course.newInstance(t, seed), me = pig.newInstance(-t.halfWidth() * 0.75);
        Random noise = new Random(attempt);
        java.io.ByteArrayOutputStream inputs = new java.io.ByteArrayOutputStream();
        for (int tick = 1; finish.getInt(me) < 0; tick++) {
            int in = (Integer) driver.invoke(null, c, me, attempt == 0 ? 1.0 : 0.97, noise);
            step.invoke(me, c, in, tick);
            inputs.write(in);
        }
        return inputs.toByteArray();
    }

    @Test
    void pigRushFromSeatToPaidPlace() throws ReflectiveOperationException {
        ServerPlayer p = player("Racer", 20);
        BlockPos cab = place(p, ModBlocks.RACE_CABINET);
        tokens(p, 5);
        ExampleHost.click(p, cab, Direction.NORTH);
        assertTrue(p.getVehicle() instanceof SeatEntity);
        assertEquals(cab, last(p, RaceNetworking.OpenPayload.TYPE).pos());

        send(p, new RaceNetworking.StartPayload(cab, 0));
        RaceNetworking.StartedPayload started = last(p, RaceNetworking.StartedPayload.TYPE);
        assertEquals(0, started.status());
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));

        // The best of a few drives on the server's seed is the one the racer sends.
        byte[] inputs = null;
        RaceSim.Result best = null;
        for (int attempt = 0; attempt < 30 && (best == null || best.place() > 1); attempt++) {
            byte[] in = drive(0, started.seed(), attempt);
            RaceSim.Result r = RaceSim.replay(0, started.seed(), started.ghost(), in);
            if (best == null || r.place() < best.place()) { best = r; inputs = in; }
        }
        elapse(RaceManager.class, p, best.ticks() * 50L + 3000);
        send(p, new RaceNetworking.SubmitPayload(cab, started.token(), inputs));

        RaceNetworking.ResultPayload result = last(p, RaceNetworking.ResultPayload.TYPE);
        assertEquals(best.place(), result.place());
        assertEquals(best.timeCs(), result.timeCs());
        boolean underPar = best.place() == 1 && best.timeCs() <= ArcadeEconomy.raceParCs(0);
        assertEquals(ArcadeEconomy.raceTickets(best.place(), underPar), result.tickets());
        assertEquals(underPar, result.jackpot() > 0);
        assertEquals(result.tickets() + result.jackpot(), count(p, ModItems.PRIZE_TICKET));
        assertTrue(result.newRecord());
        assertEquals(0, result.lapRank());
    }

    /**
     * The actions a player records on level 1 with sunflower, dispenser and cobble wall: five sunflowers, then
     * dispensers (one per 500 mob health) and a wall in a lane as mobs walk in, as soon as sun and recharge allow.
     */
    private static int[] garden(long seed) throws ReflectiveOperationException {
        Method waves = GardenSim.class.getDeclaredMethod("waves", int.class, long.class);
        waves.setAccessible(true);
        List<int[]> wants = new ArrayList<>(); // card, lane, column, from tick
        for (int lane = 0; lane < 5; lane++) wants.add(new int[]{0, lane, 0, 1});
        int[] hp = new int[5], dispensers = new int[5];
        boolean[] wall = new boolean[5];
        for (Object spawn : (List<?>) waves.invoke(null, 0, seed)) {
            int[] v = new int[3];
            String[] names = {"tick", "type", "lane"};
            for (int i = 0; i < 3; i++) {
                Method m = spawn.getClass().getDeclaredMethod(names[i]);
                m.setAccessible(true);
                v[i] = (Integer) m.invoke(spawn);
            }
            int lane = v[2];
            hp[lane] += new int[]{200, 150, 1000, 6000}[v[1]];
            while (dispensers[lane] < 4 && hp[lane] > 500 * dispensers[lane])
                wants.add(new int[]{1, lane, 1 + dispensers[lane]++, v[0]});
            if (!wall[lane] && hp[lane] >= 600) { wall[lane] = true; wants.add(new int[]{2, lane, 6, v[0]}); }
        }
        wants.sort(Comparator.comparingInt(w -> w[3]));
        int[] cost = {50, 100, 50}, recharge = {150, 150, 600}, ready = new int[3];
        List<Integer> actions = new ArrayList<>(), flowers = new ArrayList<>();
        int sun = 150;
        for (int t = 1; t < GardenSim.MAX_TICKS && !wants.isEmpty(); t++) {
            for (Iterator<int[]> it = wants.iterator(); it.hasNext(); ) {
                int[] w = it.next();
                if (w[3] > t || sun < cost[w[0]]) break;
                if (t < ready[w[0]]) continue;
                sun -= cost[w[0]];
                ready[w[0]] = t + recharge[w[0]];
                actions.add(t << 11 | w[0] << 7 | w[1] << 4 | w[2]);
                if (w[0] == 0) flowers.add(t);
                it.remove();
            }
            if (t % 120 == 0) sun += 25;
            for (int planted : flowers) if ((t - planted + 1) % 360 == 0) sun += 25;
        }
        // The run ends when the last mob falls (or one gets through); nothing is planted after that.
        int end = GardenSim.replay(0, seed, GardenSim.cardsOf(7), actions.stream().mapToInt(i -> i).toArray(),
                GardenSim.MAX_TICKS).ticks();
        return actions.stream().mapToInt(i -> i).filter(a -> a >>> 11 <= end).toArray();
    }

    @Test
    void gardenDefenseFromOpenToPaidResult() throws ReflectiveOperationException {
        ServerPlayer p = player("Gardener", 40);
        BlockPos machine = place(p, ModBlocks.GARDEN_DEFENSE);
        tokens(p, 5);
        ExampleHost.click(p, machine, Direction.NORTH);
        GardenNetworking.OpenPayload open = last(p, GardenNetworking.OpenPayload.TYPE);
        assertEquals(7, open.view().loadout());

        send(p, new GardenNetworking.StartPayload(machine, 0, open.view().loadout()));
        GardenNetworking.StartedPayload started = last(p, GardenNetworking.StartedPayload.TYPE);
        assertEquals(0, started.status());
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));

        int[] cards = GardenSim.cardsOf(started.loadout()), actions = garden(started.seed());
        GardenSim.Result best = GardenSim.replay(0, started.seed(), cards, actions,
                GardenSim.replay(0, started.seed(), cards, actions, GardenSim.MAX_TICKS).ticks());
        elapse(GardenManager.class, p, best.ticks() * 50L);
        send(p, new GardenNetworking.SubmitPayload(machine, started.token(), best.ticks(), actions));

        GardenNetworking.ResultPayload result = last(p, GardenNetworking.ResultPayload.TYPE);
        assertTrue(result.valid());
        assertEquals(best.won(), result.won());
        assertEquals(best.score(), result.score());
        int tickets = ArcadeEconomy.gardenTickets(0, best.won(), best.wavesCleared());
        assertEquals(tickets, result.tickets());
        assertEquals(tickets, count(p, ModItems.PRIZE_TICKET));
        assertEquals(best.score(), result.view().best()[0]);
        assertEquals(best.won() ? 1 : 0, result.view().unlocked());
        assertTrue(result.view().coins() > 0);
    }

    /** The player turns to look at a point. */
    private static void lookAt(ServerPlayer p, Vec3 at) {
        Vec3 d = at.subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.hypot(d.x, d.z))));
    }

    /** The last message the player saw with this translation key. */
    private static MutableComponent message(ServerPlayer p, String key) {
        for (int i = p.shownMessages.size() - 1; i >= 0; i--)
            if (p.shownMessages.get(i).message() instanceof MutableComponent m && key.equals(m.getKey())) return m;
        return null;
    }

    @Test
    void airHockeyAgainstTheComputerPaysTheWin() {
        ServerPlayer p = player("Hockey", 60);
        BlockPos master = place(p, ModBlocks.AIR_HOCKEY);
        Direction f = SERVER.overworld().getBlockState(master).getValue(AirHockeyBlock.FACING);
        tokens(p, 5);
        p.setShiftKeyDown(true); // a sneak-click takes the A side and starts against the computer at once
        ExampleHost.click(p, master, Direction.UP);
        p.setShiftKeyDown(false);
        SERVER.tick();
        assertEquals(3, count(p, ModItems.ARCADE_TOKEN));
        assertEquals(0, last(p, AirHockeyNetworking.SeatPayload.TYPE).side());

        // The mallet follows the look: behind the puck toward the far goal in the own half, else on guard.
        MutableComponent won = null;
        for (int t = 0; t < 4000 && won == null; t++) {
            float[] puck = last(p, AirHockeyNetworking.StatePayload.TYPE).puck();
            double x = 0.4 + (puck[0] - 1.0) * 0.6, z = 0.4;
            if (puck[1] < AirHockeySim.LENGTH / 2) {
                double ax = 1.0 - puck[0], az = AirHockeySim.LENGTH - puck[1], d = Math.hypot(ax, az);
                x = puck[0] - ax / d * 0.1;
                z = puck[1] - az / d * 0.1;
            }
            lookAt(p, AirHockeyBlock.toWorld(master, f, x - AirHockeySim.WIDTH / 2, 0, z - AirHockeySim.LENGTH / 2));
            SERVER.tick();
            won = message(p, "minigamesarcade.air_hockey.won");
        }
        assertEquals(7, won.getArgs()[0]);
        int against = (Integer) won.getArgs()[1];
        int tickets = ArcadeEconomy.airHockeyTickets(true, ArcadeEconomy.AIRHOCKEY_DEFAULT_DIFFICULTY, against == 0);
        assertEquals(tickets, won.getArgs()[2]);
        assertEquals(tickets, count(p, ModItems.PRIZE_TICKET));
    }

    @Test
    void danceStartsAreRefusedAndForgedRunsRejected() {
        ServerPlayer p = player("Stepper", 80);
        ServerPlayer q = ExampleHost.join(SERVER, "Waiter", new BlockPos(81, 64, -1));
        BlockPos pad = place(p, ModBlocks.DANCE_DASH);
        String song = "insert_coin";
        tokens(p, 1);
        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        assertEquals(DanceNetworking.START_NO_FUNDS, last(p, DanceNetworking.StartedPayload.TYPE).status());
        tokens(p, 6);
        send(p, new DanceNetworking.StartPayload(pad, song, 3));
        assertEquals(DanceNetworking.START_INVALID, last(p, DanceNetworking.StartedPayload.TYPE).status());
        assertEquals(6, count(p, ModItems.ARCADE_TOKEN));

        // A start the screen never took is aborted: the tokens come back and the machine is free again.
        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        DanceNetworking.StartedPayload started = last(p, DanceNetworking.StartedPayload.TYPE);
        tokens(q, 2);
        send(q, new DanceNetworking.StartPayload(pad, song, 0));
        assertEquals(DanceNetworking.START_BUSY, last(q, DanceNetworking.StartedPayload.TYPE).status());
        send(p, new DanceNetworking.AbortPayload(pad, started.token()));
        assertEquals(6, count(p, ModItems.ARCADE_TOKEN));

        // A perfect result sent at once, with no steps danced, is refused and pays nothing.
        send(p, new DanceNetworking.StartPayload(pad, song, 0));
        started = last(p, DanceNetworking.StartedPayload.TYPE);
        int notes = JsonParser.parseString(started.json()).getAsJsonObject().getAsJsonArray("notes").size();
        int[] perfect = new int[notes];
        for (int i = 0; i < notes; i++) perfect[i] = i % 7;
        send(p, new DanceNetworking.SubmitPayload(pad, started.token(), perfect));
        assertFalse(last(p, DanceNetworking.ResultPayload.TYPE).accepted());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertEquals(4, count(p, ModItems.ARCADE_TOKEN));
    }

    @Test
    void raceAndGardenRefuseBadStartsAndForgedRuns() {
        ServerPlayer p = player("Cheat", 100);
        BlockPos cab = place(p, ModBlocks.RACE_CABINET);
        tokens(p, 1);
        ExampleHost.click(p, cab, Direction.NORTH);
        send(p, new RaceNetworking.StartPayload(cab, 0));
        assertEquals(2, last(p, RaceNetworking.StartedPayload.TYPE).status());
        send(p, new RaceNetworking.StartPayload(cab, 2));
        assertEquals(3, last(p, RaceNetworking.StartedPayload.TYPE).status());
        tokens(p, 4);
        send(p, new RaceNetworking.StartPayload(cab, 1));
        RaceNetworking.StartedPayload started = last(p, RaceNetworking.StartedPayload.TYPE);
        assertEquals(0, started.status());
        // Held "steer left" into the fence never finishes the race.
        byte[] fence = new byte[RaceSim.MAX_TICKS];
        Arrays.fill(fence, (byte) RaceSim.LEFT);
        send(p, new RaceNetworking.SubmitPayload(cab, started.token(), fence));
        assertEquals(0, last(p, RaceNetworking.ResultPayload.TYPE).place());
        // A restart within 750 ms is refused before any charge.
        send(p, new RaceNetworking.StartPayload(cab, 1));
        assertEquals(3, last(p, RaceNetworking.StartedPayload.TYPE).status());
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));

        BlockPos garden = new BlockPos(103, 64, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.GARDEN_DEFENSE));
        ExampleHost.click(p, garden.below(), Direction.UP);
        tokens(p, 3);
        send(p, new GardenNetworking.StartPayload(garden, 1, 7));
        assertEquals(4, last(p, GardenNetworking.StartedPayload.TYPE).status());
        send(p, new GardenNetworking.StartPayload(garden, 0, 1 << 5));
        assertEquals(3, last(p, GardenNetworking.StartedPayload.TYPE).status());
        send(p, new GardenNetworking.StartPayload(garden, 0, 7));
        GardenNetworking.StartedPayload run = last(p, GardenNetworking.StartedPayload.TYPE);
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
        // A dispenser planted before there is sun for it is caught by the replay.
        int[] forged = {1 << 11 | 1 << 7, 2 << 11 | 1 << 7 | 1 << 4};
        elapse(GardenManager.class, p, 60_000);
        send(p, new GardenNetworking.SubmitPayload(garden, run.token(), 100, forged));
        assertFalse(last(p, GardenNetworking.ResultPayload.TYPE).valid());
        send(p, new GardenNetworking.BuyPayload(garden, 100));
        assertEquals(2, last(p, GardenNetworking.ProgressPayload.TYPE).message());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
    }
}
