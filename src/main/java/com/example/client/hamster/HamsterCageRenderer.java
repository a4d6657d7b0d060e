package com.example.client.hamster;

import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.example.hamster.HamsterCageBlock;
import com.example.hamster.HamsterCageBlockEntity;
import com.example.hamster.HamsterHooks;
import com.example.hamster.HamsterLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// Draws the cage's running wheel with the resident hamster on it, and the hamster
// carried through the tubes while it is away from the cage.
public class HamsterCageRenderer implements BlockEntityRenderer<HamsterCageBlockEntity, HamsterCageRenderer.State> {
    // wheel geometry, in 1/16 block units
    private static final float CX = 10.2f;
    /**
     * Wheel centre height; the wheel occupies roughly Z0 to Z1 in depth, with slats at RADIUS from
     * the centre.
     */
    private static final float CY = 7.3f;
    private static final float Z0 = 6.9f, Z1 = 10.3f, RADIUS = 4.3f;
    private static final int SLATS = 14;
    /**
     * One cycle is 260 ticks; the wheel turns during the first RUNNING ticks and rests for the
     * remaining 90.
     */
    private static final float CYCLE = 260f;
    private static final float RUNNING = 170f;
    /**
     * Radians of wheel rotation per running tick, so 170 running ticks add about 71 radians per
     * cycle.
     */
    private static final float SPIN = 0.42f;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Full-bright default, used until a level is present to read real light from.
         */
        int light = 0xF000F0;                   // packed block|skyLight, refreshed each frame
        float time;
        boolean occupied;                       // wheel turns only with a hamster in it
        HamsterLook look = HamsterLook.PLAIN;
        /**
         * Handed through to HamsterShape unchanged for both the wheel hamster and the away
         * hamster.
         */
        int wins;
        // carried (escaped) hamster, already placed in world space (null = none)
        HamsterDraw.@org.jetbrains.annotations.Nullable Placement out;
        int outLight;
        float outStride;
        boolean outMoving;
    }

    public HamsterCageRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override public HamsterCageRenderer.State createRenderState() { return new State(); }
    @Override public AABB getRenderBoundingBox(HamsterCageBlockEntity be) { return be.renderBox(); }

    @Override
    public void extractRenderState(HamsterCageBlockEntity be, State s, float partialTick,
                                   Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        s.facing = be.getBlockState().hasProperty(HamsterCageBlock.FACING)
                ? be.getBlockState().getValue(HamsterCageBlock.FACING) : Direction.NORTH;
        // the wheel hamster is only drawn while it is home, not while away in the tubes
        s.occupied = be.occupied() && !be.away();
        s.look = be.look();
        s.wins = be.wins();
        // Cleared every frame so an away hamster disappears as soon as its trip stops placing it.
        s.out = null;
        if (be.getLevel() != null) {
            s.light = LightCoordsUtil.getLightCoords(be.getLevel(), be.getBlockPos());
            // wheel keeps phase by world position so neighbouring cages desync
            s.time = be.getLevel().getGameTime() % 24000 + partialTick
                    + (Math.floorMod(be.getBlockPos().hashCode(), 400));
            if (be.away()) {
                // Ticks since the trip began, interpolated by partialTick so the tube motion stays
                // smooth between ticks.
                float t = (be.getLevel().getGameTime() - be.tripStart()) + partialTick;
                placeInTubes(be, s, t);
            }
        }
    }

    /** Asks the registered CageTrips where the away hamster is on its trip and in what pose,
     *  and places it there. */
    private void placeInTubes(HamsterCageBlockEntity be, State s, float t) {
        HamsterHooks.CageTrips ct = HamsterHooks.cageTrips;
        // Bake scale, which must match the sc passed to HamsterDraw.draw for the wheel hamster.
        float sc = 0.04375f;
        float[] tp = ct == null ? null : ct.where(be, t, sc);   // { cx,cy,cz, cos,sin, spin, moving, stride }
        // With no registered CageTrips, or no position returned, out stays null and nothing is
        // drawn in the tubes.
        if (tp == null) return;
        // tp holds cos at index 3 and sin at index 4, but Placement takes sin before cos, so
        // indices 4 and 3 are swapped on purpose.
        s.out = new HamsterDraw.Placement(tp[0], tp[1], tp[2], tp[4], tp[3], sc, tp[5]);
        s.outStride = tp[7] * 0.95f;
        s.outMoving = tp[6] > 0.5f;
        if (be.getLevel() != null) {
            // Light is sampled from the block the hamster is in. The +0.1 lifts the sample off a
            // floor boundary so a hamster standing at y=0.0 does not read the block below.
            BlockPos bp = be.getBlockPos().offset((int) Math.floor(tp[0]), (int) Math.floor(tp[1] + 0.1f), (int) Math.floor(tp[2]));
            s.outLight = LightCoordsUtil.getLightCoords(be.getLevel(), bp);
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Degrees about Y for each facing; NORTH and any other value keep the model unrotated.
        float ry = switch (s.facing) {
            case SOUTH -> 180f; case WEST -> 90f; case EAST -> 270f; default -> 0f; };
        // Push and pop bracket the facing rotation so it applies only to the wheel geometry, not
        // to the tube hamster drawn afterwards.
        poseStack.pushPose();
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(ry));         // rotate about block centre
        poseStack.translate(-0.5f, 0f, -0.5f);

        final int light = s.light;
        // the wheel runs for the first 170 ticks of every 260-tick cycle, then rests
        float phase = s.time % CYCLE;
        boolean moving = s.occupied && phase < RUNNING;
        // ran = the wheel's accumulated running time, so the angle never snaps back
        float ran = s.occupied ? (float) Math.floor(s.time / CYCLE) * RUNNING + Math.min(phase, RUNNING) : 0f;
        final float angle = ran * SPIN;
        final float sc = 0.04375f;

        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(HamsterDraw.WHITE), (pose, vc) -> {
            // --- running wheel ---
            double step = 2.0 * Math.PI / SLATS;
            for (int i = 0; i < SLATS; i++) {
                double a = angle + i * step;
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                // Half-width of a rung: 36% of the arc between slats, so adjacent rungs leave a
                // gap.
                float rungW = (float)(RADIUS * step * 0.36);
                float mx = CX + ca * RADIUS, my = CY + sa * RADIUS;
                // Alternating slat colours make the rotation visible.
                int col = (i % 2 == 0) ? 0xFFFFC83A : 0xFFFFDC70;
                both(pose, vc, light, col, ca, sa, 0f,
                        mx + sa * rungW, my - ca * rungW, Z0, mx - sa * rungW, my + ca * rungW, Z0,
                        mx - sa * rungW, my + ca * rungW, Z1, mx + sa * rungW, my - ca * rungW, Z1);
                double a2 = a + step; float ca2 = (float) Math.cos(a2), sa2 = (float) Math.sin(a2);
                // Rim ring segments run from just inside the slats to slightly past RADIUS, and
                // are drawn on both faces, Z0 and Z1.
                float rIn = RADIUS - 0.55f, rOut = 4.42f;
                for (float z : new float[]{Z0, Z1}) {
                    both(pose, vc, light, 0xFFFF7EB8, 0f, 0f, 1f,
                            CX + ca * rIn, CY + sa * rIn, z,  CX + ca * rOut, CY + sa * rOut, z,
                            CX + ca2 * rOut, CY + sa2 * rOut, z,  CX + ca2 * rIn, CY + sa2 * rIn, z);
                }
            }
            // three spokes on the front face so the turning is easy to see
            for (int k = 0; k < 3; k++) {
                // Spokes are 120° apart and turn by the same angle as the slats.
                double ka = angle + k * Math.PI * 2 / 3;
                float kca = (float) Math.cos(ka), ksa = (float) Math.sin(ka), kw = 0.22f;
                both(pose, vc, light, 0xFFE0408A, 0f, 0f, 1f,
                        CX + ksa * kw,       CY - kca * kw,       Z1,
                        CX + kca * RADIUS + ksa * kw, CY + ksa * RADIUS - kca * kw, Z1,
                        CX + kca * RADIUS - ksa * kw, CY + ksa * RADIUS + kca * kw, Z1,
                        CX - ksa * kw,       CY + kca * kw,       Z1);
            }
            // --- the hamster on its wheel ---
            if (s.occupied) {
                // The legs' stride uses the same accumulated running time, so the feet match the
                // wheel speed and freeze when the wheel rests.
                float stride = ran * 0.95f;
                // small bob while running
                float bob = moving ? (float) Math.sin(stride) * 0.12f : 0f;
                // Fixed spot on the wheel in block units, facing with sin -1. The bob is passed as
                // pitch, so it rocks the body back about the chest.
                HamsterDraw.Placement wat = new HamsterDraw.Placement(
                        0.6375f, 0.2f, 0.5375f, 0f, -1f, sc, bob);
                HamsterDraw.draw(pose, vc, light, wat, s.look, s.wins, stride, moving ? 1f : 0f, s.time);
            }
        });
        poseStack.popPose();

        // --- the hamster away from the cage, riding the tubes ---
        final HamsterDraw.Placement out = s.out;
        // The tube hamster uses world-space coordinates from CageTrips, so it is submitted outside
        // the cage's facing rotation.
        if (out != null) {
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(HamsterDraw.WHITE), (pose, vc) ->
                    HamsterDraw.draw(pose, vc, s.outLight, out, s.look, s.wins, s.outStride, s.outMoving ? 1f : 0f, s.time));
        }
    }

    /** Double-sided quad: drawn once per side, the back side with reversed winding and flipped normal. */
    private static void both(PoseStack.Pose pose, VertexConsumer vc, int light, int argb,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        int ovl = OverlayTexture.NO_OVERLAY;
        // Inputs are in 1/16 block units and are divided by 16 at emit time.
        float[][] pts = {{ax, ay, az}, {bx, by, bz}, {cx, cy, cz}, {dx, dy, dz}};
        for (int side = 0; side < 2; side++) {
            float s = (side == 0) ? 1f : -1f;
            for (int i = 0; i < 4; i++) {
                // The second pass walks the points backwards with a negated normal, so the quad is
                // visible from both sides without disabling culling.
                float[] p = pts[side == 0 ? i : 3 - i];
                // UVs are 0,0 / 0,1 / 1,1 / 1,0 by emit order, so the reversed side maps the
                // texture mirrored.
                float u = (i < 2) ? 0f : 1f, vv = (i == 1 || i == 2) ? 1f : 0f;
                vc.addVertex(pose, p[0] / 16f, p[1] / 16f, p[2] / 16f)
                        .setColor(argb).setUv(u, vv).setOverlay(ovl).setLight(light)
                        .setNormal(pose, nx * s, ny * s, nz * s);
            }
        }
    }
}
