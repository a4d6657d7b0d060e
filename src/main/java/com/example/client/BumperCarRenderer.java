/*
 * Draws a bumper car as a set of coloured boxes, leaning side to side while shaking or hurt and
 * lighting its headlamps and antenna tip while powered. extractRenderState copies the interpolated
 * yaw and the car's colour, power, shake and hurt values into a State, and submit builds the car
 * from that State alone. submit pushes a pose, rotates and tilts it, and queues every box in one
 * solid-geometry batch. It pops the pose before handing off to the superclass.
 */
package com.example.client;

import com.example.client.compat.CameraRenderState;
import com.example.client.compat.EntityRenderState;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.StateEntityRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.example.entity.BumperCarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

/** Bumper car: rubber skirt, painted shell, seat, steering wheel and an antenna mast
 *  that sparks at the tip while powered. */
public class BumperCarRenderer extends StateEntityRenderer<BumperCarEntity, BumperCarRenderer.State> {

    public static class State extends EntityRenderState {
        /**
         * Per-frame snapshot of the entity: hurt holds the hurt-time ticks, and shake is the
         * entity's own shake amount.
         */
        float yaw; int color; boolean powered; float shake; int hurt;
    }

    public BumperCarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The shadow is a little smaller than the bumper skirt, whose half-width is 0.62.
        this.shadowRadius = 0.6f;
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(BumperCarEntity car, State s, float partialTick) {
        super.extractRenderState(car, s, partialTick);
        // rotLerp interpolates across the wrap-around, so going from 350 to 10 degrees at
        // partialTick 0.5 gives 0 (360), not 180.
        s.yaw = Mth.rotLerp(partialTick, car.yRotO, car.getYRot());
        s.color = car.color();
        s.powered = car.powered();
        s.shake = car.shake;
        s.hurt = car.hurtTime();
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // The yaw turn is applied first, so the roll added below tilts the car about its own axis
        // rather than the world's.
        pose.mulPose(Axis.YP.rotationDegrees(-s.yaw));
        // The stronger of the two effects wins: hurt 10 gives a lean of 1.0 and hurt 5 gives 0.5,
        // unless shake is larger.
        float shakeLean = Math.max(s.shake, s.hurt / 10f);
        if (shakeLean > 0) {
            // The car rolls back and forth by up to 6 degrees times the lean, so a lean of 0.5
            // peaks at 3 degrees.
            pose.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(s.ageInTicks * 2.4f) * 6f * shakeLean));
        }
        int light = s.lightCoords;
        final int paint = s.color;
        // The accent panel on the back is the paint colour blended 18% toward white.
        int accent = ArcadeFrame.lerpColor(paint, 0xFFFFFFFF, 0.18f);
        // The spark is lit for two of every three 2-tick windows: dark at ticks 0-1, lit at 2-5,
        // dark at 6-7, and so on.
        boolean sparking = s.powered && ((int) (s.ageInTicks) / 2 % 3 != 0);

        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            // Rubber bumper skirt
            BoxDraw.box(p, vc, -0.62f, 0.03f, -0.62f, 0.62f, 0.22f, 0.62f, 0xFF26262C, light);
            // Body shell
            BoxDraw.box(p, vc, -0.56f, 0.18f, -0.56f, 0.56f, 0.44f, 0.56f, paint, light);
            BoxDraw.box(p, vc, -0.50f, 0.44f, 0.12f, 0.50f, 0.58f, 0.56f, accent, light);
            BoxDraw.box(p, vc, -0.08f, 0.58f, 0.12f, 0.08f, 0.585f, 0.56f, 0xFFF4F4F4, light); // ridge
            // Side trim
            BoxDraw.box(p, vc, -0.565f, 0.30f, -0.40f, -0.555f, 0.34f, 0.45f, 0xFFF4F4F4, light);
            BoxDraw.box(p, vc, 0.555f, 0.30f, -0.40f, 0.565f, 0.34f, 0.45f, 0xFFF4F4F4, light);
            // Headlamps, full-bright while powered
            int lamp = s.powered ? 0xFFFFF4B0 : 0xFFB0A880;
            // 0xF000F0 is the packed full-bright light value, so powered lamps ignore the world's
            // lighting.
            int lampLight = s.powered ? 0xF000F0 : light;
            BoxDraw.box(p, vc, -0.42f, 0.30f, 0.56f, -0.26f, 0.40f, 0.58f, lamp, lampLight);
            BoxDraw.box(p, vc, 0.26f, 0.30f, 0.56f, 0.42f, 0.40f, 0.58f, lamp, lampLight);
            // Seat, steering column and wheel
            BoxDraw.box(p, vc, -0.38f, 0.44f, -0.40f, 0.38f, 0.50f, 0.08f, 0xFF3A1A1A, light);
            BoxDraw.box(p, vc, -0.40f, 0.44f, -0.56f, 0.40f, 0.90f, -0.40f, 0xFF2A1414, light);
            BoxDraw.box(p, vc, -0.025f, 0.56f, 0.18f, 0.025f, 0.74f, 0.22f, 0xFF505058, light);
            BoxDraw.box(p, vc, -0.14f, 0.72f, 0.14f, 0.14f, 0.76f, 0.20f, 0xFF16161A, light);
            // Antenna
            BoxDraw.box(p, vc, -0.03f, 0.88f, -0.58f, 0.03f, 2.02f, -0.52f, 0xFF8A8E98, light);
            BoxDraw.box(p, vc, -0.07f, 2.00f, -0.60f, 0.07f, 2.06f, -0.50f, 0xFF5A5E68, light);
            if (sparking) BoxDraw.box(p, vc, -0.04f, 2.06f, -0.57f, 0.04f, 2.12f, -0.53f, 0xFFFFF27A, 0xF000F0);
        });
        // The pose is popped first, so whatever the superclass submits is neither rotated nor
        // leaned.
        pose.popPose();
        super.submit(s, pose, collector, camera);
    }
}
