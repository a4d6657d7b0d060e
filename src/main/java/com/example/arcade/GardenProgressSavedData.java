package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Per-player Garden Defense progress: owned plant cards, coins (shop
 * currency), deck slots, the deployment loadout, beaten levels, and
 * per-level best scores.
 *
 * <p>Stored as int lists behind a version header:
 * {@code [version, unlocked, cards, coins, slots, loadout, beaten, best × LEVEL_COUNT]}.
 */
public final class GardenProgressSavedData extends CompatSavedData {
    private static final int VERSION = 1;
    /** Field count before the per-level bests start. */
    private static final int HEADER = 7;

    public static final Codec<GardenProgressSavedData> CODEC = RecordCodecBuilder.create(i ->
            i.group(Codec.unboundedMap(Codec.STRING, Codec.INT.listOf())
                            .optionalFieldOf("players", Map.of()).forGetter(d -> d.raw()))
                    .apply(i, GardenProgressSavedData::new));

    public static final SavedDataType<GardenProgressSavedData> TYPE = new SavedDataType<>(
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "garden_defense_progress"),
            GardenProgressSavedData::new, CODEC, DataFixTypes.SAVED_DATA_SCOREBOARD);

    public static final class Progress {
        /** Highest level unlocked: 0 (fresh) through LEVEL_COUNT-1. */
        public int unlocked;
        /** Owned-card bitmask; the first three cards by default. */
        public int cards = 7;
        public int coins;
        /** How many deck slots the shop has unlocked. */
        public int slots = 5;
        /** Deployed loadout bitmask. */
        public int loadout = 7;
        /** Bitmask of beaten levels. */
        public int beaten;
        public final int[] best = new int[GardenSim.LEVEL_COUNT];

        public boolean owns(int card) {
            return card >= 0 && card < 9 && (cards & (1 << card)) != 0;
        }

        public boolean beat(int level) {
            return (beaten & (1 << level)) != 0;
        }

        /** Whether the card may be bought: unowned, and if a level unlocks
         *  it, that level has been beaten. */
        public boolean forSale(int card) {
            if (card < 0 || card >= 9 || owns(card)) return false;
            for (int l = 0; l < GardenSim.LEVEL_COUNT; l++)
                if (GardenSim.LEVELS[l].unlockCard() == card) return beat(l);
            return true; // no level gates it: free to buy
        }

        /** The requested loadout masked to owned cards, capped at the
         *  deck size — over-budget requests keep the lowest-numbered cards. */
        public int validLoadout(int requested) {
            int out = 0;
            int n = 0;
            // Cards are scanned from lowest to highest, so when the request holds more cards than
            // there are slots, the lowest-numbered cards are the ones kept.
            for (int c = 0; c < 9; c++)
                if ((requested & (1 << c)) != 0 && owns(c) && n < slots) {
                    out |= 1 << c;
                    n++;
                }
            return out;
        }

        List<Integer> encode() {
            List<Integer> l = new ArrayList<>(List.of(VERSION, unlocked, cards, coins,
                    slots, loadout, beaten));
            for (int b : best) l.add(b);
            return l;
        }

        static Progress decode(List<Integer> l) {
            Progress p = new Progress();
            // A list shorter than HEADER, including an empty one, decodes to a fresh default
            // Progress. Index 0 holds the version and is not read.
            if (l.size() >= HEADER) {
                p.unlocked = Math.max(0, Math.min(GardenSim.LEVEL_COUNT - 1, l.get(1)));
                // The first three cards are always owned; slots clamp to 5..8.
                p.cards = l.get(2) | 7;
                p.coins = Math.max(0, l.get(3));
                p.slots = Math.max(5,
                        Math.min(8, l.get(4)));
                // loadout and beaten are loaded as stored without checks; start() rechecks the
                // loadout through validLoadout.
                p.loadout = l.get(5);
                p.beaten = l.get(6);
                // Older saves with fewer bests leave the rest at 0; any extra entries are ignored.
                for (int i = 0; i < GardenSim.LEVEL_COUNT && HEADER + i < l.size(); i++)
                    p.best[i] = Math.max(0, l.get(HEADER + i));
            }
            return p;
        }
    }

    private final Map<String, Progress> players = new HashMap<>();

    public GardenProgressSavedData() {}

    public GardenProgressSavedData(Map<String, List<Integer>> raw) {
        raw.forEach((k, v) -> players.put(k, Progress.decode(v)));
    }

    public static GardenProgressSavedData get(MinecraftServer server) {
        // All progress is stored in the overworld's data storage, so it is shared across
        // dimensions.
        return CompatSavedData.get(server.overworld().getDataStorage(), TYPE);
    }

    private Map<String, List<Integer>> raw() {
        Map<String, List<Integer>> out = new HashMap<>();
        players.forEach((k, v) -> out.put(k, v.encode()));
        return out;
    }

    public Progress of(UUID player) {
        // Looking up an unknown player creates and keeps a default entry, but it is not marked
        // dirty here.
        return players.computeIfAbsent(player.toString(), k -> new Progress());
    }

    public void changed() {
        setDirty();
    }
}
