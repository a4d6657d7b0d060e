package com.example.arcade;

/**
 * Deterministic hoop-shot ball flight in machine-local space (a along the facing from the block
 * centre, y up from the floor, c across to the right), one step per tick: gravity and drag, the rim,
 * the backboard, the net and the return ramp. With {@code phase >= 0} the hoop slides across
 * (ArcadeEconomy.HOOP_SLIDE_*), {@code phase} ticks into its motion at the throw.
 * The ev* flags hold for the step that raised them; touched* and done/returned stay set.
 */
public final class HoopSim {
    /**
     * All lengths are block units and velocities are units per tick; the backboard face sits at
     * 2.055 + 0.25 + 0.08 = 2.385.
     */
    public static final double RIM_A = 2.055;
    public static final double RIM_Y = 1.9;
    public static final double RIM_R = 0.25;
    public static final double BALL_R = 0.12;
    private static final double RIM_TUBE = 0.02;
    private static final double BOARD_A = RIM_A + RIM_R + 0.08;
    private static final double BOARD_HALF_W = 0.5;
    private static final double BOARD_LOW = RIM_Y - 0.15, BOARD_HIGH = RIM_Y + 0.55;
    /** Side nets of the cabinet; the ball bounces off them between the front and the board. */
    private static final double SIDE = 0.8;
    private static final double GRAVITY = 0.03;
    private static final double DRAG = 0.99;
    /** The ramp floor runs the ball back to the front, where it counts as returned. */
    private static final double RAMP_PULL = 0.012;
    private static final double RETURN_A = 0.3;
    private static final int MAX_TICKS = 200;

    public double a, y, c;
    private double va, vy, vc;
    private final long phase;
    private int ticks;
    private boolean scored, belowRim, floored;

    public boolean evScore, evFirstFloor, evRim, evBoard, evNet, evFloor;
    public boolean touchedRim, touchedBoard, done, returned;

    public HoopSim(float px, float py, float pz, float vx, float vy, float vz, long phase) {
        this.a = px;
        this.y = py;
        this.c = pz;
        this.va = vx;
        this.vy = vy;
        this.vc = vz;
        this.phase = phase;
        // A throw that starts below the rim plane must first rise above 2.02 before it can score.
        this.belowRim = py < RIM_Y;
    }

    /** Across offset of the rim centre at the current tick. */
    private double rimC() {
        if (phase < 0) return 0.0;
        double t = phase + ticks;
        // The phase offsets the sine, so the same phase and tick count always give the same rim
        // position.
        return ArcadeEconomy.HOOP_SLIDE_AMPLITUDE * Math.sin(2.0 * Math.PI * t / ArcadeEconomy.HOOP_SLIDE_PERIOD_TICKS);
    }

    public void step() {
        // The event flags are cleared even once done, so a finished ball reports no events.
        evScore = evFirstFloor = evRim = evBoard = evNet = evFloor = false;
        if (done) return;
        ticks++;
        double prevY = y;
        vy -= GRAVITY;
        va *= DRAG;
        vy *= DRAG;
        vc *= DRAG;
        a += va;
        y += vy;
        c += vc;
        double rc = rimC();

        // Through the hoop: falling past the rim plane inside the ring.
        double dh = Math.hypot(a - RIM_A, c - rc);
        // A score needs the ball to cross the rim plane downward this step while inside 0.25 -
        // 0.048 = 0.202 of the rim centre. It also needs the ball to have come from above and not
        // to have scored before.
        if (!scored && !belowRim && prevY >= RIM_Y && y < RIM_Y && dh < RIM_R - BALL_R * 0.4) {
            scored = true;
            evScore = true;
            evNet = true;
            // The net catches the ball and lets it drop straight down.
            va *= 0.3;
            vc *= 0.3;
            vy *= 0.5;
        }
        // This is hysteresis around the rim: below 1.78 marks the ball as under it, and only above
        // 2.02 is that cleared. After a score it stays set, so the same ball cannot score twice.
        if (y < RIM_Y - BALL_R) belowRim = true;
        if (y > RIM_Y + BALL_R && !scored) belowRim = false;

        // The rim: the nearest point of the ring to the ball.
        if (dh > 1e-6) {
            // This is the ring point in the direction of the ball. It is skipped when the ball is
            // straight over the centre, where that direction is undefined.
            double ra = RIM_A + (a - RIM_A) / dh * RIM_R, rcc = rc + (c - rc) / dh * RIM_R;
            double na = a - ra, ny = y - RIM_Y, nc = c - rcc;
            double d = Math.sqrt(na * na + ny * ny + nc * nc);
            if (d < BALL_R + RIM_TUBE && d > 1e-6) {
                na /= d; ny /= d; nc /= d;
                double vn = va * na + vy * ny + vc * nc;
                // The velocity is reflected only while it moves into the tube. The factor 1.6
                // takes out the normal speed and sends back 0.6 of it.
                if (vn < 0) {
                    va -= 1.6 * vn * na;
                    vy -= 1.6 * vn * ny;
                    vc -= 1.6 * vn * nc;
                    evRim = true;
                    touchedRim = true;
                }
                // The push-out runs even when the ball is already moving away, so it never rests
                // inside the tube.
                double push = BALL_R + RIM_TUBE - d;
                a += na * push;
                y += ny * push;
                c += nc * push;
            }
        }

        // The backboard.
        if (a + BALL_R > BOARD_A && va > 0 && Math.abs(c) < BOARD_HALF_W && y > BOARD_LOW && y < BOARD_HIGH) {
            a = BOARD_A - BALL_R;
            va = -va * 0.55;
            evBoard = true;
            touchedBoard = true;
        }
        // Side nets and the back of the cabinet.
        if (a > 0.5 && Math.abs(c) + BALL_R > SIDE) {
            c = Math.signum(c) * (SIDE - BALL_R);
            vc = -vc * 0.4;
        }
        // The back wall sits 0.2 behind the board face, at 2.585.
        if (a + BALL_R > BOARD_A + 0.2) {
            a = BOARD_A + 0.2 - BALL_R;
            va = -va * 0.4;
        }

        // The floor: bounces, then the ramp rolls the ball back out to the player.
        if (y < BALL_R) {
            y = BALL_R;
            // Only a landing faster than 0.05 raises evFloor; evFirstFloor fires once per throw.
            if (vy < -0.05) evFloor = true;
            if (!floored) {
                floored = true;
                evFirstFloor = true;
            }
            vy = -vy * 0.45;
            // Small bounces are zeroed so the ball settles and the ramp pull can roll it forward.
            if (Math.abs(vy) < 0.03) vy = 0.0;
            va -= RAMP_PULL;
            vc *= 0.9;
        }
        // Returning needs a floor touch first, so a ball flying out the front past 0.3 is not
        // counted as returned.
        if (floored && a < RETURN_A) {
            returned = true;
            done = true;
        }
        // A timeout after 200 ticks or leaving the area also ends the throw, with returned left
        // false.
        if (ticks >= MAX_TICKS || a < -4.0 || Math.abs(c) > 3.0) done = true;
    }
}
