package com.example.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The coin pusher's field (ArcadeEconomy.PUSHER_*), in pixels of the cabinet: x across 0..16, y from
 * the back (0) to the front edge (16) of each of two levels (1 the upper shelf, 0 the lower bed).
 * A sweeping pusher on each level shoves the coins forward; coins push each other; off the upper
 * shelf they drop onto the bed, off the bed's front they fall into the win tray, and off the sides
 * into the gutters. A token drops a coin (gold at 1 in PUSHER_GOLD_ODDS, a prize capsule every
 * PUSHER_CAPSULE_EVERY); every PUSHER_SHOWER_METER tokens a shower drops PUSHER_SHOWER_COINS more.
 */
public final class CoinPusherSim {
    public static final int COIN = 0, GOLD = 1, CAPSULE = 2;
    public static final double SIZE = 16.0, RADIUS = 0.9;
    private static final double SIDE = 0.6;
    private static final int DROP_TICKS = 6;
    private static final int PUSH_PERIOD = 80;
    private static final double PUSH_BACK = 2.0, PUSH_REACH = 5.0;
    private static final int MAX_COINS = 400;

    /** One coin: a 16-bit id, its type, level, stack layer (0-3) and position. */
    public static final class Coin {
        public int id, type, level, layer;
        public double x, y;
        long landsAt;
    }

    /** A coin that left the field: where across, its type, and whether it fell into the win tray. */
    public record Fall(double x, int type, boolean win) {}

    public final List<Coin> coins = new ArrayList<>();
    private final Random random;
    private long tick;
    /**
     * Starting half-way to Long.MIN_VALUE lets the very first insert pass the cooldown check,
     * because tick - lastInsert stays a large positive number without overflowing.
     */
    private long lastInsert = Long.MIN_VALUE / 2;
    private int nextId, inserted, meter, pending;
    private final List<Long> recentWins = new ArrayList<>();

    /** A field laid with coins from the seed. */
    public CoinPusherSim(long seed) {
        random = new Random(seed);
        for (int level = 0; level < 2; level++) {
            for (int i = 0; i < 30; i++) {
                Coin c = add(random.nextInt(ArcadeEconomy.PUSHER_GOLD_ODDS) == 0 ? GOLD : COIN, level,
                        1.5 + random.nextDouble() * (SIZE - 3.0), PUSH_BACK + PUSH_REACH + random.nextDouble() * 7.0);
                // The laid coins lie flat at once, so the pusher shoves them from the first
                // settle; add() would otherwise hold each one off for DROP_TICKS.
                c.landsAt = 0;
            }
        }
        // Twenty settle passes spread the randomly laid coins apart before play begins.
        for (int i = 0; i < 20; i++) settle();
    }

    private Coin add(int type, int level, double x, double y) {
        Coin c = new Coin();
        // Ids wrap at 16 bits, so after 65536 adds an id can repeat.
        c.id = nextId++ & 0xFFFF;
        c.type = type;
        c.level = level;
        c.x = x;
        c.y = y;
        c.landsAt = tick + DROP_TICKS;
        coins.add(c);
        return c;
    }

    /** Ticks left of a coin's drop onto the field (0 once it lies flat). */
    public int timer(Coin c) { return (int) Math.max(0L, c.landsAt - tick); }

    public long tick() { return tick; }

    /** Tokens toward the next shower. */
    public int meter() { return meter; }

    /** Shower coins still to drop. */
    public int pending() { return pending; }

    /** Tokens until the next prize capsule. */
    public int nextCapsule() { return ArcadeEconomy.PUSHER_CAPSULE_EVERY - inserted % ArcadeEconomy.PUSHER_CAPSULE_EVERY; }

    /** An avalanche: PUSHER_AVALANCHE wins within PUSHER_AVALANCHE_TICKS. */
    public boolean avalanche() { return recentWins.size() >= ArcadeEconomy.PUSHER_AVALANCHE; }

    /** Tickets a coin falling into the win tray pays (a capsule pays its prize instead). */
    public static int tickets(Fall f) {
        if (!f.win()) return 0;
        return f.type() == GOLD ? ArcadeEconomy.PUSHER_GOLD_TICKETS : f.type() == COIN ? ArcadeEconomy.PUSHER_COIN_TICKETS : 0;
    }

    /** Drops a token's coin at x onto the upper shelf; false while the slot is cooling down. */
    public boolean insert(double x) {
        if (tick - lastInsert < ArcadeEconomy.PUSHER_INSERT_COOLDOWN) return false;
        lastInsert = tick;
        inserted++;
        // The capsule comes from the token count and is checked first, so a capsule token draws no
        // gold roll from the random sequence.
        int type = inserted % ArcadeEconomy.PUSHER_CAPSULE_EVERY == 0 ? CAPSULE
                : random.nextInt(ArcadeEconomy.PUSHER_GOLD_ODDS) == 0 ? GOLD : COIN;
        drop(type, x);
        // The meter resets to 0 at the threshold while pending adds up, so showers earned close
        // together stack.
        if (++meter >= ArcadeEconomy.PUSHER_SHOWER_METER) {
            meter = 0;
            pending += ArcadeEconomy.PUSHER_SHOWER_COINS;
        }
        return true;
    }

