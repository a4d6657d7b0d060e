package com.example.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * {@link GuiGraphics} wrapper offering {@code fill}, {@code text},
 * {@code blit} and related verbs over the wrapped context's methods.
 *
 * <p>Fills are batched and submitted before any other draw, so interleaved
 * fill→text keeps its on-screen order.
 */
public final class GuiGraphicsExtractor {

    /**
     * Wrapper for the most recently seen {@code GuiGraphics}; rebuilt when a
     * different instance is passed. Not thread-safe.
     */
    private static GuiGraphicsExtractor cached;

    /**
     * Kept final: the of() cache compares against this reference to decide reuse.
     */
    private final GuiGraphics g;
    /**
     * Built once over the wrapped context's pose stack, so pose changes apply to that same stack.
     */
    private final Pose2D pose;
    /** Set while fill quads are buffered but not yet flushed; the next non-fill draw
     * (or {@link #flushFills}) submits them. */
    private boolean pendingFills;

    /**
     * Private: callers go through of() so one wrapper and its pending-fill flag are shared per
     * context.
     */
    private GuiGraphicsExtractor(final GuiGraphics g) {
        this.g = g;
        this.pose = new Pose2D(g.pose());
    }

    /** Shared wrapper for {@code g}. */
    public static GuiGraphicsExtractor of(final GuiGraphics g) {
        // Compares by reference, so a new GuiGraphics each frame rebuilds the wrapper and resets
        // pendingFills.
        var c = cached;
        if (c == null || c.g != g) {
            c = new GuiGraphicsExtractor(g);
            cached = c;
        }
        return c;
    }

    // --- escape hatch ------------------------------------------------
    /** The wrapped context. Flushes any pending fill batch first so a caller that composes
     * directly against the raw {@code GuiGraphics} keeps correct submission order. */
    public GuiGraphics raw() {
        flushFills();
        return g;
    }

    /** Submit the pending fill batch (no-op when empty). */
    public void flushFills() {
        // The flag is cleared before flushing so a flush is issued at most once per batch.
        if (pendingFills) {
            pendingFills = false;
            g.flush();
        }
    }

    // --- canvas ------------------------------------------------------
    public Pose2D pose() {
        return pose;
    }

    public int guiWidth() {
        return g.guiWidth();
    }

    public int guiHeight() {
        return g.guiHeight();
    }

    /**
     * Fills a rectangle; corners may be given in any order. Fully transparent
     * colours draw nothing. The quad is buffered and flushed with the batch.
     */
    public void fill(final int x0, final int y0, final int x1, final int y1, final int color) {
        // Alpha 0 draws nothing; any other alpha, even 1, is drawn, unlike text's cutoff below 4.
        if ((color >>> 24) == 0) {
            return;
        }
        int x0n = x0;
        int x1n = x1;
        // Swapping the corners keeps the quad's vertex winding fixed whatever order the caller
        // gives.
        if (x0n > x1n) {
            final int t = x0n;
            x0n = x1n;
            x1n = t;
        }
        int y0n = y0;
        int y1n = y1;
        if (y0n > y1n) {
            final int t = y0n;
            y0n = y1n;
            y1n = t;
        }
        // The vertices take the current pose now, so later pose changes do not move quads already
        // buffered.
        final var m = g.pose().last().pose();
        final var vc = g.bufferSource().getBuffer(RenderType.gui());
        vc.addVertex(m, x0n, y0n, 0).setColor(color);
        vc.addVertex(m, x0n, y1n, 0).setColor(color);
        vc.addVertex(m, x1n, y1n, 0).setColor(color);
        vc.addVertex(m, x1n, y0n, 0).setColor(color);
        // Marks the batch dirty; the next text, blit, item or scissor call flushes it first, so
        // fills stay beneath them.
        pendingFills = true;
    }

    /** Vertical linear gradient from colour {@code top} to {@code bottom}: one quad batched
     * exactly like {@link #fill}, with a different colour submitted per corner. */
    public void fillGradient(final int x0, final int y0, final int x1, final int y1, final int top, final int bottom) {
        // Unlike fill, corners are not reordered and transparent colours are still buffered.
        final var m = g.pose().last().pose();
        final var vc = g.bufferSource().getBuffer(RenderType.gui());
        vc.addVertex(m, x0, y0, 0).setColor(top);
        vc.addVertex(m, x0, y1, 0).setColor(bottom);
        vc.addVertex(m, x1, y1, 0).setColor(bottom);
        vc.addVertex(m, x1, y0, 0).setColor(top);
        pendingFills = true;
    }

