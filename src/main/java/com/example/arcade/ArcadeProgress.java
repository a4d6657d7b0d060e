/*
 * Records arcade activity for a server player as vanilla custom statistics and advancement
 * criteria, all under the minigamesarcade namespace. register() puts the stat ids into the
 * custom-stat registry, which stat() lookups and the awardStat calls here rely on. Each event hook
 * bumps counters with awardStat, then grants criteria through award(), which looks the advancement
 * up on the server and does nothing if it is not loaded. Threshold goals compare either the values
 * passed in, running totals read back through stat(), or the live ticket balance checked in
 * checkTickets(). The class keeps no state of its own; everything lives in the player's stats and
 * advancement progress.
 */
package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;

/**
 * Progress counters and the achievement hooks for the whole arcade. One class
 * owns every custom stat and every achievement unlock so the mod logic
 * elsewhere stays a single call per event.
 */
public final class ArcadeProgress {
    /**
     * Only static hooks live here, so the class is never instantiated.
     */
    private ArcadeProgress() {}

    /**
     * Every stat id and every advancement name used in this class goes through here, so the
     * advancement strings passed to award() are paths inside the minigamesarcade namespace, e.g.
     * "jackpot" becomes minigamesarcade:jackpot.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
    }

    // ── Stat ids ────────────────────────────────────────────────────────
    public static final ResourceLocation GAMES_PLAYED = id("games_played");
    /**
     * The path strings, not the field names, are what the stats are stored and looked up under;
     * WHACK_SMASH_GAMES is saved as silverfish_smash_games and WHEEL_TICKETS as
     * wheel_tickets_spent, so changing a path starts that counter again from zero.
     */
    public static final ResourceLocation TOKENS_SPENT = id("tokens_spent");
    public static final ResourceLocation TICKETS_WON = id("tickets_won");
    public static final ResourceLocation JACKPOTS_WON = id("jackpots_won");
    public static final ResourceLocation PRIZES_BOUGHT = id("prizes_bought");
    public static final ResourceLocation DUELS_WON = id("duels_won");
    public static final ResourceLocation CLAW_PRIZES = id("claw_prizes");
    public static final ResourceLocation SKEE_BALL_GAMES = id("skee_ball_games");
    public static final ResourceLocation DAILY_CHALLENGES = id("daily_challenges");
    public static final ResourceLocation WHEEL_SPINS = id("wheel_spins");
    public static final ResourceLocation WHEEL_TICKETS = id("wheel_tickets_spent");
    public static final ResourceLocation PHOTOS_TAKEN = id("photos_taken");
    public static final ResourceLocation HOOP_GAMES = id("hoop_shot_games");
    public static final ResourceLocation DANCE_SONGS = id("dance_dash_songs");
    public static final ResourceLocation AIRHOCKEY_MATCHES = id("air_hockey_matches");
    public static final ResourceLocation AIRHOCKEY_WINS = id("air_hockey_wins");
    public static final ResourceLocation WHACK_SMASH_GAMES = id("silverfish_smash_games");
    public static final ResourceLocation SILVERFISH_SMASHED = id("silverfish_smashed");
    public static final ResourceLocation RACES = id("pig_rush_races");
    public static final ResourceLocation RACE_WINS = id("pig_rush_wins");
    public static final ResourceLocation GAMBA_CASES = id("gamba_cases_won");
    public static final ResourceLocation BOWLING_GAMES = id("bowling_games");
    public static final ResourceLocation BOWLING_STRIKES = id("bowling_strikes");
    public static final ResourceLocation ARCADES_FOUND = id("village_arcades_found");
    public static final ResourceLocation LASERTAG_MATCHES = id("laser_tag_matches");
    public static final ResourceLocation LASERTAG_WINS = id("laser_tag_wins");
    public static final ResourceLocation LASERTAG_TAGS = id("laser_tag_tags");

