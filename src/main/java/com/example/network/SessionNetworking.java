/*
 * Receives a client's request to leave an arcade session, carrying a reason code, and forwards it
 * to ArcadeSessions.quit on the server thread. register adds the client-to-server payload type and
 * its receiver.
 */
package com.example.network;

import com.example.arcade.ArcadeSessions;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SessionNetworking {

    /**
     * Reason codes carried in QuitPayload.reason; the value goes to ArcadeSessions.quit unchanged,
     * with no range check here.
     */
    public static final int REASON_SNEAK = 0;
    public static final int REASON_MENU = 1;
    public static final int REASON_FAILSAFE = 2;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    public record QuitPayload(int reason) implements CustomPacketPayload {
        public static final Type<QuitPayload> TYPE = new Type<>(id("session_quit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, QuitPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, QuitPayload::reason, QuitPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private SessionNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(QuitPayload.TYPE, QuitPayload.CODEC);
        // The player is read from the context on the network thread and then used inside the task
        // that server.execute runs on the main server thread.
        ServerPlayNetworking.registerGlobalReceiver(QuitPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> ArcadeSessions.quit(player, payload.reason()));
        });
    }
}
