package com.example.client.prize;

import com.example.client.compat.CameraRenderState;
import com.example.client.compat.EntityRenderState;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.StateEntityRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.example.prize.SlinkyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3fc;

/**
 * The stepping slinky: a stack of 16 coloured coils that, during a step, fly one by one from the
 * old anchor to the new one along an arc, flipping half over and ending in reversed stack order.
 */
public class SlinkyRenderer extends StateEntityRenderer<SlinkyEntity, SlinkyRenderer.State> {

    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "minigamesarcade", "textures/misc/claw_rig.png");

    /**
     * 16 coils of 0.028 each make a stack about 0.45 tall.
     */
    private static final int RINGS = 16;
    private static final float RING_H = 0.028F;
    /** Outer and inner radius of each coil. */
    private static final float R_OUT = 0.14F;
    private static final float R_IN = 0.10F;
    /** Launch stagger across the coils and each coil's flight length, as fractions of the step. */
    private static final float STAGGER = 0.55F;
    /**
     * The last coil launches at 15/16 * 0.55 ≈ 0.516 and lands at 0.966, so every coil settles
     * before progress reaches 1.
     */
    private static final float FLIGHT = 0.45F;
    /** Coil colours, three coils per colour. */
    private static final int[] RAINBOW = {0xFFE8344A, 0xFFFF9A2E, 0xFFFFE04A, 0xFF5CE07A, 0xFF4AA8FF, 0xFFB46CFF};

    public static class State extends EntityRenderState {
        /** From/to in entity-local space (world minus the root position). */
        float fx, fy, fz, tx, ty, tz;
        /** 0 = start of a step, 1 = settled on to. */
        float progress = 1F;
        /** Yaw toward the step. */
        float yaw;
    }

    public SlinkyRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.15F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SlinkyEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        Vector3fc from = entity.getEntityData().get(SlinkyEntity.FROM);
        Vector3fc to = entity.getEntityData().get(SlinkyEntity.TO);
        // Stored relative to the interpolated entity position, because submit draws in
        // entity-local space.
        state.fx = (float) (from.x() - state.x);
        state.fy = (float) (from.y() - state.y);
        state.fz = (float) (from.z() - state.z);
        state.tx = (float) (to.x() - state.x);
        state.ty = (float) (to.y() - state.y);
        state.tz = (float) (to.z() - state.z);
        long start = entity.getEntityData().get(SlinkyEntity.STEP_START);
        double now = entity.level().getGameTime() + partialTick;
        // A step lasts 12 game ticks; a negative start means no step is running.
        state.progress = start < 0 ? 1F : (float) Mth.clamp((now - start) / 12D, 0D, 1D);
        // Yaw toward the step; for a purely vertical step use the entity's own yaw.
        float dx = state.tx - state.fx, dz = state.tz - state.fz;
        // The threshold means horizontal moves of 0.01 blocks or less keep the entity's own yaw,
        // since atan2 of near-zero vectors flickers.
        state.yaw = (dx * dx + dz * dz) > 1.0e-4F ? (float) Math.toDegrees(Math.atan2(dx, dz)) : entity.getYRot();
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Arc height of the flight, higher for steps that change height.
        float arc = 0.35F + 0.40F * Math.abs(s.fy - s.ty);
        for (int i = 0; i < RINGS; i++) {
            // Higher coils launch first.
            float delay = ((RINGS - 1 - i) / (float) RINGS) * STAGGER;
            float t = Mth.clamp((s.progress - delay) / FLIGHT, 0F, 1F);
            float ease = t * t * (3F - 2F * t); // smoothstep
            // Coil i leaves from height i on the old stack and lands at the mirrored height on the new one.
            float sx = s.fx;
            float sy = s.fy + i * RING_H;
            float sz = s.fz;
            float ex = s.tx;
            // Reversing the height stacks the first coil to land at the bottom of the new stack.
            float ey = s.ty + (RINGS - 1 - i) * RING_H;
            float ez = s.tz;
            float x = sx + (ex - sx) * ease;
            // The sine is zero at both ends, so the arc only lifts a coil in mid-flight and it
            // lands exactly on ey.
            float y = sy + (ey - sy) * ease + (float) Math.sin(Math.PI * ease) * arc;
            float z = sz + (ez - sz) * ease;
            // Integer division gives three coils per colour. Coil 15 has index 5, the last colour.
            int color = RAINBOW[(i / 3) % RAINBOW.length];

            poseStack.pushPose();
            // The 0.014 raise puts the lowest coil's bottom face (0.4 * RING_H ≈ 0.011 below its
            // centre) above the anchor.
            poseStack.translate(x, y + 0.014F, z);
            poseStack.mulPose(Axis.YP.rotationDegrees(s.yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(180F * ease)); // half a flip over the arc
            // The sway runs only once the step has finished, so it never disturbs the flight path.
            if (s.progress >= 1F) {
                // Settled: a gentle sway.
                poseStack.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(s.ageInTicks * 0.15F + i * 0.4F) * 2.5F));
            }
            // Copied into a local so the deferred geometry lambda captures the value rather than
            // the state.
            int light = s.lightCoords;
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE),
                    (pose, vc) -> ring(pose, vc, color, light));
            poseStack.popPose();
        }
        super.submit(s, poseStack, collector, camera);
    }

    /**
     * An 8-sided flat ring lying in the local XZ plane, between {@link #R_IN} and {@link #R_OUT}:
     * top and bottom faces plus the outer wall, each quad double-sided.
     */
    private static void ring(PoseStack.Pose pose, VertexConsumer vc, int color, int light) {
        float h = RING_H * 0.4F;
        for (int k = 0; k < 8; k++) {
            // Eight 45° segments make a full octagon.
            double a0 = (Math.PI * k) / 4.0, a1 = (Math.PI * (k + 1)) / 4.0;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Top and bottom faces.
            for (float y : new float[]{h, -h}) {
                float ny = y > 0 ? 1F : -1F;
                quad(pose, vc, color, light, 0, ny, 0,
                        c0 * R_IN, y, s0 * R_IN, c0 * R_OUT, y, s0 * R_OUT, c1 * R_OUT, y, s1 * R_OUT, c1 * R_IN, y, s1 * R_IN);
            }
            // Outer wall.
            float nx = (c0 + c1) / 2F, nz = (s0 + s1) / 2F;
            quad(pose, vc, color, light, nx, 0, nz,
                    c0 * R_OUT, -h, s0 * R_OUT, c1 * R_OUT, -h, s1 * R_OUT, c1 * R_OUT, h, s1 * R_OUT, c0 * R_OUT, h, s0 * R_OUT);
        }
    }

    /** A double-sided quad (all four vertices, reversed for the back face). */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int color, int light,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        int ov = OverlayTexture.NO_OVERLAY;
        vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0F, 0F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0F, 1F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1F, 1F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1F, 0F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        // The same four corners in reverse order with the normal flipped make the back face, so
        // the ring shows from both sides.
        vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1F, 0F).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1F, 1F).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0F, 1F).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0F, 0F).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
    }
}
