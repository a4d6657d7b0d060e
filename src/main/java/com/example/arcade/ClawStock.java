package com.example.arcade;

import com.example.block.entity.ClawMachineBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Restocking of a claw machine's case (ArcadeEconomy.CLAW_*) and where a slipped prize lands.
 * Positions are case units (x 0..100, z 0..60); the prize chute takes the front-right corner.
 */
public final class ClawStock {
    private ClawStock() {}

    private static final Random RANDOM = new Random();
    private static final float MARGIN = 7.0F;
    /** Closest two prizes are laid out on a restock. */
    private static final float GAP = 10.0F;
    private static final float CHUTE_X = 80.0F, CHUTE_Z = 42.0F;

    /**
     * Stocks a never-filled case, restocks a sold-out case CLAW_RESTOCK_SOLD_OUT_TICKS after its
     * last prize went, and otherwise every CLAW_RESTOCK_INTERVAL_TICKS: a few prizes are rerolled
     * and the case is filled up (or topped up by CLAW_RESTOCK_ADD). Players nearby hear of a restock.
     */
    public static void ensureStocked(ClawMachineBlockEntity be, long gameTime) {
        // Long.MIN_VALUE marks a case that was never stocked.
        boolean first = be.restockedAt() == Long.MIN_VALUE;
        // A sold-out case with no recorded sold-out time never restocks early.
        boolean soldOutDue = be.soldOut() && be.soldOutAt() != Long.MIN_VALUE
                && gameTime - be.soldOutAt() >= ArcadeEconomy.CLAW_RESTOCK_SOLD_OUT_TICKS;
        // The interval runs from the last restock, sold-out or not.
        boolean intervalDue = !first && gameTime - be.restockedAt() >= ArcadeEconomy.CLAW_RESTOCK_INTERVAL_TICKS;
        if (!first && !soldOutDue && !intervalDue) return;

        List<ClawMachineBlockEntity.Entry> stock = new ArrayList<>();
        for (ClawMachineBlockEntity.Entry e : be.stock()) {
            // Entries with a negative prize index are dropped.
            if (e.prizeIndex() >= 0) stock.add(e);
        }
        // Reroll a few of the prizes that sat unwon, each at a fresh spot.
        for (int i = 0; i < ArcadeEconomy.CLAW_RESTOCK_REROLL && !stock.isEmpty(); i++) {
            // Removing before adding keeps the count, and the fresh prize avoids only the
            // remaining ones.
            stock.remove(RANDOM.nextInt(stock.size()));
            stock.add(fresh(stock));
        }
        // The first stocking and a sold-out restock always fill the case to CLAW_STOCK_MAX.
        int target = first || soldOutDue || ArcadeEconomy.CLAW_RESTOCK_FILL_TO_FULL ? ArcadeEconomy.CLAW_STOCK_MAX
                : Math.min(ArcadeEconomy.CLAW_STOCK_MAX, stock.size() + ArcadeEconomy.CLAW_RESTOCK_ADD);
        while (stock.size() < target) stock.add(fresh(stock));
        be.setStock(stock, gameTime);

        // The first stocking is not announced.
        if (!first && be.getLevel() instanceof ServerLevel level) {
            double r = ArcadeEconomy.CLAW_RESTOCK_NOTIFY_RADIUS;
            double x = be.getBlockPos().getX() + 0.5, y = be.getBlockPos().getY() + 0.5, z = be.getBlockPos().getZ() + 0.5;
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(x, y, z) <= r * r) {
                    p.displayClientMessage(Component.translatable("minigamesarcade.claw.restocked")
                            .withStyle(ChatFormatting.GREEN), true);
                }
            }
        }
    }

    /** A newly rolled prize at a free spot of the case. */
    private static ClawMachineBlockEntity.Entry fresh(List<ClawMachineBlockEntity.Entry> placed) {
        String id = ArcadeEconomy.clawPrizes().get(ArcadeEconomy.rollClawPrize(RANDOM)).id();
        float x = 0, z = 0;
        // After 30 tries the last spot is kept even if it lies nearer than GAP to another prize.
        for (int attempt = 0; attempt < 30; attempt++) {
            x = MARGIN + RANDOM.nextFloat() * (ClawRules.WIDTH - 2 * MARGIN);
            z = MARGIN + RANDOM.nextFloat() * (ClawRules.DEPTH - 2 * MARGIN);
            if (inChute(x, z)) continue;
            boolean clear = true;
            for (ClawMachineBlockEntity.Entry e : placed) {
                if (Math.hypot(e.x() - x, e.z() - z) < GAP) { clear = false; break; }
            }
            if (clear) break;
        }
        // Spots range x 7..93 and z 7..53. A last try inside the chute moves to x = 73.
        if (inChute(x, z)) x = CHUTE_X - MARGIN;
        return new ClawMachineBlockEntity.Entry(id, x, z);
    }

    private static boolean inChute(float x, float z) { return x >= CHUTE_X && z >= CHUTE_Z; }

    /** Where a prize dropped by the claw lands: a short tumble away from where it lay, kept in the case. */
    public static float[] slipSpot(ClawMachineBlockEntity.Entry entry) {
        double angle = RANDOM.nextDouble() * 2.0 * Math.PI;
        // A tumble of 6 to 16 units.
        double dist = 6.0 + RANDOM.nextDouble() * 10.0;
        float x = (float) (entry.x() + Math.cos(angle) * dist);
        float z = (float) (entry.z() + Math.sin(angle) * dist);
        x = Math.max(MARGIN, Math.min(ClawRules.WIDTH - MARGIN, x));
        z = Math.max(MARGIN, Math.min(ClawRules.DEPTH - MARGIN, z));
        // A prize never tumbles into the chute by itself.
        if (inChute(x, z)) z = CHUTE_Z - 1.0F;
        return new float[]{x, z};
    }
}
