package com.example.client.platform;

import com.example.platform.Event;

import net.minecraft.client.Minecraft;

/**
 * Holders for the client tick hooks, fired from NeoForge's {@code ClientTickEvent.Pre} and
 * {@code .Post} by {@link ClientPlatform}.
 */
public final class ClientTickEvents {
	/**
	 * START fires from ClientTickEvent.Pre, before the client's tick. END fires from
	 * ClientTickEvent.Post, after it.
	 */
	public static final Event<StartTick> START_CLIENT_TICK = new Event<>();
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

	private ClientTickEvents() {}

	@FunctionalInterface
	public interface StartTick { void onStartTick(Minecraft client); }

	@FunctionalInterface
	public interface EndTick { void onEndTick(Minecraft client); }
}
