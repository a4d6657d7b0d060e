package com.example.client.platform;

import com.example.platform.Event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Holders for the play-connection hooks, fired from NeoForge's
 * {@code ClientPlayerNetworkEvent.LoggingIn} and {@code .LoggingOut} by {@link ClientPlatform}.
 */
public final class ClientPlayConnectionEvents {
	/**
	 * Shared static holders. Listeners register on these, and ClientPlatform fires them; this
	 * class never fires them.
	 */
	public static final Event<Join> JOIN = new Event<>();
	public static final Event<Disconnect> DISCONNECT = new Event<>();

	private ClientPlayConnectionEvents() {}

	/**
	 * sender is always null (there is no separate packet sender here; send through
	 * {@link ClientPlayNetworking#send}).
	 */
	@FunctionalInterface
	public interface Join { void onPlayReady(ClientPacketListener handler, Object sender, Minecraft client); }

	/**
	 * Unlike Join, there is no sender argument. Sends still go through ClientPlayNetworking.send,
	 * which drops the payload when no connection is left.
	 */
	@FunctionalInterface
	public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
}
