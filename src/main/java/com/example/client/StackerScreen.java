/*
 * Client side of a Block Stacker run. START asks the server to begin; onBegin stores the run token
 * and seed and sends Ready. After that, the current row's slice position is computed locally from
 * seed, row, width and elapsed milliseconds, and STOP reports the row, elapsed time and left edge.
 * onResult records the kept slice and then starts the next row, enters the row-10 decision, or
 * stops play; onEnd shows the outcome. The flags playing, waiting and deciding drive the buttons
 * through refresh, which runs after each change and on every tick. A non-zero token marks a live
 * run, which removed forfeits.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.StackerRules;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.ShopNetworking;
import com.example.network.StackerNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Block Stacker: START pays, the server answers with the run's token and seed, then each row's
 * slice bounces ({@link StackerRules#leftAt}) until STOP (button, SPACE or ENTER) sends the
 * claimed time and left edge. At row 10 the player takes the minor tickets, a plush, or goes on
 * for the major prize. Closing mid-run forfeits (a pending decision banks the tickets).
 */
public class StackerScreen extends ArcadeShopScreen {
    private static final int COLS = ArcadeEconomy.STACKER_COLS, ROWS = ArcadeEconomy.STACKER_ROWS;
    /**
     * Pixel size of one board cell.
     */
    private static final int CELL = 12;

    /** Each row's lamp colour, bottom row first: a rainbow climbing from red to violet. Read by
     *  StackerMachineRenderer for the machine's lamps. */
    public static final int[] GLOW = new int[ROWS];

    static {
        // Hue steps from 0 to just under 0.8 of the colour wheel across the rows.
        for (int r = 0; r < ROWS; r++) {
            GLOW[r] = ArcadeFrame.hsv(r * 0.8f / ROWS, 0.85f, 1f);
        }
    }

    /**
     * Server-issued run id; 0 means no live run, and payloads carrying any other token are
     * ignored.
     */
    private long token;
    /**
     * Drives the slice's bounce, so client and server can compute the same position for a given
     * time.
     */
    private long seed;
    /**
     * A row is running or counting down to start.
     */
    private boolean playing;
    /**
     * A STOP is in flight; further STOPs are blocked until its result arrives.
     */
    private boolean waiting;
    /**
     * The run sits at the minor prize row and the three choice buttons are shown.
     */
    private boolean deciding;
    /**
     * Current row index, 0 at the bottom.
     */
    private int row;
    private int width;
    /**
     * Time the current row starts moving; before it, STOP is ignored and the row blinks.
     */
    private long rowStartMs;
    /**
     * Kept left edge and width per finished row; width 0 leaves a row unlit.
     */
    private final int[] lefts = new int[ROWS];
    private final int[] widths = new int[ROWS];
    /**
     * Last run's end payload, drawn until the next run begins.
     */
    private StackerNetworking.EndPayload end;
    private NeonButton start;
    private NeonButton stop;
    private final NeonButton[] choices = new NeonButton[3];
    private ItemStack token0;

