/*
 * Renders the two-block smash machine's block entity. extractRenderState copies the hole kinds
 * (cleared when the round is idle), the player, the score, the first top-list score and the
 * wall-clock time into State. submit turns the pose by facing, then draws the hole covers in rows
 * of four with a wriggling fish in each occupied hole, the back board and a garland. It then
 * writes the player and score during a round, or the title and best score when idle.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Silverfish Smash, drawn from its LEFT block across the two-block table: a silverfish in each
 * occupied hole (grey, golden, or a red decoy), wriggling, and the back board with the player and
 * score during a round, or the best score when idle.
 */
public class WhackMachineRenderer implements BlockEntityRenderer<WhackMachineBlockEntity, WhackMachineRenderer.State> {
    /**
     * The table-top height in block units, where the hole covers sit and the fish rise from.
     */
    private static final float TOP = 0.875f;

    /**
     * Taken from the context and used only for the board labels.
     */
    private final Font font;

    public WhackMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean active;
        /**
         * One entry per hole: 0 is empty, 2 golden, 3 the red decoy, and any other non-zero kind
         * grey.
         */
        final int[] kind = new int[WhackMachineBlockEntity.HOLES];
        String player = "";
        int score, best;
        /**
         * Wall-clock milliseconds that drive the wriggle and the idle title's rainbow.
         */
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(WhackMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.active = be.active();
        // Idle rounds zero every hole, so no fish is drawn whatever the entity still holds.
        for (int i = 0; i < s.kind.length; i++) s.kind[i] = s.active ? be.kind(i) : 0;
        s.player = be.player();
        s.score = be.score();
        List<ScoreEntry> top = be.top();
        // Best is taken as the first top entry, and 0 when the list is empty.
        s.best = top.isEmpty() ? 0 : top.get(0).score();
        s.ms = System.currentTimeMillis();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the table spans two blocks

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Rotates the pose so the machine-local axes follow the block's facing.
        CabinetScreenRenderer.turn(pose, s.facing);
        // Machine-local x 0..2 runs from LEFT's left edge to the right (local +X), z from the back (0) to the front.
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            for (int i = 0; i < s.kind.length; i++) {
                // Holes i%4 step 0.5 along x, and holes below 4 sit in the back row. For example,
                // i=0 gives x -0.25, z -0.2, and i=5 gives x 0.25, z 0.2.
                float x = -0.5f + 0.25f + (i % 4) * 0.5f, z = -0.5f + (i < 4 ? 0.3f : 0.7f);
                // A dark 0.26-square cover, 0.004 thick, over each hole.
                BoxDraw.box(p, vc, x - 0.13f, TOP, z - 0.13f, x + 0.13f, TOP + 0.004f, z + 0.13f, 0xFF101014, s.lightCoords);
                // Offsets each hole's clock by i*137 ms so neighbouring fish wriggle out of step.
                if (s.kind[i] != 0) fish(p, vc, x, z, s.kind[i], s.ms + i * 137L, s.lightCoords);
            }
            // The back board runs from x -0.45 to 1.45 and y 1.0 to 1.5, on a fixed light value
            // rather than block light.
            BoxDraw.box(p, vc, -0.45f, 1.0f, -0.5f, 1.45f, 1.5f, -0.44f, 0xFF0A0818, 15728880);
            HolidayDecor.garland(p, vc, 0.95f, 1.5f, -0.5f, -0.44f, s.lightCoords, s.ms);
        });
        // Puts the labels just in front of the board's front face at -0.44.
        float z = -0.44f + 0.004f;
        if (s.active) {
            // x 0.5 is the middle of the board's -0.45..1.45 span.
            CabinetScreenRenderer.label(font, pose, collector, s.player, 0.5f, 1.4f, z, 0.008f, 1.7f, 0xFF9AA0B8);
            CabinetScreenRenderer.label(font, pose, collector, String.valueOf(s.score), 0.5f, 1.2f, z, 0.02f, 1.7f, 0xFFFFD54F);
        } else {
            CabinetScreenRenderer.label(font, pose, collector, "SILVERFISH SMASH", 0.5f, 1.34f, z, 0.012f, 1.7f,
                    ArcadeFrame.rainbow(s.ms, 0f));
            CabinetScreenRenderer.label(font, pose, collector, "BEST " + s.best, 0.5f, 1.16f, z, 0.009f, 1.7f, 0xFF9AA0B8);
        }
        pose.popPose();
    }

    /** A silverfish poking out of its hole: three body segments and feelers, wriggling. */
    private static void fish(PoseStack.Pose p, VertexConsumer vc, float x, float z, int kind, long ms, int light) {
        int c = kind == 2 ? 0xFFFFC21A : kind == 3 ? 0xFFE8344A : 0xFF9A9AA8;
        // The golden fish uses the same fixed light as the board, and the others use block light.
        int l = kind == 2 ? 15728880 : light;
        // The sway is ±0.015 blocks with a period of about 565 ms (2π·90).
        float w = (float) Math.sin(ms / 90.0) * 0.015f;
        BoxDraw.box(p, vc, x - 0.07f, TOP, z - 0.06f, x + 0.07f, TOP + 0.1f, z + 0.06f, c, l);
        // The middle segment shifts by +w and the head by -w, so they sway in opposite directions.
        BoxDraw.box(p, vc, x - 0.055f + w, TOP + 0.1f, z - 0.05f, x + 0.055f + w, TOP + 0.18f, z + 0.05f, BoxDraw.shade(c, 0.9f), l);
        BoxDraw.box(p, vc, x - 0.04f - w, TOP + 0.18f, z - 0.04f, x + 0.04f - w, TOP + 0.24f, z + 0.06f, c, l);
        // Two dark feelers stick out from the head's front edge toward +z and keep block light
        // even on a golden fish.
        BoxDraw.box(p, vc, x - 0.03f - w, TOP + 0.2f, z + 0.06f, x - 0.02f - w, TOP + 0.21f, z + 0.1f, 0xFF303038, light);
        BoxDraw.box(p, vc, x + 0.02f - w, TOP + 0.2f, z + 0.06f, x + 0.03f - w, TOP + 0.21f, z + 0.1f, 0xFF303038, light);
    }
}
