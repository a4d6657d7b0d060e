/*
 * Draws the roulette table block entity: a ring of pocket blocks, the ball, and text labels above.
 * extractRenderState turns game time into the wheel's rotation of 2 degrees per tick and, during
 * SPINNING, eases the ball back by 1440 degrees. submit rotates only the pocket ring and ball with
 * the wheel, then draws the status line and history outside that rotation so the text stays facing
 * the same way.
 */
package com.example.client;

import com.example.arcade.RouletteRules;
import com.example.block.entity.RouletteBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The roulette wheel on the table: 37 pockets in wheel order turning while the ball spins the other
 * way and drops into the landed number, then the result above the wheel with the recent history;
 * while betting, a countdown and the pot.
 */
public class RouletteRenderer implements BlockEntityRenderer<RouletteBlockEntity, RouletteRenderer.State> {
    /** Pocket order around a single-zero wheel. */
    private static final int[] WHEEL = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24,
            16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26};
    /**
     * TOP is the height of the pocket ring and R its radius.
     */
    private static final float TOP = 0.95f, R = 0.34f;
    /** RouletteRules' "red" spot: wins on every red number. */
    private static final int RED_SPOT = 45;

    private final Font font;

    public RouletteRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int phase, number = -1, pot, secs;
        float wheel, ball;
        boolean ballIn;
        /**
         * Drawn as a space-separated line of numbers below the status line.
         */
        List<Integer> history = List.of();
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(RouletteBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.phase = be.phase();
        s.number = be.number();
        s.pot = be.pot();
        s.history = be.history();
        // Ticks left divided by 20 and rounded up, never below 0: 21 ticks left shows 2s.
        s.secs = (int) Math.max(0, Math.ceil((be.phaseEnd() - now) / 20.0));
        s.wheel = (float) (now * 2.0 % 360);
        // The ball sits in a pocket only during RESULT with a real number.
        s.ballIn = s.phase == RouletteBlockEntity.RESULT && s.number >= 0;
        if (s.phase == RouletteBlockEntity.SPINNING) {
            // t is spin progress from 0 to 1; len is at least 1 so a zero-length phase cannot
            // divide by zero.
            double len = Math.max(1, be.phaseEnd() - be.phaseStart()), t = Math.min(1, (now - be.phaseStart()) / len);
            // Eases out over four backward turns: at t = 0.5 the ball has gone 1 - 0.25 = 0.75 of
            // the way, -1080 degrees. Outside SPINNING the old value is left but not used.
            s.ball = (float) (-(1 - Math.pow(1 - t, 2)) * 1440.0);   // slows over the spin
        }
        s.ms = System.currentTimeMillis();
    }

    /**
     * Finds a number's slot in WHEEL, so 32 gives 1; a number not on the wheel gives 0, the zero
     * pocket.
     */
    private static int index(int number) {
        for (int i = 0; i < WHEEL.length; i++) if (WHEEL[i] == number) return i;
        return 0;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        // An inner push, so only the ring and ball turn with the wheel and the labels after
        // popPose do not.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(s.wheel));
        float span = 360f / WHEEL.length;
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            int light = s.lightCoords;
            for (int i = 0; i < WHEEL.length; i++) {
                int n = WHEEL[i];
                // 0 is green, numbers that win on the red spot are red, and the rest are black.
                int c = n == 0 ? 0xFF1A9A3A : RouletteRules.wins(RED_SPOT, n) ? 0xFFC81E28 : 0xFF141414;
                double a = Math.toRadians(i * span);
                float x = (float) Math.sin(a) * R, z = (float) Math.cos(a) * R;
                // The landed pocket flashes gold in 250 ms steps.
                BoxDraw.box(p, vc, x - 0.025f, TOP, z - 0.025f, x + 0.025f, TOP + 0.01f, z + 0.025f,
                        s.ballIn && n == s.number && (s.ms / 250) % 2 == 0 ? 0xFFFFD54F : c, light);
            }
            BoxDraw.box(p, vc, -0.08f, TOP, -0.08f, 0.08f, TOP + 0.05f, 0.08f, 0xFFC8A040, light);
            if (s.phase == RouletteBlockEntity.SPINNING || s.ballIn) {
                // The ball rides the wheel into its pocket; while spinning it runs against the wheel.
                double a = Math.toRadians(s.ballIn ? index(s.number) * span : s.ball - s.wheel);
                // While spinning, the ball runs 0.05 outside the pockets; once landed, it drops to
                // the pocket radius.
                float r = s.ballIn ? R : R + 0.05f;
                float x = (float) Math.sin(a) * r, z = (float) Math.cos(a) * r;
                BoxDraw.box(p, vc, x - 0.015f, TOP + 0.01f, z - 0.015f, x + 0.015f, TOP + 0.04f, z + 0.015f, 0xFFF8F8F8, light);
            }
        });
        pose.popPose();
        // The status text depends on the phase: countdown and pot while betting, a fixed notice
        // while spinning, and the number on result.
        String top = switch (s.phase) {
            case RouletteBlockEntity.BETTING -> "BETS " + s.secs + "s  POT " + s.pot;
            case RouletteBlockEntity.SPINNING -> "NO MORE BETS";
            case RouletteBlockEntity.RESULT -> String.valueOf(s.number);
            default -> "ROULETTE";
        };
        // On a result, the text takes the pocket's colour family; otherwise it cycles through a
        // rainbow.
        int col = s.phase == RouletteBlockEntity.RESULT
                ? (s.number == 0 ? 0xFF3AD060 : RouletteRules.wins(RED_SPOT, s.number) ? 0xFFFF4A4A : 0xFFE0E0F0)
                : ArcadeFrame.rainbow(s.ms, 0f);
        CabinetScreenRenderer.label(font, pose, collector, top, 0, TOP + 0.55f, 0.45f, 0.012f, 0.9f, col);
        if (!s.history.isEmpty()) {
            StringBuilder h = new StringBuilder();
            for (int n : s.history) h.append(n).append(' ');
            // The history line sits below the status line and is drawn at half its scale.
            CabinetScreenRenderer.label(font, pose, collector, h.toString().trim(), 0, TOP + 0.42f, 0.45f, 0.006f, 0.9f, 0xFF9AA0B8);
        }
        pose.popPose();
    }
}
