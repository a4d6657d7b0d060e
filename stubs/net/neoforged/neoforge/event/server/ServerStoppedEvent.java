// Stand-in for NeoForge's ServerStoppedEvent (host, not rebuilt): a server lifecycle moment, posted by the host.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
