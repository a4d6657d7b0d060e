package com.example.arcade;

import java.util.Random;

/**
 * Pig Rush, deterministic: every racer is a pig on a closed track, simulated one 50 ms tick at a
 * time in track coordinates (distance along the centre line, offset across it, heading off the
 * tangent). The player's pig is driven by one input byte per tick (bit 1 steer left, bit 2 steer
 * right, bit 4 carrot sprint); the record holder's ghost replays its stored inputs the same way;
 * the other pigs are seeded AI drivers. The seed also scatters the mud (or lava) patches and carrots.
 * The server replays a client's inputs to verify the run.
 */
public final class RaceSim {
    private RaceSim() {}

    public static final int LEFT = 1, RIGHT = 2, SPRINT = 4;
    public static final int RACERS = 4;
    /** No race runs past this many ticks (the input limit of the payloads). */
    public static final int MAX_TICKS = 6 * 20 * 40;

    /**
     * A track: segments of {@code lengths} units, each turning by {@code turns} degrees (positive to
     * the right, summing to 360), its half-width, laps, and whether its hazards are lava.
     */
    public record Track(String id, double[] lengths, double[] turns, double halfWidth, int laps, boolean lava) {
        public double lapLength() {
            double sum = 0;
            for (double l : lengths) sum += l;
            return sum;
        }

        /** Curvature (radians per unit, positive turning right) at distance s along the lap. */
        double curvature(double s) {
            // s is wrapped into [0, lap) first, so distances from later laps or negative ones map
            // onto the track.
            double at = ((s % lapLength()) + lapLength()) % lapLength();
            for (int i = 0; i < lengths.length; i++) {
                // Each segment has constant curvature; a 90-degree turn over 40 units gives about
                // 0.039 rad per unit.
                if (at < lengths[i]) return Math.toRadians(turns[i]) / lengths[i];
                at -= lengths[i];
            }
            return 0.0;
        }
    }

    /**
     * Each track's turns add up to 360 degrees, so the lap closes.
     */
    public static final Track[] TRACKS = {
            new Track(ArcadeEconomy.RACE_ID,
                    new double[]{70, 40, 30, 45, 60, 35, 25, 35},
                    new double[]{0, 90, 0, 90, 0, 60, -60, 180}, 7.0, 3, false),
            new Track(ArcadeEconomy.RACE_LAVA_ID,
                    new double[]{55, 30, 40, 30, 50, 25, 45, 35, 30},
                    new double[]{0, 90, -45, 135, 0, 90, 0, -90, 180}, 6.0, 3, true)};

    private static final double MAX_SPEED = 1.0;
    private static final double SPRINT_SPEED = 1.25;
    private static final double ACCEL = 0.03;
    private static final double TURN = 0.07;
    /** Carrot sprint: ticks one carrot lasts; a pig carries at most one, picked up on the track. */
    private static final int SPRINT_TICKS = 30;
    private static final int HAZARDS = 6, CARROTS = 5;

    /** The race as the player drove it; times in centiseconds. */
    public record Result(boolean finished, int ticks, int timeCs, int bestLapCs, int place) {}

    /** One hazard patch or carrot on the lap: distance along, offset across, radius. */
    private record Spot(double s, double d, double r) {}

    private static final class Course {
        final Track track;
        final Spot[] hazards = new Spot[HAZARDS];
        final Spot[] carrots = new Spot[CARROTS];

        Course(Track track, long seed) {
            this.track = track;
            Random r = new Random(seed);
            double lap = track.lapLength();
            for (int i = 0; i < HAZARDS; i++) {
                // Spread over the lap, never on the start straight's first 20 units.
                double s = 20 + (lap - 20) * (i + r.nextDouble()) / HAZARDS;
                // The offset stays within 60% of the half-width, and the radius falls between 1.5
                // and 3.
                hazards[i] = new Spot(s, (r.nextDouble() * 2 - 1) * track.halfWidth() * 0.6, 1.5 + r.nextDouble() * 1.5);
            }
            for (int i = 0; i < CARROTS; i++) {
                // There is one carrot per fifth of the lap, within 70% of the half-width.
                double s = lap * (i + r.nextDouble()) / CARROTS;
                carrots[i] = new Spot(s, (r.nextDouble() * 2 - 1) * track.halfWidth() * 0.7, 1.2);
            }
        }
    }

