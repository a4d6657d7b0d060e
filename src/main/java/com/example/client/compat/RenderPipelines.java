package com.example.client.compat;

/**
 * Pipeline handles passed to the {@code GuiGraphicsExtractor} blit family,
 * which does not use them.
 */
public final class RenderPipelines {

    /**
     * The only handle; it carries no state.
     */
    public static final RenderPipelines GUI_TEXTURED = new RenderPipelines();

    private RenderPipelines() {
    }
}
