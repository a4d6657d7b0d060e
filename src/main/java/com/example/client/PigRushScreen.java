/*
 * Pig Rush runs as a four-phase screen. MENU sends a start request and enters WAIT; a granted
 * onStarted builds the simulation and enters PLAY; the finish line or onResult moves it to DONE.
 * During PLAY, tick folds the held keys into one input byte per simulation step, applies it and
 * appends it to the buffer sent at the finish. init creates buttons only in MENU and DONE, so
 * every phase change calls rebuildWidgets. buildLine traces the track's centre line once per race
 * and fits a scale to the panel. at() turns a distance along the lap and a sideways offset into
 * screen pixels for every road, hazard and pig drawn in drawRace.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.RaceNetworking;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Pig Rush: pick a track, START ({@link RaceNetworking.StartPayload}), and after a three-second
 * countdown steer the pig (A/D or the arrows, SPACE/W for a carrot sprint) round the laps against the
 * record holder's ghost and two AI pigs. The race runs here in {@link RaceSim.Live}, one 50 ms tick
 * per client tick; each tick's input byte is recorded, and at the finish line the bytes go to the
 * server ({@link RaceNetworking.SubmitPayload}), which replays them. Closing mid-race aborts it.
 */
public class PigRushScreen extends CompatScreen {
    /**
     * COUNTDOWN is in client ticks; drawRace shows (countdown + 19) / 20, so 60..41 show 3, 40..21
     * show 2 and 20..1 show 1.
     */
    private static final int SW = 280, SH = 180, COUNTDOWN = 60;
    /**
     * Indexed by racer number; racer 0, whose laps the HUD counts, is drawn larger.
     */
    private static final int[] PIG_COLORS = {0xFFFF8FB8, 0xA0E6ECFF, 0xFFFFB74D, 0xFF8AD0FF};

    private enum Phase { MENU, WAIT, PLAY, DONE }

    /**
     * Supplies the booth position, price, best laps and records; onOpen replaces it whenever new
     * boards arrive.
     */
    private RaceNetworking.OpenPayload open;
    private Phase phase = Phase.MENU;
    /**
     * Chosen track index; the server's granted value overwrites it, clamped to the known tracks.
     */
    private int track;
    private int x0, y0;
    private String status = "";
    /**
     * When WAIT began; tick returns to MENU if no answer arrives within 5000 ms.
     */
    private long waitSinceMs;

    // The race.
    private long token;
    /**
     * Null until the first grant, and kept after the race ends.
     */
    @Nullable
    private RaceSim.Live race;
    private String ghostName = "";
    private int countdown;
    /**
     * One byte per simulated tick after the countdown; cleared on each grant so bytes from an
     * earlier race are not sent.
     */
    private final ByteArrayOutputStream inputs = new ByteArrayOutputStream();
    /**
     * GLFW key codes currently down, filled by keyPressed and emptied by keyReleased.
     */
    private final Set<Integer> held = new HashSet<>();
    @Nullable
    private RaceNetworking.ResultPayload result;
    /** The track's centre line, one point per unit of the lap: x, y and heading. */
    private double[][] line = new double[0][];
    /**
     * Offset and scale set by buildLine and used by at() to map track units to pixels.
     */
    private double minX, minY, scale = 1;

    public PigRushScreen(RaceNetworking.OpenPayload open) {
        super(Component.translatable("block.minigamesarcade.pig_rush"));
        this.open = open;
    }

    /** A race is being asked for or driven. */
    public boolean busy() {
        // Used to tell whether a race is being asked for or driven.
        return phase == Phase.WAIT || phase == Phase.PLAY;
    }

