package com.example.client.platform;

import com.example.platform.Event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Fired after the GUI has rendered, from NeoForge's {@code RenderGuiEvent.Post}.
 */
public final class HudRenderCallback {
	/**
	 * The second argument is the partial tick tracker taken from RenderGuiEvent.Post.
	 */
	public static final Event<Callback> EVENT = new Event<>();

	private HudRenderCallback() {}

	@FunctionalInterface
	public interface Callback { void onHudRender(GuiGraphics matrixStack, DeltaTracker tickDelta); }
}
