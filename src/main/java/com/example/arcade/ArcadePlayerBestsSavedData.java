package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;

/** Per-player personal bests, keyed by player name and then by key. Uncapped. */
public final class ArcadePlayerBestsSavedData extends CompatSavedData {

    public static final Codec<ArcadePlayerBestsSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .optionalFieldOf("players", Map.of())
                    .forGetter(d -> d.players)
    ).apply(i, ArcadePlayerBestsSavedData::new));

    public static final SavedDataType<ArcadePlayerBestsSavedData> TYPE =
            new SavedDataType<>(
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_player_bests"),
                    ArcadePlayerBestsSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    /** Outer key: player name. Inner key: game id. Inner value: best score. */
    private final Map<String, Map<String, Integer>> players = new HashMap<>();

    public ArcadePlayerBestsSavedData() {
        this(Map.of());
    }

    public ArcadePlayerBestsSavedData(Map<String, Map<String, Integer>> players) {
        // Inner maps are copied so record can mutate them even when the decoded ones are
        // immutable.
        players.forEach((k, v) -> this.players.put(k, new HashMap<>(v)));
    }

    public static ArcadePlayerBestsSavedData get(MinecraftServer server) {
        return get(server.overworld().getDataStorage(), TYPE);
    }

    /** Records {@code score} if it beats the player's prior best; true when written. Higher only. */
    public boolean record(String name, String key, int score) {
        if (score <= 0) {
            return false;
        }
        // A player entry is created even when the score is then rejected. It stays empty and is
        // saved only with a later write.
        Map<String, Integer> m = players.computeIfAbsent(name, k -> new HashMap<>());
        Integer old = m.get(key);
        // Equal scores are rejected, so setDirty fires only on a strict improvement.
        if (old != null && old >= score) {
            return false;
        }
        m.put(key, score);
        setDirty();
        return true;
    }

    /** The player's best for {@code key}, or 0 when unseen. */
    public int best(String name, String key) {
        Map<String, Integer> m = players.get(name);
        Integer v = m == null ? null : m.get(key);
        // 0 doubles as "unseen", which cannot clash with stored bests because record keeps only
        // positive scores.
        return v == null ? 0 : v;
    }
}
