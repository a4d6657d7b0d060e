/*
 * Defines the Skee-Ball network messages and wires the two client requests into the game. The
 * client sends a charge-hold toggle and a throw. The server answers with the lane state, per-ball
 * landing effects and, for players tracking the thrower, a pose phase. The charge handler only
 * turns a hold into a broadcast animation. The throw handler hands the lane, hold time and aim to
 * SkeeBallManager.throwBall on the server thread, and this class keeps no state of its own.
 */
package com.example.network;

import com.example.arcade.SkeeBallManager;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.PlayerLookup;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Skee-Ball's wire protocol: throw + charge / state / fx / anim.
 */
public final class SkeeNetworking {
    /** Animation phases sent in {@link AnimPayload}. */
    public static final int ANIM_IDLE = 0;

    /**
     * Phase numbers travel as VAR_INT, so both sides must use the same values.
     */
    public static final int ANIM_CHARGE = 1;
    public static final int ANIM_THROW = 2;

    /**
     * Same namespace as the other arcade payloads; the paths here all start with skee_ to keep
     * them apart.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Player → server: roll this charge. */
    public record ThrowPayload(BlockPos lane, int holdMs, float aim) implements CustomPacketPayload {
        /**
         * holdMs and aim come from the client, and this class passes them on without checking
         * them.
         */
        public static final CustomPacketPayload.Type<ThrowPayload> TYPE =
                new CustomPacketPayload.Type<>(id("skee_throw"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ThrowPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ThrowPayload::lane,
                ByteBufCodecs.VAR_INT, ThrowPayload::holdMs,
                ByteBufCodecs.FLOAT, ThrowPayload::aim,
                ThrowPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → player: the whole lane state. */
    public record StatePayload(BlockPos lane, boolean active, int thrown, int resolved, int score,
                               boolean inFlight, long ballSeed) implements CustomPacketPayload {
        /**
         * Seven fields, built with StreamCodecCompat.composite where the others use
         * StreamCodec.composite; the field order fixes the byte order on the wire, and ballSeed is
         * written as VAR_LONG.
         */
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(id("skee_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodecCompat.composite(
                BlockPos.STREAM_CODEC, StatePayload::lane,
                ByteBufCodecs.BOOL, StatePayload::active,
                ByteBufCodecs.VAR_INT, StatePayload::thrown,
                ByteBufCodecs.VAR_INT, StatePayload::resolved,
                ByteBufCodecs.VAR_INT, StatePayload::score,
                ByteBufCodecs.BOOL, StatePayload::inFlight,
                ByteBufCodecs.VAR_LONG, StatePayload::ballSeed,
                StatePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → player: where a ball landed, which ring it hit, and the payout. */
    public record FxPayload(BlockPos lane, int points, String ring, float x, float z,
                            int tickets) implements CustomPacketPayload {
        /**
         * The codec limits ring names to 16 characters; x and z give the landing spot as floats.
         */
        public static final CustomPacketPayload.Type<FxPayload> TYPE =
                new CustomPacketPayload.Type<>(id("skee_fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, FxPayload::lane,
                ByteBufCodecs.VAR_INT, FxPayload::points,
                ByteBufCodecs.stringUtf8(16), FxPayload::ring,
                ByteBufCodecs.FLOAT, FxPayload::x,
                ByteBufCodecs.FLOAT, FxPayload::z,
                ByteBufCodecs.VAR_INT, FxPayload::tickets,
                FxPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Player → server: the UI's hold charge. */
    public record ChargePayload(BlockPos lane, boolean charging) implements CustomPacketPayload {
        /**
         * The server turns each of these into an AnimPayload for onlookers and does not feed it to
         * the game itself.
         */
        public static final CustomPacketPayload.Type<ChargePayload> TYPE =
                new CustomPacketPayload.Type<>(id("skee_charge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChargePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ChargePayload::lane,
                ByteBufCodecs.BOOL, ChargePayload::charging,
                ChargePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → other clients: a player's throw-pose phase. */
    public record AnimPayload(int entityId, int phase) implements CustomPacketPayload {
        /**
         * entityId is the player's numeric entity id from getId, not a UUID.
         */
        public static final CustomPacketPayload.Type<AnimPayload> TYPE =
                new CustomPacketPayload.Type<>(id("skee_anim"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AnimPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AnimPayload::entityId,
                ByteBufCodecs.VAR_INT, AnimPayload::phase,
                AnimPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends to every player tracking the given one but skips that player itself.
     */
    public static void broadcastAnim(ServerPlayer player, int phase) {
        AnimPayload payload = new AnimPayload(player.getId(), phase);
        for (ServerPlayer other : PlayerLookup.tracking(player)) {
            if (other != player) {
                ServerPlayNetworking.send(other, payload);
            }
        }
    }

    private SkeeNetworking() {}

    public static void register() {
        PayloadTypeRegistry.playC2S().register(ThrowPayload.TYPE, ThrowPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChargePayload.TYPE, ChargePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(AnimPayload.TYPE, AnimPayload.CODEC);

        // Mirrors the player's charge hold to other players as an animation; the charge
        // pose is only shown while the player is actually playing that lane.
        ServerPlayNetworking.registerGlobalReceiver(ChargePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                // A release always broadcasts idle, even away from a lane, so a pose can always be
                // cleared; a press shows the charge pose only while SkeeBallManager.playing
                // confirms the player is on that lane.
                if (!payload.charging()) {
                    broadcastAnim(player, SkeeNetworking.ANIM_IDLE);
                } else if (SkeeBallManager.playing(player, payload.lane())) {
                    broadcastAnim(player, SkeeNetworking.ANIM_CHARGE);
                }
            });
        });
        // Runs on the server thread like the charge handler; this receiver performs no checks of
        // its own on the throw.
        ServerPlayNetworking.registerGlobalReceiver(ThrowPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> SkeeBallManager.throwBall(
                    player, payload.lane(), payload.holdMs(), payload.aim()));
        });
    }
}
