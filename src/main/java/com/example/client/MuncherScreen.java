/*
 * The muncher builds on the shared shop screen. layout fixes the panel size. init creates item
 * stacks for the icons, the three amount buttons and the merge toggle. refresh enables each amount
 * button from the player's loose ticket count and carried vouchers. A click sends a MunchPayload
 * with the amount and the merge flag, and records the time so the mouth can animate. The server's
 * reply arrives in onResult, which plays a sound, shows a burst or buzz, and sets a status line.
 * refresh also runs every tick, so the buttons follow inventory changes.
 */
package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.item.TicketVoucherItem;
import com.example.network.ShopNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The ticket muncher: eats loose tickets (10, 100 or all) and prints one voucher, optionally
 *  merging the vouchers already carried into it. */
public class MuncherScreen extends ArcadeShopScreen {
    /**
     * -1 stands for all loose tickets; the label and enabling logic both treat a negative amount
     * that way.
     */
    private static final int[] AMOUNTS = {10, 100, -1};
    private final NeonButton[] buttons = new NeonButton[AMOUNTS.length];
    private NeonButton mergeButton;
    private boolean merge = true;
    /**
     * -1 means nothing has been munched yet, so the mouth is drawn fully open.
     */
    private long munchAtMs = -1;
    private ItemStack ticket, voucher;

    public MuncherScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.ticket_muncher"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        sw = 220;
        sh = 120;
    }

    @Override
    protected void init() {
        super.init();
        ticket = new ItemStack(ArcadeEconomy.prizeItem());
        voucher = new ItemStack(ModItems.TICKET_VOUCHER);
        int bw = 64, gap = 5;
        int bx = x0 + (sw - bw * 3 - gap * 2) / 2;
        int by = y0 + sh - 40;
        int[] colors = {0xFF39FF6A, 0xFF3EF0FF, 0xFFFF3EC8};
        for (int i = 0; i < AMOUNTS.length; i++) {
            int n = AMOUNTS[i];
            Component label = n < 0 ? Component.translatable("minigamesarcade.muncher.all")
                    : Component.translatable("minigamesarcade.muncher.n", n);
            buttons[i] = addRenderableWidget(new NeonButton(bx + i * (bw + gap), by, bw, 16, label, colors[i], () -> munch(n)));
        }
        mergeButton = addRenderableWidget(new NeonButton(x0 + sw / 2 - 60, by + 20, 120, 14, mergeLabel(), 0xFFFFB74D,
                () -> { merge = !merge; mergeButton.setMessage(mergeLabel()); refresh(); }));
        refresh();
    }

    private Component mergeLabel() {
        return Component.translatable(merge ? "minigamesarcade.muncher.merge_on" : "minigamesarcade.muncher.merge_off");
    }

    private int loose() {
        return ClientArcadeState.count(ArcadeEconomy.prizeItem());
    }

    /** {count, total value} of the vouchers carried. */
    private static long[] vouchers() {
        LocalPlayer player = Minecraft.getInstance().player;
        long count = 0, value = 0;
        if (player != null) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(ModItems.TICKET_VOUCHER)) {
                    count += s.getCount();
                    // The sum is kept in long, multiplying each stack's voucher amount by its
                    // count. Three vouchers of 500 give count 3 and value 1500.
                    value += (long) TicketVoucherItem.amount(s) * s.getCount();
                }
            }
        }
        return new long[]{count, value};
    }

    private void refresh() {
        // The buttons array is empty until init fills it, so calls before then do nothing.
        if (buttons[0] == null) return;
        int have = loose();
        // Merging two or more vouchers is worth a print even without loose tickets.
        boolean mergeOnly = merge && vouchers()[0] >= 2;
        for (int i = 0; i < buttons.length; i++) {
            // Fixed amounts need at least that many loose tickets; ALL needs any loose ticket or a
            // merge. With 50 loose tickets, 10 is enabled, 100 is disabled and ALL is enabled.
            buttons[i].active = AMOUNTS[i] < 0 ? have > 0 || mergeOnly : have >= AMOUNTS[i];
        }
    }

    private void munch(int amount) {
        munchAtMs = ArcadeFrame.now();
        ClientPlayNetworking.send(new ShopNetworking.MunchPayload(pos, amount, merge));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload p) {
        // Results for other shop kinds are ignored.
        if (p.kind() != ShopNetworking.KIND_MUNCHER) return;
        if (p.result() == ShopNetworking.RESULT_OK) {
            ui(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.2f, 0.7f);
            burst(x0 + sw / 2f, y0 + 60, 24, 0xFFFFD54F, 0.1f);
            status(Component.translatable("minigamesarcade.muncher.printed", p.amount()).getString(), 0xFF39FF6A);
        } else if (p.result() == ShopNetworking.RESULT_SLOW_DOWN) {
            status(Component.translatable("minigamesarcade.shop.slow").getString(), 0xFFFFB74D);
        } else {
            buzz();
            // NO_FUNDS gets the "nothing to munch" message; every other failure shows the invalid
            // message.
            status(Component.translatable(p.result() == ShopNetworking.RESULT_NO_FUNDS
                    ? "minigamesarcade.muncher.nothing" : "minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.muncher.rate").getString(),
                cx, y0 + 6, 0xFF3EF0FF, 64);
        // The mouth: chomps for half a second after a munch.
        boolean chomping = munchAtMs >= 0 && now - munchAtMs < 500;
        // The mouth is 6 px half-open at rest. While chomping, the half-height follows |sin(t /
        // 60)|, closing about every 188 ms.
        int open = chomping ? (int) (6 * Math.abs(Math.sin((now - munchAtMs) / 60.0))) : 6;
        g.fill(cx - 30, y0 + 40 - open, cx + 30, y0 + 40 + open, 0xFF1A0A10);
        g.outline(cx - 31, y0 + 39 - open, 62, open * 2 + 2, 0xFFFF3EC8);
        // Teeth every 8 px: the top ones fill the left 4 px of each slot and the bottom ones the
        // right 4 px, so they interlock.
        for (int tx = cx - 28; tx < cx + 28; tx += 8) {
            g.fill(tx, y0 + 40 - open, tx + 4, y0 + 43 - open, 0xFFE6ECFF);
            g.fill(tx + 4, y0 + 37 + open, tx + 8, y0 + 40 + open, 0xFFE6ECFF);
        }
        // The ticket icon falls one pixel every 30 ms, about 17 px over the half-second chomp.
        if (chomping) ArcadeFrame.itemIcon(g, ticket, cx - 6, y0 + 22 + (now - munchAtMs) / 30f, 12);
        long[] v = vouchers();
        String line = Component.translatable("minigamesarcade.muncher.have", loose(), v[0], v[1]).getString();
        ArcadeFrame.scaledText(g, font, line, cx, y0 + 56, 0.75f, 0xFFE6ECFF, false);
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        chip(g, x0, panelTop + 2, 70, ticket, "x " + loose(), 0xFFFFD54F, now);
        // The voucher chip shows the total ticket value of the vouchers carried, not how many
        // there are.
        chip(g, x0 + sw - 80, panelTop + 2, 80, voucher, String.valueOf(vouchers()[1]), 0xFF39FF6A, now);
    }
}
