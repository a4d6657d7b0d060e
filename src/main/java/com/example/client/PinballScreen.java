/*
 * Runs a pinball game on the client with a fixed-step physics simulation and reports the result to
 * the server. START sends a start request; onStarted receives the run token and resets the game,
 * and onResult receives the server's verdict on the submitted score. advance is called from tick,
 * drawContents and every input handler, so the simulation catches up to the current time before
 * any input changes the table. It runs whole 1/240-second steps, each of which moves the flippers
 * and then rolls every ball in play through walls, slings, flippers, bumpers and rollovers. Once
 * the last ball drains, endGame schedules the single submission that advance or removed sends.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.network.PinballNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Pinball, played on the client: START pays for a game of three balls; hold SPACE (or DOWN) to
 * pull the plunger and release to launch; the flippers are LEFT/A/Z and RIGHT/D/M (or a mouse
 * press on that half of the table). Bumpers score, the three rollover lights light the jackpot, and
 * the centre bumper collects it. The special plays: the jackpot collected a second time is the super
 * jackpot, the rollovers lit a second time put a second ball in play (multiball) and a third time
 * give an extra ball, and ten bumper hits on one ball are a frenzy. When the last ball drains the
 * score is submitted with the run's token and the special plays' flags; the server checks it
 * against the game's length, so the submission waits for the minimum game time and never claims
 * more than the allowance.
 */
public class PinballScreen extends ArcadeShopScreen implements Streamable {
    /** The table in pixels; the launch lane is the rightmost {@link #LANE} pixels. */
    private static final int W = 130, H = 170, LANE = 12;
    /**
     * R is the ball radius in table pixels, GRAVITY and MAX_SPEED are in pixels per second (per
     * second squared for gravity), and STEP is the fixed physics step of 1/240 s.
     */
    private static final float R = 3.5f, GRAVITY = 260f, MAX_SPEED = 420f, STEP = 1f / 240f;
    /**
     * Flipper angles are radians from horizontal with y pointing down, so REST (0.5) puts the tip
     * about 12.5 pixels below its pivot and UP (-0.45) about 11 pixels above; FLIP_SPEED is in
     * radians per second, about 0.083 per step, so a full swing takes roughly 12 steps or 50 ms.
     */
    private static final float FLIPPER_LEN = 26f, REST = 0.5f, UP = -0.45f, FLIP_SPEED = 20f;
    /**
     * Bumper centres; index 2 is the one that collects a lit jackpot.
     */
    private static final float[][] BUMPERS = {{35, 55}, {72, 45}, {52, 88}};
    private static final float BUMPER_R = 8f;
    /**
     * The frenzy fires when a ball's bumper count reaches exactly this value, so at most once per
     * ball.
     */
    private static final int FRENZY_HITS = 10;
    /**
     * Rollover centres; a ball within 6 pixels of one lights it.
     */
    private static final float[][] ROLLOVERS = {{24, 108}, {100, 70}, {52, 64}};
    /** Fixed walls: {ax, ay, bx, by, restitution}. */
    private static final float[][] WALLS = {
            {W - LANE, 50, W - LANE, H, 0.3f},   // the lane wall
            {W - 28, 0, W, 28, 0.6f},            // top-right deflector into the table
            {0, 24, 24, 0, 0.6f},                // top-left corner
            {W - LANE, H, W, H, 0.1f},           // the plunger
    };
    /** Slingshots above the flippers: {ax, ay, bx, by}; they kick. */
    private static final float[][] SLINGS = {{0, H - 56, 30, H - 26}, {W - LANE, H - 56, W - LANE - 30, H - 26}};
    /**
     * Flipper pivots, at the lower ends of the slingshots; the left flipper extends rightward from
     * its pivot and the right one is mirrored.
     */
    private static final float[][] PIVOTS = {{30, H - 26}, {W - LANE - 30, H - 26}};

