/*
 * Draws a dance machine block entity in two steps. extractRenderState copies the entity's live run
 * fields, the press time of each panel and a beat pulse into a State each frame, and submit draws
 * from that State alone. Solid geometry (panels, beat rims, screen backing, life bar, garland)
 * goes into one custom geometry pass inside the block's facing rotation. The text then goes into a
 * nested pose moved onto the screen plane. An active run shows player, score, combo and the recent
 * judgement; an idle machine shows the title and the last player's grade and score.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dance Dash, drawn from its floor pad: the four arrow panels lighting up as they are stepped
 * ({@code panelMs}, written by {@link ClientDance}), the beat pulsing the pad frame, and the
 * cabinet screen ahead (live score, combo, life bar and the last judgement; the last result and
 * grade when idle).
 */
public class DanceMachineRenderer implements BlockEntityRenderer<DanceMachineBlockEntity, DanceMachineRenderer.State> {
    /** Lane order left, down, up, right: panel centres on the pad (x across, z forward) and colours. */
    private static final float[][] PANELS = {{0.3f, 0f}, {0f, -0.3f}, {0f, 0.3f}, {-0.3f, 0f}};
    /**
     * Indexed by lane in the pad loop and by judgement index for the screen label, so PERFECT
     * takes the left lane's colour and MISS the right lane's.
     */
    private static final int[] COLORS = {0xFFFF3EC8, 0xFF4AE0FF, 0xFF7CFF4C, 0xFFFFC21A};
    private static final String[] JUDGES = {"PERFECT", "GREAT", "GOOD", "MISS"};
    /**
     * PAD is the height the panels and rims rest on. SCREEN_Z places the screen quad; the life bar
     * sits 0.003 and the text 0.005 nearer the pad so neither is buried in the quad.
     */
    private static final float PAD = 0.1875f, SCREEN_Z = 0.52f;

    private final Font font;

    public DanceMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean active;
        /**
         * A per-state array filled by arraycopy, so submit reads its own copy and not the entity's
         * array.
         */
        final long[] panelMs = new long[4];
        /**
         * judge stays -1 when there is no judgement; the screen only draws values inside JUDGES.
         */
        int score, combo, life, judge = -1, lastScore, lastGrade;
        long judgeMs, now;
        float beat;
        String player = "", lastPlayer = "";
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(DanceMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        s.active = be.active();
        System.arraycopy(be.panelMs, 0, s.panelMs, 0, 4);
        s.score = be.liveScore;
        s.combo = be.liveCombo;
        s.life = be.liveLife;
        s.judge = be.liveJudge;
        s.judgeMs = be.liveJudgeMs;
        s.player = be.player();
        s.lastPlayer = be.lastPlayer();
        s.lastScore = be.lastScore();
        s.lastGrade = be.lastGrade();
        s.now = ArcadeFrame.now();
        // Ticks since the beat's zero tick, with partialTick added so the pulse moves smoothly
        // between ticks; 0 when the entity has no level.
        double ticks = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick - be.beatZeroTick();
        // Ticks to beats: at 120 BPM, 30 ticks is 1.5 s, or 3 beats. An idle machine or a bpm of 0
        // gives no beats.
        double beats = s.active && be.bpm() > 0 ? ticks / 20.0 * be.bpm() / 60.0 : 0;
        // The pulse falls from 1 at each beat start: a quarter beat in gives exp(-1) ≈ 0.37 and
        // half a beat gives exp(-2) ≈ 0.14. Zero beats give 0, not a flash.
        s.beat = beats > 0 ? (float) Math.exp(-4.0 * (beats % 1.0)) : 0f;
    }