    /** Registers the custom stat ids and their stat entries. */
    public static void register() {
        // Any new stat constant must also be added to this array, or stat() and awardStat on it
        // will not find a registered entry.
        for (ResourceLocation stat : new ResourceLocation[]{
                GAMES_PLAYED, TOKENS_SPENT, TICKETS_WON, JACKPOTS_WON, PRIZES_BOUGHT, DUELS_WON,
                CLAW_PRIZES, SKEE_BALL_GAMES, DAILY_CHALLENGES, WHEEL_SPINS, WHEEL_TICKETS,
                PHOTOS_TAKEN, HOOP_GAMES, DANCE_SONGS, AIRHOCKEY_MATCHES, AIRHOCKEY_WINS,
                WHACK_SMASH_GAMES, SILVERFISH_SMASHED, RACES, RACE_WINS, GAMBA_CASES,
                BOWLING_GAMES, BOWLING_STRIKES, ARCADES_FOUND, LASERTAG_MATCHES, LASERTAG_WINS,
                LASERTAG_TAGS}) {
            // The id is both the registry key and the value, matching how vanilla registers its
            // own custom stats.
            Registry.register(BuiltInRegistries.CUSTOM_STAT, stat, stat);
            // Creating the Stat entry here with the plain number formatter means the later
            // one-argument Stats.CUSTOM.get(stat) calls find an entry that already exists.
            Stats.CUSTOM.get(stat, StatFormatter.DEFAULT);
        }
    }

    // ── Advancement helpers ─────────────────────────────────────────────

    /** Grants an advancement criterion if the advancement exists. */
    public static void award(ServerPlayer player, String advancement, String criterion) {
        // The lookup returns null when no advancement with that id is loaded, for example when a
        // data pack lacks it, so the null check below turns a missing advancement into a silent
        // no-op instead of an error.
        AdvancementHolder holder = player.level().getServer().getAdvancements()
                .get(id(advancement));
        // Granting a criterion the player already has changes nothing, so hooks can call this on
        // every event without tracking whether the goal was already earned.
        if (holder != null) player.getAdvancements().award(holder, criterion);
    }

    /** Marks a decor placement and, once ten distinct decor families are
     *  completed on the tracker advancement, grants the decorator goal. */
    public static void onDecorPlaced(ServerPlayer player, String family) {
        // The tracker advancement has one criterion per decor family name; the family string
        // passed in must match one of those criterion names to count.
        AdvancementHolder tracker = player.level().getServer().getAdvancements()
                .get(id("decor_tracker"));
        if (tracker == null) return;
        // Placing a family that is already done grants nothing new, so the count below only rises
        // on a family not seen before.
        player.getAdvancements().award(tracker, family);
        int completed = 0;
        // The completed criteria are counted by walking the collection; with nine families done,
        // placing a tenth new family brings the count to 10 and triggers the decorator goal on
        // this same call.
        for (String criterion : player.getAdvancements().getOrStartProgress(tracker).getCompletedCriteria()) {
            completed++;
        }
        if (completed >= 10) {
            award(player, "decorator", "placed");
        }
    }

    /**
     * Reads the player's running total for a custom stat; a stat never awarded to this player
     * reads as 0.
     */
    public static int stat(ServerPlayer player, ResourceLocation stat) {
        return player.getStats().getValue(Stats.CUSTOM.get(stat));
    }

    // ── Core event hooks ────────────────────────────────────────────────

