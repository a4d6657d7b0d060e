/*
 * Runs the server side of a claw-machine mini-game. It registers the payload types and receivers,
 * keeps one Session per player UUID, and advances a list of in-flight Show records on every server
 * tick. A run goes open(), then claw_start, which checks the machine and issues a random non-zero
 * token, then claw_drop, which uses up that token, picks the nearest stocked prize, rolls the grab
 * and the slip, and queues a Show. Client receivers hand their work to the server thread through
 * execute, so handleStart, handleDrop, handleSteer and tick all read and change SESSIONS and SHOWS
 * from that thread. The tick loop applies the slip move or the win removal to the block entity,
 * then pays out the prize.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ClawRules;
import com.example.arcade.ClawStock;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.PlayerLookup;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ObjIntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Network-authoritative prize-claw gantry: a server-issued claw run, a
 * server-validated drop, and a server-timed grab show.
 * <ul>
 *   <li>{@code claw_start} — server validates reach, start cooldown,
 *       stock, busy state and the play cost, records the start time, and
 *       hands back a run token. Rejected when the machine is sold out or
 *       another player is on it.</li>
 *   <li>{@code claw_drop} — the client drops the grab. The server derives
 *       the grab outcome from the drop position and the prize grip (Luck
 *       adds 10% per level of
 *       {@link net.minecraft.world.effect.MobEffects#LUCK}, capped at 97%),
 *       picks an authoritative post-grab layout (a slipped prize is moved
 *       to a slip spot), and broadcasts one show.</li>
 *   <li>{@code claw_steer} — gantry positions are relayed between
 *       viewers (rate-limited) so other players see the rig move live.</li>
 * </ul>
 * A token is single-use and only for its own machine; each drop is
 * plausibility-checked against the start time ({@link ClawRules#plausible});
 * an implausible report is rejected and logged.
 */
public final class ClawNetworking {
    /**
     * Status codes carried in ClawStartedPayload.status. Every rejection code goes out with token
     * 0. START_FREE is sent in place of START_OK when the player has infinite materials and no
     * cost was taken.
     */
    public static final int START_OK = 0;
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    /** Rejected: the machine has no prizes left. */
    public static final int START_SOLD_OUT = 4;
    /** Rejected: another player is currently on this machine. */
    public static final int START_BUSY = 5;

    /**
     * Outcome codes used by ClawShowPayload and Show. handleDrop picks MISS when the grab roll
     * fails, SLIP when the grab succeeds but the slip roll hits, and WIN otherwise.
     */
    public static final int SHOW_MISS = 0;
    public static final int SHOW_SLIP = 1;
    public static final int SHOW_WIN = 2;

    /**
     * Minimum gap between relayed steer positions for one session. At 50 ms, other viewers get at
     * most about 20 moves per second. Reports that arrive sooner are dropped, not queued.
     */
    private static final long STEER_RELAY_MS = 50L;

    /**
     * One shared SecureRandom draws the run tokens and both the grab and slip rolls in handleDrop.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * VarInt list codec shared by the layout fields, capped at 64 elements. A layout of
     * (prizeIndex, x10, z10) triplets therefore fits at most 21 prizes, since 64 / 3 rounds down
     * to 21.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS = ByteBufCodecs.VAR_INT
            .apply(ByteBufCodecs.list(64)).cast();

    /**
     * Static-only holder; never instantiated.
     */
    private ClawNetworking() {
    }

