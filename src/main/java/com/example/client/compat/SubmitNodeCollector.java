/*
 * Thin immediate-mode adapter over a MultiBufferSource: of() rebinds one shared instance to the
 * given buffers and returns it, then submitCustomGeometry hands a renderer the vertex consumer for
 * a render type and submitText draws text through the client font into the same buffers. Because
 * the instance is shared, a later of() call redirects every holder of an earlier result.
 */
package com.example.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * Submission target passed to entity and block-entity renderers. Nothing is
 * deferred: {@link #submitCustomGeometry} draws into the live vertex consumer
 * immediately and {@link #submitText} routes to the font's batch drawing.
 * Flushing the {@code MultiBufferSource} stays with the caller.
 */
public final class SubmitNodeCollector {

    /**
     * One instance for the whole client; of() mutates it rather than allocating.
     */
    private static final SubmitNodeCollector SHARED = new SubmitNodeCollector();

    /**
     * Null until the first of() call.
     */
    private MultiBufferSource buffers;

    private SubmitNodeCollector() {
    }

    public static SubmitNodeCollector of(final MultiBufferSource buffers) {
        SHARED.buffers = buffers;
        return SHARED;
    }

    public MultiBufferSource buffers() {
        return buffers;
    }

    public void submitCustomGeometry(
            final PoseStack poseStack,
            final RenderType type,
            final CustomGeometryRenderer renderer
    ) {
        // Passes the top pose entry, so the renderer draws under the caller's current transform.
        renderer.render(poseStack.last(), buffers.getBuffer(type));
    }

    public void submitText(
            final PoseStack poseStack,
            final float x,
            final float y,
            final FormattedCharSequence text,
            final boolean shadow,
            final Font.DisplayMode mode,
            final int lightCoords,
            final int color,
            final int backgroundColor,
            final int outlineColor
    ) {
        final var font = Minecraft.getInstance().font;
        // A non-zero outline colour selects the outlined path, which ignores shadow, mode and
        // backgroundColor.
        if (outlineColor != 0) {
            font.drawInBatch8xOutline(text, x, y, color, outlineColor,
                    poseStack.last().pose(), buffers, lightCoords);
        } else {
            font.drawInBatch(text, x, y, color, shadow, poseStack.last().pose(), buffers, mode,
                    backgroundColor, lightCoords);
        }
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {

        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
