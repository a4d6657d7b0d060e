/*
 * Client side of a Hoop Shot session. Both payload receivers hand their work to the client thread.
 * onState keeps the score and basket count, and when a session ends it keeps tickets and rank and
 * starts the result-card timer. onFx writes flash, popup and end timings straight into the hoop
 * block entity at the payload's position for its renderer. The HUD card shows live numbers while
 * active and the result for 5 s after the end.
 */
package com.example.client;

import com.example.block.entity.HoopMachineBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.HudElementRegistry;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.HoopNetworking;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Hoop Shot on the client: the own session from {@link HoopNetworking.StatePayload} (score, baskets,
 * then the result), the machine's effects from {@link HoopNetworking.FxPayload} written into
 * the {@link HoopMachineBlockEntity} display fields for {@link HoopMachineRenderer}, and a small HUD.
 */
public final class ClientHoop {
    /**
     * Last machine seen in a state payload; it is kept after the session ends until reset.
     */
    @Nullable private static BlockPos machine;
    private static boolean active;
    /**
     * tickets and rank change only from inactive states; rank -1 means unranked, and the card
     * shows rank + 1.
     */
    private static int score, baskets, tickets, rank = -1;
    /** When the last session ended (ms), for the result card. */
    private static long endShownMs;

    private ClientHoop() {}

    /** The hoop machine this client is playing, or null. */
    @Nullable
    public static BlockPos playingAt() {
        return active ? machine : null;
    }

    public static void reset() {
        active = false;
        machine = null;
        // With endShownMs at 0 the result card stays hidden.
        endShownMs = 0L;
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.StatePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> onState(p)));
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.FxPayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> onFx(p)));
        HudElementRegistry.addLast(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "hoop_hud"), ClientHoop::hud);
    }

    static void onState(HoopNetworking.StatePayload p) {
        // Remembering the old state makes only an active-to-inactive change start the result card;
        // repeated inactive states do not restart it.
        boolean was = active;
        machine = p.pos();
        active = p.active();
        score = p.score();
        baskets = p.baskets();
        if (!active) {
            tickets = p.tickets();
            rank = p.rank();
            if (was) endShownMs = System.currentTimeMillis();
        }
    }

    static void onFx(HoopNetworking.FxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Effects for an unloaded position or a different block entity are dropped.
        if (mc.level == null || !(mc.level.getBlockEntity(p.pos()) instanceof HoopMachineBlockEntity be)) return;
        long now = System.currentTimeMillis();
        switch (p.kind()) {
            case HoopNetworking.FX_SWISH, HoopNetworking.FX_BANK -> {
                // Only a swish stamps swishMs; both swish and bank flash and add a points popup.
                if (p.kind() == HoopNetworking.FX_SWISH) be.swishMs = now;
                flash(be, now, 700, 0xFF7CFF4C, p.kind() == HoopNetworking.FX_SWISH ? "SWISH!" : "BANK!");
                // The popup is orange when extra is 5 or more, gold otherwise.
                popup(be, "+" + p.points(), p.extra() >= 5 ? 0xFFFF7A1A : 0xFFFFD54F, now);
            }
            case HoopNetworking.FX_MISS -> flash(be, now, 400, 0xFF8A93A8, "");
            case HoopNetworking.FX_START -> flash(be, now, 900, 0xFF4AE0FF, "GO!");
            case HoopNetworking.FX_MOVING -> flash(be, now, 1200, 0xFFFF3EC8, "x2");
            case HoopNetworking.FX_BUZZER -> flash(be, now, 1200, 0xFFFF4040, String.valueOf(p.points()));
            // End only extends endUntilMs by 4.5 s, with no flash.
            case HoopNetworking.FX_END -> be.endUntilMs = now + 4500;
            case HoopNetworking.FX_ON_FIRE -> flash(be, now, 1200, 0xFFFF7A1A, "ON FIRE x" + p.extra());
            default -> { }
        }
    }

    private static void flash(HoopMachineBlockEntity be, long now, int ms, int color, String text) {
        be.flashUntilMs = now + ms;
        be.flashColor = color;
        be.flashText = text;
    }

    private static void popup(HoopMachineBlockEntity be, String text, int color, long now) {
        be.popups.add(new HoopMachineBlockEntity.Popup(text, color, now));
        // Keeps at most six popups, discarding the oldest first.
        if (be.popups.size() > 6) be.popups.remove(0);
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // The card stays for 5000 ms after endShownMs; outside a session and that window nothing
        // is drawn.
        boolean showEnd = !active && endShownMs > 0 && now - endShownMs < 5000;
        if ((!active && !showEnd) || mc.player == null) return;
        Font font = mc.font;
        int w = 150, h = 32;
        // Centred horizontally and lifted 69 px plus its own height above the bottom of the GUI.
        int x0 = (g.guiWidth() - w) / 2, y0 = g.guiHeight() - 59 - h - 10;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, 0xFFFF7A1A);
        g.text(font, Component.translatable("block.minigamesarcade.hoop_shot").getString(), x0 + 5, y0 + 4,
                ArcadeFrame.rainbow(now, 0f), true);
        String sc = String.valueOf(score);
        g.text(font, sc, x0 + w - 5 - font.width(sc), y0 + 4, 0xFFFFD54F, true);
        String line = showEnd
                ? "+" + tickets + " tickets" + (rank >= 0 ? "  #" + (rank + 1) : "")
                : baskets + " baskets";
        g.centeredText(font, line, x0 + w / 2, y0 + 18, showEnd ? 0xFF7CFF4C : 0xFFE0E0F0);
    }
}
