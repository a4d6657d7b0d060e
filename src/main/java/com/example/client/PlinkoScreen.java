/*
 * Lets the player aim and drop plinko balls while the server decides where each one lands, then
 * animates the result. drop checks the wallet locally and sends the aim and the ball count.
 * onResult turns each returned seed into a per-row path using path and queues a Ball that starts
 * 250 ms after the one before it. drawContents draws the pegs, slots and aim marker, moves each
 * Ball along its path at one row per ROW_MS, shows its win once on landing and later drops it from
 * the list.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PlinkoSim;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * The plinko board: aim the drop point along the top (mouse click or arrow keys), pick 1, 5 or 10
 * balls and DROP (button, SPACE or ENTER). The server rolls every ball's seed; the balls replay
 * the same bounces as {@link PlinkoSim} and land in the slots it resolved.
 */
public class PlinkoScreen extends ArcadeShopScreen {
    /** Pixels per board unit; the board is {@link PlinkoSim#WIDTH} units wide. */
    private static final float SCALE = 1.25f;
    /**
     * Animation time for one peg row, in milliseconds.
     */
    private static final long ROW_MS = 140L;
    /**
     * One slot per multiplier.
     */
    private static final int SLOTS = ArcadeEconomy.PLINKO_MULTIPLIERS.length;

    /** Drop point in board units (8..152). */
    private double aim = PlinkoSim.WIDTH / 2;
    /**
     * The selected ball count, one of ArcadeEconomy.PLINKO_DROPS.
     */
    private int count = ArcadeEconomy.PLINKO_DROPS[0];
    private final NeonButton[] counts = new NeonButton[ArcadeEconomy.PLINKO_DROPS.length];
    /**
     * Balls being animated; onResult adds them and drawContents removes them.
     */
    private final List<Ball> balls = new ArrayList<>();

    private static final class Ball {
        /**
         * path holds the x position in board units at the top and after each row; slot, golden and
         * tickets come from the server.
         */
        final double[] path;
        final int slot, tickets;
        final boolean golden;
        final long startMs;
        /**
         * Set on the first frame the ball lands, so its win is shown only once.
         */
        boolean landed;

        Ball(double[] path, int slot, boolean golden, int tickets, long startMs) {
            this.path = path;
            this.slot = slot;
            this.golden = golden;
            this.tickets = tickets;
            this.startMs = startMs;
        }
    }

