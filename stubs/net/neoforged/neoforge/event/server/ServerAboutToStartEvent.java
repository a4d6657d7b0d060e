// Stand-in for NeoForge's ServerAboutToStartEvent (host, not rebuilt): a server lifecycle moment, posted by the host.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
