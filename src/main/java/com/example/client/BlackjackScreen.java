/*
 * Runs the client side of a blackjack seat: buttons and keys send deal, hit, stand, double and
 * leave actions to the server, and onState replaces the shown hands, bet, result and payout with
 * each server update. refresh() keeps the buttons in step with that state and the wallet, and runs
 * after init, after each update and every tick. The hands are painted on green felt inside the
 * shared cabinet, with the result or title in the middle and a token chip on the panel.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BlackjackRules;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.network.BlackjackNetworking;
import com.example.network.ShopNetworking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Blackjack against the house: a bet button deals (2, 4 or 10 tokens), then HIT (H), STAND (S)
 * and DOUBLE (D); SPACE deals again with the last bet. The server owns the deck and sends the
 * hands; closing the screen leaves the table (a hand in play is stood).
 */
public class BlackjackScreen extends ArcadeShopScreen implements Streamable {
    /**
     * Cards are encoded as suit × 13 + rank, with negative values for face-down cards.
     */
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    /**
     * Spade, heart, club, diamond: the odd suit indices are the red ones, matching the colour test
     * in hand().
     */
    private static final String[] SUITS = {"\u2660", "\u2665", "\u2663", "\u2666"};

    /**
     * phase, the hands, bet, result, paid and canDouble mirror the last server update and are
     * written only by onState.
     */
    private int phase = BlackjackNetworking.PHASE_BETTING;
    private List<Integer> player = List.of();
    private List<Integer> dealer = List.of();
    private int bet;
    private int result = BlackjackNetworking.RESULT_NONE;
    private int paid;
    private boolean canDouble;
    /**
     * The bet SPACE and ENTER deal again; it starts at the first allowed bet and changes only when
     * a deal is sent.
     */
    private int lastBet = ArcadeEconomy.BLACKJACK_BETS[0];
    private final NeonButton[] bets = new NeonButton[ArcadeEconomy.BLACKJACK_BETS.length];
    private NeonButton hit, stand, dbl;
    private ItemStack token;

