/*
 * Drives the garden defense cabinet through a phase machine. MENU and SHOP edit the loadout and
 * buy from the server's view; start sends the choice and waits; onStarted builds a local
 * GardenSim.Live from the server's seed and moves to PLAY; submit and onResult lead to DONE. Each
 * phase change goes through show, whose rebuild lets init lay out only the current phase's
 * buttons. During PLAY, tick steps the simulation once per client tick, and clicks become packed
 * actions that are recorded only if the simulation accepts them. onStarted, onProgress and
 * onResult drop payloads for another machine position.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.network.GardenNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Garden Defense: pick an unlocked level and the deck (owned cards, up to the deck's slots), START
 * ({@link GardenNetworking.StartPayload}), then defend the lawn: pick a card (click it or keys 1-9)
 * and click a cell to plant it, right-click a plant to dig it up. The run plays here in
 * {@link GardenSim.Live}, one tick per client tick; every accepted action is recorded in the
 * replay's format and the list goes to the server at the end ({@link GardenNetworking.SubmitPayload}),
 * also when the player gives up (QUIT or closing). The SHOP buys cards and deck slots with garden
 * coins ({@link GardenNetworking.BuyPayload}).
 */
public class GardenDefenseScreen extends CompatScreen implements Streamable {
    /**
     * SW×SH is the cabinet interior; CELL_W and CELL_H give one lawn cell in pixels.
     */
    private static final int SW = 290, SH = 196, CELL_W = 28, CELL_H = 26;
    /**
     * Three-letter labels indexed by card id, matching CARD_COLORS; used on the card buttons and
     * on planted cells.
     */
    private static final String[] SHORT = {"SUN", "DSP", "WAL", "ICE", "MIN", "TNT", "DBL", "SNP", "MEL"};
    private static final int[] CARD_COLORS = {0xFFFFE04A, 0xFF39FF6A, 0xFF9A9A9A, 0xFF8AD0FF, 0xFFB07040, 0xFFFF4A4A,
            0xFF2EC85A, 0xFFB05CFF, 0xFF7CFF4C};
    /**
     * Indexed by the mob type from run.mobs(); types 2 and up are also drawn wider.
     */
    private static final int[] MOB_COLORS = {0xFF4A8A4A, 0xFF8AC84A, 0xFF4A5A3A, 0xFF3A2A4A};

    /**
     * WAIT lasts from START until onStarted answers or tick times out after 5 seconds.
     */
    private enum Phase { MENU, SHOP, WAIT, PLAY, DONE }

    private final BlockPos pos;
    private GardenNetworking.View view;
    private List<ScoreEntry> top;
    private Phase phase = Phase.MENU;
    private int level;
    /**
     * Bit mask of the deck: bit c set means card c is in it, so 0b101 holds cards 0 and 2.
     */
    private int loadout;
    private int x0, y0;
    private String status = "";
    private long waitSinceMs;

    // The run.
    private long token;
    @Nullable
    private GardenSim.Live run;
    private int[] deck = new int[0];
    private int selected = -1;
    /**
     * Accepted actions in the order played, each packed as in act.
     */
    private final List<Integer> actions = new ArrayList<>();
    /**
     * The tick the last accepted action applies on; submit's end tick never falls before it.
     */
    private int lastActionTick;
    /**
     * One button per deck slot, in deck order, filled only by initPlay; refreshCards and drawLawn
     * index it by slot.
     */
    private final List<NeonButton> cardButtons = new ArrayList<>();
    @Nullable
    private GardenNetworking.ResultPayload result;

    public GardenDefenseScreen(GardenNetworking.OpenPayload open) {
        super(Component.translatable("block.minigamesarcade.garden_defense"));
        this.pos = open.pos().immutable();
        this.view = open.view();
        this.top = open.top();
        // Opens on the highest unlocked level, clamped into the level range.
        this.level = Math.max(0, Math.min(GardenSim.LEVEL_COUNT - 1, view.unlocked()));
        this.loadout = view.loadout();
    }

    public BlockPos pos() {
        return pos;
    }

