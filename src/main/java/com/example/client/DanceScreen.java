/*
 * Runs a rhythm game on the client in four phases. MENU builds the song and difficulty buttons.
 * START moves to WAIT and asks the server for a run. onStarted parses the chart and enters PLAY.
 * The song's end, or running out of life, moves to DONE, where onResult shows the server's grade.
 * In PLAY, presses are judged locally against songMs() and each one is reported as a step, while
 * tick calls checkEnd to sweep notes that went by. init builds widgets only for MENU and DONE, so
 * each phase change is followed by rebuildWidgets.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.DanceManager;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.DanceNetworking;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Dance Dash: pick a song and a difficulty, START ({@link DanceNetworking.StartPayload}), then hit
 * each note as it reaches the judge line with its lane key ({@link ClientDance#lane}: the lane keys
 * or the movement keys). Every press goes to the server as a {@link DanceNetworking.StepPayload};
 * at the end of the song (or when the life bar runs out) the timing offset of every note goes in a
 * {@link DanceNetworking.SubmitPayload}, which the server grades. Closing mid-song aborts the run.
 * The chart comes as JSON in the started payload (format in {@link DanceManager}).
 */
public class DanceScreen extends CompatScreen {
    /**
     * Cabinet size in pixels, lane width, the judge line's offset from the top, and the number of
     * songs per page.
     */
    private static final int SW = 260, SH = 200, LANE_W = 32, JUDGE_Y = 26, ROWS = 6;
    private static final String[] ARROWS = {"\u2190", "\u2193", "\u2191", "\u2192"};
    /**
     * Also used to colour the chosen difficulty button, shifted by one: easy takes lane 1's
     * colour.
     */
    private static final int[] LANE_COLORS = {0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFB74D};
    private static final String[] JUDGES = {"perfect", "great", "good", "miss"};
    private static final int[] JUDGE_COLORS = {0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F, 0xFFFF5252};
    private static final String[] DIFFICULTIES = {"easy", "normal", "hard"};

    private enum Phase { MENU, WAIT, PLAY, DONE }

    private final DanceNetworking.OpenPayload open;
    private Phase phase = Phase.MENU;
    /**
     * song indexes open.songs(), difficulty indexes DIFFICULTIES, and scroll is the first listed
     * song.
     */
    private int song, difficulty, scroll;
    private int x0, y0;
    private String status = "";
    /**
     * When START was sent; tick goes back to the menu 5 s later if no answer has come.
     */
    private long waitSinceMs;

    // The run.
    private long token;
    private long startMs;
    /**
     * Parallel per-note arrays sharing one index; times are in ms from the run's start.
     */
    private int[] times = new int[0], lanes = new int[0], pitches = new int[0];
    /**
     * Per note, the signed offset in ms of a hit (negative is early), or DanceManager.MISS.
     */
    private int[] results = new int[0];
    private boolean[] judged = new boolean[0];
    /**
     * Index of the earliest unjudged note; judge advances it past every judged note, so the note
     * loops can start here.
     */
    private int first;
    /**
     * The run's length in ms, compared against time since startMs.
     */
    private int length;
    private String instrument = "harp";
    /**
     * weights is the sum of the hit weights, and score() turns it into points.
     */
    private int combo, maxCombo, weights, life;
    private int lastJudge = -1;
    private long lastJudgeMs;
    /**
     * Wall-clock time of each lane's last press, which lights its arrow for 120 ms.
     */
    private final long[] pressedMs = new long[4];
    @Nullable
    private DanceNetworking.ResultPayload result;

    public DanceScreen(DanceNetworking.OpenPayload open) {
        super(Component.translatable("block.minigamesarcade.dance_dash"));
        this.open = open;
    }

