/*
 * Renders the windmill's sails as a hub with four arms out from the block's facing side.
 * extractRenderState reads the block's facing, using NORTH if the state lacks the property, and
 * the sail angle for the game time plus the partial tick. submit turns to that facing, moves out
 * to the hub and draws each arm at 90-degree steps from that angle.
 */
package com.example.client.golf;

import com.example.client.BoxDraw;
import com.example.client.NeonSignRenderer;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.example.golf.GolfWindmillBlock;
import com.example.golf.GolfWindmillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The windmill's sails: a hub with four arms, turned by the block's angle for the current time.
 */
public class GolfWindmillRenderer implements BlockEntityRenderer<GolfWindmillBlockEntity, GolfWindmillRenderer.State> {
    /** Height of the hub above the block's base. */
    private static final float HUB_Y = 1.05f;
    /** Length of a sail arm. */
    private static final float SAIL = 1.0f;

    public static class State extends BlockEntityRenderState {
        float yRot;
        float angle;
    }

    public GolfWindmillRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GolfWindmillBlockEntity be, State s, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        Direction f = be.getBlockState().hasProperty(GolfWindmillBlock.FACING)
                ? be.getBlockState().getValue(GolfWindmillBlock.FACING) : Direction.NORTH;
        s.yRot = NeonSignRenderer.yRot(f) + 180f;
        // Without a level the angle stays 0, so the sails hold still.
        s.angle = be.getLevel() == null ? 0 : GolfWindmillBlock.angle(be.getLevel().getGameTime() + partialTick);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The sails reach past the block's bounds.
        return true;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0, 0.5);
        // The negated yaw is applied about the block centre, so the next 0.56 step along local Z
        // puts the hub just past the block's 0.5 half-width.
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        poseStack.translate(0, HUB_Y, 0.56);
        int light = s.lightCoords;
        // The hub.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(BoxDraw.WHITE),
                (pose, vc) -> BoxDraw.box(pose, vc, -0.07f, -0.07f, -0.04f, 0.07f, 0.07f, 0.05f,
                        0xFF5A3A1E, light));
        // Each arm gets its own push and pop, so its Z rotation is angle + i*90 from the hub's
        // pose and does not stack on the previous arm's rotation.
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.ZP.rotationDegrees(s.angle + i * 90f));
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(BoxDraw.WHITE), (pose, vc) -> {
                // Each arm has a spar 1.0 long running from the hub along local -Y, a sail 0.175
                // wide beside it from -0.2 to -0.95, and a red strip 0.05 deep at the sail's outer
                // end, just in front of its +Z face.
                BoxDraw.box(pose, vc, -0.025f, -1.0f, -0.02f, 0.025f, 0f, 0.02f, 0xFF7A5A3A, light);
                BoxDraw.box(pose, vc, 0.025f, -0.95f, -0.012f, 0.2f, -0.2f, 0.012f, 0xFFF4F0E8, light);
                BoxDraw.box(pose, vc, 0.025f, -0.95f, 0.012f, 0.2f, -0.9f, 0.016f, 0xFFD8202C, light);
            });
            poseStack.popPose();
        }
        poseStack.popPose();
    }
}
