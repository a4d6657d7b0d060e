/*
 * Draws a bowling lane in the world from the block entity at its start. extractRenderState copies
 * facing, the rack bits, total, frame and ball, and the callout with its age from
 * BowlingLaneBlockEntity into a State, and submit draws from that State alone. Geometry is built
 * in lane space after CabinetScreenRenderer.turn and placed with BowlingSim's constants, so the
 * arrows, foul line, pins and board line up with the simulation. The scoreboard text uses a second
 * pose pushed inside the first, so submit must pop twice before it returns.
 */
package com.example.client;

import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The bowling lane, drawn from its start block: the aiming arrows, the standing pins of the rack,
 * and the scoreboard above the pit (running total and frame, the last callout while it is fresh).
 */
public class BowlingLaneRenderer implements BlockEntityRenderer<BowlingLaneBlockEntity, BowlingLaneRenderer.State> {
    /** Pin spacing across a row and row depth, as BowlingSim places the rack (rows of 1, 2, 3, 4). */
    private static final float PIN_SPACING = 0.23f, ROW_DEPTH = 0.2f;
    /**
     * Height of the lane surface; every floor marking and pin base starts at this y.
     */
    private static final float DECK = 0.0625f;

    private final Font font;

    public BowlingLaneRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean active;
        /**
         * Bit i is pin i, counted row by row from the head pin; 1023 has all ten bits set, so a
         * new State shows a full rack.
         */
        int rack = 1023, total, frame, ball, callout, calloutValue;
        /**
         * Age of the callout in ticks. The large default keeps the callout hidden until a real age
         * is known.
         */
        double sinceCallout = 1e9;
        /**
         * Wall-clock time, used for the rainbow colours and the garland's animation.
         */
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(BowlingLaneBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The interface's default fills the inherited fields of the base state before the lane
        // fields are copied.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.active = be.active();
        s.rack = be.rack();
        BowlingScore score = be.score();
        s.total = score.runningTotal();
        // {frame, ball}, both counted from 0; submit treats a frame of 10 or more as the finished
        // game.
        int[] pos = score.position();
        s.frame = pos[0];
        s.ball = pos[1];
        s.callout = be.callout();
        s.calloutValue = be.calloutValue();
        // Adds the partial tick for a smooth age and falls back to 1e9 when there is no level. A
        // callout at tick 1000, seen at tick 1030 with partialTick 0.5, is 30.5 ticks old and
        // still shown; at 60 it is hidden.
        s.sinceCallout = be.getLevel() == null ? 1e9 : be.getLevel().getGameTime() + partialTick - be.calloutTick();
        s.ms = System.currentTimeMillis();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the lane runs several blocks
    /**
     * 64 blocks, far enough that the far end of the lane stays drawn from the foul line.
     */
    public int getViewDistance() { return 64; }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);   // local +Z runs down the lane, across to the right is -X
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            // Five arrows 0.14 apart. The outer ones sit 0.12 further down the lane per step, so
            // they form a V whose tip is 1.2 past the foul line; k = ±2 sits at FOUL_LINE + 1.44.
            for (int k = -2; k <= 2; k++) {   // aiming arrows past the foul line
                float x = k * 0.14f, z = (float) BowlingSim.FOUL_LINE + 1.2f + Math.abs(k) * 0.12f;
                BoxDraw.box(p, vc, x - 0.02f, DECK, z - 0.06f, x + 0.02f, DECK + 0.003f, z + 0.06f, 0xFF6A3A1A, light);
            }
            // A thin red strip across the full lane width, 0.02 deep, centred on the foul line.
            BoxDraw.box(p, vc, -(float) BowlingSim.LANE_HALF, DECK, (float) BowlingSim.FOUL_LINE - 0.01f,
                    (float) BowlingSim.LANE_HALF, DECK + 0.003f, (float) BowlingSim.FOUL_LINE + 0.01f, 0xFFD02020, light);
            int i = 0;
            // Rows of 1 to 4 pins. i advances in the loop header, so a knocked-down pin skipped by
            // continue still uses its bit.
            for (int row = 0; row < 4; row++) {
                for (int k = 0; k <= row; k++, i++) {
                    if ((s.rack >> i & 1) == 0) continue;
                    // Centres each row on the lane: row 3 gives x 0.345, 0.115, -0.115, -0.345.
                    // The sign is flipped because right, seen from the bowler, is -X.
                    float x = -(k - row / 2f) * PIN_SPACING, z = (float) BowlingSim.HEAD_PIN + row * ROW_DEPTH;
                    float r = (float) BowlingSim.PIN_R;
                    // Each pin is four stacked boxes sized from PIN_R: a narrow base, the body, a
                    // red band and the head.
                    BoxDraw.box(p, vc, x - r * 0.6f, DECK, z - r * 0.6f, x + r * 0.6f, DECK + 0.05f, z + r * 0.6f, 0xFFF4F4F0, light);
                    BoxDraw.box(p, vc, x - r, DECK + 0.05f, z - r, x + r, DECK + 0.2f, z + r, 0xFFF8F8F4, light);
                    BoxDraw.box(p, vc, x - r * 1.01f, DECK + 0.2f, z - r * 1.01f, x + r * 1.01f, DECK + 0.23f, z + r * 1.01f, 0xFFD02020, light);
                    BoxDraw.box(p, vc, x - r * 0.7f, DECK + 0.23f, z - r * 0.7f, x + r * 0.7f, DECK + 0.32f, z + r * 0.7f, 0xFFF8F8F4, light);
                }
            }
            float bz = (float) BowlingSim.PIT + 0.3f;
            // The board's backing uses the maximum packed light value, so it stays lit whatever
            // the surroundings.
            BoxDraw.box(p, vc, -0.6f, 1.6f, bz, 0.6f, 2.3f, bz + 0.08f, 0xFF0A0818, 15728880);
            HolidayDecor.garland(p, vc, 0.6f, 2.3f, bz, bz + 0.08f, light, s.ms);
        });
        // Scoreboard text faces back up the lane.
        pose.pushPose();
        // The text origin is the board's near face, at PIT + 0.3 like the backing box drawn above.
        pose.translate(0, 0, (float) BowlingSim.PIT + 0.3f);
        // After the half turn, +Z points back toward the bowler, so the small z offset puts the
        // text just in front of the board.
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        float z = 0.004f;
        // Shows the score once a game is running or has scored; otherwise an attract title in
        // cycling colours.
        if (s.active || s.total > 0) {
            CabinetScreenRenderer.label(font, pose, collector, String.valueOf(s.total), 0, 2.1f, z, 0.02f, 1.1f, 0xFFFFD54F);
            // Frame and ball are shown counted from 1.
            String frame = s.frame >= 10 ? "FINAL" : "FRAME " + (s.frame + 1) + " - BALL " + (s.ball + 1);
            CabinetScreenRenderer.label(font, pose, collector, frame, 0, 1.9f, z, 0.008f, 1.1f, 0xFF9AA0B8);
        } else {
            CabinetScreenRenderer.label(font, pose, collector, "BOWLING", 0, 2.05f, z, 0.016f, 1.1f, ArcadeFrame.rainbow(s.ms, 0f));
        }
        // Shows the callout for 60 ticks. The age check also hides a callout whose tick is still
        // ahead of the game time; codes 3 to 5 are drawn in the rainbow colour instead of their
        // own.
        if (s.callout != 0 && s.sinceCallout >= 0 && s.sinceCallout < 60) {
            int c = ClientBowling.calloutColor(s.callout);
            CabinetScreenRenderer.label(font, pose, collector, ClientBowling.calloutText(s.callout, s.calloutValue),
                    0, 1.72f, z, 0.012f, 1.1f, s.callout >= 3 && s.callout <= 5 ? ArcadeFrame.rainbow(s.ms, 0.3f) : c);
        }
        pose.popPose();
        // Balances the pushPose at the start of submit; the one before it closes the scoreboard
        // pose.
        pose.popPose();
    }
}
