package com.example.client.disco;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * Render type for the disco glows: the lightning shader and transparency, colour-only writes,
 * no culling and a less-or-equal depth test.
 */
final class DiscoRenderTypes extends RenderType {
    /**
     * The empty name, zero buffer size and no-op setup and clear hooks are harmless because this
     * constructor never runs.
     */
    private DiscoRenderTypes() {
        // Never instantiated; extending RenderType only grants access to its protected state shards.
        super("", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                0, false, false, () -> {}, () -> {});
    }

    /**
     * Shared by every glow; the 1536-byte buffer is the initial size, and the sort-on-upload flag
     * is set because translucent quads need back-to-front order to blend correctly.
     */
    private static final RenderType GLOW = create("minigamesarcade_disco_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            1536,
            false, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /** The shared glow render type. */
    static RenderType glow() { return GLOW; }
}
