package com.example.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Garden Defense, deterministic: a 5-lane, 9-column lawn, one 50 ms tick at a time. Waves of mobs
 * walk in from the right; the player plants cards from their deck with sun, which falls from the
 * sky and grows from sunflowers (both gathered automatically). The seed fixes every wave; the
 * client's actions are replayed here to verify a run.
 * <p>An action is one int: bits 0-3 column (0-8), bits 4-6 lane (0-4), bits 7-10 card (0-8, or
 * 15 to dig up the plant there), bits 11+ the tick it happens on; actions come in tick order.
 * <p>Cards: 0 sunflower, 1 dispenser, 2 cobble wall, 3 frost dispenser, 4 mine, 5 TNT, 6 double
 * dispenser, 7 snapper, 8 melon lobber. Mobs: 0 zombie, 1 runner, 2 brute, 3 boss.
 */
public final class GardenSim {
    private GardenSim() {}

    public static final int LANES = 5, COLS = 9, CARDS = 9;
    public static final int DIG = 15;
    /** No run lasts longer than this (the session lives 22 minutes). */
    public static final int MAX_TICKS = 20 * 60 * 20;

    /** A level: its id, waves, difficulty, the card beating it unlocks (-1 none) and its final-wave bosses. */
    public record Level(String id, int waves, int difficulty, int unlockCard, int[] bosses) {}

    /**
     * unlockCard is a card index, and bosses holds mob types (3 is the boss).
     */
    public static final Level[] LEVELS = {
            new Level("backyard", 3, 0, 3, new int[0]),
            new Level("front_lawn", 3, 1, 4, new int[0]),
            new Level("pumpkin_patch", 4, 2, 5, new int[0]),
            new Level("night_garden", 4, 3, 6, new int[0]),
            new Level("wither_rose", 5, 4, -1, new int[]{3}),
            new Level("foggy_field", 5, 5, 7, new int[0]),
            new Level("swamp", 6, 6, -1, new int[0]),
            new Level("nether_edge", 6, 7, 8, new int[0]),
            new Level("end_fields", 7, 8, -1, new int[0]),
            new Level("final_stand", 7, 9, -1, new int[]{3, 3})};
    public static final int LEVEL_COUNT = LEVELS.length;

    // Card stats: sun cost, recharge ticks, health.
    private static final int[] COST = {50, 100, 50, 175, 25, 150, 200, 150, 300};
    private static final int[] RECHARGE = {150, 150, 600, 150, 600, 1000, 150, 150, 150};
    private static final int[] PLANT_HP = {300, 300, 4000, 300, 300, 1, 300, 300, 300};
    // Mob stats: health, speed (columns per tick), bite per tick, score, coins.
    private static final int[] MOB_HP = {200, 150, 1000, 6000};
    private static final double[] MOB_SPEED = {0.0125, 0.025, 0.01, 0.006};
    private static final int[] MOB_BITE = {1, 1, 2, 5};
    private static final int[] MOB_SCORE = {50, 75, 150, 1500};
    private static final int[] MOB_COINS = {1, 1, 3, 25};

    private static final int START_SUN = 150, SKY_SUN = 25, SKY_EVERY = 120, FLOWER_EVERY = 360;
    private static final int FIRST_WAVE = 600, WAVE_GAP = 600, WAVE_SPREAD = 200;
    private static final int WAVE_SCORE = 200, WIN_SCORE = 2000, SUN_SCORE_CAP = 1000;

    /** The replayed run. {@code valid} false carries the reason the actions were refused. */
    public record Result(boolean valid, String reason, int ticks, int score, int killCoins, int waveCoins,
                         int sunCoins, int winCoins, boolean won, int wavesCleared) {}

    private record Spawn(int tick, int type, int lane, int wave) {}

    private static final class Plant {
        final int card;
        int hp, timer;
        Plant(int card) { this.card = card; this.hp = PLANT_HP[card]; }
    }

