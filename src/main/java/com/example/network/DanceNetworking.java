/*
 * Defines the dance machine's wire protocol as eight payload records, each with a type id in the
 * minigamesarcade namespace and a codec whose reader takes fields back in exactly the order its
 * writer puts them. Four go server to client (song menu with top scores, start status with chart,
 * step effects, graded result) and four go client to server (start, step, submit, abort). The long
 * token that StartedPayload hands out is carried back in every step, submit and abort payload.
 * register() binds each type to its direction and passes the incoming four to DanceManager on the
 * server thread.
 */
package com.example.network;

import com.example.arcade.DanceManager;
import com.example.arcade.ScoreEntry;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dance machine protocol: song select, chart start, per-step updates, result
 * submission, abort and the graded result.
 */
public final class DanceNetworking {

    // start results
    public static final int START_OK = 0;
    /**
     * ok() treats START_FREE as a success, the same as START_OK, so the client will play the
     * returned chart in either case; codes 2 to 5 make ok() false.
     */
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    public static final int START_BUSY = 4;
    public static final int START_NO_SONG = 5;

    // Wire limits for strings, the chart JSON and the number of submitted results.
    private static final int MAX_STR = 64;
    /**
     * Both sides use this cap for the chart string, and readUtf fails on a longer string, so a
     * chart over a million characters cannot be delivered.
     */
    private static final int MAX_JSON = 1_000_000;
    /**
     * Bounds the array length that SubmitPayload's reader will accept; the check runs before the
     * array is allocated.
     */
    private static final int MAX_STEPS = 5000;