    /**
     * Shown on the backglass and replaced by each result.
     */
    private int best;
    private List<ScoreEntry> top;
    /**
     * Nonzero from a granted start until submit sends it; removed uses it to tell whether a paid
     * game still has an unsent score.
     */
    private long token;
    /**
     * A game moves from playing, to over with submitted false while it waits for submitAtMs, to
     * submitted.
     */
    private boolean playing;
    private boolean over;
    private boolean submitted;
    /**
     * submitAtMs is the earliest time the final score may be sent.
     */
    private long startMs, submitAtMs;
    /**
     * The time advance last caught up to.
     */
    private long lastStepMs;
    /** Time not yet consumed by whole physics steps, in seconds. */
    private float stepCarry;
    /**
     * Balls left, including the one in play.
     */
    private int balls;
    private int score;
    private int jackpots;
    private boolean jackpotLit;
    /** Rollover sets lit this game, bumper hits this ball, and the special plays reached (ArcadeEconomy.PINBALL_FLAG_*). */
    private int sets, bumps, flags;
    /** The multiball's second ball {x, y, vx, vy}; null while one ball is in play. */
    private float[] second;
    private final boolean[] lit = new boolean[ROLLOVERS.length];
    /**
     * Position and velocity of the ball being rolled; swap exchanges them with the second ball's,
     * so roll handles either ball.
     */
    private float bx, by, vx, vy;
    /**
     * True while the ball is right of the lane wall; only then can the plunger charge or launch.
     */
    private boolean inLane = true;
    /**
     * When the plunger started charging, or -1 while it is not charging.
     */
    private long chargeFromMs = -1;
    /**
     * Per flipper (0 left, 1 right): the current angle, the tip position and the tip velocity from
     * the last step; segment uses the velocity to give the flipper surface its motion.
     */
    private final float[] angle = {REST, REST};
    private final float[][] tips = new float[2][2];
    private final float[][] tipVel = new float[2][2];
    /**
     * GLFW key codes currently held; flipperUp reads them each step.
     */
    private final Set<Integer> held = new HashSet<>();
    private final boolean[] mouseFlip = new boolean[2];
    /**
     * Tickets and board rank from the last accepted result, -1 until one arrives.
     */
    private int lastTickets = -1, lastRank = -1;
    private NeonButton start;
    private ItemStack tokenIcon;

    public PinballScreen(BlockPos pos, int best, List<ScoreEntry> top, int pot) {
        super(Component.translatable("block.minigamesarcade.pinball_machine"), pos);
        this.best = best;
        this.top = new ArrayList<>(top);
        ClientArcadeState.setPot(pot);
        // Placing the tips at rest means the first step's tip velocity is zero, not a jump from
        // the origin.
        for (int i = 0; i < 2; i++) tips[i] = tip(i, REST);
    }

    @Override
    protected void layout(int width, int height) {
        // The table plus margins and a 96-pixel backglass column.
        sw = W + 8 + 96;
        sh = H + 8;
    }

