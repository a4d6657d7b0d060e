/*
 * Draws the hamster entity in two stages: extractRenderState copies per-frame values from the
 * entity into a reusable State, and submit turns that State into geometry. submit rotates, scales
 * and offsets the pose stack, then hands the body to HamsterDraw as solid custom geometry. While
 * the hamster is in its ball, submit also adds a translucent sphere built here from latitude and
 * longitude quads.
 */
package com.example.client.hamster;

import com.example.client.compat.CameraRenderState;
import com.example.client.compat.EntityRenderState;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.StateEntityRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.example.hamster.HamsterEntity;
import com.example.hamster.HamsterLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

public class HamsterRenderer extends StateEntityRenderer<HamsterEntity, HamsterRenderer.State> {
    private static final float PX = 1.0F / 16.0F;
    private static final float BALL_R = 0.29F;

    public static class State extends EntityRenderState {
        HamsterLook look = HamsterLook.PLAIN;
        float yaw;
        float run;
        float move;
        boolean sitting;
        boolean baby;
        boolean ball;
        int wins;
    }

    public HamsterRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.18F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HamsterEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.look = entity.look();
        state.wins = entity.wins();
        // rotLerp blends the previous and current body yaw by partialTick, taking the short way
        // round the ±180 degree wrap.
        state.yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Walk phase, scaled by 2.2 so the leg cycle runs faster than the raw walk position.
        state.run = entity.walkAnimation.position(partialTick) * 2.2F;
        // Walk weight clamped to 1: a speed of 0.5 gives 0.8, while 0.7 would give 1.12 and is
        // capped at 1.0.
        state.move = Math.min(1.0F, entity.walkAnimation.speed(partialTick) * 1.6F);
        state.sitting = entity.isInSittingPose();
        state.baby = entity.isBaby();
        state.ball = entity.inBall();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yaw));
        if (state.baby) {
            poseStack.scale(0.6F, 0.6F, 0.6F);
        }
        if (state.ball) {
            // Raises both body and sphere by 0.04 in the ball; the sphere's own lift below
            // subtracts this, so its centre ends up exactly BALL_R above the origin and its bottom
            // touches y = 0.
            poseStack.translate(0.0F, 0.04F, 0.0F);
        }
        if (state.sitting && !state.ball) {
            // Tucked sit: a slight backward settle.
            poseStack.translate(0.0F, 0.0F, -0.1F);
            // The translate, rotate and translate-back sequence pivots the 24 degree tilt about z
            // = -0.1 instead of the origin: a point at z = -0.1 stays fixed.
            poseStack.mulPose(Axis.XP.rotationDegrees(-24.0F));
            poseStack.translate(0.0F, 0.0F, 0.1F);
        }
        final int light = state.lightCoords;
        final HamsterDraw.Placement at = new HamsterDraw.Placement(0.0F, 0.0F, 0.0F, 1.0F, 0.0F, PX);
        // Leg weight handed to the shape: in the ball it is at least 0.6 (0.2 becomes 0.6), when
        // sitting it is 0, and otherwise the extracted weight is used unchanged.
        final float move = state.ball ? Math.max(state.move, 0.6F) : (state.sitting ? 0.0F : state.move);
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(HamsterDraw.WHITE),
                (pose, vc) -> HamsterDraw.draw(pose, vc, light, at, state.look, state.wins,
                        state.run, move, state.ageInTicks));
        if (state.ball) {
            // Rolling hamster: spin the sphere along the travel axis.
            poseStack.translate(0.0F, BALL_R - 0.04F, 0.0F);
            // Runs after the raise above, so the sphere turns about its own centre, rolling 0.55
            // radians per unit of walk phase.
            poseStack.mulPose(Axis.XP.rotation(state.run * 0.55F));
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(HamsterDraw.WHITE),
                    (pose, vc) -> ball(pose, vc, light));
        }
        // Popped before super.submit, so the superclass sees the stack without the yaw, baby scale
        // or offsets.
        poseStack.popPose();
        super.submit(state, poseStack, collector, cameraState);
    }

    /** A translucent sphere: yellow stripes with a pink band around the middle. */
    private static void ball(PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc, int light) {
        final int lat = 8;
        final int lon = 14;
        for (int i = 0; i < lat; i++) {
            // Latitudes run from -π/2 at the bottom pole to π/2 at the top, and each ring spans
            // one eighth of that range; ring i = 3, for example, covers -π/8 to 0.
            float t0 = (float) Math.PI * i / lat - (float) Math.PI / 2.0F;
            float t1 = (float) Math.PI * (i + 1) / lat - (float) Math.PI / 2.0F;
            for (int j = 0; j < lon; j++) {
                float lon0 = (float) (Math.PI * 2.0 * j / lon);
                float lon1 = (float) (Math.PI * 2.0 * (j + 1) / lon);
                // Rings 3 and 4 meet at the equator, so the band spans π/8 on either side of it;
                // where a band cell is also a stripe cell, the band colour wins.
                boolean band = i == lat / 2 - 1 || i == lat / 2;
                // lon / 2 = 7, so segments 0 and 7, which face each other, form the two stripes.
                boolean stripe = j % (lon / 2) == 0;
                int color = band ? 0xC0FF5AA0 : (stripe ? 0x70FFE04A : 0x40B8E8FF);
                vertex(pose, vc, t0, lon0, color, light);
                vertex(pose, vc, t0, lon1, color, light);
                vertex(pose, vc, t1, lon1, color, light);
                vertex(pose, vc, t1, lon0, color, light);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc,
                               float theta, float phi, int color, int light) {
        // Point on the unit sphere from latitude theta and longitude phi. It is scaled by BALL_R
        // for the position and reused unscaled as the normal, which on a sphere points straight
        // outward.
        float x = (float) (Math.cos(theta) * Math.cos(phi));
        float y = (float) Math.sin(theta);
        float z = (float) (Math.cos(theta) * Math.sin(phi));
        vc.addVertex(pose, x * BALL_R, y * BALL_R, z * BALL_R)
                .setColor(color)
                .setUv(0.5F, 0.5F)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, x, y, z);
    }
}
