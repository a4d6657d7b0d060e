/*
 * Draws the prize wheel block entity's face. extractRenderState samples the eased angle at the
 * current time and compares it with the angle at Double.MAX_VALUE to tell whether the wheel is
 * still moving. submit emits the segments as triangles, a bulb at each segment edge, the hub, the
 * pointer and a garland in one custom-geometry batch, then adds a name label once a busy wheel has
 * stopped on a valid result.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PrizeWheel;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The 3x3 prize wheel, drawn from its centre block: sixteen coloured segments turned by the spin's
 * eased angle, the pointer at the top, rim bulbs chasing while it spins, and the spinner's name with
 * the landed segment once it stops.
 */
public class PrizeWheelRenderer implements BlockEntityRenderer<PrizeWheelBlockEntity, PrizeWheelRenderer.State> {
    /**
     * R is the wheel radius, FACE the depth of its face plane, and CY the height of its centre.
     */
    private static final float R = 1.38f, FACE = 0.3f, CY = 0.5f;

    private final Font font;

    public PrizeWheelRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        float angle;
        boolean busy, spinning;
        /**
         * -1 means there is no landed segment.
         */
        int result = -1;
        String spinner = "";
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(PrizeWheelBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        double time = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.angle = be.angle(time);
        // false when there is no level.
        s.busy = be.getLevel() != null && be.busy(be.getLevel().getGameTime());
        // Still spinning while the current angle differs from the final one; this is an exact
        // float comparison, so it turns false only when the eased angle reaches its end value.
        s.spinning = s.angle != be.angle(Double.MAX_VALUE);
        s.result = be.result();
        s.spinner = be.spinner();
        // Wall-clock milliseconds drive the blinking, so it keeps running even when game time does
        // not.
        s.ms = System.currentTimeMillis();
    }

    /**
     * The wheel's radius of 1.38 reaches well past its one-block origin, so it must not be culled
     * by that block's bounds.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        int n = segs.size();
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            // With 16 segments, each spans 22.5 degrees.
            float span = 360f / n;
            for (int i = 0; i < n; i++) {
                // Segment i covers [i, i+1) * span of wheel angle; the pointer at the top reads angle mod 360.
                double a0 = Math.toRadians(i * span - s.angle), a1 = Math.toRadians((i + 1) * span - s.angle);
                // Forces full alpha onto the segment's colour.
                int c = 0xFF000000 | segs.get(i).color();
                // Once the wheel has stopped and is still busy, the landed segment flashes 1.35
                // times brighter in 200 ms steps.
                if (!s.spinning && s.busy && i == s.result && (s.ms / 200) % 2 == 0) c = BoxDraw.shade(c, 1.35f);
                // Each segment is a quad whose last vertex repeats the centre, which gives a
                // triangle; x uses sin and y uses cos, so angle 0 points straight up at the
                // pointer.
                BoxDraw.quad(p, vc, c, light, 0, 0, 1,
                        0, CY, FACE, (float) Math.sin(a0) * R, CY + (float) Math.cos(a0) * R, FACE,
                        (float) Math.sin(a1) * R, CY + (float) Math.cos(a1) * R, FACE, 0, CY, FACE);
                // rim bulb between segments; a chase while spinning
                boolean lit = s.spinning ? (s.ms / 80 + i) % 4 == 0 : (s.ms / 500 + i) % 2 == 0;
                // Bulbs sit just outside the rim at each segment's leading edge. While spinning,
                // every 4th bulb is lit and the pattern moves every 80 ms; at rest, alternate
                // bulbs swap every 500 ms. Lit bulbs use full-bright light instead of the block's
                // light.
                float bx = (float) Math.sin(a0) * (R + 0.05f), by = CY + (float) Math.cos(a0) * (R + 0.05f);
                BoxDraw.box(p, vc, bx - 0.03f, by - 0.03f, FACE, bx + 0.03f, by + 0.03f, FACE + 0.04f,
                        lit ? 0xFFFFF3A0 : 0xFF806A30, lit ? 15728880 : light);
            }
            BoxDraw.box(p, vc, -0.1f, CY - 0.1f, FACE, 0.1f, CY + 0.1f, FACE + 0.06f, 0xFFFFC21A, light);   // hub
            BoxDraw.quad(p, vc, 0xFFFF3A3A, 15728880, 0, 0, 1,                                               // pointer
                    -0.08f, CY + R + 0.2f, FACE + 0.07f, 0f, CY + R - 0.12f, FACE + 0.07f,
                    0f, CY + R - 0.12f, FACE + 0.07f, 0.08f, CY + R + 0.2f, FACE + 0.07f);
            HolidayDecor.garland(p, vc, 1.5f, CY + 1.5f, FACE - 0.1f, FACE, light, s.ms);
        });
        // The index is bounds-checked against the segment list before it is used to look up a
        // name.
        if (s.busy && !s.spinning && s.result >= 0 && s.result < n) {
            String name = Component.translatable(segs.get(s.result).nameKey()).getString();
            CabinetScreenRenderer.label(font, pose, collector, s.spinner + ": " + name, 0, CY - R - 0.25f, FACE + 0.01f,
                    0.012f, 2.6f, ArcadeFrame.rainbow(s.ms, 0f));
        }
        pose.popPose();
    }
}
