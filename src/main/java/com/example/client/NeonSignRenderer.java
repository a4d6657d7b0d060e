/*
 * Draws the two text lines of a neon sign block on its front face. extractRenderState copies the
 * facing, lines, color index, wall-clock time and jukebox beat value into a State, and submit
 * works only from that snapshot. It moves the pose onto the block's face, then calls line once per
 * row. Each line is scaled to fit, colored from the palette or an animated hue, dimmed by flicker
 * or pulsed by the beat, and submitted full-bright with a darker glow color.
 */
package com.example.client;

import com.example.block.NeonPalette;
import com.example.block.NeonSignBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.awt.Color;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Renders the two neon lines on the sign's front face with glow. */
public class NeonSignRenderer implements BlockEntityRenderer<NeonSignBlockEntity, NeonSignRenderer.State> {

    private final Font font;

    public NeonSignRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public static class State extends BlockEntityRenderState {
        float yRot;
        String line1 = "", line2 = "";
        int color;
        long timeMs;
        float hype = -1f;   // jukebox beat 0..1, -1 = no beat
    }

    @Override
    public void extractRenderState(NeonSignBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumblingOverlay);
        // Falls back to NORTH when the block state has no FACING property.
        Direction dir = be.getBlockState().hasProperty(NeonSignBlock.FACING)
                ? be.getBlockState().getValue(NeonSignBlock.FACING) : Direction.NORTH;
        state.yRot = yRot(dir);
        state.line1 = be.line(0);
        state.line2 = be.line(1);
        state.color = be.color();
        // Time is sampled once here, so the rainbow and flicker in submit use the same instant for
        // both lines.
        state.timeMs = System.currentTimeMillis();
        state.hype = ClientJukebox.hype(be.getBlockPos());
    }

    public static float yRot(Direction dir) {
        return switch (dir) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            // NORTH, and any other direction such as UP or DOWN, maps to 0 degrees.
            default -> 0f;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState cam) {
        pose.pushPose();
        pose.translate(0.5f, 0f, 0.5f);
        // turn the text to face the way the block faces
        pose.mulPose(Axis.YP.rotationDegrees(-state.yRot + 180f));
        // just in front of the face
        pose.translate(0f, 0.5f, -0.39425f);

        // The two lines sit 0.13 blocks above and below the face's center.
        line(state, pose, collector, state.line1, 0.13f, 0);
        line(state, pose, collector, state.line2, -0.13f, 1);

        pose.popPose();
    }

    private void line(State state, PoseStack pose, SubmitNodeCollector collector, String text, float y, int lineIdx) {
        // Empty lines draw nothing, so a sign with only one line shows it at its own row, not
        // centered.
        if (text.isEmpty()) return;
        int width = Math.max(1, font.width(text));
        // fit the line into 0.88 blocks, never larger than the default scale
        float scale = Math.min(0.0145f, 0.88f / width);

        int rgb;
        if (state.color >= NeonPalette.RAINBOW) {
            float hue = ((state.timeMs / 20L) % 360) / 360f + lineIdx * 0.15f;
            rgb = 0xFF000000 | Color.HSBtoRGB(hue % 1f, 0.7f, 1f);
        } else {
            rgb = NeonPalette.COLORS[state.color];
        }
        // flicker: briefly dims to 60% in one of every 53 90ms slots, offset per line
        float flicker = ((state.timeMs / 90L + lineIdx * 7L) % 53L == 0L) ? 0.6f : 1f;
        // The beat replaces the flicker, ranging from 0.65 at 0 to 1.25 at 1. scaleRgb clamps each
        // channel at 255, so bright channels saturate above 1.
        if (state.hype >= 0f) flicker = 0.65f + 0.6f * state.hype;  // a playing jukebox pulses it with the beat
        int lit = scaleRgb(rgb, flicker);
        int glow = scaleRgb(rgb, 0.35f);

        pose.pushPose();
        pose.translate(0f, y, 0f);
        // flip Y so the glyphs render upright
        pose.scale(scale, -scale, scale);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // Drawing at -width/2 and -4 centers the text on the origin, half the width left and half
        // an 8-unit row up. FULL_BRIGHT keeps the color independent of world light.
        collector.submitText(pose, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                LightTexture.FULL_BRIGHT, lit, 0, glow);
        pose.popPose();
    }

    /**
     * Multiplies each RGB channel by f, truncating and clamping to 255, and always returns full
     * alpha whatever the input alpha was. For example, a channel of 0x80 at 0.35 becomes 44
     * (0x2C).
     */
    public static int scaleRgb(int argb, float f) {
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
