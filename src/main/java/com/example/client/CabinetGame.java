/*
 * Gives the arcade minigames a shared base and holds nine of them as nested subclasses. The owning
 * screen writes held, mouseX, mouseY and ticks, forwards presses and clicks to key and click,
 * steps tick, and reads score, over, hud and controls while it calls draw. Every game works on the
 * same fixed W x H pixel grid. dir turns arrow and WASD keys into indices 0 to 3 that index DX and
 * DY, and box and cbox fill rectangles on that grid. Each subclass keeps all of its state in its
 * own fields, with no shared statics but constants.
 */
package com.example.client;

import com.example.client.compat.GuiGraphicsExtractor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.util.RandomSource;

import org.lwjgl.glfw.GLFW;

/**
 * One round of a cabinet game, played inside an {@link ArcadeMenuScreen}: ticked 20 times a second
 * from the screen's tick(), driven by key presses, held keys and clicks, and drawn in its own
 * {@link #W} x {@link #H} screen coordinates. The score comes from play alone, and each game's
 * scoring rate stays under its {@code ArcadeGame.plausible} bound. The nine games of the classic
 * cabinet are nested here; the dedicated cabinets keep theirs in their screens.
 */
abstract class CabinetGame {
    /**
     * Size of the drawing grid in pixels; every game position, bound and hit box below is in this
     * space.
     */
    static final int W = 240, H = 160;

    /**
     * Each game instance gets its own random source.
     */
    final RandomSource rnd = RandomSource.create();
    /** Keys held down and the pointer in screen coordinates, kept up to date by the screen. */
    Set<Integer> held = Set.of();
    int mouseX, mouseY;
    /** Ticks played, counted by the screen before each {@link #tick}. */
    int ticks;
    /**
     * Read by the screen; each game raises it in its own way, and MobWhack can also lower it.
     */
    int score;
    boolean over;

    /** One step of play; not called once {@link #over} is set. */
    abstract void tick();

    /** Draws the game over the black screen, in screen coordinates. */
    abstract void draw(GuiGraphicsExtractor g, Font font, long now);

    /** The controls, shown while playing. */
    abstract String controls();

    /** A key was pressed (held keys are in {@link #held}). */
    void key(int key) {
    }

    /** A click at (x, y) in screen coordinates. */
    void click(double x, double y, int button) {
    }

    /** Extra status for the top line (lives, time...), or "". */
    String hud() {
        return "";
    }

    // --- input and drawing helpers ---------------------------------------------------------------

    boolean down(int a, int b) {
        // True if either of the two keys is held, for paired bindings such as an arrow and its
        // WASD letter.
        return held.contains(a) || held.contains(b);
    }

