/*
 * Client screen for trading emeralds for tokens. Buttons send a change request to the server for
 * 1, 4 or all held emeralds (at most 16), and the server's reply arrives in onResult. A successful
 * reply queues falling token drops that drawContents animates and then removes. refresh, called
 * after init, after each result and on every tick, enables each button by the emerald count that
 * ClientArcadeState reports.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The emerald-to-token exchange: buttons take 1, 4, or the rest (up to 16). Emeralds visibly
 *  slide into the machine; tokens rain into the tray. One direction only. */
public class ChangeMachineScreen extends ArcadeShopScreen {
    private final List<NeonButton> buttons = new ArrayList<>();
    /**
     * The last entry belongs to the "all" button, where 16 is only an upper bound.
     */
    private final int[] amounts = {1, 4, 16};
    private ItemStack emerald;
    private ItemStack token;
    /**
     * Starting at -1 means the first request always passes the 150 ms debounce.
     */
    private long lastRequestMs = -1;
    /**
     * Each drop holds its start time in ms and a horizontal jitter in [-0.5, 0.5).
     */
    private final List<float[]> falling = new ArrayList<>(); // [startMs, xJitter] rain drops
    /**
     * -1 means no emerald slide animation is running.
     */
    private long emeraldInMs = -1;

    public ChangeMachineScreen(BlockPos pos) {
        super(Component.translatable("minigamesarcade.change.title"), pos);
    }

    @Override protected void layout(int width, int height) {
        this.sw = 200;
        this.sh = 124;
    }

    @Override protected void init() {
        super.init();
        emerald = new ItemStack(Items.EMERALD);
        token = new ItemStack(ArcadeEconomy.playItem());
        buttons.clear();
        int bw = 60;
        int gap = 5;
        // Three 60 px buttons with two 5 px gaps are 190 px wide, so the row starts 95 px left of
        // centre.
        int bx = x0 + sw / 2 - (bw * 3 + gap * 2) / 2;
        int by = y0 + sh - 38;
        for (int i = 0; i < amounts.length; i++) {
            int n = amounts[i];
            Component label = (i == amounts.length - 1)
                    ? Component.translatable("minigamesarcade.change.all")
                    : Component.translatable("minigamesarcade.change.n", n);
            NeonButton b = addRenderableWidget(new NeonButton(bx + i * (bw + gap), by, bw, 16, label,
                    i == 0 ? 0xFF39FF6A : i == 1 ? 0xFF3EF0FF : 0xFFFF3EC8, () -> request(n)));
            buttons.add(b);
        }
        refresh();
    }

    private int emeralds() {
        return ClientArcadeState.count(Items.EMERALD);
    }

    private void refresh() {
        int have = emeralds();
        for (int i = 0; i < buttons.size(); i++) {
            // With 3 emeralds, "1" and "all" are enabled but "4" is not.
            buttons.get(i).active = (i == buttons.size() - 1) ? have > 0 : have >= amounts[i];
        }
    }

