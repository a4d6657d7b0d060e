package com.example.arcade;

/**
 * Deterministic skee-ball roll in lane-local space (a along the lane from the start block centre, c
 * across to the right, y up), one step per tick: the ball rolls up the lane, leaves the ramp lip,
 * flies onto the ring board (or the backboard, or short into the gutter) and drops into a ring.
 * Power 0..1 sets the launch speed (SKEE_MIN..MAX_SPEED), aim is radians off straight.
 * The ev* flags last one step ({@link #clearEvents}); points, ring and the hole spot (sixteenths
 * of a block from the lane's far corner) are set once the ball lands.
 */
public final class SkeeBallSim {
    /**
     * Phases only move forward: ROLL to AIR to SINK to DONE, and a stalled roll goes straight from
     * ROLL to SINK.
     */
    public enum Phase { ROLL, AIR, SINK, DONE }

    private static final double START_A = 0.3;
    private static final double LANE_Y = 0.5275;
    private static final double RAMP_START = 1.0, RAMP_END = 1.45, LIP_Y = 0.62;
    private static final double BOARD_FRONT = 1.55, BACK_A = 2.45, BOARD_Y = 0.84;
    private static final double RAIL = 0.40;
    private static final double LIP_RISE = 0.55;
    private static final double GRAVITY = 0.018;
    /** Ring board: concentric rings around the bullseye, and two corner pockets. */
    static final double BULL_A = 2.0;
    static final double POCKET_A = 2.36, POCKET_C = 0.30, POCKET_R = 0.065;
    private static final double[] RADII = {0.07, 0.14, 0.21, 0.29};
    private static final String[] RINGS = {"bullseye", "40", "30", "20"};
    private static final int[] POINTS = {50, 40, 30, 20};

    public double a, c, y, va;
    private double vc, vy;
    public Phase phase = Phase.ROLL;
    public int points;
    public String ring = "miss";
    public double holeX, holeZ;
    public boolean evLaunch, evRail, evBack, evLand;
    private int sink;

    public SkeeBallSim(float power, float aim) {
        double p = Math.max(0.0, Math.min(1.0, power));
        double speed = ArcadeEconomy.SKEE_MIN_SPEED + p * (ArcadeEconomy.SKEE_MAX_SPEED - ArcadeEconomy.SKEE_MIN_SPEED);
        double aimRad = Math.max(-maxAim(), Math.min(maxAim(), aim));
        a = START_A;
        y = LANE_Y;
        va = speed * Math.cos(aimRad);
        vc = speed * Math.sin(aimRad);
    }

    /** Largest aim off straight, radians (SKEE_MAX_AIM_DEG). */
    public static float maxAim() { return (float) Math.toRadians(ArcadeEconomy.SKEE_MAX_AIM_DEG); }

    public void clearEvents() { evLaunch = evRail = evBack = evLand = false; }

    public boolean done() { return phase == Phase.DONE; }

    public void step() {
        switch (phase) {
            case ROLL -> {
                va *= 0.996;
                if (a > RAMP_START) va -= 0.0025; // uphill onto the lip
                a += va;
                c += vc;
                rails();
                // The height ramps linearly from lane to lip, e.g. a = 1.225 is halfway, giving y
                // ≈ 0.574.
                y = a <= RAMP_START ? LANE_Y : LANE_Y + (LIP_Y - LANE_Y) * Math.min(1.0, (a - RAMP_START) / (RAMP_END - RAMP_START));
                if (a >= RAMP_END) {
                    // Leaves the lip from the lip itself, so the flight depends on the speed alone.
                    c -= vc * (a - RAMP_END) / Math.max(1e-6, va);
                    a = RAMP_END;
                    y = LIP_Y;
                    phase = Phase.AIR;
                    // Vertical launch scales with forward speed, e.g. va 0.1 gives vy 0.055.
                    vy = va * LIP_RISE;
                    evLaunch = true;
                } else if (va <= 0.004) {
                    land("miss", 0);
                }
            }
            case AIR -> {
                vy -= GRAVITY;
                double pa = a, pc = c, py = y;
                a += va;
                c += vc;
                y += vy;
                rails();
                if (a >= BACK_A) {
                    a = BACK_A;
                    // Bounces back damped but stays in AIR, so it can still come down on the
                    // board.
                    va = -va * ArcadeEconomy.SKEE_BACKBOARD_DAMP;
                    evBack = true;
                }
                if (vy < 0 && y <= BOARD_Y) {
                    // Back to the exact point where the ball came down through the board's height.
                    double f = py > y ? Math.max(0.0, Math.min(1.0, (py - BOARD_Y) / (py - y))) : 1.0;
                    double la = pa + (a - pa) * f, lc = pc + (c - pc) * f;
                    if (la >= BOARD_FRONT && la <= BACK_A) {
                        a = la;
                        c = lc;
                        y = BOARD_Y;
                        score();
                    } else if (y <= LIP_Y) {
                        // Short of the board: it drops into the gutter in front of the rings.
                        land("miss", 0);
                    }
                }
            }
            case SINK -> {
                y -= 0.04;
                // The sink lasts five steps and lowers the ball 0.2 in all.
                if (++sink >= 5) phase = Phase.DONE;
            }
            default -> { }
        }
    }

    private void rails() {
        if (Math.abs(c) > RAIL) {
            c = Math.signum(c) * RAIL;
            // Hitting a rail clamps the ball to the rail and reflects its sideways speed at 60%.
            vc = -vc * 0.6;
            evRail = true;
        }
    }

    /** Scores the landing spot on the ring board. */
    private void score() {
        // Pockets are tested before rings and mirrored by |c|, so one test covers both corners and
        // a pocket outranks any ring.
        if (Math.hypot(a - POCKET_A, Math.abs(c) - POCKET_C) < POCKET_R) {
            land("pocket", 100);
            return;
        }
        double d = Math.hypot(a - BULL_A, c);
        // RADII ascend, so the first match is the innermost ring the ball is in.
        for (int i = 0; i < RADII.length; i++) {
            if (d < RADII[i]) {
                land(RINGS[i], POINTS[i]);
                return;
            }
        }
        // Everything else on the board rolls down into the 10 ring.
        land("10", 10);
    }

    private void land(String ring, int points) {
        this.ring = ring;
        this.points = points;
        // In sixteenths: c = 0 gives holeX 8 (lane centre), and a = BULL_A gives holeZ 8.
        holeX = (c + 0.5) * 16.0;
        holeZ = (2.5 - a) * 16.0;
        evLand = true;
        phase = Phase.SINK;
    }
}
