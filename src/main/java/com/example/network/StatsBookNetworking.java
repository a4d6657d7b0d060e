package com.example.network;

import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ScoreEntry;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stats book: the server gathers a player's arcade stats, personal bests and board places
 * and sends them as one {@link BookPayload}.
 */
public final class StatsBookNetworking {

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * One game row. As a template (built-in or {@link #EXTRA_ROWS}) only id, title, page and
     * order matter and the four numbers are -1; in a sent book they are filled in: the player's
     * best, their place on the server board (0 = first), games played and games won, each -1
     * where it does not apply.
     */
    public record Row(String id, String titleKey, int page, int order, int best, int rank, int games, int wins) {
        static void write(RegistryFriendlyByteBuf buf, Row r) {
            buf.writeUtf(r.id, 64);
            buf.writeUtf(r.titleKey, 128);
            buf.writeVarInt(r.page);
            buf.writeVarInt(r.order);
            // +1 so -1 ("none") goes out as a one-byte 0.
            buf.writeVarInt(r.best + 1);
            buf.writeVarInt(r.rank + 1);
            buf.writeVarInt(r.games + 1);
            buf.writeVarInt(r.wins + 1);
        }

        /**
         * Fields are read in the order write() puts them, and the same 64 and 128 length limits
         * apply; the four numbers drop the +1 offset again.
         */
        static Row read(RegistryFriendlyByteBuf buf) {
            return new Row(buf.readUtf(64), buf.readUtf(128), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt() - 1);
        }
    }

    /** Rows other classes add during init (bowling adds its own); read each time a book is built. */
    public static final List<Row> EXTRA_ROWS = new ArrayList<>();

    /** The stats the book lists, in the order their values travel in {@link BookPayload#stats()}. */
    public static final List<ResourceLocation> STATS = List.of(
            ArcadeProgress.GAMES_PLAYED, ArcadeProgress.TOKENS_SPENT, ArcadeProgress.TICKETS_WON,
            ArcadeProgress.JACKPOTS_WON, ArcadeProgress.PRIZES_BOUGHT, ArcadeProgress.DUELS_WON,
            ArcadeProgress.CLAW_PRIZES, ArcadeProgress.DAILY_CHALLENGES, ArcadeProgress.WHEEL_SPINS,
            ArcadeProgress.PHOTOS_TAKEN, ArcadeProgress.SILVERFISH_SMASHED, ArcadeProgress.BOWLING_STRIKES,
            ArcadeProgress.GAMBA_CASES, ArcadeProgress.ARCADES_FOUND, ArcadeProgress.LASERTAG_TAGS);

    /** Games-played and games-won stats per row id, where the game keeps them. */
    private static final Map<String, ResourceLocation> GAMES = Map.of(
            "skee_ball", ArcadeProgress.SKEE_BALL_GAMES,
            "hoop_shot", ArcadeProgress.HOOP_GAMES,
            "silverfish_smash", ArcadeProgress.WHACK_SMASH_GAMES,
            "pig_rush", ArcadeProgress.RACES,
            "dance_dash", ArcadeProgress.DANCE_SONGS,
            "air_hockey", ArcadeProgress.AIRHOCKEY_MATCHES,
            "laser_tag", ArcadeProgress.LASERTAG_MATCHES,
            "bowling", ArcadeProgress.BOWLING_GAMES);
    private static final Map<String, ResourceLocation> WINS = Map.of(
            "pig_rush", ArcadeProgress.RACE_WINS,
            "air_hockey", ArcadeProgress.AIRHOCKEY_WINS,
            "laser_tag", ArcadeProgress.LASERTAG_WINS);

    /** The player's book: stat values (in {@link #STATS} order), daily streak, game rows. */
    public record BookPayload(List<Integer> stats, int streak, List<Row> rows) implements CustomPacketPayload {
        public static final Type<BookPayload> TYPE = new Type<>(id("stats_book"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BookPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The list sizes go first so the reader knows how many entries follow; stats
                    // keep their STATS order, which is the only thing that maps each value to its
                    // stat.
                    buf.writeVarInt(p.stats.size());
                    for (int v : p.stats) buf.writeVarInt(v);
                    buf.writeVarInt(p.streak);
                    buf.writeVarInt(p.rows.size());
                    for (Row r : p.rows) Row.write(buf, r);
                },
                buf -> {
                    // The counts come off the wire, so they are clamped to 64 stats and 256 rows
                    // before a list is sized from them.
                    int n = Math.min(buf.readVarInt(), 64);
                    List<Integer> stats = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) stats.add(buf.readVarInt());
                    int streak = buf.readVarInt();
                    int m = Math.min(buf.readVarInt(), 256);
                    List<Row> rows = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) rows.add(Row.read(buf));
                    return new BookPayload(stats, streak, rows);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private StatsBookNetworking() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(BookPayload.TYPE, BookPayload.CODEC);
    }

    /** Sends the player their book; the stats book item calls this on use. */
    public static void open(ServerPlayer player) {
        // The book is only sent to a client that has registered this payload type; any other
        // player gets nothing.
        if (ServerPlayNetworking.canSend(player, BookPayload.TYPE)) ServerPlayNetworking.send(player, build(player));
    }

    /** The rows every book carries: cabinet games first, then the stand-alone machines. */
    private static List<Row> builtInRows() {
        List<Row> rows = new ArrayList<>();
        int order = 0;
        // Every cabinet game goes on page 0, ordered as ArcadeGame.values() lists them.
        for (ArcadeGame g : ArcadeGame.values()) rows.add(new Row(g.id(), g.titleKey(), 0, order++, -1, -1, -1, -1));
        String[] machines = {"skee_ball", "hoop_shot", "silverfish_smash", "pinball", "plinko",
                "pig_rush", "pig_rush_lava", "dance_dash", "air_hockey", "laser_tag"};
        order = 0;
        // The page is computed before order++ takes effect, so six machines fit on each page:
        // orders 0–5 go on page 1 and orders 6–9 on page 2.
        for (String m : machines) rows.add(new Row(m, "minigamesarcade.game." + m, 1 + order / 6, order++, -1, -1, -1, -1));
        return rows;
    }

    public static BookPayload build(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        String name = player.getName().getString();
        List<Integer> stats = new ArrayList<>();
        for (ResourceLocation stat : STATS) stats.add(ArcadeProgress.stat(player, stat));
        int streak = ArcadeDailySavedData.get(server).currentStreak(player.getUUID());

        // builtInRows() returns a new list each call, so appending the extra rows here never
        // changes EXTRA_ROWS. Extra rows always come after the built-in ones.
        List<Row> templates = builtInRows();
        templates.addAll(EXTRA_ROWS);
        ArcadePlayerBestsSavedData bests = ArcadePlayerBestsSavedData.get(server);
        ArcadeGlobalScoresSavedData boards = ArcadeGlobalScoresSavedData.get(server);
        List<Row> rows = new ArrayList<>();
        for (Row t : templates) {
            // Bests and board entries are matched by player name, while the streak is looked up by
            // UUID.
            int best = bests.best(name, t.id());
            int rank = -1;
            List<ScoreEntry> top = boards.top(t.id());
            // The rank is the index of the first board entry with this name, so 0 is the top spot.
            // It stays -1 if the name is not on the board.
            for (int i = 0; i < top.size(); i++) {
                if (top.get(i).name().equals(name)) { rank = i; break; }
            }
            // A row with no entry in GAMES or WINS, such as pinball, sends -1 for that count.
            ResourceLocation games = GAMES.get(t.id());
            ResourceLocation wins = WINS.get(t.id());
            // A best of 0 or less goes out as -1, shown as no best.
            rows.add(new Row(t.id(), t.titleKey(), t.page(), t.order(), best > 0 ? best : -1, rank,
                    games == null ? -1 : ArcadeProgress.stat(player, games),
                    wins == null ? -1 : ArcadeProgress.stat(player, wins)));
        }
        return new BookPayload(stats, streak, rows);
    }
}
