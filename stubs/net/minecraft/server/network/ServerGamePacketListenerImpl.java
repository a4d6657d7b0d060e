// Stand-in for Minecraft's ServerGamePacketListenerImpl (host, not rebuilt): a player's connection; payloads go through their registered codecs, client-bound ones are kept for a reader.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    /** Client-bound payloads as the client decoded them, in send order. */
    public final List<CustomPacketPayload> sentPayloads = new ArrayList<>();
    /** Other client-bound packets (e.g. block entity data), in send order. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Sends a payload to the client: encoded, decoded, handed to the client-bound handler, and kept. */
    public void send(CustomPacketPayload payload) {
        sentPayloads.add(NetworkRegistry.deliver(PacketFlow.CLIENTBOUND, payload, player, player.server.registryAccess()));
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        // True once the type is registered at all, unlike NeoForge, which also needs the connected
        // client to have negotiated the channel.
        return NetworkRegistry.hasChannel(PacketFlow.CLIENTBOUND, type.id());
    }

    /** Takes a payload as if this player's client had sent it: encoded, decoded, then the server-bound handler. */
    public void receive(CustomPacketPayload payload) {
        NetworkRegistry.deliver(PacketFlow.SERVERBOUND, payload, player, player.server.registryAccess());
    }

    /** The client-bound payloads of one type sent so far, as decoded. */
    public <T extends CustomPacketPayload> List<T> sentPayloads(CustomPacketPayload.Type<T> type) {
        List<T> out = new ArrayList<>();
        for (CustomPacketPayload p : sentPayloads) {
            if (p.type().id().equals(type.id())) {
                @SuppressWarnings("unchecked") T t = (T) p;
                out.add(t);
            }
        }
        return out;
    }
}