    private static final class Mob {
        final int type, lane, wave;
        double x = COLS + 0.5;
        int hp, slow;
        Mob(Spawn s) { type = s.type(); lane = s.lane(); wave = s.wave(); hp = MOB_HP[type]; }
    }

    private record Shot(int lane, double x, int damage, boolean frost) {}

    /** The cards of a loadout bitmask, in card order. */
    public static int[] cardsOf(int loadout) {
        // Only the low 9 bits count, so stray high bits never size the array.
        int[] out = new int[Integer.bitCount(loadout & ((1 << CARDS) - 1))];
        int n = 0;
        for (int c = 0; c < CARDS; c++) if ((loadout & (1 << c)) != 0) out[n++] = c;
        return out;
    }

    /** Every mob of a level, in spawn order. */
    private static List<Spawn> waves(int level, long seed) {
        Level l = LEVELS[level];
        // Mixing in the level gives each level its own waves from the same seed.
        Random r = new Random(seed * 31L + level);
        List<Spawn> out = new ArrayList<>();
        for (int w = 0; w < l.waves(); w++) {
            // For example, difficulty 2 gives 5 mobs in wave 0, 7 in wave 1, and so on.
            int count = 3 + l.difficulty() + 2 * w;
            int start = FIRST_WAVE + w * WAVE_GAP;
            for (int i = 0; i < count; i++) {
                double roll = r.nextDouble();
                // Brutes come at 0.05 + 0.03d and runners take the next band. At d = 0 that is 5%
                // brutes, 10% runners and 85% zombies.
                int type = roll < 0.05 + 0.03 * l.difficulty() ? 2 : roll < 0.15 + 0.06 * l.difficulty() ? 1 : 0;
                out.add(new Spawn(start + r.nextInt(WAVE_SPREAD), type, r.nextInt(LANES), w));
            }
            if (w == l.waves() - 1) {
                // Bosses enter at start + WAVE_SPREAD, after every regular mob of the last wave.
                for (int b : l.bosses()) out.add(new Spawn(start + WAVE_SPREAD, b, r.nextInt(LANES), w));
            }
        }
        // List.sort is stable, so mobs due on the same tick keep their generation order in both
        // the replay and the live screen.
        out.sort((a, b) -> Integer.compare(a.tick(), b.tick()));
        return out;
    }

    /** The highest score a level's run can reach: every mob, every wave, the win and the sun bonus. */
    public static int scoreCap(int level) {
        Level l = LEVELS[Math.max(0, Math.min(LEVEL_COUNT - 1, level))];
        int cap = l.waves() * WAVE_SCORE + WIN_SCORE + SUN_SCORE_CAP;
        // Every mob is counted as a brute, the highest non-boss score, so the cap holds whatever
        // the rolls give.
        for (int w = 0; w < l.waves(); w++) cap += (3 + l.difficulty() + 2 * w) * MOB_SCORE[2];
        for (int b : l.bosses()) cap += MOB_SCORE[b];
        return cap;
    }

    private static Result invalid(String reason, int tick) {
        return new Result(false, reason, tick, 0, 0, 0, 0, 0, false, 0);
    }

