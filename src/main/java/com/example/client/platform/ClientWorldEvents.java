/*
 * Holds the event that ClientPlatform fires at the end of a client tick when the level has changed
 * by reference and is not null.
 */
package com.example.client.platform;

import com.example.platform.Event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientWorldEvents {
	public static final Event<AfterClientWorldChange> AFTER_CLIENT_WORLD_CHANGE = new Event<>();

	private ClientWorldEvents() {}

	@FunctionalInterface
	public interface AfterClientWorldChange { void afterWorldChange(Minecraft client, ClientLevel world); }
}