    /** Fresh boards for the open screen. */
    public void onOpen(RaceNetworking.OpenPayload payload) {
        // Replaces the boards even mid-race; later packets are matched against this payload's
        // position.
        this.open = payload;
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        // Uses the same centring rule as the other arcade screens, so the marquee sits above every
        // cabinet alike.
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        // No buttons are added while waiting or racing, so a click cannot send a second start.
        if (phase == Phase.PLAY || phase == Phase.WAIT) return;
        int by = y0 + SH - 22;
        // DONE offers only a back button, which returns to MENU and rebuilds the track and start
        // buttons.
        if (phase == Phase.DONE) {
            addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, by, 100, 16, Component.translatable("minigamesarcade.pig_rush.back"),
                    0xFF3EF0FF, () -> {
                        phase = Phase.MENU;
                        rebuildWidgets();
                    }));
            return;
        }
        // Two buttons share the width minus 6-pixel margins and a 3-pixel gap: (280 - 12 - 3) / 2
        // = 132.
        int tw = (SW - 12 - 3) / 2;
        // Shows at most two track buttons, even if RaceSim.TRACKS holds more.
        for (int t = 0; t < RaceSim.TRACKS.length && t < 2; t++) {
            final int index = t;
            // The selected track is coloured by whether it is a lava track; the others are grey.
            addRenderableWidget(new NeonButton(x0 + 6 + t * (tw + 3), y0 + 6, tw, 16,
                    Component.translatable("minigamesarcade.game." + RaceSim.TRACKS[t].id()),
                    t == track ? (RaceSim.TRACKS[t].lava() ? 0xFFFF8A2B : 0xFF39FF6A) : 0xFF4A4A6A, () -> {
                        track = index;
                        // Rebuilds so the button colours follow the new selection.
                        rebuildWidgets();
                    }));
        }
        addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, by, 100, 16, Component.translatable("minigamesarcade.pig_rush.start"),
                0xFFFF8FB8, this::start).tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(open.cost())));
    }

    private void start() {
        // Ignores presses outside MENU, so one START sends only one request.
        if (phase != Phase.MENU) return;
        phase = Phase.WAIT;
        // Starts the 5000 ms wait timeout checked in tick.
        waitSinceMs = ArcadeFrame.now();
        status = "";
        ClientPlayNetworking.send(new RaceNetworking.StartPayload(open.pos(), track));
        // Rebuilding in WAIT leaves no buttons on screen.
        rebuildWidgets();
    }

    /** The server's answer to START: a granted race is taken (true) and its countdown starts. */
    public boolean onStarted(RaceNetworking.StartedPayload p) {
        // An answer is accepted only while waiting and only for this booth's position.
        if (phase != Phase.WAIT || !p.pos().equals(open.pos())) return false;
        if (!p.ok()) {
            phase = Phase.MENU;
            // Refusal codes not listed show the "invalid" message.
            String key = switch (p.status()) {
                case RaceNetworking.START_NO_FUNDS -> "no_funds";
                case RaceNetworking.START_NOT_SEATED -> "not_seated";
                default -> "invalid";
            };
            status = Component.translatable("minigamesarcade.pig_rush." + key).getString();
            rebuildWidgets();
            return false;
        }
        token = p.token();
        // Clamps the server's track index into range: with two tracks, 5 becomes 1 and -1 becomes
        // 0.
        track = Math.max(0, Math.min(RaceSim.TRACKS.length - 1, p.track()));
        // The simulation is built from the granted seed and ghost, not from local choices.
        race = new RaceSim.Live(track, p.seed(), p.ghost());
        ghostName = p.ghostName();
        // Clears earlier inputs and stale keys so neither carries into the new race.
        inputs.reset();
        held.clear();
        countdown = COUNTDOWN;
        result = null;
        // Called after race is set, because at() reads race.track() for the lap length.
        buildLine(race.track());
        phase = Phase.PLAY;
        rebuildWidgets();
        return true;
    }

    public void onResult(RaceNetworking.ResultPayload payload) {
        // Results for another booth are ignored; a matching one moves to DONE from any phase.
        if (!payload.pos().equals(open.pos())) return;
        result = payload;
        phase = Phase.DONE;
        rebuildWidgets();
    }

    private boolean down(int a, int b) {
        return held.contains(a) || held.contains(b);
    }

    @Override
    public void tick() {
        super.tick();
        // Checked before the PLAY guard so a lost reply cannot leave the screen stuck in WAIT.
        if (phase == Phase.WAIT && ArcadeFrame.now() - waitSinceMs > 5000L) {
            phase = Phase.MENU;
            rebuildWidgets();
        }
        if (phase != Phase.PLAY || race == null) return;
        // Countdown ticks neither step the race nor record input, so the buffer holds exactly one
        // byte per simulated tick.
        if (countdown > 0) {
            countdown--;
            return;
        }
        // Bits are ORed, so left and right together set both; Space, W or Up each set SPRINT.
        int in = 0;
        if (down(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT)) in |= RaceSim.LEFT;
        if (down(GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT)) in |= RaceSim.RIGHT;
        if (down(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_W) || held.contains(GLFW.GLFW_KEY_UP)) in |= RaceSim.SPRINT;
        // The byte is applied first and then recorded, so the buffer lists what each step actually
        // used.
        race.step(in);
        inputs.write(in);
        if (race.finished()) {
            phase = Phase.DONE;
            ClientPlayNetworking.send(new RaceNetworking.SubmitPayload(open.pos(), token, inputs.toByteArray()));
            // Zeroing the token stops removed() from sending an abort for a race that already
            // finished.
            token = 0;
            rebuildWidgets();
        } else if (race.tick() >= RaceSim.MAX_TICKS) {
            // Out of time: the race can no longer be finished.
            ClientPlayNetworking.send(new RaceNetworking.AbortPayload(open.pos(), token));
            // Cleared for the same reason: the race has already been aborted, so closing the
            // screen sends nothing more.
            token = 0;
            phase = Phase.MENU;
            status = Component.translatable("minigamesarcade.pig_rush.too_slow").getString();
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While racing, every key but Escape is swallowed into the held set; Escape still reaches
        // super and can close the screen.
        if (phase == Phase.PLAY && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            held.add(event.key());
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releases are removed in every phase, so a key held across a phase change does not stay
        // stuck.
        held.remove(keyCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Aborts only a live race with a token and an open connection; a finished or timed-out
        // race already cleared its token.
        if (phase == Phase.PLAY && token != 0 && minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new RaceNetworking.AbortPayload(open.pos(), token));
        }
        super.removed();
    }

    // --- drawing ---------------------------------------------------------------------------------

    /** Traces the centre line (bends turn right for positive degrees, screen y pointing down) and fits it to the screen. */
    private void buildLine(RaceSim.Track t) {
        // One point per unit of lap plus a closing point; a lap length of 120.3 gives n = 121 and
        // 122 points.
        int n = (int) Math.ceil(t.lapLength());
        line = new double[n + 1][];
        double x = 0, y = 0, a = 0;
        int seg = 0;
        // Units still to walk in the current segment; segment 0 starts with its full length.
        double left = t.lengths()[0];
        double maxX = 0, maxY = 0;
        minX = minY = 0;
        for (int i = 0; i <= n; i++) {
            line[i] = new double[]{x, y, a};
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            // A bend's total degrees are spread evenly over its length, e.g. 90 degrees over 30
            // units turns 3 degrees per step.
            double turn = Math.toRadians(t.turns()[seg]) / t.lengths()[seg];
            // The heading turns before the step, so each one-unit move follows the updated
            // heading.
            a += turn;
            x += Math.cos(a);
            y += Math.sin(a);
            left -= 1;
            // Any overshoot carries into the next segment's length; the last segment keeps its
            // turn rate past its end.
            if (left <= 0 && seg < t.lengths().length - 1) {
                seg++;
                left += t.lengths()[seg];
            }
        }
        // Pads the bounds by the track half-width plus 2 so the road edges and pigs fit inside the
        // panel.
        double margin = t.halfWidth() + 2;
        minX -= margin;
        minY -= margin;
        // The smaller ratio wins so the track keeps its shape; the 8 and 24 pixels match the 4 and
        // 20 pixel offsets used in at().
        scale = Math.min((SW - 8) / (maxX + margin - minX), (SH - 24) / (maxY + margin - minY));
    }

    /** Screen position of a point {@code d} across the track at distance {@code s}. */
    private float[] at(double s, double d) {
        // Wraps any distance into one lap, negatives too: s = -5 with a lap of 100 gives 95.
        double lap = race.track().lapLength();
        double at = ((s % lap) + lap) % lap;
        // Takes the point at the floor of the distance without interpolating, clamped to the last
        // point.
        double[] p = line[Math.min(line.length - 1, (int) at)];
        // (-sin, cos) is the heading turned 90 degrees, so at heading 0 a positive d moves down
        // the screen.
        double x = p[0] - Math.sin(p[2]) * d, y = p[1] + Math.cos(p[2]) * d;
        return new float[]{(float) (x0 + 4 + (x - minX) * scale), (float) (y0 + 20 + (y - minY) * scale)};
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        int cx = x0 + SW / 2;
        if (phase == Phase.PLAY && race != null) {
            drawRace(g, now);
        } else if (phase == Phase.DONE) {
            drawDone(g, now, cx);
        } else if (phase == Phase.WAIT) {
            // The text blinks on and off every 300 ms while waiting.
            ArcadeFrame.scaledText(g, font, (now / 300) % 2 == 0 ? "INSERT COIN" : "", cx, y0 + SH / 2f, 1f, 0xFFFFE04A, true);
        } else {
            // The record and the best laps of the chosen track.
            List<ScoreEntry> laps = track < open.laps().size() ? open.laps().get(track) : List.of();
            // Indexes are checked against each list because the boards may hold fewer tracks than
            // the selection.
            String holder = track < open.recordNames().size() ? open.recordNames().get(track) : "";
            int cs = track < open.recordCs().length ? open.recordCs()[track] : 0;
            // The record line appears only when there is a holder name and a positive time.
            if (!holder.isEmpty() && cs > 0) {
                g.centeredText(font, Component.translatable("minigamesarcade.pig_rush.record", holder,
                        ArcadeEconomy.formatRaceTime(cs)).getString(), cx, y0 + 28, 0xFFFFD54F);
            }
            g.centeredText(font, Component.translatable("minigamesarcade.pig_rush.best_laps").getString(), cx, y0 + 42, 0xFF8A93A8);
            // Lists at most six best laps.
            for (int i = 0; i < Math.min(6, laps.size()); i++) {
                ScoreEntry e = laps.get(i);
                g.centeredText(font, (i + 1) + ". " + e.name() + "  " + ArcadeEconomy.formatRaceScore(e.score()), cx, y0 + 54 + i * 10, 0xFFE6ECFF);
            }
            g.centeredText(font, Component.translatable("minigamesarcade.pig_rush.controls").getString(), cx, y0 + SH - 36, 0xFFB0B8D0);
            if (!status.isEmpty()) g.centeredText(font, status, cx, y0 + SH - 48, 0xFFFF5252);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + SW, y0 + SH);
    }

    private void drawRace(GuiGraphicsExtractor g, long now) {
        RaceSim.Track t = race.track();
        int grass = t.lava() ? 0xFF3A1408 : 0xFF1E4A1E;
        g.fill(x0, y0, x0 + SW, y0 + SH, grass);
        // The road is drawn as a square at each centre point, as wide as the track in pixels but
        // never under 2.
        int road = Math.max(2, (int) (t.halfWidth() * 2 * scale));
        int roadColor = t.lava() ? 0xFF5A4A48 : 0xFF8A6A48;
        // Stops before the last point, which closes the loop onto the start.
        for (int i = 0; i < line.length - 1; i++) {
            float[] p = at(i, 0);
            g.fill((int) p[0] - road / 2, (int) p[1] - road / 2, (int) p[0] + road / 2 + 1, (int) p[1] + road / 2 + 1, roadColor);
        }
        // The start line.
        for (double d = -t.halfWidth(); d <= t.halfWidth(); d += 1) {
            // Dots one unit apart across the full width at distance 0 mark the start line.
            float[] p = at(0, d);
            g.fill((int) p[0], (int) p[1], (int) p[0] + 1, (int) p[1] + 1, 0xFFFFFFFF);
        }
        // Entries are read as distance, offset and radius; the radius is scaled, but never drawn
        // under 1.5 pixels.
        for (double[] h : race.spots(false)) {
            float[] p = at(h[0], h[1]);
            ArcadeFrame.disc(g, p[0], p[1], (float) Math.max(1.5, h[2] * scale), t.lava() ? 0xFFFF6A1A : 0xFF4A3018);
        }
        // Entries whose third value is 0 or less are not drawn.
        for (double[] c : race.spots(true)) {
            if (c[2] <= 0) continue;
            float[] p = at(c[0], c[1]);
            ArcadeFrame.disc(g, p[0], p[1], 2f, 0xFFFF9A2E);
        }
        // Drawn from the last racer down to 0, so racer 0 ends up on top.
        for (int i = RaceSim.RACERS - 1; i >= 0; i--) {
            float[] p = at(race.s(i), race.d(i));
            ArcadeFrame.disc(g, p[0], p[1], i == 0 ? 3.5f : 3f, PIG_COLORS[i]);
            if (race.sprinting(i)) ArcadeFrame.disc(g, p[0], p[1], 1.5f, 0xFFFFE04A);
        }
        // Lap, time, place, carrot.
        int lap = Math.min(t.laps(), (int) Math.floor(race.s(0) / t.lapLength()) + 1);
        // The lap number is floor(distance / lap length) + 1, capped at the lap count: 250 units
        // on a 120-unit lap gives lap 3; Math.max keeps it at 1 or more.
        g.text(font, Component.translatable("minigamesarcade.pig_rush.lap", Math.max(1, lap), t.laps()).getString(), x0 + 4, y0 + 4,
                0xFFE6ECFF, true);
        // Each tick counts as 5 centiseconds, so 20 ticks show as one second.
        String time = ArcadeEconomy.formatRaceTime(race.tick() * 5);
        g.text(font, time, x0 + SW - 4 - font.width(time), y0 + 4, 0xFFFFE04A, true);
        String place = Component.translatable("minigamesarcade.pig_rush.place." + race.place()).getString();
        ArcadeFrame.scaledText(g, font, place, x0 + SW / 2f, y0 + 4, 1f, 0xFFFF8FB8, true);
        if (race.hasCarrot()) g.text(font, "\u25B2 SPACE", x0 + 4, y0 + SH - 12, 0xFFFF9A2E, true);
        if (!ghostName.isEmpty()) {
            String ghost = Component.translatable("minigamesarcade.pig_rush.ghost", ghostName).getString();
            g.text(font, ghost, x0 + SW - 4 - font.width(ghost), y0 + SH - 12, 0xA0E6ECFF, false);
        }
        if (countdown > 0) {
            // Drawn over the track until the countdown reaches 0.
            ArcadeFrame.neonTitle(g, font, String.valueOf((countdown + 19) / 20), x0 + SW / 2f, y0 + SH / 2f - 14, 3f, now);
        }
    }

    private void drawDone(GuiGraphicsExtractor g, long now, int cx) {
        // DONE begins at the finish line, before the server's result arrives, so "..." fills the
        // gap.
        if (result == null) {
            g.centeredText(font, "...", cx, y0 + SH / 2 - 4, 0xFF8A93A8);
            return;
        }
        // A place of 0 or less is shown as a rejected race.
        if (result.place() <= 0) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pig_rush.rejected").getString(), cx, y0 + 40, 1.2f,
                    0xFFFF5252, true);
            return;
        }
        ArcadeFrame.neonTitle(g, font, Component.translatable("minigamesarcade.pig_rush.place." + result.place()).getString(),
                cx, y0 + 16, 2.2f, now);
        g.centeredText(font, Component.translatable("minigamesarcade.pig_rush.time", ArcadeEconomy.formatRaceTime(result.timeCs()),
                ArcadeEconomy.formatRaceTime(result.bestLapCs())).getString(), cx, y0 + 50, 0xFFE6ECFF);
        g.centeredText(font, Component.translatable("minigamesarcade.pig_rush.tickets", result.tickets()).getString()
                + (result.jackpot() > 0 ? "  " + Component.translatable("minigamesarcade.arcade.jackpot", result.jackpot()).getString() : ""),
                cx, y0 + 64, 0xFF39FF6A);
        if (result.newRecord()) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pig_rush.new_record").getString(), cx, y0 + 80, 1.2f,
                    ArcadeFrame.rainbow(now, 0f), true);
        }
        // The rank is zero-based and shown plus one; a negative rank hides the line.
        if (result.lapRank() >= 0) {
            g.centeredText(font, Component.translatable("minigamesarcade.pig_rush.lap_rank", result.lapRank() + 1).getString(), cx,
                    y0 + 98, 0xFFFFD54F);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the world running while the race is shown.
        return false;
    }
}
