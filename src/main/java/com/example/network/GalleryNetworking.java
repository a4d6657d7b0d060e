/*
 * Defines the shooting gallery's two packets and registers the server side of them. The server
 * tells clients when a gallery's round starts or ends, and clients report shots at a gallery by
 * its block position. register records both payload types, binds a shot receiver that queues
 * GalleryManager.shoot on the server, and then calls GalleryManager.register.
 */
package com.example.network;

import com.example.arcade.GalleryManager;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Wire protocol for the shooting gallery.
 */
public final class GalleryNetworking {

    /**
     * Uses the same namespace as DuelNetworking.id, so the gallery_ paths must not collide with
     * the duel_ ones.
     */
    private static ResourceLocation id(String p) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", p);
    }

    /** S2C: a gallery's round has started or ended. */
    public record RoundPayload(BlockPos pos, boolean active) implements CustomPacketPayload {

        public static final Type<RoundPayload> TYPE = new Type<>(id("gallery_round"));

        /**
         * Position goes first and the flag second on the wire; true marks a round start and false
         * its end.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RoundPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, RoundPayload::pos,
                ByteBufCodecs.BOOL, RoundPayload::active,
                RoundPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C2S: the player fired at the given gallery. */
    public record ShootPayload(BlockPos pos) implements CustomPacketPayload {

        public static final Type<ShootPayload> TYPE = new Type<>(id("gallery_shoot"));

        /**
         * Carries only the target position; the shooter is taken from the receiving connection,
         * not from the payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShootPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ShootPayload::pos,
                ShootPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private GalleryNetworking() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(RoundPayload.TYPE, RoundPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShootPayload.TYPE, ShootPayload.CODEC);

        // Unlike the duel receivers, this one reads ctx.player() inside the queued task rather
        // than before queuing it.
        ServerPlayNetworking.registerGlobalReceiver(ShootPayload.TYPE,
                (p, ctx) -> ctx.server().execute(() -> GalleryManager.shoot(ctx.player(), p.pos())));

        // Runs after the shot receiver is bound.
        GalleryManager.register();
    }
}