    private void request(int emeralds) {
        long now = ArcadeFrame.now();
        // Clicks less than 150 ms apart are ignored; a click made with no emeralds buzzes and
        // doesn't reset the timer.
        if (now - lastRequestMs < 150) return;
        int have = emeralds();
        if (have <= 0) { buzz(); return; }
        lastRequestMs = now;
        emeraldInMs = now;
        // The amount is clamped to the emeralds held: "all" sends 7 when 7 are held, and 16 when
        // 20 are held.
        ClientPlayNetworking.send(new ShopNetworking.ChangePayload(pos, Math.min(emeralds, have)));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        long now = ArcadeFrame.now();
        // Result 0 is success, 1 means no emeralds and 2 is invalid; any other code only refreshes
        // the buttons.
        if (payload.result() == 0) {
            int tokens = payload.amount();
            // Drops start 70 ms apart, and each chime plays 260 ms after its drop starts.
            int shown = Math.min(tokens, 24); // cap the rain
            for (int i = 0; i < shown; i++) {
                falling.add(new float[]{now + i * 70L, random.nextFloat() - 0.5f});
                queueChime(i * 70L + 260L, 0, 1.6f + random.nextFloat() * 0.4f);
            }
            ui(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.6f);
            status(Component.translatable("minigamesarcade.change.got", tokens).getString(), 0xFF39FF6A);
        } else if (payload.result() == 1) {
            buzz();
            status(Component.translatable("minigamesarcade.change.no_emeralds").getString(), 0xFFFFB74D);
        } else if (payload.result() == 2) {
            buzz();
            status(Component.translatable("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing every tick keeps the buttons in step with inventory changes made outside this
        // screen.
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.change.rate").getString(),
                cx, y0 + 6, 0xFF3EF0FF, 64);

        // Rate: 1 emerald -> 4 tokens
        int rowY = y0 + 22;
        // The emerald and token icons bob in opposite directions by up to 1.5 px.
        float bob = (float) Math.sin(now / 260.0) * 1.5f;
        String one = "1"; String eq = "="; String four = String.valueOf(ArcadeEconomy.TOKENS_PER_EMERALD);
        // Rough width of the rate row, used to centre it: each number plus its 16 px icon and
        // spacing, and the equals sign with 8 px after it.
        int total = font.width(one) + 20 + font.width(eq) + 8 + font.width(four) + 20;
        int x = cx - total / 2;
        g.text(font, one, x, rowY + 5, 0xFFE6ECFF, true);
        x += font.width(one) + 2;
        ArcadeFrame.itemIcon(g, emerald, x, rowY + bob, 16);
        x += 18;
        g.text(font, eq, x + 2, rowY + 5, 0xFFFFD54F, true);
        x += font.width(eq) + 8;
        g.text(font, four, x, rowY + 5, 0xFFE6ECFF, true);
        x += font.width(four) + 2;
        ArcadeFrame.itemIcon(g, token, x, rowY - bob, 16);

        // Machine: chute + tray
        int chuteX = cx - 10;
        int chuteTop = y0 + 44;
        int trayY = y0 + sh - 46;
        g.fill(chuteX, chuteTop, chuteX + 20, trayY, 0xFF0C0C18);
        g.outline(chuteX - 1, chuteTop - 1, 22, trayY - chuteTop + 2, ArcadeFrame.withAlpha(0xFF3EF0FF, 96));
        g.fill(cx - 40, trayY, cx + 40, trayY + 4, 0xFF2A2A40);
        g.fill(cx - 40, trayY, cx + 40, trayY + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 128));

        // Emerald sliding into the chute
        if (emeraldInMs >= 0 && now - emeraldInMs < 300) {
            // Over 300 ms the emerald moves from x0+14 to chuteX-16, just left of the chute.
            float p = (now - emeraldInMs) / 300f;
            ArcadeFrame.itemIcon(g, emerald, x0 + 14 + p * (chuteX - x0 - 30), chuteTop - 2, 14);
        }
        // Rain of tokens into the tray
        var it = falling.iterator();
        while (it.hasNext()) {
            float[] f = it.next();
            long age = now - (long) f[0];
            // Staggered drops whose start time is still ahead are skipped for now.
            if (age < 0) continue;
            // After 900 ms a drop is removed and bursts at the spot where it came to rest.
            if (age > 900) {
                it.remove();
                burst(cx + f[1] * 30, trayY - 2, 3, 0xFFFFD54F, 0.05f);
                continue;
            }
            float p = Math.min(1f, age / 320f);
            // The quadratic fall speeds up: at 160 ms (p = 0.5) a drop has covered a quarter of
            // the distance to 10 px above the tray.
            float y = chuteTop + (trayY - chuteTop - 10) * p * p;
            // After it lands at 320 ms, a drop slides sideways over 200 ms to its jitter times 30,
            // up to 15 px either way.
            float xx = chuteX + 2 + (p >= 1f ? f[1] * 30 * Math.min(1f, (age - 320) / 200f) : 0);
            ArcadeFrame.itemIcon(g, token, xx, y, 12);
        }

        // One-way note
        boolean blink = (now / 600) % 2 == 0;
        g.pose().pushMatrix();
        g.pose().translate(x0 + 4, y0 + sh - 18);
        g.pose().scale(0.6f, 0.6f);
        g.text(font, Component.translatable("minigamesarcade.change.one_way").getString(), 0, 0,
                blink ? 0xFF8A93A8 : 0xFF5A6070, true);
        g.pose().popMatrix();
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int emeralds = emeralds();
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        // The emerald chip turns orange when none are held; the token chip stays gold.
        chip(g, x0, panelTop + 2, 70, emerald, "x " + emeralds, emeralds > 0 ? 0xFF2EE87A : 0xFFFFB74D, now);
        chip(g, x0 + sw - 70, panelTop + 2, 70, token, "x " + tokens, 0xFFFFD54F, now);
        String hint = Component.translatable("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f, panelTop + 9, 0.75f, 0xFF8A93A8, false);
    }
}