    @Override public boolean shouldRenderOffScreen() { return true; }   // the cabinet stands a block ahead

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // From here on, coordinates are in the cabinet's own frame: x across the pad, z forward.
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            for (int i = 0; i < 4; i++) {
                float age = s.now - s.panelMs[i];
                // A pressed panel fades linearly over 250 ms, so 100 ms after the press it is at
                // 0.6. A negative age (press time ahead of now) leaves it dark.
                float lit = age >= 0 && age < 250 ? 1f - age / 250f : 0f;
                int c = ArcadeFrame.lerpColor(BoxDraw.shade(COLORS[i], 0.35f), COLORS[i], lit);
                float x = PANELS[i][0], z = PANELS[i][1];
                // While lit, the panel uses full-bright light so it glows whatever the world light
                // is; otherwise it takes the block's light.
                BoxDraw.box(p, vc, x - 0.12f, PAD, z - 0.12f, x + 0.12f, PAD + 0.01f, z + 0.12f, c, lit > 0 ? 15728880 : light);
            }
            int rim = ArcadeFrame.lerpColor(0xFF302848, 0xFFFF3EC8, s.beat);
            // Two thin strips along the back and front edges of the pad, blending from dark to
            // pink with the beat pulse.
            BoxDraw.box(p, vc, -0.48f, PAD, -0.48f, 0.48f, PAD + 0.006f, -0.45f, rim, 15728880);
            BoxDraw.box(p, vc, -0.48f, PAD, 0.45f, 0.48f, PAD + 0.006f, 0.48f, rim, 15728880);
            // screen on the cabinet, facing back toward the pad, with the life bar under it
            BoxDraw.quad(p, vc, 0xFF0A0818, 15728880, 0, 0, -1, -0.4f, 1.3f, SCREEN_Z, 0.4f, 1.3f, SCREEN_Z,
                    0.4f, 2.2f, SCREEN_Z, -0.4f, 2.2f, SCREEN_Z);
            if (s.active) {
                // Life as a fraction of DDR_LIFE_MAX, clamped to [0, 1].
                float f = Math.max(0f, Math.min(1f, s.life / (float) ArcadeEconomy.DDR_LIFE_MAX));
                int bar = f < 0.25f ? 0xFFFF4040 : 0xFF7CFF4C;
                // The bar keeps its right end at x = 0.36 and grows left: f = 1 spans 0.72 across,
                // f = 0.5 runs from 0.0 to 0.36.
                BoxDraw.quad(p, vc, bar, 15728880, 0, 0, -1, 0.36f - 0.72f * f, 1.34f, SCREEN_Z - 0.003f, 0.36f, 1.34f,
                        SCREEN_Z - 0.003f, 0.36f, 1.38f, SCREEN_Z - 0.003f, 0.36f - 0.72f * f, 1.38f, SCREEN_Z - 0.003f);
            }
            HolidayDecor.garland(p, vc, 0.5f, 3.0f, 0.5f, 1.5f, light, s.now);
        });
        pose.pushPose();
        // Moves onto the screen's face and turns half round so the labels read from the pad side.
        pose.translate(0, 0, SCREEN_Z - 0.005f);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        if (s.active) {
            CabinetScreenRenderer.label(font, pose, collector, s.player, 0, 2.1f, 0, 0.007f, 0.76f, 0xFF9AA0B8);
            CabinetScreenRenderer.label(font, pose, collector, String.valueOf(s.score), 0, 1.95f, 0, 0.012f, 0.76f, 0xFFFFD54F);
            // A combo is shown only once it reaches 2.
            if (s.combo > 1) {
                CabinetScreenRenderer.label(font, pose, collector, s.combo + " COMBO", 0, 1.8f, 0, 0.009f, 0.76f,
                        ArcadeFrame.rainbow(s.now, 0f));
            }
            // The judgement stays up for 600 ms after it was made.
            if (s.judge >= 0 && s.judge < JUDGES.length && s.now - s.judgeMs < 600) {
                CabinetScreenRenderer.label(font, pose, collector, JUDGES[s.judge], 0, 1.58f, 0, 0.012f, 0.76f,
                        COLORS[s.judge]);
            }
        } else {
            CabinetScreenRenderer.label(font, pose, collector, "DANCE DASH", 0, 2.0f, 0, 0.012f, 0.76f,
                    ArcadeFrame.rainbow(s.now, 0f));
            // The last result is shown only when lastGrade indexes DDR_GRADES; any other value
            // leaves just the title.
            if (s.lastGrade >= 0 && s.lastGrade < ArcadeEconomy.DDR_GRADES.length) {
                CabinetScreenRenderer.label(font, pose, collector, s.lastPlayer + "  " + ArcadeEconomy.DDR_GRADES[s.lastGrade],
                        0, 1.75f, 0, 0.009f, 0.76f, 0xFFFFD54F);
                CabinetScreenRenderer.label(font, pose, collector, String.valueOf(s.lastScore), 0, 1.6f, 0, 0.008f, 0.76f,
                        0xFF9AA0B8);
            }
        }
        // Pops the screen pose, then the facing pose, matching the two pushes.
        pose.popPose();
        pose.popPose();
    }
}