    @Override
    protected void init() {
        super.init();
        tokenIcon = new ItemStack(ArcadeEconomy.playItem());
        start = addRenderableWidget(new NeonButton(x0 + W + 14, y0 + sh - 24, sw - W - 18, 18,
                Component.translatable("minigamesarcade.pinball.start"), 0xFF39FF6A, this::requestStart)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.PINBALL_COST)));
        refresh();
    }

    private void refresh() {
        // refresh can run before init has created the button.
        if (start == null) return;
        // Hidden during a game and while a finished game's score waits to be sent; active only
        // when the wallet covers the cost or play is free.
        start.visible = !playing && !(over && !submitted);
        start.active = ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= ArcadeEconomy.PINBALL_COST;
    }

    private void requestStart() {
        // A new game cannot start while a score is pending, because onStarted replaces the token
        // that submission needs.
        if (playing || (over && !submitted)) return;
        ClientPlayNetworking.send(new PinballNetworking.StartPayload(pos));
    }

    public void onStarted(PinballNetworking.StartedPayload p) {
        // Payloads for other machines are ignored.
        if (!p.pos().equals(pos)) return;
        if (!p.ok()) {
            buzz();
            status(Component.translatable(p.status() == PinballNetworking.START_NO_FUNDS
                    ? "minigamesarcade.pinball.no_funds" : "minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
            return;
        }
        token = p.token();
        playing = true;
        over = false;
        submitted = false;
        // lastStepMs is reset as well, so the first advance does not simulate time from before the
        // game.
        startMs = lastStepMs = ArcadeFrame.now();
        balls = 3;
        score = 0;
        jackpots = 0;
        jackpotLit = false;
        sets = flags = 0;
        java.util.Arrays.fill(lit, false);
        lastTickets = lastRank = -1;
        newBall();
        ui(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, 0.6f);
        refresh();
    }

    private void newBall() {
        // The centre of the lane, just above the plunger at the bottom.
        bx = W - LANE / 2f;
        by = H - R - 1;
        vx = vy = 0;
        inLane = true;
        chargeFromMs = -1;
        // The frenzy count is per ball.
        bumps = 0;
    }

    public void onResult(PinballNetworking.ResultPayload p) {
        if (!p.pos().equals(pos)) return;
        best = p.best();
        top = new ArrayList<>(p.top());
        if (!p.accepted()) {
            buzz();
            status(Component.translatable("minigamesarcade.pinball.rejected").getString(), 0xFFFF5252);
        } else {
            lastTickets = p.tickets();
            lastRank = p.rank();
            // The celebration plays only when something was won.
            if (p.tickets() > 0 || p.jackpot() > 0) {
                confetti(p.jackpot() > 0 ? 80 : 30);
                ui(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.6f);
            }
            // The message shows tickets and jackpot together.
            status(Component.translatable("minigamesarcade.pinball.won", p.tickets() + p.jackpot()).getString(), 0xFFFFD54F);
        }
        refresh();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    /** Sends the final score once the minimum game time has passed, within the server's allowance. */
    private void submit(long now) {
        submitted = true;
        long elapsed = now - startMs;
        // The claim is the least of the score, the score cap and an allowance that grows linearly
        // with milliseconds played plus a fixed amount per collected jackpot, so it never exceeds
        // what the game's length and jackpots allow.
        long allowed = ArcadeEconomy.PINBALL_BASE_ALLOWANCE + ArcadeEconomy.PINBALL_MAX_POINTS_PER_SEC * elapsed / 1000L
                + ArcadeEconomy.PINBALL_JACKPOT_ALLOWANCE * jackpots;
        int claimed = (int) Math.min(score, Math.min(ArcadeEconomy.PINBALL_SCORE_CAP, allowed));
        ClientPlayNetworking.send(new PinballNetworking.SubmitPayload(pos, token, claimed, jackpots, flags));
        // Clearing the token stops removed from sending a second submission.
        token = 0;
        refresh();
    }

    private void endGame(long now) {
        playing = false;
        over = true;
        // The score is held until the minimum game length plus half a second has passed since the
        // start; advance sends it once that time arrives.
        submitAtMs = Math.max(now, startMs + ArcadeEconomy.PINBALL_MIN_GAME_MS + 500L);
        refresh();
    }

    // --- physics ---------------------------------------------------------------------------------

    private static float[] tip(int side, float a) {
        float[] p = PIVOTS[side];
        float dx = (float) Math.cos(a) * FLIPPER_LEN, dy = (float) Math.sin(a) * FLIPPER_LEN;
        // Example: the left pivot (30, 144) at REST gives dx ≈ 22.8 and dy ≈ 12.5, so the tip sits
        // at about (52.8, 156.5).
        return new float[]{p[0] + (side == 0 ? dx : -dx), p[1] + dy};
    }

    private boolean flipperUp(int side) {
        // A mouse press on that half of the table counts as holding the flipper.
        if (mouseFlip[side]) return true;
        // The left side also answers to LEFT_SHIFT and the right to RIGHT_SHIFT.
        return side == 0
                ? held.contains(GLFW.GLFW_KEY_LEFT) || held.contains(GLFW.GLFW_KEY_A) || held.contains(GLFW.GLFW_KEY_Z) || held.contains(GLFW.GLFW_KEY_LEFT_SHIFT)
                : held.contains(GLFW.GLFW_KEY_RIGHT) || held.contains(GLFW.GLFW_KEY_D) || held.contains(GLFW.GLFW_KEY_M) || held.contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private void advance(long now) {
        if (!playing) {
            // After a game, advance only waits out submitAtMs; lastStepMs keeps moving so no
            // backlog of time builds up.
            if (over && !submitted && now >= submitAtMs) submit(now);
            lastStepMs = now;
            return;
        }
        // At most 50 ms is simulated per call, so a stall does not trigger a long burst of steps;
        // time below one step carries over. Example: 30 ms adds 0.03 s, which is 7 steps (0.0292
        // s) with about 0.0008 s carried.
        long ms = Math.min(50L, now - lastStepMs);
        lastStepMs = now;
        stepCarry += ms / 1000f;
        int steps = (int) (stepCarry / STEP);
        stepCarry -= steps * STEP;
        // The loop stops as soon as a step ends the game.
        for (int i = 0; i < steps && playing; i++) step(now);
    }

    private void step(long now) {
        for (int s = 0; s < 2; s++) {
            // Each flipper turns toward its target by at most FLIP_SPEED * STEP per step.
            float target = flipperUp(s) ? UP : REST;
            float d = Math.max(-FLIP_SPEED * STEP, Math.min(FLIP_SPEED * STEP, target - angle[s]));
            angle[s] += d;
            float[] t = tip(s, angle[s]);
            // Tip velocity is this step's tip displacement divided by the step time.
            tipVel[s][0] = (t[0] - tips[s][0]) / STEP;
            tipVel[s][1] = (t[1] - tips[s][1]) / STEP;
            tips[s] = t;
        }
        // The second ball is rolled first by swapping it into the ball fields; if it drains, it
        // leaves play without costing a ball.
        if (second != null) {
            swap();
            boolean drained = roll();
            swap();
            if (drained) second = null;
        }
        if (roll()) {
            if (second != null) {
                // The other ball of the multiball plays on.
                swap();
                second = null;
            } else {
                // A drain costs a ball only when no second ball is in play; losing the last ball
                // ends the game.
                balls--;
                buzz();
                if (balls > 0) newBall();
                else endGame(now);
            }
        }
    }

    /** Trades the ball in the fields for the second ball. */
    private void swap() {
        // The current ball goes into a new array, which becomes second.
        float[] s = {bx, by, vx, vy};
        bx = second[0];
        by = second[1];
        vx = second[2];
        vy = second[3];
        second = s;
    }

    /** Moves the ball one step through the table; true once it has drained. */
    private boolean roll() {
        // Gravity comes first, then the speed clamp, then the move; the collisions after it push
        // the ball out and change its velocity.
        vy += GRAVITY * STEP;
        float speed = (float) Math.hypot(vx, vy);
        // Example: the multiball's launch at -460 becomes about -459 after gravity and is scaled
        // down to 420.
        if (speed > MAX_SPEED) {
            vx *= MAX_SPEED / speed;
            vy *= MAX_SPEED / speed;
        }
        bx += vx * STEP;
        by += vy * STEP;
        // A ball that rolls back down the lane rests on the plunger again.
        inLane = bx > W - LANE;
        // Outer walls.
        if (bx < R) { bx = R; vx = Math.abs(vx) * 0.6f; }
        if (bx > W - R) { bx = W - R; vx = -Math.abs(vx) * 0.6f; }
        if (by < R) { by = R; vy = Math.abs(vy) * 0.6f; }
        // Fixed walls have zero surface velocity.
        for (float[] w : WALLS) segment(w[0], w[1], w[2], w[3], w[4], 0, 0, 0, 0);
        for (float[] s : SLINGS) {
            // A restitution of 1.2 returns more speed than the ball brought in; every step in
            // contact scores 1000.
            if (segment(s[0], s[1], s[2], s[3], 1.2f, 0, 0, 0, 0)) add(1000, 1.8f);
        }
        for (int s = 0; s < 2; s++) {
            // The pivot end is still and the tip end moves at tipVel, so a swinging flipper adds
            // its speed to the ball.
            segment(PIVOTS[s][0], PIVOTS[s][1], tips[s][0], tips[s][1], 0.4f, 0, 0, tipVel[s][0], tipVel[s][1]);
        }
        for (int i = 0; i < BUMPERS.length; i++) {
            float dx = bx - BUMPERS[i][0], dy = by - BUMPERS[i][1];
            float dist = (float) Math.hypot(dx, dy);
            // A bumper is hit within the sum of the two radii; a hit exactly on its centre has no
            // direction and is skipped.
            if (dist < BUMPER_R + R && dist > 1e-4f) {
                float nx = dx / dist, ny = dy / dist;
                // The ball is placed on the bumper's rim along the normal.
                bx = BUMPERS[i][0] + nx * (BUMPER_R + R);
                by = BUMPERS[i][1] + ny * (BUMPER_R + R);
                // Bumpers kick the ball away at a good speed.
                float out = Math.max(180f, Math.abs(vx * nx + vy * ny) * 1.1f);
                vx = nx * out;
                vy = ny * out;
                // Each bumper chimes at its own pitch: 1.2, 1.4 and 1.6.
                add(3000, 1.2f + i * 0.2f);
                if (++bumps == FRENZY_HITS) special(ArcadeEconomy.PINBALL_FLAG_FRENZY, "frenzy");
                // The jackpot goes straight into the score rather than through add, and another
                // full rollover set must light it again.
                if (i == 2 && jackpotLit) {
                    jackpotLit = false;
                    jackpots++;
                    score += 250_000;
                    confetti(40);
                    ui(SoundEvents.PLAYER_LEVELUP, 1.6f, 0.6f);
                    status(Component.translatable("minigamesarcade.pinball.jackpot").getString(), 0xFFFFD54F);
                    if (jackpots == 2) special(ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT, "super_jackpot");
                }
            }
        }
        for (int i = 0; i < ROLLOVERS.length; i++) {
            // A rollover lights only once per set; entering its 6-pixel radius is enough.
            if (!lit[i] && Math.hypot(bx - ROLLOVERS[i][0], by - ROLLOVERS[i][1]) < 6) {
                lit[i] = true;
                add(10_000, 1.8f);
                // Completing all three clears them for the next set and lights the jackpot; the
                // first set does only that.
                if (lit[0] && lit[1] && lit[2]) {
                    java.util.Arrays.fill(lit, false);
                    jackpotLit = true;
                    status(Component.translatable("minigamesarcade.pinball.jackpot_lit").getString(), 0xFFFF3EC8);
                    // sets counts over the whole game: the second set starts multiball, the third
                    // awards a ball, and later sets only light the jackpot.
                    if (++sets == 2) {
                        // The second ball is plunged at full strength.
                        second = new float[]{W - LANE / 2f, H - R - 1, 0, -460f};
                        special(ArcadeEconomy.PINBALL_FLAG_MULTIBALL, "multiball");
                    } else if (sets == 3) {
                        balls++;
                        special(ArcadeEconomy.PINBALL_FLAG_EXTRA_BALL, "extra_ball");
                    }
                }
            }
        }
        // The ball counts as drained 10 pixels below the table's bottom edge.
        return by > H + 10;
    }

    /** A special play reached: its flag goes with the score. */
    private void special(int flag, String key) {
        // Flags accumulate over the game and go to the server with the score.
        flags |= flag;
        status(Component.translatable("minigamesarcade.pinball." + key).getString(), 0xFFFF3EC8);
    }

    private void add(int points, float pitch) {
        score += points;
        queueChime(0, 2, pitch);
    }

    /** Collides the ball with a segment moving at up to (tvx, tvy) at its b end; true on a hit. */
    private boolean segment(float ax, float ay, float bx2, float by2, float e, float avx, float avy, float tvx, float tvy) {
        // The ball centre is projected onto the segment with t clamped to [0, 1], so the nearest
        // point may be an end; a zero-length segment is treated as its point a.
        float abx = bx2 - ax, aby = by2 - ay;
        float len2 = abx * abx + aby * aby;
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((bx - ax) * abx + (by - ay) * aby) / len2));
        float qx = ax + abx * t, qy = ay + aby * t;
        float dx = bx - qx, dy = by - qy;
        float dist = (float) Math.hypot(dx, dy);
        // There is no contact unless the ball overlaps the segment; a centre lying exactly on the
        // line has no normal and is skipped.
        if (dist >= R || dist < 1e-4f) return false;
        float nx = dx / dist, ny = dy / dist;
        // The ball is pushed out along the normal until it just touches the segment.
        bx = qx + nx * R;
        by = qy + ny * R;
        // The surface moves with the segment: a flipper's point at t moves t times as fast as its tip.
        float svx = avx + (tvx - avx) * t, svy = avy + (tvy - avy) * t;
        float vn = (vx - svx) * nx + (vy - svy) * ny;
        // Only a ball moving into the surface, relative to the surface's own motion, bounces; its
        // normal part is reversed and scaled by e. Example: a ball falling at 200 onto the plunger
        // (normal (0, -1), e 0.1) has vn -200 and leaves with vy = 200 - 1.1 * 200 = -20.
        if (vn < 0) {
            vx -= (1 + e) * vn * nx;
            vy -= (1 + e) * vn * ny;
        }
        // Any overlap counts as a hit, whether or not a bounce was applied.
        return true;
    }

    // --- input -----------------------------------------------------------------------------------

    private static boolean launchKey(int key) {
        return key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // ENTER starts a game when none is running.
        if (!playing && key == GLFW.GLFW_KEY_ENTER) {
            requestStart();
            return true;
        }
        // During play every key except ESC is consumed here, after the simulation has caught up to
        // now.
        if (playing && key != GLFW.GLFW_KEY_ESCAPE) {
            advance(ArcadeFrame.now());
            // The plunger starts charging only on the first press, so key repeats do not restart
            // the charge.
            if (launchKey(key) && inLane && chargeFromMs < 0) chargeFromMs = ArcadeFrame.now();
            held.add(key);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // This runs on every release, so letting go of a flipper key lowers the flipper at the
        // right moment in the simulation.
        advance(ArcadeFrame.now());
        held.remove(keyCode);
        if (launchKey(keyCode)) launch();
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    /** Releases the plunger: the longer it was held (up to a second), the harder the shot. */
    private void launch() {
        if (!playing || !inLane || chargeFromMs < 0) return;
        // Example: holding for half a second gives a charge of 0.5 and a launch speed of 330; a
        // full second gives 460.
        float charge = Math.min(1f, (ArcadeFrame.now() - chargeFromMs) / 1000f);
        // The charge is used up even when the ball is too high for the plunger to reach.
        chargeFromMs = -1;
        // Only a ball within 20 pixels of the bottom is resting on the plunger.
        if (by > H - 20) {
            vy = -(200f + 260f * charge);
            ui(SoundEvents.PISTON_EXTEND, 1.6f, 0.4f);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widget clicks, such as START, are handled first.
        if (super.mouseClicked(event, doubleClick)) return true;
        // The click position is converted to table coordinates.
        double tx = event.x() - tableX(), ty = event.y() - tableY();
        if (!playing || tx < 0 || tx > W || ty < 0 || ty > H) return false;
        advance(ArcadeFrame.now());
        // A press in the lane charges the plunger; a press on either half of the play field left
        // of the lane holds that side's flipper.
        if (tx > W - LANE) {
            if (inLane) chargeFromMs = ArcadeFrame.now();
        } else {
            // The play field is split at x = 59.
            mouseFlip[tx < (W - LANE) / 2.0 ? 0 : 1] = true;
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        advance(ArcadeFrame.now());
        // Any mouse release lowers both flippers and fires the plunger if it is charging.
        mouseFlip[0] = mouseFlip[1] = false;
        launch();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void tick() {
        super.tick();
        // This keeps the simulation and the pending submission moving even when nothing is being
        // drawn.
        advance(ArcadeFrame.now());
        refresh();
    }

    @Override
    public void removed() {
        // Closing mid-game ends it: the score so far counts once the minimum game time has passed.
        if (token != 0 && minecraft != null && minecraft.getConnection() != null
                && ArcadeFrame.now() - startMs >= ArcadeEconomy.PINBALL_MIN_GAME_MS + 500L) {
            // The token is still set here only for a game whose score has not been sent, including
            // a finished game still waiting for submitAtMs.
            submit(ArcadeFrame.now());
        }
        super.removed();
    }

    // --- drawing ---------------------------------------------------------------------------------

    private int tableX() {
        // A 4-pixel margin around the table.
        return x0 + 4;
    }

    private int tableY() {
        return y0 + 4;
    }

    private void line(GuiGraphicsExtractor g, float ax, float ay, float bx2, float by2, int col) {
        // One 2x2 dot per pixel of length, giving n + 1 dots including both ends.
        int n = (int) Math.max(1, Math.hypot(bx2 - ax, by2 - ay));
        for (int i = 0; i <= n; i++) {
            float x = tableX() + ax + (bx2 - ax) * i / n, y = tableY() + ay + (by2 - ay) * i / n;
            g.fill((int) x, (int) y, (int) x + 2, (int) y + 2, col);
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // Drawing also catches the simulation up, so the ball is shown at the current time.
        advance(now);
        int tx = tableX(), ty = tableY();
        g.fillGradient(tx, ty, tx + W, ty + H, 0xFF1A0B3A, 0xFF070A24);
        for (float[] w : WALLS) line(g, w[0], w[1], w[2], w[3], 0xFF3EF0FF);
        for (float[] s : SLINGS) line(g, s[0], s[1], s[2], s[3], 0xFFFF3EC8);
        for (int s = 0; s < 2; s++) line(g, PIVOTS[s][0], PIVOTS[s][1], tips[s][0], tips[s][1], 0xFFFFD54F);
        for (int i = 0; i < BUMPERS.length; i++) {
            boolean jp = i == 2 && jackpotLit;
            ArcadeFrame.disc(g, tx + BUMPERS[i][0], ty + BUMPERS[i][1], BUMPER_R,
                    jp ? ArcadeFrame.rainbow(now, 0f) : 0xFFFF3EC8);
            ArcadeFrame.disc(g, tx + BUMPERS[i][0], ty + BUMPERS[i][1], BUMPER_R - 3, 0xFF2A0A30);
        }
        for (int i = 0; i < ROLLOVERS.length; i++) {
            ArcadeFrame.disc(g, tx + ROLLOVERS[i][0], ty + ROLLOVERS[i][1], 3, lit[i] ? 0xFF39FF6A : 0xFF204020);
        }
        if (playing) {
            ArcadeFrame.disc(g, tx + bx, ty + by, R, 0xFFE6ECFF);
            if (second != null) ArcadeFrame.disc(g, tx + second[0], ty + second[1], R, 0xFFE6ECFF);
            if (chargeFromMs >= 0) {
                float charge = Math.min(1f, (now - chargeFromMs) / 1000f);
                // The charge bar grows up to 30 pixels as the plunger nears full charge.
                g.fill(tx + W - LANE + 2, ty + H - 2 - (int) (30 * charge), tx + W - 2, ty + H - 1, 0xFFFF8A2B);
            }
        }

        // The backglass column: score, balls, best and the machine's board.
        int cx = tx + W + 8 + (sw - W - 16) / 2;
        // The score is shown with digit-group separators.
        ArcadeFrame.scaledText(g, font, String.format("%,d", score), cx, y0 + 8, 1.0f, 0xFFFFD54F, true);
        // balls is clamped at zero so a negative count is never shown.
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pinball.balls", Math.max(0, balls)).getString(),
                cx, y0 + 22, 0.7f, 0xFFE6ECFF, false);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pinball.best", best).getString(),
                cx, y0 + 32, 0.6f, 0xFF8A93A8, false);
        if (jackpotLit) {
            ArcadeFrame.scaledText(g, font, "JACKPOT", cx, y0 + 42, 0.8f, ArcadeFrame.rainbow(now, 0f), true);
        }
        if (over && !submitted) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pinball.game_over").getString(),
                    cx, y0 + 54, 0.8f, 0xFFFF5252, true);
        } else if (lastTickets >= 0) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pinball.tickets", lastTickets).getString(),
                    cx, y0 + 54, 0.7f, 0xFF39FF6A, false);
        }
        int rowY = y0 + 70;
        // At most five board rows are shown; the row whose index equals lastRank flashes.
        for (int i = 0; i < Math.min(5, top.size()); i++) {
            ScoreEntry e = top.get(i);
            int col = i == lastRank ? ArcadeFrame.rainbow(now, 0f) : 0xFFE6ECFF;
            String line = (i + 1) + ". " + e.name();
            ArcadeFrame.scaledText(g, font, line, cx, rowY + i * 16, 0.55f, col, false);
            ArcadeFrame.scaledText(g, font, String.valueOf(e.score()), cx, rowY + i * 16 + 6, 0.55f, 0xFFFFD54F, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        chip(g, x0, panelTop + 2, 70, tokenIcon, ClientArcadeState.freePlay() ? "FREE" : "x " + ClientArcadeState.wallet(), 0xFFFFD54F, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.pinball.hint").getString(),
                x0 + sw / 2f + 36, panelTop + 9, 0.6f, 0xFF8A93A8, false);
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }
}