    /** {@code cabinet}: the run is on an arcade cabinet rather than the stacker machine; it only
     *  changes the title (the server tells them apart by the block at {@code pos}). */
    public StackerScreen(BlockPos pos, boolean cabinet) {
        super(Component.translatable(cabinet ? com.example.arcade.ArcadeGame.BLOCK_STACKER.titleKey() : "block.minigamesarcade.stacker_machine"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        sw = 220;
        // 6 px margin above and below the rows.
        sh = ROWS * CELL + 12;
    }

    @Override
    protected void init() {
        super.init();
        token0 = new ItemStack(ArcadeEconomy.playItem());
        // Side column starts 16 px right of the board and ends 4 px from the panel's edge.
        int bx = x0 + COLS * CELL + 16;
        int bw = sw - COLS * CELL - 20;
        // START and STOP share one position; refresh keeps at most one of them visible.
        start = addRenderableWidget(new NeonButton(bx, y0 + sh - 22, bw, 18,
                Component.translatable("minigamesarcade.stacker.start"), 0xFF39FF6A, this::start)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.STACKER_COST)));
        stop = addRenderableWidget(new NeonButton(bx, y0 + sh - 22, bw, 18,
                Component.translatable("minigamesarcade.stacker.stop"), 0xFFFF3EC8, this::stopRow).tag(() -> "SPACE"));
        String[] keys = {"minigamesarcade.stacker.take_tickets", "minigamesarcade.stacker.take_plush", "minigamesarcade.stacker.go_major"};
        // Parallel to keys and colors; `pick` is copied to a local so each lambda keeps its own
        // choice.
        int[] picks = {StackerNetworking.TAKE_TICKETS, StackerNetworking.TAKE_PLUSH, StackerNetworking.GO_MAJOR};
        int[] colors = {0xFFFFD54F, 0xFF3EF0FF, 0xFFFF3EC8};
        for (int i = 0; i < 3; i++) {
            int pick = picks[i];
            choices[i] = addRenderableWidget(new NeonButton(bx, y0 + 70 + i * 22, bw, 18,
                    Component.translatable(keys[i]), colors[i], () -> decide(pick)));
        }
        refresh();
    }

    private void refresh() {
        // Does nothing until init has created the buttons.
        if (start == null) return;
        // Hidden during a run or decision; enabled only in free play or when the wallet covers the
        // cost.
        start.visible = !playing && !deciding;
        start.active = ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= ArcadeEconomy.STACKER_COST;
        stop.visible = playing;
        // Visible but greyed out while waiting for a result.
        stop.active = playing && !waiting;
        for (NeonButton b : choices) b.visible = deciding;
    }

    private void start() {
        // The run begins only when the server's BeginPayload arrives.
        if (playing || deciding) return;
        ClientPlayNetworking.send(new StackerNetworking.StartPayload(pos));
    }

    public void onBegin(StackerNetworking.BeginPayload p) {
        // Replies meant for another machine are ignored.
        if (!p.pos().equals(pos)) return;
        // OK and FREE both start a run; any other status shows a red message and leaves state as
        // it was.
        if (p.status() != StackerNetworking.OK && p.status() != StackerNetworking.FREE) {
            buzz();
            String key = switch (p.status()) {
                case StackerNetworking.NO_FUNDS -> "minigamesarcade.stacker.no_funds";
                case StackerNetworking.BUSY -> "minigamesarcade.stacker.busy";
                case StackerNetworking.COOLDOWN -> "minigamesarcade.shop.slow";
                default -> "minigamesarcade.shop.invalid";
            };
            status(Component.translatable(key).getString(), 0xFFFF5252);
            return;
        }
        token = p.token();
        seed = p.seed();
        playing = true;
        waiting = false;
        deciding = false;
        end = null;
        row = 0;
        width = StackerRules.width(0, ArcadeEconomy.STACKER_START_WIDTH);
        java.util.Arrays.fill(lefts, 0);
        java.util.Arrays.fill(widths, 0);
        // The server starts the first row 900 ms after it hears Ready.
        rowStartMs = ArcadeFrame.now() + ArcadeEconomy.STACKER_START_DELAY_MS;
        ClientPlayNetworking.send(new StackerNetworking.ReadyPayload(token));
        refresh();
    }

    private int leftNow(long now) {
        // Elapsed time is clamped at 0, so during the countdown the slice sits at its start
        // position.
        return StackerRules.leftAt(seed, row, width, Math.max(0L, now - rowStartMs));
    }

    private void stopRow() {
        long now = ArcadeFrame.now();
        // Ignored unless a row is running, no STOP is in flight and the row has started moving.
        if (!playing || waiting || now < rowStartMs) return;
        waiting = true;
        // Elapsed ms capped to fit an int.
        int t = (int) Math.min(Integer.MAX_VALUE, now - rowStartMs);
        // The same `now` feeds both time and left edge, so the two claims agree.
        ClientPlayNetworking.send(new StackerNetworking.StopPayload(token, row, t, leftNow(now)));
        refresh();
    }

