/*
 * Drawing is split across the renderer's two phases. extractRenderState copies the block entity's
 * game state into a State snapshot: it turns game-time deadlines into whole seconds, computes the
 * hoop's sideways slide, and prunes old popups from the block entity's own list. submit then draws
 * only from the snapshot, inside the machine's facing turn: first solid boxes for the backboard,
 * rim, net, scoreboard panel and garland, then text labels on a frame turned 180 degrees at the
 * board. Wall-clock milliseconds drive the flashes, net sway and popup rise, while game ticks
 * drive the timer and the slide.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.HoopSim;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hoop Shot: the backboard and rim at the far end of the court (sliding across while the hoop moves
 * in the last seconds), the net swishing after a clean basket, the scoreboard above the board
 * (score, seconds left, best; the last result when idle), flash text and "+N" popups from
 * {@link ClientHoop}.
 */
public class HoopMachineRenderer implements BlockEntityRenderer<HoopMachineBlockEntity, HoopMachineRenderer.State> {
    /**
     * The rim's depth, height and radius come from HoopSim and are cast to float, so the drawing
     * uses the simulation's own numbers.
     */
    private static final float RIM_Z = (float) HoopSim.RIM_A, RIM_Y = (float) HoopSim.RIM_Y, RIM_R = (float) HoopSim.RIM_R;
    /**
     * The backboard stands 0.08 beyond the rim's far edge.
     */
    private static final float BOARD_Z = RIM_Z + RIM_R + 0.08f;

    private final Font font;