    /** A run is being asked for, played or graded: a new open payload leaves the screen alone. */
    public boolean busy() {
        return phase == Phase.WAIT || phase == Phase.PLAY;
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        // Centres the cabinet vertically, then shifts it down past the marquee strip.
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        // WAIT and PLAY have no widgets; lane keys go through keyPressed.
        if (phase != Phase.MENU && phase != Phase.DONE) return;
        if (phase == Phase.DONE) {
            addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, y0 + SH - 22, 100, 16,
                    Component.translatable("minigamesarcade.dance.back"), 0xFF3EF0FF, () -> {
                        phase = Phase.MENU;
                        rebuildWidgets();
                    }));
            return;
        }
        List<DanceNetworking.SongInfo> songs = open.songs();
        // One page of at most ROWS songs, starting at scroll.
        for (int i = scroll; i < Math.min(songs.size(), scroll + ROWS); i++) {
            final int index = i;
            DanceNetworking.SongInfo s = songs.get(i);
            addRenderableWidget(new NeonButton(x0 + 6, y0 + 6 + (i - scroll) * 15, SW - 12, 13, Component.literal(s.title()),
                    i == song ? 0xFFFFD54F : 0xFF4A4A6A, () -> {
                        song = index;
                        rebuildWidgets();
                    }).tag(() -> s.bpm() + " BPM  " + s.seconds() / 60 + ":" + String.format("%02d", s.seconds() % 60)));
        }
        if (songs.size() > ROWS) {
            addRenderableWidget(new NeonButton(x0 + SW - 50, y0 + 6 + ROWS * 15, 20, 12, Component.literal("^"), 0xFF8A93A8, () -> {
                // Paging moves by ROWS. Up stops at 0 and down stops at the last song's index, so
                // with 8 songs scroll goes 0, 6, 7.
                scroll = Math.max(0, scroll - ROWS);
                rebuildWidgets();
            }));
            addRenderableWidget(new NeonButton(x0 + SW - 26, y0 + 6 + ROWS * 15, 20, 12, Component.literal("v"), 0xFF8A93A8, () -> {
                scroll = Math.min(songs.size() - 1, scroll + ROWS);
                rebuildWidgets();
            }));
        }
        int dy = y0 + 24 + ROWS * 15;
        // Three buttons share the width less margins and two 3 px gaps: (260 - 18) / 3 = 80 px
        // each.
        int dw = (SW - 12 - 6) / 3;
        for (int d = 0; d < 3; d++) {
            final int diff = d;
            addRenderableWidget(new NeonButton(x0 + 6 + d * (dw + 3), dy, dw, 14,
                    Component.translatable("minigamesarcade.dance." + DIFFICULTIES[d]), d == difficulty ? LANE_COLORS[d + 1] : 0xFF4A4A6A,
                    () -> {
                        difficulty = diff;
                        rebuildWidgets();
                    }).tag(() -> songs.isEmpty() ? "" : "Lv" + songs.get(song).levels()[diff]));
        }
        NeonButton go = addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, y0 + SH - 22, 100, 16,
                Component.translatable("minigamesarcade.dance.start"), 0xFF39FF6A, this::start)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.DDR_COST)));
        // START is disabled when the cabinet lists no songs.
        go.active = !songs.isEmpty();
    }

    private void start() {
        // Stops a second START while a request or run is under way.
        if (phase != Phase.MENU || open.songs().isEmpty()) return;
        phase = Phase.WAIT;
        waitSinceMs = ArcadeFrame.now();
        status = "";
        ClientPlayNetworking.send(new DanceNetworking.StartPayload(open.pos(), open.songs().get(song).id(), difficulty));
        rebuildWidgets();
    }

    /** The server's answer to START: a granted run is taken and starts now (true); a refusal is shown. */
    public boolean onStarted(DanceNetworking.StartedPayload p) {
        // Only an answer for this cabinet, arriving while waiting, counts; one that arrives after
        // the 5 s timeout returns false.
        if (phase != Phase.WAIT || !p.pos().equals(open.pos())) return false;
        if (!p.ok()) {
            phase = Phase.MENU;
            // Maps the refusal code to a message key suffix; unknown codes show as invalid.
            String key = switch (p.status()) {
                case DanceNetworking.START_NO_FUNDS -> "no_funds";
                case DanceNetworking.START_BUSY -> "busy";
                case DanceNetworking.START_NO_SONG -> "no_song";
                default -> "invalid";
            };
            status = Component.translatable("minigamesarcade.dance." + key).getString();
            rebuildWidgets();
            return false;
        }
        try {
            // The chart is an object with a notes array of [time, lane, pitch], a length and an
            // optional instrument. Missing fields or wrong types throw a RuntimeException, which
            // the catch below turns into an invalid message.
            JsonObject chart = JsonParser.parseString(p.json()).getAsJsonObject();
            JsonArray notes = chart.getAsJsonArray("notes");
            int n = notes.size();
            times = new int[n];
            lanes = new int[n];
            pitches = new int[n];
            for (int i = 0; i < n; i++) {
                JsonArray a = notes.get(i).getAsJsonArray();
                times[i] = a.get(0).getAsInt();
                // Lanes are clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
                lanes[i] = Math.max(0, Math.min(3, a.get(1).getAsInt()));
                pitches[i] = a.get(2).getAsInt();
            }
            length = chart.get("length").getAsInt();
            JsonElement inst = chart.get("instrument");
            instrument = inst == null ? "harp" : inst.getAsString();
        } catch (RuntimeException e) {
            phase = Phase.MENU;
            status = Component.translatable("minigamesarcade.dance.invalid").getString();
            rebuildWidgets();
            return false;
        }
        token = p.token();
        results = new int[times.length];
        // Every note starts as MISS, so notes never hit are submitted as misses.
        Arrays.fill(results, DanceManager.MISS);
        judged = new boolean[times.length];
        first = 0;
        combo = maxCombo = weights = 0;
        life = ArcadeEconomy.DDR_LIFE_START;
        lastJudge = -1;
        result = null;
        // The run's clock starts when the answer arrives.
        startMs = ArcadeFrame.now();
        phase = Phase.PLAY;
        rebuildWidgets();
        return true;
    }

    public void onResult(DanceNetworking.ResultPayload payload) {
        // A result for another cabinet is ignored; a matching one moves to DONE from any phase.
        if (!payload.pos().equals(open.pos())) return;
        result = payload;
        phase = Phase.DONE;
        rebuildWidgets();
    }

    /** Milliseconds into the run, with the player's timing offset taken off. */
    private long songMs() {
        // A positive offset setting pushes the chart later against the wall clock.
        return ArcadeFrame.now() - startMs - ArcadeClientConfig.danceOffsetMs;
    }

    /**
     * Places the absolute offset in the perfect, great or good window, adding that weight and
     * life; anything beyond is a miss that costs the difficulty's life penalty and resets the
     * combo. Records the result, updates the combo and the last-judgement display, and advances
     * first past every judged note.
     */
    private void judge(int note, int offset) {
        judged[note] = true;
        int off = Math.abs(offset);
        int j;
        if (off <= ArcadeEconomy.DDR_PERFECT_MS) {
            j = 0;
            weights += ArcadeEconomy.DDR_WEIGHT_PERFECT;
            life += ArcadeEconomy.DDR_LIFE_PERFECT;
        } else if (off <= ArcadeEconomy.DDR_GREAT_MS) {
            j = 1;
            weights += ArcadeEconomy.DDR_WEIGHT_GREAT;
            life += ArcadeEconomy.DDR_LIFE_GREAT;
        } else if (off <= ArcadeEconomy.DDR_GOOD_MS) {
            j = 2;
            weights += ArcadeEconomy.DDR_WEIGHT_GOOD;
            life += ArcadeEconomy.DDR_LIFE_GOOD;
        } else {
            j = 3;
            // The difficulty index is clamped to the penalty table's last entry.
            life -= ArcadeEconomy.DDR_LIFE_MISS[Math.min(difficulty, ArcadeEconomy.DDR_LIFE_MISS.length - 1)];
        }
        results[note] = j == 3 ? DanceManager.MISS : offset;
        // Life is capped at the maximum but not floored here; checkEnd ends the run at zero or
        // below.
        life = Math.min(ArcadeEconomy.DDR_LIFE_MAX, life);
        combo = j == 3 ? 0 : combo + 1;
        maxCombo = Math.max(maxCombo, combo);
        lastJudge = j;
        lastJudgeMs = ArcadeFrame.now();
        while (first < judged.length && judged[first]) first++;
    }

    /**
     * Scores the weights against an all-perfect run, scaled to DDR_MAX_SCORE in long arithmetic.
     * For example, 3 perfects and 1 miss out of 4 notes give 3/4 of the maximum.
     */
    private int score() {
        return times.length == 0 ? 0
                : (int) ((long) ArcadeEconomy.DDR_MAX_SCORE * weights / (times.length * (long) ArcadeEconomy.DDR_WEIGHT_PERFECT));
    }

    /** A lane key: the nearest playable note in the lane is judged; the press is sent either way. */
    private void press(int lane) {
        // t is chart time, for judging; pressedMs uses the wall clock, for the arrow flash.
        long t = songMs();
        pressedMs[lane] = ArcadeFrame.now();
        int judge = -1;
        // Scans from first until notes lie more than the good window ahead, and judges the
        // earliest unjudged note in this lane whose offset is within that window.
        for (int i = first; i < times.length && times[i] <= t + ArcadeEconomy.DDR_GOOD_MS; i++) {
            if (judged[i] || lanes[i] != lane) continue;
            int offset = (int) (t - times[i]);
            if (Math.abs(offset) <= ArcadeEconomy.DDR_GOOD_MS) {
                judge(i, offset);
                // Stays -1 when the press hit nothing; the step is still sent.
                judge = lastJudge;
                ClientDance.voice(instrument, pitches[i], 0.9f);
                break;
            }
        }
        ClientPlayNetworking.send(new DanceNetworking.StepPayload(open.pos(), token, lane, judge, combo, score(),
                Math.max(0, life)));
        // A press can end the run, for example when a miss drains the last life.
        checkEnd();
    }

    /** Notes gone past the good window are misses; the run ends at the song's end or when life runs out. */
    private void checkEnd() {
        if (phase != Phase.PLAY) return;
        long t = songMs();
        // Each unjudged note more than the good window behind is passed to judge with
        // DanceManager.MISS as the offset. The sweep stops once life is gone.
        for (int i = first; i < times.length && times[i] < t - ArcadeEconomy.DDR_GOOD_MS; i++) {
            if (!judged[i]) judge(i, DanceManager.MISS);
            if (life <= 0) break;
        }
        // The length is measured from startMs without the player's offset, unlike songMs().
        if (life <= 0 || ArcadeFrame.now() - startMs >= length) {
            phase = Phase.DONE;
            // A copy of results is sent, and the token is cleared after submitting.
            ClientPlayNetworking.send(new DanceNetworking.SubmitPayload(open.pos(), token, results.clone()));
            token = 0;
            rebuildWidgets();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // No answer to START: back to the menu.
        if (phase == Phase.WAIT && ArcadeFrame.now() - waitSinceMs > 5000L) {
            phase = Phase.MENU;
            rebuildWidgets();
        }
        // Runs every tick, so misses and the song's end are caught without key presses.
        checkEnd();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (phase == Phase.PLAY) {
            // lane is negative for other keys, which fall through to the default handling.
            int lane = ClientDance.lane(event);
            if (lane >= 0) {
                press(lane);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Aborts only a run in play, and only while a connection exists to send on.
        if (phase == Phase.PLAY && minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(open.pos(), token));
        }
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        int cx = x0 + SW / 2;
        switch (phase) {
            case MENU -> {
                // Top scores are keyed "songId/difficulty".
                List<ScoreEntry> top = open.songs().isEmpty() ? List.of()
                        : open.tops().getOrDefault(open.songs().get(song).id() + "/" + difficulty, List.of());
                for (int i = 0; i < Math.min(3, top.size()); i++) {
                    g.centeredText(font, (i + 1) + ". " + top.get(i).name() + "  " + top.get(i).score(), cx,
                            y0 + 44 + ROWS * 15 + i * 10, i == 0 ? 0xFFFFD54F : 0xFFB8C0D8);
                }
                if (!status.isEmpty()) g.centeredText(font, status, cx, y0 + SH - 34, 0xFFFF5252);
            }
            // Blinks every 300 ms.
            case WAIT -> ArcadeFrame.scaledText(g, font, (now / 300) % 2 == 0 ? "INSERT COIN" : "", cx, y0 + SH / 2f, 1f, 0xFFFFE04A, true);
            case PLAY -> drawPlay(g, now);
            case DONE -> drawDone(g, now);
        }
        // Widgets draw over the phase's content, and the CRT effect goes on top of all.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + SW, y0 + SH);
    }

    private void drawPlay(GuiGraphicsExtractor g, long now) {
        // Centres the four lanes: (260 - 128) / 2 puts the first at x0 + 66.
        int lx = x0 + (SW - 4 * LANE_W) / 2;
        int judgeY = y0 + JUDGE_Y;
        long t = songMs();
        // Pixels per ms of look-ahead, from the player's speed setting.
        double speed = 0.08 * Math.max(1.0, Math.min(5.0, ArcadeClientConfig.danceSpeed));
        for (int lane = 0; lane < 4; lane++) {
            int x = lx + lane * LANE_W;
            g.fill(x + 1, y0 + 2, x + LANE_W - 1, y0 + SH - 2, 0x20FFFFFF);
            boolean lit = now - pressedMs[lane] < 120;
            ArcadeFrame.scaledText(g, font, ARROWS[lane], x + LANE_W / 2f, judgeY - 6, 1.6f,
                    lit ? 0xFFFFFFFF : ArcadeFrame.withAlpha(LANE_COLORS[lane], 120), true);
        }
        g.fill(lx, judgeY + 6, lx + 4 * LANE_W, judgeY + 7, 0x80FFFFFF);
        for (int i = first; i < times.length; i++) {
            // Notes ahead of t sit below the judge line and rise to it; the loop stops at the
            // first note more than SH pixels away.
            double dy = (times[i] - t) * speed;
            if (dy > SH) break;
            if (judged[i]) continue;
            int x = lx + lanes[i] * LANE_W;
            int y = judgeY + (int) dy;
            // Skips notes already more than 8 px above the cabinet top.
            if (y < y0 - 8) continue;
            ArcadeFrame.scaledText(g, font, ARROWS[lanes[i]], x + LANE_W / 2f, y - 6, 1.6f, LANE_COLORS[lanes[i]], true);
        }
        // Score, combo, life and the last judgement.
        g.text(font, String.valueOf(score()), x0 + 4, y0 + 4, 0xFFFFE04A, true);
        if (combo > 1) g.text(font, combo + "x", x0 + 4, y0 + 16, 0xFFE6ECFF, true);
        // Negative life is drawn as an empty bar.
        int lifeW = (int) ((SW - 8) * Math.max(0, life) / (float) ArcadeEconomy.DDR_LIFE_MAX);
        g.fill(x0 + 4, y0 + SH - 6, x0 + SW - 4, y0 + SH - 3, 0x40FFFFFF);
        g.fill(x0 + 4, y0 + SH - 6, x0 + 4 + lifeW, y0 + SH - 3, life < 250 ? 0xFFFF5252 : 0xFF39FF6A);
        if (lastJudge >= 0 && now - lastJudgeMs < 600) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.dance.judge." + JUDGES[lastJudge]).getString(),
                    x0 + SW / 2f, y0 + SH / 2f, 1.4f, JUDGE_COLORS[lastJudge], true);
        }
        // READY shows before the chart starts, or while the first note is still over a second
        // away.
        if (t < 0 || (times.length > 0 && t < times[0] - 1000)) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.dance.ready").getString(), x0 + SW / 2f,
                    y0 + SH / 2f + 20, 1f, ArcadeFrame.rainbow(now, 0f), true);
        }
    }

    private void drawDone(GuiGraphicsExtractor g, long now) {
        int cx = x0 + SW / 2;
        // Until the server's result arrives, the locally computed score is shown.
        if (result == null) {
            ArcadeFrame.scaledText(g, font, String.valueOf(score()), cx, y0 + 40, 2f, 0xFFFFE04A, true);
            g.centeredText(font, "...", cx, y0 + 70, 0xFF8A93A8);
            return;
        }
        if (!result.accepted()) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.dance.rejected").getString(), cx, y0 + 30, 1.2f,
                    0xFFFF5252, true);
        } else {
            // A grade outside DDR_GRADES shows as "-".
            String grade = result.grade() >= 0 && result.grade() < ArcadeEconomy.DDR_GRADES.length
                    ? ArcadeEconomy.DDR_GRADES[result.grade()] : "-";
            ArcadeFrame.neonTitle(g, font, grade, cx, y0 + 8, 3f, now);
            ArcadeFrame.scaledText(g, font, String.valueOf(result.score()), cx, y0 + 38, 1.4f, 0xFFFFE04A, true);
            String line = Component.translatable("minigamesarcade.dance.tickets", result.tickets()).getString()
                    + (result.jackpot() > 0 ? "  " + Component.translatable("minigamesarcade.arcade.jackpot", result.jackpot()).getString() : "")
                    + (result.fullCombo() ? "  FULL COMBO" : "");
            g.centeredText(font, line, cx, y0 + 56, 0xFF39FF6A);
        }
        // The score table shows whether or not the run was accepted.
        ArcadeFrame.drawScoreTable(g, font, result.top(), cx, y0 + 72, result.rank());
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so the chart clock is never paused.
        return false;
    }
}
