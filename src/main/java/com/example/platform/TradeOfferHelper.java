/*
 * Queues trade-adding callbacks for a profession and level. NeoPlatform's VillagerTradesEvent
 * listener calls apply, which runs each matching callback on that level's trade list.
 */
package com.example.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;

/**
 * {@code TradeOfferHelper} equivalent: registered trades are applied from
 * NeoForge's {@code VillagerTradesEvent}.
 */
public final class TradeOfferHelper {

    record Pending(VillagerProfession profession, int level,
                   Consumer<List<VillagerTrades.ItemListing>> factories) {
    }

    /**
     * Copy-on-write, so apply can iterate while more offers are registered. Entries are never
     * removed, so they run again on every trades event.
     */
    static final List<Pending> PENDING = new CopyOnWriteArrayList<>();

    private TradeOfferHelper() {
    }

    public static void registerVillagerOffers(VillagerProfession profession, int level,
                                              Consumer<List<VillagerTrades.ItemListing>> factories) {
        PENDING.add(new Pending(profession, level, factories));
    }

    /**
     * Professions are matched by identity, not by equals.
     */
    static void apply(VillagerProfession profession, Map<Integer, List<VillagerTrades.ItemListing>> trades) {
        for (Pending p : PENDING) {
            if (p.profession() == profession) {
                // A level that has no list yet gets a new empty one in the map, so a callback for
                // level 2 when the map holds only level 1 fills a new level-2 list.
                p.factories().accept(trades.computeIfAbsent(p.level(), l -> new ArrayList<>()));
            }
        }
    }
}