    /**
     * Every payload type id comes from here, so each path passed in must be distinct or two types
     * would share an id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** song catalog entry as shown on the machine's menu. */
    public record SongInfo(String id, String title, String artist, int bpm, int seconds,
                           int[] levels, int[] steps) {
        /**
         * Writes exactly three difficulties, each as a level then a step count, so levels and
         * steps need at least three entries or indexing throws; read() below mirrors this
         * interleaved order.
         */
        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(id, 256); buf.writeUtf(title, MAX_STR); buf.writeUtf(artist, MAX_STR);
            buf.writeVarInt(bpm); buf.writeVarInt(seconds);
            for (int d = 0; d < 3; d++) { buf.writeVarInt(levels[d]); buf.writeVarInt(steps[d]); }
        }
        static SongInfo read(RegistryFriendlyByteBuf buf) {
            String id = buf.readUtf(256), title = buf.readUtf(MAX_STR), artist = buf.readUtf(MAX_STR);
            int bpm = buf.readVarInt(), seconds = buf.readVarInt();
            // Always three slots, matching the fixed loop count in write().
            int[] lv = new int[3], st = new int[3];
            for (int d = 0; d < 3; d++) { lv[d] = buf.readVarInt(); st[d] = buf.readVarInt(); }
            return new SongInfo(id, title, artist, bpm, seconds, lv, st);
        }
    }

    /** machine -> player: open the song-select screen. */
    public record OpenPayload(BlockPos pos, List<SongInfo> songs, Map<String, List<ScoreEntry>> tops)
            implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("dance_open"));
        /**
         * Layout: position, song count, the songs, then the map size and, per song id (up to 300
         * chars), a list of name and score pairs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.songs.size());
                    for (SongInfo s : p.songs) s.write(buf);
                    buf.writeVarInt(p.tops.size());
                    for (var e : p.tops.entrySet()) {
                        buf.writeUtf(e.getKey(), 300);
                        buf.writeVarInt(e.getValue().size());
                        for (ScoreEntry s : e.getValue()) { buf.writeUtf(s.name(), MAX_STR); buf.writeVarInt(s.score()); }
                    }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    // The writer sends the true sizes but the reader clamps them (512 songs, 2048
                    // score lists, 10 entries each), so the sender has to stay within these or the
                    // unread records would be taken as later fields; for example 12 entries in a
                    // list would leave 2 name and score pairs to be read as the next song id.
                    int n = Math.min(buf.readVarInt(), 512);
                    List<SongInfo> songs = new ArrayList<>();
                    for (int i = 0; i < n; i++) songs.add(SongInfo.read(buf));
                    int t = Math.min(buf.readVarInt(), 2048);
                    // Keys come from iterating a map on the writer side, so each song id appears
                    // once and put() never overwrites.
                    Map<String, List<ScoreEntry>> tops = new HashMap<>();
                    for (int i = 0; i < t; i++) {
                        String sid = buf.readUtf(300);
                        int k = Math.min(buf.readVarInt(), 10);
                        List<ScoreEntry> list = new ArrayList<>();
                        for (int j = 0; j < k; j++) list.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
                        tops.put(sid, list);
                    }
                    return new OpenPayload(pos, songs, tops);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** player -> machine: play this song on this difficulty. */
    public record StartPayload(BlockPos pos, String song, int difficulty)
            implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("dance_start"));
        /**
         * The song id is limited to 256 chars, the same limit SongInfo uses for ids.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeUtf(p.song, 256); buf.writeVarInt(p.difficulty); },
                buf -> new StartPayload(buf.readBlockPos(), buf.readUtf(256), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * machine -> player: the start status and generated chart. {@link #ok()} is true
     * for START_OK or START_FREE; {@code json} carries the chart.
     */
    public record StartedPayload(BlockPos pos, int status, long token, String song,
                                 int difficulty, String json) implements CustomPacketPayload {
        public static final Type<StartedPayload> TYPE = new Type<>(id("dance_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos); buf.writeVarInt(p.status); buf.writeLong(p.token);
                    // The chart JSON goes last and is the only field that uses MAX_JSON.
                    buf.writeUtf(p.song, 256); buf.writeVarInt(p.difficulty); buf.writeUtf(p.json, MAX_JSON);
                },
                buf -> new StartedPayload(buf.readBlockPos(), buf.readVarInt(), buf.readLong(),
                        buf.readUtf(256), buf.readVarInt(), buf.readUtf(MAX_JSON)));
        /**
         * Derived from status alone; json, token and the other fields are still decoded whatever
         * the status.
         */
        public boolean ok() { return status == START_OK || status == START_FREE; }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** player -> machine: one step with its lane, judgement and current combo/score/life. */
    public record StepPayload(BlockPos pos, long token, int lane, int judge, int combo,
                              int score, int life) implements CustomPacketPayload {
        public static final Type<StepPayload> TYPE = new Type<>(id("dance_step"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StepPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Lane and judgement travel as single bytes: writeByte keeps the low 8 bits
                    // and readByte returns a signed value, so they round-trip only within
                    // -128..127 (200 would come back as -56). Combo, score and life are varints,
                    // where a negative value costs five bytes.
                    buf.writeBlockPos(p.pos); buf.writeLong(p.token); buf.writeByte(p.lane);
                    buf.writeByte(p.judge); buf.writeVarInt(p.combo); buf.writeVarInt(p.score);
                    buf.writeVarInt(p.life);
                },
                buf -> new StepPayload(buf.readBlockPos(), buf.readLong(), buf.readByte(),
                        buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** machine -> player: a step's effect (lane, judgement, combo/score/life). */
    public record StepFxPayload(BlockPos pos, int lane, int judge, int combo, int score,
                                int life) implements CustomPacketPayload {
        public static final Type<StepFxPayload> TYPE = new Type<>(id("dance_step_fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StepFxPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos); buf.writeByte(p.lane); buf.writeByte(p.judge);
                    buf.writeVarInt(p.combo); buf.writeVarInt(p.score); buf.writeVarInt(p.life);
                },
                buf -> new StepFxPayload(buf.readBlockPos(), buf.readByte(), buf.readByte(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** player -> machine: the results of the run, one value per entry. */
    public record SubmitPayload(BlockPos pos, long token, int[] results)
            implements CustomPacketPayload {
        public static final Type<SubmitPayload> TYPE = new Type<>(id("dance_submit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos); buf.writeLong(p.token);
                    buf.writeVarInt(p.results.length);
                    // Zigzag maps signed to unsigned so small magnitudes stay short: 0→0, -1→1,
                    // 1→2, -2→3. For r = -1, (-2) ^ (-1) = 1, a one-byte varint instead of five.
                    for (int r : p.results) buf.writeVarInt((r << 1) ^ (r >> 31)); // zigzag: -1 is tiny
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos(); long token = buf.readLong();
                    int n = buf.readVarInt();
                    // Rejects the count before allocating so a huge claimed length cannot size the
                    // array; n < 0 catches a varint beyond Integer.MAX_VALUE, which reads back as
                    // negative.
                    if (n < 0 || n > MAX_STEPS) throw new IllegalArgumentException("too many dance results: " + n);
                    int[] r = new int[n];
                    // Inverse zigzag: z = 1 gives 0 ^ -1 = -1, and z = 4 gives 2 ^ 0 = 2.
                    for (int i = 0; i < n; i++) { int z = buf.readVarInt(); r[i] = (z >>> 1) ^ -(z & 1); }
                    return new SubmitPayload(pos, token, r);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** player -> machine: abandon the run. */
    public record AbortPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final Type<AbortPayload> TYPE = new Type<>(id("dance_abort"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AbortPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeLong(p.token); },
                buf -> new AbortPayload(buf.readBlockPos(), buf.readLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** machine -> player: the graded outcome and the top scores. */
    public record ResultPayload(BlockPos pos, boolean accepted, int score, int grade,
                                int tickets, int jackpot, int rank, boolean fullCombo,
                                List<ScoreEntry> top) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("dance_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos); buf.writeBoolean(p.accepted); buf.writeVarInt(p.score);
                    // Grade and rank are shifted up by one so that -1 is sent as 0, a one-byte
                    // varint, instead of five bytes; the reader subtracts the 1 again.
                    buf.writeVarInt(p.grade + 1); buf.writeVarInt(p.tickets); buf.writeVarInt(p.jackpot);
                    buf.writeVarInt(p.rank + 1); buf.writeBoolean(p.fullCombo);
                    buf.writeVarInt(p.top.size());
                    for (ScoreEntry s : p.top) { buf.writeUtf(s.name(), MAX_STR); buf.writeVarInt(s.score()); }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos(); boolean acc = buf.readBoolean();
                    int score = buf.readVarInt(), grade = buf.readVarInt() - 1;
                    int tickets = buf.readVarInt(), jackpot = buf.readVarInt();
                    int rank = buf.readVarInt() - 1; boolean fc = buf.readBoolean();
                    // The writer does not clamp, so the server must send at most 10 top scores or
                    // the extra entries are left unread.
                    int n = Math.min(buf.readVarInt(), 10);
                    List<ScoreEntry> top = new ArrayList<>();
                    for (int i = 0; i < n; i++) top.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
                    return new ResultPayload(pos, acc, score, grade, tickets, jackpot, rank, fc, top);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private DanceNetworking() {}

    /**
     * Binds each server-to-client type to its codec so it can be encoded for sending, and each
     * client-to-server type before its receiver is added.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StepFxPayload.TYPE, StepFxPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StepPayload.TYPE, StepPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AbortPayload.TYPE, AbortPayload.CODEC);

        // The player is taken from the context at once, and the DanceManager call is queued with
        // server().execute so it runs on the server's main thread. The three receivers below
        // follow the same pattern.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(StepPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.step(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.submit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.abort(player, payload));
        });
    }
}
