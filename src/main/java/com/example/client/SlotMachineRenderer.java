package com.example.client;

import com.example.arcade.SlotReels;
import com.example.block.entity.SlotMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The slot machine's reel window: three reels of three rows, scrolling from their old stops while a
 * spin runs and locking left to right at their {@code stopAt} ticks, the bet's paylines marked, and
 * the last win flashing once the result is revealed.
 */
public class SlotMachineRenderer implements BlockEntityRenderer<SlotMachineBlockEntity, SlotMachineRenderer.State> {
    /** Cherry, lemon, bell, bar, diamond, seven. */
    private static final String[] GLYPHS = {"\u2764", "\u25CF", "\u266A", "BAR", "\u2666", "7"};
    /**
     * Indexed in step with GLYPHS by the value symbol() returns, so both arrays must keep the same
     * length and order.
     */
    private static final int[] COLORS = {0xFFE8344A, 0xFFFFE04A, 0xFFFFB21A, 0xFF303030, 0xFF4AE0FF, 0xFFFF2A2A};
    private static final float FACE = 0.44f, WIN_Y = 1.14f, CELL = 0.14f;
    private static final float SPIN_SPEED = 0.6f;   // strip stops per tick while a reel scrolls

    private final Font font;

    public SlotMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        final int[] shown = new int[3];
        final boolean[] rolling = new boolean[3];
        int bet, lastWin;
        boolean showWin;
        long ms;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(SlotMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = CabinetScreenRenderer.facing(be.getBlockState());
        // With no level, now is 0, so no reel counts as rolling and the win never flashes.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        for (int r = 0; r < 3; r++) {
            double since = now - be.spinStart();
            // A reel rolls only while a spin runs and its own stopAt has not passed. Each reel is
            // checked on its own, so they lock in the order of their stopAt values.
            s.rolling[r] = be.spinning() && since < be.stopAt(r);
            // Scrolls on from the old stop, for example from 5 after 10 ticks: 5 + (int) (10 *
            // 0.6) = 11. The value grows without a cap while rolling, and symbol() takes it as it
            // is.
            s.shown[r] = s.rolling[r] ? be.from(r) + (int) (since * SPIN_SPEED) : be.stop(r);
        }
        s.bet = be.bet();
        s.lastWin = be.lastWin();
        // The win shows for 100 game ticks after the result, about five seconds at 20 ticks a
        // second.
        s.showWin = !be.spinning() && be.lastWin() > 0 && now - be.resultTick() < 100;
        // Wall-clock time drives the rainbow and garland animation, separate from game ticks.
        s.ms = System.currentTimeMillis();
    }

    /** The symbol at a window row (0 top .. 2 bottom) of a reel at {@code stop}. */
    private static int symbol(int stop, int row) {
        // Line 0 reads row 1 of each reel; three equal stops win with kind 3 + the symbol.
        int k = stop + row - 1;
        // Row 0 reads stop - 1 and row 2 reads stop + 1, so stop 4 shows 3, 4, 5 from top to
        // bottom. The clamp turns any result below 3 into symbol 0, so GLYPHS and COLORS are never
        // indexed below zero.
        return Math.max(0, SlotReels.winOnLine(k, k, k, 0) - 3);
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        CabinetScreenRenderer.turn(pose, s.facing);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(BoxDraw.WHITE), (p, vc) -> {
            // The dark frame is 0.02 larger all round and sits 0.002 behind the reel strips, so
            // the two faces never share a depth. 15728880 is full-bright light, so the window
            // glows whatever the world light.
            BoxDraw.front(p, vc, -0.3f, WIN_Y - 0.02f, 0.3f, WIN_Y + 3 * CELL + 0.02f, FACE - 0.002f, 0xFF202028, 15728880);
            for (int r = 0; r < 3; r++) {
                // Reel centres are at -0.19, 0 and 0.19. Each strip is 0.17 wide, which leaves a
                // 0.02 gap between reels.
                float x = (r - 1) * 0.19f;
                BoxDraw.front(p, vc, x - 0.085f, WIN_Y, x + 0.085f, WIN_Y + 3 * CELL, FACE, 0xFFF6F2E8, 15728880);
            }
            int lines = SlotReels.lines(s.bet);   // marker lamps for the lines riding the bet
            // All five lamps are always drawn. Lamps for lines in the bet are lit pink, or rainbow
            // while a win shows, and the rest stay dim.
            for (int l = 0; l < 5; l++) {
                int c = l < lines ? (s.showWin ? ArcadeFrame.rainbow(s.ms, l * 0.2f) : 0xFFFF3EC8) : 0xFF403040;
                BoxDraw.front(p, vc, -0.33f, WIN_Y + l * 0.08f, -0.31f, WIN_Y + l * 0.08f + 0.04f, FACE, c, 15728880);
            }
            HolidayDecor.garland(p, vc, 0.5f, 2.0f, -0.5f, 0.5f, s.lightCoords, s.ms);
        });
        for (int r = 0; r < 3; r++) {
            for (int row = 0; row < 3; row++) {
                int sym = symbol(s.shown[r], row);
                // Row 0 draws highest, for example WIN_Y + 2.5 * CELL = 1.49.
                float y = WIN_Y + (2 - row + 0.5f) * CELL;
                CabinetScreenRenderer.label(font, pose, collector, GLYPHS[sym], (r - 1) * 0.19f, y, FACE + 0.002f,
                        sym == 3 ? 0.006f : 0.011f, 0.15f, s.rolling[r] ? BoxDraw.shade(COLORS[sym], 0.6f) : COLORS[sym]);
            }
        }
        if (s.showWin) {
            CabinetScreenRenderer.label(font, pose, collector, "WIN " + s.lastWin, 0, WIN_Y + 3 * CELL + 0.1f, FACE + 0.002f,
                    0.011f, 0.6f, ArcadeFrame.rainbow(s.ms, 0f));
        }
        pose.popPose();
    }
}
