package com.example.client.disco;

import com.example.ModBlockEntities;
import com.example.ModBlocks;
import com.example.block.decor.DiscoBallBlock;
import com.example.block.entity.DiscoBallBlockEntity;
import com.example.client.ArcadeClientConfig;
import com.example.client.ArcadeFrame;
import com.example.client.ArcadeSoundSettings;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;
import com.example.client.platform.BlockEntityRendererRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The disco ball's client show, while the ball is LIT and {@link ArcadeClientConfig#discoQuality}
 * is not off: a shimmer bed (one {@link DiscoShimmer} per ball, fed every tick so it holds, fading
 * out once the ball goes dark) and light beams sweeping round from the ball
 * ({@link ArcadeClientConfig#discoBeams}; 6 beams on low, 12 on high).
 */
public final class DiscoClient {
    private DiscoClient() {
    }

    /** The shimmer's volume; the sound engine scales it by the arcade music volume (it is Tagged). */
    private static final float SHIMMER_GAIN = 0.5f;

    public static void register() {
        DiscoBallBlockEntity.clientTicker = DiscoClient::tick;
        BlockEntityRendererRegistry.register(ModBlockEntities.DISCO_BALL, context -> new BeamRenderer());
    }

    private static boolean lit(DiscoBallBlockEntity be) {
        var state = be.getBlockState();
        return state.hasProperty(DiscoBallBlock.LIT) && state.getValue(DiscoBallBlock.LIT);
    }

    /** Client tick of one ball: keeps its shimmer fed while lit; an unfed shimmer fades by itself. */
    private static void tick(Level level, DiscoBallBlockEntity be) {
        // Nothing is fed while the ball is unlit or the quality is off, so an existing shimmer
        // fades out by itself.
        if (!lit(be) || ArcadeClientConfig.discoQuality <= 0) return;
        // All or nothing: SHIMMER_GAIN whenever the music volume at the ball is above zero,
        // otherwise 0.
        float gain = ArcadeSoundSettings.volume(ArcadeSoundSettings.KIND_MUSIC, be.getBlockPos()) > 0f ? SHIMMER_GAIN : 0f;
        // A stopped or dying shimmer is never reused; a fresh one takes its place.
        DiscoShimmer shimmer = be.clientFx instanceof DiscoShimmer s && !s.isStopped() && !s.dying ? s : null;
        if (shimmer == null) {
            // No new shimmer is started while the music is muted; a live one is still fed, with a
            // target of 0, so it quiets down.
            if (gain <= 0f) return;
            shimmer = new DiscoShimmer(ModBlocks.DISCO_SHIMMER, be.getBlockPos(), level);
            be.clientFx = shimmer;
            Minecraft.getInstance().getSoundManager().play(shimmer);
        }
        // Resetting fed each lit tick is the feeding that keeps the shimmer holding; the pitch
        // drifts between 0.76 and 0.88 over about 251 ticks.
        shimmer.fed = 0;
        shimmer.target = gain;
        // The pitch drifts slowly around 0.82.
        shimmer.pitchTarget = 0.82f + 0.06f * (float) Math.sin(level.getGameTime() / 40.0);
    }

    /** Draws the beams of a lit ball. */
    static final class BeamRenderer implements BlockEntityRenderer<DiscoBallBlockEntity, BeamRenderer.State> {
        static class State extends BlockEntityRenderState {
            boolean on;
            int beams;
            float time;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(DiscoBallBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                       @Nullable ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
            BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumblingOverlay);
            // Beams need a lit ball, beams enabled and a quality above 0.
            state.on = lit(be) && ArcadeClientConfig.discoBeams && ArcadeClientConfig.discoQuality > 0;
            // Any quality below 2, low included, gives 6 beams.
            state.beams = ArcadeClientConfig.discoQuality >= 2 ? 12 : 6;
            // With no level the time stays 0, so the beams stand still.
            state.time = be.getLevel() == null ? 0f : be.getLevel().getGameTime() + partialTick;
        }

        @Override
        public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
            if (!s.on) return;
            poseStack.pushPose();
            // The ball's centre.
            poseStack.translate(0.5f, 0.45f, 0.5f);
            collector.submitCustomGeometry(poseStack, DiscoRenderTypes.glow(), (pose, vc) -> {
                // Yaw turns 2 degrees a tick, plus a fixed fan offset: with 12 beams at tick 45,
                // beam 0 points at 90 degrees and beam 1 at 120.
                for (int i = 0; i < s.beams; i++) {
                    // Beams sweep round at 2 degrees a tick, fanned evenly, tilted 35-65 degrees down.
                    double yaw = Math.toRadians(s.time * 2f) + i * Math.PI * 2 / s.beams;
                    // (i * 7) % 5 runs 0, 2, 4, 1, 3, so consecutive beams tilt 35, 50, 65, 42.5
                    // and 57.5 degrees down rather than in a ramp.
                    double down = Math.toRadians(35 + 30 * ((i * 7) % 5) / 4.0);
                    float dx = (float) (Math.cos(yaw) * Math.cos(down));
                    float dy = (float) -Math.sin(down);
                    float dz = (float) (Math.sin(yaw) * Math.cos(down));
                    int color = ArcadeFrame.rainbow((long) (s.time * 50), i / (float) s.beams);
                    // Each beam is 6 blocks long and 0.08 wide.
                    beam(pose, vc, dx, dy, dz, 6f, 0.04f, color);
                }
            });
            poseStack.popPose();
        }

        /** Two crossed thin quads from the centre along the direction, fading toward the tip. */
        private static void beam(PoseStack.Pose pose, VertexConsumer vc, float dx, float dy, float dz, float len,
                                 float half, int color) {
            int root = ArcadeFrame.withAlpha(color, 110);
            int tip = ArcadeFrame.withAlpha(color, 0);
            float ex = dx * len, ey = dy * len, ez = dz * len;
            // A horizontal side vector across the beam, then one across both.
            float hx = -dz, hz = dx;
            // The side vector (-dz, dx) is horizontal and at right angles to the beam; its length
            // equals the cosine of the tilt.
            float hl = (float) Math.sqrt(hx * hx + hz * hz);
            // A near-vertical direction has no horizontal side, so the X axis stands in for it
            // rather than dividing by almost zero.
            if (hl < 1e-4f) { hx = 1; hz = 0; hl = 1; }
            hx = hx / hl * half;
            hz = hz / hl * half;
            // The cross product of the unit direction and the side vector, so this second quad is
            // at right angles to both and also has the half width.
            float vx = dy * hz, vy = dz * hx - dx * hz, vz = -dy * hx;
            quad(pose, vc, hx, 0, hz, ex, ey, ez, root, tip);
            quad(pose, vc, vx, vy, vz, ex, ey, ez, root, tip);
        }

        private static void quad(PoseStack.Pose pose, VertexConsumer vc, float sx, float sy, float sz,
                                 float ex, float ey, float ez, int root, int tip) {
            // Two root corners on either side of the centre, then the two tip corners in reverse
            // order, so the four vertices go round the quad.
            vc.addVertex(pose, -sx, -sy, -sz).setColor(root);
            vc.addVertex(pose, sx, sy, sz).setColor(root);
            vc.addVertex(pose, ex + sx, ey + sy, ez + sz).setColor(tip);
            vc.addVertex(pose, ex - sx, ey - sy, ez - sz).setColor(tip);
        }

        @Override
        public boolean shouldRenderOffScreen() {
            // The beams reach 6 blocks out, so they are still drawn when the ball's own block is
            // off screen.
            return true;
        }
    }
}