    /** The direction of an arrow or WASD key: 0 up, 1 right, 2 down, 3 left, or -1. */
    static int dir(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> 0;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> 1;
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> 2;
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> 3;
            default -> -1;
        };
    }

    static boolean action(int key) {
        // Space and both Enter keys count as the action button.
        return key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    /**
     * Step per dir() index. Up is DY -1 because screen y grows downward.
     */
    static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};

    static void box(GuiGraphicsExtractor g, float x, float y, int w, int h, int argb) {
        // Truncates the corner first and then adds the size, so a box keeps its full width and
        // height whatever the fraction.
        g.fill((int) x, (int) y, (int) x + w, (int) y + h, argb);
    }

    /** A box centred on (cx, cy). */
    static void cbox(GuiGraphicsExtractor g, float cx, float cy, int w, int h, int argb) {
        // For example, cbox at (10, 80) sized 4 x 30 fills x 8 to 12 and y 65 to 95.
        box(g, cx - w / 2f, cy - h / 2f, w, h, argb);
    }

    static void centred(GuiGraphicsExtractor g, Font font, String s, float cx, float y, float scale, int argb) {
        ArcadeFrame.scaledText(g, font, s, cx, y, scale, argb, true);
    }

    // --- SNAKE: eat apples, +10 each; the snake speeds up as it grows ------------------------------

    static final class Snake extends CabinetGame {
        /**
         * 10 px cells make a 24 x 16 grid.
         */
        static final int C = 10, GW = W / C, GH = H / C;
        /** Head first. */
        final ArrayDeque<int[]> body = new ArrayDeque<>();
        /**
         * dir is the heading used for the step; next holds the last accepted key until the next
         * step applies it.
         */
        int dir = 1, next = 1, foodX, foodY;

        Snake() {
            // Starts three cells long in the middle row, from x 8 back to x 6, heading right.
            for (int i = 0; i < 3; i++) body.addLast(new int[]{8 - i, GH / 2});
            food();
        }

        void food() {
            // Picks cells at random until one is free; tick only calls it while a free cell
            // exists.
            do {
                foodX = rnd.nextInt(GW);
                foodY = rnd.nextInt(GH);
            } while (occupied(foodX, foodY));
        }

        boolean occupied(int x, int y) {
            for (int[] p : body) if (p[0] == x && p[1] == y) return true;
            return false;
        }

        @Override
        void key(int key) {
            int d = dir(key);
            // Rejects the exact reverse of the current heading, e.g. left (3) while moving right
            // (1), since (1 + 2) % 4 = 3.
            if (d >= 0 && d != (dir + 2) % 4) next = d;
        }

        @Override
        void tick() {
            // Moves every 4 ticks at length 3 to 11, every 3 at 12 to 23, and every 2 from 24 on.
            if (ticks % Math.max(2, 4 - body.size() / 12) != 0) return;
            dir = next;
            int[] head = body.peekFirst();
            int x = head[0] + DX[dir], y = head[1] + DY[dir];
            boolean eat = x == foodX && y == foodY;
            // The tail is dropped before the collision test, so the head may enter the cell the
            // tail just left. When eating, the tail stays and the snake grows by one.
            if (!eat) body.removeLast();
            if (x < 0 || y < 0 || x >= GW || y >= GH || occupied(x, y)) {
                over = true;
                return;
            }
            body.addFirst(new int[]{x, y});
            if (eat) {
                score += 10;
                // A snake that fills the whole grid leaves nowhere for food, so the game ends.
                if (body.size() < GW * GH) food();
                else over = true;
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fill(0, 0, W, H, 0xFF0B1F0E);
            box(g, foodX * C + 1, foodY * C + 1, C - 2, C - 2, 0xFFFF3B3B);
            boolean first = true;
            for (int[] p : body) {
                // The head, which is first in the deque, is drawn in its own colour.
                box(g, p[0] * C + 1, p[1] * C + 1, C - 2, C - 2, first ? 0xFFB8FF5A : 0xFF39C84A);
                first = false;
            }
        }

        @Override
        String controls() {
            return "ARROWS / WASD";
        }
    }

    // --- BLOCK_DROP: falling blocks; full rows clear for 100/300/500/800 x level -------------------

    static final class BlockDrop extends CabinetGame {
        /**
         * A 10 x 16 well of 9 px cells, centred on screen: BX = (240 - 90) / 2 = 75, BY = (160 -
         * 144) / 2 = 8.
         */
        static final int COLS = 10, ROWS = 16, C = 9, BX = (W - COLS * C) / 2, BY = (H - ROWS * C) / 2;
        /**
         * Seven pieces, each as four cell offsets from the pivot; index 1 is the square.
         */
        static final int[][][] PIECES = {
                {{-1, 0}, {0, 0}, {1, 0}, {2, 0}}, {{0, 0}, {1, 0}, {0, 1}, {1, 1}},
                {{-1, 0}, {0, 0}, {1, 0}, {0, 1}}, {{-1, 0}, {0, 0}, {1, 0}, {1, 1}},
                {{-1, 0}, {0, 0}, {1, 0}, {-1, 1}}, {{-1, 0}, {0, 0}, {0, 1}, {1, 1}},
                {{0, 0}, {1, 0}, {-1, 1}, {0, 1}}};
        static final int[] COLORS = {0xFF3EF0FF, 0xFFFFE04A, 0xFFB05CFF, 0xFF4A7BFF, 0xFFFFA040, 0xFFFF4A4A, 0xFF39FF6A};
        /**
         * Indexed by the number of rows cleared in one lock, from 0 to 4.
         */
        static final int[] LINES = {0, 100, 300, 500, 800};
        /**
         * 0 is empty; otherwise the piece kind plus one, which is the COLORS index plus one.
         */
        final int[][] board = new int[ROWS][COLS];
        int[][] cur;
        int kind, px, py, fall, lines, level = 1;

        BlockDrop() {
            spawn();
        }

        void spawn() {
            kind = rnd.nextInt(PIECES.length);
            cur = PIECES[kind];
            px = COLS / 2 - 1;
            py = 0;
            // A new piece that does not fit at its spawn point ends the game.
            if (!fits(cur, px, py)) over = true;
        }

        boolean fits(int[][] c, int x, int y) {
            for (int[] p : c) {
                int cx = x + p[0], cy = y + p[1];
                // There is no top bound: cells above the well (cy < 0) are allowed, so a piece can
                // turn or spawn partly above it.
                if (cx < 0 || cx >= COLS || cy >= ROWS || (cy >= 0 && board[cy][cx] != 0)) return false;
            }
            return true;
        }

        void lock() {
            for (int[] p : cur) {
                // Locking a cell above the well ends the game before any row is tested.
                if (py + p[1] < 0) {
                    over = true;
                    return;
                }
                board[py + p[1]][px + p[0]] = kind + 1;
            }
            int n = 0;
            for (int r = ROWS - 1; r >= 0; r--) {
                boolean full = true;
                for (int v : board[r]) full &= v != 0;
                if (!full) continue;
                n++;
                // Shifts every row above down one and puts a new empty row on top. The r++ then
                // tests the same index again, which now holds the row that moved down.
                for (int k = r; k > 0; k--) board[k] = board[k - 1];
                board[0] = new int[COLS];
                r++;
            }
            // For example, 2 rows at level 3 give 300 * 3 = 900. Ten cleared lines raise the level
            // by one.
            score += LINES[n] * level;
            lines += n;
            level = 1 + lines / 10;
            spawn();
        }

        @Override
        void key(int key) {
            if (action(key)) {
                // A hard drop pays 2 per row fallen and then locks at once, with no further
                // gravity.
                while (fits(cur, px, py + 1)) {
                    py++;
                    score += 2;
                }
                lock();
                return;
            }
            switch (dir(key)) {
                case 3 -> { if (fits(cur, px - 1, py)) px--; }
                case 1 -> { if (fits(cur, px + 1, py)) px++; }
                case 2 -> {
                    if (fits(cur, px, py + 1)) {
                        py++;
                        // A soft drop pays 1 per row.
                        score++;
                    }
                }
                case 0 -> {
                    // The square looks the same after any turn.
                    if (kind == 1) return;
                    int[][] r = new int[4][];
                    // Maps (x, y) to (-y, x), a quarter turn clockwise on screen since y grows
                    // downward: right (1, 0) becomes down (0, 1).
                    for (int i = 0; i < 4; i++) r[i] = new int[]{-cur[i][1], cur[i][0]};
                    // Tries the turn in place, then one left, one right and two right, and keeps
                    // the first that fits; if none fits, the piece stays as it was.
                    for (int kick : new int[]{0, -1, 1, 2}) {
                        if (fits(r, px + kick, py)) {
                            cur = r;
                            px += kick;
                            return;
                        }
                    }
                }
                default -> { }
            }
        }

        @Override
        void tick() {
            // Gravity every 15 ticks at level 1, shrinking by 2 a level; from level 8 on it stays
            // at the floor of 2.
            if (++fall < Math.max(2, 17 - level * 2)) return;
            fall = 0;
            if (fits(cur, px, py + 1)) py++;
            else lock();
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fill(BX - 1, BY - 1, BX + COLS * C + 1, BY + ROWS * C + 1, 0xFF3A3A5A);
            g.fill(BX, BY, BX + COLS * C, BY + ROWS * C, 0xFF08081A);
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    if (board[r][c] != 0) box(g, BX + c * C, BY + r * C, C - 1, C - 1, COLORS[board[r][c] - 1]);
                }
            }
            for (int[] p : cur) {
                // Cells above the well are not drawn.
                if (py + p[1] >= 0) box(g, BX + (px + p[0]) * C, BY + (py + p[1]) * C, C - 1, C - 1, COLORS[kind]);
            }
        }

        @Override
        String hud() {
            return "LV " + level + "  LINES " + lines;
        }

        @Override
        String controls() {
            return "<- -> MOVE  UP TURN  DOWN/SPACE DROP";
        }
    }

    // --- REACTION_RUSH: 8 rounds; hit when the light goes green, up to 120 points for speed --------

    static final class ReactionRush extends CabinetGame {
        static final int ROUNDS = 8;
        int round, wait, pause;
        /**
         * -1 while the light is red; otherwise the ArcadeFrame.now() value at which it turned
         * green.
         */
        long greenAt = -1;
        /** The last round's reaction in ms; -1 none yet, -2 a false start, -3 too slow. */
        long lastMs = -1;

        ReactionRush() {
            // Red lasts 20 to 59 ticks, random each round, so the green cannot be timed in
            // advance.
            wait = 20 + rnd.nextInt(40);
        }

        @Override
        void tick() {
            // After each round the result stays up for 20 ticks, then the next round starts or,
            // after 8, the game ends.
            if (pause > 0) {
                if (--pause == 0) {
                    if (round >= ROUNDS) over = true;
                    else wait = 20 + rnd.nextInt(40);
                }
                return;
            }
            // The reaction is timed with ArcadeFrame.now() rather than counted in ticks. A green
            // light left for more than 1000 ends the round as too slow with no points.
            if (greenAt < 0 && --wait <= 0) greenAt = ArcadeFrame.now();
            else if (greenAt >= 0 && ArcadeFrame.now() - greenAt > 1000) end(-3, 0);
        }

        void press() {
            if (pause > 0) return;
            if (greenAt < 0) {
                // Pressing while red is a false start: no points, and the round is still used up.
                end(-2, 0);
                return;
            }
            long ms = ArcadeFrame.now() - greenAt;
            // 200 ms scores 120 - 40 = 80; 600 ms or slower scores 0.
            end(ms, Math.max(0, 120 - (int) (ms / 5)));
        }

        void end(long ms, int points) {
            lastMs = ms;
            score += points;
            round++;
            greenAt = -1;
            pause = 20;
        }

        @Override
        void key(int key) {
            if (action(key)) press();
        }

        @Override
        void click(double x, double y, int button) {
            press();
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            boolean green = greenAt >= 0;
            int col = pause > 0 ? 0xFF20203A : green ? 0xFF1ED760 : 0xFFB02020;
            g.fill(40, 30, W - 40, H - 30, col);
            g.outline(40, 30, W - 80, H - 60, 0xFFFFFFFF);
            String big = pause > 0 ? (lastMs == -2 ? "TOO SOON!" : lastMs == -3 ? "TOO SLOW!" : lastMs + " ms")
                    : green ? "NOW!" : "WAIT...";
            centred(g, font, big, W / 2f, H / 2f - 8, 2f, 0xFFFFFFFF);
        }

        @Override
        String hud() {
            // Capped so the last pause still reads 8/8.
            return "ROUND " + Math.min(round + 1, ROUNDS) + "/" + ROUNDS;
        }

        @Override
        String controls() {
            return "SPACE / CLICK ON GREEN";
        }
    }

    // --- MOB_WHACK: 60 s; whack mobs as they pop up, +10 (gold +20), -5 for an empty hole ---------

    static final class MobWhack extends CabinetGame {
        /**
         * mob holds 0 for an empty hole, 1 for a mob or 2 for a gold one; life counts the ticks
         * until it sinks.
         */
        final int[] mob = new int[9], life = new int[9];
        int spawn = 12;

        static float hx(int i) {
            // A 3 x 3 grid with columns at x 50, 120, 190 and rows at y 38, 84, 130.
            return W / 2f + (i % 3 - 1) * 70;
        }

        static float hy(int i) {
            return 38 + (i / 3) * 46;
        }

        @Override
        void tick() {
            for (int i = 0; i < 9; i++) {
                if (mob[i] != 0 && --life[i] <= 0) mob[i] = 0;
            }
            if (--spawn <= 0) {
                int i = rnd.nextInt(9);
                // If the chosen hole is taken, nothing spawns, but the timer still resets.
                if (mob[i] == 0) {
                    mob[i] = rnd.nextInt(10) == 0 ? 2 : 1;
                    // A mob stays up 30 ticks at first, one tick less per 60 played, and never
                    // less than 12 (reached at tick 1080).
                    life[i] = Math.max(12, 30 - ticks / 60);
                }
                // Spawn gap shrinks from 12 ticks to the floor of 5, reached at tick 1050.
                spawn = Math.max(5, 12 - ticks / 150);
            }
            // 1200 ticks is the 60-second round.
            if (ticks >= 1200) over = true;
        }

        void whack(int i) {
            if (mob[i] != 0) {
                score += mob[i] == 2 ? 20 : 10;
                mob[i] = 0;
            } else {
                // Whacking an empty hole costs 5, but the score never goes below 0.
                score = Math.max(0, score - 5);
            }
        }

        @Override
        void key(int key) {
            // Number keys as on a keypad: 7 8 9 the top row, 1 2 3 the bottom.
            int d = key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_9 ? key - GLFW.GLFW_KEY_KP_0
                    : key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_0 : 0;
            // Maps digits as on a keypad: 7 gives index 0 (top left), 5 gives 4 (centre), 1 gives
            // 6 (bottom left).
            if (d > 0) whack((2 - (d - 1) / 3) * 3 + (d - 1) % 3);
        }

        @Override
        void click(double x, double y, int button) {
            for (int i = 0; i < 9; i++) {
                // Hit area of 24 px each way across and 20 up and down around the hole centre; the
                // first match takes the click.
                if (Math.abs(x - hx(i)) < 24 && Math.abs(y - hy(i)) < 20) {
                    whack(i);
                    return;
                }
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fill(0, 0, W, H, 0xFF2E5A1E);
            for (int i = 0; i < 9; i++) {
                float x = hx(i), y = hy(i);
                cbox(g, x, y + 10, 44, 12, 0xFF1A0F08);
                if (mob[i] == 0) continue;
                int face = mob[i] == 2 ? 0xFFFFD54F : 0xFF4FA34A;
                cbox(g, x, y - 2, 26, 24, face);
                cbox(g, x - 6, y - 4, 5, 4, 0xFF101010);
                cbox(g, x + 6, y - 4, 5, 4, 0xFF101010);
            }
        }

        @Override
        String hud() {
            return Math.max(0, (1200 - ticks) / 20) + "s";
        }

        @Override
        String controls() {
            return "CLICK / KEYS 1-9";
        }
    }

    // --- DUCK_HUNT: 10 pairs of ducks, 3 shells a pair; 100 a duck plus up to 50 for a quick shot ---

    static final class DuckHunt extends CabinetGame {
        /**
         * FLIGHT is the number of ticks a pair flies before it escapes.
         */
        static final int PAIRS = 10, FLIGHT = 100;
        final float[] x = new float[2], y = new float[2], vx = new float[2], vy = new float[2];
        /** 0 gone, 1 flying, 2 escaping, 3 falling. */
        final int[] state = new int[2];
        /**
         * wait counts ticks to the next launch; flown counts ticks since the launch.
         */
        int pair, shells, flown, wait = 30;

        @Override
        void tick() {
            if (wait > 0) {
                if (--wait == 0) {
                    // Tested when the pause runs out, so the game ends 40 ticks after the last
                    // pair is gone.
                    if (pair >= PAIRS) {
                        over = true;
                        return;
                    }
                    for (int i = 0; i < 2; i++) {
                        x[i] = 40 + rnd.nextInt(W - 80);
                        y[i] = H - 30;
                        // Across speed grows with the pair: 1.5 to 2.5 for the first, 3.75 to 4.75
                        // for the tenth.
                        vx[i] = (rnd.nextBoolean() ? 1 : -1) * (1.5f + pair * 0.25f + rnd.nextFloat());
                        vy[i] = -(1.2f + rnd.nextFloat() + pair * 0.1f);
                        state[i] = 1;
                    }
                    shells = 3;
                    flown = 0;
                }
                return;
            }
            flown++;
            boolean any = false;
            for (int i = 0; i < 2; i++) {
                // A duck still flying escapes upward once its time runs out or the shells are
                // spent.
                if (state[i] == 1 && (flown > FLIGHT || shells == 0)) state[i] = 2;
                if (state[i] == 1) {
                    // Bounces off the side walls and stays between y 12 and the grass line at H -
                    // 40.
                    if (x[i] < 10 || x[i] > W - 10) vx[i] = -vx[i];
                    if ((y[i] < 12 && vy[i] < 0) || (y[i] > H - 40 && vy[i] > 0)) vy[i] = -vy[i];
                    x[i] += vx[i];
                    y[i] += vy[i];
                } else if (state[i] == 2) {
                    y[i] -= 4;
                } else if (state[i] == 3) {
                    y[i] += 4;
                }
                // A duck that leaves the top or bottom of the screen is gone.
                if (state[i] != 0 && (y[i] < -12 || y[i] > H + 12)) state[i] = 0;
                any |= state[i] != 0;
            }
            // Once both are gone, the next pair comes after 40 ticks.
            if (!any) {
                pair++;
                wait = 40;
            }
        }

        @Override
        void click(double mx, double my, int button) {
            // Every click uses a shell, hit or miss, and one shot can drop both ducks if both are
            // under the crosshair.
            if (wait > 0 || shells <= 0) return;
            shells--;
            for (int i = 0; i < 2; i++) {
                if (state[i] == 1 && Math.abs(mx - x[i]) < 10 && Math.abs(my - y[i]) < 8) {
                    state[i] = 3;
                    // Speed bonus: a hit 20 ticks in pays 100 + 80 / 2 = 140; a hit after 100
                    // ticks pays 100.
                    score += 100 + Math.max(0, FLIGHT - flown) / 2;
                }
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fillGradient(0, 0, W, H, 0xFF4AA8FF, 0xFFB8E4FF);
            for (int i = 0; i < 2; i++) {
                if (state[i] == 0) continue;
                boolean flap = (ticks / 3) % 2 == 0 && state[i] != 3;
                cbox(g, x[i], y[i], 16, 8, state[i] == 3 ? 0xFF6A4A2A : 0xFF8A5A2A);
                cbox(g, x[i] + (vx[i] > 0 ? 8 : -8), y[i] - 4, 6, 6, 0xFF1E7A3A);
                cbox(g, x[i], y[i] + (flap ? -7 : 5), 8, 5, 0xFF5A3A1A);
            }
            g.fill(0, H - 24, W, H, 0xFF2E7A1E);
            cbox(g, mouseX, mouseY, 13, 1, 0xFFFF3030);
            cbox(g, mouseX, mouseY, 1, 13, 0xFFFF3030);
        }

        @Override
        String hud() {
            // Capped so the last pair still reads 10/10.
            return "DUCKS " + Math.min(pair + 1, PAIRS) + "/" + PAIRS + "  SHELLS " + shells;
        }

        @Override
        String controls() {
            return "CLICK TO SHOOT";
        }
    }

    // --- CREEPER_DEFUSE: type each bomb's arrow code before the fuse burns: 20 an arrow plus half the
    // fuse left; a wrong arrow restarts the code and burns fuse; 3 blasts end it

    static final class CreeperDefuse extends CabinetGame {
        static final String[] ARROWS = {"^", ">", "v", "<"};
        int[] seq;
        /**
         * at is how many arrows are typed correctly; boom counts the blast flash; wait is the
         * pause before the next bomb.
         */
        int at, fuse, fuseMax, bombs, lives = 3, wait = 20, boom;

        @Override
        void tick() {
            if (boom > 0) boom--;
            if (wait > 0) {
                if (--wait == 0) {
                    if (lives <= 0) {
                        over = true;
                        return;
                    }
                    // Codes start at 3 arrows and gain one every 3 bombs, up to 9.
                    int len = Math.min(9, 3 + bombs / 3);
                    seq = new int[len];
                    for (int i = 0; i < len; i++) seq[i] = rnd.nextInt(4);
                    at = 0;
                    // The first bomb gets max(12, 96) = 96 ticks. Later fuses lose 3 ticks per
                    // bomb defused, never below 6 + 2 per arrow.
                    fuse = fuseMax = Math.max(6 + 2 * len, 60 + 12 * len - bombs * 3);
                }
                return;
            }
            // When the fuse burns out, a life is lost; the check for no lives left waits until the
            // pause has run out.
            if (--fuse <= 0) {
                lives--;
                boom = 20;
                seq = null;
                wait = 30;
            }
        }

        @Override
        void key(int key) {
            int d = dir(key);
            if (d < 0 || seq == null || wait > 0) return;
            // A wrong arrow restarts the code and burns 10 ticks of fuse, but never below 1, so
            // the blast itself comes from tick.
            if (d != seq[at]) {
                at = 0;
                fuse = Math.max(1, fuse - 10);
            } else if (++at == seq.length) {
                // 5 arrows with 40 ticks of fuse left pay 100 + 20 = 120.
                score += 20 * seq.length + fuse / 2;
                bombs++;
                seq = null;
                wait = 20;
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            // While boom counts down, the background flashes, switching every 2 ticks.
            g.fill(0, 0, W, H, boom > 0 && boom % 4 < 2 ? 0xFFFFF0C0 : 0xFF1A1410);
            int cx = W / 2;
            cbox(g, cx, 52, 56, 56, 0xFF4FC34A);
            cbox(g, cx - 12, 42, 12, 12, 0xFF101010);
            cbox(g, cx + 12, 42, 12, 12, 0xFF101010);
            cbox(g, cx, 62, 10, 14, 0xFF101010);
            cbox(g, cx - 9, 68, 8, 10, 0xFF101010);
            cbox(g, cx + 9, 68, 8, 10, 0xFF101010);
            // Between bombs only the face is drawn.
            if (seq == null) return;
            int w = (int) (160f * fuse / fuseMax);
            g.fill(cx - 80, 90, cx + 80, 96, 0xFF402020);
            // The bar turns red once less than a third of the fuse is left.
            g.fill(cx - 80, 90, cx - 80 + w, 96, fuse * 3 < fuseMax ? 0xFFFF3030 : 0xFFFFB040);
            // Each code box takes 22 px, so the row is centred on cx.
            int x = cx - seq.length * 11;
            for (int i = 0; i < seq.length; i++) {
                g.fill(x + i * 22, 104, x + i * 22 + 20, 124, i < at ? 0xFF1E5A2A : 0xFF303048);
                centred(g, font, ARROWS[seq[i]], x + i * 22 + 10, 108, 1.5f, i < at ? 0xFF39FF6A : 0xFFFFFFFF);
            }
        }

        @Override
        String hud() {
            return "LIVES " + lives + "  BOMB " + (bombs + 1);
        }

        @Override
        String controls() {
            return "TYPE THE CODE: ARROWS / WASD";
        }
    }

    // --- MINECART_RUSH: dodge rocks across three rails; 10 a second plus 20 a gem ------------------

    static final class MinecartRush extends CabinetGame {
        /**
         * The cart stays at this x; only its lane changes.
         */
        static final int CART_X = 34;
        int lane = 1, gems, nextSpawn = 30;
        /** {lane, x, kind}: kind 0 a rock, 1 a gem. */
        final List<float[]> things = new ArrayList<>();

        static float laneY(float lane) {
            return 44 + lane * 42;
        }

        @Override
        void key(int key) {
            int d = dir(key);
            if (d == 0) lane = Math.max(0, lane - 1);
            if (d == 2) lane = Math.min(2, lane + 1);
        }

        @Override
        void tick() {
            // Scroll speed starts at 3 px a tick and rises by 1 every 200 ticks to a cap of 8 at
            // tick 1000.
            float v = Math.min(8f, 3f + ticks / 200f);
            for (Iterator<float[]> it = things.iterator(); it.hasNext(); ) {
                float[] t = it.next();
                t[1] -= v;
                if (t[1] < -10) {
                    it.remove();
                } else if ((int) t[0] == lane && Math.abs(t[1] - CART_X) < 14) {
                    if (t[2] == 0) {
                        over = true;
                        return;
                    }
                    gems++;
                    it.remove();
                }
            }
            if (--nextSpawn <= 0) {
                // Each wave leaves one lane without rocks; each other lane gets a rock 2 times in
                // 3, and a gem comes only in the free lane, 1 time in 3.
                int free = rnd.nextInt(3);
                for (int l = 0; l < 3; l++) {
                    if (l != free && rnd.nextInt(3) != 0) things.add(new float[]{l, W + 10, 0});
                }
                if (rnd.nextInt(3) == 0) things.add(new float[]{free, W + 10, 1});
                // Keeps waves about 90 px apart: 30 ticks at speed 3, 12 at speed 8.
                nextSpawn = (int) Math.ceil(90 / v);
            }
            // Recomputed each tick rather than added: ticks / 2 is 10 points a second at 20 ticks
            // a second, plus 20 per gem.
            score = ticks / 2 + 20 * gems;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fill(0, 0, W, H, 0xFF2A2018);
            for (int l = 0; l < 3; l++) {
                float y = laneY(l);
                g.fill(0, (int) y + 9, W, (int) y + 11, 0xFF9A9AA8);
                for (int x = -(ticks * 5 % 16); x < W; x += 16) box(g, x, y + 11, 4, 3, 0xFF6A4A2A);
            }
            for (float[] t : things) {
                float y = laneY(t[0]);
                if (t[2] == 0) cbox(g, t[1], y, 18, 18, 0xFF7A7A7A);
                else cbox(g, t[1], y, 8, 10, 0xFF39FF6A);
            }
            float y = laneY(lane);
            cbox(g, CART_X, y, 22, 12, 0xFF8A8A9A);
            cbox(g, CART_X - 6, y + 7, 5, 5, 0xFF303030);
            cbox(g, CART_X + 6, y + 7, 5, 5, 0xFF303030);
        }

        @Override
        String hud() {
            return "GEMS " + gems;
        }

        @Override
        String controls() {
            return "UP / DOWN (W / S) CHANGE RAIL";
        }
    }

    // --- PEARL_PONG: beat the paddle bot; +10 a return, +100 a point won; 5 points lost end it -----

    static final class PearlPong extends CabinetGame {
        static final int PH = 30, LOSE = 5;
        /**
         * py is the player's paddle centre and cy the bot's; bx, by, bvx, bvy are the ball.
         */
        float py = H / 2f, cy = H / 2f, bx, by, bvx, bvy;
        int serve = 20, lost, won;

        @Override
        void tick() {
            if (down(GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W)) py -= 5;
            if (down(GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S)) py += 5;
            // Keeps the whole paddle on screen.
            py = Math.max(PH / 2f, Math.min(H - PH / 2f, py));
            // The bot follows the ball only while it comes toward the bot; otherwise it drifts
            // back to centre.
            float target = bvx > 0 && serve == 0 ? by : H / 2f;
            // The bot moves 2.5 px a tick, 0.3 more per point the player wins, up to 4.5 after 7.
            float cpu = Math.min(4.5f, 2.5f + won * 0.3f);
            cy += Math.max(-cpu, Math.min(cpu, target - cy));
            if (serve > 0) {
                if (--serve == 0) {
                    bx = W / 2f;
                    by = H / 2f;
                    // Serves from the centre at 3 px a tick, to either side, with a vertical speed
                    // of -1.5 to 1.5.
                    bvx = rnd.nextBoolean() ? 3 : -3;
                    bvy = (rnd.nextFloat() - 0.5f) * 3;
                }
                return;
            }
            bx += bvx;
            by += bvy;
            if (by < 3 || by > H - 3) bvy = -bvy;
            // A return needs the ball moving left and inside x 6 to 16, so one contact cannot
            // bounce twice. It speeds up 5 %, to at most 7, and the hit offset adds spin: 10 px
            // above centre adds -1.2.
            if (bvx < 0 && bx <= 16 && bx >= 6 && Math.abs(by - py) <= PH / 2f + 3) {
                bvx = Math.min(7f, -bvx * 1.05f);
                bvy = Math.max(-5f, Math.min(5f, bvy + (by - py) * 0.12f));
                score += 10;
            }
            // The bot's return speeds the ball up 3 % and adds spin from its own offset.
            if (bvx > 0 && bx >= W - 16 && bx <= W - 6 && Math.abs(by - cy) <= PH / 2f + 3) {
                bvx = -bvx * 1.03f;
                bvy = Math.max(-5f, Math.min(5f, bvy + (by - cy) * 0.1f));
            }
            // The ball going off either side starts a 30-tick serve delay: off the left is a point
            // lost, off the right a point won worth 100.
            if (bx < 0) {
                serve = 30;
                if (++lost >= LOSE) over = true;
            } else if (bx > W) {
                serve = 30;
                won++;
                score += 100;
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fill(0, 0, W, H, 0xFF0E0A1E);
            for (int y = 0; y < H; y += 10) g.fill(W / 2, y, W / 2 + 1, y + 5, 0xFF3A3050);
            cbox(g, 10, py, 4, PH, 0xFF3EF0FF);
            cbox(g, W - 10, cy, 4, PH, 0xFFFF3EC8);
            if (serve == 0) ArcadeFrame.disc(g, bx, by, 3.5f, 0xFF2FB8A0);
            centred(g, font, won + " : " + lost, W / 2f, 14, 1f, 0xFFB0A8D0);
        }

        @Override
        String controls() {
            return "UP / DOWN (W / S)";
        }
    }

    // --- FLAPPY_PHANTOM: flap through the gaps, one point a gap ------------------------------------

    static final class FlappyPhantom extends CabinetGame {
        /**
         * The phantom sits at x 60; pipes are 22 px wide with a 50 px gap.
         */
        static final int PX = 60, PW = 22, GAP = 50;
        float y = H / 2f, vy;
        /**
         * Nothing moves until the first flap.
         */
        boolean started;
        /** {x, gap centre, passed}. */
        final List<float[]> pipes = new ArrayList<>();

        void flap() {
            started = true;
            vy = -4.2f;
        }

        @Override
        void key(int key) {
            if (action(key) || dir(key) == 0) flap();
        }

        @Override
        void click(double x, double yy, int button) {
            flap();
        }

        @Override
        void tick() {
            if (!started) return;
            // Gravity adds 0.35 a tick, up to a fall speed of 6.
            vy = Math.min(6f, vy + 0.35f);
            y += vy;
            // Leaving the top or bottom of the screen ends the run.
            if (y < 0 || y > H) {
                over = true;
                return;
            }
            // A new pipe every 40 ticks, with its gap centre between 35 and 124.
            if (ticks % 40 == 0) pipes.add(new float[]{W, 35 + rnd.nextInt(H - 70), 0});
            for (Iterator<float[]> it = pipes.iterator(); it.hasNext(); ) {
                float[] p = it.next();
                p[0] -= 2.5f;
                // A crash needs a pipe overlapping x 54 to 66 and the phantom more than 20 px from
                // the gap centre, which leaves 5 px of slack at each edge.
                if (p[0] < PX + 6 && p[0] + PW > PX - 6 && Math.abs(y - p[1]) > GAP / 2f - 5) {
                    over = true;
                    return;
                }
                // The passed flag makes each pipe score once, when its trailing edge clears the
                // phantom.
                if (p[2] == 0 && p[0] + PW < PX - 6) {
                    p[2] = 1;
                    score++;
                }
                if (p[0] < -PW) it.remove();
            }
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, long now) {
            g.fillGradient(0, 0, W, H, 0xFF060818, 0xFF1A1440);
            for (float[] p : pipes) {
                // The top pipe runs down to 25 above the gap centre; the bottom one starts 25
                // below it and is drawn H tall, past the screen edge.
                box(g, p[0], 0, PW, (int) (p[1] - GAP / 2f), 0xFF3A5A3A);
                box(g, p[0], p[1] + GAP / 2f, PW, H, 0xFF3A5A3A);
            }
            boolean up = (ticks / 3) % 2 == 0;
            cbox(g, PX, y, 14, 5, 0xFF5A7AA8);
            cbox(g, PX - 8, y + (up ? -3 : 3), 6, 3, 0xFF3A5A88);
            cbox(g, PX + 8, y + (up ? -3 : 3), 6, 3, 0xFF3A5A88);
            cbox(g, PX + 4, y - 1, 2, 2, 0xFF7CFF5A);
            if (!started) centred(g, font, "FLAP TO START", W / 2f, H / 2f + 20, 1f, 0xFFFFFFFF);
        }

        @Override
        String controls() {
            return "SPACE / UP / CLICK TO FLAP";
        }
    }
}
