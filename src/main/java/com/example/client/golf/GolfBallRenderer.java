/*
 * Draws the golf ball entity as three white boxes, one along each axis, in a single
 * custom-geometry call lit with the light value from the render state. It then passes the state,
 * pose stack and collector on to the base renderer's submit. The render state adds no fields of
 * its own.
 */
package com.example.client.golf;

import com.example.client.BoxDraw;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.EntityRenderState;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.StateEntityRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.example.golf.GolfBallEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** The golf ball: three crossed white boxes, with a small shadow. */
public class GolfBallRenderer extends StateEntityRenderer<GolfBallEntity, GolfBallRenderer.State> {
    public static class State extends EntityRenderState {}

    public GolfBallRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.08f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = s.lightCoords;
        // One box along each axis, crossing at the ball's centre.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(BoxDraw.WHITE), (pose, vc) -> {
            // With r as each box's half-length, every box spans 2r along its axis and all three
            // meet at height r, so the ball's underside sits at the entity's origin and its top
            // sits at 0.15.
            float r = 0.075f; // ball radius
            float c = 0.05f;  // box half-thickness

            int white = 0xFFFAFAFA;

            BoxDraw.box(pose, vc, -r, r - c, -c, r, r + c, c, white, light);
            BoxDraw.box(pose, vc, -c, 0, -c, c, 2f * r, c, white, light);
            BoxDraw.box(pose, vc, -c, r - c, -r, c, r + c, r, white, light);
        });

        super.submit(s, poseStack, collector, camera);
    }
}
