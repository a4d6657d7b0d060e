/*
 * Runs a first-person shooting gallery on the arcade cabinet screen. The constructor binds the
 * cabinet to the BLOCK_SLAYER game, and create gives each round a new Game. Game keeps each demon
 * as a float array whose depth grows every tick. sx, sy and size turn that depth into a
 * perspective position and pixel size, and both click and draw use them, so the body box that is
 * hit-tested is the one drawn. tick moves, damages and spawns; click spends the fire cooldown and
 * counts kills, and the kill count sets the wave that speeds up all of this.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.GuiGraphicsExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The Block Slayer cabinet: one game, Block Slayer. */
public class BlockSlayerScreen extends ArcadeMenuScreen {

    public BlockSlayerScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.block_slayer_cabinet"), pos, ArcadeGame.BLOCK_SLAYER);
    }

    @Override
    protected CabinetGame create(ArcadeGame game) {
        // Each call builds a new Game, so health, demons and score start fresh; the game argument
        // is not read.
        return new Game();
    }

    /**
     * Demons walk out of the dark towards you, faster and more often each wave (8 kills); click to
     * shoot (four shots a second). An imp drops to one shot, a baron to three; a kill pays 100 + 50
     * a wave (at most 500), a baron three times that, so a shot is worth at most 500. A demon that
     * reaches you hits (imp 15, baron 35); at 0 health the run ends.
     */
    static final class Game extends CabinetGame {
        /**
         * Screen y of depth 0: demons appear on this line, and draw splits the sky gradient from
         * the floor gradient here.
         */
        static final int HORIZON = 50;
        /** {x across the screen, depth 0..1, hp, baron 0/1}. */
        final List<float[]> demons = new ArrayList<>();
        /**
         * spawn counts ticks to the next demon (the first comes after 30); cool is the shot
         * cooldown; flash and hurt count the frames left for the muzzle light and the red damage
         * overlay.
         */
        int health = 100, kills, wave = 1, spawn = 30, cool, flash, hurt;

        @Override
        void tick() {
            if (cool > 0) cool--;
            if (flash > 0) flash--;
            if (hurt > 0) hurt--;
            // Depth gained per tick, so this sets how long a demon takes to arrive: at wave 1,
            // 0.007 a tick is about 143 ticks, and at wave 5, 0.011 is about 91.
            float speed = 0.006f + wave * 0.001f;
            for (Iterator<float[]> it = demons.iterator(); it.hasNext(); ) {
                float[] d = it.next();
                d[1] += speed;
                // Depth 1 is the player. The demon is removed through the iterator, which lets the
                // list shrink during the loop, and it deals 35 for a baron (d[3] == 1) or 15 for
                // an imp.
                if (d[1] >= 1f) {
                    it.remove();
                    health -= d[3] == 1 ? 35 : 15;
                    hurt = 6;
                }
            }
            // Checked after every arrival in this tick, so several hits can land together; no
            // demon spawns on the tick that ends the run.
            if (health <= 0) {
                over = true;
                return;
            }
            if (--spawn <= 0) {
                // No barons before wave 3. After that the chance out of 10 is wave - 1, capped at
                // 4: 2 in 10 at wave 3, 3 at wave 4, 4 from wave 5 on.
                boolean baron = wave >= 3 && rnd.nextInt(10) < Math.min(4, wave - 1);
                // Spawns at x 20 to W - 21 and depth 0, with 3 hp for a baron and 1 for an imp.
                demons.add(new float[]{20 + rnd.nextInt(W - 40), 0, baron ? 3 : 1, baron ? 1 : 0});
                // Spawn gap in ticks: 37 at wave 1 and 25 at wave 5, held at the floor of 6 from
                // wave 12 (40 - 36 = 4).
                spawn = Math.max(6, 40 - wave * 3);
            }
        }

        static float sx(float[] d) {
            // Scales the offset from screen centre by 30 % at depth 0 up to 100 % at depth 1, so
            // demons spread outward as they come near. For x 200 at depth 0.5: 120 + 80 * 0.65 =
            // 172.
            return W / 2f + (d[0] - W / 2f) * (0.3f + 0.7f * d[1]);
        }

        static float sy(float[] d) {
            // Feet line, from 50 at the horizon down to 140 at depth 1.
            return HORIZON + d[1] * 90;
        }

        static int size(float[] d) {
            // 6 px at the horizon up to 40 px at depth 1; a baron is 1.5 times that, so 9 to 60.
            return (int) ((6 + d[1] * 34) * (d[3] == 1 ? 1.5f : 1f));
        }

        @Override
        void click(double x, double y, int button) {
            if (cool > 0) return;
            // A 5-tick cooldown allows four shots a second at 20 ticks a second. It is spent even
            // when the shot misses, and clicks during it are dropped.
            cool = 5;
            flash = 2;
            float[] hit = null;
            for (float[] d : demons) {
                int s = size(d);
                // The box is centred at (sx, sy - s/2) with side s, which is the body draw paints.
                // When demons overlap, the one with the greatest depth, the nearest, takes the
                // shot.
                if (Math.abs(x - sx(d)) < s / 2f && Math.abs(y - (sy(d) - s / 2f)) < s / 2f && (hit == null || d[1] > hit[1])) {
                    hit = d;
                }
            }
            // hp is lowered inside the condition, so a baron needs three separate hits and only
            // the last one pays.
            if (hit != null && --hit[2] <= 0) {
                demons.remove(hit);
                // Pay per kill: 100 at wave 1, 250 at wave 4, capped at 500 from wave 9; a baron
                // is worth three times that, e.g. 750 at wave 4.
                score += (hit[3] == 1 ? 3 : 1) * Math.min(500, 100 + 50 * (wave - 1));
                // The wave comes from the kill count, so it rises every 8 kills: kills 8 to 15
                // give wave 2, and 16 gives 3. It is updated after scoring, so the kill is paid at
                // the old wave.
                wave = 1 + ++kills / 8;
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fillGradient(0, 0, W, HORIZON, 0xFF1A0404, 0xFF4A0A06);
            g.fillGradient(0, HORIZON, W, H, 0xFF2A1008, 0xFF6A2A10);
            // Sorts far to near so nearer demons are painted over farther ones. click picks by
            // depth, so the list order matters nowhere else.
            demons.sort((a, b) -> Float.compare(a[1], b[1]));
            for (float[] d : demons) {
                int s = size(d);
                // top is the head line, size s above the feet. The horns sit s/5 above it and the
                // eyes a quarter of the way down.
                float x = sx(d), top = sy(d) - s;
                int body = d[3] == 1 ? 0xFF3A7A3A : 0xFF8A3A20;
                box(g, x - s / 2f, top, s, s, body);
                box(g, x - s / 2f, top - s / 5f, s / 5, s / 5, 0xFFE0D8C0);
                box(g, x + s / 2f - s / 5f, top - s / 5f, s / 5, s / 5, 0xFFE0D8C0);
                box(g, x - s / 4f - s / 10f, top + s / 4f, Math.max(1, s / 5), Math.max(1, s / 6), 0xFFFFE040);
                box(g, x + s / 4f - s / 10f, top + s / 4f, Math.max(1, s / 5), Math.max(1, s / 6), 0xFFFFE040);
            }
            // Translucent red over the whole screen for the 6 ticks after a hit.
            if (hurt > 0) g.fill(0, 0, W, H, 0x60FF0000);
            cbox(g, mouseX, mouseY, 11, 1, 0xFFFFFFFF);
            cbox(g, mouseX, mouseY, 1, 11, 0xFFFFFFFF);
            cbox(g, W / 2f, H - 8, 16, 16, flash > 0 ? 0xFFFFE080 : 0xFF505058);
            // Bar width follows health: 100 gives 60 px, 50 gives 30 px.
            g.fill(4, H - 8, 4 + health * 60 / 100, H - 4, 0xFFFF3030);
        }

        @Override
        String hud() {
            // Clamped because the last hit can take health below zero.
            return "WAVE " + wave + "  HP " + Math.max(0, health);
        }

        @Override
        String controls() {
            return "CLICK TO SHOOT";
        }
    }
}
