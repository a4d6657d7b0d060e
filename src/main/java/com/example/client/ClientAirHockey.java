package com.example.client;

import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.AirHockeyNetworking;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Air hockey on the client: the seat this client holds (from {@link AirHockeyNetworking.SeatPayload},
 * side -1 = unseated) and the last puck and mallet positions of every nearby table (from
 * {@link AirHockeyNetworking.StatePayload}), which {@link AirHockeyRenderer} draws.
 */
public final class ClientAirHockey {
    /** One table's last state, in table units (AirHockeySim: x across 0..WIDTH, z along 0..LENGTH). */
    public record Table(boolean showPuck, float[] puck, float[] mallets, long atMs) {}

    private static final Map<BlockPos, Table> TABLES = new HashMap<>();
    @Nullable private static BlockPos seat;
    private static int side = -1;

    private ClientAirHockey() {}

    /** The table this client is seated at, or null. */
    @Nullable
    public static BlockPos playingAt() {
        // A seat only counts while the side is non-negative.
        return side >= 0 ? seat : null;
    }

    public static void reset() {
        seat = null;
        side = -1;
    }

    /** The last state of the table at {@code pos}, or null when none came in the last 2 s. */
    @Nullable
    public static Table table(BlockPos pos) {
        Table t = TABLES.get(pos);
        // States older than 2 s read as absent, so a table that stopped sending is no longer
        // drawn. The entry itself stays until disconnect.
        return t == null || System.currentTimeMillis() - t.atMs() > 2000L ? null : t;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.StatePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> TABLES.put(p.pos(),
                        new Table(p.showPuck(), p.puck(), p.mallets(), System.currentTimeMillis()))));
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.SeatPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    if (p.side() >= 0) {
                        seat = p.pos();
                        side = p.side();
                    } else if (p.pos().equals(seat)) {
                        reset();
                    }
                }));
        // Only the table cache is cleared on disconnect. The seat stays until reset() is called.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(TABLES::clear));
    }
}
