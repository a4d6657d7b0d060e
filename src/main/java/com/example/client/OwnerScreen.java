/*
 * The screen holds the latest PanelPayload and draws everything from it. Each button only sends an
 * ActionPayload with the machine's position. The screen changes when update swaps in a new payload
 * and rebuilds the widgets, re-running init so the enabled states follow the new values. The price
 * buttons send the current multiplier plus or minus one and are enabled between 1 and
 * OWNER_MAX_PRICE_MULT. COLLECT is enabled only while the till holds something.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.OwnerNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The machine owner's panel (opened with the Owner Key): the price multiplier with - and +, the till
 * with COLLECT, the machine's takings and plays, and RELEASE (pressed twice) to give the machine up.
 * Every change comes back as a fresh {@link OwnerNetworking.PanelPayload} through {@link #update}.
 */
public class OwnerScreen extends CompatScreen {
    private static final int SW = 220, SH = 112;

    private OwnerNetworking.PanelPayload panel;
    private int x0, y0;
    /** The first RELEASE press arms it for three seconds; the second sends it. */
    private long releaseArmedMs = -1;
    private NeonButton release;

    public OwnerScreen(OwnerNetworking.PanelPayload panel) {
        super(Component.translatable("minigamesarcade.owner.title"));
        this.panel = panel;
    }

    public BlockPos pos() {
        return panel.pos();
    }

    public void update(OwnerNetworking.PanelPayload payload) {
        this.panel = payload;
        // Before the screen is opened minecraft is null; storing the panel alone is enough then,
        // since init later reads it.
        if (minecraft != null) rebuildWidgets();
    }

    private void send(int action, int value) {
        ClientPlayNetworking.send(new OwnerNetworking.ActionPayload(panel.pos(), action, value));
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        // Vertical centring leaves room for the marquee above the cabinet.
        y0 = Math.max(4, (height - SH - 24 - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        int y = y0 + 40;
        NeonButton minus = addRenderableWidget(new NeonButton(x0 + 110, y, 16, 14, Component.literal("-"), 0xFF3EF0FF,
                () -> send(OwnerNetworking.ACTION_PRICE, panel.mult() - 1)));
        NeonButton plus = addRenderableWidget(new NeonButton(x0 + 160, y, 16, 14, Component.literal("+"), 0xFF3EF0FF,
                () -> send(OwnerNetworking.ACTION_PRICE, panel.mult() + 1)));
        minus.active = panel.mult() > 1;
        plus.active = panel.mult() < ArcadeEconomy.OWNER_MAX_PRICE_MULT;
        int by = y0 + SH - 22;
        NeonButton collect = addRenderableWidget(new NeonButton(x0 + 8, by, 98, 16,
                Component.translatable("minigamesarcade.owner.collect"), 0xFFFFD54F,
                () -> send(OwnerNetworking.ACTION_COLLECT, 0)).tag(() -> String.valueOf(panel.till())));
        collect.active = panel.till() > 0;
        release = addRenderableWidget(new NeonButton(x0 + SW - 106, by, 98, 16,
                Component.translatable("minigamesarcade.owner.release"), 0xFFFF5252, this::release));
    }

    private void release() {
        long now = ArcadeFrame.now();
        // A second press within 3000 ms sends RELEASE and closes the screen; a press after the
        // window has lapsed arms it again instead.
        if (releaseArmedMs >= 0 && now - releaseArmedMs < 3000L) {
            releaseArmedMs = -1;
            send(OwnerNetworking.ACTION_RELEASE, 0);
            onClose();
        } else {
            releaseArmedMs = now;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // This uses the same three-second window as release(), so the label reverts by itself once
        // the window lapses.
        boolean armed = releaseArmedMs >= 0 && ArcadeFrame.now() - releaseArmedMs < 3000L;
        // release is null until init has run.
        if (release != null) {
            release.setMessage(Component.translatable(armed ? "minigamesarcade.owner.release_confirm"
                    : "minigamesarcade.owner.release"));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        int cx = x0 + SW / 2;
        ArcadeFrame.glowTextCentered(g, font, Component.translatable(panel.block()).getString(), cx, y0 + 6, 0xFF3EF0FF, 64);
        g.centeredText(font, Component.translatable("minigamesarcade.owner.owner", panel.owner()).getString(), cx, y0 + 20, 0xFF8A93A8);
        g.text(font, Component.translatable("minigamesarcade.owner.price").getString(), x0 + 10, y0 + 43, 0xFFE6ECFF, true);
        // x0 + 143 is midway between the - button's right edge (126) and the + button's left edge
        // (160).
        g.centeredText(font, "x" + panel.mult(), x0 + 143, y0 + 43, 0xFFFFD54F);
        g.text(font, Component.translatable("minigamesarcade.owner.earned", panel.earned()).getString(), x0 + 10, y0 + 62, 0xFFE6ECFF, true);
        g.text(font, Component.translatable("minigamesarcade.owner.plays", panel.plays()).getString(), x0 + 120, y0 + 62, 0xFFE6ECFF, true);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The CRT overlay is drawn after the widgets so it covers them too.
        ArcadeFrame.drawCrt(g, x0, y0, x0 + SW, y0 + SH);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
