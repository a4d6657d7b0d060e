package com.example.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Every score-run game the arcade banks: the cabinet games, the dedicated cabinets and the two
 * external games (Garden Defense, Block Stacker). Costs and ticket tiers come from ArcadeEconomy.
 */
public enum ArcadeGame {
    // maxPerSecond bounds how fast a legitimate run can score (see plausible).
    SNAKE(ArcadeEconomy.SNAKE_COST, ArcadeEconomy.SNAKE_TIERS, true, 40),
    BLOCK_DROP(ArcadeEconomy.BLOCK_DROP_COST, ArcadeEconomy.BLOCK_DROP_TIERS, true, 1500),
    REACTION_RUSH(ArcadeEconomy.REACTION_COST, ArcadeEconomy.REACTION_TIERS, true, 250),
    MOB_WHACK(ArcadeEconomy.WHACK_COST, ArcadeEconomy.WHACK_TIERS, true, 80),
    DUCK_HUNT(ArcadeEconomy.DUCK_HUNT_COST, ArcadeEconomy.DUCK_HUNT_TIERS, true, 200),
    CREEPER_DEFUSE(ArcadeEconomy.DEFUSE_COST, ArcadeEconomy.DEFUSE_TIERS, true, 250),
    MINECART_RUSH(ArcadeEconomy.RUSH_COST, ArcadeEconomy.RUSH_TIERS, true, 80),
    PEARL_PONG(ArcadeEconomy.PONG_COST, ArcadeEconomy.PONG_TIERS, true, 80),
    GARDEN_DEFENSE(ArcadeEconomy.GARDEN_COST, ArcadeEconomy.GARDEN_TIERS, false, 400),
    FLAPPY_PHANTOM(ArcadeEconomy.FLAPPY_COST, ArcadeEconomy.FLAPPY_TIERS, true, 3),
    BLOCK_SLAYER(ArcadeEconomy.BLOCK_SLAYER_COST, ArcadeEconomy.BLOCK_SLAYER_TIERS, false, 2000),
    BEAR_SNIP(ArcadeEconomy.BEAR_SNIP_COST, ArcadeEconomy.BEAR_SNIP_TIERS, false, 50),
    BEELINE(ArcadeEconomy.BEELINE_COST, ArcadeEconomy.BEELINE_TIERS, false, 1200),
    BLOCK_STACKER(ArcadeEconomy.STACKER_COST, ArcadeEconomy.STACKER_TIERS, false, 2500);

    /** Network and latency slack added to the elapsed time of a run, ms. */
    private static final long GRACE_MS = 2000L;

    private final int cost;
    private final List<ArcadeEconomy.Tier> tiers;
    private final boolean onCabinet;
    private final int maxPerSecond;

    ArcadeGame(int cost, List<ArcadeEconomy.Tier> tiers, boolean onCabinet, int maxPerSecond) {
        this.cost = cost;
        this.tiers = tiers;
        this.onCabinet = onCabinet;
        this.maxPerSecond = maxPerSecond;
    }

    /** Lower-case id, e.g. {@code block_drop}; used by boards, payloads and the daily challenge. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public String titleKey() { return "minigamesarcade.game." + id(); }

    /** Tokens per run. */
    public int cost() { return cost; }

    /** Ticket tiers, ascending. */
    public List<ArcadeEconomy.Tier> tiers() { return tiers; }

    /** True for the games any plain arcade cabinet runs; dedicated and external games are false. */
    public boolean onCabinet() { return onCabinet; }

    /** Index of the highest tier the score meets, or -1 below the first. */
    public int tierIndex(int score) {
        int index = -1;
        for (int i = 0; i < tiers.size(); i++) {
            // There is no early break, so the last tier met wins. That is the highest tier only
            // while tiers stay ascending by minScore.
            if (score >= tiers.get(i).minScore()) index = i;
        }
        return index;
    }

    /** Tickets of the highest tier met; 0 below the first. */
    public int payoutFor(int score) {
        int i = tierIndex(score);
        return i < 0 ? 0 : tiers.get(i).tickets();
    }

    /** The top tier is the jackpot tier (ArcadeEconomy.JACKPOT_ON_TOP_TIER). */
    public boolean isJackpot(int tierIndex) {
        // The index check matters for an empty tier list, where size - 1 is -1 and would otherwise
        // match a below-first score.
        return ArcadeEconomy.JACKPOT_ON_TOP_TIER && tierIndex >= 0 && tierIndex == tiers.size() - 1;
    }

    /** A score no faster than this game's top scoring rate over the elapsed time (plus grace). */
    public boolean plausible(int score, long elapsedMs) {
        // Negative inputs always fail. Zero elapsed time still gets the grace, so SNAKE may score
        // up to 80.
        if (score < 0 || elapsedMs < 0) return false;
        // Computed in double so a fractional allowance counts. FLAPPY_PHANTOM at 3 per second over
        // 500 ms allows 3 * 2500 / 1000 = 7.5, so a score of 7 passes and 8 fails.
        return score <= (double) maxPerSecond * (elapsedMs + GRACE_MS) / 1000.0;
    }

    /** The game with this id, or null. */
    public static @Nullable ArcadeGame byId(String id) {
        for (ArcadeGame g : values()) {
            // The match is exact and case-sensitive, so "SNAKE" finds nothing. A null id also
            // returns null.
            if (g.id().equals(id)) return g;
        }
        return null;
    }

    /** The games a plain cabinet runs, in declaration order; the daily challenge picks among them. */
    public static ArcadeGame[] cabinetGames() {
        List<ArcadeGame> out = new ArrayList<>();
        for (ArcadeGame g : values()) {
            if (g.onCabinet) out.add(g);
        }
        // A new array on every call, so a caller may change it freely.
        return out.toArray(new ArcadeGame[0]);
    }
}
