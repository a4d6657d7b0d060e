/*
 * Lets the player cycle through the frame styles in ArcadeEconomy.PHOTO_STYLES and ask the server
 * for a single shot or a strip. Each request carries the booth position, the style index and a
 * strip flag. The waiting flag blocks further requests and shows "..." until onBegin receives the
 * reply and clears it. onBegin then hands an OK or FREE answer to PhotoSession.begin, or shows the
 * refusal as a translated red line.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.PhotoNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The photo booth: pick a frame style, then SNAPSHOT (one shot) or STRIP (four shots). The server
 * answers with a {@link PhotoNetworking.BeginPayload}; a granted one hands over to
 * {@link PhotoSession#begin}, which closes this screen and runs the countdown and the shots.
 */
public class PhotoBoothScreen extends CompatScreen {
    /**
     * Panel width and height in GUI pixels; init places the panel from them and lays out the
     * buttons inside it.
     */
    private static final int SW = 220, SH = 100;

    /**
     * Holds an immutable copy, so a mutable position passed in cannot later change which booth the
     * requests name.
     */
    private final BlockPos pos;
    /**
     * Index into ArcadeEconomy.PHOTO_STYLES; starts at 0 and is sent unchanged in the start
     * request.
     */
    private int style;
    private int x0, y0;
    /**
     * Translated reason for the last refusal; empty means nothing to show, and start clears it.
     */
    private String status = "";
    /** A request is out; the buttons wait for its answer. */
    private boolean waiting;

    public PhotoBoothScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.photo_booth"));
        this.pos = pos.immutable();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        // Centres the panel with 28 extra pixels, never above y = 4, then moves it down by the
        // marquee height and gap; e.g. height 240 gives (240 - 100 - 28) / 2 = 56 before that
        // shift.
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        // The click wraps the style index modulo the style count, so with three styles index 2
        // goes back to 0; the tag is a supplier, so the label can follow the current style.
        addRenderableWidget(new NeonButton(x0 + 30, y0 + 30, SW - 60, 16, Component.translatable("minigamesarcade.photo.style"),
                0xFFFF3EC8, () -> style = (style + 1) % ArcadeEconomy.PHOTO_STYLES.length)
                .tag(() -> Component.translatable("minigamesarcade.photo.style." + ArcadeEconomy.PHOTO_STYLES[style]).getString()));
        // Both purchase buttons go through start and differ only in the strip flag and the price
        // shown in the tag.
        addRenderableWidget(new NeonButton(x0 + 10, y0 + SH - 26, 96, 18, Component.translatable("minigamesarcade.photo.snapshot"),
                0xFF3EF0FF, () -> start(false)).tag(() -> price(ArcadeEconomy.PHOTO_COST)));
        addRenderableWidget(new NeonButton(x0 + SW - 106, y0 + SH - 26, 96, 18, Component.translatable("minigamesarcade.photo.strip"),
                0xFFFFD54F, () -> start(true)).tag(() -> price(ArcadeEconomy.PHOTO_STRIP_COST)));
    }

    /**
     * Shows "FREE" in free play, otherwise the token cost as a plain number.
     */
    private static String price(int tokens) {
        return ClientArcadeState.freePlay() ? "FREE" : String.valueOf(tokens);
    }

    private void start(boolean strip) {
        // Extra clicks are dropped while a request is out; only onBegin clears the flag.
        if (waiting) return;
        waiting = true;
        status = "";
        ClientPlayNetworking.send(new PhotoNetworking.StartPayload(pos, style, strip));
    }

    /** The server's answer to START: a granted session starts the shots, anything else is shown. */
    public void onBegin(PhotoNetworking.BeginPayload payload) {
        // Cleared before either branch, so a refused request re-enables the buttons.
        waiting = false;
        // OK and FREE both count as granted; PhotoSession.begin closes this screen, so nothing
        // more is drawn here.
        if (payload.status() == PhotoNetworking.OK || payload.status() == PhotoNetworking.FREE) {
            PhotoSession.begin(Minecraft.getInstance(), pos, payload);
            return;
        }
        // Any status code not listed falls back to the "invalid" message.
        String key = switch (payload.status()) {
            case PhotoNetworking.NO_FUNDS -> "no_funds";
            case PhotoNetworking.BUSY -> "busy";
            case PhotoNetworking.COOLDOWN -> "cooldown";
            default -> "invalid";
        };
        status = Component.translatable("minigamesarcade.photo." + key).getString();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        ArcadeFrame.neonTitle(g, font, Component.translatable("minigamesarcade.photo.smile").getString(), x0 + SW / 2f, y0 + 8, 1.4f, now);
        // A refusal message takes priority over the waiting dots.
        if (!status.isEmpty()) g.centeredText(font, status, x0 + SW / 2, y0 + 54, 0xFFFF5252);
        else if (waiting) g.centeredText(font, "...", x0 + SW / 2, y0 + 54, 0xFF8A93A8);
        // Widgets are drawn after the cabinet and text, and the CRT overlay after everything, so
        // it lies on top of the buttons too.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + SW, y0 + SH);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the booth is open.
        return false;
    }
}