    /**
     * Four non-overlapping strips: the top and bottom rows span the full width and the sides cover
     * only the rows between, so translucent colours are not doubled. A height below 2 gives empty
     * side strips.
     */
    public void outline(final int x, final int y, final int w, final int h, final int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    // Endpoints are normalised so they may be given in any order.
    public void hLine(final int x0, final int x1, final int y, final int color) {
        int a = x0;
        int b = x1;
        if (b < a) {
            final int t = a;
            a = b;
            b = t;
        }
        // The end column is inclusive: hLine(2, 5, y) fills x from 2 to 6 exclusive, four pixels.
        fill(a, y, b + 1, y + 1, color);
    }

    public void vLine(final int x, final int y0, final int y1, final int color) {
        int a = y0;
        int b = y1;
        if (b < a) {
            final int t = a;
            a = b;
            b = t;
        }
        // Both endpoint rows are excluded: vLine(x, 2, 5) fills y from 3 to 5 exclusive, two
        // pixels.
        fill(x, a + 1, x + 1, b, color);
    }

    /**
     * The mask keeps the top six alpha bits, so alphas 0 to 3 count as invisible.
     */
    private static boolean invisible(final int color) {
        // Text with an alpha below 4 is treated as fully transparent and not drawn.
        return (color & 0xFC_00_00_00) == 0;
    }

    // --- text --------------------------------------------------------
    public int text(final Font font, final String s, final int x, final int y, final int color, final boolean shadow) {
        // A null string or near-transparent colour returns x unchanged, as if nothing were drawn.
        if (s == null || invisible(color)) {
            return x;
        }
        // Buffered fills go out first so they end up behind this text.
        flushFills();
        return g.drawString(font, s, x, y, color, shadow);
    }

    public int text(final Font font, final String s, final int x, final int y, final int color) {
        return text(font, s, x, y, color, true);
    }

    public int text(final Font font, final Component c, final int x, final int y, final int color, final boolean shadow) {
        if (invisible(color)) {
            return x;
        }
        flushFills();
        return g.drawString(font, c, x, y, color, shadow);
    }

    public int text(final Font font, final Component c, final int x, final int y, final int color) {
        return text(font, c, x, y, color, true);
    }

    public int text(final Font font, final FormattedCharSequence s, final int x, final int y, final int color, final boolean shadow) {
        if (invisible(color)) {
            return x;
        }
        flushFills();
        return g.drawString(font, s, x, y, color, shadow);
    }

    public int text(final Font font, final FormattedCharSequence s, final int x, final int y, final int color) {
        return text(font, s, x, y, color, true);
    }

    public void centeredText(final Font font, final String s, final int x, final int y, final int color) {
        // Integer halving floors, so an odd width leans the text one pixel to the left.
        text(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void centeredText(final Font font, final Component c, final int x, final int y, final int color) {
        // Converts to visual order once so the measured width and the drawn text match.
        final var s = c.getVisualOrderText();
        text(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void centeredText(final Font font, final FormattedCharSequence s, final int x, final int y, final int color) {
        text(font, s, x - font.width(s) / 2, y, color, true);
    }

    // --- blits -------------------------------------------------------
    // The pipeline argument is not used; blits always draw with blending.
    public void blit(final RenderPipelines pipeline, final ResourceLocation tex,
                     final int x, final int y, final float u, final float v,
                     final int w, final int h, final int uW, final int vH,
                     final int texW, final int texH, final int argb) {
        // Only alpha 0 skips the draw, the same rule fill uses.
        if ((argb >>> 24) == 0) {
            return;
        }
        flushFills();
        // Blend is enabled for every blit and disabled after it, so blend state is not left on.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Opaque white skips the shader-colour change entirely.
        final boolean tinted = argb != 0xFFFFFFFF;
        if (tinted) {
            // Tint via the shader colour; reset right after so the next draw is white.
            RenderSystem.setShaderColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                    (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        }
        // The wrapped context takes width and height before u and v, the reverse of this method's
        // own argument order.
        g.blit(tex, x, y, w, h, u, v, uW, vH, texW, texH);
        if (tinted) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        RenderSystem.disableBlend();
    }

    public void blit(final RenderPipelines pipeline, final ResourceLocation tex,
                     final int x, final int y, final float u, final float v,
                     final int w, final int h, final int uW, final int vH,
                     final int texW, final int texH) {
        blit(pipeline, tex, x, y, u, v, w, h, uW, vH, texW, texH, 0xFFFFFFFF);
    }

    public void blit(final RenderPipelines pipeline, final ResourceLocation tex,
                     final int x, final int y, final float u, final float v,
                     final int w, final int h, final int texW, final int texH, final int argb) {
        // Region size equals draw size, so the texture is sampled 1:1.
        blit(pipeline, tex, x, y, u, v, w, h, w, h, texW, texH, argb);
    }

    // Untinted blit: delegates to the full path with the white default.
    public void blit(final RenderPipelines pipeline, final ResourceLocation tex,
                     final int x, final int y, final float u, final float v,
                     final int w, final int h, final int texW, final int texH) {
        blit(pipeline, tex, x, y, u, v, w, h, w, h, texW, texH, 0xFFFFFFFF);
    }

    public void blitSprite(final RenderPipelines pipeline, final ResourceLocation sprite,
                           final int x, final int y, final int w, final int h) {
        // Flushes first so pending fills stay beneath the sprite.
        flushFills();
        // Blend is enabled so translucent sprite pixels show what is behind them.
        RenderSystem.enableBlend();
        g.blitSprite(sprite, x, y, w, h);
        RenderSystem.disableBlend();
    }

    // --- items, layers, scissors -------------------------------------
    public void item(final ItemStack stack, final int x, final int y) {
        flushFills();
        // Flushes first so the item draws above earlier fills.
        g.renderItem(stack, x, y);
    }

    /**
     * Draws are submitted on call, so the nearest equivalent of a new layer is a
     * submission flush.
     */
    public void nextStratum() {
        flushFills();
        // Called even when no fills are pending, so other draws already queued are submitted too.
        g.flush();
    }

    // Applies the current pose to the rect and rounds it outward to ints.
    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        flushFills();
        final var m = g.pose().last().pose();
        // Transforms both corners through the current pose so the scissor matches where the
        // content actually lands.
        final var a = m.transformPosition(new Vector3f(x0, y0, 0));
        final var b = m.transformPosition(new Vector3f(x1, y1, 0));
        // Floor on the minimum and ceil on the maximum, so a fractional edge still falls inside
        // the clip.
        g.enableScissor((int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y)));
    }

    public void disableScissor() {
        flushFills();
        g.disableScissor();
    }
}
