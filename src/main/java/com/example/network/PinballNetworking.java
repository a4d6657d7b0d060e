/*
 * Runs the server side of a pinball cabinet round and defines the packets it exchanges with the
 * client. open creates a per-player Session and sends the cabinet board. A StartPayload is then
 * handled by handleStart, which validates the session, charges one play item and issues a random
 * non-zero token. The client later returns that token in a SubmitPayload. handleSubmit consumes
 * the token once, checks the score against PinballRules, and then awards tickets, records scores,
 * may claim the jackpot and replies with a ResultPayload. SESSIONS holds this state between calls;
 * the network receivers queue their work onto the server thread.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.PinballRules;
import com.example.arcade.ScoreEntry;
import com.example.block.PinballMachineBlock;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PinballNetworking {

    /**
     * Every payload type id goes through this helper, so all ids share the "minigamesarcade"
     * namespace on both sides.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    // ---- Payloads ----

    public record OpenPayload(BlockPos pos, int best, List<ScoreEntry> top, int pot) implements CustomPacketPayload {
        /**
         * Server to client on open: cabinet position, the player's global best, this machine's
         * board (at most five entries on the wire) and the current jackpot pot.
         */
        public static final Type<OpenPayload> TYPE = new Type<>(id("pinball_open"));
        /**
         * The order of fields in the codec is the wire order; encoding and decoding both follow
         * it, so client and server must change it together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenPayload::pos,
                ByteBufCodecs.VAR_INT, OpenPayload::best,
                BOARD_CODEC, OpenPayload::top,
                ByteBufCodecs.VAR_INT, OpenPayload::pot,
                OpenPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: a ball was launched. */
    public record StartPayload(BlockPos pos) implements CustomPacketPayload {
        /**
         * The position must match the one stored by open, or handleStart refuses with
         * START_INVALID.
         */
        public static final Type<StartPayload> TYPE = new Type<>(id("pinball_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StartPayload::pos, StartPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: launch approved, free, or refused. */
    public record StartedPayload(BlockPos pos, int status, long token) implements CustomPacketPayload {
        /**
         * status holds one of the START_ constants; token is 0 on every refusal and a random
         * non-zero value on success.
         */
        public static final Type<StartedPayload> TYPE = new Type<>(id("pinball_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StartedPayload::pos,
                ByteBufCodecs.VAR_INT, StartedPayload::status,
                ByteBufCodecs.VAR_LONG, StartedPayload::token,
                StartedPayload::new);

        /**
         * Free creative starts count as approved, just like paid ones, so the client launches the
         * ball in both cases.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire values for StartedPayload.status; client and server must agree on these numbers.
     */
    public static final int START_OK = 0;
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;

    /** Client → server: game over, claim tickets. */
    public record SubmitPayload(BlockPos pos, long token, int score, int jackpots, int flags) implements CustomPacketPayload {
        /**
         * token must echo the value from StartedPayload; score, jackpots and flags all go to
         * PinballRules.plausible together with the elapsed time.
         */
        public static final Type<SubmitPayload> TYPE = new Type<>(id("pinball_submit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, SubmitPayload::pos,
                ByteBufCodecs.VAR_LONG, SubmitPayload::token,
                ByteBufCodecs.VAR_INT, SubmitPayload::score,
                ByteBufCodecs.VAR_INT, SubmitPayload::jackpots,
                ByteBufCodecs.VAR_INT, SubmitPayload::flags,
                SubmitPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: tickets awarded, machine board, and any jackpot win. */
    public record ResultPayload(BlockPos pos, boolean accepted, int tickets, int best,
                                List<ScoreEntry> top, int rank, int jackpot) implements CustomPacketPayload {
        /**
         * rank is -1 when the submit was rejected or the score was not positive; jackpot is the
         * amount claimed, 0 if none.
         */
        public static final Type<ResultPayload> TYPE = new Type<>(id("pinball_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, ResultPayload::pos,
                ByteBufCodecs.BOOL, ResultPayload::accepted,
                ByteBufCodecs.VAR_INT, ResultPayload::tickets,
                ByteBufCodecs.VAR_INT, ResultPayload::best,
                BOARD_CODEC, ResultPayload::top,
                ByteBufCodecs.VAR_INT, ResultPayload::rank,
                ByteBufCodecs.VAR_INT, ResultPayload::jackpot,
                ResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Encodes a board as a list of ScoreEntry capped at five elements; cast() only narrows the
     * generic type to List.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ScoreEntry>> BOARD_CODEC =
            ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(5)).cast();

    // ---- Server-side session state ----

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Per-player state kept from opening a cabinet until the round is submitted.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * 0 means no round is awaiting a submit; handleStart sets it and handleSubmit clears it.
         */
        long token;
        /**
         * Start time of the current round, used to compute elapsed time for the plausibility
         * check.
         */
        long startMs;
        /**
         * True for creative starts, which earn no tickets and cannot claim the jackpot.
         */
        boolean free;
        /**
         * Time of the last approved start, checked against START_COOLDOWN_MS.
         */
        long lastStartMs;

        Session(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    /**
     * One session per player UUID, so opening a second cabinet replaces the first, and its token,
     * with a new one.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private PinballNetworking() {
    }

    /**
     * Registers both payload directions and the receivers; it must run before any pinball packet
     * is sent or received.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitPayload.TYPE, SubmitPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The handler is queued with execute so that world, inventory and saved-data access
            // happen on the server thread.
            context.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleSubmit(player, payload));
        });
        // Dropping the session on disconnect discards any pending token and the start cooldown.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.player.getUUID()));
    }

    /** This player's score on the global pinball board, or 0 if not listed. */
    private static int personalBest(ServerPlayer player) {
        // Matches on the display name rather than the UUID, returning the first entry whose name
        // equals the player's.
        for (ScoreEntry e : ArcadeGlobalScoresSavedData.get(player.level().getServer()).top("pinball")) {
            if (e.name().equals(player.getName().getString())) {
                return e.score();
            }
        }
        return 0;
    }

    /** Opens the cabinet board for this player. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // When the player is put into spectating instead, no session is created and no board is
        // sent.
        if (SpectateNetworking.tryWatch(player, pos)) {
            return;
        }
        Session previous = SESSIONS.get(player.getUUID());
        Session session = new Session(player.level().dimension(), pos.immutable());
        // Keep the start cooldown across re-opens.
        session.lastStartMs = previous != null ? previous.lastStartMs : 0L;
        SESSIONS.put(player.getUUID(), session);
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.BLOCKS, 0.5F, 1.6F);
        // Uses the global best and the global jackpot pot, but this position's local board.
        ServerPlayNetworking.send(player, new OpenPayload(
                pos.immutable(), personalBest(player), top(player, pos),
                ArcadeJackpotSavedData.get(player.level().getServer()).pot()));
    }

    private static List<ScoreEntry> top(ServerPlayer player, BlockPos pos) {
        // copyOf gives the payload an unmodifiable snapshot of the board, not the live saved-data
        // list.
        return java.util.List.copyOf(ArcadeScoresSavedData.get(player.serverLevel()).top(pos, "pinball"));
    }

    private static ResultPayload rejected(ServerPlayer player, BlockPos pos) {
        // A rejection still sends the current boards, with accepted false, no tickets, rank -1 and
        // no jackpot.
        return new ResultPayload(pos, false, 0, personalBest(player), top(player, pos), -1, 0);
    }

    private static boolean valid(ServerPlayer player, @Nullable Session session, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // The session must point at this position and dimension; the chunk is checked for loading
        // before the block is read, and the block must still be a pinball machine within the
        // player's reach.
        return session != null
                && session.pos.equals(pos)
                && session.dimension.equals(level.dimension())
                && level.isLoaded(pos)
                && level.getBlockState(pos).getBlock() instanceof PinballMachineBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    private static void handleStart(ServerPlayer player, StartPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        if (!valid(player, session, payload.pos())) {
            ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_INVALID, 0L));
            return;
        }
        long now = System.currentTimeMillis();
        // A start too soon after the previous approved one gets the same START_INVALID reply as a
        // bad session, so the client cannot tell the two apart.
        if (now - session.lastStartMs < ArcadeEconomy.START_COOLDOWN_MS) { // anti auto-burn
            ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_INVALID, 0L));
            return;
        }
        // Creative players with infinite materials play without paying, and the round is marked
        // free.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 1)) {
            ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), START_NO_FUNDS, 0L));
            return;
        }
        long token;
        // The loop skips 0 because 0 is the "no active round" marker that handleSubmit rejects.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        // Overwriting the token means an earlier round that was never submitted can no longer be
        // claimed.
        session.token = token;
        session.startMs = now;
        session.free = free;
        session.lastStartMs = now;
        if (!free) {
            // Each paid start adds 2 to the shared jackpot pot; free starts add nothing.
            ArcadeJackpotSavedData.get(player.level().getServer()).add(2);
        }
        ArcadeProgress.onPinballStarted(player, free);
        player.level().playSound(null, payload.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS, 0.5F, 1.4F);
        ServerPlayNetworking.send(player, new StartedPayload(payload.pos(), free ? START_FREE : START_OK, token));
    }

    private static void handleSubmit(ServerPlayer player, SubmitPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        BlockPos pos = payload.pos();
        // A missing, already used or mismatched token gets no reply at all.
        if (session == null || session.token == 0L || payload.token() != session.token) {
            return; // no (or stale) server-approved state of play
        }
        // The token is cleared before validation, so even a rejected submit uses it up, and
        // resending the same token hits the silent return above.
        session.token = 0L; // single use
        if (!valid(player, session, pos)) {
            ServerPlayNetworking.send(player, rejected(player, pos));
            return;
        }
        long elapsed = System.currentTimeMillis() - session.startMs;
        int score = payload.score();
        int flags = payload.flags();
        // Elapsed time is measured on the server from startMs, so the client cannot set it.
        if (!PinballRules.plausible(score, payload.jackpots(), flags, elapsed)) {
            com.example.MiniGamesArcade.LOGGER.warn(
                    "Rejected implausible pinball score {} ({} jackpots, flags {}) from {} after {} ms",
                    score, payload.jackpots(), flags, player.getName().getString(), elapsed);
            ServerPlayNetworking.send(player, rejected(player, pos));
            return;
        }
        // Free rounds earn 0 tickets whatever the score; for example, a creative round scoring
        // highly still gets tickets 0.
        int tickets = session.free ? 0 : ArcadeEconomy.pinballTickets(score);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
            player.level().playSound(null, pos,
                    tickets >= 25 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.BLOCKS, 0.6F, 1.2F);
        }
        String name = player.getName().getString();
        // Only a positive score is posted to the machine and global boards; a score of 0 leaves
        // both untouched and gives rank -1.
        int rank = score > 0 ? ArcadeScoresSavedData.get(player.serverLevel()).submit(pos, "pinball", name, score) : -1;
        if (score > 0) {
            ArcadeGlobalScoresSavedData.get(player.level().getServer()).submit("pinball", name, score, player.level());
        }
        // Top tier means reaching the minScore of the last entry in PINBALL_TIERS.
        boolean topTier = score >= ArcadeEconomy.PINBALL_TIERS.get(ArcadeEconomy.PINBALL_TIERS.size() - 1).minScore();
        int jackpot = 0;
        // Only paid top-tier rounds try to claim the jackpot; a free round reaching top tier still
        // gets the bonus below, with free passed along.
        if (topTier && !session.free) {
            jackpot = ArcadeNetworking.claimJackpot(player, "pinball", "minigamesarcade.gamba.source.pinball");
        }
        if (topTier) {
            // The occasion is JACKPOT when the claim paid something, otherwise TOP_TIER.
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    session.free, net.minecraft.network.chat.Component.translatable(
                            "minigamesarcade.gamba.source.pinball"));
        }

        // The total reported to progress is tickets plus any jackpot amount.
        ArcadeProgress.onPinballFinished(player, score, payload.jackpots(), flags, tickets + jackpot);
        ServerPlayNetworking.send(player, new ResultPayload(pos, true, tickets,
                Math.max(score, personalBest(player)), top(player, pos), rank, jackpot));
    }
}