    /** A run started; counts as played, and tokens are counted unless free. */
    public static void onRunPaid(ServerPlayer player, ArcadeGame game, boolean free) {
        // Unlike onPaidPlay, the token total here adds game.cost() without checking that it is
        // above zero.
        player.awardStat(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        if (!free) {
            player.awardStat(TOKENS_SPENT, game.cost());
            // The check uses the lifetime total including this run, e.g. 95 tokens spent before
            // plus a cost of 5 gives 100 and grants high_roller; free runs never reach it.
            if (stat(player, TOKENS_SPENT) >= 100) {
                award(player, "high_roller", "spent");
            }
        }
    }

    /** A run finished. */
    public static void onRunFinished(ServerPlayer player, BlockPos machine,
                                     ArcadeGame game, int score, int rank, int ticketEarn, int bonus, boolean practice) {
        // The bonus is added on top of the base earn, e.g. ticketEarn 20 and bonus 50 add 70 to
        // TICKETS_WON, and the same bonus also counts one jackpot below.
        int tickets = ticketEarn + bonus;
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (bonus > 0) {
            player.awardStat(JACKPOTS_WON);
            award(player, "jackpot", "won");
        }
        // The criterion is the game's own id, so arcade_legend collects one criterion per game
        // that reports a rank of zero or more; a negative rank skips it.
        if (rank >= 0) {
            award(player, "arcade_legend", game.id());
        }

        // Each case tests only the score of this run, not a best score; games without a case award
        // nothing extra.
        switch (game) {
            case SNAKE -> { if (score >= 500) award(player, "snake_charmer", "score"); }
            case BLOCK_DROP -> { if (score >= 10000) award(player, "stack_attack", "score"); }
            case REACTION_RUSH -> { if (score >= 750) award(player, "lightning_reflexes", "score"); }
            case MOB_WHACK -> { if (score >= 1000) award(player, "whack_master", "score"); }
            case DUCK_HUNT -> { if (score >= 2600) award(player, "sharpshooter", "score"); }
            case CREEPER_DEFUSE -> { if (score >= 2400) award(player, "defused", "score"); }
            case MINECART_RUSH -> { if (score >= 1500) award(player, "rail_rider", "score"); }
            case PEARL_PONG -> { if (score >= 1350) award(player, "pearl_perfect", "score"); }
            // Garden defense is granted for finishing at all, whatever the score.
            case GARDEN_DEFENSE -> award(player, "garden_defense", "played");
            case FLAPPY_PHANTOM -> {
                // The tiers are independent ifs, so one run can grant several, e.g. a score of 60
                // grants insomniac and night_owl.
                if (score >= 10) award(player, "insomniac", "score");
                if (score >= 50) award(player, "night_owl", "score");
                if (score >= 100) award(player, "phantom_menace", "score");
            }
            case BLOCK_SLAYER -> {
                if (score >= 8000) award(player, "rip_and_tear", "score");
                if (score >= 32000) award(player, "hell_conquered", "score");
            }
            case BEAR_SNIP -> {
                // The else makes the two goals exclusive: 100 or more grants only
                // snip_snip_hooray, while 95 to 99 grants only so_close.
                if (score >= 100) award(player, "snip_snip_hooray", "won");
                else if (score >= 95) award(player, "so_close", "score");
            }
            case BEELINE -> {
                if (score >= 2500) award(player, "busy_bee", "score");
                if (score >= 20000) award(player, "queen_bee", "score");
            }
            default -> {}
        }
        // Runs last so the hoarder check sees the balance after this run's tickets.
        checkTickets(player);
    }

    /** Tickets moved: the tickets-held achievement re-check. */
    public static void checkTickets(ServerPlayer player) {
        // Compares the player's current balance from ArcadeNetworking, not the lifetime
        // TICKETS_WON total, so spending tickets can keep a player below 500 even after winning
        // far more.
        if (ArcadeNetworking.ticketBalance(player) >= 500) {
            award(player, "ticket_hoarder", "hoard");
        }
    }

    /** Tokens were bought. */
    public static void onTokensBought(ServerPlayer player, int amount) {
        // Any purchase grants the criterion, whatever the amount.
        award(player, "change_please", "changed");
    }

    public static void onPrizeBought(ServerPlayer player, ArcadeEconomy.Prize prize) {
        player.awardStat(PRIZES_BOUGHT);
        award(player, "prize_winner", "bought");
    }

    public static void onRepaint(ServerPlayer player) {
        award(player, "fresh_paint", "painted");
    }

    // ── Versus / claw / arcade-zone hooks ───────────────────────────────

    private static void onPaidPlay(ServerPlayer player, int cost, boolean free) {
        player.awardStat(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        if (!free && cost > 0) {
            player.awardStat(TOKENS_SPENT, cost);
            // Same 100-token lifetime threshold as in onRunPaid, so token spending from both paths
            // counts toward one goal.
            if (ArcadeProgress.stat(player, TOKENS_SPENT) >= 100) {
                award(player, "high_roller", "spent");
            }
        }
    }

    public static void onDuelStarted(ServerPlayer player, boolean free) {
        // Duels, skee-ball, pinball, plinko per drop, coin pusher and laser tag charge 1 here; the
        // claw, hoops, bowling, air hockey, dance, silverfish smash and races charge 2.
        onPaidPlay(player, 1, free);
    }

    /** tokens = the pot was paid in tokens rather than tickets. */
    public static void onDuelWon(ServerPlayer player, int pot, boolean tokens) {
        player.awardStat(DUELS_WON);
        // A pot paid in tokens is not tickets, so only a ticket pot is added to the lifetime
        // ticket total.
        if (!tokens && pot > 0) player.awardStat(TICKETS_WON, pot);
        award(player, "rivalry", "won");
        checkTickets(player);
    }

    public static void onClawPlayed(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onClawWon(ServerPlayer player, ArcadeEconomy.ClawPrize prize) {
        player.awardStat(CLAW_PRIZES);
        award(player, "claw_champion", "grabbed");
        // A rare prize grants claw_legend in addition to claw_champion.
        if (prize.rare()) award(player, "claw_legend", "rare");
        // Prizes that GambaCompat recognises by id are also passed to GambaCompat.onWon.
        if (GambaCompat.isGambaPrize(prize.id())) GambaCompat.onWon(player);
    }

    public static void onVoucherPrinted(ServerPlayer player, int amount) {
        // Printing a voucher moves tickets, so the balance threshold is checked again; the amount
        // itself does not affect any goal here.
        award(player, "paper_trail", "printed");
        checkTickets(player);
    }

    public static void onSkeeBallFinished(ServerPlayer player, int score, int ticketEarn, boolean free) {
        player.awardStat(SKEE_BALL_GAMES);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "skee_ball", "played");
        if (score >= 800) award(player, "skee_master", "score");
        checkTickets(player);
    }

    public static void onSkeeBallStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    public static void onSkeePocket(ServerPlayer player) {
        // Each pocket event is a separate call, distinct from the finished-game hook.
        award(player, "skee_pocket", "pocket");
    }

    public static void onPinballStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    /** flags: bit0 multiball, bit1 super jackpot, bit2 frenzy, bit3 extra ball. */
    public static void onPinballFinished(ServerPlayer player, int score, int jackpots,
                                         int flags, int ticketEarn) {
        // Bits are tested one by one, so several can fire at once, e.g. flags 5 sets bits 0 and 2
        // and grants both the multiball and frenzy goals.
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "pinball", "played");
        if (jackpots > 0) award(player, "dragon_jackpot", "jackpot");
        if ((flags & 1) != 0) award(player, "pinball_multiball", "multiball");
        if ((flags & 2) != 0) award(player, "pinball_super_jackpot", "super");
        if ((flags & 4) != 0) award(player, "pinball_frenzy", "frenzy");
        if ((flags & 8) != 0) award(player, "pinball_extra_ball", "extra");
        if (score >= 1_000_000) award(player, "pinball_wizard", "score");
        checkTickets(player);
    }

    public static void onPlinkoDropped(ServerPlayer player, int drops, boolean free,
                                       int ticketEarn, boolean hitJackpot) {
        // The cost scales with the number of drops, e.g. three paid drops add 3 tokens.
        onPaidPlay(player, 1 * drops, free);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "plinko", "played");
        if (hitJackpot) award(player, "plinko_jackpot", "jackpot");
        checkTickets(player);
    }

