/*
 * Shows a TabletListPayload as a page of up to seven buttons starting at scroll; each sends its
 * stream's name as a TabletPickPayload, and refresh sends an empty name. Widgets are rebuilt when
 * the page or payload changes, while the header and empty notice are drawn each frame from the
 * current list.
 */
package com.example.client.spectate;

import com.example.client.ArcadeFrame;
import com.example.client.NeonButton;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.SpectateNetworking;

import net.minecraft.network.chat.Component;

/**
 * The spectator tablet's stream list: the live streams in range, nearest first, each with its game,
 * distance and watchers. Picking one sends a {@link SpectateNetworking.TabletPickPayload} with the
 * player's name (the server answers with the watch screen); REFRESH asks for a fresh list.
 */
public class SpectateListScreen extends CompatScreen {
    private static final int SW = 240, SH = 150, ROWS = 7, ROW_H = 15;

    private SpectateNetworking.TabletListPayload list;
    private int x0, y0;
    private int scroll;

    public SpectateListScreen(SpectateNetworking.TabletListPayload list) {
        super(Component.translatable("minigamesarcade.spectate.tablet"));
        this.list = list;
    }

    public void update(SpectateNetworking.TabletListPayload payload) {
        this.list = payload;
        // Shrinking from 20 names at scroll 14 to 10 names gives min(14, 3) = 3; with fewer than
        // seven names the bound is negative and max returns 0.
        scroll = Math.max(0, Math.min(scroll, payload.names().size() - ROWS));
        // Skipped while minecraft is still null, so only a screen already set up rebuilds its
        // widgets.
        if (minecraft != null) rebuildWidgets();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        int n = list.names().size();
        for (int i = scroll; i < Math.min(n, scroll + ROWS); i++) {
            String name = list.names().get(i);
            // games may be shorter than names; a missing entry falls back to an empty key.
            String game = i < list.games().size() ? list.games().get(i) : "";
            int distance = info(i, 0), watchers = info(i, 1);
            // Row i sits at y0 + 16 + (i - scroll) * 15, so the first visible row is at the top;
            // name, distance and watchers are locals, so each lambda keeps its own row's values.
            addRenderableWidget(new NeonButton(x0 + 6, y0 + 16 + (i - scroll) * ROW_H, SW - 12, 13,
                    Component.literal(name + "  ").append(Component.translatable(game)), 0xFF3EF0FF,
                    () -> ClientPlayNetworking.send(new SpectateNetworking.TabletPickPayload(name)))
                    .tag(() -> distance + "m  " + watchers + "\u25C9"));
        }
        if (scroll > 0) {
            // Arrows appear only when there is more to see, and each moves a whole page of seven
            // rows.
            addRenderableWidget(new NeonButton(x0 + 6, y0 + SH - 20, 20, 14, Component.literal("^"), 0xFF8A93A8, () -> scrollBy(-ROWS)));
        }
        if (scroll + ROWS < n) {
            addRenderableWidget(new NeonButton(x0 + 30, y0 + SH - 20, 20, 14, Component.literal("v"), 0xFF8A93A8, () -> scrollBy(ROWS)));
        }
        addRenderableWidget(new NeonButton(x0 + SW - 96, y0 + SH - 20, 90, 14, Component.translatable("minigamesarcade.spectate.refresh"),
                0xFFFFD54F, () -> ClientPlayNetworking.send(new SpectateNetworking.TabletPickPayload(""))));
    }

    /** The list's info pairs are [distance, watchers] per stream. */
    private int info(int i, int k) {
        // Stream 3's watcher count is at index 7; an index past the end reads as 0.
        int at = i * 2 + k;
        return at < list.info().size() ? list.info().get(at) : 0;
    }

    private void scrollBy(int by) {
        scroll = Math.max(0, Math.min(list.names().size() - ROWS, scroll + by));
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        g.centeredText(font, Component.translatable("minigamesarcade.spectate.live", list.names().size()).getString(),
                x0 + SW / 2, y0 + 4, 0xFFFF5252);
        if (list.names().isEmpty()) {
            g.centeredText(font, Component.translatable("minigamesarcade.spectate.none").getString(), x0 + SW / 2, y0 + SH / 2 - 4,
                    0xFF8A93A8);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