    public void onResult(StackerNetworking.ResultPayload p) {
        // Results for any other token, such as a forfeited run, are dropped.
        if (p.token() != token) return;
        waiting = false;
        // On a reject only `waiting` is cleared, so the player can stop the same row again.
        if (p.status() == StackerNetworking.R_REJECT) {
            refresh();
            return;
        }
        lefts[p.row()] = p.keptLeft();
        widths[p.row()] = p.keptWidth();
        // Shakes when the slice shrank but survived; a kept width of 0 is a miss and does not
        // shake.
        if (p.keptWidth() < width && p.keptWidth() > 0) shake();
        // Pitch rises 0.08 per row: row 0 plays at 0.8, row 5 at 1.2.
        ui(SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f + p.row() * 0.08f, 0.5f);
        // Bursts at the kept slice's centre, e.g. left 2 and width 3 give x0 + 6 + 3.5 * 12 = x0 +
        // 48.
        if (p.perfect()) burst(x0 + 6 + (p.keptLeft() + p.keptWidth() / 2f) * CELL, rowY(p.row()), 10, 0xFFFFFFFF, 0.06f);
        switch (p.status()) {
            case StackerNetworking.R_CONTINUE -> {
                // Next row's width comes from the kept width; it starts moving after the row gap.
                row = p.row() + 1;
                width = StackerRules.width(row, p.keptWidth());
                rowStartMs = ArcadeFrame.now() + ArcadeEconomy.STACKER_ROW_GAP_MS;
            }
            case StackerNetworking.R_DECISION -> {
                playing = false;
                deciding = true;
                // Row is advanced now, so GO_MAJOR resumes at the next row.
                row = p.row() + 1;
            }
            // Any other status stops play; onEnd then supplies the outcome.
            default -> playing = false;
        }
        refresh();
    }

    private void decide(int choice) {
        // Guards against a second click after the choice is sent.
        if (!deciding) return;
        deciding = false;
        ClientPlayNetworking.send(new StackerNetworking.DecisionPayload(token, choice));
        // GO_MAJOR resumes play at once, sizing the row from the last kept width; row is at least
        // 1 here because onResult advanced it.
        if (choice == StackerNetworking.GO_MAJOR) {
            playing = true;
            width = StackerRules.width(row, widths[row - 1]);
            rowStartMs = ArcadeFrame.now() + ArcadeEconomy.STACKER_ROW_GAP_MS;
        }
        refresh();
    }

