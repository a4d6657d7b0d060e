package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;

/**
 * Cross-run high scores, kept as `SavedData` in the overworld `DataStorage`.
 */
public final class ArcadeGlobalScoresSavedData extends CompatSavedData {

    public static final int MAX_ENTRIES = 20;

    /** Scope discriminants. */
    public static final int SCOPE_SERVER = 0;
    public static final int SCOPE_WORLD = 1;
    public static final int SCOPE_DAILY = 2;

    public static final Codec<ArcadeGlobalScoresSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf())
                    .optionalFieldOf("boards", Map.of())
                    .forGetter(d -> d.boards)
    ).apply(i, ArcadeGlobalScoresSavedData::new));

    public static final SavedDataType<ArcadeGlobalScoresSavedData> TYPE =
            new SavedDataType<>(
                    ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_global_scores"),
                    ArcadeGlobalScoresSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    /**
     * Bumped whenever the boards change, so cached views can tell when to refresh.
     */
    private static volatile int version = 1;

    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeGlobalScoresSavedData() {
        this(Map.of());
    }

    public ArcadeGlobalScoresSavedData(Map<String, List<ScoreEntry>> boards) {
        // Each list is copied so the boards can be mutated even when the codec hands over
        // immutable lists.
        boards.forEach((k, v) -> this.boards.put(k, new ArrayList<>(v)));
    }

    public static ArcadeGlobalScoresSavedData get(MinecraftServer server) {
        return get(server.overworld().getDataStorage(), TYPE);
    }

    public static int version() {
        return version;
    }

    /** Immutable, rank-ordered (best first). */
    public List<ScoreEntry> top(String game) {
        List<ScoreEntry> list = boards.get(game);
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Stored under a synthetic key rather than a second map: one submit path, and a world score
     * rides the same file and the same cap as the server board.
     */
    private static String worldKey(String dimension, String game) {
        return "@w:" + dimension + "|" + game;
    }

    /** Prefixed so a daily board can be told apart from a real game id. */
    private static String dailyKey(long day, String game) {
        return "@d:" + day + "|" + game;
    }

    public List<ScoreEntry> top(int scope, String game, String dimension) {
        return switch (scope) {
            case SCOPE_WORLD -> top(worldKey(dimension, game));
            case SCOPE_DAILY -> top(dailyKey(ArcadeDailySavedData.today(), game));
            default -> top(game);
        };
    }

    /**
     * Files the same score at server, world and daily scope. Also files the player-best board,
     * which has no cap. Returns the server-board rank.
     */
    public int submit(String game, String name, int score, Level level) {
        int rank = submit(game, name, score);
        // A non-positive score leaves the world, daily and player-best boards untouched. The
        // server board has already returned -1 for it.
        if (score <= 0) {
            return rank;
        }
        if (level.getServer() != null) {
            ArcadePlayerBestsSavedData.get(level.getServer()).record(name, game, score);
        }
        submitKey(worldKey(level.dimension().location().toString(), game), name, score);
        long today = ArcadeDailySavedData.today();
        submitKey(dailyKey(today, game), name, score);
        // Drop daily boards older than yesterday.
        if (boards.keySet().removeIf(k -> k.startsWith("@d:") && dayOf(k) < today - 1L)) {
            setDirty();
            version++;
        }
        return rank;
    }

    private static long dayOf(String key) {
        int bar = key.indexOf('|');
        try {
            // Starts after the three-character "@d:" prefix. For "@d:19876|snake" this parses
            // 19876.
            return Long.parseLong(key.substring(3, bar < 0 ? key.length() : bar));
        } catch (NumberFormatException e) {
            // Long.MIN_VALUE is always below today - 1, so a malformed @d: key is dropped on the
            // next prune.
            return Long.MIN_VALUE; // an unparsable key counts as old
        }
    }

    /** Non-positive scores are rejected; returns the rank on the board, or -1 when not placed. */
    public int submit(String game, String name, int score) {
        return submitKey(game, name, score);
    }

    private int submitKey(String game, String name, int score) {
        if (score <= 0) {
            return -1;
        }
        List<ScoreEntry> list = new ArrayList<>(boards.getOrDefault(game, List.of()));
        // Only a personal best is admitted — a player holds at most one entry.
        for (ScoreEntry e : list) {
            // An equal score is also rejected, so a tie never moves an existing entry or dirties
            // the data.
            if (e.name().equals(name) && e.score() >= score) {
                return -1;
            }
        }
        list.removeIf(e -> e.name().equals(name));
        ScoreEntry entry = new ScoreEntry(name, score);
        list.add(entry);
        // The sort is stable, so among equal scores older entries stay ahead and the newcomer
        // ranks last of its tie.
        list.sort(Comparator.comparingInt(ScoreEntry::score).reversed());
        // Trimming happens before the rank lookup. A new score that falls off the end yields -1
        // and the board is left unchanged.
        while (list.size() > MAX_ENTRIES) {
            list.remove(list.size() - 1);
        }
        int rank = list.indexOf(entry);
        if (rank >= 0) {
            // The edited copy is stored only when the entry placed, so a rejected submit never
            // alters the stored list.
            boards.put(game, list);
            setDirty();
            version++;
        }
        return rank;
    }
}
