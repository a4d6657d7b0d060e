package com.example.platform;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * {@code ServerLifecycleEvents} equivalent, fired from NeoForge's server lifecycle events and,
 * for {@code END_DATA_PACK_RELOAD}, from the datapack sync that follows a reload.
 */
public final class ServerLifecycleEvents {

    /** Fired from ServerAboutToStartEvent. */
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>();
    /** Fired from ServerStartedEvent. */
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>();
    /** Fired from ServerStoppingEvent. */
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();
    /** Fired from ServerStoppedEvent. */
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>();
    /** Fired when a datapack reload has been synced to every player. */
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>();

    /**
     * Holds only static events and is never instantiated.
     */
    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        /**
         * Fired before worlds load, so the server's levels may not exist yet.
         */
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        /**
         * Fired after the sync to players, so clients already hold the new data when this runs.
         * success reports the reload's outcome.
         */
        void endDataPackReload(MinecraftServer server, ResourceManager resourceManager, boolean success);
    }
}
