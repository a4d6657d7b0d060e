/*
 * Opens a single-game cabinet for Bear Snip and builds each round's game from the machine's block
 * state, choosing a panda or a brown bear. Each tick moves the scissors one grid step, and snip(),
 * reached from a key, a click or the 200-tick limit, fixes the score once. draw() and hud() read
 * the same fields to show the hanging plush, the blades, the result and the countdown.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.block.BearSnipMachineBlock;
import com.example.client.compat.GuiGraphicsExtractor;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** The Bear Snip machine: one game, Bear Snip; a score of 100 wins the giant plush. */
public class BearSnipScreen extends ArcadeMenuScreen {

    public BearSnipScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.bear_snip_machine"), pos, ArcadeGame.BEAR_SNIP);
    }

    @Override
    protected CabinetGame create(ArcadeGame game) {
        // The state is null when there is no client or level yet; then, or when the block lacks
        // the PANDA property, the plush is brown.
        BlockState state = minecraft == null || minecraft.level == null ? null : minecraft.level.getBlockState(pos);
        return new Game(state != null && state.hasProperty(BearSnipMachineBlock.PANDA)
                && state.getValue(BearSnipMachineBlock.PANDA));
    }

    /**
     * Scissors sweep to and fro across the ribbon the plush hangs from, 6 px a tick; SPACE or a
     * click snips once (after 10 s they snip by themselves). The score is 100 less 5 for every 6 px
     * the blades are off the ribbon: dead on is 100, a tick early or late 95.
     */
    static final class Game extends CabinetGame {
        /**
         * The blades move on a 6 px grid between walls 24 px in from each screen edge; TOP is the
         * blades' height on the screen.
         */
        static final int STEP = 6, LEFT = 24, RIGHT = W - 24, TOP = 22;
        final boolean panda;
        final int ribbon;
        int x, dir, snipped = -1;

        Game(boolean panda) {
            this.panda = panda;
            int steps = (RIGHT - LEFT) / STEP;
            // The ribbon sits on the blade grid, from about a quarter to three quarters of the way
            // across, so a perfectly timed snip can land exactly on it.
            ribbon = LEFT + STEP * (steps / 4 + rnd.nextInt(steps / 2));
            x = LEFT + STEP * rnd.nextInt(steps + 1);
            dir = rnd.nextBoolean() ? 1 : -1;
        }

        @Override
        void tick() {
            if (snipped >= 0) {
                // snipped counts ticks since the snip; 30 ticks later the round ends, which leaves
                // time for the plush to fall.
                if (++snipped >= 30) over = true;
                return;
            }
            x += dir * STEP;
            // At a wall the blades are clamped back inside the range and turn round.
            if (x >= RIGHT || x <= LEFT) {
                x = Math.max(LEFT, Math.min(RIGHT, x));
                dir = -dir;
            }
            // The automatic snip at tick 200 scores wherever the blades happen to be.
            if (ticks >= 200) snip();
        }

        void snip() {
            // Only the first snip counts, so a click after a key press, or the timeout after
            // either, cannot change the score.
            if (snipped >= 0) return;
            snipped = 0;
            // Integer division rounds the penalty down: 6 px off gives 100 - 5 = 95, 9 px gives
            // 100 - 7 = 93, and 120 px or more floors at 0.
            score = Math.max(0, 100 - Math.abs(x - ribbon) * 5 / STEP);
        }

        @Override
        void key(int key) {
            if (action(key)) snip();
        }

        @Override
        void click(double mx, double my, int button) {
            // Any mouse button at any position snips.
            snip();
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fillGradient(0, 0, W, H, 0xFF2A1030, 0xFF120818);
            boolean won = snipped >= 0 && score >= 100;
            // Only a winning snip drops the plush, and it speeds up as it falls: 10 ticks after
            // the snip it is 30 px lower.
            float drop = won ? snipped * snipped * 0.3f : 0;
            int body = panda ? 0xFFF0F0F0 : 0xFF8A5A30, ears = panda ? 0xFF202020 : 0xFF6A4220;
            // The ribbon disappears once a winning snip has cut it.
            if (!won) g.fill(ribbon - 1, 0, ribbon + 1, TOP + 40, 0xFFFF3E6A);
            float by = TOP + 40 + drop;
            cbox(g, ribbon, by + 14, 30, 28, body);
            cbox(g, ribbon, by + 2, 22, 20, body);
            cbox(g, ribbon - 10, by - 8, 7, 7, ears);
            cbox(g, ribbon + 10, by - 8, 7, 7, ears);
            cbox(g, ribbon - 5, by, 3, 3, 0xFF101010);
            cbox(g, ribbon + 5, by, 3, 3, 0xFF101010);
            int col = snipped >= 0 ? 0xFFFFFFFF : 0xFFB0B8C8;
            // After the snip the blades close to 1 px either side of TOP and turn white; open,
            // they sit 4 px either side.
            int open = snipped >= 0 ? 1 : 4;
            cbox(g, x, TOP - open, 14, 2, col);
            cbox(g, x, TOP + open, 14, 2, col);
            cbox(g, x + 9, TOP - open - 2, 5, 5, 0xFFFF5050);
            cbox(g, x + 9, TOP + open + 2, 5, 5, 0xFFFF5050);
            if (snipped >= 0) {
                centred(g, font, score >= 100 ? "SNIP! YOU WIN!" : score + " / 100", W / 2f, H - 30, 1.5f,
                        won ? ArcadeFrame.rainbow(now, 0f) : 0xFFFFE04A);
            }
        }

        @Override
        String hud() {
            // Whole seconds left before the automatic snip, counting 200 ticks as 10 s; blank once
            // snipped.
            return snipped >= 0 ? "" : Math.max(0, (200 - ticks) / 20) + "s";
        }

        @Override
        String controls() {
            return "SPACE / CLICK TO SNIP THE RIBBON";
        }
    }
}
