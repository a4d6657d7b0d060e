package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * Daily challenges and per-player streaks. The challenge is derived from the
 * day and the world seed and is never stored: only which players finished
 * which day. Keyed by player UUID string. Days are UTC epoch days.
 */
public final class ArcadeDailySavedData extends CompatSavedData {
    /** A challenge: one cabinet game, and a score to reach. */
    public record Challenge(long day, ArcadeGame game, int target) {
    }

    /** A player's standing for today's challenge. */
    public record Status(Challenge challenge, boolean done, int streak, int bonus) {
    }

    /**
     * A missing "players" map loads as empty.
     */
    public static final Codec<ArcadeDailySavedData> CODEC = RecordCodecBuilder.create(i -> i
            .group(Codec.unboundedMap(Codec.STRING, Codec.LONG.listOf()).optionalFieldOf("players", Map.of())
                    .forGetter(d -> d.players))
            .apply(i, ArcadeDailySavedData::new));

    public static final SavedDataType<ArcadeDailySavedData> TYPE = new SavedDataType<>(
            ResourceLocation.fromNamespaceAndPath("minigamesarcade", "arcade_daily"),
            ArcadeDailySavedData::new, CODEC, DataFixTypes.SAVED_DATA_SCOREBOARD);

    /** uuid -> [lastCompletedDay, streak]. */
    private final Map<String, List<Long>> players;

    public ArcadeDailySavedData() {
        this(Map.of());
    }

    public ArcadeDailySavedData(Map<String, List<Long>> players) {
        // Copied into a mutable map because decoded and default maps may be immutable.
        this.players = new HashMap<>(players);
    }

    public static ArcadeDailySavedData get(MinecraftServer server) {
        return CompatSavedData.get(server.overworld().getDataStorage(), TYPE);
    }

    public static long today() {
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    /**
     * Today's challenge, hashed from the UTC day and the world seed, so it is
     * the same for everyone on the world.
     */
    public static Challenge challenge(MinecraftServer server) {
        long day = today();
        // The same day and seed always give the same challenge, which is why it does not need to
        // be stored.
        long h = day * 0x9E3779B97F4A7C15L ^ server.overworld().getSeed();
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // floorMod keeps the index non-negative even when the hash is negative.
        ArcadeGame game = games[(int) Math.floorMod(h, (long) games.length)];
        // about one day in four asks for a higher score tier
        int tier = Math.floorMod(h >>> 20, 4L) == 0L ? 2 : 1;
        // Clamped so a game with fewer than three tiers still has a valid tier, and one with a
        // single tier uses tier 0.
        tier = Math.min(tier, game.tiers().size() - 1);
        return new Challenge(day, game, game.tiers().get(tier).minScore());
    }

    private long[] state(UUID player) {
        List<Long> l = players.get(player.toString());
        // Unknown or short entries read as a last day far in the past with a zero streak; halving
        // MIN_VALUE keeps "day - 1" comparisons from overflowing.
        return l == null || l.size() < 2 ? new long[]{Long.MIN_VALUE / 2, 0} : new long[]{l.get(0), l.get(1)};
    }

    /** The player's streak if they missed no day (yesterday counts - today's
     * run would continue it). */
    public int currentStreak(UUID player) {
        long[] st = state(player);
        // A last day of today or yesterday keeps the streak, and anything older resets it to 0.
        return st[0] >= today() - 1 ? (int) st[1] : 0;
    }

    public Status status(MinecraftServer server, UUID player) {
        Challenge c = challenge(server);
        long[] st = state(player);
        boolean done = st[0] == c.day();
        // If the player finished yesterday, today's run makes it streak + 1; after a gap it
        // restarts at 1, and if already done today the stored value stands.
        int streak = done ? (int) st[1] : st[0] == c.day() - 1 ? (int) st[1] + 1 : 1;
        return new Status(c, done, streak, ArcadeEconomy.dailyBonus(streak));
    }

    /** Records today's completion and returns the fresh status (null when
     * already done today). */
    public Status complete(MinecraftServer server, UUID player) {
        Status s = status(server, player);
        if (s.done()) return null;
        // Stores the pair [day, streak]; the order must match what state() reads.
        players.put(player.toString(), List.of(s.challenge().day(), (long) s.streak()));
        setDirty();
        return new Status(s.challenge(), true, s.streak(), s.bonus());
    }
}
