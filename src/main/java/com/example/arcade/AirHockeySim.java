package com.example.arcade;

import java.util.Random;

/**
 * Air hockey table physics in table space: x across 0..2, z along 0..3 from the A end (side 0's
 * goal) to the B end (side 1's goal), inside 2-pixel rails. One {@link #step} per tick moves the
 * puck, bounces it off the rails and the mallets, and reports a goal. Side 0's mallet keeps to
 * z < 1.5, side 1's to z > 1.5; {@link Cpu} drives a computer mallet.
 */
public final class AirHockeySim {
    /** Puck physics: drag kept per tick, top speed per tick, rail and mallet restitution, stall speed. */
    public record Params(double friction, double maxSpeed, double wallBounce, double malletBounce, double stallSpeed) {}

    /**
     * A computer player: mallet speed per tick, reaction delay in ticks, aim error, striking speed
     * per tick, its home line as a fraction of its half from its goal, and its difficulty index.
     */
    public record AiParams(double speed, int reaction, double error, double strike, double home, int difficulty) {}

    public static final double WIDTH = 2.0, LENGTH = 3.0, RAIL = 0.125;
    public static final double PUCK_R = 0.09, MALLET_R = 0.12;
    /** Half-width of the goal mouth around the centre line. */
    public static final double GOAL_HALF = 0.29;
    /**
     * Each tick's movement is split into 4 parts so that collisions are checked at each quarter of
     * the movement.
     */
    private static final int SUBSTEPS = 4;

    private final Params params;
    /**
     * The puck and mallet positions are public so the manager and Cpu can read them.
     */
    public double px, pz, pvx, pvz;
    public final double[] mx = new double[2], mz = new double[2];
    /**
     * The mallets' moves this tick. hitMallet adds them to the puck's speed, and step clears them.
     */
    private final double[] mvx = new double[2], mvz = new double[2];

    public AirHockeySim(Params params) {
        this.params = params;
        for (int side = 0; side < 2; side++) {
            mx[side] = WIDTH / 2;
            mz[side] = side == 0 ? 0.4 : LENGTH - 0.4;
        }
        faceOff(0);
    }

    /** Puts the puck at rest in the middle of {@code side}'s half, for that side to serve. */
    public void faceOff(int side) {
        px = WIDTH / 2;
        // The puck is placed at z 0.9 for side 0 or z 2.1 for side 1.
        pz = side == 0 ? LENGTH * 0.3 : LENGTH * 0.7;
        pvx = pvz = 0.0;
    }

    /** The puck as {x, z, vx, vz}, for the state payload. */
    public float[] puck() { return new float[]{(float) px, (float) pz, (float) pvx, (float) pvz}; }

    /** Both mallets as {x0, z0, x1, z1}. */
    public float[] mallets() { return new float[]{(float) mx[0], (float) mz[0], (float) mx[1], (float) mz[1]}; }

    /** Whether the puck has slowed below the stall speed. */
    public boolean stalled() { return Math.hypot(pvx, pvz) < params.stallSpeed(); }

