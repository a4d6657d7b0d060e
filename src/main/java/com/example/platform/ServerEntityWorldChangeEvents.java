/*
 * Holds the listeners told when a server player changes dimension. NeoPlatform calls them with the
 * levels looked up from the from and to dimension keys.
 */
package com.example.platform;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code ServerEntityWorldChangeEvents} equivalent for players changing
 * dimension.
 */
public final class ServerEntityWorldChangeEvents {

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD = new Event<>();

    private ServerEntityWorldChangeEvents() {
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        /**
         * Runs after the change has happened.
         */
        void afterChangeWorld(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
