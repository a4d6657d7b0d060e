// Stand-in for Minecraft's ClientPacketListener (host, not rebuilt): the client's end of the integrated connection; server-bound payloads go to the server player's connection and are kept.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    /** Server-bound payloads this client sent, in order. */
    public final List<CustomPacketPayload> sentPayloads = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** The client's half of logging in: a client level and local player over the server player's, then ClientPlayerNetworkEvent.LoggingIn. */
    public void handleLogin() {
        ClientLevel level = new ClientLevel(this, serverPlayer.serverLevel());
        LocalPlayer player = new LocalPlayer(minecraft, level, this, serverPlayer);
        minecraft.setLevel(level, player, this);
        NetworkRegistry.clientPlayer = serverPlayer;
    }

    /** Sends a payload to the server: kept, then handed to the server player's connection (encoded and decoded there). */
    public void send(CustomPacketPayload payload) {
        sentPayloads.add(payload);
        serverPlayer.connection.receive(payload);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(PacketFlow.SERVERBOUND, type.id());
    }
}
