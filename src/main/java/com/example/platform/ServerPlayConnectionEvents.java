package com.example.platform;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * {@code ServerPlayConnectionEvents} equivalent: {@code JOIN} and {@code DISCONNECT} fire from
 * NeoForge's {@code PlayerLoggedInEvent} and {@code PlayerLoggedOutEvent}.
 */
public final class ServerPlayConnectionEvents {

    /** Fired when a player has logged in. */
    public static final Event<Join> JOIN = new Event<>();
    /** Fired when a player logs out. */
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    /**
     * Holds only static events and is never instantiated.
     */
    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        /** The sender is always null: NeoForge hands no packet sender to the login event. */
        void onPlayReady(ServerGamePacketListenerImpl handler, Object sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        /**
         * One call per logout, with the handler of the player who is leaving.
         */
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
