/*
 * AFTER_INIT is a single event shared by every screen. Render events are kept per screen in a weak
 * map, so an entry can be collected once its screen is no longer referenced.
 */
package com.example.client.platform;

import com.example.platform.Event;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
	public static final Event<AfterInit> AFTER_INIT = new Event<>();
	static final Map<Screen, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

	private ScreenEvents() {}

	/**
	 * Creates the screen's event on first request; ClientPlatform removes it before each init, so
	 * listeners must be attached again after every init.
	 */
	public static Event<AfterRender> afterRender(Screen screen) {
		return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>());
	}

	@FunctionalInterface public interface AfterInit { void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight); }
	@FunctionalInterface public interface AfterRender { void afterRender(Screen screen, GuiGraphics context, int mouseX, int mouseY, float tickDelta); }
}