    /** The machine sent its layout again (progress and board). */
    public void onOpen(GardenNetworking.OpenPayload open) {
        view = open.view();
        top = open.top();
        // In WAIT, PLAY and DONE only the fields change; the run's buttons stay.
        if (phase == Phase.MENU || phase == Phase.SHOP) rebuildWidgets();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        // Centres the cabinet in the height left after 28 pixels for the bottom row, at least 4
        // from the top, then moves it below the marquee.
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        // Cleared on every layout so it never holds buttons from an earlier one.
        cardButtons.clear();
        int by = y0 + SH - 22;
        switch (phase) {
            case MENU -> initMenu(by);
            case SHOP -> initShop(by);
            case PLAY -> initPlay();
            case DONE -> addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, by, 100, 16,
                    Component.translatable("minigamesarcade.garden.back"), 0xFF3EF0FF, () -> show(Phase.MENU)));
            default -> { }
        }
    }

    private void show(Phase p) {
        phase = p;
        rebuildWidgets();
    }

    private void initMenu(int by) {
        addRenderableWidget(new NeonButton(x0 + 6, y0 + 6, 18, 14, Component.literal("<"), 0xFF3EF0FF, () -> {
            level = Math.max(0, level - 1);
            rebuildWidgets();
        }));
        addRenderableWidget(new NeonButton(x0 + SW - 24, y0 + 6, 18, 14, Component.literal(">"), 0xFF3EF0FF, () -> {
            // ">" stops at the last level and at the highest unlocked level, whichever is lower.
            level = Math.min(Math.min(GardenSim.LEVEL_COUNT - 1, view.unlocked()), level + 1);
            rebuildWidgets();
        }));
        // The deck: every owned card, lit when it is in the loadout.
        int bw = (SW - 12 - 2 * 4) / 5;
        int n = 0;
        for (int c = 0; c < GardenSim.CARDS; c++) {
            if (!view.owns(c)) continue;
            final int card = c;
            // Cards in the deck show their own colour; the others are grey.
            boolean in = (loadout & (1 << c)) != 0;
            addRenderableWidget(new NeonButton(x0 + 6 + (n % 5) * (bw + 2), y0 + 64 + (n / 5) * 16, bw, 14,
                    Component.translatable("minigamesarcade.garden.card." + c), in ? CARD_COLORS[c] : 0xFF4A4A6A, () -> toggle(card))
                    .tag(() -> String.valueOf(GardenSim.Live.cost(card))));
            n++;
        }
        addRenderableWidget(new NeonButton(x0 + 6, by, 70, 16, Component.translatable("minigamesarcade.garden.shop"), 0xFFFFD54F,
                () -> show(Phase.SHOP)));
        NeonButton go = addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, by, 100, 16,
                Component.translatable("minigamesarcade.garden.start"), 0xFF39FF6A, this::start)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.gardenCost(level))));
        // START is disabled with an empty deck.
        go.active = Integer.bitCount(loadout) > 0;
    }

    private void toggle(int card) {
        // Removing a card is always allowed; adding one only while the deck is under view.slots(),
        // so with 3 slots and 3 cards set, the click only rebuilds.
        if ((loadout & (1 << card)) != 0) loadout &= ~(1 << card);
        else if (Integer.bitCount(loadout) < view.slots()) loadout |= 1 << card;
        rebuildWidgets();
    }

    private void initShop(int by) {
        // Two columns of (290 - 12 - 4) / 2 = 137 pixels.
        int bw = (SW - 12 - 4) / 2;
        int n = 0;
        for (int c = 0; c < GardenSim.CARDS; c++) {
            if (view.owns(c)) continue;
            final int card = c;
            NeonButton b = addRenderableWidget(new NeonButton(x0 + 6 + (n % 2) * (bw + 4), y0 + 20 + (n / 2) * 17, bw, 15,
                    Component.translatable("minigamesarcade.garden.card." + c), CARD_COLORS[c],
                    () -> ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, card)))
                    .tag(() -> ArcadeEconomy.GARDEN_CARD_PRICE[card] + "c"));
            // Enabled only with enough coins and when the card isn't locked; the server still
            // answers through onProgress.
            b.active = view.coins() >= ArcadeEconomy.GARDEN_CARD_PRICE[c] && !locked(c);
            n++;
        }
        // A negative price means no more slots: the tag reads MAX and the button stays disabled.
        int slotPrice = ArcadeEconomy.gardenSlotPrice(view.slots());
        NeonButton slot = addRenderableWidget(new NeonButton(x0 + 6, y0 + SH - 42, SW - 12, 15,
                Component.translatable("minigamesarcade.garden.slot", view.slots() + 1), 0xFF3EF0FF,
                () -> ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, GardenNetworking.BUY_SLOT)))
                .tag(() -> slotPrice < 0 ? "MAX" : slotPrice + "c"));
        slot.active = slotPrice >= 0 && view.coins() >= slotPrice;
        addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, by, 100, 16, Component.translatable("minigamesarcade.garden.back"),
                0xFF3EF0FF, () -> show(Phase.MENU)));
    }

    /** A card a level unlocks stays off sale until that level is beaten, as the server sells it. */
    private boolean locked(int card) {
        // The first level whose unlockCard matches decides; a card no level unlocks is never
        // locked.
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++)
            if (GardenSim.LEVELS[l].unlockCard() == card) return !view.beat(l);
        return false;
    }

    private void initPlay() {
        // Shares SW - 60 among the deck, capped at 40: 9 cards get 230 / 9 = 25 pixels. max(1,
        // ...) keeps an empty deck from dividing by zero.
        int bw = Math.min(40, (SW - 60) / Math.max(1, deck.length));
        for (int i = 0; i < deck.length; i++) {
            final int slot = i, card = deck[i];
            // A click selects the slot index, not the card id; act looks the card up through deck.
            cardButtons.add(addRenderableWidget(new NeonButton(x0 + 56 + i * (bw + 2), y0 + 4, bw, 22, Component.literal(SHORT[card]),
                    CARD_COLORS[card], () -> selected = slot).tag(() -> String.valueOf(GardenSim.Live.cost(card)))));
        }
        addRenderableWidget(new NeonButton(x0 + SW - 44, y0 + SH - 18, 40, 14, Component.translatable("minigamesarcade.garden.quit"),
                0xFFFF5252, this::submit));
        refreshCards();
    }

    private void start() {
        // Stops a second START while one is already pending.
        if (phase != Phase.MENU) return;
        phase = Phase.WAIT;
        waitSinceMs = ArcadeFrame.now();
        status = "";
        ClientPlayNetworking.send(new GardenNetworking.StartPayload(pos, level, loadout));
        // The rebuild clears the menu buttons; init adds none in WAIT.
        rebuildWidgets();
    }

    public void onStarted(GardenNetworking.StartedPayload p) {
        // A reply that arrives after tick's 5-second timeout, or one for another machine, is
        // ignored.
        if (phase != Phase.WAIT || !p.pos().equals(pos)) return;
        if (!p.ok()) {
            String key = switch (p.status()) {
                case GardenNetworking.START_NO_FUNDS -> "no_funds";
                case GardenNetworking.START_LOCKED -> "locked";
                default -> "invalid";
            };
            status = Component.translatable("minigamesarcade.garden." + key).getString();
            show(Phase.MENU);
            return;
        }
        // The server's level and loadout replace the local choice, and the run is built from them
        // and the server's seed.
        token = p.token();
        level = p.level();
        loadout = p.loadout();
        deck = GardenSim.cardsOf(p.loadout());
        run = new GardenSim.Live(p.level(), p.seed(), deck);
        actions.clear();
        lastActionTick = 0;
        // The first card is preselected; -1 means nothing can be planted.
        selected = deck.length > 0 ? 0 : -1;
        // Clearing the old result makes drawDone show "..." until the new one arrives.
        result = null;
        show(Phase.PLAY);
    }

    public void onResult(GardenNetworking.ResultPayload payload) {
        if (!payload.pos().equals(pos)) return;
        result = payload;
        view = payload.view();
        show(Phase.DONE);
    }

    /** A shop answer: the new progress and what happened. */
    public void onProgress(GardenNetworking.ProgressPayload payload) {
        if (!payload.pos().equals(pos)) return;
        view = payload.view();
        // Message codes index keys: 1 bought, 2 no_coins, 3 not_for_sale; 0 or an unknown code
        // clears the status.
        String[] keys = {"", "bought", "no_coins", "not_for_sale"};
        int m = payload.message();
        if (m == 1) loadout = view.loadout(); // a bought card may be equipped by the server
        status = m > 0 && m < keys.length ? Component.translatable("minigamesarcade.garden." + keys[m]).getString() : "";
        if (phase == Phase.MENU || phase == Phase.SHOP) rebuildWidgets();
    }

    /** Ends the run (won, lost, out of time or given up) and sends the action list. */
    private void submit() {
        if (phase != Phase.PLAY || run == null) return;
        // The end tick is the later of the simulation tick and the last action's tick, so an
        // action stamped for the next tick still falls inside the run.
        int end = Math.max(run.tick(), lastActionTick);
        int[] list = new int[actions.size()];
        for (int i = 0; i < list.length; i++) list[i] = actions.get(i);
        ClientPlayNetworking.send(new GardenNetworking.SubmitPayload(pos, token, end, list));
        // The phase leaves PLAY right after, so the same run can't be sent twice.
        token = 0;
        show(Phase.DONE);
    }

    private void act(int lane, int col, int card) {
        if (run == null) return;
        // Packs the column into bits 0-3, the lane into 4-6, the card into 7-10 and the tick it
        // applies on (the next one) from bit 11, as long as col, lane and card stay within those
        // widths. Example: lane 2, col 5, card 3 on tick 99 gives 5 + 32 + 384 + 204800 = 205221.
        int action = col | lane << 4 | card << 7 | (run.tick() + 1) << 11;
        // At most 6000 actions are kept; actions that run.act rejects are neither applied nor
        // recorded.
        if (actions.size() < 6000 && run.act(action)) {
            actions.add(action);
            lastActionTick = run.tick() + 1;
        }
    }

    private void refreshCards() {
        if (run == null) return;
        for (int i = 0; i < cardButtons.size(); i++) {
            int card = deck[i];
            // A card is usable only with enough sun and no recharge left.
            cardButtons.get(i).active = run.sun() >= GardenSim.Live.cost(card) && run.recharge(card) == 0;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Without an answer within 5 seconds, the screen returns to the menu.
        if (phase == Phase.WAIT && ArcadeFrame.now() - waitSinceMs > 5000L) show(Phase.MENU);
        if (phase != Phase.PLAY || run == null) return;
        // One simulation step per client tick, then the buttons are refreshed, then the end is
        // checked.
        run.step();
        refreshCards();
        // The run ends either when the simulation is over or when it reaches MAX_TICKS.
        if (run.over() || run.tick() >= GardenSim.MAX_TICKS) submit();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Keys 1-9 pick a deck slot; keys past the deck size are still consumed, so they don't
        // reach super.
        if (phase == Phase.PLAY && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            int slot = key - GLFW.GLFW_KEY_1;
            if (slot < deck.length) selected = slot;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (phase == Phase.PLAY && run != null) {
            int lx = lawnX(), ly = lawnY();
            // floor keeps clicks left of or above the lawn negative, instead of truncating them to
            // cell 0.
            int col = (int) Math.floor((event.x() - lx) / CELL_W), lane = (int) Math.floor((event.y() - ly) / CELL_H);
            if (col >= 0 && col < GardenSim.COLS && lane >= 0 && lane < GardenSim.LANES) {
                // Button 1 (the right button) digs; any other button plants the selected card.
                if (event.button() == 1) act(lane, col, GardenSim.DIG);
                else if (selected >= 0 && selected < deck.length) act(lane, col, deck[selected]);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        // Leaving mid-run gives up: the run so far is still scored.
        if (phase == Phase.PLAY && minecraft != null && minecraft.getConnection() != null) submit();
        super.removed();
    }

    private int lawnX() {
        // Centres the lawn horizontally in the cabinet.
        return x0 + (SW - GardenSim.COLS * CELL_W) / 2;
    }

    private int lawnY() {
        // Leaves room above the lawn for the card row at y0 + 4 to y0 + 26.
        return y0 + 34;
    }

    // --- drawing ---------------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        int cx = x0 + SW / 2;
        switch (phase) {
            case MENU -> {
                GardenSim.Level l = GardenSim.LEVELS[level];
                ArcadeFrame.glowTextCentered(g, font, (level + 1) + ". " + Component.translatable("minigamesarcade.garden.level." + l.id()).getString(),
                        cx, y0 + 9, view.beat(level) ? 0xFFFFD54F : 0xFF39FF6A, 64);
                g.centeredText(font, Component.translatable("minigamesarcade.garden.waves", l.waves()).getString()
                        + "   " + Component.translatable("minigamesarcade.garden.best", view.best()[level]).getString(), cx, y0 + 26, 0xFF8A93A8);
                g.centeredText(font, Component.translatable("minigamesarcade.garden.deck", Integer.bitCount(loadout), view.slots()).getString()
                        + "   " + view.coins() + "c", cx, y0 + 48, 0xFFE6ECFF);
                for (int i = 0; i < Math.min(3, top.size()); i++) {
                    g.centeredText(font, (i + 1) + ". " + top.get(i).name() + "  " + top.get(i).score(), cx, y0 + 120 + i * 10,
                            i == 0 ? 0xFFFFD54F : 0xFFB8C0D8);
                }
                if (!status.isEmpty()) g.centeredText(font, status, cx, y0 + SH - 34, 0xFFFF5252);
            }
            case SHOP -> {
                g.centeredText(font, Component.translatable("minigamesarcade.garden.coins", view.coins()).getString(), cx, y0 + 6, 0xFFFFD54F);
                if (!status.isEmpty()) g.centeredText(font, status, cx, y0 + SH - 56, 0xFF39FF6A);
            }
            // Blinks, switching every 300 ms.
            case WAIT -> ArcadeFrame.scaledText(g, font, (now / 300) % 2 == 0 ? "INSERT COIN" : "", cx, y0 + SH / 2f, 1f, 0xFFFFE04A, true);
            case PLAY -> drawLawn(g, mouseX, mouseY);
            case DONE -> drawDone(g, now, cx);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + SW, y0 + SH);
    }

    private void drawLawn(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (run == null) return;
        g.text(font, "\u2600 " + run.sun(), x0 + 6, y0 + 10, 0xFFFFE04A, true);
        int lx = lawnX(), ly = lawnY();
        for (int lane = 0; lane < GardenSim.LANES; lane++) {
            for (int col = 0; col < GardenSim.COLS; col++) {
                int x = lx + col * CELL_W, y = ly + lane * CELL_H;
                // Alternating shades make a checkerboard.
                g.fill(x, y, x + CELL_W, y + CELL_H, (lane + col) % 2 == 0 ? 0xFF2E6A2E : 0xFF357A35);
                // A negative value means the cell is empty.
                int card = run.plant(lane, col);
                if (card >= 0) {
                    g.fill(x + 4, y + 4, x + CELL_W - 4, y + CELL_H - 4, CARD_COLORS[card]);
                    ArcadeFrame.scaledText(g, font, SHORT[card], x + CELL_W / 2f, y + CELL_H / 2f - 3, 0.6f, 0xFF000000, false);
                }
            }
        }
        // The hovered cell.
        int hc = (int) Math.floor((mouseX - lx) / (double) CELL_W), hl = (int) Math.floor((mouseY - ly) / (double) CELL_H);
        if (hc >= 0 && hc < GardenSim.COLS && hl >= 0 && hl < GardenSim.LANES) {
            g.outline(lx + hc * CELL_W, ly + hl * CELL_H, CELL_W, CELL_H, 0xC0FFFFFF);
        }
        for (double[] s : run.shots()) {
            // s[0] is the lane and s[1] the position in columns; s[2] above 0 picks the light blue
            // colour.
            int x = lx + (int) (s[1] * CELL_W), y = ly + (int) s[0] * CELL_H + CELL_H / 2;
            // Shots past the lawn's right edge aren't drawn.
            if (x < lx + GardenSim.COLS * CELL_W) ArcadeFrame.disc(g, x, y, 2f, s[2] > 0 ? 0xFF8AD0FF : 0xFF7CFF4C);
        }
        for (double[] m : run.mobs()) {
            // m[0] is the type, m[1] the lane, m[2] the position in columns, m[3] the fraction of
            // the red bar over the mob, and m[4] above 0 tints it blue.
            int type = (int) m[0];
            int x = lx + (int) (m[2] * CELL_W), y = ly + (int) m[1] * CELL_H;
            // Mobs more than 4 pixels past the right edge are skipped.
            if (x > lx + GardenSim.COLS * CELL_W + 4) continue;
            int w = type >= 2 ? 14 : 10;
            g.fill(x - w / 2, y + 3, x + w / 2, y + CELL_H - 3, m[4] > 0 ? 0xFF6A8AB8 : MOB_COLORS[type]);
            g.fill(x - w / 2, y + 1, x - w / 2 + (int) (w * m[3]), y + 2, 0xFFFF4A4A);
        }
        if (selected >= 0 && selected < cardButtons.size()) {
            NeonButton b = cardButtons.get(selected);
            g.outline(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4, 0xFFFFFFFF);
        }
        g.text(font, Component.translatable("minigamesarcade.garden.wave", run.wavesCleared(), run.waves()).getString()
                + "   " + run.score(), x0 + 6, y0 + SH - 14, 0xFFE6ECFF, true);
        for (int i = 0; i < deck.length && i < cardButtons.size(); i++) {
            int left = run.recharge(deck[i]);
            if (left > 0) {
                NeonButton b = cardButtons.get(i);
                // The bar scales with recharge ticks over 600, capped at full: 300 left fills half
                // the button.
                g.fill(b.getX(), b.getY() + b.getHeight() - 3, b.getX() + (int) (b.getWidth() * Math.min(1f, left / 600f)),
                        b.getY() + b.getHeight() - 1, 0xC0FFFFFF);
            }
        }
    }

    private void drawDone(GuiGraphicsExtractor g, long now, int cx) {
        // Still null after submit until onResult arrives.
        if (result == null) {
            g.centeredText(font, "...", cx, y0 + SH / 2 - 4, 0xFF8A93A8);
            return;
        }
        // A rejected run shows only the rejection text.
        if (!result.valid()) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.garden.rejected").getString(), cx, y0 + 40, 1.2f,
                    0xFFFF5252, true);
            return;
        }
        ArcadeFrame.neonTitle(g, font, Component.translatable(result.won() ? "minigamesarcade.garden.won" : "minigamesarcade.garden.lost")
                .getString(), cx, y0 + 14, 2f, now);
        ArcadeFrame.scaledText(g, font, String.valueOf(result.score()), cx, y0 + 40, 1.4f, 0xFFFFE04A, true);
        g.centeredText(font, Component.translatable("minigamesarcade.garden.reward", result.tickets(), result.coins()).getString()
                + (result.jackpot() > 0 ? "  " + Component.translatable("minigamesarcade.arcade.jackpot", result.jackpot()).getString() : ""),
                cx, y0 + 62, 0xFF39FF6A);
        if (result.unlockedNext()) {
            g.centeredText(font, Component.translatable("minigamesarcade.garden.unlocked").getString(), cx, y0 + 76, ArcadeFrame.rainbow(now, 0f));
        }
        // The rank is zero-based, so it is shown plus one; a negative rank shows no line.
        if (result.rank() >= 0) {
            g.centeredText(font, Component.translatable("minigamesarcade.garden.rank", result.rank() + 1).getString(), cx, y0 + 90, 0xFFFFD54F);
        }
    }

    /** Streamed to watchers while playing. */
    @Nullable
    @Override
    public BlockPos streamPos() {
        // Streams only during PLAY.
        return phase == Phase.PLAY ? pos : null;
    }

    @Override
    public int[] streamRect() {
        // Widened by 12 on each side and extended up over the marquee.
        return new int[]{Math.max(0, x0 - 12), Math.max(0, y0 - ArcadeFrame.MARQUEE_H - 10), SW + 24, SH + ArcadeFrame.MARQUEE_H + 18};
    }

    @Override
    public boolean isPauseScreen() {
        // The simulation keeps stepping while the screen is open.
        return false;
    }
}
