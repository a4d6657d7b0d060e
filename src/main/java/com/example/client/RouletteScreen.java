/*
 * The roulette table's client screen keeps two per-spot token arrays. `pending` holds chips the
 * player has stacked on this screen, and `mine` holds the bets the server reports as placed. Board
 * clicks add or take off the selected chip amount in `pending`, checked against per-spot and
 * per-round caps that count both arrays. BET packs `pending` into a CommitPayload. The server's
 * MinePayload reply rewrites `mine` and clears `pending` once the commit is acknowledged. Drawing
 * reads the table block entity every frame for phase, countdown, winning number and history, so
 * the screen keeps no copy of the table's state.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RouletteRules;
import com.example.block.entity.RouletteBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.network.RouletteNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The roulette betting board. Pick a chip (1, 2 or 5 tokens), click spots to stack chips
 * (right-click takes one off), BET commits them, SPIN asks the table to spin early. The phase and
 * countdown come from the table; the player's own bets and the result from {@code MinePayload}.
 * Spots: 0..36 numbers, 37..39 dozens, 40..42 columns, 43 low, 44 even, 45 red, 46 black, 47 odd,
 * 48 high.
 */
public class RouletteScreen extends ArcadeShopScreen implements Streamable {
    /**
     * Pixel size of one number cell; the board is 14 cells wide: the zero, 12 number columns and
     * the wider column-bet cells.
     */
    private static final int CW = 15, CH = 15;
    /**
     * Spot indices run 0..48 and index both `pending` and `mine`.
     */
    private static final int SPOTS = 49;
    /**
     * Labels for spots 43..48, read as OUTSIDE[spot - 43].
     */
    private static final String[] OUTSIDE = {"1-18", "EVEN", "RED", "BLACK", "ODD", "19-36"};

    /**
     * Token amount one click adds or removes; starts at the first chip value.
     */
    private int chip = ArcadeEconomy.ROULETTE_CHIPS[0];
    /**
     * Tokens per spot stacked locally but not yet sent.
     */
    private final int[] pending = new int[SPOTS];
    /**
     * Tokens per spot the server says are placed; wholly overwritten by each MinePayload.
     */
    private final int[] mine = new int[SPOTS];
    /**
     * -1 means no result has arrived yet, which hides the result badge.
     */
    private int lastResult = -1;
    private int lastPaid;
    /**
     * One button per chip value, in ROULETTE_CHIPS order; tick uses the same index to find the
     * selected one.
     */
    private final NeonButton[] chips = new NeonButton[ArcadeEconomy.ROULETTE_CHIPS.length];
    private ItemStack token;

