package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Per-machine high-score boards, kept as {@code SavedData} per level. A board is keyed by the
 * machine position and the game id, so one cabinet keeps a separate board for each game.
 */
public final class ArcadeScoresSavedData extends CompatSavedData {

    /** Board length; the cabinet, pinball and quiz payloads encode at most 5 entries. */
    public static final int MAX_ENTRIES = 5;

    /**
     * A save without "boards" loads as no boards at all.
     */
    public static final Codec<ArcadeScoresSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf())
                    .optionalFieldOf("boards", Map.of())
                    .forGetter(d -> d.boards)
    ).apply(i, ArcadeScoresSavedData::new));

    public static final SavedDataType<ArcadeScoresSavedData> TYPE =
            new SavedDataType<>(
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_scores"),
                    ArcadeScoresSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeScoresSavedData() {
        this(Map.of());
    }

    public ArcadeScoresSavedData(Map<String, List<ScoreEntry>> boards) {
        // Copied so the lists can be edited even when the codec hands over immutable ones.
        boards.forEach((k, v) -> this.boards.put(k, new ArrayList<>(v)));
    }

    public static ArcadeScoresSavedData get(ServerLevel level) {
        return get(level.getDataStorage(), TYPE);
    }

    private static String key(BlockPos pos, String game) {
        // Gives, for example, "10,64,-3|snake". These keys are what the codec saves, so a new
        // format would orphan the saved boards.
        return pos.getX() + "," + pos.getY() + "," + pos.getZ() + "|" + game;
    }

    /** The machine's board for {@code game}, best first, at most {@link #MAX_ENTRIES} long. */
    public List<ScoreEntry> top(BlockPos pos, String game) {
        List<ScoreEntry> list = boards.get(key(pos, game));
        // An immutable copy, so callers cannot edit the stored board.
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Files a score; a player may hold several places. Returns the rank (0 = new top), or -1 when
     * the score did not place or was not positive.
     */
    public int submit(BlockPos pos, String game, String name, int score) {
        return file(pos, game, name, score, false);
    }

    /**
     * Files a score keeping only the player's best: one entry per name. Returns the rank, or -1
     * when it did not place or did not beat the player's entry.
     */
    public int submitBest(BlockPos pos, String game, String name, int score) {
        return file(pos, game, name, score, true);
    }

    private int file(BlockPos pos, String game, String name, int score, boolean bestOnly) {
        // Zero and negative scores are never filed, so every board entry is positive.
        if (score <= 0) return -1;
        String key = key(pos, game);
        // The stored board is replaced only when the score places, so every -1 below leaves it
        // untouched.
        List<ScoreEntry> list = new ArrayList<>(boards.getOrDefault(key, List.of()));
        if (bestOnly) {
            for (ScoreEntry e : list) {
                // A tie with the player's own entry does not count as beating it and returns -1.
                if (e.name().equals(name) && e.score() >= score) return -1;
            }
            // The player's lower entry goes first, so the new rank is counted against the other
            // players only.
            list.removeIf(e -> e.name().equals(name));
        }
        ScoreEntry entry = new ScoreEntry(name, score);
        // Inserted after every equal score, so an older entry keeps its place on a tie.
        int at = 0;
        while (at < list.size() && list.get(at).score() >= score) at++;
        // Past the last place nothing is stored and the data is not marked dirty.
        if (at >= MAX_ENTRIES) return -1;
        list.add(at, entry);
        while (list.size() > MAX_ENTRIES) list.remove(list.size() - 1);
        // Placing at index 4 pushes the sixth entry off before the board is saved.
        boards.put(key, list);
        setDirty();
        return at;
    }
}
