package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The air hockey table, drawn from its master block: the centre line and goal mouths, the two
 * mallets and the puck where the server last put them ({@link ClientAirHockey}); the puck only while
 * a match is in play.
 */
public class AirHockeyRenderer implements BlockEntityRenderer<AirHockeyBlockEntity, AirHockeyRenderer.State> {
    /** The playing surface: table centre one block ahead and half a block to the right (local -X), 0.75 up. */
    private static final float CX = -0.5f, CZ = 1.0f, TOP = 0.75f;
    /**
     * Sim units are used directly as local block units.
     */
    private static final float W = (float) AirHockeySim.WIDTH, L = (float) AirHockeySim.LENGTH;

    public AirHockeyRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        @Nullable ClientAirHockey.Table table;
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(AirHockeyBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.table = ClientAirHockey.table(be.getBlockPos());
        // Wall-clock time taken on each frame drives the puck's rainbow.
        s.ms = System.currentTimeMillis();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the table covers 2 x 3 blocks

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // After this turn, every coordinate below is local to the table's facing.
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            // The markings sit 0.002 above the surface so they don't z-fight with it.
            float y = TOP + 0.002f;
            // The centre line spans the width, inset 0.1 at each end and 0.02 thick around CZ.
            BoxDraw.box(p, vc, CX - W / 2 + 0.1f, TOP, CZ - 0.01f, CX + W / 2 - 0.1f, y, CZ + 0.01f, 0xFFFF3A3A, light);
            float goal = (float) AirHockeySim.GOAL_HALF;
            // The goal mouths and the puck's top use a fixed light value instead of s.lightCoords,
            // so they keep their brightness in the dark.
            BoxDraw.box(p, vc, CX - goal, TOP, CZ - L / 2 + 0.02f, CX + goal, y, CZ - L / 2 + 0.06f, 0xFF4AE0FF, 15728880);
            BoxDraw.box(p, vc, CX - goal, TOP, CZ + L / 2 - 0.06f, CX + goal, y, CZ + L / 2 - 0.02f, 0xFFFF3EC8, 15728880);
            ClientAirHockey.Table t = s.table;
            // Without table data only the markings are drawn.
            if (t == null) return;
            for (int side = 0; side < 2; side++) {
                // mallets() is flat as x0, z0, x1, z1. Side 0 is cyan and side 1 magenta, matching
                // the goal mouths.
                mallet(p, vc, t.mallets()[side * 2], t.mallets()[side * 2 + 1], side == 0 ? 0xFF4AE0FF : 0xFFFF3EC8, light);
            }
            if (t.showPuck()) {
                float r = (float) AirHockeySim.PUCK_R;
                // puck() holds x then z.
                float x = x(t.puck()[0]), z = z(t.puck()[1]);
                BoxDraw.box(p, vc, x - r, TOP, z - r, x + r, TOP + 0.03f, z + r, 0xFF101010, light);
                BoxDraw.box(p, vc, x - r * 0.5f, TOP + 0.03f, z - r * 0.5f, x + r * 0.5f, TOP + 0.032f, z + r * 0.5f,
                        ArcadeFrame.rainbow(s.ms, 0f), 15728880);
            }
        });
        pose.popPose();
    }

    /** Sim x (0..WIDTH, toward the clockwise side = local -X) to local X. */
    private static float x(float simX) {
        // Mirrored: sim x 0 maps to CX + W/2, and sim x W maps to CX - W/2.
        return CX - (simX - W / 2);
    }

    /** Sim z (0..LENGTH, along the facing = local +Z) to local Z. */
    private static float z(float simZ) {
        // Sim z L/2 maps to CZ, the table centre.
        return CZ + (simZ - L / 2);
    }

    private static void mallet(PoseStack.Pose p, VertexConsumer vc, float simX, float simZ, int color, int light) {
        float r = (float) AirHockeySim.MALLET_R, x = x(simX), z = z(simZ);
        BoxDraw.box(p, vc, x - r, TOP, z - r, x + r, TOP + 0.04f, z + r, color, light);
        BoxDraw.box(p, vc, x - r * 0.35f, TOP + 0.04f, z - r * 0.35f, x + r * 0.35f, TOP + 0.12f, z + r * 0.35f,
                BoxDraw.shade(color, 0.8f), light);
    }
}