    public void onEnd(StackerNetworking.EndPayload p) {
        // Token reset to 0 so closing the screen afterwards sends no forfeit.
        if (p.token() != token) return;
        end = p;
        token = 0;
        playing = false;
        waiting = false;
        deciding = false;
        if (p.outcome() == StackerNetworking.END_MAJOR) {
            confetti(80);
            ui(SoundEvents.PLAYER_LEVELUP, 1f, 0.8f);
        } else if (p.outcome() == StackerNetworking.END_MINOR_TICKETS || p.outcome() == StackerNetworking.END_MINOR_PLUSH) {
            confetti(30);
            ui(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
        } else if (p.outcome() == StackerNetworking.END_LOST) {
            shake();
            buzz();
        }
        refresh();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // SPACE and ENTER stop a running row or start when idle; during a decision they are
        // consumed and do nothing.
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) {
            if (playing) stopRow();
            else if (!deciding) start();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing each tick keeps START's enabled state in line with the wallet.
        refresh();
    }

    @Override
    public void removed() {
        // Forfeits only while a run token is live and a connection exists; clearing the token
        // keeps it to one send.
        if (token != 0 && minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            token = 0;
        }
        super.removed();
    }

    private int rowY(int r) {
        // Row 0 is drawn at the bottom: rowY(0) = y0 + 6 + (ROWS - 1) * CELL.
        return y0 + 6 + (ROWS - 1 - r) * CELL;
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int gx = x0 + 6;
        for (int r = 0; r < ROWS; r++) {
            int y = rowY(r);
            for (int c = 0; c < COLS; c++) {
                // Finished rows light the cells of their kept slice.
                boolean lit = widths[r] > 0 && c >= lefts[r] && c < lefts[r] + widths[r];
                // The running row is drawn from the live slice position instead.
                if (playing && r == row) {
                    int l = leftNow(now);
                    // Blinks until the row starts moving.
                    lit = c >= l && c < l + width && (now >= rowStartMs || now / 120 % 2 == 0);
                }
                // Live row white, settled cells in their row colour, unlit cells in the row colour
                // at alpha 40.
                int col = lit ? (playing && r == row ? 0xFFFFFFFF : GLOW[r]) : ArcadeFrame.withAlpha(GLOW[r], 40);
                // A 1 px inset on each side leaves a gap between cells.
                g.fill(gx + c * CELL + 1, y + 1, gx + (c + 1) * CELL - 1, y + CELL - 1, col);
            }
        }
        // Prize lines: minor at row 10, major at the top.
        int minorY = rowY(ArcadeEconomy.STACKER_MINOR_ROW - 1);
        // Drawn 1 px above the minor row's top edge.
        g.fill(gx, minorY - 1, gx + COLS * CELL, minorY, 0xFFFFD54F);
        // Major line sits just above the top row.
        g.fill(gx, rowY(ROWS - 1) - 1, gx + COLS * CELL, rowY(ROWS - 1), 0xFFFF3EC8);

        int tx = x0 + COLS * CELL + 16;
        // Centre of the side column.
        int cx = tx + (sw - COLS * CELL - 20) / 2;
        // Capped at ROWS because row can reach ROWS after the last result.
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.row", Math.min(row + 1, ROWS), ROWS).getString(),
                cx, y0 + 8, 0.8f, 0xFFE6ECFF, false);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.minor", ArcadeEconomy.STACKER_MINOR_TICKETS).getString(),
                cx, y0 + 22, 0.6f, 0xFFFFD54F, false);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.major", ArcadeEconomy.STACKER_MAJOR_TICKETS).getString(),
                cx, y0 + 32, 0.6f, 0xFFFF3EC8, false);
        ArcadeFrame.scaledText(g, font, "Pot " + ClientArcadeState.pot(), cx, y0 + 42, 0.6f, 0xFF39FF6A, false);
        if (deciding) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.decide").getString(), cx, y0 + 56, 0.7f,
                    ArcadeFrame.rainbow(now, 0f), true);
        } else if (end != null) {
            // The translation key ends with the outcome number.
            String outcome = Component.translatable("minigamesarcade.stacker.end." + end.outcome()).getString();
            ArcadeFrame.scaledText(g, font, outcome, cx, y0 + 60, 0.9f, 0xFFFFD54F, true);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.score", end.score()).getString(),
                    cx, y0 + 74, 0.7f, 0xFFE6ECFF, false);
            if (end.tickets() > 0) {
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.tickets", end.tickets()).getString(),
                        cx, y0 + 84, 0.7f, 0xFF39FF6A, false);
            }
            if (!end.prize().isEmpty()) ArcadeFrame.itemIcon(g, end.prize(), cx - 8, y0 + 94, 16);
            // A negative rank means no leaderboard place; the rank is shown 1-based.
            if (end.rank() >= 0) {
                ArcadeFrame.scaledText(g, font, "#" + (end.rank() + 1), cx, y0 + 114, 0.8f, ArcadeFrame.rainbow(now, 0f), true);
            }
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // Shows FREE in free play, otherwise the wallet count.
        chip(g, x0, panelTop + 2, 70, token0, ClientArcadeState.freePlay() ? "FREE" : "x " + ClientArcadeState.wallet(), 0xFFFFD54F, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stacker.hint").getString(),
                x0 + sw / 2f + 36, panelTop + 9, 0.6f, 0xFF8A93A8, false);
    }
}
