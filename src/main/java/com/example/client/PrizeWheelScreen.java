/*
 * A tier picker for the prize wheel, with one button per WHEEL_COSTS entry. Each button's tag
 * shows its ticket cost, or "FREE" for freeTier. spin checks canPay, sends a SpinPayload for the
 * wheel at pos and closes the screen at once, while tick re-runs refresh so the buttons follow the
 * player's ticket count. drawContents scrolls the wheel's segments past a fixed centre marker.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.ShopNetworking;
import com.example.network.WheelNetworking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The prize wheel's ticket slot: pick a tier (its cost in tickets, or FREE for a spin-again
 *  credit) and spin; the screen closes so the wheel can be watched in the world. */
public class PrizeWheelScreen extends ArcadeShopScreen {
    /**
     * The index of the tier that costs nothing; drawContents shows the notice only when this is 0
     * or more.
     */
    private final int freeTier;
    private final NeonButton[] tiers = new NeonButton[ArcadeEconomy.WHEEL_COSTS.length];
    private ItemStack ticket;

    public PrizeWheelScreen(BlockPos pos, int freeTier) {
        super(Component.translatable("block.minigamesarcade.prize_wheel"), pos);
        this.freeTier = freeTier;
    }

    @Override
    protected void layout(int width, int height) {
        sw = 230;
        sh = 132;
    }

    @Override
    protected void init() {
        super.init();
        ticket = new ItemStack(ArcadeEconomy.prizeItem());
        int bw = 70, gap = 4;
        // Centres the row of buttons: 3 tiers give x0 + (230 - 210 - 8) / 2 = x0 + 6.
        int bx = x0 + (sw - bw * tiers.length - gap * (tiers.length - 1)) / 2;
        int[] colors = {0xFF39FF6A, 0xFF3EF0FF, 0xFFFF3EC8};
        for (int i = 0; i < tiers.length; i++) {
            // The loop index is copied so each lambda keeps its own tier.
            int tier = i;
            int cost = ArcadeEconomy.WHEEL_COSTS[i];
            tiers[i] = addRenderableWidget(new NeonButton(bx + i * (bw + gap), y0 + sh - 24, bw, 18,
                    Component.translatable("minigamesarcade.wheel.tier", "x" + ArcadeEconomy.WHEEL_TIER_MULT[i]),
                    colors[i], () -> spin(tier))
                    .tag(() -> tier == freeTier ? "FREE" : String.valueOf(cost)));
        }
        refresh();
    }

    /**
     * A tier can be paid when it is the free tier, when free play is on, or when tickets() reaches
     * its cost.
     */
    private boolean canPay(int tier) {
        return tier == freeTier || ClientArcadeState.freePlay()
                || PrizeCounterScreen.tickets() >= ArcadeEconomy.WHEEL_COSTS[tier];
    }

    private void refresh() {
        for (int i = 0; i < tiers.length; i++) {
            if (tiers[i] != null) tiers[i].active = canPay(i);
        }
    }

    private void spin(int tier) {
        if (!canPay(tier)) {
            buzz();
            return;
        }
        ClientPlayNetworking.send(new WheelNetworking.SpinPayload(pos, tier));
        // The screen closes straight after sending, and no answer is awaited here.
        onClose();
    }

    @Override
    public void tick() {
        super.tick();
        // Re-checked every tick, so the buttons enable and disable as tickets enter or leave the
        // inventory.
        refresh();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // The wheel answers in the world (and the action bar), not with a shop result.
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.neonTitle(g, font, Component.translatable("minigamesarcade.wheel.title").getString(), cx, y0 + 6, 1.2f, now);
        // The segments as a slowly scrolling strip, with their prizes at tier 1.
        List<ArcadeEconomy.WheelSegment> segs = ArcadeEconomy.WHEEL_SEGMENTS;
        int cellW = 36, stripY = y0 + 28;
        // Scrolls one pixel every 40 ms and wraps after a full strip; 16 segments at 36 pixels
        // wrap after 576.
        int offset = (int) (now / 40 % (segs.size() * cellW));
        g.enableScissor(x0 + 4, stripY, x0 + sw - 4, stripY + 48);
        // Draws one cell beyond what fits so partly shown cells fill both edges: (230 - 8) / 36 +
        // 1 = 7, so 8 cells are drawn.
        for (int i = 0; i <= (sw - 8) / cellW + 1; i++) {
            ArcadeEconomy.WheelSegment s = segs.get((offset / cellW + i) % segs.size());
            int x = x0 + 4 + i * cellW - offset % cellW;
            g.fill(x, stripY, x + cellW - 2, stripY + 48, ArcadeFrame.withAlpha(s.color(), 200));
            String name = Component.translatable(s.nameKey()).getString();
            // Text is scaled down until it fits 4 pixels inside the cell, and never above 0.6.
            ArcadeFrame.scaledText(g, font, name, x + cellW / 2f - 1, stripY + 20, Math.min(0.6f, (cellW - 4f) / Math.max(1, font.width(name))),
                    0xFFFFFFFF, true);
        }
        g.disableScissor();
        // A fixed white line marks the centre of the strip.
        g.fill(cx - 1, stripY - 3, cx + 1, stripY + 51, 0xFFFFFFFF);
        if (freeTier >= 0) {
            // Shown 1-based, so freeTier 0 reads as tier 1.
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.wheel.free", freeTier + 1).getString(),
                    cx, y0 + 82, 0.8f, ArcadeFrame.rainbow(now, 0f), true);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        chip(g, x0, panelTop + 2, 90, ticket, ClientArcadeState.freePlay() ? "FREE" : "x " + PrizeCounterScreen.tickets(), 0xFFFFD54F, now);
    }
}
