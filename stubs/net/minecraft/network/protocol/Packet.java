// Stand-in for Minecraft's Packet (host, not rebuilt): a packet for a listener type; nothing is sent over a socket.
package net.minecraft.network.protocol;

/**
 * Declares no methods here; Minecraft's Packet has type() and handle().
 */
public interface Packet<T> {
}
