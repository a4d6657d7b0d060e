package com.example.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code ServerPlayNetworking} equivalent: server-bound payloads reach the handler registered
 * here through {@link NeoPlatform}; client-bound ones go out on the player's connection.
 */
public final class ServerPlayNetworking {

    /** Keyed by payload id; read by the loader glue when a server-bound payload arrives. */
    static final Map<ResourceLocation, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /**
     * The payload type must also be registered with PayloadTypeRegistry, as the tests do, before
     * it can reach this handler.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Only one handler is kept per payload id: registering again for the same id replaces the
        // earlier handler.
        HANDLERS.put(type.id(), handler);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Sends without checking canSend first. Call canSend beforehand when the player's side may
        // not know the channel.
        player.connection.send(payload);
    }

    /** True when the player's side knows the payload's channel. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.hasChannel(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        /**
         * Gets the decoded payload, plus the sending player and the server.
         */
        void receive(T payload, Context context);
    }

    /** Who sent a server-bound payload. */
    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }
}
