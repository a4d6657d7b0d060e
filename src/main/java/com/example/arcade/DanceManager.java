/*
 * Runs server-side rhythm-game sessions for dance machine block entities. It builds and caches a
 * fixed chart per song and difficulty, charges the player and opens a session with a random token.
 * It relays pad steps to nearby players and grades the submitted per-note offsets into a score,
 * tickets and a board entry. SESSIONS (player to session) and MACHINES (dimension@position to
 * player) are filled together in start and emptied together in end and submit, so a player holds
 * one run at a time and a machine serves one player. Every later client call must carry the
 * session's token and machine position or it is ignored.
 */
package com.example.arcade;

import com.example.block.entity.DanceMachineBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.DanceNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dance Dash, the server side: the song menu, the chart for a song and difficulty, the paid start,
 * the live steps other players see, and the graded, verified result.
 *
 * <p>The songs are the arcade's music discs ({@link ArcadeDiscs#DISCS}, with their bpm and length).
 * A chart is generated from the song and the difficulty, the same every time, and sent as JSON:
 * {@code {"song", "difficulty", "bpm", "meter", "offset" (lead-in ms), "length" (ms, lead-in
 * included), "instrument", "notes": [[ms, lane 0..3, pitch 0..24], ...]}} with note times counted
 * from the start of the run.
 *
 * <p>The submitted results hold one value per chart note: the hit's timing offset in ms (late is
 * positive); any value beyond the good window ({@link ArcadeEconomy#DDR_GOOD_MS}) is a miss, and
 * {@link #MISS} is the value to send for a note not hit at all. The client also sends a
 * {@link DanceNetworking.StepPayload} for every pad press; a result with far more hits than steps
 * is refused.
 */
public final class DanceManager {
    /** Result value for a note that was not hit. */
    public static final int MISS = 1000;
    /**
     * Difficulties are 0..2; start rejects anything outside [0, DIFFICULTIES), and songs, bests
     * and open loop over exactly this many.
     */
    private static final int DIFFICULTIES = 3;
    /**
     * Picked per song by floorMod of the id's hash, so a song always gets the same instrument
     * whatever its difficulty.
     */
    private static final String[] INSTRUMENTS = {"harp", "bell", "flute", "chime", "bit", "xylophone", "pling",
            "guitar", "banjo", "iron_xylophone"};

    /**
     * t is ms from the run's start with the lead-in included, lane is 0..3, and pitch is an entry
     * of the scale in chart (0..24).
     */
    private record Note(int t, int lane, int pitch) {}

    /**
     * json is serialised once when the chart is built and sent verbatim on every start; lengthMs
     * is lead-in plus song length.
     */
    private record Chart(List<Note> notes, int lengthMs, String json) {}

    /**
     * One live run, created by start and dropped by end or submit; the fields after free change as
     * steps arrive.
     */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final ArcadeDiscs.Disc song;
        final int difficulty;
        final Chart chart;
        /**
         * Never 0, because the refusal replies in start carry 0 as their token.
         */
        final long token;
        /**
         * Wall-clock time of the start, used by the timing checks in submit and the timeout in
         * tick.
         */
        final long startMs;
        /**
         * Set for players with infinite materials: they pay nothing, add nothing to the jackpot
         * and get no refund or jackpot claim.
         */
        final boolean free;
        /**
         * Accepted step packets; 0 means the run has not been marked as started yet.
         */
        int steps;
        /**
         * Start of the current one-second rate window; it begins at 0, so the first step always
         * opens a fresh window.
         */
        long stepWindowMs;
        int stepsInWindow;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, ArcadeDiscs.Disc song, int difficulty,
                Chart chart, long token, long startMs, boolean free) {
            this.player = player; this.dimension = dimension; this.pos = pos; this.song = song;
            this.difficulty = difficulty; this.chart = chart; this.token = token; this.startMs = startMs; this.free = free;
        }
    }

    private static final SecureRandom TOKENS = new SecureRandom();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    /**
     * Cache keyed "<song id>#<difficulty>" and never cleared, so chart returns the same object for
     * the server's lifetime.
     */
    private static final Map<String, Chart> CHARTS = new HashMap<>();

    private DanceManager() {}

    /**
     * Dimension id, "@", then the packed position long; one key per machine across all dimensions.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) { return dim.location() + "@" + pos.asLong(); }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(DanceManager::tick);
        // A disconnect ends the run through end, which frees the machine but refunds nothing.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) end(server, s);
        });
    }

    // --- songs and charts ----------------------------------------------------------

    private static @Nullable ArcadeDiscs.Disc song(String id) {
        // Linear search over the disc list; null for an unknown id, which start reports as
        // START_NO_SONG.
        for (ArcadeDiscs.Disc d : ArcadeDiscs.DISCS) if (d.id().equals(id)) return d;
        return null;
    }

    /**
     * Splits on underscores and capitalises each piece, skipping empty pieces from doubled
     * underscores: "a_b__c" becomes "A B C".
     */
    private static String title(String id) {
        StringBuilder b = new StringBuilder();
        for (String w : id.split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return b.toString();
    }

    /**
     * The chart of a song at a difficulty. Easy steps every other beat, normal every beat, hard
     * adds off-beat eighths; lanes avoid a third step in a row on one lane, and the pitches walk a
     * pentatonic scale.
     */
    private static Chart chart(ArcadeDiscs.Disc song, int difficulty) {
        return CHARTS.computeIfAbsent(song.id() + "#" + difficulty, k -> {
            // The seed depends only on the id's hash and the difficulty, so every call builds the
            // same chart; the order of Random calls below is part of that.
            Random r = new Random(song.id().hashCode() * 31L + difficulty);
            // At 120 bpm one beat is 500 ms.
            double beatMs = 60000.0 / song.bpm();
            int lead = ArcadeEconomy.DDR_LEAD_IN_MS;
            int songMs = Math.round(song.seconds() * 1000f);
            // Chance of an extra off-beat note: 0 on easy, 0.15 on normal, 0.45 on hard.
            double extra = difficulty == 1 ? 0.15 : difficulty >= 2 ? 0.45 : 0.0;
            int[] scale = {0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24};
            // Starts at index 5 (pitch 12), the middle of the scale.
            int degree = 5;
            int lastLane = -1, sameLane = 0;
            List<Note> notes = new ArrayList<>();
            // The first bar is left empty so the song can be heard before the first step.
            int beats = (int) (songMs / beatMs) - song.meter();
            for (int beat = song.meter(); beat < beats; beat += difficulty == 0 ? 2 : 1) {
                for (int half = 0; half < 2; half++) {
                    // The on-beat half always gets a note; the off-beat half only when the roll is
                    // under extra, so on easy (extra 0) never.
                    if (half == 1 && r.nextDouble() >= extra) continue;
                    int lane = r.nextInt(4);
                    // On a would-be third step in one lane, shift it by 1..3 lanes mod 4, which
                    // always lands on a different lane.
                    if (lane == lastLane && sameLane >= 1) lane = (lane + 1 + r.nextInt(3)) % 4;
                    // Counts consecutive repeats of one lane: 0 after a lane change, 1 after one
                    // repeat.
                    sameLane = lane == lastLane ? sameLane + 1 : 0;
                    lastLane = lane;
                    // Random walk of -2..+2 scale steps, clamped to indices 0..10.
                    degree = Math.max(0, Math.min(scale.length - 1, degree + r.nextInt(5) - 2));
                    // Example: beat 4, off-beat half, 500 ms beats gives lead + round(4.5 * 500) =
                    // lead + 2250 ms.
                    notes.add(new Note(lead + (int) Math.round((beat + half * 0.5) * beatMs), lane, scale[degree]));
                }
            }
            int length = lead + songMs;
            JsonObject json = new JsonObject();
            json.addProperty("song", song.id());
            json.addProperty("difficulty", difficulty);
            json.addProperty("bpm", song.bpm());
            json.addProperty("meter", song.meter());
            json.addProperty("offset", lead);
            json.addProperty("length", length);
            json.addProperty("instrument", INSTRUMENTS[Math.floorMod(song.id().hashCode(), INSTRUMENTS.length)]);
            JsonArray list = new JsonArray();
            for (Note n : notes) {
                JsonArray a = new JsonArray();
                a.add(n.t());
                a.add(n.lane());
                a.add(n.pitch());
                list.add(a);
            }
            json.add("notes", list);
            // The note list is stored as an immutable copy.
            return new Chart(List.copyOf(notes), length, json.toString());
        });
    }

    /**
     * Builds every song's charts, so the first menu open fills the chart cache.
     */
    private static List<DanceNetworking.SongInfo> songs() {
        List<DanceNetworking.SongInfo> list = new ArrayList<>();
        for (ArcadeDiscs.Disc d : ArcadeDiscs.DISCS) {
            int[] levels = new int[DIFFICULTIES];
            int[] steps = new int[DIFFICULTIES];
            for (int i = 0; i < DIFFICULTIES; i++) {
                Chart c = chart(d, i);
                steps[i] = c.notes().size();
                // Level 1..10 from steps per second.
                double nps = steps[i] / Math.max(1.0, d.seconds());
                levels[i] = Math.max(1, Math.min(10, (int) Math.round(nps * 2.5)));
            }
            list.add(new DanceNetworking.SongInfo(d.id(), title(d.id()), "Maple's Arcade", d.bpm(),
                    Math.round(d.seconds()), levels, steps));
        }
        return list;
    }

    /** The machine's board for one song and difficulty. */
    private static String board(String song, int difficulty) {
        // One scoreboard per song and difficulty, such as DDR_ID + "/<song>/1"; open, bests and
        // submit all use this name.
        return ArcadeEconomy.DDR_ID + "/" + song + "/" + difficulty;
    }

    /** Best score per song and difficulty, as the machine shows them. */
    private static List<DanceMachineBlockEntity.Best> bests(ServerLevel level, BlockPos pos) {
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<DanceMachineBlockEntity.Best> list = new ArrayList<>();
        for (ArcadeDiscs.Disc d : ArcadeDiscs.DISCS) {
            for (int i = 0; i < DIFFICULTIES; i++) {
                List<ScoreEntry> top = data.top(pos, board(d.id(), i));
                // Takes the first entry of the board's top list; boards with no entries are left
                // out.
                if (!top.isEmpty()) list.add(new DanceMachineBlockEntity.Best(d.id(), i, top.get(0).name(), top.get(0).score()));
            }
        }
        return list;
    }

    private static @Nullable DanceMachineBlockEntity machine(ServerLevel level, BlockPos pos) {
        // Null when the position is not loaded or holds some other block entity.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof DanceMachineBlockEntity be ? be : null;
    }

    // --- entry points --------------------------------------------------------------

    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Out of reach or not a machine: nothing is sent.
        if (machine(level, pos) == null || !ArcadeNetworking.inReach(player, pos)) return;
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        // Keyed "<song>/<difficulty>"; only boards with a score are sent.
        Map<String, List<ScoreEntry>> tops = new LinkedHashMap<>();
        for (ArcadeDiscs.Disc d : ArcadeDiscs.DISCS) {
            for (int i = 0; i < DIFFICULTIES; i++) {
                List<ScoreEntry> top = data.top(pos, board(d.id(), i));
                if (!top.isEmpty()) tops.put(d.id() + "/" + i, top);
            }
        }
        if (ServerPlayNetworking.canSend(player, DanceNetworking.OpenPayload.TYPE))
            ServerPlayNetworking.send(player, new DanceNetworking.OpenPayload(pos.immutable(), songs(), tops));
    }

    /**
     * Refusals go out with token 0 and an empty chart.
     */
    private static void started(ServerPlayer player, BlockPos pos, int status, long token, String song, int difficulty,
            String json) {
        if (ServerPlayNetworking.canSend(player, DanceNetworking.StartedPayload.TYPE))
            ServerPlayNetworking.send(player, new DanceNetworking.StartedPayload(pos, status, token, song, difficulty, json));
    }

    public static void start(ServerPlayer player, DanceNetworking.StartPayload payload) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = payload.pos();
        DanceMachineBlockEntity be = machine(level, pos);
        // Checks run in this order so that payment is taken only after every other check has
        // passed.
        if (be == null || !ArcadeNetworking.inReach(player, pos)) {
            started(player, pos, DanceNetworking.START_INVALID, 0L, payload.song(), payload.difficulty(), "");
            return;
        }
        UUID owner = MACHINES.get(key(level.dimension(), pos));
        // Busy when the player already runs any session, or when another player owns this machine.
        if (SESSIONS.containsKey(player.getUUID()) || (owner != null && !owner.equals(player.getUUID()))) {
            started(player, pos, DanceNetworking.START_BUSY, 0L, payload.song(), payload.difficulty(), "");
            return;
        }
        ArcadeDiscs.Disc song = song(payload.song());
        if (song == null) {
            started(player, pos, DanceNetworking.START_NO_SONG, 0L, payload.song(), payload.difficulty(), "");
            return;
        }
        int difficulty = payload.difficulty();
        if (difficulty < 0 || difficulty >= DIFFICULTIES) {
            started(player, pos, DanceNetworking.START_INVALID, 0L, payload.song(), difficulty, "");
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        // payPlay is asked only for paying players; a refusal here leaves no session behind.
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.DDR_COST)) {
            started(player, pos, DanceNetworking.START_NO_FUNDS, 0L, payload.song(), difficulty, "");
            return;
        }
        long token;
        // Redraw until nonzero.
        do { token = TOKENS.nextLong(); } while (token == 0L);
        Chart chart = chart(song, difficulty);
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), song, difficulty, chart, token,
                System.currentTimeMillis(), free);
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());

        // The lead-in is converted from ms to game ticks (50 ms each) so the machine's display
        // starts with the first note.
        be.start(player.getName().getString(), song.id(), difficulty,
                level.getGameTime() + ArcadeEconomy.DDR_LEAD_IN_MS / 50, chart.lengthMs(), song.bpm());
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.8f, 1.4f);
        // On success the reply carries the token the client must echo and the chart JSON.
        started(player, s.pos, free ? DanceNetworking.START_FREE : DanceNetworking.START_OK, token, song.id(),
                difficulty, chart.json());
    }

    private static @Nullable Session session(ServerPlayer player, BlockPos pos, long token) {
        Session s = SESSIONS.get(player.getUUID());
        // Needs both the matching token and the same machine position; any mismatch reads as no
        // session.
        return s != null && s.token == token && s.pos.equals(pos) ? s : null;
    }

    public static void step(ServerPlayer player, DanceNetworking.StepPayload payload) {
        Session s = session(player, payload.pos(), payload.token());
        if (s == null) return;
        long now = System.currentTimeMillis();
        // A new window opens when a second or more has passed since the last one began.
        if (now - s.stepWindowMs >= 1000L) { s.stepWindowMs = now; s.stepsInWindow = 0; }
        // Steps beyond the per-second limit are dropped (and not counted).
        if (++s.stepsInWindow > ArcadeEconomy.DDR_MAX_STEPS_PER_SEC) return;
        // The first accepted step marks the run as started: a paid run puts twice its cost into
        // the jackpot and progress is told. submit does the same when no step ever came, so this
        // happens once per run.
        if (s.steps == 0 && !s.free) ArcadeJackpotSavedData.get(player.getServer()).add(ArcadeEconomy.DDR_COST * 2);
        if (s.steps == 0) ArcadeProgress.onDanceStarted(player, s.free);
        s.steps++;
        ServerLevel level = player.serverLevel();
        // A step is counted even if the player is in another dimension; only the broadcast is
        // skipped.
        if (!level.dimension().equals(s.dimension)) return;
        // Client values are clamped before relaying: lane 0..3, judge -1..3, combo ≥ 0, score
        // 0..DDR_MAX_SCORE, life 0..DDR_LIFE_MAX.
        var fx = new DanceNetworking.StepFxPayload(s.pos, Math.max(0, Math.min(3, payload.lane())),
                Math.max(-1, Math.min(3, payload.judge())), Math.max(0, payload.combo()),
                Math.max(0, Math.min(ArcadeEconomy.DDR_MAX_SCORE, payload.score())),
                Math.max(0, Math.min(ArcadeEconomy.DDR_LIFE_MAX, payload.life())));
        Vec3 c = Vec3.atCenterOf(s.pos);
        // Sent to players within 48 blocks of the machine's centre (squared distances compared).
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(c) < 48.0 * 48.0 && ServerPlayNetworking.canSend(p, DanceNetworking.StepFxPayload.TYPE))
                ServerPlayNetworking.send(p, fx);
    }

    public static void abort(ServerPlayer player, DanceNetworking.AbortPayload payload) {
        Session s = session(player, payload.pos(), payload.token());
        if (s == null) return;
        // A start nobody danced to (the screen never took it) gives the tokens back.
        if (s.steps == 0 && !s.free) ArcadeSessions.refund(player, ArcadeEconomy.DDR_COST);
        end(player.getServer(), s);
    }

    /** Ends a session without a result and puts the machine back to idle. */
    private static void end(@Nullable MinecraftServer server, Session s) {
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        if (server == null) return;
        ServerLevel level = server.getLevel(s.dimension);
        DanceMachineBlockEntity be = level == null ? null : machine(level, s.pos);
        // The machine goes idle showing the current best per board.
        if (be != null) be.idle(bests(level, s.pos));
    }

    public static void submit(ServerPlayer player, DanceNetworking.SubmitPayload payload) {
        Session s = session(player, payload.pos(), payload.token());
        if (s == null) return;
        // The session is dropped first, so a second submit with the same token finds nothing.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        MinecraftServer server = player.getServer();
        if (s.steps == 0 && !s.free) ArcadeJackpotSavedData.get(server).add(ArcadeEconomy.DDR_COST * 2);
        if (s.steps == 0) ArcadeProgress.onDanceStarted(player, s.free);
        ServerLevel level = server.getLevel(s.dimension);
        // With the dimension gone the run just ends: no result is sent and the machine is not
        // touched.
        if (level == null) return;
        DanceMachineBlockEntity be = machine(level, s.pos);
        String board = board(s.song.id(), s.difficulty);
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);

        List<Note> notes = s.chart.notes();
        int[] results = payload.results();
        int d = s.difficulty;
        int weights = 0, misses = 0, perfects = 0, hits = 0, failAt = -1;
        int life = ArcadeEconomy.DDR_LIFE_START;
        int firstOffset = 0;
        boolean uniform = true;
        // A result array of the wrong length fails validation without grading any note.
        boolean valid = results.length == notes.size();
        for (int i = 0; valid && i < notes.size(); i++) {
            // Early and late hits are graded alike; MISS falls in the last branch as long as it
            // exceeds DDR_GOOD_MS.
            int off = Math.abs(results[i]);
            if (off <= ArcadeEconomy.DDR_PERFECT_MS) {
                weights += ArcadeEconomy.DDR_WEIGHT_PERFECT; life += ArcadeEconomy.DDR_LIFE_PERFECT; perfects++;
            } else if (off <= ArcadeEconomy.DDR_GREAT_MS) {
                weights += ArcadeEconomy.DDR_WEIGHT_GREAT; life += ArcadeEconomy.DDR_LIFE_GREAT;
            } else if (off <= ArcadeEconomy.DDR_GOOD_MS) {
                weights += ArcadeEconomy.DDR_WEIGHT_GOOD; life += ArcadeEconomy.DDR_LIFE_GOOD;
            } else {
                misses++;
                // Miss penalty by difficulty, using the last entry for any difficulty past the
                // table's end.
                life -= ArcadeEconomy.DDR_LIFE_MISS[Math.min(d, ArcadeEconomy.DDR_LIFE_MISS.length - 1)];
            }
            if (off <= ArcadeEconomy.DDR_GOOD_MS) {
                // uniform stays true only while every hit's signed offset equals the first hit's.
                if (hits == 0) firstOffset = results[i];
                else if (results[i] != firstOffset) uniform = false;
                hits++;
            }
            // Life is capped after each note, so a surplus is never banked.
            life = Math.min(ArcadeEconomy.DDR_LIFE_MAX, life);
            // Grading stops at the note that empties life; later results are not read.
            if (life <= 0) { failAt = i; break; }
        }
        boolean failed = failAt >= 0;
        long elapsed = System.currentTimeMillis() - s.startMs;
        // A failed run is only due at its failing note, but the late bound below always uses the
        // full chart length.
        long due = failed ? notes.get(failAt).t() : s.chart.lengthMs();
        // The run must have taken about as long as the song (or up to the failing note), every
        // hit must come with a step sent while playing, and a long run of identical offsets is a
        // machine, not a dancer.
        if (elapsed < due - ArcadeEconomy.DDR_TIMING_SLACK_MS
                || elapsed > s.chart.lengthMs() + ArcadeEconomy.DDR_MAX_LATE_MS
                || s.steps < ArcadeEconomy.DDR_MIN_STEP_RATIO * hits
                || (uniform && hits >= ArcadeEconomy.DDR_UNIFORM_CHECK_HITS)) valid = false;

        // A refused result earns nothing and the fee is kept; the client gets valid = false with
        // the board's current top list.
        if (!valid) {
            if (be != null) be.idle(bests(level, s.pos));
            result(player, new DanceNetworking.ResultPayload(s.pos, false, 0, -1, 0, 0, -1, false, data.top(s.pos, board)));
            return;
        }

        // Weighted share of a perfect run, in long arithmetic: half the notes perfect and the rest
        // misses gives DDR_MAX_SCORE / 2. On a fail, notes after failAt count as zero.
        int score = notes.isEmpty() ? 0
                : (int) ((long) ArcadeEconomy.DDR_MAX_SCORE * weights / (notes.size() * (long) ArcadeEconomy.DDR_WEIGHT_PERFECT));
        // The grade is the index of the first threshold the score reaches, or one past the end
        // when none is reached; DDR_GRADES is indexed with it below.
        int grade = ArcadeEconomy.DDR_GRADE_SCORES.length;
        for (int i = 0; i < ArcadeEconomy.DDR_GRADE_SCORES.length; i++) {
            if (score >= ArcadeEconomy.DDR_GRADE_SCORES[i]) { grade = i; break; }
        }
        // Needs a finished run with no misses and at least one note; allPerfect also needs every
        // note within DDR_PERFECT_MS.
        boolean fullCombo = !failed && misses == 0 && !notes.isEmpty();
        boolean allPerfect = fullCombo && perfects == notes.size();
        String name = player.getName().getString();

        int tickets = ArcadeEconomy.ddrTickets(d, grade, fullCombo, failed);
        if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
        int jackpot = 0;
        // Only paid runs claim the jackpot; the bonus call runs for free runs too and is told
        // which kind it was.
        if (ArcadeEconomy.ddrJackpotTier(d, grade, failed)) {
            if (!s.free) jackpot = ArcadeNetworking.claimJackpot(player, ArcadeEconomy.DDR_ID, "minigamesarcade.game.dance_dash");
            GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free, Component.translatable("minigamesarcade.game.dance_dash"));
        }
        // A zero score is not posted and gets rank -1; the same goes for the global board.
        int rank = score > 0 ? data.submit(s.pos, board, name, score) : -1;
        if (score > 0) ArcadeGlobalScoresSavedData.get(server).submit(ArcadeEconomy.DDR_ID, name, score, level);
        if (be != null) be.finish(name, s.song.id(), d, score, grade, bests(level, s.pos));
        ArcadeProgress.onDanceFinished(player, !failed, fullCombo, allPerfect, tickets + jackpot);

        level.playSound(null, s.pos, tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.BLOCKS, 0.8f, 1.0f);
        player.sendSystemMessage(Component.translatable("minigamesarcade.dance.final", title(s.song.id()),
                ArcadeEconomy.DDR_GRADES[grade], score, tickets)
                .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        result(player, new DanceNetworking.ResultPayload(s.pos, true, score, grade, tickets, jackpot, rank, fullCombo,
                data.top(s.pos, board)));
    }

    private static void result(ServerPlayer player, DanceNetworking.ResultPayload payload) {
        if (ServerPlayNetworking.canSend(player, DanceNetworking.ResultPayload.TYPE))
            ServerPlayNetworking.send(player, payload);
    }

    /**
     * Runs every 20 ticks, and not at all with no sessions; iterating over an array copy lets end
     * remove sessions in the loop.
     */
    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty() || server.getTickCount() % 20 != 0) return;
        long now = System.currentTimeMillis();
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.player);
            // A run left behind (player gone, walked off, or far past the song's end) ends unpaid.
            boolean gone = p == null || !p.level().dimension().equals(s.dimension)
                    || p.distanceToSqr(Vec3.atCenterOf(s.pos)) > 16.0 * 16.0
                    || now - s.startMs > s.chart.lengthMs() + ArcadeEconomy.DDR_MAX_LATE_MS;
            if (gone) end(server, s);
        }
    }
}
