/*
 * Defines the race game's wire format: three server-to-client payloads (open board, started,
 * result) and three client-to-server payloads (start, submit, abort), each a record with a
 * fixed-order StreamCodec. register binds every type to its codec in the matching direction and
 * routes each incoming client payload to RaceManager on the server thread, so it must run before
 * any of these payloads are sent or received. Started, submit and abort each carry a long token
 * alongside the block position. Both sides size per-track data from RaceSim.TRACKS and cap byte
 * arrays at RaceSim.MAX_TICKS, so those values must match on client and server.
 */
package com.example.network;

import com.example.arcade.RaceManager;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Payloads của cuộc đua: open/start/started/submit/abort/result. */
public final class RaceNetworking {

    /**
     * Status codes carried in StartedPayload.status; ok() treats START_OK and START_FREE as a
     * successful start and every other code as a refusal.
     */
    public static final int START_OK = 0;
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    public static final int START_NOT_SEATED = 4;

    /**
     * Upper bound, in characters, for every string written or read here; writeUtf and readUtf
     * throw on longer strings instead of truncating.
     */
    private static final int MAX_STR = 64;

    /**
     * All payload ids share the minigamesarcade namespace, so the path alone must be unique among
     * these payloads.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Writes a count, then that many name/score pairs, truncated to the first 10; with 13 entries
     * the count is 10 and entries 10 to 12 are dropped, and an empty list writes just a 0.
     */
    private static void writeTop(RegistryFriendlyByteBuf buf, List<ScoreEntry> top) {
        buf.writeVarInt(Math.min(10, top.size()));
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            buf.writeUtf(top.get(i).name(), MAX_STR);
            buf.writeVarInt(top.get(i).score());
        }
    }

    private static List<ScoreEntry> readTop(RegistryFriendlyByteBuf buf) {
        // The count is clamped to 10 to mirror writeTop, so a board never holds more than ten rows
        // after decoding.
        int n = Math.min(10, buf.readVarInt());
        List<ScoreEntry> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
        return list;
    }

    // S→C: mở bảng race. Top-10 + kỷ lục cho mỗi track.
    public record OpenPayload(BlockPos pos, int cost, List<List<ScoreEntry>> laps,
                              List<String> recordNames, int[] recordCs) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("race_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // No track count is sent: the writer emits exactly RaceSim.TRACKS.length
                    // blocks and the reader loops the same number of times, so both must agree.
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.cost);
                    for (int t = 0; t < RaceSim.TRACKS.length; t++) {
                        // Short inputs are padded so the stream length stays fixed: with 3 tracks
                        // but only 2 boards, track 2 is written as an empty board, an empty record
                        // name and a recordCs value of 0.
                        writeTop(buf, t < p.laps.size() ? p.laps.get(t) : List.of());
                        buf.writeUtf(t < p.recordNames.size() ? p.recordNames.get(t) : "", MAX_STR);
                        buf.writeVarInt(t < p.recordCs.length ? p.recordCs[t] : 0);
                    }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    int cost = buf.readVarInt();
                    List<List<ScoreEntry>> laps = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    // Sized from TRACKS rather than from the stream, and filled in the same
                    // per-track order (board, name, value) the writer used.
                    int[] cs = new int[RaceSim.TRACKS.length];
                    for (int t = 0; t < RaceSim.TRACKS.length; t++) {
                        laps.add(readTop(buf));
                        names.add(buf.readUtf(MAX_STR));
                        cs[t] = buf.readVarInt();
                    }
                    return new OpenPayload(pos, cost, laps, names, cs);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // C→S: bắt đầu đua trên track đã chọn.
    public record StartPayload(BlockPos pos, int track) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("race_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.track); },
                buf -> new StartPayload(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // S→C: xuất phát — status, token, seed track + ghost.
    public record StartedPayload(BlockPos pos, int status, long token,
                                 int track, long seed, byte[] ghost, String ghostName)
            implements CustomPacketPayload {
        public static final Type<StartedPayload> TYPE = new Type<>(id("race_started"));
        /**
         * The stream carries no field tags, so the reader below must consume fields in exactly
         * this order; it also caps the ghost array at RaceSim.MAX_TICKS bytes and fails to decode
         * anything longer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.status);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.track);
                    buf.writeLong(p.seed);
                    buf.writeByteArray(p.ghost);
                    buf.writeUtf(p.ghostName, MAX_STR);
                },
                buf -> new StartedPayload(buf.readBlockPos(), buf.readVarInt(), buf.readLong(),
                        buf.readVarInt(), buf.readLong(), buf.readByteArray(RaceSim.MAX_TICKS), buf.readUtf(MAX_STR)));

        /**
         * Lets the client tell success from refusal without listing codes; START_FREE counts as
         * started just as START_OK does.
         */
        public boolean ok() { return status == START_OK || status == START_FREE; }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // C→S: gửi input (tối đa 4800 byte).
    public record SubmitPayload(BlockPos pos, long token, byte[] inputs) implements CustomPacketPayload {
        public static final Type<SubmitPayload> TYPE = new Type<>(id("race_submit"));
        /**
         * Inputs are read with a cap of RaceSim.MAX_TICKS bytes, so a longer submission fails to
         * decode and never reaches RaceManager.submit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeLong(p.token); buf.writeByteArray(p.inputs); },
                buf -> new SubmitPayload(buf.readBlockPos(), buf.readLong(),
                        buf.readByteArray(RaceSim.MAX_TICKS)));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // C→S: bỏ cuộc.
    public record AbortPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final Type<AbortPayload> TYPE = new Type<>(id("race_abort"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AbortPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeLong(p.token); },
                buf -> new AbortPayload(buf.readBlockPos(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // S→C: kết quả.
    public record ResultPayload(BlockPos pos, int place, int timeCs, int bestLapCs,
                                int tickets, int jackpot, int lapRank, boolean newRecord,
                                boolean underPar) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("race_result"));
        /**
         * Nine fields in fixed order; the two booleans come last and are read back in the same
         * order, so swapping them in either lambda would swap newRecord and underPar.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.place);
                    buf.writeVarInt(p.timeCs);
                    buf.writeVarInt(p.bestLapCs);
                    buf.writeVarInt(p.tickets);
                    buf.writeVarInt(p.jackpot);
                    // The shift keeps the no-rank value non-negative, since a VarInt of -1 takes
                    // five bytes; the reader subtracts 1 again, so rank 4 goes out as 5 and comes
                    // back as 4.
                    buf.writeVarInt(p.lapRank + 1); // -1→0
                    buf.writeBoolean(p.newRecord);
                    buf.writeBoolean(p.underPar);
                },
                buf -> new ResultPayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1,
                        buf.readBoolean(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AbortPayload.TYPE, AbortPayload.CODEC);

        // Each handler reads the player on the network thread, then hands the work to
        // server.execute so RaceManager runs on the main server thread alongside world state.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> RaceManager.start(sp, p));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> RaceManager.submit(sp, p));
        });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> RaceManager.abort(sp, p));
        });
    }
}
