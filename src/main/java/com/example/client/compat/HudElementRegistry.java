package com.example.client.compat;

import com.example.client.platform.HudRenderCallback;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * HUD element registration, bridged onto {@link HudRenderCallback}: each element
 * draws through a {@link GuiGraphicsExtractor} wrapping the callback's
 * {@code GuiGraphics}.
 */
public final class HudElementRegistry {

    private HudElementRegistry() {
    }

    /** A HUD pass that draws through the wrapped {@code GuiGraphics}. */
    @FunctionalInterface
    public interface HudElement {

        void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }

    /** Registers the element to draw after the other HUD overlays; the id is not used. */
    public static void addLast(final ResourceLocation id, final HudElement element) {
        // Each call adds a new callback, so registering the same element twice draws it twice.
        HudRenderCallback.EVENT.register((graphics, delta) -> {
            // Reuse the cached wrapper and flush its fill batch at the end, so a pass that
            // ends mid-batch leaves no pending fills behind.
            final var g = GuiGraphicsExtractor.of(graphics);
            element.extractRenderState(g, delta);
            // Flushed after the element runs so its fills are not left pending once the HUD pass
            // ends.
            g.flushFills();
        });
    }

}
