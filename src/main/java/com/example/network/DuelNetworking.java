/*
 * Defines the duel-mode packets that pass between client and server, and sets up the server side
 * of them. Three client-to-server payloads carry a challenge, a game input and a leave request.
 * Four server-to-client payloads carry notices, the match start, match state and the result.
 * register records every payload type with its codec, binds receivers that forward each client
 * packet to DuelManager as a server task, and then calls DuelManager.register.
 */
package com.example.network;

import com.example.compat.StreamCodecCompat;
import com.example.duel.DuelManager;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Wire protocol for duel mode. */
public final class DuelNetworking {
    /**
     * Builds ids in the "minigamesarcade" namespace, so "duel_challenge" becomes
     * minigamesarcade:duel_challenge. GalleryNetworking uses the same namespace, so paths must
     * stay distinct across both classes.
     */
    private static ResourceLocation id(String p) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", p);
    }

    /**
     * Client request to challenge the player with UUID target to the named game at pos. Fields go
     * on the wire in the order the codec lists them, so reordering the composite arguments changes
     * the wire format.
     */
    public record ChallengePayload(BlockPos pos, String game, UUID target) implements CustomPacketPayload {
        public static final Type<ChallengePayload> TYPE = new Type<>(id("duel_challenge"));
        /**
         * stringUtf8(32) caps game at 32 characters, and a longer name fails to encode or decode
         * rather than being truncated.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChallengePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ChallengePayload::pos,
                ByteBufCodecs.stringUtf8(32), ChallengePayload::game,
                UUIDUtil.STREAM_CODEC, ChallengePayload::target,
                ChallengePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client input for a match; action and value are plain ints that DuelManager.input interprets.
     * VAR_INT keeps small non-negative values short: 5 takes one byte, while any negative value
     * takes five.
     */
    public record InputPayload(int match, int action, int value) implements CustomPacketPayload {
        public static final Type<InputPayload> TYPE = new Type<>(id("duel_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, InputPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InputPayload::match,
                ByteBufCodecs.VAR_INT, InputPayload::action,
                ByteBufCodecs.VAR_INT, InputPayload::value,
                InputPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record LeavePayload(int match) implements CustomPacketPayload {
        public static final Type<LeavePayload> TYPE = new Type<>(id("duel_leave"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LeavePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LeavePayload::match, LeavePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server message that a match has begun. The game name keeps the same 32-character cap as
     * ChallengePayload, so a game string accepted there also fits here; each player name may be up
     * to 64 characters.
     */
    public record StartPayload(int match, String game, int side, String name0, String name1, BlockPos pos) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("duel_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StartPayload::match,
                ByteBufCodecs.stringUtf8(32), StartPayload::game,
                ByteBufCodecs.VAR_INT, StartPayload::side,
                ByteBufCodecs.stringUtf8(64), StartPayload::name0,
                ByteBufCodecs.stringUtf8(64), StartPayload::name1,
                BlockPos.STREAM_CODEC, StartPayload::pos,
                StartPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The codec copies data as a length-prefixed byte array without interpreting its contents.
     */
    public record StatePayload(int match, int countdown, byte[] data) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("duel_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StatePayload::match,
                ByteBufCodecs.VAR_INT, StatePayload::countdown,
                ByteBufCodecs.BYTE_ARRAY, StatePayload::data,
                StatePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Seven fields are encoded through StreamCodecCompat.composite instead of
     * StreamCodec.composite. The argument order is still the wire order, with tokens sent as a
     * one-byte boolean between payout and score0.
     */
    public record EndPayload(int match, int winner, int reason, int payout, boolean tokens, int score0, int score1) implements CustomPacketPayload {
        public static final Type<EndPayload> TYPE = new Type<>(id("duel_end"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC = StreamCodecCompat.composite(
                ByteBufCodecs.VAR_INT, EndPayload::match,
                ByteBufCodecs.VAR_INT, EndPayload::winner,
                ByteBufCodecs.VAR_INT, EndPayload::reason,
                ByteBufCodecs.VAR_INT, EndPayload::payout,
                ByteBufCodecs.BOOL, EndPayload::tokens,
                ByteBufCodecs.VAR_INT, EndPayload::score0,
                ByteBufCodecs.VAR_INT, EndPayload::score1,
                EndPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * key is capped at 96 characters and arg at 64, and a notice that exceeds either cap fails to
     * encode.
     */
    public record NoticePayload(String key, String arg, boolean bad) implements CustomPacketPayload {
        public static final Type<NoticePayload> TYPE = new Type<>(id("duel_notice"));
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(96), NoticePayload::key,
                ByteBufCodecs.stringUtf8(64), NoticePayload::arg,
                ByteBufCodecs.BOOL, NoticePayload::bad,
                NoticePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private DuelNetworking() {}

    /**
     * Registers the payload types by direction, then the three client-to-server receivers, then
     * DuelManager's own setup. Each type is registered before its receiver is bound.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(ChallengePayload.TYPE, ChallengePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(InputPayload.TYPE, InputPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LeavePayload.TYPE, LeavePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NoticePayload.TYPE, NoticePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EndPayload.TYPE, EndPayload.CODEC);

        // Each receiver reads the player from the context first, then queues the DuelManager call
        // with ctx.server().execute instead of running it in the packet callback. Payload values
        // are passed on unchecked, so any validation happens in DuelManager.
        ServerPlayNetworking.registerGlobalReceiver(ChallengePayload.TYPE, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> DuelManager.challenge(sp, p.pos(), p.game(), p.target()));
        });
        ServerPlayNetworking.registerGlobalReceiver(InputPayload.TYPE, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> DuelManager.input(sp, p.match(), p.action(), p.value()));
        });
        ServerPlayNetworking.registerGlobalReceiver(LeavePayload.TYPE, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> DuelManager.leave(sp, p.match()));
        });

        DuelManager.register();
    }

    /**
     * Sends only when canSend reports that the player's connection accepts NoticePayload.
     * Otherwise the notice is dropped silently, and the caller gets no signal that it was skipped.
     */
    public static void notice(ServerPlayer player, String key, String arg, boolean bad) {
        if (ServerPlayNetworking.canSend(player, NoticePayload.TYPE)) {
            ServerPlayNetworking.send(player, new NoticePayload(key, arg, bad));
        }
    }
}
