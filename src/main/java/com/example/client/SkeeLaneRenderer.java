/*
 * Draws the skee lane's ramp lights along both sides, a three-line marquee board and rising score
 * popups. extractRenderState copies the block entity's game fields and one wall-clock reading into
 * a reused State, and prunes expired popups from the block entity's own list. submit then moves to
 * the block centre, rotates into the block's facing and calls lights, marquee and popups in turn.
 * Every animation in those helpers is derived from State.timeMs alone, so all of them share the
 * same clock within a frame.
 */
package com.example.client;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Renders the skee-ball ramp lights, the marquee score board and the score popups. */
public class SkeeLaneRenderer implements BlockEntityRenderer<SkeeLaneBlockEntity, SkeeLaneRenderer.State> {
    /**
     * Per-frame snapshot written only by extractRenderState and read by the submit helpers; the
     * popups list is kept and refilled rather than replaced.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score, balls, lastScore;
        long timeMs;
        /**
         * flashUntil and endUntil are wall-clock millisecond deadlines, and each effect runs while
         * timeMs is below its deadline.
         */
        long flashUntil;
        int flashColor;
        long endUntil;
        int endTickets;
        final List<SkeeLaneBlockEntity.Popup> popups = new ArrayList<>();
    }

    /**
     * Both light quads sample only the u range 0.5 to 1 of this texture.
     */
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "textures/misc/skee_glow.png");
    /**
     * Count per side, so each frame draws 24 lights with two quads each.
     */
    private static final int LIGHTS = 12;
    /**
     * Popup lifetime, used both to prune popups in extractRenderState and to turn age into a 0..1
     * fraction in popups.
     */
    private static final long POPUP_MS = 1600L;

    private final Font font;

    public SkeeLaneRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SkeeLaneBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Falls back to NORTH when the block state has no FACING property.
        Direction f = be.getBlockState().hasProperty(SkeeBallBlock.FACING)
                ? be.getBlockState().getValue(SkeeBallBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(f);
        state.active = be.active();
        state.player = be.player();
        state.score = be.score();
        state.balls = be.ballsLeft();
        state.lastScore = be.lastScore();
        state.timeMs = System.currentTimeMillis();
        state.flashUntil = be.flashUntilMs;
        state.flashColor = be.flashColor;
        state.endUntil = be.endUntilMs;
        state.endTickets = be.endTickets;
        // Cleared first so popups from earlier frames do not pile up in the reused list.
        state.popups.clear();
        // Mutates the block entity's list: a popup started at 1000 is kept at timeMs 2600 (age
        // 1600) and removed at 2601.
        be.popups.removeIf(p -> state.timeMs - p.startMs() > POPUP_MS);
        state.popups.addAll(be.popups);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The marquee sits about 2.4 blocks back from the block and the lights run more than 2
        // blocks along the lane, well outside the block's own cell.
        return true;
    }

    public int getViewDistance() {
        return 48;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Centring on x and z makes the rotation pivot on the block centre, so the lane runs along
        // local -z for every facing.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        lights(state, poseStack, collector);
        marquee(state, poseStack, collector);
        popups(state, poseStack, collector);
        poseStack.popPose();
    }

    // ---- Ramp lights along both sides of the lane ----

    /** Color of one ramp light for the current state: end rainbow, score flash,
     *  running chase while active, or a slow idle twinkle. */
    private int lightColor(State s, int i, int side) {
        long t = s.timeMs;
        // Priority order: end rainbow, then score flash, then the active chase, then the idle
        // twinkle.
        if (t < s.endUntil) {
            // Hue moves one degree every 15 ms with a 30-degree offset per light; at t=3000 and
            // i=2 this gives (200+60)%360, or hue 260/360.
            return ArcadeFrame.hsv(((t / 15L + i * 30L) % 360L) / 360.0F, 0.75F, 1.0F);
        }
        if (t < s.flashUntil) {
            // Blinks between the flash colour and a dark colour every 90 ms.
            boolean on = (t / 90L) % 2L == 0L;
            return on ? s.flashColor : 0xFF201828;
        }
        if (s.active) {
            // The head cycles 0..15 over only 12 lights, so for heads 12..15 the lit pair is
            // partly or fully off the ramp; at head 12 only light 11 shows the trailing colour.
            int head = (int) ((t / 70L) % 16L);
            if (i == head || i == head - 1) {
                return i == head ? 0xFFFFFFFF : 0xFFFF3EC8;
            }
            return 0xFF1C8FA0;
        }
        // Each light is on for one 260 ms step in three, and adding i and side shifts neighbours
        // and opposite sides out of step.
        boolean on = (t / 260L + i + side) % 3L == 0L;
        if (!on) {
            return 0xFF2A2030;
        }
        // Blends across groups of four, with i%4 giving weights 0, 1/3, 2/3 and 1.
        return ArcadeFrame.lerpColor(0xFFFF3EC8, 0xFFFFD54F, (i % 4) / 3.0F);
    }

    private void lights(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        int light = 15728880; // full brightness
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            for (int side = 0; side < 2; side++) {
                // The two rows sit at ±7.5/16 from the lane centre line.
                float x = side == 0 ? -0.46875F : 0.46875F;
                for (int i = 0; i < LIGHTS; i++) {
                    // Light 0 is at z -0.60 and light 11 at about -2.30.
                    float z = -0.60F - i * 0.15454546F;
                    // Lights 0..5 (z down to about -1.37) sit at 7/16 height and lights 6..11
                    // (from about -1.53) at 12/16, each lifted 0.004 off the surface.
                    float y = (z > -1.5F ? 7.0F : 12.0F) / 16.0F + 0.004F;
                    int c = lightColor(s, i, side);
                    float r = 0.030F;
                    // The core is 0.06 wide; the halo below spans 2.2 times that and sits 0.001
                    // higher.
                    topQuad(pose, vc, x - r, z - r, x + r, z + r, y, c, light, 0.5F, 1.0F);
                    // Larger translucent halo (alpha 96) around each light.
                    topQuad(pose, vc, x - r * 2.2F, z - r * 2.2F, x + r * 2.2F, z + r * 2.2F, y + 0.001F,
                            ArcadeFrame.withAlpha(c & 0xFFFFFF, 96), light, 0.5F, 1.0F);
                }
            }
        });
    }

    private static void topQuad(PoseStack.Pose pose, VertexConsumer vc, float x0, float z0, float x1, float z1,
                                float y, int color, int light, float u0, float u1) {
        // The four corners go around the rectangle in a fixed loop, with u following x and v
        // following z (v=1 at z1).
        vc.addVertex(pose, x0, y, z1).setColor(color).setUv(u0, 1.0F).setLight(light);
        vc.addVertex(pose, x1, y, z1).setColor(color).setUv(u1, 1.0F).setLight(light);
        vc.addVertex(pose, x1, y, z0).setColor(color).setUv(u1, 0.0F).setLight(light);
        vc.addVertex(pose, x0, y, z0).setColor(color).setUv(u0, 0.0F).setLight(light);
    }

    // ---- Marquee: idle attract / player / final ticket summary ----

    private void marquee(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        poseStack.pushPose();
        // Puts the board 21/16 up and 2.365 back along the lane.
        poseStack.translate(0.0F, 1.3125F, -2.365F);
        String l1, l2, l3;
        int c1 = 0xFFFF3EC8, c2 = 0xFFFFD54F;
        // Three modes: the end summary while endUntil runs, the live game while active, and
        // otherwise the idle attract screen.
        if (t < s.endUntil) {
            l1 = Component.translatable("minigamesarcade.skee.board_final").getString();
            l2 = String.valueOf(s.lastScore);
            l3 = Component.translatable("minigamesarcade.skee.board_tickets", s.endTickets).getString();
            c1 = ArcadeFrame.rainbow(t, 0.0F);
            c2 = ArcadeFrame.rainbow(t, 0.40F);
        } else if (s.active) {
            // An empty player name falls back to the game title.
            l1 = s.player.isEmpty() ? "SKEE-BALL" : s.player;
            // Zero-padded to three digits, so 7 becomes "007"; scores above 999 print in full.
            l2 = String.format("%03d", s.score);
            l3 = Component.translatable("minigamesarcade.skee.board_balls", s.balls).getString();
            c1 = 0xFF3EF0FF;
            // While the flash runs, the score line switches to the flash colour every other 120
            // ms.
            if (t < s.flashUntil && t / 120L % 2L == 0L) {
                c2 = s.flashColor;
            }
        } else {
            l1 = "SKEE-BALL";
            // Alternates every 2500 ms between the insert/cost lines and the last score; with no
            // positive last score, the insert/cost lines stay up.
            boolean alt = t / 2500L % 2L == 0L;
            l2 = alt || s.lastScore <= 0 ? Component.translatable("minigamesarcade.skee.board_insert").getString()
                    : String.valueOf(s.lastScore);
            l3 = alt || s.lastScore <= 0
                    ? Component.translatable("minigamesarcade.skee.board_cost", 9, 1).getString()
                    : Component.translatable("minigamesarcade.skee.board_last").getString();
            c1 = ArcadeFrame.rainbow(t, 0.0F);
            // Second line blinks between two colours every 500 ms.
            c2 = t / 500L % 2L == 0L ? 0xFFFFD54F : 0xFFFFF3C0;
        }
        // The three lines sit at heights 0.19, 0 and -0.20, and the score line gets the largest
        // base scale.
        text(poseStack, collector, l1, 0.19F, 0.0085F, 0.9F, c1);
        text(poseStack, collector, l2, 0.0F, 0.022F, 0.9F, c2);
        text(poseStack, collector, l3, -0.20F, 0.0075F, 0.9F, 0xFFE0E0F0);
        poseStack.popPose();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float y,
                      float base, float maxPixels, int color) {
        if (s.isEmpty()) {
            return;
        }
        // A width of at least 1 keeps the division below from being by zero.
        int width = Math.max(1, font.width(s));
        // Shrinks only long text: with maxPixels 0.9, a 100 px line gives 0.009, so base 0.0085 is
        // kept, while a 200 px line drops to 0.0045.
        float sc = Math.min(base, maxPixels / width);
        poseStack.pushPose();
        poseStack.translate(0.0F, y, 0.0F);
        // The negative y scale flips text right side up, because font y grows downward.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        collector.submitText(poseStack, -width / 2.0F, -4.0F, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.30F));
        poseStack.popPose();
    }

    // ---- Floating point popups rising above the lane ----

    private void popups(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        for (SkeeLaneBlockEntity.Popup p : s.popups) {
            // Age as a fraction of POPUP_MS; values outside 0..1 are skipped just below.
            float age = (s.timeMs - p.startMs()) / (float) POPUP_MS;
            if (age < 0.0F || age > 1.0F) {
                continue;
            }
            // Popup x and z are in sixteenths, measured from a corner half a block to the side and
            // 2.5 blocks back.
            float x = -0.5F + p.x() / 16.0F;
            float z = -2.5F + p.z() / 16.0F;
            float y = 0.5875F + age * 0.75F;
            // Grows from 0.6 to 1.2 over the first 12% of life, then shrinks by up to 0.2 and
            // holds at 1.0 from age 0.32; for example, age 0.06 gives 0.9.
            float pop = age < 0.12F ? 0.6F + age / 0.12F * 0.6F : 1.2F - Math.min(0.2F, age - 0.12F);
            // Fades over the last 30%: age 0.85 gives alpha 127.
            int alpha = age > 0.7F ? (int) (255.0F * (1.0F - (age - 0.7F) / 0.3F)) : 255;
            // Alpha is floored at 8 and joined to the popup's RGB.
            int color = (Math.max(8, alpha) << 24) | (p.color() & 0xFFFFFF);
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            text(poseStack, collector, p.text(), 0.0F, 0.020F * pop, 1.2F, color);
            poseStack.popPose();
        }
    }
}
