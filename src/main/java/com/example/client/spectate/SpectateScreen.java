/*
 * Keeps one watcher's client-side view of a streamed cabinet, keyed by its block position.
 * ended(), cheered() and bets() take in news from outside and update fields. Each of them, along
 * with init() and tick(), ends in refresh(), which switches the bet buttons on only while
 * bookOpen() holds. The betting countdown runs locally: a snapshot keeps the milliseconds left as
 * sent, and msLeft() subtracts the time since it arrived. Each frame pulls the latest feed from
 * StreamClient and draws it or a status line, then the cheer popups and the betting text, and the
 * widgets last.
 */
package com.example.client.spectate;

import com.example.arcade.ArcadeEconomy;
import com.example.client.ArcadeFrame;
import com.example.client.NeonButton;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.RenderPipelines;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.SpectateNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Watching another player's arcade screen: the live feed from {@link StreamClient}, six cheer
 * buttons ({@link SpectateNetworking.CheerPayload}, kinds 0-5), and the betting table for the
 * current run: beats-their-best or falls-short at each of {@link ArcadeEconomy#BET_STAKES} while the
 * book is open ({@link SpectateNetworking.BetPayload}). Closing stops watching
 * ({@link SpectateNetworking.UnwatchPayload}).
 */
public class SpectateScreen extends CompatScreen {
    /**
     * Panel size and feed height; the cheer row sits 168 px below y0 (14 + 150 + 4), and the two
     * bet rows sit 22 and 40 px under it.
     */
    private static final int SW = 320, SH = 236, FEED_H = 150;
    /**
     * A cheer kind indexes both GLYPHS and COLORS, so the two arrays must stay the same length.
     */
    private static final String[] GLYPHS = {"\u2764", "\u2605", "\u263A", "\u266B", "\u2600", "!!"};
    private static final int[] COLORS = {0xFFFF4A6A, 0xFFFFD54F, 0xFF7CFF4C, 0xFF4AE0FF, 0xFFFF9A2E, 0xFFFF3EC8};

    private final BlockPos pos;
    private final String player;
    private final String game;
    private boolean ended;
    /**
     * Null until the first betting snapshot arrives; until then the table shows only its two
     * labels.
     */
    @Nullable
    private SpectateNetworking.BetsPayload bets;
    /**
     * Client time at which the snapshot arrived, the base of the local countdown in msLeft().
     */
    private long betsAtMs;
    private final List<Popup> popups = new ArrayList<>();
    private final List<NeonButton> betButtons = new ArrayList<>();
    private int x0, y0;

    private record Popup(String from, int kind, long atMs) {}

    public SpectateScreen(BlockPos pos, String player, String game) {
        super(Component.translatable("minigamesarcade.spectate.title"));
        this.pos = pos.immutable();
        this.player = player;
        this.game = game;
    }

    public BlockPos pos() {
        return pos;
    }

    /** The stream stopped (the player left the machine). */
    public void ended() {
        // Refreshing here switches the bet buttons off at once rather than at the next tick.
        ended = true;
        refresh();
    }

    /** Another watcher cheered. */
    public void cheered(String from, int kind) {
        if (popups.size() >= 6) popups.remove(0);
        // floorMod keeps any kind a valid index: 7 becomes 1 and -1 becomes 5.
        popups.add(new Popup(from, Math.floorMod(kind, GLYPHS.length), ArcadeFrame.now()));
    }

    /** The betting state for the current run. */
    public void bets(SpectateNetworking.BetsPayload payload) {
        bets = payload;
        betsAtMs = ArcadeFrame.now();
        refresh();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        int y = y0 + 14 + FEED_H + 4;
        for (int k = 0; k < GLYPHS.length; k++) {
            final int kind = k;
            addRenderableWidget(new NeonButton(x0 + 6 + k * 26, y, 24, 16, Component.literal(GLYPHS[k]), COLORS[k],
                    () -> ClientPlayNetworking.send(new SpectateNetworking.CheerPayload(kind))));
        }
        // Cleared because init() can run again on the same screen, and stale buttons would
        // otherwise still be toggled.
        betButtons.clear();
        int[] stakes = ArcadeEconomy.BET_STAKES;
        int bw = 44;
        // Right-aligns the stake row so it ends 6 px inside the panel's right edge; with four
        // stakes the row is 4 * 47 - 3 = 185 px wide and starts at x0 + 129.
        int bx = x0 + SW - 6 - stakes.length * (bw + 3) + 3;
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < stakes.length; i++) {
                final int s = side, stake = stakes[i];
                betButtons.add(addRenderableWidget(new NeonButton(bx + i * (bw + 3), y + 22 + side * 18, bw, 16,
                        Component.literal(String.valueOf(stake)), side == 0 ? 0xFF39FF6A : 0xFFFF5252,
                        () -> ClientPlayNetworking.send(new SpectateNetworking.BetPayload(s, stake)))));
            }
        }
        refresh();
    }

    private boolean bookOpen() {
        // The local countdown is part of the check, so the buttons switch off on time even before
        // a newer snapshot arrives.
        return !ended && bets != null && bets.n(SpectateNetworking.N_PHASE) == SpectateNetworking.BETS_OPEN
                && msLeft() > 0;
    }

    private long msLeft() {
        // Time left as sent, less what has passed since: 10000 ms received 3500 ms ago gives 6500.
        // The result can go negative, which bookOpen() treats as closed.
        return bets == null ? 0 : bets.n(SpectateNetworking.N_MS_LEFT) - (ArcadeFrame.now() - betsAtMs);
    }

    private void refresh() {
        boolean open = bookOpen();
        for (NeonButton b : betButtons) b.active = open;
    }

    @Override
    public void tick() {
        super.tick();
        // Re-checked every tick because the countdown can run out with no incoming message.
        refresh();
    }

    @Override
    public void removed() {
        // Without a connection there is no server to tell, so the unwatch message is sent only
        // while one exists.
        if (minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new SpectateNetworking.UnwatchPayload(true));
        }
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        g.text(font, player, x0 + 6, y0 + 3, 0xFFE6ECFF, true);
        String gameName = Component.translatable(game).getString();
        g.text(font, gameName, x0 + SW - 6 - font.width(gameName), y0 + 3, 0xFF8A93A8, false);

        // The feed, scaled to fit its box and centred.
        int fx0 = x0 + 4, fy0 = y0 + 14, fw = SW - 8;
        g.fill(fx0, fy0, fx0 + fw, fy0 + FEED_H, 0xFF000000);
        StreamClient.pump(pos);
        StreamClient.Feed feed = StreamClient.lastFeed(pos);
        boolean live = feed != null && System.currentTimeMillis() - feed.lastMs < StreamClient.LIVE_MS;
        if (feed != null) {
            // Fits the whole frame while keeping its aspect: a 128 x 96 feed scales by
            // min(312/128, 150/96) = 1.5625 to 200 x 150, drawn 56 px in from the box's left.
            float scale = Math.min(fw / (float) feed.w, FEED_H / (float) feed.h);
            int dw = Math.max(1, (int) (feed.w * scale)), dh = Math.max(1, (int) (feed.h * scale));
            g.blit(RenderPipelines.GUI_TEXTURED, feed.id, fx0 + (fw - dw) / 2, fy0 + (FEED_H - dh) / 2, 0, 0, dw, dh,
                    feed.w, feed.h, feed.w, feed.h);
        }
        // An ended stream shows the red ended message even when the feed is also stale.
        if (ended || !live) {
            String msg = Component.translatable(ended ? "minigamesarcade.spectate.ended" : "minigamesarcade.spectate.waiting").getString();
            g.centeredText(font, msg, fx0 + fw / 2, fy0 + FEED_H / 2 - 4, ended ? 0xFFFF5252 : 0xFF8A93A8);
        } else {
            // A blinking LIVE tag and the watcher count.
            if ((now / 600) % 2 == 0) ArcadeFrame.disc(g, fx0 + 8, fy0 + 8, 3, 0xFFFF3030);
            g.text(font, "LIVE  " + feed.watchers, fx0 + 14, fy0 + 4, 0xFFFFFFFF, true);
        }
        // Cheers from the other watchers float up the feed's right edge.
        popups.removeIf(p -> now - p.atMs() > 2500L);
        for (int i = 0; i < popups.size(); i++) {
            Popup p = popups.get(i);
            float t = (now - p.atMs()) / 2500f;
            // Fully opaque for the first two thirds of the 2500 ms life, then fading: at t = 0.8,
            // alpha is 255 * 0.6 = 153.
            int alpha = (int) (255 * Math.min(1f, (1f - t) * 3f));
            // Rises from 20 px above the feed's bottom to 10 px below its top as t goes from 0 to
            // 1.
            int py = fy0 + FEED_H - 20 - (int) (t * (FEED_H - 30));
            // Odd-indexed popups sit 20 px further left so that neighbours overlap less.
            ArcadeFrame.scaledText(g, font, GLYPHS[p.kind()] + " " + p.from(), fx0 + fw - 40 - (i % 2) * 20, py, 0.8f,
                    ArcadeFrame.withAlpha(COLORS[p.kind()], alpha), true);
        }

        // The betting table.
        int by = y0 + 14 + FEED_H + 26;
        g.text(font, Component.translatable("minigamesarcade.spectate.bet.beats").getString(), x0 + 6, by + 4, 0xFF39FF6A, true);
        g.text(font, Component.translatable("minigamesarcade.spectate.bet.short").getString(), x0 + 6, by + 22, 0xFFFF5252, true);
        if (bets != null) {
            g.text(font, bets.n(SpectateNetworking.N_POOL_BEATS) + " (" + bets.n(SpectateNetworking.N_MY_BEATS) + ")",
                    x0 + 96, by + 4, 0xFFE6ECFF, false);
            g.text(font, bets.n(SpectateNetworking.N_POOL_SHORT) + " (" + bets.n(SpectateNetworking.N_MY_SHORT) + ")",
                    x0 + 96, by + 22, 0xFFE6ECFF, false);
            String line;
            int result = bets.n(SpectateNetworking.N_RESULT);
            if (result != SpectateNetworking.RESULT_NONE) {
                String[] names = {"", "beat", "short", "void"};
                line = Component.translatable("minigamesarcade.spectate.bet.result." + names[Math.min(3, result)],
                        bets.n(SpectateNetworking.N_PAID)).getString();
            } else if (bookOpen()) {
                // Seconds round up: 1 ms left shows 1, and 1001 ms shows 2.
                line = Component.translatable("minigamesarcade.spectate.bet.open", bets.n(SpectateNetworking.N_BEST),
                        (msLeft() + 999) / 1000).getString();
            } else {
                // An open phase whose local countdown has run out also lands here and shows idle.
                line = Component.translatable(bets.n(SpectateNetworking.N_PHASE) == SpectateNetworking.BETS_LOCKED
                        ? "minigamesarcade.spectate.bet.locked" : "minigamesarcade.spectate.bet.idle").getString();
            }
            g.text(font, line, x0 + 6, by + 40, 0xFFFFD54F, true);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running behind this screen.
        return false;
    }
}