    /** Replays a run of {@code level} from {@code seed} with the deck {@code cards} and the client's actions. */
    public static Result replay(int level, long seed, int[] cards, int[] actions, int endTick) {
        if (level < 0 || level >= LEVEL_COUNT) return invalid("unknown level " + level, 0);
        if (endTick < 0 || endTick > MAX_TICKS) return invalid("end tick " + endTick + " out of range", 0);
        Live run = new Live(level, seed, cards);
        int act = 0;
        while (run.tick < endTick && !run.over()) {
            int tick = run.tick + 1;
            // The player's actions for this tick, applied before the tick is played.
            while (act < actions.length && (actions[act] >>> 11) == tick) {
                String refused = run.refusal(actions[act++]);
                // A single refused action invalidates the whole run.
                if (refused != null) return invalid(refused + " at tick " + tick, tick);
            }
            // An action left with a tick already passed (including tick 0) means the list was out
            // of order.
            if (act < actions.length && (actions[act] >>> 11) < tick) {
                return invalid("actions out of order at tick " + tick, tick);
            }
            run.step();
        }
        int tick = run.tick;
        // Actions left over after the run stopped are refused.
        if (act < actions.length) return invalid("actions after the end of the run", tick);
        // A run that ended early must report exactly the tick it ended on.
        if (run.over() && tick != endTick) return invalid("run ended at tick " + tick + ", not " + endTick, tick);

        // For example, winning level 3 gives 50 coins.
        int winCoins = run.won ? 20 + 10 * level : 0;
        // Wave coins are 5 per cleared wave, and sun coins are one per 100 sun gathered.
        return new Result(true, "", tick, run.score(), run.killCoins, run.cleared * 5, run.sunGathered / 100, winCoins,
                run.won, run.cleared);
    }

    /**
     * A run played one tick at a time: {@link #replay} runs it, and so does the screen that shows
     * the lawn while the player plays. {@link #act} checks an action and applies it at once, before
     * the next tick; the caller records it with that tick, {@code tick() + 1}. {@link #step} plays one tick.
     */
    public static final class Live {
        private final boolean[] deck = new boolean[CARDS];
        private final List<Spawn> spawns;
        private final int[] waveLeft;
        private final int waves;
        private final Plant[][] lawn = new Plant[LANES][COLS];
        private final List<Mob> mobs = new ArrayList<>();
        private final List<Shot> shots = new ArrayList<>();
        private final int[] ready = new int[CARDS];
        private int sun = START_SUN, sunGathered, killScore, killCoins, cleared, next, tick;
        private boolean won, lost;

        public Live(int level, long seed, int[] cards) {
            int l = Math.max(0, Math.min(LEVEL_COUNT - 1, level));
            // Cards out of range are ignored, and duplicates are harmless.
            for (int c : cards) if (c >= 0 && c < CARDS) deck[c] = true;
            spawns = GardenSim.waves(l, seed);
            waves = LEVELS[l].waves();
            waveLeft = new int[waves];
            for (Spawn s : spawns) waveLeft[s.wave()]++;
        }

        /** Plants a card (or digs with {@link #DIG}) if the replay would accept it at the next tick. */
        public boolean act(int action) {
            // An accepted action takes effect at once; a refused one changes nothing.
            return !over() && refusal(action) == null;
        }

        /** Applies the action before the next tick, or says why it can't be. */
        private String refusal(int action) {
            // For example, (100 << 11) | (3 << 7) | (2 << 4) | 5 is frost dispenser, lane 2,
            // column 5, at tick 100. Lane values 5-7 are refused.
            int col = action & 15, lane = (action >> 4) & 7, card = (action >> 7) & 15;
            if (lane >= LANES || col >= COLS) return "cell off the lawn";
            if (card == DIG) {
                if (lawn[lane][col] == null) return "nothing to dig";
                // Digging is free, returns no sun and ignores recharge.
                lawn[lane][col] = null;
                return null;
            }
            if (card >= CARDS || !deck[card]) return "card " + card + " not in the deck";
            if (lawn[lane][col] != null) return "cell taken";
            if (sun < COST[card]) return "not enough sun";
            // The action takes effect before tick + 1 is played, so readiness is judged at that
            // tick.
            if (tick + 1 < ready[card]) return "card " + card + " still recharging";
            sun -= COST[card];
            // For example, a wall planted for tick 100 can be planted again from tick 700.
            ready[card] = tick + 1 + RECHARGE[card];
            lawn[lane][col] = new Plant(card);
            return null;
        }

