// Stand-in for NeoForge's IPayloadContext (host, not rebuilt): the direction and player of a delivered payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    PacketFlow flow();

    Player player();
}
