/*
 * Opens a single-game cabinet for Beeline, a top-down game whose tick moves the bee from held
 * keys, collects any flower it touches, may spawn a hornet, then moves the hornets and checks for
 * stings. The flower slots, regrow timers, combo timing, lives and hurt counter are changed only
 * in tick() and only read by draw() and hud(). The run ends when lives reach zero.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.GuiGraphicsExtractor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The Beeline cabinet: one game, Beeline. */
public class BeelineScreen extends ArcadeMenuScreen {

    public BeelineScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.beeline_cabinet"), pos, ArcadeGame.BEELINE);
    }

    @Override
    protected CabinetGame create(ArcadeGame game) {
        return new Game();
    }

    /**
     * Fly the bee (arrows or WASD) from flower to flower. A flower pays 50 times the combo, which
     * grows by one (up to 6) for each flower reached within 2 s of the last. Three flowers bloom at
     * a time, each regrowing a second after it is picked. Hornets bounce about, more and faster
     * over time; three stings end the run.
     */
    static final class Game extends CabinetGame {
        static final int SLOTS = 3;
        float bx = W / 2f, by = H / 2f;
        final float[][] flowers = new float[SLOTS][];
        /**
         * Every slot starts empty; these countdowns make the first three flowers appear 10, 20 and
         * 30 ticks in, one after another.
         */
        final int[] regrow = {10, 20, 30};
        /** {x, y, vx, vy}. */
        final List<float[]> hornets = new ArrayList<>();
        /**
         * last starts far in the past so the first flower always starts the combo at 1; hurt
         * counts down the ticks of sting immunity.
         */
        int lives = 3, combo, last = -100, hurt;

        @Override
        void tick() {
            // 3.5 px per tick on each axis; holding two keys moves the bee that far on both axes
            // at once.
            float s = 3.5f;
            if (down(GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A)) bx -= s;
            if (down(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D)) bx += s;
            if (down(GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W)) by -= s;
            if (down(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S)) by += s;
            // The bee is kept 6 px inside the sides and bottom and 16 px below the top.
            bx = Math.max(6, Math.min(W - 6, bx));
            by = Math.max(16, Math.min(H - 6, by));
            for (int i = 0; i < SLOTS; i++) {
                float[] f = flowers[i];
                if (f == null) {
                    // A regrown flower lands at least 12 px from the sides, 24 px from the top and
                    // about 12 px from the bottom.
                    if (--regrow[i] <= 0) flowers[i] = new float[]{12 + rnd.nextInt(W - 24), 24 + rnd.nextInt(H - 36)};
                } else if (Math.abs(f[0] - bx) < 9 && Math.abs(f[1] - by) < 9) {
                    // Flowers within 40 ticks of the last one extend the combo: picks at ticks
                    // 100, 130 and 160 score 50, 100 and 150; a longer gap restarts at 1, and the
                    // combo stops at 6, or 300 a flower.
                    combo = ticks - last <= 40 ? Math.min(6, combo + 1) : 1;
                    last = ticks;
                    score += 50 * combo;
                    flowers[i] = null;
                    regrow[i] = 20;
                }
            }
            // Every 40 ticks a hornet may join while fewer than 1 + ticks/300 are out, capped at
            // 8: one at first, two from tick 300, the full eight from tick 2100.
            if (ticks % 40 == 0 && hornets.size() < Math.min(8, 1 + ticks / 300)) {
                // Later hornets are faster: 1.5 px a tick at the start, 2.5 at tick 1000, capped
                // at 4 from tick 2500.
                float speed = Math.min(4f, 1.5f + ticks / 1000f);
                double a = rnd.nextDouble() * Math.PI * 2;
                boolean side = rnd.nextBoolean();
                // Each hornet enters on the left or top edge and heads off at a random angle.
                hornets.add(new float[]{side ? 0 : rnd.nextInt(W), side ? rnd.nextInt(H) : 0,
                        (float) Math.cos(a) * speed, (float) Math.sin(a) * speed});
            }
            if (hurt > 0) hurt--;
            for (float[] h : hornets) {
                h[0] += h[2];
                h[1] += h[3];
                // Only the velocity flips at the edges, so a hornet may drift one step past the
                // screen before coming back.
                if (h[0] < 0 || h[0] > W) h[2] = -h[2];
                if (h[1] < 0 || h[1] > H) h[3] = -h[3];
                // While hurt is above zero no hornet can sting; a sting grants 40 ticks of
                // immunity and drops the combo to zero.
                if (hurt == 0 && Math.abs(h[0] - bx) < 8 && Math.abs(h[1] - by) < 7) {
                    hurt = 40;
                    combo = 0;
                    if (--lives <= 0) over = true;
                }
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fill(0, 0, W, H, 0xFF3A7A2A);
            for (float[] f : flowers) {
                if (f == null) continue;
                cbox(g, f[0], f[1], 12, 4, 0xFFFF6AB8);
                cbox(g, f[0], f[1], 4, 12, 0xFFFF6AB8);
                cbox(g, f[0], f[1], 4, 4, 0xFFFFE040);
            }
            for (float[] h : hornets) {
                cbox(g, h[0], h[1], 10, 6, 0xFFFF7A1A);
                cbox(g, h[0], h[1], 2, 6, 0xFF101010);
            }
            // hurt % 4 < 2 hides the bee on two of every four ticks while hurt, making it blink;
            // at hurt 0 it is always drawn.
            if (hurt % 4 < 2) {
                cbox(g, bx, by, 10, 7, 0xFFFFD020);
                cbox(g, bx, by, 2, 7, 0xFF201810);
                cbox(g, bx, by - 5 + (ticks / 2) % 2, 8, 3, 0xC0FFFFFF);
            }
        }

        @Override
        String hud() {
            // The combo multiplier appears only once it is above 1.
            return (combo > 1 ? "x" + combo + "  " : "") + "LIVES " + lives;
        }

        @Override
        String controls() {
            return "ARROWS / WASD TO FLY";
        }
    }
}