        /** One tick of the lawn. */
        public void step() {
            // Past MAX_TICKS the lawn stops changing.
            if (over() || tick >= MAX_TICKS) return;
            tick++;
            // Sky sun also counts toward the sun score and the sun coins.
            if (tick % SKY_EVERY == 0) { sun += SKY_SUN; sunGathered += SKY_SUN; }
            while (next < spawns.size() && spawns.get(next).tick() <= tick) mobs.add(new Mob(spawns.get(next++)));
            for (int lane = 0; lane < LANES; lane++) {
                for (int col = 0; col < COLS; col++) {
                    Plant p = lawn[lane][col];
                    if (p == null) continue;
                    // The timer counts up before any check, so a dispenser first fires on its 30th
                    // tick.
                    p.timer++;
                    switch (p.card) {
                        case 0 -> { if (p.timer % FLOWER_EVERY == 0) { sun += 25; sunGathered += 25; } }
                        case 1, 3, 6 -> {
                            // Dispensers fire every 30 ticks, and only when a live mob is to the
                            // right in their lane on the lawn.
                            if (p.timer % 30 == 0 && mobAhead(mobs, lane, col)) {
                                shots.add(new Shot(lane, col + 0.5, 20, p.card == 3));
                                // The double dispenser's second shot starts 0.3 columns behind the
                                // first, so it hits a tick later.
                                if (p.card == 6) shots.add(new Shot(lane, col + 0.2, 20, false));
                            }
                        }
                        case 4 -> {
                            // A mine is armed only after 300 ticks; it then hits a mob inside its
                            // own cell and neighbours.
                            if (p.timer >= 300 && mobIn(mobs, lane, col) != null) {
                                blast(mobs, lane, lane, col - 0.5, col + 1.5, 1800);
                                lawn[lane][col] = null;
                            }
                        }
                        case 5 -> {
                            // TNT goes off 20 ticks after planting and covers 3 lanes by 3
                            // columns; lane -1 or 5 simply matches no mob.
                            if (p.timer >= 20) { blast(mobs, lane - 1, lane + 1, col - 1.0, col + 2.0, 1800); lawn[lane][col] = null; }
                        }
                        case 7 -> {
                            // After a kill the timer is set to -600, so the snapper waits 600
                            // ticks. It kills any mob but a boss outright.
                            if (p.timer >= 0) {
                                for (Mob m : mobs) {
                                    if (m.lane == lane && m.hp > 0 && m.x >= col && m.x <= col + 1.8 && m.type != 3) {
                                        m.hp = 0;
                                        p.timer = -600;
                                        break;
                                    }
                                }
                            }
                        }
                        case 8 -> {
                            // Every 60 ticks the melon lobs at the nearest mob to its right,
                            // splashing one column either side.
                            if (p.timer % 60 == 0) {
                                Mob target = null;
                                for (Mob m : mobs) if (m.lane == lane && m.hp > 0 && m.x > col && (target == null || m.x < target.x)) target = m;
                                if (target != null) blast(mobs, lane, lane, target.x - 1.0, target.x + 1.0, 80);
                            }
                        }
                        default -> { }
                    }
                }
            }
            // The loop walks backwards so that removing a shot doesn't skip the next one.
            for (int i = shots.size() - 1; i >= 0; i--) {
                Shot s = shots.get(i);
                // Shots move 0.25 columns per tick. The hit test covers the whole stretch swept
                // this tick, so a shot never passes through a mob.
                double x = s.x() + 0.25;
                Mob hit = null;
                for (Mob m : mobs) if (m.lane == s.lane() && m.hp > 0 && m.x >= s.x() && m.x <= x && (hit == null || m.x < hit.x)) hit = m;
                if (hit != null) {
                    hit.hp -= s.damage();
                    if (s.frost()) hit.slow = 100;
                    shots.remove(i);
                } else if (x > COLS + 1) {
                    shots.remove(i);
                } else {
                    shots.set(i, new Shot(s.lane(), x, s.damage(), s.frost()));
                }
            }
            for (Mob m : mobs) {
                if (m.hp <= 0) continue;
                int col = (int) Math.floor(m.x);
                Plant p = col >= 0 && col < COLS ? lawn[m.lane][col] : null;
                // A mob bites a plant while it is in the left 0.8 of that plant's cell, and
                // otherwise walks. A zombie at 0.0125 takes 80 ticks per column.
                if (p != null && m.x - col < 0.8) {
                    p.hp -= MOB_BITE[m.type];
                    if (p.hp <= 0) lawn[m.lane][col] = null;
                } else {
                    // Frost halves speed for 100 ticks; a new frost hit resets the count.
                    m.x -= MOB_SPEED[m.type] * (m.slow > 0 ? 0.5 : 1.0);
                }
                if (m.slow > 0) m.slow--;
                // A single mob past -0.5 loses the run.
                if (m.x < -0.5) lost = true;
            }
            for (int i = mobs.size() - 1; i >= 0; i--) {
                Mob m = mobs.get(i);
                // A dead mob is removed and scored here exactly once, however far below 0 repeated
                // blasts took its health.
                if (m.hp > 0) continue;
                mobs.remove(i);
                killScore += MOB_SCORE[m.type];
                killCoins += MOB_COINS[m.type];
                // A wave counts as cleared when its last mob dies.
                if (--waveLeft[m.wave] == 0) cleared++;
            }
            // A loss on the same tick rules out the win.
            if (!lost && next >= spawns.size() && mobs.isEmpty()) won = true;
        }