    public HoopMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean active;
        int score, streak, lastScore, lastTickets, best, secs;
        float slide;
        long ms, swishMs, flashUntilMs, endUntilMs;
        int flashColor;
        String flashText = "";
        List<HoopMachineBlockEntity.Popup> popups = List.of();
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(HoopMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        // Adding partialTick to game time keeps the timer and slide smooth between ticks; without
        // a level, time counts as 0.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.score = be.score();
        s.streak = be.streak();
        s.lastScore = be.lastScore();
        s.lastTickets = be.lastTickets();
        s.best = be.highScore();
        // Ticks remaining are divided by 20 and rounded up, so 21 ticks left shows 2s and 20 shows
        // 1s; after the end the value clamps at 0.
        s.secs = (int) Math.max(0, Math.ceil((be.endTime() - now) / 20.0));
        double phase = now - be.moveStart();
        // A sine of period HOOP_SLIDE_PERIOD_TICKS starting at moveStart: a quarter period in
        // gives the full amplitude. While idle, or while phase is still negative before the move
        // starts, the hoop stays centred.
        s.slide = s.active && phase >= 0 ? (float) (ArcadeEconomy.HOOP_SLIDE_AMPLITUDE
                * Math.sin(2.0 * Math.PI * phase / ArcadeEconomy.HOOP_SLIDE_PERIOD_TICKS)) : 0f;
        s.ms = System.currentTimeMillis();
        s.swishMs = be.swishMs;
        s.flashUntilMs = be.flashUntilMs;
        s.flashColor = be.flashColor;
        s.flashText = be.flashText;
        s.endUntilMs = be.endUntilMs;
        // This prunes the block entity's own list, using the same 1200 ms that popups take to rise
        // in submit. The copy gives submit a fixed list.
        be.popups.removeIf(p -> s.ms - p.startMs() > 1200);
        s.popups = List.copyOf(be.popups);
    }

    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public AABB getRenderBoundingBox(HoopMachineBlockEntity be) { return be.renderBox(); }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        // Across to the right is local -X; the rim slides with the hoop.
        float rx = -s.slide;
        // The backboard flashes until flashUntilMs, passes the flash colour shaded by 1.2 to
        // BoxDraw, and uses a fixed light value instead of the block's light.
        boolean flash = s.ms < s.flashUntilMs;
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            BoxDraw.box(p, vc, rx - 0.5f, RIM_Y - 0.15f, BOARD_Z, rx + 0.5f, RIM_Y + 0.55f, BOARD_Z + 0.04f,
                    flash ? BoxDraw.shade(s.flashColor, 1.2f) : 0xFFF4F4F8, flash ? 15728880 : light);
            BoxDraw.box(p, vc, rx - 0.16f, RIM_Y + 0.02f, BOARD_Z - 0.005f, rx + 0.16f, RIM_Y + 0.26f, BOARD_Z,
                    0xFFFF6A1A, light);
            // The rim is twelve small cubes spaced evenly on a circle of radius RIM_R, shifted
            // sideways by rx.
            for (int k = 0; k < 12; k++) {
                double a = Math.PI * 2 * k / 12;
                float x = rx + (float) Math.cos(a) * RIM_R, z = RIM_Z + (float) Math.sin(a) * RIM_R;
                BoxDraw.box(p, vc, x - 0.025f, RIM_Y - 0.015f, z - 0.025f, x + 0.025f, RIM_Y + 0.015f, z + 0.025f,
                        0xFFFF5A10, light);
            }
            // The net sways for a second after a swish.
            float sway = s.ms - s.swishMs < 1000 ? (float) Math.sin((s.ms - s.swishMs) / 60.0) * 0.04f : 0f;
            // The net is eight thin strands on a circle at 0.8 of the rim radius, each hanging 0.3
            // down. Sway moves every strand by up to 0.04 in x, following sin(elapsed / 60).
            for (int k = 0; k < 8; k++) {
                double a = Math.PI * 2 * k / 8;
                float x = rx + (float) Math.cos(a) * RIM_R * 0.8f + sway, z = RIM_Z + (float) Math.sin(a) * RIM_R * 0.8f;
                BoxDraw.box(p, vc, x - 0.006f, RIM_Y - 0.3f, z - 0.006f, x + 0.006f, RIM_Y, z + 0.006f, 0xFFF0F0F0, light);
            }
            // The scoreboard panel uses fixed x values and not rx, so it stays centred while the
            // rim slides.
            BoxDraw.box(p, vc, -0.55f, RIM_Y + 0.6f, BOARD_Z, 0.55f, RIM_Y + 1.0f, BOARD_Z + 0.06f, 0xFF0A0818, 15728880);
            HolidayDecor.garland(p, vc, 0.55f, RIM_Y + 1.0f, BOARD_Z, BOARD_Z + 0.06f, light, s.ms);
        });
        // The scoreboard faces back down the court, toward the player (local -Z).
        pose.pushPose();
        pose.translate(0, 0, BOARD_Z);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        // Labels sit 0.004 in front of the panel face so they draw over it.
        float z = 0.004f;
        // There are three scoreboard modes: a live game, a just-finished game until endUntilMs,
        // and idle.
        if (s.active) {
            CabinetScreenRenderer.label(font, pose, collector, String.valueOf(s.score), -0.25f, RIM_Y + 0.86f, z, 0.016f, 0.45f,
                    s.streak >= 5 ? ArcadeFrame.rainbow(s.ms, 0f) : 0xFFFFD54F);
            CabinetScreenRenderer.label(font, pose, collector, s.secs + "s", 0.25f, RIM_Y + 0.86f, z, 0.016f, 0.45f,
                    s.secs <= 10 ? 0xFFFF4040 : 0xFF7CFF4C);
            CabinetScreenRenderer.label(font, pose, collector, "BEST " + s.best, 0, RIM_Y + 0.7f, z, 0.007f, 1f, 0xFF9AA0B8);
        } else if (s.ms < s.endUntilMs) {
            CabinetScreenRenderer.label(font, pose, collector, String.valueOf(s.lastScore), 0, RIM_Y + 0.86f, z, 0.016f, 1f,
                    ArcadeFrame.rainbow(s.ms, 0f));
            CabinetScreenRenderer.label(font, pose, collector, "+" + s.lastTickets, 0, RIM_Y + 0.7f, z, 0.009f, 1f, 0xFF7CFF4C);
        } else {
            CabinetScreenRenderer.label(font, pose, collector, "HOOP SHOT", 0, RIM_Y + 0.86f, z, 0.012f, 1f,
                    ArcadeFrame.rainbow(s.ms, 0f));
            CabinetScreenRenderer.label(font, pose, collector, "BEST " + s.best, 0, RIM_Y + 0.7f, z, 0.008f, 1f, 0xFF9AA0B8);
        }
        if (flash && !s.flashText.isEmpty()) {
            // The 180-degree turn flips x, so s.slide here lands at the same place as -s.slide
            // (rx) did before the turn.
            CabinetScreenRenderer.label(font, pose, collector, s.flashText, s.slide, RIM_Y + 0.4f, 0.3f, 0.014f, 1f, s.flashColor);
        }
        for (HoopMachineBlockEntity.Popup pop : s.popups) {
            // t runs 0 to 1 over the popup's 1200 ms life, lifting the label 0.5 block.
            float t = (s.ms - pop.startMs()) / 1200f;
            CabinetScreenRenderer.label(font, pose, collector, pop.text(), s.slide, RIM_Y + 0.1f + 0.5f * t, 0.4f,
                    0.014f, 1f, pop.color());
        }
        // The two pops match the push for the facing turn and the push for the board frame.
        pose.popPose();
        pose.popPose();
    }
}