    public BlackjackScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.blackjack_table"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        sw = 230;
        sh = 140;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        int by = y0 + sh - 20;
        int bw = 60, gap = 5;
        // Three 60 px buttons with two 5 px gaps need 190 px, so on the 230 px screen the row
        // starts 20 px in.
        int bx = x0 + (sw - bw * 3 - gap * 2) / 2;
        int[] colors = {0xFF39FF6A, 0xFF3EF0FF, 0xFFFF3EC8};
        for (int i = 0; i < bets.length; i++) {
            int amount = ArcadeEconomy.BLACKJACK_BETS[i];
            // amount is captured per button, so each sends its own bet; the tag shows FREE instead
            // of the price in free play.
            bets[i] = addRenderableWidget(new NeonButton(bx + i * (bw + gap), by, bw, 16,
                    Component.translatable("minigamesarcade.blackjack.deal"), colors[i], () -> deal(amount))
                    .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(amount)));
        }
        // Hit, stand and double take the same three slots as the bet buttons; refresh() shows one
        // set or the other by phase.
        hit = addRenderableWidget(new NeonButton(bx, by, bw, 16, Component.translatable("minigamesarcade.blackjack.hit"),
                0xFF39FF6A, () -> act(BlackjackNetworking.ACTION_HIT)).tag(() -> "H"));
        stand = addRenderableWidget(new NeonButton(bx + bw + gap, by, bw, 16, Component.translatable("minigamesarcade.blackjack.stand"),
                0xFFFFD54F, () -> act(BlackjackNetworking.ACTION_STAND)).tag(() -> "S"));
        dbl = addRenderableWidget(new NeonButton(bx + 2 * (bw + gap), by, bw, 16, Component.translatable("minigamesarcade.blackjack.double"),
                0xFFFF3EC8, () -> act(BlackjackNetworking.ACTION_DOUBLE)).tag(() -> "D"));
        refresh();
    }

    private boolean playing() {
        return phase == BlackjackNetworking.PHASE_PLAYING;
    }

    private void refresh() {
        // refresh() can run from onState or tick before init has built the buttons; hit is created
        // after the bet buttons, so a non-null hit means every button exists.
        if (hit == null) return;
        boolean playing = playing();
        for (int i = 0; i < bets.length; i++) {
            bets[i].visible = !playing;
            // A bet button can be pressed only when the wallet covers it, unless play is free.
            bets[i].active = ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= ArcadeEconomy.BLACKJACK_BETS[i];
        }
        hit.visible = stand.visible = dbl.visible = playing;
        // Doubling stakes the same bet again, so it needs the server's permission and a wallet
        // holding at least the current bet.
        dbl.active = canDouble && (ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= bet);
    }

    private void deal(int amount) {
        // A deal during a hand is dropped here; lastBet is recorded before sending so a refusal
        // message can name the amount tried.
        if (playing()) return;
        lastBet = amount;
        ClientPlayNetworking.send(new BlackjackNetworking.ActionPayload(pos, BlackjackNetworking.ACTION_DEAL, amount));
    }

    private void act(int action) {
        if (!playing()) return;
        // Hit and stand are sent whenever a hand is in play, double only when the last update
        // allowed it; these actions carry no amount.
        if (action == BlackjackNetworking.ACTION_DOUBLE && !canDouble) return;
        ClientPlayNetworking.send(new BlackjackNetworking.ActionPayload(pos, action, 0));
    }

    public void onState(BlackjackNetworking.StatePayload p) {
        if (p.result() == BlackjackNetworking.RESULT_NO_FUNDS) {
            buzz();
            // A refused double names the hand's bet; a refused deal names the bet that was
            // attempted.
            status(Component.translatable("minigamesarcade.coin.need", p.phase() == BlackjackNetworking.PHASE_PLAYING ? p.bet() : lastBet).getString(), 0xFFFFB74D);
            // A refused double keeps the hand in play; a refused deal changes nothing.
            if (p.phase() != BlackjackNetworking.PHASE_PLAYING) {
                refresh();
                return;
            }
        }
        // Counting cards before and after plays the dealing sound only when an update adds cards.
        int before = player.size() + dealer.size();
        phase = p.phase();
        player = BlackjackNetworking.StatePayload.cards(p.player());
        dealer = BlackjackNetworking.StatePayload.cards(p.dealer());
        bet = p.bet();
        result = p.result();
        paid = p.paid();
        canDouble = p.canDouble();
        if (player.size() + dealer.size() > before) ui(SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.6f);
        if (phase == BlackjackNetworking.PHASE_OVER) {
            switch (result) {
                case BlackjackNetworking.RESULT_BLACKJACK, BlackjackNetworking.RESULT_WIN, BlackjackNetworking.RESULT_DEALER_BUST -> {
                    // A natural blackjack gets 60 confetti pieces and any other win 24; results
                    // not listed here stay quiet.
                    confetti(result == BlackjackNetworking.RESULT_BLACKJACK ? 60 : 24);
                    ui(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f, 0.6f);
                }
                case BlackjackNetworking.RESULT_BUST, BlackjackNetworking.RESULT_LOSE -> buzz();
                default -> { }
            }
        }
        refresh();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // The action keys work only during a hand and SPACE/ENTER only outside one; every other
        // key falls through to the base screen.
        if (playing()) {
            if (key == GLFW.GLFW_KEY_H) { act(BlackjackNetworking.ACTION_HIT); return true; }
            if (key == GLFW.GLFW_KEY_S) { act(BlackjackNetworking.ACTION_STAND); return true; }
            if (key == GLFW.GLFW_KEY_D) { act(BlackjackNetworking.ACTION_DOUBLE); return true; }
        } else if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) {
            deal(lastBet);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Override
    public void removed() {
        // LEAVE is sent only while a connection exists, so closing after a disconnect sends
        // nothing; the base class then drops chimes and particles.
        if (minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new BlackjackNetworking.ActionPayload(pos, BlackjackNetworking.ACTION_LEAVE, 0));
        }
        super.removed();
    }

    private void hand(GuiGraphicsExtractor g, List<Integer> cards, int y, String label) {
        int x = x0 + 10;
        g.text(font, label, x, y + 8, 0xFFE6ECFF, false);
        // Cards begin 44 px right of the label and step 23 px: 20 px wide plus a 3 px gap.
        x += 44;
        for (int c : cards) {
            // Face-down cards are plain purple backs with no rank or suit.
            g.fill(x, y, x + 20, y + 28, c < 0 ? 0xFF5A2A7A : 0xFFF4F0E8);
            g.outline(x, y, 20, 28, 0xFF000000);
            if (c >= 0) {
                int col = (c / 13) % 2 == 1 ? 0xFFC81E28 : 0xFF141414;
                g.text(font, RANKS[c % 13], x + 2, y + 2, col, false);
                g.text(font, SUITS[(c / 13) % 4], x + 11, y + 18, col, false);
            }
            x += 23;
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // Rows stack top to bottom: dealer at y0 + 8, player at y0 + 46, result at y0 + 82, stake
        // at y0 + 100 and the buttons at y0 + 120.
        g.fillGradient(x0, y0, x0 + sw, y0 + sh, 0xFF0E4A2A, 0xFF06281A);
        if (!dealer.isEmpty()) {
            hand(g, dealer, y0 + 8, Component.translatable("minigamesarcade.blackjack.dealer", BlackjackRules.total(dealer)).getString());
        }
        if (!player.isEmpty()) {
            hand(g, player, y0 + 46, Component.translatable("minigamesarcade.blackjack.you", BlackjackRules.total(player)).getString());
        }
        int cx = x0 + sw / 2;
        // The result text comes from a translation key ending in the result number, with paid as
        // its argument; the neon title shows only while no player cards are dealt.
        if (phase == BlackjackNetworking.PHASE_OVER && result != BlackjackNetworking.RESULT_NONE) {
            String text = Component.translatable("minigamesarcade.blackjack.result." + result, paid).getString();
            boolean won = result == BlackjackNetworking.RESULT_BLACKJACK || result == BlackjackNetworking.RESULT_WIN
                    || result == BlackjackNetworking.RESULT_DEALER_BUST;
            ArcadeFrame.scaledText(g, font, text, cx, y0 + 82, 1.1f, won ? 0xFFFFD54F : 0xFFFF8A80, true);
        } else if (player.isEmpty()) {
            ArcadeFrame.neonTitle(g, font, Component.translatable("minigamesarcade.blackjack.title").getString(), cx, y0 + 40, 1.6f, now);
        }
        if (bet > 0) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.blackjack.stake", bet).getString(),
                    cx, y0 + 100, 0.7f, 0xFFE6ECFF, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // Replaces the default wallet readout with a token chip showing the balance, or FREE in
        // free play.
        chip(g, x0, panelTop + 2, 70, token, ClientArcadeState.freePlay() ? "FREE" : "x " + ClientArcadeState.wallet(), 0xFFFFD54F, now);
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }
}