    /** Moves a mallet toward (x, z) by at most {@code maxStep}, kept inside its own half. */
    public void moveMallet(int side, double x, double z, double maxStep) {
        // This clamp gives side 0 z in 0.245..1.38 and side 1 z in 1.62..2.755. Both have x in
        // 0.245..1.755.
        double lo = side == 0 ? RAIL + MALLET_R : LENGTH / 2 + MALLET_R;
        double hi = side == 0 ? LENGTH / 2 - MALLET_R : LENGTH - RAIL - MALLET_R;
        double tx = clamp(x, RAIL + MALLET_R, WIDTH - RAIL - MALLET_R), tz = clamp(z, lo, hi);
        double dx = tx - mx[side], dz = tz - mz[side], d = Math.hypot(dx, dz);
        // A longer move is cut to maxStep along the same line: 0.5 away with maxStep 0.1 moves
        // 0.1. d > 0 keeps a zero move from dividing by zero.
        if (d > maxStep && d > 0) { dx *= maxStep / d; dz *= maxStep / d; }
        mx[side] += dx;
        mz[side] += dz;
        mvx[side] = dx;
        mvz[side] = dz;
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Advances the puck one tick. Returns the side that just scored (the puck crossed the other
     * side's goal line), or -1.
     */
    public int step() {
        // Friction is applied once per tick, before the substeps.
        pvx *= params.friction();
        pvz *= params.friction();
        for (int s = 0; s < SUBSTEPS; s++) {
            px += pvx / SUBSTEPS;
            pz += pvz / SUBSTEPS;
            // back is 0.75 on the first substep and 0 on the last, so each mallet sweeps along its
            // last move as the puck advances.
            for (int side = 0; side < 2; side++) hitMallet(side, (SUBSTEPS - 1.0 - s) / SUBSTEPS);
            if (px < RAIL + PUCK_R) { px = RAIL + PUCK_R; pvx = Math.abs(pvx) * params.wallBounce(); }
            if (px > WIDTH - RAIL - PUCK_R) { px = WIDTH - RAIL - PUCK_R; pvx = -Math.abs(pvx) * params.wallBounce(); }
            // The mouth is open while the puck centre is within 0.245 of the centre line.
            boolean mouth = Math.abs(px - WIDTH / 2) < GOAL_HALF - PUCK_R * 0.5;
            if (pz < RAIL + PUCK_R) {
                // Inside the mouth, a goal is counted only once the puck passes the rail line.
                // Side 1 scores at side 0's end, and the step returns at once with the puck left
                // past the line.
                if (mouth) { if (pz < RAIL) return 1; }
                else { pz = RAIL + PUCK_R; pvz = Math.abs(pvz) * params.wallBounce(); }
            }
            if (pz > LENGTH - RAIL - PUCK_R) {
                if (mouth) { if (pz > LENGTH - RAIL) return 0; }
                else { pz = LENGTH - RAIL - PUCK_R; pvz = -Math.abs(pvz) * params.wallBounce(); }
            }
        }
        double speed = Math.hypot(pvx, pvz);
        // The speed cap applies after all substeps, so a hit can exceed it within the tick.
        if (speed > params.maxSpeed()) { pvx *= params.maxSpeed() / speed; pvz *= params.maxSpeed() / speed; }
        mvx[0] = mvx[1] = mvz[0] = mvz[1] = 0.0; // a mallet not moved before the next step stands still
        return -1;
    }

    /**
     * A mallet, {@code back} of its last move short of where it ended (its place in this substep),
     * pushes the puck out and knocks it away with the mallet's own speed added.
     */
    private void hitMallet(int side, double back) {
        double bx = mx[side] - mvx[side] * back, bz = mz[side] - mvz[side] * back;
        double dx = px - bx, dz = pz - bz, d = Math.hypot(dx, dz), min = PUCK_R + MALLET_R;
        if (d >= min) return;
        // If the centres coincide, the puck is pushed toward the other end.
        double nx = d > 1e-9 ? dx / d : 0.0, nz = d > 1e-9 ? dz / d : (side == 0 ? 1.0 : -1.0);
        px = bx + nx * min;
        pz = bz + nz * min;
        // Only a puck closing on the mallet bounces; one already separating keeps its velocity.
        double rel = (pvx - mvx[side]) * nx + (pvz - mvz[side]) * nz;
        if (rel < 0) {
            pvx -= (1 + params.malletBounce()) * rel * nx;
            pvz -= (1 + params.malletBounce()) * rel * nz;
        }
    }

    /** A computer mallet: sees the puck {@code reaction} ticks late, guards its goal and strikes at the other. */
    public static final class Cpu {
        private final AiParams ai;
        private final int side;
        private final Random random;
        private final double[] seenX, seenZ;
        private int ticks;
        private double aimOffset;

        public Cpu(AiParams ai, int side, long seed) {
            this.ai = ai;
            this.side = side;
            this.random = new Random(seed);
            // The ring holds reaction + 1 positions, so a reaction of 3 reads the puck from 3
            // ticks ago. Until the ring fills, unwritten slots read as 0, 0.
            int n = Math.max(1, ai.reaction() + 1);
            this.seenX = new double[n];
            this.seenZ = new double[n];
        }

        /** Moves this computer's mallet for one tick. */
        public void tick(AirHockeySim sim) {
            int n = seenX.length;
            seenX[ticks % n] = sim.px;
            seenZ[ticks % n] = sim.pz;
            ticks++;
            double x = seenX[ticks % n], z = seenZ[ticks % n]; // the oldest remembered puck
            // A new aim error is drawn every 20 ticks, starting on the first tick.
            if (ticks % 20 == 1) aimOffset = (random.nextDouble() * 2 - 1) * ai.error();
            double goalZ = side == 0 ? RAIL : LENGTH - RAIL;
            double half = LENGTH / 2 - RAIL;
            // The check uses the delayed view of the puck, not where it is now.
            boolean mine = side == 0 ? z < LENGTH / 2 : z > LENGTH / 2;
            if (mine) {
                // Strike: come from the goal side of the puck, aiming through it at the far goal.
                double farZ = side == 0 ? LENGTH - RAIL : RAIL;
                double ax = WIDTH / 2 + aimOffset - x, az = farZ - z, d = Math.hypot(ax, az);
                // The mallet targets a point behind the puck along the aim line, half the contact
                // distance back (0.105).
                double tx = x - ax / d * (PUCK_R + MALLET_R) * 0.5, tz = z - az / d * (PUCK_R + MALLET_R) * 0.5;
                sim.moveMallet(side, tx, tz, ai.strike());
            } else {
                // Guard: on the home line, shadowing the puck across, a little off by the aim error.
                double homeZ = goalZ + (side == 0 ? 1 : -1) * ai.home() * half;
                // The mallet follows 60% of the puck's offset from the centre line.
                double tx = WIDTH / 2 + (x - WIDTH / 2) * 0.6 + aimOffset * 0.5;
                sim.moveMallet(side, tx, homeZ, ai.speed());
            }
        }
    }
}