    /** One pig's state. */
    private static final class Pig {
        double s, d, h, v;
        int sprint, sprintLeft, lastLap, bestLap = Integer.MAX_VALUE, finishTick = -1;
        final boolean[] carrotTaken = new boolean[CARROTS];
        int carrotLap = -1;

        Pig(double lane) { d = lane; }

        void step(Course c, int input, int tick) {
            Track t = c.track;
            // This is the number of laps completed before this tick; a change of lap restores
            // every carrot.
            int laps = (int) Math.floor(s / t.lapLength());
            if (laps != carrotLap) {
                // Carrots are back every lap.
                java.util.Arrays.fill(carrotTaken, false);
                carrotLap = laps;
            }
            if ((input & LEFT) != 0) h -= TURN;
            if ((input & RIGHT) != 0) h += TURN;
            // A sprint starts only while the pig holds a carrot and is not already sprinting, so
            // holding the bit does not chain sprints.
            if ((input & SPRINT) != 0 && sprint > 0 && sprintLeft == 0) {
                sprint--;
                sprintLeft = SPRINT_TICKS;
            }
            // The top speed is chosen before the countdown, so the last sprint tick is still fast.
            double top = sprintLeft > 0 ? SPRINT_SPEED : MAX_SPEED;
            if (sprintLeft > 0) sprintLeft--;
            // Steering scrubs speed; the pig always trots forward.
            if ((input & (LEFT | RIGHT)) != 0) v *= 0.99;
            v = Math.min(top, v + ACCEL);
            double at = s % t.lapLength();
            for (Spot hz : c.hazards) {
                if (Math.abs(at - hz.s()) < hz.r() && Math.abs(d - hz.d()) < hz.r()) {
                    // Mud slows a pig; lava stops it dead and turns it back to the centre.
                    if (t.lava()) {
                        v = 0.2;
                        d *= 0.5;
                        h = 0;
                    } else {
                        v = Math.min(v, 0.55);
                    }
                }
            }
            for (int i = 0; i < CARROTS; i++) {
                Spot cr = c.carrots[i];
                if (!carrotTaken[i] && Math.abs(at - cr.s()) < cr.r() && Math.abs(d - cr.d()) < cr.r()) {
                    carrotTaken[i] = true;
                    // The count is set rather than added to, so a pig never holds more than one
                    // carrot.
                    sprint = 1;
                }
            }
            // The bend turns the track under the pig, which has to steer to follow it.
            h -= t.curvature(s) * v;
            // Clamping the heading to ±1.2 rad keeps its cosine positive and speed is never
            // negative, so s never decreases.
            h = Math.max(-1.2, Math.min(1.2, h));
            s += v * Math.cos(h);
            d += v * Math.sin(h);
            if (Math.abs(d) > t.halfWidth()) {
                // The fence: bounced back in, most of the speed lost.
                d = Math.signum(d) * t.halfWidth();
                h = -h * 0.3;
                v *= 0.45;
            }
            int lap = (int) Math.floor(s / t.lapLength());
            // lastLap starts at 0, so the first lap is timed from the start. finishTick is set
            // once, on the tick the last lap completes.
            if (lap > laps && lap >= 1) {
                int lapTicks = tick - lastLap;
                bestLap = Math.min(bestLap, lapTicks);
                lastLap = tick;
                if (lap >= t.laps() && finishTick < 0) finishTick = tick;
            }
        }
    }