    /**
     * Builds every payload id in this file under the "minigamesarcade" namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Claw stock snapshot as {@code (prizeIndex, x10, z10)} triplets in slot order. */
    public record OpenClawPayload(BlockPos pos, List<Integer> layout) implements CustomPacketPayload {
        public static final Type<OpenClawPayload> TYPE = new Type<>(id("open_claw"));
        /**
         * Wire order: block position, then the flat triplet list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenClawPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenClawPayload::pos,
                INTS, OpenClawPayload::layout,
                OpenClawPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Claim a claw run at {@code pos} (server re-validates reach, state and tokens). */
    public record ClawStartPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<ClawStartPayload> TYPE = new Type<>(id("claw_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawStartPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ClawStartPayload::pos,
                ClawStartPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Run token ({@code 0} on rejection) plus the {@code START_*} status code. */
    public record ClawStartedPayload(BlockPos pos, int status, long token) implements CustomPacketPayload {
        public static final Type<ClawStartedPayload> TYPE = new Type<>(id("claw_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawStartedPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ClawStartedPayload::pos,
                ByteBufCodecs.VAR_INT, ClawStartedPayload::status,
                ByteBufCodecs.VAR_LONG, ClawStartedPayload::token,
                ClawStartedPayload::new);

        /**
         * A run is granted for START_OK or START_FREE. Every other status comes with token 0 from
         * handleStart.
         */
        public boolean ok() {
            return this.status == START_OK || this.status == START_FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Drop the grab at machine-local position {@code (x10, z10)} tenths. */
    public record ClawDropPayload(BlockPos pos, long token, int x10, int z10) implements CustomPacketPayload {
        public static final Type<ClawDropPayload> TYPE = new Type<>(id("claw_drop"));
        /**
         * x10 and z10 are tenths of a block; handleDrop divides them by 10 to get machine-local
         * coordinates.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawDropPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ClawDropPayload::pos,
                ByteBufCodecs.VAR_LONG, ClawDropPayload::token,
                ByteBufCodecs.VAR_INT, ClawDropPayload::x10,
                ByteBufCodecs.VAR_INT, ClawDropPayload::z10,
                ClawDropPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Drop adjudicated for the dropping player. Carries the layouts
     * before and after the grab; {@code grabbed} is {@code -1} on a miss.
     */
    public record ClawResultPayload(BlockPos pos, boolean accepted, int grabbed, boolean slipped, String prize,
            List<Integer> before, List<Integer> layout) implements CustomPacketPayload {
        public static final Type<ClawResultPayload> TYPE = new Type<>(id("claw_result"));
        /**
         * prize is encoded with stringUtf8(64), and before and after share the capped INTS codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawResultPayload> CODEC = StreamCodecCompat
                .composite(
                BlockPos.STREAM_CODEC, ClawResultPayload::pos,
                ByteBufCodecs.BOOL, ClawResultPayload::accepted,
                ByteBufCodecs.VAR_INT, ClawResultPayload::grabbed,
                ByteBufCodecs.BOOL, ClawResultPayload::slipped,
                ByteBufCodecs.stringUtf8(64), ClawResultPayload::prize,
                INTS, ClawResultPayload::before,
                INTS, ClawResultPayload::layout,
                ClawResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Live gantry position; relayed to other viewers (rate-limited). */
    public record ClawSteerPayload(BlockPos pos, long token, int x10, int z10) implements CustomPacketPayload {
        public static final Type<ClawSteerPayload> TYPE = new Type<>(id("claw_steer"));
        /**
         * The token lets handleSteer ignore positions from players who hold no live run on this
         * machine.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawSteerPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ClawSteerPayload::pos,
                ByteBufCodecs.VAR_LONG, ClawSteerPayload::token,
                ByteBufCodecs.VAR_INT, ClawSteerPayload::x10,
                ByteBufCodecs.VAR_INT, ClawSteerPayload::z10,
                ClawSteerPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Someone else's gantry moved. {@code steering = false} returns it to the home rest. */
    public record ClawMovePayload(BlockPos pos, boolean steering, int x10, int z10) implements CustomPacketPayload {
        public static final Type<ClawMovePayload> TYPE = new Type<>(id("claw_move"));
        /**
         * Sent only to other tracking players: steering=true at run start and on each relayed
         * steer. steering=false with 0,0 on disconnect, on a rejected drop and on a sold-out drop.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawMovePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ClawMovePayload::pos,
                ByteBufCodecs.BOOL, ClawMovePayload::steering,
                ByteBufCodecs.VAR_INT, ClawMovePayload::x10,
                ByteBufCodecs.VAR_INT, ClawMovePayload::z10,
                ClawMovePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-timed grab show, broadcast at drop time. {@code from} is the
     * targeted prize's slot position, {@code to} the slip destination
     * (meaningful when {@code outcome == SHOW_SLIP}); {@code x10/z10} is
     * the drop position. {@code prize} is {@code -1} for a clean miss.
     */
    public record ClawShowPayload(BlockPos pos, int x10, int z10, int prize,
            int fromX10, int fromZ10, int outcome, int toX10, int toZ10) implements CustomPacketPayload {
        public static final Type<ClawShowPayload> TYPE = new Type<>(id("claw_show"));
        /**
         * Broadcast once per accepted drop to every player tracking the machine, including the one
         * who dropped.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawShowPayload> CODEC = StreamCodecCompat
                .composite(
                BlockPos.STREAM_CODEC, ClawShowPayload::pos,
                ByteBufCodecs.VAR_INT, ClawShowPayload::x10,
                ByteBufCodecs.VAR_INT, ClawShowPayload::z10,
                ByteBufCodecs.VAR_INT, ClawShowPayload::prize,
                ByteBufCodecs.VAR_INT, ClawShowPayload::fromX10,
                ByteBufCodecs.VAR_INT, ClawShowPayload::fromZ10,
                ByteBufCodecs.VAR_INT, ClawShowPayload::outcome,
                ByteBufCodecs.VAR_INT, ClawShowPayload::toX10,
                ByteBufCodecs.VAR_INT, ClawShowPayload::toZ10,
                ClawShowPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A granted run: one claw case at a time per player. */
    private static final class Session {
        /**
         * Fixed when open() creates the session; valid() and handleSteer compare requests against
         * dimension and pos.
         */
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Zero means no live run. handleStart sets a non-zero value and handleDrop resets it to
         * zero.
         */
        long token;
        /**
         * Time the run was granted. handleDrop uses it for the plausibility elapsed time, and
         * busy() uses it for its 17 s claim window.
         */
        long startMs;
        boolean free;
        /**
         * Time of the last granted start, carried across open() calls so reopening the GUI does
         * not reset the 750 ms cooldown.
         */
        long lastStartMs;
        /**
         * Time of the last relayed steer, used against STEER_RELAY_MS.
         */
        long lastSteerMs;

        Session(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    /** An in-flight grab show: the drop adjudication and its slow aftermath. */
    private static final class Show {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final UUID player;
        /**
         * Taken when the drop is adjudicated; tick measures every stage threshold from this
         * instant.
         */
        final long startMs = System.currentTimeMillis();
        final boolean free;
        /** The targeted prize slot (identity for removal); {@code null} on a miss. */
        final ClawMachineBlockEntity.@Nullable Entry entry;
        /**
         * The prize definition to pay out; null on a miss.
         */
        final ArcadeEconomy.@Nullable ClawPrize prize;
        final int outcome;
        /**
         * Slip destination in blocks; only set for SHOW_SLIP, 0 otherwise.
         */
        final float slipX;
        final float slipZ;
        /**
         * Progress from 0 to 4; tick moves it forward one step per threshold crossed.
         */
        int stage;

        Show(ResourceKey<Level> dimension, BlockPos pos, UUID player, boolean free,
                ClawMachineBlockEntity.@Nullable Entry entry, ArcadeEconomy.@Nullable ClawPrize prize,
                int outcome, float slipX, float slipZ) {
            this.dimension = dimension;
            this.pos = pos;
            this.player = player;
            this.free = free;
            this.entry = entry;
            this.prize = prize;
            this.outcome = outcome;
            this.slipX = slipX;
            this.slipZ = slipZ;
        }
    }

    /**
     * One session per player UUID; a new open() replaces the old one. SHOWS is a plain list,
     * changed only by server-thread work in handleDrop and tick.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final List<Show> SHOWS = new ArrayList<>();

    /**
     * Payload types are registered before the receivers that rely on them. Each receiver captures
     * the player on the network thread and runs the handler on the server thread.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenClawPayload.TYPE, OpenClawPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClawStartedPayload.TYPE, ClawStartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClawResultPayload.TYPE, ClawResultPayload.CODEC);

        PayloadTypeRegistry.playC2S().register(ClawStartPayload.TYPE, ClawStartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClawDropPayload.TYPE, ClawDropPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClawSteerPayload.TYPE, ClawSteerPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClawMovePayload.TYPE, ClawMovePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClawShowPayload.TYPE, ClawShowPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ClawStartPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClawDropPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleDrop(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClawSteerPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleSteer(player, payload));
        });
        // A disconnect drops the session. If a run was live, other viewers are told to rest the
        // gantry. A Show already queued keeps playing; payout then finds no online player and
        // drops the prize at the chute.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session session = SESSIONS.remove(handler.player.getUUID());
            if (session != null && session.token != 0L) {
                ServerLevel level = server.getLevel(session.dimension);
                if (level != null) {
                    broadcast(level, session.pos, null,
                            new ClawMovePayload(session.pos, false, 0, 0));
                }
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(ClawNetworking::tick);
    }

    /**
     * Sends to every player tracking the chunk at pos except skip. A null skip reaches everyone,
     * including the acting player.
     */
    private static void broadcast(ServerLevel level, BlockPos pos, @Nullable ServerPlayer skip,
            CustomPacketPayload payload) {
        for (ServerPlayer p : PlayerLookup.tracking(level, pos)) {
            if (p != skip) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }

    /**
     * Someone else holds a recent run on this machine, or any grab show is
     * still playing on it. Only one player works a case at a time.
     */
    private static boolean busy(ServerPlayer player, BlockPos pos) {
        // Another player's session holds the machine only while its token is live and for 17 s
        // after the grant, so an abandoned run stops blocking after that. Any show at this
        // position blocks everyone, the dropping player included, until tick removes it at 3.3 s.
        ResourceKey<Level> dim = player.level().dimension();
        for (Map.Entry<UUID, Session> e : SESSIONS.entrySet()) {
            Session s = e.getValue();
            if (!e.getKey().equals(player.getUUID())
                    && s.token != 0L && s.pos.equals(pos) && s.dimension.equals(dim)
                    && System.currentTimeMillis() - s.startMs < 17_000L) {
                return true;
            }
        }
        for (Show show : SHOWS) {
            if (show.pos.equals(pos) && show.dimension.equals(dim)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for unloaded chunks without loading them, and for positions whose block entity
     * is not a claw machine.
     */
    private static @Nullable ClawMachineBlockEntity machine(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ClawMachineBlockEntity be
                ? be : null;
    }

    /** Open the claw GUI: restock the machine, start a session, send the layout. */
    public static void open(ServerPlayer player, BlockPos pos) {
        ClawMachineBlockEntity be = machine(player.serverLevel(), pos);
        if (be == null) {
            return;
        }
        // Restocks before building the layout, so the client sees the refilled case.
        ClawStock.ensureStocked(be, player.level().getGameTime());
        Session previous = SESSIONS.get(player.getUUID());
        // The new session starts with token 0, so a run still live from an earlier open is
        // discarded.
        Session session = new Session(player.level().dimension(), pos.immutable());
        session.lastStartMs = previous != null ? previous.lastStartMs : 0L;
        SESSIONS.put(player.getUUID(), session);
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.5F, 1.8F);
        // The layout is still sent when sold out; a start request will then get START_SOLD_OUT.
        if (be.soldOut()) {
            player.displayClientMessage(Component.translatable("minigamesarcade.claw.sold_out")
                    .withStyle(ChatFormatting.RED), true);
        }
        ServerPlayNetworking.send(player, new OpenClawPayload(pos.immutable(), be.layout()));
    }

    private static boolean valid(ServerPlayer player, @Nullable Session session, BlockPos pos) {
        // Short-circuits on a null session before any field is read. It then requires the same
        // position and dimension, a loaded chunk, a claw block still in place, and the player in
        // reach.
        ServerLevel level = (ServerLevel) player.level();
        return session != null && session.pos.equals(pos)
                && session.dimension.equals(level.dimension())
                && level.isLoaded(pos)
                && level.getBlockState(pos).getBlock() instanceof ClawMachineBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    /**
     * Claim a run. Rejected (without issuing a token) when the session is
     * invalid, a start came too soon, the case is sold out, another player
     * is on it, or the player cannot pay.
     */
    private static void handleStart(ServerPlayer player, ClawStartPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        if (!valid(player, session, payload.pos())) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }
        long now = System.currentTimeMillis();
        // lastStartMs changes only on a granted start, so rejected attempts do not extend the
        // cooldown. For example, a grant at 1000 followed by a retry at 1600 gives 600 < 750 and
        // is rejected.
        if (now - session.lastStartMs < 750L) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }

        ClawMachineBlockEntity be = machine(player.serverLevel(), payload.pos());
        // A missing block entity is reported as invalid; an empty case is reported as sold out.
        if (be == null || be.soldOut()) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(),
                    be == null ? START_INVALID : START_SOLD_OUT, 0));
            return;
        }
        // Busy is checked before payment, so a player turned away for this reason is not charged.
        if (busy(player, payload.pos())) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_BUSY, 0));
            return;
        }
        // Players with infinite materials play for free; everyone else pays 2 of the play item.
        // When takeItems reports failure, no token is issued.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 2)) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_NO_FUNDS, 0));
            return;
        }

        long token;
        // Loops until the token is non-zero, because 0 is the no-run sentinel.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        // Overwrites any earlier token, so a second granted start voids the previous run.
        session.token = token;
        session.startMs = now;
        session.free = free;
        session.lastStartMs = now;
        ArcadeProgress.onClawPlayed(player, free);
        player.level().playSound(player, payload.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS, 0.5F, 1.4F);
        ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), free ? START_FREE : START_OK, token));
        // The other viewers' gantry is placed at 500, 300, the middle of the 0..1000 by 0..600
        // range that handleSteer clamps to.
        broadcast(player.serverLevel(), payload.pos(), player,
                new ClawMovePayload(payload.pos(), true, 500, 300));
    }

    /** Relay the gantry to other viewers, rate-limited per session. */
    private static void handleSteer(ServerPlayer player, ClawSteerPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        // Needs a live token that matches, plus the same machine and dimension. Unlike start and
        // drop, there is no reach or block check here.
        if (session == null || session.token == 0L || payload.token() != session.token
                || !session.pos.equals(payload.pos())
                || !session.dimension.equals(player.level().dimension())) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - session.lastSteerMs < STEER_RELAY_MS) {
            return;
        }
        session.lastSteerMs = now;
        // Clamps the relayed position into the case, for example x10 -20 becomes 0 and z10 900
        // becomes 600.
        int x10 = Math.max(0, Math.min(1000, payload.x10()));
        int z10 = Math.max(0, Math.min(600, payload.z10()));
        broadcast(player.serverLevel(), session.pos, player,
                new ClawMovePayload(session.pos, true, x10, z10));
    }

    /** A flat layout for one outcome: the target prize removed, or moved to {@code moveTo} when given. */
    private static List<Integer> layoutAfter(List<ClawMachineBlockEntity.Entry> stock, int index,
            float @Nullable [] moveTo) {
        // Builds triplets in stock order and skips empty slots (prizeIndex < 0). The target slot
        // is left out when moveTo is null and takes the moveTo coordinates otherwise. Coordinates
        // are rounded to tenths, so 2.34 becomes 23.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < stock.size(); i++) {
            ClawMachineBlockEntity.Entry e = stock.get(i);
            int idx = e.prizeIndex();
            if (idx < 0 || (i == index && moveTo == null)) {
                continue;
            }
            // moveTo is non-null whenever i == index, because the case where it is null was
            // already skipped above.
            float x = i == index ? moveTo[0] : e.x();
            float z = i == index ? moveTo[1] : e.z();
            out.add(idx);
            out.add(Math.round(x * 10.0F));
            out.add(Math.round(z * 10.0F));
        }
        return out;
    }

    /** Adjudicate a drop: authoritative grab, layout mutation, and the show broadcast. */
    private static void handleDrop(ServerPlayer player, ClawDropPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        BlockPos pos = payload.pos();
        // The token is checked before it is used up, so a stray packet with the wrong token does
        // not cancel the live run.
        if (session == null || session.token == 0L || payload.token() != session.token) {
            return;
        }
        long token = session.token;
        // From here on, any further drop or steer with this token is ignored.
        session.token = 0L; // single-use, accepted or not

        // If the session, block or reach check fails, the run ends with no result and no show
        // sent.
        if (token != payload.token() || !valid(player, session, pos)) {
            return;
        }
        ClawMachineBlockEntity be = machine(player.serverLevel(), pos);
        if (be == null) {
            return;
        }
        // Tenths back to blocks, for example x10 345 gives 3.45.
        float x = payload.x10() / 10.0F;
        float z = payload.z10() / 10.0F;
        long elapsed = System.currentTimeMillis() - session.startMs;
        // Snapshot taken before any change; it serves as both layouts when nothing moves.
        List<Integer> before = be.layout();
        // A rejected drop gets accepted=false with an unchanged layout, and every viewer's gantry
        // is reset. The token is already used up at this point.
        if (!ClawRules.plausible(x, z, elapsed)) {
            MiniGamesArcade.LOGGER.warn("Rejected implausible claw drop ({}, {}) from {} after {} ms",
                    x, z, player.getName().getString(), elapsed);
            ServerPlayNetworking.send(player, new ClawResultPayload(pos, false, -1, false, "", before, before));
            broadcast(player.serverLevel(), pos, null, new ClawMovePayload(pos, false, 0, 0));
            return;
        }

        // Collects the stock indices that currently hold a prize.
        List<Integer> slots = new ArrayList<>();
        List<ClawMachineBlockEntity.Entry> stock = be.stock();
        for (int i = 0; i < stock.size(); i++) {
            if (stock.get(i).prizeIndex() >= 0) {
                slots.add(i);
            }
        }
        if (slots.isEmpty()) {
            // Stock ran out mid-run: refund the play, adjudicate a miss.
            if (!session.free) {
                // Refunds the 2 items only when the run was paid for.
                ArcadeNetworking.refundTokens(player, 2);
            }
            player.displayClientMessage(Component.translatable("minigamesarcade.claw.sold_out")
                    .withStyle(ChatFormatting.RED), true);
            ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, -1, false, "", before, before));
            broadcast(player.serverLevel(), pos, null, new ClawMovePayload(pos, false, 0, 0));
            return;
        }

        // Picks the nearest stocked prize by planar distance. The strict < keeps the earlier slot
        // on a tie. best indexes into slots, not into stock.
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int k = 0; k < slots.size(); k++) {
            ClawMachineBlockEntity.Entry e = stock.get(slots.get(k));
            float d = (float) Math.hypot(e.x() - x, e.z() - z);
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }

