package com.example.platform;

import net.minecraft.server.MinecraftServer;

/**
 * {@code ServerTickEvents} equivalent: {@code START_SERVER_TICK} and
 * {@code END_SERVER_TICK} fire from NeoForge's {@code ServerTickEvent.Pre} and
 * {@code ServerTickEvent.Post}.
 */
public final class ServerTickEvents {

    /**
     * Fired from ServerTickEvent.Post, after the tick work for that tick.
     */
    public static final Event<EndTick> END_SERVER_TICK = new Event<>();
    /**
     * Fired from ServerTickEvent.Pre, before the tick work.
     */
    public static final Event<StartTick> START_SERVER_TICK = new Event<>();

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }
}
