/*
 * Draws a claw machine's interior each frame. extractRenderState copies the block entity's stock
 * and the client-side gantry and show data into a State. submit then draws the prizes, rail,
 * cable, claw head, fingers and garland in one custom-geometry batch, turned to the block's
 * facing. Case coordinates from ClawRules are mapped into block-local units by x and z. A live
 * show overrides the gantry position, and the show's age sets the claw's drop, closure and held
 * prize.
 */
package com.example.client;

import com.example.arcade.ClawRules;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.example.network.ClawNetworking;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The claw machine's case: the stocked prizes lying where the stock puts them, and the claw on its
 * gantry — at home, following another player's steering, or playing a grab show (drop, close, rise
 * with the prize, or slip), all from {@link ClawWorldState}.
 */
public class ClawMachineRenderer implements BlockEntityRenderer<ClawMachineBlockEntity, ClawMachineRenderer.State> {
    // Case interior in block-local units: x across, z front (+) to back, the floor and the gantry height.
    private static final float HALF_W = 0.38f, HALF_D = 0.24f, FLOOR = 0.92f, TOP = 1.82f;

    public ClawMachineRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        List<ClawMachineBlockEntity.Entry> stock = List.of();
        float clawX = ClawRules.WIDTH / 2, clawZ = ClawRules.DEPTH / 2;
        float drop;          // 0 up .. 1 at the floor
        boolean closed;
        int carried = -1;    // prize index the claw holds, -1 none
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ClawMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.stock = be.stock();
        s.ms = System.currentTimeMillis();
        // Defaults are reset here so that a State filled earlier keeps no claw position, drop or
        // prize when there is no gantry or show.
        s.clawX = ClawRules.WIDTH / 2;
        s.clawZ = ClawRules.DEPTH / 2;
        s.drop = 0f;
        s.closed = false;
        s.carried = -1;
        ClawWorldState.Gantry g = ClawWorldState.gantry(be.getBlockPos());
        if (g != null) {
            s.clawX = g.x();
            s.clawZ = g.z();
        }
        ClawWorldState.Show show = ClawWorldState.show(be.getBlockPos());
        if (show != null) {
            ClawNetworking.ClawShowPayload p = show.payload();
            float t = show.age() / 1000f;
            // The payload carries positions times ten, so x10 = 25 puts the claw at 2.5 case
            // units.
            s.clawX = p.x10() / 10f;
            s.clawZ = p.z10() / 10f;
            // Down over 0.75 s, closed at 0.75 s, up by 1.5 s; a slip lets go at 1.5 s.
            s.drop = t < 0.75f ? t / 0.75f : t < 1.05f ? 1f : Math.max(0f, 1f - (t - 1.05f) / 0.45f);
            s.closed = t >= 0.75f;
            // The prize is held from 0.75 s; a slip drops it at 1.5 s, any other outcome keeps it
            // until 2.7 s, and a negative prize index means nothing is grabbed.
            boolean holding = p.prize() >= 0 && t >= 0.75f && (p.outcome() != ClawNetworking.SHOW_SLIP || t < 1.5f) && t < 2.7f;
            if (holding) s.carried = p.prize();
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            for (ClawMachineBlockEntity.Entry e : s.stock) {
                prize(p, vc, e.prizeIndex(), x(e.x()), FLOOR, z(e.z()), s.lightCoords);
            }
            float cx = x(s.clawX), cz = z(s.clawZ);
            // Drop 0 keeps the claw at TOP, and drop 1 lowers it by 0.9 - 0.16 = 0.74, so drop 0.5
            // gives cy = 1.82 - 0.37 = 1.45.
            float cy = TOP - (TOP - FLOOR - 0.16f) * s.drop;
            int metal = 0xFFC8CCD8, light = s.lightCoords;
            // The rail spans the full case width at the claw's depth, so it slides front to back
            // with the claw.
            BoxDraw.box(p, vc, -HALF_W, TOP + 0.02f, cz - 0.015f, HALF_W, TOP + 0.05f, cz + 0.015f, 0xFF707888, light); // rail
            // The cable runs from just above the claw head up to the gantry height.
            BoxDraw.box(p, vc, cx - 0.006f, cy + 0.1f, cz - 0.006f, cx + 0.006f, TOP + 0.02f, cz + 0.006f, 0xFF303038, light);
            BoxDraw.box(p, vc, cx - 0.04f, cy + 0.06f, cz - 0.04f, cx + 0.04f, cy + 0.11f, cz + 0.04f, metal, light);
            // The three fingers sit 120 degrees apart on a circle around the claw axis, with
            // radius 0.06 when open and 0.02 when closed.
            float open = s.closed ? 0.02f : 0.06f;
            for (int k = 0; k < 3; k++) {
                double a = Math.PI * 2 * k / 3;
                float fx = cx + (float) Math.cos(a) * open, fz = cz + (float) Math.sin(a) * open;
                BoxDraw.box(p, vc, fx - 0.01f, cy - 0.02f, fz - 0.01f, fx + 0.01f, cy + 0.07f, fz + 0.01f, metal, light);
            }
            // The carried prize is drawn 0.1 below the claw, so it rises and falls with the drop.
            if (s.carried >= 0) prize(p, vc, s.carried, cx, cy - 0.1f, cz, light);
            HolidayDecor.garland(p, vc, 0.5f, 2.0f, -0.5f, 0.5f, light, s.ms);
        });
        pose.popPose();
    }

    /**
     * Maps case x from 0..WIDTH onto -HALF_W..HALF_W, so the midpoint lands at 0.
     */
    private static float x(float caseX) {
        return -HALF_W + caseX / ClawRules.WIDTH * 2 * HALF_W;
    }

    /**
     * Flipped relative to x: case z 0 maps to +HALF_D (the front) and DEPTH maps to -HALF_D.
     */
    private static float z(float caseZ) {
        return HALF_D - caseZ / ClawRules.DEPTH * 2 * HALF_D;
    }

    /** A plush: a coloured body with a head and two ears, in the prize's colour. */
    private static void prize(PoseStack.Pose p, VertexConsumer vc, int index, float x, float y, float z, int light) {
        // The hue steps 0.137 per index and wraps at 1, so index 3 gets hue 0.411; a negative
        // index is drawn grey.
        int c = index < 0 ? 0xFFB0B0B0 : ArcadeFrame.hsv((index * 0.137f) % 1f, 0.55f, 0.95f);
        BoxDraw.box(p, vc, x - 0.05f, y, z - 0.04f, x + 0.05f, y + 0.07f, z + 0.04f, c, light);
        BoxDraw.box(p, vc, x - 0.035f, y + 0.07f, z - 0.035f, x + 0.035f, y + 0.12f, z + 0.035f, c, light);
        BoxDraw.box(p, vc, x - 0.035f, y + 0.12f, z - 0.01f, x - 0.015f, y + 0.14f, z + 0.01f, BoxDraw.shade(c, 0.8f), light);
        BoxDraw.box(p, vc, x + 0.015f, y + 0.12f, z - 0.01f, x + 0.035f, y + 0.14f, z + 0.01f, BoxDraw.shade(c, 0.8f), light);
    }
}