        int grabbed = -1;
        boolean slipped = false;
        String prizeId = "";
        // Maps the chosen position in slots back to the raw stock index.
        int stockIndex = slots.get(best);
        ClawMachineBlockEntity.Entry entry = stock.get(stockIndex);
        ArcadeEconomy.ClawPrize prize = ArcadeEconomy.clawPrizes().get(entry.prizeIndex());
        float chance = ClawRules.grabChance(bestDist, prize.grip(), 0.75F);
        MobEffectInstance luck = player.getEffect(MobEffects.LUCK);
        // Luck multiplies the chance by 1 + 0.1 × (amplifier + 1), capped at 0.97. For example,
        // 0.8 with Luck III (amplifier 2) gives 0.8 × 1.3 = 1.04, which is capped to 0.97. A zero
        // chance stays zero.
        if (luck != null && chance > 0.0F) {
            chance = Math.min(0.97F, chance * (1.0F + 0.1F * (luck.getAmplifier() + 1)));
        }
        float[] spot = null;
        if (chance > 0.0F && RANDOM.nextFloat() < chance) {
            // grabbed holds the position within slots, that is, the count of stocked slots before
            // the target, not the stock index.
            grabbed = best;
            // The slip chance falls as grip rises and stops falling at grip 1. Grip 0 gives 0.36,
            // grip 0.5 gives 0.27, and grip 1 or more gives 0.18.
            float slip = 0.18F * (2.0F - Math.min(1.0F, prize.grip()));
            if (RANDOM.nextFloat() < slip) {
                slipped = true;
                // On a slip prizeId stays "", so the result names no prize, and the slip spot
                // becomes the new position.
                spot = ClawStock.slipSpot(entry);
            } else {
                prizeId = prize.id();
            }
        }