    /** Seeded AI steering: aim at an offset that cuts the next bend, sprint on straights. */
    private static int drive(Course c, Pig p, double skill, Random r) {
        Track t = c.track;
        // The AI looks 8 units ahead. It aims at 40% of the half-width on the side opposite the
        // coming turn, plus a heading lead.
        double ahead = t.curvature(p.s + 8.0);
        double want = -Math.signum(ahead) * t.halfWidth() * 0.4;
        double wantH = Math.max(-0.5, Math.min(0.5, (want - p.d) * 0.08)) + ahead * 6.0;
        int in = 0;
        // The noise is at most ±0.3 * (1 - skill), which is ±0.06 at skill 0.8.
        double err = wantH - p.h + (r.nextDouble() - 0.5) * (1.0 - skill) * 0.6;
        // A dead band of half a turn step stops the pig from steering back and forth every tick.
        if (err < -TURN / 2) in |= LEFT;
        if (err > TURN / 2) in |= RIGHT;
        // The AI only sprints where the road ahead is straight, with probability equal to its
        // skill.
        if (p.sprint > 0 && Math.abs(ahead) < 1e-4 && r.nextDouble() < skill) in |= SPRINT;
        return in;
    }

    /**
     * Replays a race on {@code track}: the player's {@code inputs}, the {@code ghost} (an empty array
     * puts an AI pig in its place) and two AI pigs, all from {@code seed}. The run is finished when
     * the player completes the laps within the inputs; ticks stop at the finish line.
     */
    public static Result replay(int track, long seed, byte[] ghost, byte[] inputs) {
        Track t = TRACKS[Math.max(0, Math.min(TRACKS.length - 1, track))];
        Course course = new Course(t, seed);
        // The AI draws come from a separate stream of the same seed. Live uses the same mix and
        // draw order, so both give the same race.
        Random ai = new Random(seed ^ 0x5DEECE66DL);
        double[] skill = {0.8 + ai.nextDouble() * 0.15, 0.85 + ai.nextDouble() * 0.12, 0.9 + ai.nextDouble() * 0.08};
        boolean ghostDrives = ghost != null && ghost.length > 0;
        Pig[] pigs = new Pig[RACERS];
        double w = t.halfWidth() * 0.5;
        // There are four lanes at -1.5w, -0.5w, 0.5w and 1.5w; with half-width 7 that is -5.25,
        // -1.75, 1.75 and 5.25.
        for (int i = 0; i < RACERS; i++) pigs[i] = new Pig(-w * 1.5 + w * i);
        Pig me = pigs[0];
        // Running out of inputs stops the race, so empty inputs give an unfinished run with no
        // ticks.
        int limit = Math.min(MAX_TICKS, inputs.length);
        int tick = 0;
        // Only pigs over the line before the player matter for the place, so the race stops there.
        while (me.finishTick < 0 && tick < limit) {
            tick++;
            // The player steps first and the others follow in index order; the AI draws depend on
            // this order.
            me.step(course, inputs[tick - 1], tick);
            for (int i = 1; i < RACERS; i++) {
                Pig p = pigs[i];
                // Finished pigs stop moving and use no more AI draws.
                if (p.finishTick >= 0) continue;
                int in;
                // Past the end of the ghost's inputs, the ghost gets no input.
                if (i == 1 && ghostDrives) in = tick - 1 < ghost.length ? ghost[tick - 1] : 0;
                else in = drive(course, p, skill[Math.min(2, i - 1)], ai);
                p.step(course, in, tick);
            }
        }
        if (me.finishTick < 0) {
            // An unfinished run places last and counts the full tick limit; one 50 ms tick is 5
            // centiseconds.
            return new Result(false, limit, limit * 5, me.bestLap == Integer.MAX_VALUE ? 0 : me.bestLap * 5, RACERS);
        }
        int place = 1;
        for (int i = 1; i < RACERS; i++) {
            // A pig finishing on the same tick as the player does not cost a place.
            if (pigs[i].finishTick >= 0 && pigs[i].finishTick < me.finishTick) place++;
        }
        return new Result(true, me.finishTick, me.finishTick * 5, me.bestLap * 5, place);
    }

