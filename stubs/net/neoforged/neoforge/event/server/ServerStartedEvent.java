// Stand-in for NeoForge's ServerStartedEvent (host, not rebuilt): a server lifecycle moment, posted by the host.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