        // For example, grabbed 2 with no slip maps to SHOW_WIN.
        int outcome = grabbed < 0 ? SHOW_MISS : slipped ? SHOW_SLIP : SHOW_WIN;
        // A miss keeps the layout; a clean grab removes the prize, a slip
        // moves it to the slip spot.
        List<Integer> after = outcome == SHOW_MISS ? before
                : layoutAfter(stock, stockIndex, spot);

        // The block entity is not changed here; the slip move and the win removal happen later in
        // tick. after carries the predicted layout in the meantime. entry and prize are null on a
        // miss.
        SHOWS.add(new Show(player.level().dimension(), pos.immutable(), player.getUUID(),
                session.free, grabbed < 0 ? null : entry, grabbed < 0 ? null : prize, outcome,
                spot == null ? 0.0F : spot[0], spot == null ? 0.0F : spot[1]));

        // The detailed result goes to the dropping player only; the show goes to all trackers.
        ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, grabbed, slipped, prizeId, before, after));
        // from is the targeted entry's position even on a miss, where prize is -1.
        broadcast(player.serverLevel(), pos, null, new ClawShowPayload(pos,
                payload.x10(), payload.z10(),
                grabbed < 0 ? -1 : entry.prizeIndex(),
                Math.round(entry.x() * 10.0F), Math.round(entry.z() * 10.0F),
                outcome, spot == null ? 0 : Math.round(spot[0] * 10.0F),
                spot == null ? 0 : Math.round(spot[1] * 10.0F)));
        player.level().playSound(null, pos.above(), SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.35F, 1.7F);
    }

    /**
     * Server-owned show stages: rise at 0.75 s, drop at 1.05 s, result
     * (slip move) at 1.5 s, open (win removal) at 2.7 s, finish and
     * payout at 3.3 s.
     */
    private static void tick(MinecraftServer server) {
        // Returns early when no show is queued.
        if (SHOWS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates backwards so that removing index i does not skip the next show.
        for (int i = SHOWS.size() - 1; i >= 0; i--) {
            Show show = SHOWS.get(i);
            ServerLevel level = server.getLevel(show.dimension);
            long t = now - show.startMs;
            // A show whose dimension is no longer available is dropped without any payout.
            if (level == null) {
                SHOWS.remove(i);
                continue;
            }
            BlockPos top = show.pos.above();
            // Each stage check reads the stage set by the previous one, so a late tick can pass
            // several stages at once. A first look at t=1600 fires stages 1, 2 and 3 together.
            if (show.stage == 0 && t >= 750L) {
                show.stage = 1;
                level.playSound(null, top, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.7F, 1.4F);
            }
            if (show.stage == 1 && t >= 1050L) {
                show.stage = 2;
                level.playSound(null, top, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.6F, 1.6F);
                level.playSound(null, top, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.3F, 1.8F);
            }
            if (show.stage == 2 && t >= 1500L) {
                show.stage = 3;
                // The slip move lands at 1.5 s, from this point another drop can target the moved
                // prize.
                if (show.outcome == SHOW_SLIP && show.entry != null) {
                    // The prize slipped from the jaws and lands on a new
                    // spot, where the next claw can target it.
                    withEntry(level, show, (be, index) -> be.move(index, show.slipX, show.slipZ));
                    level.playSound(null, top, SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 0.6F, 1.2F);
                }
            }
            if (show.stage == 3 && t >= 2700L) {
                show.stage = 4;
                level.playSound(null, top, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.4F, 2.0F);
                // The win removal runs at 2.7 s, before the payout.
                if (show.outcome == SHOW_WIN && show.entry != null) {
                    // A won prize leaves the stock before the payout.
                    withEntry(level, show, (be, index) -> be.remove(index, level.getGameTime()));
                }
            }
            if (show.stage == 4 && t >= 3300L) {
                // Removed before payout, so the show is not paid twice.
                SHOWS.remove(i);
                if (show.outcome == SHOW_WIN && show.prize != null) {
                    payout(server, level, show);
                }
            }
        }
    }

    /** Mutate the targeted stock slot by identity, from a fresh lookup. */
    private static void withEntry(ServerLevel level, Show show,
            ObjIntConsumer<ClawMachineBlockEntity> action) {
        // The block entity is looked up again, because stock indices may have shifted since the
        // drop. The slot is matched by equal prize and a position within 0.05 block; the first
        // match is used. If nothing matches, no change is made.
        ClawMachineBlockEntity be = machine(level, show.pos);
        if (be == null || show.entry == null) {
            return;
        }
        List<ClawMachineBlockEntity.Entry> stock = be.stock();
        for (int k = 0; k < stock.size(); k++) {
            ClawMachineBlockEntity.Entry e = stock.get(k);
            if (e.prize().equals(show.entry.prize())
                    && Math.abs(e.x() - show.entry.x()) < 0.05F
                    && Math.abs(e.z() - show.entry.z()) < 0.05F) {
                action.accept(be, k);
                return;
            }
        }
    }

    /** Hand over the prize at its own beat: an arc plop from the prize chute. */
    private static void payout(MinecraftServer server, ServerLevel level, Show show) {
        ArcadeEconomy.ClawPrize prize = show.prize;
        // Null when the winner is offline.
        ServerPlayer player = server.getPlayerList().getPlayer(show.player);
        // The prize chute sits on the machine's front, offset to the right.
        Direction facing = level.getBlockState(show.pos).getBlock() instanceof ClawMachineBlock
                ? level.getBlockState(show.pos).getValue(ClawMachineBlock.FACING) : Direction.NORTH;
        Direction right = facing.getClockWise();
        // The chute sits 0.62 outward along the facing direction, 0.21875 to its right and 0.375
        // up. Facing north with right as east, that gives x + 0.71875 and z − 0.12.
        Vec3 door = new Vec3(show.pos.getX() + 0.5 + facing.getStepX() * 0.62 + right.getStepX() * 0.21875,
                show.pos.getY() + 0.375,
                show.pos.getZ() + 0.5 + facing.getStepZ() * 0.62 + right.getStepZ() * 0.21875);
        boolean pays = true;
        // Near means the player is on the same level and within 8 blocks of the chute, tested
        // against the squared distance 64.
        boolean near = player != null && player.level() == level
                && player.distanceToSqr(door) < 8.0 * 8.0;
        if (pays) {
            for (ItemStack stack : prize.rewards().get()) {
                if (near) {
                    // Launch toward the player when they stand in front of
                    // the chute, otherwise straight out; farther players get
                    // a faster throw.
                    Vec3 to = player.position().subtract(door);
                    Vec3 flat = new Vec3(to.x, 0.0, to.z);
                    double h = flat.length();
                    Vec3 out = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
                    // Aims at the player when they are more than 0.3 blocks away horizontally and
                    // in front of the machine (dot > 0.1); otherwise the item goes straight out.
                    Vec3 dir = h > 0.3 && flat.normalize().dot(out) > 0.1 ? flat.normalize() : out;
                    // Speed is 0.04 + 0.085h, clamped to 0.12..0.40. For example, h=1 gives 0.125,
                    // h=0.5 gives 0.0825, raised to 0.12, and h=5 gives 0.465, cut to 0.40.
                    double speed = Mth.clamp(0.04 + h * 0.085, 0.12, 0.40);
                    ItemEntity item = new ItemEntity(level, door.x, door.y, door.z, stack.copy(),
                            dir.x * speed, 0.22, dir.z * speed);
                    item.setPickUpDelay(8);
                    // With a target set, only the winner can pick the item up, after the 8-tick
                    // delay.
                    item.setTarget(player.getUUID());
                    level.addFreshEntity(item);
                } else if (player != null) {
                    // An online player who is far away or on another level gets the stack
                    // directly.
                    ArcadeNetworking.giveStack(player, stack.copy());
                } else {
                    // For an offline winner, the item is dropped at the chute with no target.
                    ItemEntity item = new ItemEntity(level, door.x, door.y, door.z, stack.copy(),
                            facing.getStepX() * 0.15, 0.2, facing.getStepZ() * 0.15);
                    item.setPickUpDelay(8);
                    level.addFreshEntity(item);
                }
            }
        }
        level.playSound(null, show.pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.6F, 1.3F);
        level.playSound(null, show.pos, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.5F, 1.2F);
        level.sendParticles(ParticleTypes.FIREWORK, door.x, door.y + 0.1, door.z, 14, 0.15, 0.15, 0.15, 0.08);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, show.pos.getX() + 0.5, show.pos.getY() + 1.3,
                show.pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.0);
        // Progress and the rare-prize broadcast happen only when the winner is online.
        if (player != null) {
            ArcadeProgress.onClawWon(player, prize);
            if (prize.rare()) {
                server.getPlayerList().broadcastSystemMessage(Component.translatable("minigamesarcade.claw.rare_broadcast",
                        Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA),
                        Component.translatable(prize.nameKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                        .withStyle(ChatFormatting.GOLD), false);
            }
            // Checks again after the removal at stage 4, so the winner learns when their win
            // emptied the case.
            ClawMachineBlockEntity be = machine(level, show.pos);
            if (be != null && be.soldOut()) {
                player.displayClientMessage(Component.translatable("minigamesarcade.claw.sold_out")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }
}