    private void drop(int type, double x) {
        // At MAX_COINS the coin is discarded; insert() still counts the token toward the capsule
        // and the shower meter.
        if (coins.size() >= MAX_COINS) return;
        // x is clamped to 1.5..14.5; y = 7.5 is just in front of the pusher's farthest reach (2.0
        // + 5.0).
        add(type, 1, Math.max(1.5, Math.min(SIZE - 1.5, x)), PUSH_BACK + PUSH_REACH + 0.5);
    }

    /** Front of a level's pusher at the current tick; the two pushers sweep in opposite phase. */
    private double pusher(int level) {
        // Level 1 is offset by half a period. At tick 0 the bed pusher is at 2.0 and the shelf
        // pusher is at 7.0.
        double phase = 2.0 * Math.PI * (tick + (level == 1 ? PUSH_PERIOD / 2 : 0)) / PUSH_PERIOD;
        // The front eases between PUSH_BACK (2.0) at phase 0 and PUSH_BACK + PUSH_REACH (7.0) at
        // half a period, 40 ticks later.
        return PUSH_BACK + PUSH_REACH * (1.0 - Math.cos(phase)) / 2.0;
    }

    /** One tick: shower coins drop, pushers sweep, coins jostle and fall. */
    public List<Fall> step() {
        tick++;
        List<Fall> falls = new ArrayList<>();
        // A shower drops one coin every 5 ticks until pending runs out.
        if (pending > 0 && tick % 5 == 0) {
            pending--;
            drop(random.nextInt(ArcadeEconomy.PUSHER_GOLD_ODDS) == 0 ? GOLD : COIN, 2.0 + random.nextDouble() * (SIZE - 4.0));
        }
        settle();
        // The loop walks backwards so that removing a coin doesn't skip the next one.
        for (int i = coins.size() - 1; i >= 0; i--) {
            Coin c = coins.get(i);
            // The side check comes first, so a coin past both a side and the front goes to the
            // gutter and pays nothing.
            if (c.x < SIDE || c.x > SIZE - SIDE) {
                coins.remove(i);
                falls.add(new Fall(c.x, c.type, false));
            } else if (c.y > SIZE) {
                if (c.level == 1) {
                    // Off the shelf onto the back of the bed.
                    c.level = 0;
                    // The coin lands just in front of the bed pusher. Its new drop timer keeps the
                    // pusher from shoving it until it lies flat.
                    c.y = pusher(0) + RADIUS + random.nextDouble() * 2.0;
                    c.landsAt = tick + DROP_TICKS;
                } else {
                    coins.remove(i);
                    falls.add(new Fall(c.x, c.type, true));
                    recentWins.add(tick);
                }
            }
        }
        // Only wins inside the last PUSHER_AVALANCHE_TICKS stay in the list that avalanche()
        // counts.
        recentWins.removeIf(t -> tick - t > ArcadeEconomy.PUSHER_AVALANCHE_TICKS);
        return falls;
    }

    /** Pushers shove, then overlapping coins push apart (a coin held on both sides climbs a layer). */
    private void settle() {
        for (Coin c : coins) {
            double front = pusher(c.level) + RADIUS;
            // A coin still dropping is not shoved, even if the pusher has passed it.
            if (c.y < front && timer(c) == 0) c.y = front;
        }
        for (int i = 0; i < coins.size(); i++) {
            Coin a = coins.get(i);
            int over = 0;
            for (int j = i + 1; j < coins.size(); j++) {
                Coin b = coins.get(j);
                // Only coins on the same level and the same stack layer collide.
                if (a.level != b.level || Math.abs(a.layer - b.layer) > 0) continue;
                double dx = b.x - a.x, dy = b.y - a.y, d = Math.hypot(dx, dy);
                if (d >= 2 * RADIUS) continue;
                over++;
                // Two coins at one spot get a random sideways direction and a forward one (dy =
                // 1), so they always separate.
                if (d < 1e-6) { dx = random.nextDouble() - 0.5; dy = 1.0; d = Math.hypot(dx, dy); }
                double push = (2 * RADIUS - d) / 2;
                // Coins only move forward or sideways: the pusher wall holds them at the back.
                a.x -= dx / d * push;
                b.x += dx / d * push;
                // Only the coin further forward moves in y, and it takes the whole overlap. For
                // example, d = 1.2 straight ahead gives push = 0.3, and that coin moves 0.6
                // forward.
                if (dy >= 0) b.y += dy / d * push * 2; else a.y -= dy / d * push * 2;
            }
            // over counts overlaps only with coins later in the list. Four or more lift a coin a
            // layer (at most 3); none drops it a layer.
            a.layer = over >= 4 && a.layer < 3 ? a.layer + 1 : over == 0 && a.layer > 0 ? a.layer - 1 : a.layer;
        }
    }
}