    public PlinkoScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.plinko_machine"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // The board width in pixels plus a 4-pixel margin on each side.
        sw = (int) (PlinkoSim.WIDTH * SCALE) + 8;
        sh = 196;
    }

    @Override
    protected void init() {
        super.init();
        // Count buttons are 34 pixels wide, 3 pixels apart, under the board.
        int bw = 34, gap = 3;
        int n = counts.length;
        int bx = x0 + 4;
        int by = y0 + sh + PANEL_GAP + 6;
        for (int i = 0; i < n; i++) {
            int c = ArcadeEconomy.PLINKO_DROPS[i];
            // Each button captures its own count value.
            counts[i] = addRenderableWidget(new NeonButton(bx + i * (bw + gap), by, bw, 16,
                    Component.literal("x" + c), 0xFF3EF0FF, () -> count = c));
        }
        addRenderableWidget(new NeonButton(x0 + sw - 64, by, 60, 16,
                Component.translatable("minigamesarcade.plinko.drop"), 0xFF39FF6A, this::drop).tag(() -> "SPACE"));
    }

    private int boardX0() {
        return x0 + 4;
    }

    private float px(double boardX) {
        return boardX0() + (float) (boardX * SCALE);
    }

    private void drop() {
        // The wallet must hold at least count before a request is sent; free play skips the check.
        if (!ClientArcadeState.freePlay() && ClientArcadeState.wallet() < count) {
            buzz();
            status(Component.translatable("minigamesarcade.coin.need", count).getString(), 0xFFFFB74D);
            return;
        }
        // The aim is sent in half-units: 80.3 becomes 161, which onResult reads back as 80.5.
        ClientPlayNetworking.send(new PlinkoNetworking.DropPayload(pos, (int) Math.round(aim * 2), count));
    }

    /** The ball's x after each peg row, replaying {@link PlinkoSim#resolve}'s bounces. */
    private static double[] path(double x, long seed) {
        // A seed always yields the same draws per row (a double for step size, then a boolean for
        // direction), so the path repeats exactly for a given seed and drop point.
        Random r = new Random(seed);
        double peg = PlinkoSim.WIDTH / SLOTS;
        double[] out = new double[PlinkoSim.ROWS + 1];
        // The same clamp as clampAim.
        double at = Math.max(8.0, Math.min(PlinkoSim.WIDTH - 8.0, x));
        out[0] = at;
        for (int row = 0; row < PlinkoSim.ROWS; row++) {
            // Each row moves the ball between half a peg spacing and one full spacing.
            double step = peg * (0.5 + 0.5 * r.nextDouble());
            at += r.nextBoolean() ? step : -step;
            // A ball past an edge is mirrored back: -3 becomes 3, and WIDTH + 2 becomes WIDTH - 2.
            if (at < 0.0) at = -at;
            if (at > PlinkoSim.WIDTH) at = 2.0 * PlinkoSim.WIDTH - at;
            out[row + 1] = at;
        }
        return out;
    }

    public void onResult(PlinkoNetworking.ResultPayload p) {
        if (!p.pos().equals(pos)) return;
        if (p.status() != PlinkoNetworking.OK) {
            buzz();
            status(Component.translatable(p.status() == PlinkoNetworking.NO_FUNDS
                    ? "minigamesarcade.plinko.no_funds" : "minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
            return;
        }
        long now = ArcadeFrame.now();
        // Each seed's index matches its entries in slots, golden and tickets.
        for (int i = 0; i < p.seeds().size(); i++) {
            // Balls leave a quarter second apart.
            balls.add(new Ball(path(p.x2() / 2.0, p.seeds().get(i)), p.slots().get(i), p.golden().get(i) != 0,
                    p.tickets().get(i), now + i * 250L));
        }
        ui(SoundEvents.NOTE_BLOCK_BIT.value(), 1.4f, 0.6f);
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        // A click on the board moves the drop point there.
        if (event.x() >= boardX0() && event.x() <= boardX0() + PlinkoSim.WIDTH * SCALE
                && event.y() >= y0 && event.y() <= y0 + sh) {
            // The click is converted to board units and clamped to 8..WIDTH - 8.
            aim = clampAim((event.x() - boardX0()) / SCALE);
            return true;
        }
        return false;
    }

    private static double clampAim(double x) {
        return Math.max(8.0, Math.min(PlinkoSim.WIDTH - 8.0, x));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // The arrow and A/D keys move the aim by 4 board units, clamped.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) { aim = clampAim(aim - 4); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) { aim = clampAim(aim + 4); return true; }
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) { drop(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();
        for (int i = 0; i < counts.length; i++) {
            // The button for the current count is disabled to mark it as selected.
            counts[i].active = ArcadeEconomy.PLINKO_DROPS[i] != count;
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // The rows fill sh - 44 pixels, split into ROWS + 1 bands.
        float rowH = (sh - 44) / (float) (PlinkoSim.ROWS + 1);
        float top = y0 + 16;
        double peg = PlinkoSim.WIDTH / SLOTS;
        // Pegs: staggered rows.
        for (int row = 0; row < PlinkoSim.ROWS; row++) {
            float y = top + (row + 1) * rowH;
            for (int c = 0; c <= SLOTS; c++) {
                // Odd rows are shifted by half a peg spacing; pegs past the board's right edge are
                // skipped.
                double bx = c * peg + (row % 2 == 0 ? 0 : peg / 2);
                if (bx > PlinkoSim.WIDTH) continue;
                g.fill((int) px(bx) - 1, (int) y - 1, (int) px(bx) + 1, (int) y + 1, 0xFF8A93A8);
            }
        }
        // Slots with their multipliers.
        int slotY = y0 + sh - 24;
        for (int s = 0; s < SLOTS; s++) {
            int m = ArcadeEconomy.PLINKO_MULTIPLIERS[s];
            // Colours by multiplier: 100 and up is gold, 20 and up pink, 5 and up cyan, above 0
            // green, and 0 grey.
            int col = m >= 100 ? 0xFFFFD54F : m >= 20 ? 0xFFFF3EC8 : m >= 5 ? 0xFF3EF0FF : m > 0 ? 0xFF39FF6A : 0xFF4A4A5A;
            int sx0 = (int) px(s * peg), sx1 = (int) px((s + 1) * peg);
            g.fill(sx0 + 1, slotY, sx1 - 1, slotY + 20, ArcadeFrame.withAlpha(col, 70));
            g.outline(sx0 + 1, slotY, sx1 - sx0 - 2, 20, col);
            ArcadeFrame.scaledText(g, font, m == 0 ? "-" : m + "", (sx0 + sx1) / 2f, slotY + 7, 0.55f, col, false);
        }
        // The aim marker.
        float ax = px(aim);
        g.fill((int) ax - 3, y0 + 4, (int) ax + 3, y0 + 10, 0xFFFFFFFF);
        g.fill((int) ax - 1, y0 + 10, (int) ax + 1, y0 + 14, 0xFFFFFFFF);
        // Balls.
        var it = balls.iterator();
        while (it.hasNext()) {
            Ball b = it.next();
            long t = now - b.startMs;
            // Balls not yet released are not drawn.
            if (t < 0) continue;
            int steps = b.path.length - 1;
            // progress counts the rows passed, including fractions of a row.
            float progress = t / (float) ROW_MS;
            // A ball stops being drawn one row-time after it lands, and it is removed from the
            // list once more than eight row-times have passed since landing.
            if (progress >= steps + 1) {
                if (progress > steps + 8) it.remove();
                continue;
            }
            // For one row-time the ball sits in the slot the server gave it.
            if (progress >= steps) {
                // Landed: the win shows once.
                if (!b.landed) {
                    b.landed = true;
                    if (b.tickets > 0) {
                        // Pitch rises with the win: 50 tickets gives 1.7, and 80 or more caps it
                        // at 2.0.
                        queueChime(0, 0, 1.2f + Math.min(0.8f, b.tickets / 100f));
                        burst(px((b.slot + 0.5) * peg), slotY, 12, b.golden ? 0xFFFFD54F : 0xFF39FF6A, 0.08f);
                        status(Component.translatable("minigamesarcade.plinko.won", b.tickets).getString(), 0xFFFFD54F);
                    }
                }
                ArcadeFrame.disc(g, px((b.slot + 0.5) * peg), slotY + 4, 3, b.golden ? 0xFFFFD54F : 0xFFE6ECFF);
                continue;
            }
            // Example: a progress of 3.25 puts the ball a quarter of the way from path[3] to
            // path[4], lifted by sin(0.25π) * 3 ≈ 2.1 pixels.
            int i = (int) progress;
            float f = progress - i;
            double x = b.path[i] + (b.path[i + 1] - b.path[i]) * f;
            // A small hop over each peg.
            float y = top + (i + f) * rowH - (float) Math.sin(f * Math.PI) * 3f;
            ArcadeFrame.disc(g, px(x), y, 3, b.golden ? 0xFFFFD54F : 0xFFE6ECFF);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        String wallet = ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ClientArcadeState.wallet());
        ArcadeFrame.scaledText(g, font, wallet, x0 + 128, panelTop + 10, 0.75f, 0xFFFFD54F, true);
    }
}