    /**
     * Coin pusher and the casino games are split into a paid-in hook and a payout hook, each
     * called on its own.
     */
    public static void onCoinPusherInsert(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
        award(player, "coin_pusher", "played");
    }

    public static void onCoinPusherPaid(ServerPlayer player, int ticketEarn) {
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        checkTickets(player);
    }

    public static void onSlotSpin(ServerPlayer player, int bet, boolean free) {
        onPaidPlay(player, bet, free);
        award(player, "slot_machine", "played");
    }

    public static void onSlotPaid(ServerPlayer player, int ticketEarn, int topTier) {
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        // Only a top tier of exactly 8 grants lucky_sevens.
        if (topTier == 8) award(player, "lucky_sevens", "sevens");
        checkTickets(player);
    }

    public static void onRouletteBet(ServerPlayer player, int tokens, boolean free) {
        // The bet in tokens is the cost, so larger bets move TOKENS_SPENT toward high_roller
        // faster.
        onPaidPlay(player, tokens, free);
        award(player, "roulette", "played");
    }

    public static void onRoulettePaid(ServerPlayer player, int ticketEarn, boolean straightHit) {
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        if (straightHit) award(player, "straight_up", "number");
        checkTickets(player);
    }

    public static void onBlackjackHand(ServerPlayer player, int tokens, boolean free) {
        onPaidPlay(player, tokens, free);
        award(player, "blackjack", "played");
    }

