/*
 * Relays live video of arcade play from one streaming player to spectators and runs a server-side
 * betting book on each run. Clients announce play at a machine with StreamPayload, which creates a
 * Stream in STREAMS keyed by player. FramePayload frames are then rate-limited and fanned out: HQ
 * frames go to watchers and LQ frames go to nearby non-watchers. Every fifth server tick, tick()
 * prunes stale streams and watchers, closes betting windows and tells each streamer which
 * qualities are wanted. STREAMS, WATCHING and CHEERS are shared static maps, and each network
 * handler reaches them through server.execute. Run hooks settle the book, and ending a stream
 * voids it.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.compat.StreamCodecCompat;
import com.example.item.SpectatorTabletItem;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Spectator seat + live video feeds. */
public final class SpectateNetworking {
    private SpectateNetworking() {}

    private static ResourceLocation id(String path) {
        // Every payload type id shares this namespace, so the channel names seen on the wire are
        // this namespace plus each path below.
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Client → server: playing (or not) at this machine. */
    public record StreamPayload(boolean active, BlockPos pos, String game) implements CustomPacketPayload {
        /**
         * The client sends active=false to stop streaming. The game string is capped at 96 UTF-8
         * characters when decoded, the same cap used by the server-to-client payloads that echo
         * it.
         */
        public static final CustomPacketPayload.Type<StreamPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_stream"));
        /**
         * The three fields are encoded in the order listed, and the constructor receives them in
         * that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StreamPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, StreamPayload::active,
                        BlockPos.STREAM_CODEC, StreamPayload::pos,
                        ByteBufCodecs.stringUtf8(96), StreamPayload::game,
                        StreamPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Frame kinds. They double as indices into Stream.count, so they must stay 0 and 1.
     */
    public static final int LQ = 0;
    public static final int HQ = 1;
    /** {@link FramePayload#flags()} bit: reset. */
    public static final int FLAG_RESET = 0x1;

    /** Radius around a machine within which players receive the low-quality feed. */
    public static final double NEARBY = 20.0;
    /** Bounds for client-supplied frames. */
    public static final int MAX_FRAME_BYTES = 30_000;
    /**
     * Frames wider or taller than this many pixels are dropped by onFrame before any relaying.
     */
    public static final int MAX_DIM = 640;
    /**
     * Maximum HQ frames relayed per stream within one wall-clock second. Any extras that second
     * are silently dropped.
     */
    private static final int HQ_RATE = 25;
    /**
     * Maximum LQ frames relayed per stream per wall-clock second. This is lower than HQ because LQ
     * can fan out to every nearby player.
     */
    private static final int LQ_RATE = 6;

    /** Client → server: one frame of live video. */
    public record FramePayload(int kind, int w, int h, int flags, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FramePayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_frame"));
        /**
         * byteArray(MAX_FRAME_BYTES) rejects longer arrays while decoding, so onFrame's length
         * check is a second bound on the same limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FramePayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, FramePayload::kind,
                        ByteBufCodecs.VAR_INT, FramePayload::w,
                        ByteBufCodecs.VAR_INT, FramePayload::h,
                        ByteBufCodecs.VAR_INT, FramePayload::flags,
                        ByteBufCodecs.byteArray(MAX_FRAME_BYTES), FramePayload::data,
                        FramePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: "I'm no longer watching this stream". */
    public record UnwatchPayload(boolean dummy) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UnwatchPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_unwatch"));
        /**
         * The payload carries no information. The boolean field exists only so the type has a
         * codec; the receiver ignores it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UnwatchPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, UnwatchPayload::dummy, UnwatchPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → player: watcher count + which frame qualities are wanted. */
    public record ControlPayload(int watchers, boolean hq, boolean lq,
                                 int refresh) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ControlPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_control"));
        /**
         * refresh is the stream's watch counter. It is sent so the client can notice a new watcher
         * even when the count and flags did not change.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ControlPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ControlPayload::watchers,
                        ByteBufCodecs.BOOL, ControlPayload::hq,
                        ByteBufCodecs.BOOL, ControlPayload::lq,
                        ByteBufCodecs.VAR_INT, ControlPayload::refresh,
                        ControlPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → spectator: open the spectator screen for this machine. */
    public record WatchPayload(BlockPos pos, String player, String game) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WatchPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_watch"));
        /**
         * The player name is capped at 64 characters, matching CheeredPayload and the tablet name
         * list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WatchPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, WatchPayload::pos,
                        ByteBufCodecs.stringUtf8(64), WatchPayload::player,
                        ByteBufCodecs.stringUtf8(96), WatchPayload::game,
                        WatchPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server → client: one live frame packet. {@code kind} says where it belongs — an HQ
     * frame goes to the stream's watchers, an LQ frame to every nearby player who isn't
     * watching (gated by {@link ControlPayload#lq()}).
     */
    public record FeedPayload(BlockPos pos, int kind, int w, int h, int flags, byte[] data,
                              int watchers, String game) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FeedPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_feed"));
        /**
         * With eight fields, this uses the compat composite helper rather than
         * StreamCodec.composite.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FeedPayload> CODEC =
                StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, FeedPayload::pos,
                ByteBufCodecs.VAR_INT, FeedPayload::kind,
                ByteBufCodecs.VAR_INT, FeedPayload::w,
                ByteBufCodecs.VAR_INT, FeedPayload::h,
                ByteBufCodecs.VAR_INT, FeedPayload::flags,
                ByteBufCodecs.byteArray(MAX_FRAME_BYTES), FeedPayload::data,
                ByteBufCodecs.VAR_INT, FeedPayload::watchers,
                ByteBufCodecs.stringUtf8(96), FeedPayload::game,
                FeedPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → spectator: the stream ended. */
    public record EndPayload(BlockPos pos) implements CustomPacketPayload {
        /**
         * Carries only the machine position, so the client can match it against the stream it is
         * showing.
         */
        public static final CustomPacketPayload.Type<EndPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_end"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, EndPayload::pos, EndPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Spectator → server: a reaction; relayed to the streamer and to every spectator
     *  of the stream. */
    public record CheerPayload(int kind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CheerPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_cheer"));
        /**
         * The codec accepts any int. onCheer only relays kinds 0 to 5.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CheerPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, CheerPayload::kind, CheerPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → stream participants: the cheer lands. */
    public record CheeredPayload(BlockPos pos, String from, int kind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CheeredPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_cheered"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CheeredPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, CheeredPayload::pos,
                        ByteBufCodecs.stringUtf8(64), CheeredPayload::from,
                        ByteBufCodecs.VAR_INT, CheeredPayload::kind,
                        CheeredPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Spectator → server: a bet on {@link #SIDE_BEATS} (the player beats their best) or
     *  {@link #SIDE_SHORT} (they fall short). */
    public static final int SIDE_BEATS = 0;
    public static final int SIDE_SHORT = 1;
    /**
     * Stakes are checked against ArcadeEconomy.BET_STAKES on receipt. Any other value, or a side
     * other than 0 or 1, is ignored.
     */
    public record BetPayload(int side, int stake) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BetPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_bet"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BetPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, BetPayload::side,
                        ByteBufCodecs.VAR_INT, BetPayload::stake, BetPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server → spectator: the betting state for the current run, refreshed on every
     * change. Drives the spectator screen's phase UI and the result banner.
     */
    public static final int BETS_IDLE = 0;
    /**
     * BETS_OPEN lasts while the run is active and the window has time left. BETS_LOCKED applies
     * once it has lapsed or been locked, and BETS_IDLE applies when no run is active.
     */
    public static final int BETS_OPEN = 1;
    public static final int BETS_LOCKED = 2;
    /** Result codes carried at {@link #N_RESULT}. */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_BEAT = 1;
    public static final int RESULT_SHORT = 2;
    /**
     * RESULT_VOID also covers a finished run whose book had stakes on only one side.
     */
    public static final int RESULT_VOID = 3;
    /** Indices into {@link BetsPayload#numbers()}. */
    public static final int N_PHASE = 0, N_MS_LEFT = 1, N_BEST = 2,
            N_POOL_BEATS = 3, N_POOL_SHORT = 4, N_MY_BEATS = 5, N_MY_SHORT = 6,
            N_RESULT = 7, N_PAID = 8;

    public record BetsPayload(BlockPos pos, List<Integer> numbers) implements CustomPacketPayload {
        // numbers: [phase, msLeft, best, poolBeats, poolShort, myBeats, myShort, result, paid]
        public static final CustomPacketPayload.Type<BetsPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_bets"));
        /**
         * Decoding accepts at most 16 numbers. sendBets always sends exactly nine.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BetsPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, BetsPayload::pos,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), BetsPayload::numbers,
                        BetsPayload::new);
        /**
         * Reads a slot by index, yielding 0 for any index past the end, so a shorter list decodes
         * to zeros instead of throwing.
         */
        public int n(int i) { return i < numbers.size() ? numbers.get(i) : 0; }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // --- Spectator tablet: the held-item picker ---

    /** Server → client: live streams in the viewer's tablet range, nearest first;
     *  {@code info} is [distance, watchers] per stream. */
    public record TabletListPayload(List<String> names, List<String> games, List<Integer> info)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TabletListPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_tablet_list"));
        /**
         * info holds two ints per stream, so its 128-entry cap matches the 64-entry caps on names
         * and games. sendTabletList stops at 48 streams, well within these caps.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TabletListPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(64)),
                        TabletListPayload::names,
                        ByteBufCodecs.stringUtf8(96).apply(ByteBufCodecs.list(64)),
                        TabletListPayload::games,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(128)),
                        TabletListPayload::info,
                        TabletListPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Player → server: retune the held tablet to this player's stream, or "" for a fresh list. */
    public record TabletPickPayload(String target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TabletPickPayload> TYPE =
                new CustomPacketPayload.Type<>(id("spectate_tablet_pick"));
        /**
         * An empty target is the request for a fresh list rather than a name.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TabletPickPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(64), TabletPickPayload::target,
                        TabletPickPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Per-streamer state: where they play, who watches, the frame-rate window, the last
     * ControlPayload values sent, and the betting book for the current run.
     */
    private static final class Stream {
        final UUID player;
        final String name;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Not final: a repeat StreamPayload for the same machine updates only this field.
         */
        String game;
        final Set<UUID> watchers = new HashSet<>();
        /** Frames accepted this second, by kind. */
        final int[] count = new int[2];
        /**
         * The wall-clock second, in epoch seconds, that count refers to. When a frame arrives in a
         * different second, the counters are reset.
         */
        long second;
        /**
         * Bumped on every new watch so tick() sends a ControlPayload even when the other values
         * happen to be unchanged.
         */
        int refresh;
        /**
         * hqSent, lqSent, watchersSent and refreshSent record what the streamer was last told.
         * onFrame also uses the two flags to drop frames nobody asked for.
         */
        boolean hqSent;
        boolean lqSent;
        /**
         * Starting at -1 means the first tick always differs from the real count of 0, so a first
         * ControlPayload always goes out.
         */
        int watchersSent = -1;
        int refreshSent = -1;

        // --- Betting: opens at run start; settles when the run finishes or is voided.
        /** The player's best at run start; beating it settles as {@link #RESULT_BEAT}. */
        int best;
        /** Per-bettor stakes this run: {beats, short}. */
        final Map<UUID, int[]> stakes = new HashMap<>();
        /**
         * Wall-clock ms when the run started. Both the betting window and the run timeout are
         * measured from it.
         */
        long runStartMs;
        boolean runActive;
        /** Set once the betting window has passed: the book is closed. */
        boolean betsLocked;

        Stream(UUID player, String name, ResourceKey<Level> dimension, BlockPos pos, String game) {
            this.player = player;
            this.name = name;
            this.dimension = dimension;
            this.pos = pos;
            this.game = game;
        }
    }

    /**
     * Keyed by the streamer's UUID, so a player has at most one stream. onStream ends the old one
     * before putting a new one.
     */
    private static final Map<UUID, Stream> STREAMS = new HashMap<>();
    /** watcher → the player whose stream they view. */
    private static final Map<UUID, UUID> WATCHING = new HashMap<>();
    /** watcher → recent cheer timestamps; throttles the emoji spam. */
    private static final Map<UUID, ArrayDeque<Long>> CHEERS = new HashMap<>();
    /**
     * Counts server ticks so tick() does its work only on every fifth call.
     */
    private static int tickCounter;

    /** The betting table is open for this long from run start. */
    private static final long BETTING_WINDOW_MS = 15_000;
    /** No result this long → the run auto-voids (stakes refunded). */
    private static final long RUN_TIMEOUT_MS = 1_800_000;

    /**
     * Must be called once during setup. Each codec is registered with the payload registry, and
     * each receiver defers its handler to the server via execute.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(StreamPayload.TYPE, StreamPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(FramePayload.TYPE, FramePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UnwatchPayload.TYPE, UnwatchPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ControlPayload.TYPE, ControlPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WatchPayload.TYPE, WatchPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FeedPayload.TYPE, FeedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EndPayload.TYPE, EndPayload.CODEC);

        // The packet's payload and sending player are passed through to the task, so the handler
        // sees the same ServerPlayer that sent it.
        ServerPlayNetworking.registerGlobalReceiver(StreamPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> onStream(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(FramePayload.TYPE, (p, ctx) -> ctx.server().execute(() -> onFrame(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(UnwatchPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> unwatch(ctx.player().getUUID())));
        PayloadTypeRegistry.playC2S().register(CheerPayload.TYPE, CheerPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BetPayload.TYPE, BetPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CheeredPayload.TYPE, CheeredPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BetsPayload.TYPE, BetsPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CheerPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> onCheer(ctx.player(), p.kind())));
        ServerPlayNetworking.registerGlobalReceiver(BetPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> onBet(ctx.player(), p.side(), p.stake())));
        PayloadTypeRegistry.playS2C().register(TabletListPayload.TYPE, TabletListPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TabletPickPayload.TYPE, TabletPickPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TabletPickPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> onTabletPick(ctx.player(), p.target())));
        // Drives the periodic sweep, which does the watcher pruning, bet locking and control
        // updates.
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) SpectateNetworking::tick);
        // On disconnect, the player's own stream is ended (voiding bets and notifying watchers),
        // they stop watching anything, and their cheer history is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (h, server) -> server.execute(() -> {
            UUID id = h.player.getUUID();
            end(server, id);
            unwatch(id);
            CHEERS.remove(id);
        }));
    }

    private static void onStream(ServerPlayer player, StreamPayload p) {
        // An inactive payload ends the stream even if the sender is now a spectator or far from
        // the machine.
        MinecraftServer server = player.level().getServer();
        if (!p.active()) {
            end(server, player.getUUID());
            return;
        }
        // The client must be near the machine it claims it's playing at.
        double reach = 12;
        // The check compares squared distance to the block centre against 12 squared (144), and
        // also refuses spectator-mode players. A claim from 13 blocks away is ignored without a
        // reply.
        if (player.isSpectator()
                || player.distanceToSqr(p.pos().getX() + 0.5, p.pos().getY() + 0.5, p.pos().getZ() + 0.5) > reach * reach) {
            return;
        }
        Stream old = STREAMS.get(player.getUUID());
        // Same machine and dimension: only the game label is refreshed, so watchers and any open
        // bets survive.
        if (old != null && old.pos.equals(p.pos()) && old.dimension == player.level().dimension()) {
            old.game = p.game();
            return;
        }
        // end() also voids the previous machine's book and sends EndPayload to its watchers before
        // the new, empty Stream replaces it.
        end(server, player.getUUID()); // One machine at a time.
        STREAMS.put(player.getUUID(), new Stream(player.getUUID(), player.getName().getString(),
                player.level().dimension(), p.pos().immutable(), p.game()));
    }

    private static void onFrame(ServerPlayer player, FramePayload p) {
        Stream s = STREAMS.get(player.getUUID());
        int kind = p.kind();
        // Frames are dropped without error if the sender isn't streaming, the kind is unknown,
        // either dimension is outside 1 to MAX_DIM, or the data is over the byte cap.
        if (s == null || (kind != LQ && kind != HQ) || p.w() <= 0 || p.h() <= 0
                || p.w() > MAX_DIM || p.h() > MAX_DIM || p.data().length > MAX_FRAME_BYTES) {
            return;
        }
        // hqSent and lqSent mirror the last ControlPayload, so frames of a quality nobody asked
        // for cost nothing to relay.
        if (kind == HQ ? !s.hqSent : !s.lqSent) return; // nobody is asking
        // Rate limiting uses fixed wall-clock seconds, not a sliding window. Within one epoch
        // second the 26th HQ frame, or the 7th LQ frame, is discarded.
        long second = System.currentTimeMillis() / 1000;
        if (second != s.second) {
            s.second = second;
            s.count[0] = s.count[1] = 0;
        }
        // The counter increments even for frames that get dropped, so excess frames keep being
        // refused until the second rolls over.
        if (++s.count[kind] > (kind == HQ ? HQ_RATE : LQ_RATE)) return;

        // One payload object, sharing the client's data array, is built once and sent to every
        // recipient. It carries the current watcher count and game label.
        FeedPayload feed = new FeedPayload(s.pos, kind, p.w(), p.h(), p.flags(), p.data(),
                s.watchers.size(), s.game);
        MinecraftServer server = player.level().getServer();
        if (kind == HQ) {
            // HQ goes to the stream's watchers only.
            for (UUID w : s.watchers) {
                // Watchers may have left since the last tick prune, so each one is looked up again
                // and skipped when offline.
                ServerPlayer watcher = server.getPlayerList().getPlayer(w);
                if (watcher != null && ServerPlayNetworking.canSend(watcher, FeedPayload.TYPE)) {
                    ServerPlayNetworking.send(watcher, feed);
                }
            }
            return;
        }
        // LQ feeds the in-world monitors: everyone nearby who isn't already watching.
        ServerLevel level = server.getLevel(s.dimension);
        // A stream whose dimension has no loaded level relays nothing.
        if (level == null) return;
        for (ServerPlayer near : level.players()) {
            // The streamer and current watchers are skipped. Watchers already get HQ, and the
            // streamer produces the feed.
            if (near == player || s.watchers.contains(near.getUUID()) || !nearMachine(near, s)) continue;
            if (ServerPlayNetworking.canSend(near, FeedPayload.TYPE)) ServerPlayNetworking.send(near, feed);
        }
    }

    private static boolean nearMachine(ServerPlayer p, Stream s) {
        // This radius check aims at one block above the machine's base rather than the block
        // centre, and it is strict: a player exactly 20 blocks away is not nearby.
        return p.level().dimension() == s.dimension
                && p.distanceToSqr(s.pos.getX() + 0.5, s.pos.getY() + 1.0, s.pos.getZ() + 0.5) < NEARBY * NEARBY;
    }

    private static void tick(MinecraftServer server) {
        // The body runs once per five ticks and is skipped entirely when nothing is streaming.
        if (++tickCounter % 5 != 0 || STREAMS.isEmpty()) return;
        Iterator<Stream> it = STREAMS.values().iterator();
        while (it.hasNext()) {
            Stream s = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            // A streamer who went offline or changed dimension loses the stream. it.remove is used
            // because removing from STREAMS directly during the loop would break the iterator.
            if (player == null || player.level().dimension() != s.dimension) {
                it.remove();
                notifyEnd(server, s);
                continue;
            }
            // Drop watchers who vanished or switched machines.
            s.watchers.removeIf(w -> server.getPlayerList().getPlayer(w) == null
                    || !s.player.equals(WATCHING.get(w)));

            // The betting window closes on its own, and a run left too long is voided.
            if (s.runActive) {
                // Example: 16 s after run start, ran is 16,000, which exceeds the 15,000 ms
                // window, so the book locks and watchers get a LOCKED update.
                long ran = System.currentTimeMillis() - s.runStartMs;
                if (ran > RUN_TIMEOUT_MS) {
                    // settle clears runActive, so later sweeps skip this block until a new run
                    // starts.
                    settle(server, s, RESULT_VOID);
                } else if (!s.betsLocked && ran > BETTING_WINDOW_MS) {
                    s.betsLocked = true;
                    sendBets(server, s, RESULT_NONE, Map.of());
                }
            }

            boolean hq = !s.watchers.isEmpty();
            boolean lq = false;
            // lq only needs one qualifying player, so the scan stops at the first match.
            for (ServerPlayer p : player.serverLevel().players()) {
                if (p != player && !s.watchers.contains(p.getUUID()) && nearMachine(p, s)) {
                    lq = true;
                    break;
                }
            }
            // The streamer is sent a ControlPayload only when a flag, the watcher count or refresh
            // differs from what was last sent.
            if (hq == s.hqSent && lq == s.lqSent
                    && s.watchers.size() == s.watchersSent && s.refresh == s.refreshSent) continue;
            s.hqSent = hq;
            s.lqSent = lq;
            s.watchersSent = s.watchers.size();
            s.refreshSent = s.refresh;
            // The Sent fields are updated even when the client cannot receive the payload, so an
            // unregistered client is not retried every sweep.
            if (ServerPlayNetworking.canSend(player, ControlPayload.TYPE)) {
                ServerPlayNetworking.send(player, new ControlPayload(s.watchers.size(), hq, lq, s.refresh));
            }
        }
    }

    private static void end(MinecraftServer server, UUID player) {
        // Removing first means a second end() for the same player finds nothing and does nothing.
        Stream s = STREAMS.remove(player);
        if (s != null) notifyEnd(server, s);
    }

    private static void notifyEnd(MinecraftServer server, Stream s) {
        // settle runs before EndPayload goes out, so watchers receive the void result and refunds
        // before their screen is told the stream ended.
        settle(server, s, RESULT_VOID); // Refund any open bets.
        for (UUID w : s.watchers) {
            ServerPlayer watcher = server.getPlayerList().getPlayer(w);
            if (watcher != null && ServerPlayNetworking.canSend(watcher, EndPayload.TYPE)) {
                ServerPlayNetworking.send(watcher, new EndPayload(s.pos));
            }
            // Two-argument remove clears the mapping only if it still points at this streamer. A
            // watcher who already moved elsewhere keeps their new mapping.
            WATCHING.remove(w, s.player);
        }
    }

    /** Starts watching the stream at this machine — skipped while crouching, so building
     *  against an arcade stays possible. */
    public static boolean tryWatch(ServerPlayer watcher, BlockPos pos) {
        // When not crouching, the first stream at this position and dimension is joined, unless
        // the clicker is that stream's own player.
        if (watcher.isShiftKeyDown()) return false; // Building mode.
        // Returns true only when a watch started, so false also covers an empty machine or the
        // streamer clicking their own machine.
        for (Stream s : STREAMS.values()) {
            if (s.pos.equals(pos) && s.dimension == watcher.level().dimension()
                    && !s.player.equals(watcher.getUUID())) {
                watch(watcher, s);
                return true;
            }
        }
        return false;
    }

    /** Watch a given player's stream; returns 1 on success, 0 otherwise. */
    public static int watchPlayer(ServerPlayer watcher, ServerPlayer target) {
        // Returns 0 with a red message for the two refusal cases; 1 means the target's stream is
        // now being watched.
        if (target == watcher) {
            watcher.sendSystemMessage(Component.translatable("minigamesarcade.spectate.self").withStyle(ChatFormatting.RED));
            return 0;
        }
        Stream s = STREAMS.get(target.getUUID());
        if (s == null) {
            watcher.sendSystemMessage(Component.translatable("minigamesarcade.spectate.not_playing",
                    target.getName().getString()).withStyle(ChatFormatting.RED));
            return 0;
        }
        watch(watcher, s);
        return 1;
    }

    private static void watch(ServerPlayer watcher, Stream s) {
        // Leaving any previous stream first keeps a watcher in at most one watchers set, matching
        // their single WATCHING entry.
        unwatch(watcher.getUUID());
        s.watchers.add(watcher.getUUID());
        WATCHING.put(watcher.getUUID(), s.player);
        s.refresh++; // Forces a fresh control packet to the streamer.
        // The new watcher is told which machine, streamer and game to open, and gets the current
        // betting state with no result or payout.
        ServerPlayNetworking.send(watcher, new WatchPayload(s.pos, s.name, s.game));
        sendBets(watcher, s, RESULT_NONE, 0);

        // The streamer, if still online, gets a grey italic note naming the new watcher.
        ServerPlayer player = watcher.level().getServer().getPlayerList().getPlayer(s.player);
        if (player != null) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.spectate.started",
                    watcher.getName().getString()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    private static void unwatch(UUID watcher) {
        // Safe to call for someone who is not watching: the null mapping makes it a no-op.
        UUID target = WATCHING.remove(watcher);
        if (target != null) {
            Stream s = STREAMS.get(target);
            // The stream may have ended already, in which case only the mapping needed removing.
            if (s != null) s.watchers.remove(watcher);
        }
    }

    /** Cheers allowed per watcher per rolling window. */
    private static final int CHEER_BURST = 4;
    private static final long CHEER_WINDOW_MS = 3_000;

    private static void onCheer(ServerPlayer watcher, int kind) {
        UUID target = WATCHING.get(watcher.getUUID());
        Stream s = target == null ? null : STREAMS.get(target);
        // Cheers from non-watchers, or with a kind outside 0 to 5, are dropped before they count
        // against the limit.
        if (s == null || kind < 0 || kind >= 6) return;

        long now = System.currentTimeMillis();
        ArrayDeque<Long> recent = CHEERS.computeIfAbsent(watcher.getUUID(), k -> new ArrayDeque<>());
        while (!recent.isEmpty() && now - recent.peekFirst() > CHEER_WINDOW_MS) recent.pollFirst();
        // A refused cheer is not recorded, so spamming does not extend the lockout.
        if (recent.size() >= CHEER_BURST) return;
        recent.addLast(now);

        MinecraftServer server = watcher.level().getServer();
        // The same cheer, tagged with the sender's name, goes to the streamer and to every
        // watcher, the sender included.
        CheeredPayload cheer = new CheeredPayload(s.pos, watcher.getName().getString(), kind);
        ServerPlayer player = server.getPlayerList().getPlayer(s.player);
        if (player != null && ServerPlayNetworking.canSend(player, CheeredPayload.TYPE)) {
            ServerPlayNetworking.send(player, cheer);
        }
        for (UUID w : s.watchers) {
            ServerPlayer other = server.getPlayerList().getPlayer(w);
            if (other != null && ServerPlayNetworking.canSend(other, CheeredPayload.TYPE)) {
                ServerPlayNetworking.send(other, cheer);
            }
        }
    }

    // --- Betting: server-authoritative. ---

    /** A fresh run starts: the previous book is voided and the table opens. */
    public static void onRunStarted(ServerPlayer player, String gameId) {
        // Runs only if the player is streaming; otherwise nothing is opened.
        Stream s = STREAMS.get(player.getUUID());
        if (s == null) return;
        MinecraftServer server = player.level().getServer();
        // Any unsettled stakes from the previous run are refunded before the new book opens.
        settle(server, s, RESULT_VOID); // Last run settles first.

        String name = player.getName().getString();
        s.runActive = true;
        s.betsLocked = false;
        s.runStartMs = System.currentTimeMillis();
        // The target score is looked up by player name and game id at the moment of run start, so
        // a best set during the run does not move it.
        s.best = ArcadePlayerBestsSavedData.get(server).best(name, gameId);
        // Watchers get an OPEN update with the full window remaining.
        sendBets(server, s, RESULT_NONE, Map.of());
    }

    /** The run ended with this score: settle against the player's best. */
    public static void onRunFinished(ServerPlayer player, int score) {
        Stream s = STREAMS.get(player.getUUID());
        if (s == null || !s.runActive) return;
        // The score must be strictly greater than the best. Tying the best settles as
        // RESULT_SHORT.
        settle(player.level().getServer(), s, score > s.best ? RESULT_BEAT : RESULT_SHORT);
    }

    /** The run was voided: stakes go straight home. */
    public static void onRunVoid(ServerPlayer player) {
        Stream s = STREAMS.get(player.getUUID());
        // Runs that have already settled, for example by timeout, are ignored.
        if (s != null && s.runActive) settle(player.level().getServer(), s, RESULT_VOID);
    }

    private static void onBet(ServerPlayer watcher, int side, int stake) {
        UUID target = WATCHING.get(watcher.getUUID());
        Stream s = target == null ? null : STREAMS.get(target);
        // Only someone currently watching this stream can bet, and only on side 0 or 1.
        if (s == null || (side != SIDE_BEATS && side != SIDE_SHORT)) return;

        boolean allowed = false;
        // The stake must equal one of the fixed BET_STAKES values exactly. Any other amount is
        // ignored with no message.
        for (int v : ArcadeEconomy.BET_STAKES) allowed |= v == stake;
        if (!allowed) return;
        // Only while the betting window is open.
        if (!s.runActive || s.betsLocked
                || System.currentTimeMillis() - s.runStartMs > BETTING_WINDOW_MS) {
            watcher.displayClientMessage(Component.translatable("minigamesarcade.spectate.bet.closed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // The cap counts both sides together. With 450 already staked, a further stake of 100
        // gives 550, which is over 500 and is refused.
        int[] mine = s.stakes.computeIfAbsent(watcher.getUUID(), k -> new int[2]);
        if (mine[0] + mine[1] + stake > 500) {
            watcher.displayClientMessage(Component.translatable("minigamesarcade.spectate.bet.max",
                    500).withStyle(ChatFormatting.RED), true);
            return;
        }
        // Tickets are taken before the stake is recorded, so a failed payment leaves the book
        // unchanged.
        if (!ArcadeNetworking.takeTickets(watcher, stake)) {
            watcher.displayClientMessage(Component.translatable("minigamesarcade.spectate.bet.broke", stake)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        mine[side] += stake;

        MinecraftServer server = watcher.level().getServer();
        // Every watcher gets updated pool totals. The streamer gets a brief message naming the
        // bettor and which way they bet.
        sendBets(server, s, RESULT_NONE, Map.of());
        ServerPlayer host = server.getPlayerList().getPlayer(s.player);
        if (host != null) {
            host.displayClientMessage(Component.translatable(side == SIDE_BEATS
                            ? "minigamesarcade.spectate.bet.on_you"
                            : "minigamesarcade.spectate.bet.against_you",
                    watcher.getName().getString(), stake)
                    .withStyle(side == SIDE_BEATS ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        }
    }

    /**
     * Settle the book: pay the winners their stake plus a pro-rata share of the losing pool,
     * or refund everything on a void, then send every watcher the {@link BetsPayload} reveal
     * (result + their payout).
     */
    private static void settle(MinecraftServer server, Stream s, int result) {
        // runActive and betsLocked are reset first, so every path out of here leaves the stream
        // idle.
        boolean was = s.runActive;
        s.runActive = false;
        s.betsLocked = false;

        // Nothing to pay. Watchers hear the result only if a run was actually active, so voiding
        // an idle stream sends nothing.
        if (s.stakes.isEmpty()) {
            // No stakes: just tell the watchers how an active run ended.
            if (was) sendBets(server, s, result, Map.of());
            return;
        }
        int poolBeats = 0, poolShort = 0;
        for (int[] v : s.stakes.values()) {
            poolBeats += v[SIDE_BEATS];
            poolShort += v[SIDE_SHORT];
        }
        // For RESULT_VOID the chosen side is SHORT, but on that path it only feeds the pool
        // checks, since every bettor is refunded in full.
        int side = result == RESULT_BEAT ? SIDE_BEATS : SIDE_SHORT;
        int winPool = side == SIDE_BEATS ? poolBeats : poolShort;
        int losePool = side == SIDE_BEATS ? poolShort : poolBeats;
        // A one-sided book refunds everything; a void refunds even two-sided books.
        // A genuine two-sided call takes the pari-mutuel.
        if (result == RESULT_VOID || winPool == 0 || losePool == 0) result = RESULT_VOID;

        Map<UUID, Integer> paid = new HashMap<>();
        for (var e : s.stakes.entrySet()) {
            int[] v = e.getValue();
            int back = result == RESULT_VOID
                    ? v[SIDE_BEATS] + v[SIDE_SHORT]   // a void refunds every chip
                    : v[side] + (int) ((long) v[side] * losePool / winPool);
            // A bettor who backed only the losing side gets back 0, which is recorded and later
            // reported as their payout.
            paid.put(e.getKey(), back);
            ServerPlayer bettor = server.getPlayerList().getPlayer(e.getKey());
            // An offline bettor's payout is kept for their next join.
            if (bettor == null) {
                // Payouts to offline bettors are passed to owe, including a zero payout, and no
                // chat message is sent.
                ArcadeNetworking.owe(e.getKey(), back);
                continue;
            }
            if (back > 0) ArcadeNetworking.giveItems(bettor, ArcadeEconomy.prizeItem(), back);
            // The message key and colour follow the outcome: grey for a refund, gold when
            // something is paid, red for a loss.
            String key = result == RESULT_VOID ? "minigamesarcade.spectate.bet.refunded"
                    : back > 0 ? "minigamesarcade.spectate.bet.won" : "minigamesarcade.spectate.bet.lost";
            bettor.sendSystemMessage(Component.translatable(key, back, s.name)
                    .withStyle(result == RESULT_VOID ? ChatFormatting.GRAY
                            : back > 0 ? ChatFormatting.GOLD : ChatFormatting.RED));
        }
        // The book is emptied before the reveal, so the pools in the result banner read 0 while
        // paid still carries each watcher's amount.
        s.stakes.clear();
        sendBets(server, s, result, paid);
    }

    /** Broadcast the betting state to the stream's watchers. */
    private static void sendBets(MinecraftServer server, Stream s, int result, Map<UUID, Integer> paid) {
        // Watchers missing from paid, including those who did not bet, see 0.
        for (UUID w : s.watchers) {
            ServerPlayer watcher = server.getPlayerList().getPlayer(w);
            if (watcher != null) sendBets(watcher, s, result, paid.getOrDefault(w, 0));
        }
    }

    private static void sendBets(ServerPlayer watcher, Stream s, int result, int paid) {
        // Pools are summed fresh from the book on every send rather than cached, so they always
        // match the current stakes.
        if (!ServerPlayNetworking.canSend(watcher, BetsPayload.TYPE)) return;
        int poolBeats = 0, poolShort = 0;
        for (int[] v : s.stakes.values()) {
            poolBeats += v[SIDE_BEATS];
            poolShort += v[SIDE_SHORT];
        }
        int[] mine = s.stakes.get(watcher.getUUID());
        // left is clamped to 0 and never exceeds 15,000, so the int cast cannot overflow. It is 0
        // whenever no run is active or the book is locked.
        long left = s.runActive && !s.betsLocked
                ? Math.max(0, BETTING_WINDOW_MS - (System.currentTimeMillis() - s.runStartMs)) : 0;
        // left hitting 0 shows LOCKED even before the next sweep sets betsLocked.
        int phase = !s.runActive ? BETS_IDLE : (s.betsLocked || left == 0) ? BETS_LOCKED : BETS_OPEN;
        // The order here must match the N_ index constants that readers pass to BetsPayload.n.
        ServerPlayNetworking.send(watcher, new BetsPayload(s.pos, List.of(
                phase, (int) left, s.best, poolBeats, poolShort,
                mine == null ? 0 : mine[SIDE_BEATS], mine == null ? 0 : mine[SIDE_SHORT],
                result, paid)));
    }

    // --- Spectator tablet picker ---

    /** How far away a stream may be to show up on a spectator tablet, in the same dimension. */
    private static final double TABLET_RANGE = 48;

    private static boolean holdsTablet(ServerPlayer player) {
        // Either hand counts, so a tablet in the off hand still authorises picks.
        return player.getMainHandItem().getItem() instanceof SpectatorTabletItem
                || player.getOffhandItem().getItem() instanceof SpectatorTabletItem;
    }

    private static boolean inTabletRange(ServerPlayer viewer, Stream s) {
        // The streamer is excluded, so a player never sees or picks their own stream. The 48-block
        // bound is inclusive, compared on squared distance to the block centre.
        return viewer.level().dimension() == s.dimension
                && !s.player.equals(viewer.getUUID())
                && viewer.distanceToSqr(s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5)
                <= TABLET_RANGE * TABLET_RANGE;
    }

    /** Send the viewer every stream in tablet range, nearest first (at most 48). */
    public static void sendTabletList(ServerPlayer viewer) {
        if (!ServerPlayNetworking.canSend(viewer, TabletListPayload.TYPE)) return;
        List<Stream> near = new ArrayList<>();
        for (Stream s : STREAMS.values()) if (inTabletRange(viewer, s)) near.add(s);
        // Sorted by squared distance, which gives the same order as true distance without a square
        // root per comparison.
        near.sort(Comparator.comparingDouble(s -> viewer.distanceToSqr(
                s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5)));

        List<String> names = new ArrayList<>(), games = new ArrayList<>();
        List<Integer> info = new ArrayList<>();
        for (Stream s : near) {
            // At most 48 rows are sent, keeping names within the codec's 64-entry cap and info
            // within 128.
            if (names.size() >= 48) break;
            names.add(s.name);
            games.add(s.game);
            // Each row adds two info entries: distance rounded to whole blocks, then the watcher
            // count. A stream about 10.6 blocks away reads as 11.
            info.add((int) Math.round(Math.sqrt(viewer.distanceToSqr(
                    s.pos.getX() + 0.5, s.pos.getY() + 0.5, s.pos.getZ() + 0.5))));
            info.add(s.watchers.size());
        }
        ServerPlayNetworking.send(viewer, new TabletListPayload(names, games, info));
    }

    /** Retune a held tablet to one of its rows (re-checked against the live streams — rows
     *  can be stale). A row that is no longer broadcasting gets a fresh list instead. */
    private static void onTabletPick(ServerPlayer viewer, String target) {
        // A pick from someone not holding a tablet is ignored, so the picker cannot be used to
        // watch from anywhere.
        if (!holdsTablet(viewer)) return;
        if (target.isEmpty()) { // no watch, just a fresh list
            sendTabletList(viewer);
            return;
        }
        // Streams are matched by display name. The first one still in range is watched, and range
        // is re-checked because the client's list may be out of date.
        for (Stream s : STREAMS.values()) {
            if (s.name.equals(target) && inTabletRange(viewer, s)) {
                watch(viewer, s);
                return;
            }
        }
        // No live match: the viewer gets a brief red notice and a refreshed list.
        viewer.displayClientMessage(Component.translatable(
                "minigamesarcade.spectate.not_playing", target).withStyle(ChatFormatting.RED), true);
        sendTabletList(viewer);
    }

    /** Name of the player currently streaming at this machine, or null. */
    @Nullable
    public static String playerAt(ResourceKey<Level> dimension, BlockPos pos) {
        // Linear scan over all streams. The first match at this position and dimension wins.
        for (Stream s : STREAMS.values()) {
            if (s.pos.equals(pos) && s.dimension == dimension) return s.name;
        }
        return null;
    }

}
