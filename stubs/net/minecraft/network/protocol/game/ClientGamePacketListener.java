// Stand-in for Minecraft's ClientGamePacketListener (host, not rebuilt): the listener type of client-bound game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