        public int tick() { return tick; }
        public int sun() { return sun; }
        public boolean won() { return won; }
        public boolean over() { return won || lost; }
        public int waves() { return waves; }
        public int wavesCleared() { return cleared; }
        /** The score the replay gives the run so far. */
        public int score() {
            // Sun scores 1 per 10 gathered, capped at 1000 points (10000 sun).
            return killScore + cleared * WAVE_SCORE + (won ? WIN_SCORE : 0) + Math.min(SUN_SCORE_CAP, sunGathered / 10);
        }
        public static int cost(int card) { return COST[card]; }
        /** Ticks until the card can be planted again (0 when ready). */
        public int recharge(int card) { return Math.max(0, ready[card] - (tick + 1)); }
        /** The card planted at a cell, or -1. */
        public int plant(int lane, int col) { return lawn[lane][col] == null ? -1 : lawn[lane][col].card; }
        /** The mobs on the lawn as {type, lane, x, health fraction, slowed 0/1}. */
        public List<double[]> mobs() {
            List<double[]> out = new ArrayList<>();
            for (Mob m : mobs) out.add(new double[]{m.type, m.lane, m.x, Math.max(0, m.hp) / (double) MOB_HP[m.type], m.slow > 0 ? 1 : 0});
            return out;
        }
        /** The shots in flight as {lane, x, frost 0/1}. */
        public List<double[]> shots() {
            List<double[]> out = new ArrayList<>();
            for (Shot s : shots) out.add(new double[]{s.lane(), s.x(), s.frost() ? 1 : 0});
            return out;
        }
    }

    private static boolean mobAhead(List<Mob> mobs, int lane, int col) {
        for (Mob m : mobs) if (m.lane == lane && m.hp > 0 && m.x > col && m.x < COLS + 0.5) return true;
        return false;
    }

    private static Mob mobIn(List<Mob> mobs, int lane, int col) {
        for (Mob m : mobs) if (m.lane == lane && m.hp > 0 && m.x >= col && m.x < col + 1.0) return m;
        return null;
    }

    private static void blast(List<Mob> mobs, int laneLo, int laneHi, double xLo, double xHi, int damage) {
        for (Mob m : mobs) if (m.lane >= laneLo && m.lane <= laneHi && m.x >= xLo && m.x <= xHi) m.hp -= damage;
    }
}