    public static void onBlackjackPaid(ServerPlayer player, int ticketEarn, boolean natural) {
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        if (natural) award(player, "natural_21", "natural");
        checkTickets(player);
    }

    /**
     * Generic start hook; the caller supplies the advancement path, and a path with no loaded
     * advancement is silently skipped by award().
     */
    public static void onMachinePlayed(ServerPlayer player, int cost, boolean free, String advancement) {
        onPaidPlay(player, cost, free);
        award(player, advancement, "played");
    }

    public static void onTicketsPaid(ServerPlayer player, int ticketEarn) {
        // Unlike most payout hooks, the balance check here only runs when tickets were actually
        // paid.
        if (ticketEarn > 0) {
            player.awardStat(TICKETS_WON, ticketEarn);
            checkTickets(player);
        }
    }

    public static void onHoopStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onHoopFinished(ServerPlayer player, int score, int ticketEarn) {
        player.awardStat(HOOP_GAMES);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "hoop_shot", "played");
        checkTickets(player);
    }

    public static void onHoopSwish(ServerPlayer player) {
        award(player, "nothing_but_net", "swish");
    }

    public static void onHoopOnFire(ServerPlayer player) {
        award(player, "on_fire", "streak");
    }

    public static void onHoopBuzzerBeater(ServerPlayer player) {
        award(player, "buzzer_beater", "buzzer");
    }

    public static void onBowlingStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
        award(player, "bowling", "played");
    }

    public static void onBowlingStrike(ServerPlayer player, int strikeRun) {
        player.awardStat(BOWLING_STRIKES);
        award(player, "strike", "strike");
        // strikeRun is the length of the current streak as passed in; 3 or more grants turkey on
        // that strike.
        if (strikeRun >= 3) award(player, "turkey", "turkey");
    }

    public static void onBowlingFinished(ServerPlayer player, int score, boolean complete, boolean perfect,
                                         int ticketEarn) {
        // Only complete games count toward BOWLING_GAMES, while the perfect goal and the tickets
        // do not depend on completion.
        if (complete) player.awardStat(BOWLING_GAMES);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        if (perfect) award(player, "perfect_game", "perfect");
        checkTickets(player);
    }

    public static void onAirHockeyJoined(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    /** Returns the player's running match-win total. */
    public static int onAirHockeyWon(ServerPlayer player, boolean shutout, boolean puckMaster) {
        player.awardStat(AIRHOCKEY_WINS);
        award(player, "top_shelf", "won");
        if (shutout) award(player, "clean_sheet", "shutout");
        if (puckMaster) award(player, "puck_master", "shutout");
        // Read after the increment above, so the returned total includes this win, e.g. the first
        // win returns 1.
        return stat(player, AIRHOCKEY_WINS);
    }

    public static void onAirHockeyFinished(ServerPlayer player, int ticketEarn) {
        // Counts every finished match, won or lost; wins are counted separately in onAirHockeyWon.
        player.awardStat(AIRHOCKEY_MATCHES);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "face_off", "played");
        checkTickets(player);
    }

    public static void onDanceStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onDanceFinished(ServerPlayer player, boolean cleared, boolean fullCombo,
                                       boolean noteForNote, int ticketEarn) {
        // Every finished song counts; the three goals below are independent and can all fire on
        // one song.
        player.awardStat(DANCE_SONGS);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "dance_dash", "played");
        if (cleared) award(player, "dance_dance_revelation", "cleared");
        if (fullCombo) award(player, "full_combo", "full_combo");
        if (noteForNote) award(player, "perfect_attack", "perfect");
        checkTickets(player);
    }

    public static void onPhotoTaken(ServerPlayer player) {
        award(player, "say_cheese", "taken");
    }

    /**
     * Touches no stat counters, only criteria; perfect_tower needs both a major result and
     * allPerfect.
     */
    public static void onStackerFinished(ServerPlayer player, int lines, boolean major, boolean allPerfect) {
        award(player, "block_stacker", "played");
        if (lines >= 10) award(player, "steady_hands", "minor");
        if (major) {
            award(player, "sky_high", "major");
            if (allPerfect) award(player, "perfect_tower", "perfect");
        }
    }

    public static void onWheelSpun(ServerPlayer player, int tier, int costTickets) {
        player.awardStat(WHEEL_SPINS);
        // A spin grants the root criterion but does not add to GAMES_PLAYED or TOKENS_SPENT, since
        // it is paid in tickets.
        award(player, "root", "played");
        award(player, "wheel_of_fortune", "spun");
        if (costTickets > 0) {
            player.awardStat(WHEEL_TICKETS, costTickets);
            // Either spinning at the last cost tier or reaching 2000 lifetime tickets spent on the
            // wheel grants big_spender; if WHEEL_COSTS held four entries, tier 3 would qualify at
            // once. Free spins skip both checks.
            if (tier >= ArcadeEconomy.WHEEL_COSTS.length - 1 || stat(player, WHEEL_TICKETS) >= 2000) {
                award(player, "big_spender", "spent");
            }
        }
    }

    public static void onWheelWon(ServerPlayer player, ArcadeEconomy.WheelKind result, int ticketEarn) {
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        // A wheel jackpot shares the JACKPOTS_WON counter with run bonuses.
        if (result == ArcadeEconomy.WheelKind.JACKPOT) {
            player.awardStat(JACKPOTS_WON);
            award(player, "wheel_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    public static void onDailyBeaten(ServerPlayer player, int streakLength, int bonusTickets) {
        player.awardStat(DAILY_CHALLENGES);
        // The bonus is added without a positive check, unlike the ticketEarn guards elsewhere.
        player.awardStat(TICKETS_WON, bonusTickets);
        award(player, "daily_player", "beaten");
        if (streakLength >= 7) award(player, "daily_grinder", "streak");
        checkTickets(player);
    }

    public static void onWhackSmashStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    /** goldenSmashed = how many golden silverfish were smashed this game;
     *  3+ in one game unlocks 'golden_touch'. */
    public static void onWhackSmashFinished(ServerPlayer player, int smashed, int goldenSmashed,
                                            int ticketEarn) {
        player.awardStat(WHACK_SMASH_GAMES);
        if (smashed > 0) player.awardStat(SILVERFISH_SMASHED, smashed);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "pest_control", "played");
        // Both thresholds use this game's counts only, not the lifetime SILVERFISH_SMASHED total.
        if (smashed >= 25) award(player, "exterminator", "smashed");
        if (goldenSmashed >= 3) award(player, "golden_touch", "golden");
        checkTickets(player);
    }

    public static void onRaceStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onRaceFinished(ServerPlayer player, int track, int place, int timeCentis,
                                      int ticketEarn) {
        player.awardStat(RACES);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        award(player, "saddle_up", "raced");
        // Only a first place adds a race win or checks the win-only goals.
        if (place == 1) {
            player.awardStat(RACE_WINS);
            award(player, "hog_wild", "won");
            if (track == 1) award(player, "lava_lap", "won");
            // The track is clamped into the array's index range before the lookup, so a track of
            // -2 reads index 0 and a track past the end reads the last entry; finishing at or
            // under that record time grants bacon_bolt.
            if (timeCentis <= ArcadeEconomy.RACE_BACON_BOLT_CS[
                    Math.max(0, Math.min(ArcadeEconomy.RACE_BACON_BOLT_CS.length - 1, track))]) {
                award(player, "bacon_bolt", "record");
            }
        }
        checkTickets(player);
    }

    public static void onLaserTagStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
        award(player, "laser_tag", "played");
    }

    public static void onLaserTagTag(ServerPlayer player, double distance) {
        player.awardStat(LASERTAG_TAGS);
        award(player, "laser_tagged", "tag");
        // Only a tag from 30.0 or more away grants the long-shot criterion.
        if (distance >= 30.0) award(player, "laser_sharpshooter", "long_shot");
    }

    /** Returns the player's running win count. */
    public static int onLaserTagFinished(ServerPlayer player, boolean won, int ticketEarn) {
        player.awardStat(LASERTAG_MATCHES);
        if (ticketEarn > 0) player.awardStat(TICKETS_WON, ticketEarn);
        if (won) {
            player.awardStat(LASERTAG_WINS);
            award(player, "last_one_standing", "won");
        }
        checkTickets(player);
        // Read after any increment, so a win is included in the returned count and a loss returns
        // the unchanged total.
        return stat(player, LASERTAG_WINS);
    }
}
