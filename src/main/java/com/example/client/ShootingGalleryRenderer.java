package com.example.client;

import com.example.arcade.GalleryRules;
import com.example.arcade.ScoreEntry;
import com.example.block.ShootingGalleryBlock;
import com.example.block.entity.ShootingGalleryBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.LightCoordsUtil;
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
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the shooting gallery: three rails with blinking bead lights, the moving targets that
 * flip down when hit, the score popups rising from each hit, and the board above the gallery.
 * Everything is recomputed each frame from the synced block-entity fields via {@code GalleryRules}.
 */
public class ShootingGalleryRenderer implements BlockEntityRenderer<ShootingGalleryBlockEntity, ShootingGalleryRenderer.State> {
    /** Rail z; targets ride this plane. */
    private static final float RAIL_Z = -2.10F;
    /** Board card z. */
    private static final float BOARD_Z = -2.24F;
    /** Board card bottom and top y. */
    private static final float BOARD_Y0 = 1.79F;
    private static final float BOARD_Y1 = 1.98F;

    /** Ticks a hit target takes to flip down. */
    private static final int FLIP_TICKS = 8;

    private final Font font;

    public ShootingGalleryRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /** Per-frame extract — fields copied once, reused across the state's life. */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        /** Game time plus partial tick. */
        double now;
        long startTick;
        long endTick;
        int score;
        int shots;
        /** Snapshot of the plan; empty when idle. */
        List<GalleryRules.Target> plan = List.of();
        /** Hit tick per target, negative if not hit. */
        int[] hitAt = new int[0];
        int lastScore;
        int lastTickets;
        /** Ticks since the last game ended. */
        double sinceFinish;
        /** Wall-clock ms — board legend paging + rainbow sweep + urgency pulse. */
        long timeMs;
        final List<ScoreEntry> top = new ArrayList<>();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ShootingGalleryBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        Direction facing = be.getBlockState().hasProperty(ShootingGalleryBlock.FACING)
            ? be.getBlockState().getValue(ShootingGalleryBlock.FACING) : Direction.NORTH;
        // The extra 180° turns the model so the rails and board face out of the block's front.
        s.yRot = NeonSignRenderer.yRot(facing) + 180.0F;
        s.now = be.getLevel() == null ? 0.0D : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.startTick = be.startTick();
        s.endTick = be.endTick();
        s.score = be.score();
        s.shots = be.shots();
        // The plan is only snapshotted while a game runs. The hitAt array below is sized from the
        // plan, so both are empty when idle.
        s.plan = be.active() ? be.plan() : List.of();
        int n = s.plan.size();
        s.hitAt = new int[n];
        for (int i = 0; i < n; i++) {
            s.hitAt[i] = be.hitAt(i);
        }
        s.lastScore = be.lastScore();
        s.lastTickets = be.lastTickets();
        // This value is negative when the finish tick is ahead of now. The just-ended checks
        // require a value of at least 0.
        s.sinceFinish = s.now - be.finishTick();
        s.timeMs = System.currentTimeMillis();
        // The list is reused across frames, so it is cleared before refilling to keep old entries
        // from piling up.
        s.top.clear();
        s.top.addAll(be.top());
    }


    @Override
    public boolean shouldRenderOffScreen() {
        // This is true because the board and rails reach past the block's own bounds, about 2.2
        // blocks back and 2 blocks up.
        return true;
    }

    public int getViewDistance() {
        return 48;
    }

    @Override
    public AABB getRenderBoundingBox(ShootingGalleryBlockEntity be) {
        // Culling uses the block entity's wider box, which has to contain the rails and board
        // drawn here.
        return be.renderBox();
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));

        // Light is floored at block light 10 so the gallery stays readable in dark rooms. Brighter
        // ambient light is kept.
        int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(10, 0));

        // Rails, targets and the board frame in one solid pass.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(BoxDraw.WHITE), (pose, vc) -> {
            rails(pose, vc, s, light);
            if (s.active) {
                targets(pose, vc, s, light);
            }
            boardFrame(pose, vc, s);
        });

        if (s.active) {
            popups(poseStack, collector, s);
        }
        boardText(poseStack, collector, s);

        poseStack.popPose();
    }

    private static float clamp01(double v) {
        return (float) Math.max(0.0D, Math.min(1.0D, v));
    }

    /** Three metal rails, each with a row of blinking bead lights. */
    private void rails(PoseStack.Pose pose, VertexConsumer vc, State s, int light) {
        int metal = 0xFF4A4E5A;
        for (int row = 0; row < 3; row++) {
            float y = (float) GalleryRules.ROW_Y[row] - 0.20F;
            BoxDraw.box(pose, vc, -1.5F, y - 0.03F, RAIL_Z - 0.04F, 1.5F, y, RAIL_Z + 0.04F, metal, light);
            // 12 beads per rail: fast chase every 120 ms while a game runs, slow 500 ms blink when idle.
            for (int k = 0; k < 12; k++) {
                float x = -1.5F + 0.125F + k * 0.25F;
                // While a game runs, every third bead is lit, offset by bead and row, so the
                // lights chase along and the rows stagger. When idle, alternate beads swap every
                // 500 ms.
                boolean on = s.active ? ((s.timeMs / 120) + k + row) % 3 == 0 : ((s.timeMs / 500) + k) % 2 == 0;
                int col = on ? (row == 0 ? 0xFFFF4A4A : row == 1 ? 0xFFFFE04A : 0xFF4AE0FF) : 0xFF3A3A44;
                // on-beads lit full-bright like lit segments.
                BoxDraw.box(pose, vc, x - 0.02F, y - 0.06F, RAIL_Z + 0.04F, x + 0.02F, y - 0.03F, RAIL_Z + 0.06F, col, on ? 15728880 : light);
            }
        }
    }

    /** Moving targets — bullseye, gold bullseye, creeper or duck — flipping down when hit. */
    private void targets(PoseStack.Pose pose, VertexConsumer vc, State s, int light) {
        double t = s.now - s.startTick;
        // This loop relies on hitAt being the same length as plan, which extractRenderState
        // guarantees.
        for (int i = 0; i < s.plan.size(); i++) {
            GalleryRules.Target tg = s.plan.get(i);
            int hit = s.hitAt[i];
            // A hit target is frozen at the position it had on its hit tick, while unhit targets
            // keep following the plan at the current time.
            double at = hit >= 0 ? hit : t;
            double across = GalleryRules.across(tg, at);
            // A NaN position means the target is outside its run. The small margin past 0..3 lets
            // a target finish sliding through the end fade.
            if (Double.isNaN(across) || across < -0.05D || across > 3.05D) {
                continue; // not yet entered / already crossed
            }
            float flip = 0.0F;
            if (hit >= 0) { // hit targets flip down, then vanish
                // The target flips over FLIP_TICKS and then stays folded until 12 ticks have
                // passed, after which it is no longer drawn.
                double since = t - hit;
                if (since > 12.0D) {
                    continue;
                }
                flip = clamp01(since / FLIP_TICKS);
            }
            float x = (float) across - 1.5F;
            float y = (float) GalleryRules.ROW_Y[tg.row()];
            // Targets shrink horizontally as they slide in or out at the rail ends.
            float edge = (float) Math.min(1.0D, Math.min(across, 3.0D - across) / 0.15D);
            if (edge <= 0.0F) {
                continue;
            }
            // A fresh stack is seeded from the shared pose so this target's translate, flip and
            // scale never leak into the next target or the board.
            PoseStack ps = new PoseStack();
            ps.last().pose().set(pose.pose());
            ps.last().normal().set(pose.normal());
            ps.translate(x, y - 0.2F, RAIL_Z);
            if (flip > 0.0F) {
                ps.mulPose(Axis.XP.rotationDegrees(-85.0F * flip));
            }
            // The scale is applied after the flip, so the squash works on the target's own x axis
            // and keeps the hinge at the stem base.
            ps.scale(edge, 1.0F, 1.0F);
            PoseStack.Pose p = ps.last();
            BoxDraw.box(p, vc, -0.012F, 0.0F, -0.012F, 0.012F, 0.12F, 0.012F, 0xFF6A5030, light); // prop stem
            float dir = tg.leftToRight() ? 1.0F : -1.0F; // which way the duck faces
            switch (tg.kind()) {
                case 1 -> bullseye(p, vc, 0.2F, 0.13F, 0xFFE8283A, 0xFFF4F4F4, light);
                case 2 -> { // gold bullseye, full-bright with a periodic white glint
                    // The gold target shows white for one 80 ms slot out of every five, which is
                    // 80 ms every 400 ms.
                    boolean glint = s.timeMs / 80 % 5 == 0;
                    bullseye(p, vc, 0.2F, 0.11F, glint ? 0xFFFFFFFF : 0xFFFFC21A, 0xFFFFF27A, 15728880);
                }
                case 3 -> creeper(p, vc, 0.2F, light);
                default -> duck(p, vc, 0.2F, dir, light);
            }
        }
    }

    /** Outer rim plate with alternating rings on the front. */
    private static void bullseye(PoseStack.Pose p, VertexConsumer vc, float cy, float r,
                                 int rimCol, int ringCol, int light) {
        BoxDraw.box(p, vc, -r, cy - r, -0.015F, r, cy + r, 0.015F, rimCol, light);
        float z = 0.0155F;
        BoxDraw.front(p, vc, -r * 0.72F, cy - r * 0.72F, r * 0.72F, cy + r * 0.72F, z, ringCol, light);
        BoxDraw.front(p, vc, -r * 0.46F, cy - r * 0.46F, r * 0.46F, cy + r * 0.46F, z + 0.001F, rimCol, light);
        BoxDraw.front(p, vc, -r * 0.20F, cy - r * 0.20F, r * 0.20F, cy + r * 0.20F, z + 0.002F, ringCol, light);
    }

    /** Duck: body, tail, head, beak, eye and wing, facing along {@code dir}. */
    private static void duck(PoseStack.Pose p, VertexConsumer vc, float cy, float dir, int light) {
        int body = 0xFFFFD83A;
        BoxDraw.box(p, vc, -0.13F, cy - 0.08F, -0.03F, 0.11F, cy + 0.05F, 0.03F, body, light);
        // tail, at the rear
        float tx0 = -0.16F * dir, tx1 = -0.11F * dir;
        // The min and max calls keep the box corners ordered when dir is -1 mirrors the x values.
        BoxDraw.box(p, vc, Math.min(tx0, tx1), cy, -0.02F, Math.max(tx0, tx1), cy + 0.06F, 0.02F, body, light);
        // head
        float hx = 0.07F * dir;
        BoxDraw.box(p, vc, Math.min(hx - 0.055F, hx + 0.055F), cy + 0.05F, -0.03F,
            Math.max(hx - 0.055F, hx + 0.055F), cy + 0.15F, 0.03F, body, light);
        // beak
        float bx0 = hx + 0.055F * dir, bx1 = hx + 0.11F * dir;
        BoxDraw.box(p, vc, Math.min(bx0, bx1), cy + 0.08F, -0.015F,
            Math.max(bx0, bx1), cy + 0.11F, 0.015F, 0xFFFF8A1A, light);
        // eye
        float ec = hx + 0.02F * dir;
        BoxDraw.front(p, vc, ec - 0.012F, cy + 0.10F, ec + 0.012F, cy + 0.125F, 0.031F, 0xFF101010, light);
        // wing
        BoxDraw.front(p, vc, -0.06F, cy - 0.04F, 0.05F, cy + 0.02F, 0.031F, 0xFFE8B820, light);
    }

    /** Creeper face: green plate with black eyes, nose and mouth. */
    private static void creeper(PoseStack.Pose p, VertexConsumer vc, float cy, int light) {
        float r = 0.12F;
        BoxDraw.box(p, vc, -r, cy - r, -0.03F, r, cy + r, 0.03F, 0xFF4CB53A, light);
        float z = 0.031F;
        int black = 0xFF101410;
        float u = r / 4.0F;
        BoxDraw.front(p, vc, -3 * u, cy + u, -u, cy + 3 * u, z, black, light);          // left eye
        BoxDraw.front(p, vc, u, cy + u, 3 * u, cy + 3 * u, z, black, light);            // right eye
        BoxDraw.front(p, vc, -u, cy - u, u, cy + u, z, black, light);                   // nose
        BoxDraw.front(p, vc, -2 * u, cy - 3 * u, 2 * u, cy - u, z, black, light);       // mouth
        BoxDraw.front(p, vc, -2 * u, cy - 4 * u, -u, cy - 3 * u, z, black, light);
        BoxDraw.front(p, vc, u, cy - 4 * u, 2 * u, cy - 3 * u, z, black, light);
    }

    /** Score popups ("+N" / "-N") rising from each hit for 18 ticks. */
    private void popups(PoseStack poseStack, SubmitNodeCollector collector, State s) {
        double t = s.now - s.startTick;
        for (int i = 0; i < s.plan.size(); i++) {
            int hit = s.hitAt[i];
            if (hit < 0) {
                continue;
            }
            double since = t - hit;
            // A negative since value can happen when a synced hit tick is ahead of the
            // interpolated time, so nothing is drawn until it catches up.
            if (since < 0 || since > 18) {
                continue;
            }
            GalleryRules.Target tg = s.plan.get(i);
            double across = GalleryRules.across(tg, hit);
            if (Double.isNaN(across)) {
                continue;
            }
            int pts = GalleryRules.points(tg.kind());
            int col = pts < 0 ? 0xFFFF5A5A : tg.kind() == 2 ? 0xFFFFD54F : 0xFF7CFFEA;
            // rises 0.02 blocks per tick
            poseStack.pushPose();
            poseStack.translate((float) across - 1.5F, 0.0F, RAIL_Z + 0.1F);
            text(poseStack, collector, pts < 0 ? String.valueOf(pts) : "+" + pts,
                0.0F, (float) GalleryRules.ROW_Y[tg.row()] + 0.18F + (float) since * 0.02F, 0.012F, 0.6F, col);
            poseStack.popPose();
        }
    }

    /** Board card with top and bottom border lines, plus a draining timer bar while a game runs. */
    private void boardFrame(PoseStack.Pose pose, VertexConsumer vc, State s) {
        int full = 15728880;
        // The result shows for 140 ticks after a finish. A negative lastTickets value keeps the
        // board in idle mode, and boardText uses the same test.
        boolean justEnded = !s.active && s.sinceFinish >= 0 && s.sinceFinish < 140 && s.lastTickets >= 0;
        // The frame is green during play, rainbow just after a game, and red when idle.
        int frame = s.active ? 0xFF7CFF4C : justEnded ? ArcadeFrame.rainbow(s.timeMs, 0.0F) : 0xFFFF4A6A;
        BoxDraw.front(pose, vc, -1.42F, BOARD_Y0, 1.42F, BOARD_Y1,
            BOARD_Z, 0xFF0A0A14, full);
        float e = 0.012F;
        BoxDraw.front(pose, vc, -1.42F, BOARD_Y1 - e, 1.42F, BOARD_Y1,
            BOARD_Z + 0.001F, frame, full);
        BoxDraw.front(pose, vc, -1.42F, BOARD_Y0, 1.42F, BOARD_Y0 + e,
            BOARD_Z + 0.001F, frame, full);
        if (s.active) { // timer bar draining over 600 ticks, blinking red when almost out
            // The bar is full at 600 ticks left and is clamped, so it never overflows or goes
            // negative. It blinks red below 17%, which is about 102 ticks.
            float left = clamp01((s.endTick - s.now) / 600.0D);
            int bar = left < 0.17F && s.timeMs / 150 % 2 == 0 ? 0xFFFF4040 : 0xFF7CFF4C;
            BoxDraw.front(pose, vc, -1.4F, BOARD_Y0 + e, -1.4F + 2.8F * left, BOARD_Y0 + e + 0.012F,
                BOARD_Z + 0.002F, bar, full);
        }
    }

    /** Translated board line. */
    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.shooting_gallery." + key, args).getString();
    }

    /** Cuts a string to at most {@code max} characters. */
    private static String clip(String s, int max) {
        // This cuts on UTF-16 units, so a surrogate pair at the cut point can be split.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** The board legend: ready prompt and live stats during a game, the result for 140 ticks
     *  after one, and otherwise paging between the insert prompt and the top scores. */
    private void boardText(PoseStack poseStack, SubmitNodeCollector collector, State s) {
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, BOARD_Z + 0.004F);
        float mid = 1.89F, w = 2.7F;
        long t = s.timeMs;
        boolean justEnded = !s.active && s.sinceFinish >= 0 && s.sinceFinish < 140 && s.lastTickets >= 0;
        if (s.active) {
            double since = s.now - s.startTick;
            // For the first 40 ticks of a game the ready prompt shows in place of the stats.
            if (since < 40) {
                text(poseStack, collector, tr("board_ready"), 0.0F, mid, 0.011F, w, ArcadeFrame.rainbow(t, 0.0F));
            } else {
                // Seconds left are rounded up from ticks at 20 per tick-second, so 21 ticks left
                // shows 2 and the label reaches 0 only once time is out. The floor at 0 covers
                // frames after endTick before the game stops.
                int secs = Math.max(0, (int) Math.ceil((s.endTick - s.now) / 20.0D));
                String line = tr("board_live", s.score, s.shots, secs);
                // The stats turn amber once five or fewer shots remain.
                text(poseStack, collector, line, 0.0F, mid, 0.011F, w, s.shots <= 5 ? 0xFFFFB74D : 0xFFE0E0F0);
            }
        } else if (justEnded) {
            String line = s.lastTickets > 0
                ? tr("board_final", s.lastScore, s.lastTickets)
                : tr("board_final_none", s.lastScore);
            text(poseStack, collector, line, 0.0F, mid, 0.011F, w, s.lastTickets > 0 ? 0xFFFFD54F : 0xFFB0B0C0);
        } else {
            // Idle: alternate every 3.5 s between the insert prompt and one of the top three scores.
            int page = (int) (t / 3500 % (s.top.isEmpty() ? 1 : 2));
            if (page == 1) {
                // This steps through at most the first three entries, once every 7 s, which is
                // once per two 3.5 s pages. With three entries at t = 21000 ms the index is 21000
                // / 7000 % 3 = 0.
                ScoreEntry best = s.top.get((int) (t / 7000 % Math.min(3, s.top.size())));
                // The rank comes from the first matching entry, so two equal entries both show the
                // lower rank.
                int rank = s.top.indexOf(best) + 1;
                text(poseStack, collector, tr("board_top", rank, clip(best.name(), 14), best.score()),
                    0.0F, mid, 0.011F, w, 0xFFFFD54F);
            } else {
                text(poseStack, collector, tr("board_insert", 2, 30), 0.0F, mid, 0.011F, w,
                    ArcadeFrame.rainbow(t, 0.0F));
            }
        }
        poseStack.popPose();
    }

    /** Centered, shrink-to-fit text at (x, y). */
    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float x, float y,
                      float scale, float maxW, int color) {
        if (s.isEmpty()) {
            return;
        }
        // The width is floored at 1 so maxW / width can never divide by zero.
        int width = Math.max(1, font.width(s));
        // The text scale is only ever reduced to fit maxW and never enlarged.
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(x, y, 0.0F);
        poseStack.scale(sc, -sc, sc); // flip so MC's -y = screen-up
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        collector.submitText(poseStack, -width / 2.0F, -4.0F, seq, false,
            Font.DisplayMode.POLYGON_OFFSET, 15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.30F));
        poseStack.popPose();
    }
}
