// Stand-in for NeoForge's ServerStoppingEvent (host, not rebuilt): a server lifecycle moment, posted by the host.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
