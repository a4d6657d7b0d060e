/*
 * Holds the listeners NeoPlatform calls from NeoForge's respawn event, passing the respawned
 * ServerPlayer.
 */
package com.example.platform;

import net.minecraft.server.level.ServerPlayer;

/**
 * {@code ServerPlayerEvents.AFTER_RESPAWN} equivalent.
 */
public final class ServerPlayerEvents {

    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>();

    private ServerPlayerEvents() {
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