    /**
     * A race driven one tick at a time, exactly as {@link #replay} runs it (same course, ghost and AI
     * from the seed), for the screen that shows the race while the player drives it. Racer 0 is the
     * player, racer 1 the ghost (or an AI pig), 2 and 3 AI pigs.
     */
    public static final class Live {
        private final Course course;
        private final Random ai;
        private final double[] skill;
        private final byte[] ghost;
        private final Pig[] pigs = new Pig[RACERS];
        private int tick;

        public Live(int track, long seed, byte[] ghost) {
            Track t = TRACKS[Math.max(0, Math.min(TRACKS.length - 1, track))];
            course = new Course(t, seed);
            ai = new Random(seed ^ 0x5DEECE66DL);
            skill = new double[]{0.8 + ai.nextDouble() * 0.15, 0.85 + ai.nextDouble() * 0.12, 0.9 + ai.nextDouble() * 0.08};
            // A null ghost is treated like an empty one, so an AI pig drives racer 1.
            this.ghost = ghost == null ? new byte[0] : ghost;
            double w = t.halfWidth() * 0.5;
            for (int i = 0; i < RACERS; i++) pigs[i] = new Pig(-w * 1.5 + w * i);
        }

        /** One tick with the player's input byte; nothing once the player finished or at MAX_TICKS. */
        public void step(int input) {
            // The step order here must match replay exactly, or the screen and the server check
            // will diverge.
            if (finished() || tick >= MAX_TICKS) return;
            tick++;
            pigs[0].step(course, input, tick);
            for (int i = 1; i < RACERS; i++) {
                Pig p = pigs[i];
                if (p.finishTick >= 0) continue;
                int in;
                if (i == 1 && ghost.length > 0) in = tick - 1 < ghost.length ? ghost[tick - 1] : 0;
                else in = drive(course, p, skill[Math.min(2, i - 1)], ai);
                p.step(course, in, tick);
            }
        }

        public Track track() { return course.track; }
        public int tick() { return tick; }
        public boolean finished() { return pigs[0].finishTick >= 0; }
        /** Racer i: distance along the course (laps included), offset across it (right is positive), heading. */
        public double s(int i) { return pigs[i].s; }
        public double d(int i) { return pigs[i].d; }
        public double h(int i) { return pigs[i].h; }
        /** Whether racer i is sprinting, and whether the player holds a carrot. */
        public boolean sprinting(int i) { return pigs[i].sprintLeft > 0; }
        public boolean hasCarrot() { return pigs[0].sprint > 0; }
        /** The player's place now: one more than the racers finished before them or further along. */
        public int place() {
            int place = 1;
            for (int i = 1; i < RACERS; i++) {
                Pig p = pigs[i];
                // A finished rival counts while the player is still racing or if it finished
                // earlier. An unfinished rival counts only if it is further along and the player
                // has not finished.
                if (p.finishTick >= 0 ? !finished() || p.finishTick < pigs[0].finishTick : p.s > pigs[0].s && !finished()) place++;
            }
            return place;
        }
        /** The hazard patches ({@code carrots} false) or the carrots as {s, d, radius}; a carrot the player took this lap has radius 0. */
        public double[][] spots(boolean carrots) {
            Spot[] spots = carrots ? course.carrots : course.hazards;
            double[][] out = new double[spots.length][];
            for (int i = 0; i < spots.length; i++) {
                // Only the player's own carrots are shown as taken.
                boolean gone = carrots && pigs[0].carrotTaken[i];
                out[i] = new double[]{spots[i].s(), spots[i].d(), gone ? 0 : spots[i].r()};
            }
            return out;
        }
    }
}