    public RouletteScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.roulette_table"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // 14 cells of 15 px is 210, plus 28 of margin, giving 238 px.
        sw = CW * 14 + 28;
        sh = 130;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        // Button row sits 20 px above the panel's bottom edge.
        int by = y0 + sh - 20;
        // Indexed by chip index, so ROULETTE_CHIPS must have no more than three entries.
        int[] colors = {0xFF39FF6A, 0xFF3EF0FF, 0xFFFF3EC8};
        for (int i = 0; i < chips.length; i++) {
            // Copied to a local so each button's lambda keeps its own value.
            int c = ArcadeEconomy.ROULETTE_CHIPS[i];
            chips[i] = addRenderableWidget(new NeonButton(x0 + 4 + i * 28, by, 25, 16, Component.literal(String.valueOf(c)),
                    colors[i], () -> chip = c));
        }
        // CLEAR empties only the pending chips; bets already placed stay.
        addRenderableWidget(new NeonButton(x0 + 92, by, 40, 16, Component.translatable("minigamesarcade.roulette.clear"),
                0xFFFF5252, () -> java.util.Arrays.fill(pending, 0)));
        addRenderableWidget(new NeonButton(x0 + 136, by, 46, 16, Component.translatable("minigamesarcade.roulette.bet"),
                0xFFFFD54F, this::commit));
        // Width sw - 190 makes the button end 4 px from the right edge (186 + sw - 190 = sw - 4).
        addRenderableWidget(new NeonButton(x0 + 186, by, sw - 190, 16, Component.translatable("minigamesarcade.roulette.spin"),
                0xFF39FF6A, () -> ClientPlayNetworking.send(new RouletteNetworking.SpinPayload(pos))));
    }

    private int sum(int[] a) {
        int s = 0;
        for (int v : a) s += v;
        return s;
    }

    /**
     * Sends one int per spot with pending tokens, e.g. 3 tokens on spot 45 become (45 << 8) | 3 =
     * 11523. `pending` is left as is here; onMine clears it when the server acknowledges.
     */
    private void commit() {
        List<Integer> list = new ArrayList<>();
        for (int spot = 0; spot < SPOTS; spot++) {
            // Each chip packs the spot above the low byte and the tokens in it.
            if (pending[spot] > 0) list.add((spot << 8) | pending[spot]);
        }
        // Nothing stacked: buzz and send nothing.
        if (list.isEmpty()) {
            buzz();
            return;
        }
        ClientPlayNetworking.send(new RouletteNetworking.CommitPayload(pos, list));
    }

    public void onMine(RouletteNetworking.MinePayload p) {
        // Copies the server's bet list by index; a shorter list zeroes the remaining spots and
        // entries past 48 are ignored.
        for (int i = 0; i < SPOTS; i++) mine[i] = i < p.bets().size() ? p.bets().get(i) : 0;
        switch (p.status()) {
            case RouletteNetworking.OK -> {
                // A real result means a round finished; NO_RESULT means this reply only
                // acknowledges bets.
                if (p.result() != RouletteNetworking.NO_RESULT) {
                    lastResult = p.result();
                    lastPaid = p.paid();
                    if (p.paid() > 0) {
                        confetti(30);
                        ui(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
                        status(Component.translatable("minigamesarcade.roulette.won", p.result(), p.paid()).getString(), 0xFFFFD54F);
                    } else {
                        status(Component.translatable("minigamesarcade.roulette.lost", p.result()).getString(), 0xFF8A93A8);
                    }
                } else if (sum(pending) > 0) {
                    // The commit went through: the chips are now on the table.
                    java.util.Arrays.fill(pending, 0);
                    queueChime(0, 2, 1.5f);
                }
            }
            // On any failure `pending` is kept, so the player can adjust and press BET again.
            case RouletteNetworking.NO_FUNDS -> fail("minigamesarcade.roulette.no_funds");
            case RouletteNetworking.CLOSED -> fail("minigamesarcade.roulette.closed");
            case RouletteNetworking.LIMIT -> fail("minigamesarcade.roulette.limit");
            // Unknown statuses show nothing, though `mine` was still updated above.
            default -> { }
        }
    }

    private void fail(String key) {
        buzz();
        status(Component.translatable(key).getString(), 0xFFFF5252);
    }

    /**
     * Shop results play no part on this screen.
     */
    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    // --- the board -------------------------------------------------------------------------------

    private int boardX() {
        // Left edge of the zero cell; numbers start one cell width to its right.
        return x0 + 4;
    }

    private int boardY() {
        // Leaves 22 px at the top for the phase and result line.
        return y0 + 22;
    }

    /** {x, y, w, h} of a spot's cell. */
    private int[] cell(int spot) {
        // Numbers fill three rows per column with 1 at the bottom: spot 1 gives col 0, row 2; spot
        // 3 gives col 0, row 0; spot 36 gives col 11, row 0. Dozens span four columns below;
        // column bets sit right of column 11 with 40 at the bottom; outside bets span two columns
        // in the fifth row.
        int bx = boardX() + CW, by = boardY();
        if (spot == 0) return new int[]{boardX(), by, CW, CH * 3};
        if (spot <= 36) {
            int col = (spot - 1) / 3, row = 2 - (spot - 1) % 3;
            return new int[]{bx + col * CW, by + row * CH, CW, CH};
        }
        if (spot <= 39) return new int[]{bx + (spot - 37) * CW * 4, by + CH * 3, CW * 4, CH};
        if (spot <= 42) return new int[]{bx + 12 * CW, by + (2 - (spot - 40)) * CH, CW + 8, CH};
        return new int[]{bx + (spot - 43) * CW * 2, by + CH * 4, CW * 2, CH};
    }

    private int spotAt(double mx, double my) {
        // Cells do not overlap, so the first hit is the only one; -1 when the point is off the
        // board.
        for (int spot = 0; spot < SPOTS; spot++) {
            int[] c = cell(spot);
            if (mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + c[3]) return spot;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        int spot = spotAt(event.x(), event.y());
        if (spot < 0) return false;
        // Right-click removes one chip's worth from `pending`, floored at 0; placed bets in `mine`
        // can't be removed here.
        if (event.button() == 1) {
            pending[spot] = Math.max(0, pending[spot] - chip);
        } else if (mine[spot] + pending[spot] + chip > ArcadeEconomy.ROULETTE_MAX_PER_SPOT
                || sum(mine) + sum(pending) + chip > ArcadeEconomy.ROULETTE_MAX_PER_ROUND) {
            // Both caps count placed plus pending tokens plus the chip being added.
            fail("minigamesarcade.roulette.limit");
        } else {
            pending[spot] += chip;
            ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.4f);
        }
        // Every click on a spot is consumed, even a rejected one.
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // The selected chip's button is disabled, which marks it as chosen.
        for (int i = 0; i < chips.length; i++) chips[i].active = ArcadeEconomy.ROULETTE_CHIPS[i] != chip;
    }

    private static int numberColor(int n) {
        if (n == 0) return 0xFF1E8C3A;
        // Uses spot 45 (red) as a lookup: a number on which a red bet wins is drawn red; all other
        // non-zero numbers are drawn black.
        return RouletteRules.wins(45, n) ? 0xFFC81E28 : 0xFF202028;
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // Null when there is no level or the block at pos is not a roulette table; the phase line
        // is then blank.
        RouletteBlockEntity be = minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof RouletteBlockEntity r ? r : null;
        // The table's phase and countdown along the top.
        String phase;
        if (be == null) {
            phase = "";
        } else {
            // Ticks left in the phase, clamped at 0 once phaseEnd has passed.
            long left = Math.max(0, be.phaseEnd() - minecraft.level.getGameTime());
            phase = switch (be.phase()) {
                // Rounds ticks up to whole seconds: 21 ticks gives 2, 20 gives 1, 0 gives 0.
                case RouletteBlockEntity.BETTING -> Component.translatable("minigamesarcade.roulette.betting", (left + 19) / 20).getString();
                case RouletteBlockEntity.SPINNING -> Component.translatable("minigamesarcade.roulette.spinning").getString();
                case RouletteBlockEntity.RESULT -> Component.translatable("minigamesarcade.roulette.result", be.number()).getString();
                default -> Component.translatable("minigamesarcade.roulette.place").getString();
            };
        }
        g.text(font, phase, x0 + 4, y0 + 6, 0xFFE6ECFF, false);
        if (lastResult >= 0) {
            // E.g. result 17 with 10 paid reads "17  +10"; a loss shows the number alone.
            String last = lastResult + (lastPaid > 0 ? "  +" + lastPaid : "");
            g.fill(x0 + sw - 50, y0 + 3, x0 + sw - 4, y0 + 16, numberColor(lastResult));
            g.text(font, last, x0 + sw - 46, y0 + 6, 0xFFFFFFFF, true);
        }
        int hover = spotAt(mouseX, mouseY);
        for (int spot = 0; spot < SPOTS; spot++) {
            int[] c = cell(spot);
            // Numbers use their roulette colour, RED and BLACK spots match theirs, and all other
            // spots are felt green.
            int bg = spot <= 36 ? numberColor(spot) : spot == 45 ? 0xFFC81E28 : spot == 46 ? 0xFF202028 : 0xFF14402A;
            // Winning spots light up only during the RESULT phase and use the table's number, not
            // lastResult.
            boolean won = be != null && be.phase() == RouletteBlockEntity.RESULT && RouletteRules.wins(spot, be.number());
            g.fill(c[0], c[1], c[0] + c[2], c[1] + c[3], bg);
            // Outline priority: rainbow for a winning spot, then white under the mouse, then grey.
            g.outline(c[0], c[1], c[2], c[3], won ? ArcadeFrame.rainbow(now, 0f) : spot == hover ? 0xFFFFFFFF : 0xFF6A7A6A);
            // Dozens read "1 12" to "3 12"; column bets read "2:1".
            String label = spot <= 36 ? String.valueOf(spot) : spot <= 39 ? (spot - 36) + " 12"
                    : spot <= 42 ? "2:1" : OUTSIDE[spot - 43];
            ArcadeFrame.scaledText(g, font, label, c[0] + c[2] / 2f, c[1] + c[3] / 2f - 2, 0.5f, 0xFFFFFFFF, false);
            // Placed and pending tokens shown as one count; any pending tokens on the spot turn
            // the whole disc cyan.
            int chips = mine[spot] + pending[spot];
            if (chips > 0) {
                // A chip: gold for placed tokens, cyan while still pending.
                float chipX = c[0] + c[2] - 4, chipY = c[1] + 4;
                ArcadeFrame.disc(g, chipX, chipY, 3.5f, pending[spot] > 0 ? 0xFF3EF0FF : 0xFFFFD54F);
                ArcadeFrame.scaledText(g, font, String.valueOf(chips), chipX, chipY - 1.5f, 0.4f, 0xFF000000, false);
            }
        }
        // Totals line: placed tokens, then pending tokens.
        String bets = Component.translatable("minigamesarcade.roulette.mine", sum(mine), sum(pending)).getString();
        ArcadeFrame.scaledText(g, font, bets, x0 + sw / 2f, boardY() + CH * 5 + 3, 0.6f, 0xFF8A93A8, false);
        // The last results, newest first.
        if (be != null) {
            // Badges are laid out right to left from 4 px inside the right edge.
            int hx = x0 + sw - 4;
            for (int n : be.history()) {
                String s = String.valueOf(n);
                // Half-scale text width plus 4 px of padding.
                int w = font.width(s) / 2 + 4;
                hx -= w + 1;
                // Stops before crossing the panel's middle; older entries are not drawn.
                if (hx < x0 + sw / 2) break;
                g.fill(hx, boardY() + CH * 5 + 2, hx + w, boardY() + CH * 5 + 9, numberColor(n));
                ArcadeFrame.scaledText(g, font, s, hx + w / 2f, boardY() + CH * 5 + 3, 0.5f, 0xFFFFFFFF, false);
            }
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // Shows FREE in free play, otherwise the wallet count.
        chip(g, x0, panelTop + 2, 70, token, ClientArcadeState.freePlay() ? "FREE" : "x " + ClientArcadeState.wallet(), 0xFFFFD54F, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.roulette.hint").getString(),
                x0 + sw / 2f + 36, panelTop + 9, 0.6f, 0xFF8A93A8, false);
    }

    @Override
    public BlockPos streamPos() {
        // The table's position, for Streamable.
        return pos;
    }
}
