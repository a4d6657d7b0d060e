/*
 * Holds the arcade's tuning numbers and the small static functions that turn scores, places, bets
 * and streaks into ticket payouts. It also keeps two catalogs that are built on first use and then
 * cached: the prize counter shelf and the claw machine pool. prizes() and clawPrizes() each
 * assemble their list from registered plush blocks, fixed entries, novelties, arcade discs,
 * available crates and add-on entries, then freeze it with List.copyOf. addPrizes and
 * addClawPrizes append add-ons and null the matching cache, so the next call rebuilds.
 * rollClawPrize relies on the claw build having recorded where the disc entries start, and it
 * triggers that build itself before reading the index. The tier payout helpers scan an ascending
 * tier list and keep the tickets of the last threshold the score meets.
 */
package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.hamster.ModHamsters;
import com.example.prize.ModPrizes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * The arcade's game economy, in one place — machines charge tokens, the skill games pay prize
 * tickets by score, and the prize counter spends the tickets. Tweak numbers here, not in the games.
 */
public final class ArcadeEconomy {

    /**
     * Private so the class is never instantiated; every member is static and is reached through
     * the class name.
     */
    private ArcadeEconomy() {}

    // ── Interaction ─────────────────────────────────────────────────────────

    /**
     * Tokens are the PLAY currency (machines charge tokens); prize tickets are the
     * win-and-redeem currency.
     */
    public static Item playItem() { return ModItems.ARCADE_TOKEN; }

    /**
     * Returns the ticket item spent at the prize counter; the claw pool's ticket bundles name
     * ModItems.PRIZE_TICKET directly rather than going through this method, so changing the
     * returned item here does not change those bundles.
     */
    public static Item prizeItem() { return ModItems.PRIZE_TICKET; }

    /** Tokens given per emerald. */
    public static final int TOKENS_PER_EMERALD = 4;
    /** Most change a single click can produce. */
    public static final int MAX_CHANGE_PER_CLICK = 16;
    /** Whether an emerald still stands in for tokens when starting a machine. */
    public static final boolean EMERALD_FALLBACK = false;
    /** Creative mode = free play, no tokens charged. */
    public static final boolean CREATIVE_FREE_PLAY = true;
    /** Whether that free play still pays out tickets. */
    public static final boolean CREATIVE_PAYS_OUT = true;
    /** Minimum gap between paid starts at one machine. */
    public static final long START_COOLDOWN_MS = 750;
    /**
     * Same value as SESSION_LEAVE_DIST below, but the two are separate constants, so changing one
     * does not move the other.
     */
    public static final double MAX_REACH = 8;
    /** Distance at which an active session counts as walked away from. */
    public static final double SESSION_LEAVE_DIST = 8;

    // ── Token cost per start ────────────────────────────────────────────────

    public static final int SNAKE_COST = 1;
    /**
     * Costs are token counts charged per start. Each of these games has a matching ladder in the
     * tier section below, where the ticket amounts are shared and only the score thresholds
     * differ.
     */
    public static final int BLOCK_DROP_COST = 1;
    public static final int REACTION_COST = 1;
    public static final int WHACK_COST = 1;
    public static final int DUCK_HUNT_COST = 1;
    public static final int DEFUSE_COST = 1;
    public static final int RUSH_COST = 1;
    public static final int PONG_COST = 1;
    public static final int GARDEN_COST = 1;
    public static final int FLAPPY_COST = 1;

    /**
     * Block slayer and bear snip charge more than the one-token games, yet their ladders below are
     * built with tiers() and so pay the same four ticket amounts as the cheaper games.
     */
    public static final int BLOCK_SLAYER_COST = 2;
    public static final int BEAR_SNIP_COST = 3;
    public static final int BEELINE_COST = 1;

    /**
     * These are the four payouts that tiers() assigns, in order, to NICE, GREAT, SUPER and
     * JACKPOT. Changing one changes that rung for every ladder built with tiers(), not for the
     * ladders written out by hand further down.
     */
    public static final int TIER1_TICKETS = 5;
    public static final int TIER2_TICKETS = 12;
    public static final int TIER3_TICKETS = 30;
    public static final int TIER4_TICKETS = 80;

    // ── Ticket tiers per skill game: {minScore, tickets, label} ─────────────

    public record Tier(int minScore, int tickets, String label) {}

    /**
     * Builds a four-rung ladder in which each argument is the minimum score for its rung and the
     * tickets come from the TIERn constants. The list keeps the order given, so the arguments
     * should rise, as they do in every call below. For example, tiers(100, 200, 350, 500) puts a
     * score of 360 past the SUPER threshold, worth 30 tickets.
     */
    private static List<Tier> tiers(int nice, int great, int superScore, int jackpot) {
        return List.of(new Tier(nice, TIER1_TICKETS, "NICE"), new Tier(great, TIER2_TICKETS, "GREAT"),
                new Tier(superScore, TIER3_TICKETS, "SUPER"), new Tier(jackpot, TIER4_TICKETS, "JACKPOT"));
    }

    /**
     * The snake ladder starts paying 5 tickets at 100 points and tops out at 500. 500 is also
     * SNAKE_CHARMER_SCORE, so reaching the jackpot rung and that achievement take the same score.
     */
    public static final List<Tier> SNAKE_TIERS        = tiers(100,  200,  350,   500);
    public static final List<Tier> BLOCK_DROP_TIERS   = tiers(2000, 5000, 10000, 20000);
    /**
     * The reaction thresholds sit close together, from 450 to 720. LIGHTNING_REFLEXES_SCORE is
     * 750, which is above this ladder's top rung.
     */
    public static final List<Tier> REACTION_TIERS     = tiers(450,  550,  640,   720);
    public static final List<Tier> WHACK_TIERS        = tiers(250,  450,  700,   1000);
    public static final List<Tier> DUCK_HUNT_TIERS    = tiers(800,  1400, 2000,  2600);
    public static final List<Tier> DEFUSE_TIERS       = tiers(1000, 2400, 4000,  6000);
    public static final List<Tier> RUSH_TIERS         = tiers(300,  800,  1500,  2500);
    /**
     * The pong jackpot rung of 1350 is the same number as PEARL_PERFECT_SCORE below.
     */
    public static final List<Tier> PONG_TIERS         = tiers(300,  600,  1000,  1350);
    public static final List<Tier> GARDEN_TIERS       = tiers(4000, 7000, 10000, 15000);
    /**
     * Flappy counts in small numbers: 10, 50 and 100 here equal FLAPPY_INSOMNIAC_SCORE,
     * FLAPPY_NIGHT_OWL_SCORE and FLAPPY_MENACE_SCORE, matching the first, third and fourth rungs.
     */
    public static final List<Tier> FLAPPY_TIERS       = tiers(10,   25,   50,    100);
    public static final List<Tier> BLOCK_SLAYER_TIERS = tiers(2500, 8000, 18000, 32000);
    /**
     * The bear snip rungs run from 70 to 100, and BEAR_SO_CLOSE_SCORE equals its SUPER threshold
     * of 95.
     */
    public static final List<Tier> BEAR_SNIP_TIERS    = tiers(70,   85,   95,    100);
    public static final List<Tier> BEELINE_TIERS      = tiers(2000, 6000, 15000, 30000);

    // ── Escalating jackpot (progressive) ────────────────────────────────────
    public static final int JACKPOT_SEED = 100;             // the reset value
    /**
     * Starting from the seed of 100 and adding 2 per token, as the comments on these lines
     * describe, the pot needs (5000 − 100) / 2 = 2450 tokens of play to reach the cap.
     */
    public static final int JACKPOT_PER_TOKEN = 2;          // added per token played
    public static final int JACKPOT_CAP = 5000;             // upper limit
    public static final int JACKPOT_ODDS = 400;
    public static final boolean JACKPOT_ON_TOP_TIER = true; // hitting the top tier of a skill game wins the jackpot
    public static final boolean FREE_RUNS_USE_JACKPOT = false; // free runs don't feed or win it

    // ── Achievement thresholds ──────────────────────────────────────────────
    public static final int HIGH_ROLLER_TOKENS = 100;
    /**
     * Several achievement scores repeat ladder thresholds as literals: WHACK_MASTER_SCORE 1000 is
     * the whack jackpot, SHARPSHOOTER_SCORE 2600 the duck hunt jackpot, DEFUSED_SCORE 2400 the
     * defuse GREAT and SLAYER_CONQUERED_SCORE 32000 the block slayer jackpot. Editing a ladder
     * therefore leaves these unchanged.
     */
    public static final int TICKET_HOARDER_TICKETS = 500;
    public static final int SNAKE_CHARMER_SCORE = 500;
    public static final int STACK_ATTACK_SCORE = 10000;
    public static final int LIGHTNING_REFLEXES_SCORE = 750;
    public static final int WHACK_MASTER_SCORE = 1000;
    public static final int SHARPSHOOTER_SCORE = 2600;
    public static final int DEFUSED_SCORE = 2400;
    public static final int RAIL_RIDER_SCORE = 1500;
    public static final int FLAPPY_INSOMNIAC_SCORE = 10;
    public static final int FLAPPY_NIGHT_OWL_SCORE = 50;
    public static final int FLAPPY_MENACE_SCORE = 100;
    public static final int SLAYER_RIP_SCORE = 8000;
    public static final int SLAYER_CONQUERED_SCORE = 32000;
    public static final int BEAR_SO_CLOSE_SCORE = 95;
    public static final int BEELINE_BUSY_SCORE = 2500;
    public static final int BEELINE_QUEEN_SCORE = 20000;
    public static final int PEARL_PERFECT_SCORE = 1350;
    public static final int CROP_PROTECTOR_LEVEL = 5;

    // ── Prizes ──────────────────────────────────────────────────────────────

    public record Prize(String id, int price, java.util.function.Supplier<List<ItemStack>> rewards,
                        String category, int stock, boolean custom) {
        /** Built-in constructor — the category is derived from the id, stock is unlimited. */
        public Prize(String id, int price, java.util.function.Supplier<List<ItemStack>> rewards) {
            // The built-in form fixes stock at -1. soldOut() tests only for exactly 0, so -1 never
            // counts as sold out. custom is false, so displayName() goes through the translation
            // key.
            this(id, price, rewards, builtinCategory(id), -1, false);
        }

        /**
         * Calls the rewards supplier on every access and takes the first stack, so a multi-item
         * prize such as "presents" shows its first stack as the icon. A supplier that returns an
         * empty list makes List.get throw IndexOutOfBoundsException.
         */
        public ItemStack icon() { return rewards.get().get(0); }

        /** Built-in prizes translate their own name; custom prizes use the icon's hover name. */
        public String nameKey() { return "minigamesarcade.prize_counter.item." + id; }
        /**
         * Custom prizes show the hover name of their icon stack instead of nameKey(), so they
         * display whatever name their first reward item carries.
         */
        public Component displayName() {
            return custom ? icon().getHoverName() : Component.translatable(nameKey());
        }

        /** No stock left — the prize is gone from the shelf. */
        public boolean soldOut() { return stock == 0; }
    }

    /** Shelf category of a built-in prize id. */
    public static String builtinCategory(String id) {
        // The checks run in order and the first match wins, so an id that ModPrizes reports as a
        // novelty stays in novelty even if it ends in _plush. For example, "warden_plush" gives
        // plush, "disc_pigstep" and "mini_jukebox" give music, "skin_gold" gives skins, and
        // "emerald_bundle" falls through to misc.
        if (ModPrizes.isNovelty(id)) return "novelty";
        if (id.startsWith("hamster")) return "hamster";
        if (id.endsWith("_plush")) return "plush";
        if (id.startsWith("skin_")) return "skins";
        if (id.startsWith("disc_") || id.startsWith("arcade_disc") || id.equals("mini_jukebox")) return "music";
        if (id.startsWith("gamba_")) return "gamba";
        return "misc";
    }

    /** Prizes contributed at runtime by other mods — merged into the shelf. */
    private static final List<Prize> ADDON_PRIZES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Appends to the add-on list and clears the cached shelf, so the next prizes() call rebuilds
     * with these entries. A list already returned by prizes() is a frozen copy and keeps its old
     * contents.
     */
    public static void addPrizes(List<Prize> more) { ADDON_PRIZES.addAll(more); prizes = null; }

    public static final int PLUSH_PRICE = 60;  // default fallback; PLUSH_PRICES overrides per-plush

    /** Per-plush ticket prices. */
    public static final java.util.Map<String, Integer> PLUSH_PRICES = java.util.Map.ofEntries(
            java.util.Map.entry("allay_plush",              90),
            java.util.Map.entry("ghast_plush",              90),
            java.util.Map.entry("enderman_plush",           90),
            java.util.Map.entry("strider_plush",            90),
            java.util.Map.entry("sniffer_plush",           100),
            java.util.Map.entry("yuzu_capybara_plush",      80),
            java.util.Map.entry("armadillo_plush",          80),
            java.util.Map.entry("raccoon_plush",            75),
            java.util.Map.entry("polar_bear_plush",         75),
            java.util.Map.entry("trash_plush",             120),
            java.util.Map.entry("warden_plush",            150),
            java.util.Map.entry("golden_capybara_plush",   250)
    );

    /**
     * Looks the id up in PLUSH_PRICES and falls back to PLUSH_PRICE. For example, "raccoon_plush"
     * costs 75 while a plush missing from the map costs 60. The same price also sets a plush's
     * weight and grip in the claw pool.
     */
    public static int plushPrice(String id) { return PLUSH_PRICES.getOrDefault(id, PLUSH_PRICE); }
    /**
     * Uses only the path of the block's registry key, with no namespace, as the prize id. That
     * same string is the key looked up in PLUSH_PRICES and the id of the plush in both catalogs.
     */
    public static String plushId(Block plush) { return BuiltInRegistries.BLOCK.getKey(plush).getPath(); }

    /**
     * Builds a supplier that creates a new ItemStack of the given count on every call, so each
     * icon() or reward request gets its own stack rather than a shared one.
     */
    private static Prize one(String id, int price, ItemLike item, int count) {
        return new Prize(id, price, () -> List.of(new ItemStack(item, count)));
    }

    /**
     * Builds the counter shelf once and caches it, in this order: plushies, the fixed list,
     * novelties, the hamster, add-ons, arcade discs, then available crates. prize(id) searches in
     * this same order.
     */
    public static List<Prize> prizes() {
        // Rebuilds only when the cache is null, which is on first use and after addPrizes() clears
        // it.
        if (prizes == null) {
            List<Prize> list = new ArrayList<>();
            // Plushies come first, in the order of ModBlocks.PLUSHIES, each priced through
            // plushPrice() and sold singly.
            for (Block plush : com.example.ModBlocks.PLUSHIES) {
                String id = plushId(plush);
                list.add(one(id, plushPrice(id), plush, 1));
            }
            // In the fixed entries, each id also decides the shelf category through
            // builtinCategory(). For example, the skin_ ids file under skins, while christmas_tree
            // and laser_gun fall to misc unless they are novelty ids.
            list.addAll(List.of(
                    // Skins
                    one("skin_classic", 40, com.example.ModItems.SKIN_CLASSIC, 1),
                    one("skin_neon", 150, com.example.ModItems.SKIN_NEON, 1),
                    one("skin_creeper", 150, com.example.ModItems.SKIN_CREEPER, 1),
                    one("skin_ruby", 200, com.example.ModItems.SKIN_RUBY, 1),
                    one("skin_gold", 250, com.example.ModItems.SKIN_GOLD, 1),
                    one("skin_holiday", 150, com.example.ModItems.SKIN_HOLIDAY, 1),
                    // Decoration
                    one("christmas_tree", 80, com.example.ModDecor.CHRISTMAS_TREE, 1),
                    new Prize("presents", 20, () -> List.of(
                            new ItemStack(com.example.ModDecor.PRESENTS[0], 1),
                            new ItemStack(com.example.ModDecor.PRESENTS[1], 1),
                            new ItemStack(com.example.ModDecor.PRESENTS[2], 1))),
                    one("mini_jukebox", 200, com.example.ModBlocks.MINI_JUKEBOX, 1),
                    // Tools
                    one("arcade_guide", 5, com.example.ModItems.ARCADE_GUIDE, 1),
                    one("sound_tuner", 15, com.example.ModItems.SOUND_TUNER, 1),
                    one("spectator_tablet", 60, com.example.ModItems.SPECTATOR_TABLET, 1),
                    // Music discs
                    one("disc_cat", 120, net.minecraft.world.item.Items.MUSIC_DISC_CAT, 1),
                    one("disc_pigstep", 300, net.minecraft.world.item.Items.MUSIC_DISC_PIGSTEP, 1),
                    // Crafting-flavoured finds
                    new Prize("rare_dyes", 30, () -> List.of(
                            new ItemStack(net.minecraft.world.item.Items.MAGENTA_DYE, 2),
                            new ItemStack(net.minecraft.world.item.Items.CYAN_DYE, 2),
                            new ItemStack(net.minecraft.world.item.Items.PURPLE_DYE, 2),
                            new ItemStack(net.minecraft.world.item.Items.LIGHT_BLUE_DYE, 2),
                            new ItemStack(net.minecraft.world.item.Items.LIME_DYE, 2),
                            new ItemStack(net.minecraft.world.item.Items.PINK_DYE, 2))),
                    one("glow_ink", 25, net.minecraft.world.item.Items.GLOW_INK_SAC, 4),
                    one("emerald_bundle", 150, net.minecraft.world.item.Items.EMERALD, 4),
                    // Laser tag gear
                    one("laser_gun", 120, com.example.ModLaserTag.LASER_GUN, 1),
                    one("laser_vest", 150, com.example.ModLaserTag.LASER_VEST, 1),
                    one("arcade_cabinet", 400, com.example.ModBlocks.ARCADE_CABINET, 1)));
            // The novelty shelf
            for (ModPrizes.Novelty n : ModPrizes.NOVELTIES) {
                // Price and item come from each novelty record. Fortune cookies are the only
                // novelty sold as a stack of three; every other novelty is a single item.
                list.add(one(n.id(), n.price(), n.item(), n.id().equals("fortune_cookie") ? 3 : 1));
            }
            // The hamster sits between the novelties and the add-ons at a fixed price of 80.
            list.add(one("hamster", 80, com.example.hamster.ModHamsters.HAMSTER_ITEM, 1));
            // Add-on prizes go after every built-in except the arcade discs and crates, so adding
            // them moves those later entries further down the shelf.
            list.addAll(ADDON_PRIZES);
            // Disc ids get the arcade_disc_ prefix, which builtinCategory() files under music. The
            // loop pairs the i-th disc record with ArcadeDiscs.item(i), so the price comes from
            // the record and the item from the index.
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                ArcadeDiscs.Disc disc = ArcadeDiscs.DISCS.get(i);
                list.add(one("arcade_disc_" + disc.id(), disc.price(), ArcadeDiscs.item(i), 1));
            }
            // Only crates whose available() returns true are listed, priced by gambaPrice(). With
            // none available, the gamba category stays empty. Each reward request calls
            // crate.stack(1) again.
            for (GambaCompat.Crate crate : GambaCompat.Crate.values()) {
                if (crate.available()) {
                    list.add(new Prize(crate.prizeId(), gambaPrice(crate), () -> List.of(crate.stack(1))));
                }
            }
            // List.copyOf returns an unmodifiable list and throws NullPointerException on a null
            // element, so callers cannot edit the shelf; changes go through addPrizes().
            prizes = List.copyOf(list);
        }
        return prizes;
    }

    /**
     * Cache for prizes(); null means not built yet, or cleared by addPrizes().
     */
    private static List<Prize> prizes;

    /**
     * Builds the shelf if needed, then returns the first prize with a matching id, so when two
     * entries share an id the earlier one wins. An unknown id returns null, which callers have to
     * handle.
     */
    public static Prize prize(String id) {
        for (Prize p : prizes()) if (p.id().equals(id)) return p;
        return null;
    }

    // ── Photo booth ─────────────────────────────────────────────────────────

    public static final int PHOTO_COST = 1;
    /**
     * The strip costs 3 for PHOTO_STRIP_SHOTS of 4 shots, against PHOTO_COST of 1 for a single
     * photo.
     */
    public static final int PHOTO_STRIP_COST = 3;
    public static final int PHOTO_STRIP_SHOTS = 4;
    public static final boolean PHOTO_STRIP_COLLAGE = true;
    public static final int PHOTO_COUNTDOWN_SECONDS = 3;
    public static final int PHOTO_STRIP_GAP_MS = 1800;
    public static final int PHOTO_SIZE = 128;
    /**
     * Equals PHOTO_SIZE squared, 128 × 128. The two are separate constants, so changing one does
     * not change the other.
     */
    public static final int PHOTO_BYTES = 16384;
    public static final long PHOTO_SESSION_COOLDOWN_MS = 3000L;
    public static final long PHOTO_MIN_UPLOAD_GAP_MS = 1500L;
    /**
     * A gap of PHOTO_MIN_UPLOAD_GAP_MS alone would allow 60000 / 1500 = 40 uploads a minute, so
     * over a full minute this cap of 12 is the tighter limit.
     */
    public static final int PHOTO_MAX_PER_MINUTE = 12;
    public static final long PHOTO_SESSION_TIMEOUT_MS = 60000L;
    public static final boolean PHOTO_SELFIE_CAMERA = true;
    public static final float PHOTO_CROP = 0.85F;
    public static final float PHOTO_DITHER = 0.75F;
    public static final float PHOTO_BRIGHTNESS = 1.12F;

    /** Color styles a photo can render in. */
    public static final String[] PHOTO_STYLES = {"neon", "film", "creeper"};

    // ── Block Stacker ───────────────────────────────────────────────────────

    public static final int STACKER_COST = 1;
    public static final String STACKER_ID = "block_stacker";
    public static final int STACKER_COLS = 7;
    /**
     * With STACKER_COLS of 7 and a starting width of 3, the first row already covers 3 of the 7
     * columns.
     */
    public static final int STACKER_ROWS = 15;
    public static final int STACKER_MINOR_ROW = 10;
    public static final int STACKER_START_WIDTH = 3;
    public static final int STACKER_TWO_WIDE_ROW = 5;
    public static final int STACKER_ONE_WIDE_ROW = 10;
    public static final int STACKER_START_STEP_MS = 230;
    public static final double STACKER_STEP_DECAY = 0.91;
    public static final int STACKER_MIN_STEP_MS = 55;
    public static final int STACKER_ROW_GAP_MS = 450;
    public static final int STACKER_START_DELAY_MS = 900;
    public static final int STACKER_LATE_TOLERANCE_MS = 110;
    public static final int STACKER_EARLY_TOLERANCE_MS = 40;
    public static final long STACKER_IDLE_TIMEOUT_MS = 60000L;
    public static final long STACKER_DECISION_TIMEOUT_MS = 60000L;
    public static final int STACKER_MINOR_TICKETS = 40;
    /**
     * Against the plush price table, plushes at the default 60 and at 75 fall at or below this
     * limit. The 80-ticket plushes sit between it and STACKER_RARE_PLUSH_MIN_PRICE, so they are
     * neither common nor rare by these two bounds.
     */
    public static final int STACKER_COMMON_PLUSH_MAX_PRICE = 79;
    public static final int STACKER_MAJOR_TICKETS = 250;
    public static final int STACKER_RARE_PLUSH_MIN_PRICE = 90;
    public static final int STACKER_MAJOR_DIAMONDS = 2;
    public static final double STACKER_MAJOR_RARE_PLUSH_CHANCE = 0.5;
    public static final double STACKER_MAJOR_JACKPOT_CHANCE = 0.25;
    public static final int STACKER_PERFECT_BONUS_TICKETS = 1;
    public static final int STACKER_PERFECT_BONUS_FROM_ROW = 5;
    /**
     * The thresholds are 1000 times a row number: 10000 lines up with STACKER_MINOR_ROW of 10, and
     * 15000 with STACKER_ROWS of 15. The amounts 40 and 250 repeat STACKER_MINOR_TICKETS and
     * STACKER_MAJOR_TICKETS as literals, and the first two rungs pay nothing and carry only a
     * label.
     */
    public static final List<Tier> STACKER_TIERS = List.of(new Tier(5000, 0, "ROW 5"), new Tier(8000, 0, "ROW 8"),
            new Tier(10000, 40, "MINOR"), new Tier(15000, 250, "MAJOR"));

    // ── Prize wheel ─────────────────────────────────────────────────────────

    public static final int[] WHEEL_COSTS = {50, 150, 400};
    /**
     * Has three entries, like WHEEL_COSTS and WHEEL_JACKPOT_WEIGHT_MULT, so the three arrays line
     * up position by position.
     */
    public static final int[] WHEEL_TIER_MULT = {1, 3, 8};
    public static final int[] WHEEL_JACKPOT_WEIGHT_MULT = {1, 2, 4};
    public static final int WHEEL_SPIN_MIN_TICKS = 140;
    public static final int WHEEL_SPIN_MAX_TICKS = 180;
    public static final int WHEEL_MIN_TURNS = 3;
    public static final int WHEEL_MAX_TURNS = 5;
    public static final long WHEEL_COOLDOWN_MS = 1500L;
    public static final long WHEEL_FREE_SPIN_MS = 120000L;
    public static final int WHEEL_ANNOUNCE_TICKETS = 300;
    public static final int WHEEL_JACKPOT_BONUS_TICKETS = 100;

    /**
     * These are the outcome kinds a wheel segment can carry. A segment's amount is read against
     * its kind: 20 for tickets_20 and 5 for tokens_5, while BANKRUPT and SPIN_AGAIN carry 0.
     */
    public enum WheelKind {
        TICKETS,
        TOKENS,
        PLUSH,
        SKIN,
        DIAMOND,
        JACKPOT,
        SPIN_AGAIN,
        BANKRUPT,
        NOVELTY
    }

    /**
     * Segment ids are not unique: bankrupt and plush each appear twice, so both copies share one
     * nameKey and one translation. The color is a packed int kept exactly as given.
     */
    public record WheelSegment(String id, WheelKind kind, int amount, int weight, int color) {
        public String nameKey() { return "minigamesarcade.wheel.seg." + id; }
    }

    /**
     * The sixteen weights add up to exactly 1000, so each weight is its share of the total in
     * thousandths. Jackpot at 4 is 0.4%, tickets_20 at 151 is 15.1%, and the two bankrupt segments
     * together are 110, or 11%.
     */
    public static final List<WheelSegment> WHEEL_SEGMENTS = List.of(
            new WheelSegment("jackpot", WheelKind.JACKPOT, 1, 4, -16121),
            new WheelSegment("tickets_20", WheelKind.TICKETS, 20, 151, -1754827),
            new WheelSegment("plush", WheelKind.PLUSH, 1, 60, -32597),
            new WheelSegment("tokens_5", WheelKind.TOKENS, 5, 100, -12345273),
            new WheelSegment("bankrupt", WheelKind.BANKRUPT, 0, 55, -14278098),
            new WheelSegment("tickets_40", WheelKind.TICKETS, 40, 110, -14776091),
            new WheelSegment("skin", WheelKind.SKIN, 1, 25, -7461718),
            new WheelSegment("spin_again", WheelKind.SPIN_AGAIN, 0, 50, -16732991),
            new WheelSegment("tickets_75", WheelKind.TICKETS, 75, 50, -291840),
            new WheelSegment("diamond", WheelKind.DIAMOND, 1, 25, -14235942),
            new WheelSegment("tickets_25", WheelKind.TICKETS, 25, 130, -8604862),
            new WheelSegment("bankrupt", WheelKind.BANKRUPT, 0, 55, -14278098),
            new WheelSegment("tokens_10", WheelKind.TOKENS, 10, 50, -2614432),
            new WheelSegment("plush", WheelKind.PLUSH, 1, 60, -1023342),
            new WheelSegment("tickets_100", WheelKind.TICKETS, 100, 25, -13022805),
            new WheelSegment("novelty", WheelKind.NOVELTY, 1, 50, -14244198));
    public static final int BIG_SPENDER_TICKETS = 2000;

    // ── Duels ───────────────────────────────────────────────────────────────

    public static final int DUEL_COST = 1;
    public static final boolean DUEL_PAYOUT_TOKENS = false;
    public static final int DUEL_TICKETS_PER_TOKEN = 6;
    public static final double DUEL_RANGE = 8.0;
    /**
     * DUEL_LEASH is twice DUEL_RANGE.
     */
    public static final double DUEL_LEASH = 16.0;
    public static final long DUEL_CHALLENGE_TIMEOUT_MS = 30000L;
    public static final long DUEL_CHALLENGE_COOLDOWN_MS = 3000L;

    // ── Claw machine ────────────────────────────────────────────────────────

    public static final int CLAW_COST = 2;
    public static final float CLAW_LUCK = 0.75F;
    public static final float CLAW_SLIP_CHANCE = 0.18F;
    public static final float CLAW_LUCK_EFFECT_BONUS = 0.1F;
    public static final int CLAW_STOCK_MAX = 8;
    public static final long CLAW_RESTOCK_INTERVAL_TICKS = 24000L;
    /**
     * This is a quarter of CLAW_RESTOCK_INTERVAL_TICKS: 6000 against 24000.
     */
    public static final long CLAW_RESTOCK_SOLD_OUT_TICKS = 6000L;
    public static final boolean CLAW_RESTOCK_FILL_TO_FULL = true;
    public static final int CLAW_RESTOCK_ADD = 3;
    public static final int CLAW_RESTOCK_REROLL = 2;
    public static final double CLAW_RESTOCK_NOTIFY_RADIUS = 16.0;
    public static final int CLAW_RENDER_DISTANCE = 32;

    // ── Ambient sound ───────────────────────────────────────────────────────

    public static final boolean AMBIENT_ENABLED = true;
    public static final float AMBIENT_VOLUME = 0.45F;
    public static final int AMBIENT_RANGE = 10;
    public static final float AMBIENT_FULL_VOLUME_DISTANCE = 2.5F;
    public static final int AMBIENT_MAX_SOURCES = 2;
    public static final float AMBIENT_SECONDARY_GAIN = 0.45F;
    public static final String AMBIENT_CATEGORY = "records";
    public static final int AMBIENT_FADE_IN_TICKS = 30;
    public static final int AMBIENT_FADE_OUT_TICKS = 20;
    public static final int AMBIENT_SCAN_INTERVAL = 10;
    public static final float AMBIENT_SCREEN_DUCK = 0.0F;
    public static final float AMBIENT_PLAY_DUCK = 0.25F;
    public static final int AMBIENT_MAX_MUTED = 4096;

    /**
     * Cache for clawPrizes(); null until the first call and again after addClawPrizes().
     */
    private static List<ClawPrize> clawPrizes;

    /** Index of a claw prize by id, or -1 if none. */
    public static int clawPrizeIndex(String id) {
        // Builds the pool if needed and returns a position in the cached list. rollClawPrize()
        // returns positions in the same list, so an index from either function refers to the same
        // entry until the cache is rebuilt.
        List<ClawPrize> list = clawPrizes();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /**
     * The weight sets the odds in rollClawPrize(), and a weight of 0 keeps an entry out of the
     * weighted draw. Among the built-in entries, grip ranges from 0.45 to 1.0.
     */
    public record ClawPrize(String id, int weight, float grip, boolean rare, Supplier<List<ItemStack>> rewards) {
        /**
         * Like Prize.icon(), this calls the supplier on each access and takes the first stack, so
         * an empty reward list throws IndexOutOfBoundsException.
         */
        public ItemStack icon() { return rewards.get().get(0); }

        public String nameKey() { return "minigamesarcade.claw.prize." + id; }
    }

    /**
     * A copy-on-write list, so a rebuild that iterates it reads a snapshot while addAll from
     * elsewhere writes a new backing array.
     */
    private static final List<ClawPrize> ADDON_CLAW_PRIZES = new CopyOnWriteArrayList<>();
    /**
     * This is the weight of the whole disc slice in rollClawPrize(), shared among all arcade discs
     * rather than given to each one. Adding discs lowers each disc's chance but leaves the slice's
     * share unchanged.
     */
    public static final int DISC_CLAW_WEIGHT = 2;

    /**
     * Appends add-on claw prizes and clears the cache, so the next clawPrizes() or rollClawPrize()
     * call rebuilds the pool and records the disc start again.
     */
    public static void addClawPrizes(List<ClawPrize> more) { ADDON_CLAW_PRIZES.addAll(more); clawPrizes = null; }

    /**
     * Builds the claw pool once and caches it, in this order: plushies, fixed entries, available
     * crates, arcade discs, novelties, add-ons. The order matters because clawPrizeIndex() and
     * rollClawPrize() hand out positions in this list, and the build records where the discs
     * begin.
     */
    public static List<ClawPrize> clawPrizes() {
        if (clawPrizes == null) {
            List<ClawPrize> list = new ArrayList<>();
            for (Block plush : ModBlocks.PLUSHIES) {
                String id = plushId(plush);
                int price = plushPrice(id);
                // pricier plushies are rarer and slip more easily
                int weight = price >= 150 ? 1 : price >= 80 ? 2 : 3;
                // Worked through the price table: warden_plush at 150 gets weight 1, grip 0.6 and
                // the rare flag. sniffer_plush at 100 gets 2 and 0.85, and a plush at the default
                // 60 gets 3 and 1.0.
                float grip = price >= 150 ? 0.6F : price >= 80 ? 0.85F : 1.0F;
                // Only plushies priced 150 or more are flagged rare. Each plush enters the pool as
                // a single block item.
                list.add(claw(id, weight, grip, price >= 150, plush, 1));
            }
            list.addAll(List.of(
                    claw("tickets_10", 18, 1.0F, false, ModItems.PRIZE_TICKET, 10),
                    claw("tickets_25", 10, 0.85F, false, ModItems.PRIZE_TICKET, 25),
                    claw("tickets_50", 4, 0.7F, false, ModItems.PRIZE_TICKET, 50),
                    claw("golden_apple", 3, 0.7F, false, Items.GOLDEN_APPLE, 1),
                    claw("diamond", 2, 0.55F, true, Items.DIAMOND, 1),
                    claw("skin_neon", 2, 0.6F, true, ModItems.SKIN_NEON, 1),
                    claw("disc_otherside", 1, 0.5F, true, Items.MUSIC_DISC_OTHERSIDE, 1),
                    claw("enchanted_apple", 1, 0.45F, true, Items.ENCHANTED_GOLDEN_APPLE, 1)));
            // The crate's ordinal indexes GAMBA_CLAW_WEIGHTS, so with weights 2, 1, 1 the first
            // crate is drawn twice as often as each of the others. A crate whose ordinal runs past
            // that array, or whose weight is 0, is left out. The grip index is clamped to the last
            // entry of GAMBA_CLAW_GRIP.
            for (GambaCompat.Crate crate : GambaCompat.Crate.values()) {
                int i = crate.ordinal();
                if (crate.available() && i < GAMBA_CLAW_WEIGHTS.length && GAMBA_CLAW_WEIGHTS[i] > 0) {
                    list.add(new ClawPrize(crate.prizeId(), GAMBA_CLAW_WEIGHTS[i],
                            GAMBA_CLAW_GRIP[Math.min(i, GAMBA_CLAW_GRIP.length - 1)], true,
                            () -> List.of(crate.stack(1))));
                }
            }
            // arcade discs carry weight 0; rollClawPrize picks them through a separate slice
            clawDiscStart = list.size();
            // The recorded start is the pool size just before this loop, and the loop adds the
            // discs back to back. The disc entries therefore fill one unbroken run, which
            // rollClawPrize() reaches by adding an offset below the disc count to that start.
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                list.add(claw("arcade_disc_" + ArcadeDiscs.DISCS.get(i).id(), 0, 0.5F, true, ArcadeDiscs.item(i), 1));
            }
            // Novelties bring their own weight, grip and rare flag from their records. As on the
            // counter shelf, fortune cookies come as a stack of three.
            for (ModPrizes.Novelty n : ModPrizes.NOVELTIES) {
                list.add(claw(n.id(), n.clawWeight(), n.grip(), n.rare(), n.item(),
                        n.id().equals("fortune_cookie") ? 3 : 1));
            }
            // Add-ons go last, after the discs, so adding them never moves the recorded disc
            // start.
            list.addAll(ADDON_CLAW_PRIZES);
            // The frozen copy is what clawPrizeIndex() and rollClawPrize() index into; it cannot
            // be modified and rejects null elements.
            clawPrizes = List.copyOf(list);
        }
        return clawPrizes;
    }

    /**
     * Stays -1 until the first clawPrizes() build, and rollClawPrize() skips the disc slice while
     * it is negative. Every rebuild rewrites it, so it follows the latest cached pool.
     */
    private static int clawDiscStart = -1;

    // ── Air hockey ──────────────────────────────────────────────────────────

    public static final int AIRHOCKEY_COST = 2;
    public static final String AIRHOCKEY_ID = "air_hockey";
    public static final int AIRHOCKEY_WIN_SCORE = 7;
    public static final int AIRHOCKEY_JOIN_WAIT_TICKS = 160;
    public static final int AIRHOCKEY_COUNTDOWN_TICKS = 60;
    public static final int AIRHOCKEY_GOAL_PAUSE_TICKS = 30;
    public static final int AIRHOCKEY_OVER_TICKS = 120;
    public static final int AIRHOCKEY_STALL_TICKS = 200;
    public static final int AIRHOCKEY_MAX_MATCH_TICKS = 9600;
    public static final double AIRHOCKEY_LEASH = 6.0;

    /**
     * Claw counterpart of one(): the supplier creates a new stack of the given count on each call.
     */
    private static ClawPrize claw(String id, int weight, float grip, boolean rare, ItemLike item, int count) {
        return new ClawPrize(id, weight, grip, rare, () -> List.of(new ItemStack(item, count)));
    }

    /** Weighted pick of a claw prize index; arcade discs share a fixed weight slice. */
    public static int rollClawPrize(Random random) {
        // Calling clawPrizes() here builds the pool when needed, which also sets clawDiscStart
        // before the check below reads it.
        int total = 0;
        for (ClawPrize p : clawPrizes()) {
            total += p.weight();
        }
        int discs = ArcadeDiscs.DISCS.size();
        // The disc slice is tried only once the start has been recorded and at least one disc
        // exists; otherwise the draw goes straight to the weighted roll.
        if (clawDiscStart >= 0 && discs > 0) {
            // The first roll runs from 0 to total + 2, and its first 2 values go to the discs.
            // With a total of 60 the slice wins 2 times in 62, and one disc is then picked
            // uniformly, so with four discs each has a chance of 1 in 124.
            int r = random.nextInt(Math.max(1, total + DISC_CLAW_WEIGHT));
            if (r < DISC_CLAW_WEIGHT) {
                return clawDiscStart + random.nextInt(discs);
            }
        }
        // This is a second, separate roll over the weights alone. Math.max(1, …) keeps the bound
        // passed to nextInt positive, since nextInt throws IllegalArgumentException for 0, for
        // example when every weight is 0.
        int roll = random.nextInt(Math.max(1, total));
        List<ClawPrize> list = clawPrizes();
        // Subtracts weights until the roll goes negative. With weights 3, 3, 1, a roll of 4 leaves
        // 1 after the first entry and −2 after the second, so index 1 is chosen. Subtracting a
        // zero weight cannot turn a non-negative roll negative, so zero-weight entries, including
        // the discs, are never chosen here.
        for (int i = 0; i < list.size(); i++) {
            roll -= list.get(i).weight();
            if (roll < 0) return i;
        }
        // With a positive total, the roll is below the weight sum and the loop returns first. This
        // fallback is reached when the total is 0, and then index 0 is returned.
        return 0;
    }

    public static final AirHockeySim.Params AIRHOCKEY_PHYSICS = new AirHockeySim.Params(0.996, 0.42, 0.88, 0.85, 0.03);
    public static final double AIRHOCKEY_PLAYER_MALLET_SPEED = 0.45;
    /**
     * The last argument of each entry is 0, 1, 2, the same as the entry's position in this array.
     */
    public static final AirHockeySim.AiParams[] AIRHOCKEY_AI = {
            new AirHockeySim.AiParams(0.045, 7, 0.14, 0.18, 0.34, 0),
            new AirHockeySim.AiParams(0.07, 4, 0.08, 0.26, 0.3, 1),
            new AirHockeySim.AiParams(0.095, 3, 0.05, 0.34, 0.28, 2)};
    /**
     * Points at the middle entry of AIRHOCKEY_AI and of AIRHOCKEY_WIN_TICKETS, worth 12 tickets.
     */
    public static final int AIRHOCKEY_DEFAULT_DIFFICULTY = 1;
    public static final int[] AIRHOCKEY_WIN_TICKETS = {6, 12, 24};
    public static final int AIRHOCKEY_PVP_WIN_TICKETS = 14;
    public static final int AIRHOCKEY_SHUTOUT_BONUS = 10;
    public static final int AIRHOCKEY_LOSER_TICKETS_PER_GOAL = 0;
    public static final boolean AIRHOCKEY_RAID_HORN = true;
    public static final boolean AIRHOCKEY_HARD_SHUTOUT_JACKPOT = true;

    // ── Gamba crates ────────────────────────────────────────────────────────

    public static final boolean GAMBA_ENABLED = true;
    public static final String GAMBA_MODID = "gamba";
    public static final boolean GAMBA_FREE_RUNS = true;
    public static final double GAMBA_TOP_TIER_CHANCE = 0.35;

    /**
     * The difficulty is clamped to the range of AIRHOCKEY_WIN_TICKETS, so out-of-range values pay
     * the nearest end. A shutout against the CPU on difficulty 2 pays 24 + 10 = 34, a
     * player-versus-player win pays 14, and difficulty 7 pays like difficulty 2.
     */
    public static int airHockeyTickets(boolean vsCpu, int difficulty, boolean shutout) {
        int base = vsCpu ? AIRHOCKEY_WIN_TICKETS[Math.max(0, Math.min(AIRHOCKEY_WIN_TICKETS.length - 1, difficulty))]
                : AIRHOCKEY_PVP_WIN_TICKETS;
        return base + (shutout ? AIRHOCKEY_SHUTOUT_BONUS : 0);
    }

    /**
     * These weights add up to 100, so each reads as a percentage of their total.
     * GAMBA_JACKPOT_WEIGHTS also adds up to 100, and its first entry of 0 gives that position no
     * share.
     */
    public static final int[] GAMBA_TOP_TIER_WEIGHTS = {80, 18, 2};
    public static final double GAMBA_JACKPOT_CHANCE = 1.0;
    public static final int[] GAMBA_JACKPOT_WEIGHTS = {0, 65, 35};
    public static final double[] GAMBA_WHEEL_BONUS_CHANCE = {0.02, 0.05, 0.12};
    public static final int GAMBA_PRICE_COMMON = 120;
    public static final int GAMBA_PRICE_RARE = 350;
    public static final int GAMBA_PRICE_LEGENDARY = 900;
    public static final boolean GAMBA_IN_CLAW = true;
    /**
     * Read by clawPrizes() through each crate's ordinal, with GAMBA_CLAW_GRIP alongside it.
     */
    public static final int[] GAMBA_CLAW_WEIGHTS = {2, 1, 1};
    public static final float[] GAMBA_CLAW_GRIP = {0.6F, 0.5F, 0.4F};

    // ── Villages, parties, jukebox ──────────────────────────────────────────

    public static final boolean VILLAGE_ARCADES = true;
    public static final int VILLAGE_ARCADE_WEIGHT = 2;
    public static final float VILLAGE_ARCADE_EXTRA_CABINET_CHANCE = 0.5F;
    public static final int PARTY_RANGE = 12;
    public static final float PARTY_TICKET_BONUS = 0.15F;
    public static final double PARTY_PLAYER_REACH = 4.5;
    public static final int PARTY_SCAN_INTERVAL = 40;
    public static final int PARTY_SPEED_TICKS = 60;
    public static final float PARTY_DANCE_CHANCE = 0.35F;
    public static final int PARTY_MAX_DANCERS = 24;
    public static final int JUKEBOX_HEAR_RANGE = 24;
    public static final float JUKEBOX_GAIN = 1.6F;
    public static final float JUKEBOX_AMBIENT_DUCK = 0.15F;
    public static final int JUKEBOX_DISC_BPM = 120;

    // ── Skee-ball ───────────────────────────────────────────────────────────

    public static final int SKEE_COST = 1;
    public static final int SKEE_BALLS = 9;
    public static final double SKEE_MIN_SPEED = 0.06;
    public static final double SKEE_MAX_SPEED = 0.24;
    public static final float SKEE_MAX_AIM_DEG = 12.0F;
    public static final double SKEE_METER_PERIOD_MIN_MS = 1500.0;
    public static final double SKEE_METER_PERIOD_MAX_MS = 2700.0;
    public static final double SKEE_METER_ACCEL = 0.1;
    public static final double SKEE_METER_MAX_SPEEDUP = 1.5;
    public static final double SKEE_WOBBLE_MIN = 0.004;
    public static final double SKEE_WOBBLE_MAX = 0.028;
    public static final double SKEE_WOBBLE_HZ_MIN = 1.2;
    public static final double SKEE_WOBBLE_HZ_MAX = 3.6;
    public static final double SKEE_SWEET_CENTER = 0.42;
    public static final double SKEE_SWEET_SHIFT = 0.1;
    public static final double SKEE_BULL_WIDTH_MIN = 0.05;
    public static final double SKEE_BULL_WIDTH_MAX = 0.085;
    public static final double SKEE_POCKET_CENTER = 0.76;
    public static final double SKEE_POCKET_SHIFT = 0.05;
    public static final double SKEE_POCKET_WIDTH_MIN = 0.05;
    public static final double SKEE_POCKET_WIDTH_MAX = 0.075;
    public static final double SKEE_BAND_DRIFT_MIN = 0.015;
    public static final double SKEE_BAND_DRIFT_MAX = 0.045;
    public static final double SKEE_BAND_DRIFT_HZ_MIN = 0.25;
    public static final double SKEE_BAND_DRIFT_HZ_MAX = 0.55;
    public static final double SKEE_POWER_NOISE = 0.004;
    public static final double SKEE_AIM_NOISE_DEG = 0.35;
    public static final double SKEE_BACKBOARD_DAMP = 0.3;
    public static final long SKEE_MIN_HOLD_MS = 60L;
    public static final long SKEE_MAX_HOLD_MS = 20000L;
    public static final boolean SKEE_SPIT_TICKETS = true;
    public static final long SKEE_THROW_COOLDOWN_MS = 600L;
    public static final double SKEE_REACH = 2.5;
    public static final long SKEE_IDLE_TIMEOUT_MS = 60000L;
    public static final int SKEE_MASTER_SCORE = 800;
    public static final String SKEE_BALL_ID = "skee_ball";

    /**
     * A switch expression without a default compiles only while its cases cover every Crate
     * constant, so adding a crate forces a price to be chosen here.
     */
    private static int gambaPrice(GambaCompat.Crate crate) {
        return switch (crate) {
            case WOODEN -> GAMBA_PRICE_COMMON;
            case COPPER -> GAMBA_PRICE_RARE;
            case ENDER -> GAMBA_PRICE_LEGENDARY;
        };
    }

    /**
     * Eight rungs, 100 points apart, from 150 to 850. SKEE_MASTER_SCORE of 800 falls between
     * LEGEND and JACKPOT, so it matches no rung exactly.
     */
    public static final List<Tier> SKEE_TIERS = List.of(new Tier(150, 2, "OK"), new Tier(250, 4, "NICE"),
            new Tier(350, 7, "GOOD"), new Tier(450, 11, "GREAT"), new Tier(550, 16, "SUPER"),
            new Tier(650, 22, "AMAZING"), new Tier(750, 30, "LEGEND"), new Tier(850, 45, "JACKPOT"));
    public static final int GARDEN_LATE_FROM = 5;
    public static final int GARDEN_COST_LATE = 2;

    /**
     * Keeps the tickets of the last rung met, which works because the list rises. A score of 480
     * passes 150, 250, 350 and 450 and pays 11, a score below 150 pays 0, and anything from 850 up
     * pays 45.
     */
    public static int skeeTickets(int score) {
        int pay = 0;
        for (Tier t : SKEE_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    // ── Garden ──────────────────────────────────────────────────────────────

    public static final int[] GARDEN_WIN_TICKETS = {4, 6, 8, 10, 14, 16, 20, 24, 30, 40};
    public static final int GARDEN_TICKETS_PER_WAVE = 1;
    public static final boolean GARDEN_BOSS_GAMBA = true;
    public static final double GARDEN_REPLAY_COIN_FRACTION = 0.5;
    public static final double GARDEN_MIN_TIME_FRACTION = 0.85;
    public static final int GARDEN_MAX_COINS = 99999;
    /**
     * Has nine entries, and the first three cost 0.
     */
    public static final int[] GARDEN_CARD_PRICE = {0, 0, 0, 60, 100, 70, 120, 180, 240};
    public static final int GARDEN_START_SLOTS = 5;
    public static final int GARDEN_MAX_SLOTS = 8;
    /**
     * Three prices take the garden from GARDEN_START_SLOTS of 5 up to GARDEN_MAX_SLOTS of 8.
     */
    public static final int[] GARDEN_SLOT_PRICE = {150, 250, 400};
    public static final int PINBALL_COST = 1;
    public static final String PINBALL_ID = "pinball";

    /**
     * Levels from GARDEN_LATE_FROM onward cost 2; earlier levels cost GARDEN_COST of 1. Level 4
     * costs 1 and level 5 costs 2.
     */
    public static int gardenCost(int level) {
        return level >= GARDEN_LATE_FROM ? GARDEN_COST_LATE : GARDEN_COST;
    }

    /** A win pays the level's prize; a loss pays per wave cleared, up to half of it. */
    public static int gardenTickets(int level, boolean won, int wavesCleared) {
        // The level is clamped to the range of GARDEN_WIN_TICKETS. At level 4, a win pays 14,
        // while a loss with 10 waves cleared pays min(7, 10) = 7, half the win. A loss with 3
        // waves pays 3.
        int win = GARDEN_WIN_TICKETS[Math.max(0, Math.min(GARDEN_WIN_TICKETS.length - 1, level))];
        return won ? win : Math.min(win / 2, wavesCleared * GARDEN_TICKETS_PER_WAVE);
    }

    /** Price of the next slot after {@code slots}, or -1 when there's none to buy. */
    public static int gardenSlotPrice(int slots) {
        // Counts slots bought past the starting five. Slots 5, 6 and 7 cost 150, 250 and 400; 8 or
        // more, or fewer than 5, give -1.
        int i = slots - GARDEN_START_SLOTS;
        return i >= 0 && i < GARDEN_SLOT_PRICE.length ? GARDEN_SLOT_PRICE[i] : -1;
    }

    // ── Pinball ─────────────────────────────────────────────────────────────

    public static final List<Tier> PINBALL_TIERS = List.of(new Tier(150000, 4, "NICE"), new Tier(350000, 10, "GREAT"),
            new Tier(750000, 25, "SUPER"), new Tier(1250000, 60, "JACKPOT"));
    public static final long PINBALL_MIN_GAME_MS = 6000L;
    public static final long PINBALL_MAX_GAME_MS = 7200000L;
    public static final long PINBALL_MAX_POINTS_PER_SEC = 25000L;
    public static final long PINBALL_BASE_ALLOWANCE = 300000L;
    public static final long PINBALL_JACKPOT_ALLOWANCE = 600000L;
    /**
     * At PINBALL_MAX_POINTS_PER_SEC this cap equals 1000 seconds of scoring, 25000000 / 25000.
     */
    public static final long PINBALL_SCORE_CAP = 25000000L;
    public static final int PINBALL_WIZARD_SCORE = 1000000;
    /**
     * The flags are distinct powers of two, so any set of them fits in one int through bitwise OR;
     * all six together make 63.
     */
    public static final int PINBALL_FLAG_MULTIBALL = 1;
    public static final int PINBALL_FLAG_SUPER_JACKPOT = 2;
    public static final int PINBALL_FLAG_FRENZY = 4;
    public static final int PINBALL_FLAG_EXTRA_BALL = 8;
    public static final int PINBALL_FLAG_SKILL_SHOT = 16;
    public static final int PINBALL_FLAG_BEACON = 32;
    public static final int LEADERBOARD_MAX_WALL_W = 16;
    public static final int LEADERBOARD_MAX_WALL_H = 12;

    /**
     * The score is a long and is compared against each int threshold widened to long. A score of
     * 800000 passes 350000 and 750000 but not 1250000, so it pays 25.
     */
    public static int pinballTickets(long score) {
        int pay = 0;
        for (Tier t : PINBALL_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    // ── Leaderboards ────────────────────────────────────────────────────────

    public static final int[] LEADERBOARD_ROW_OPTIONS = {0, 5, 10, 15, 20};
    public static final int[] LEADERBOARD_CYCLE_OPTIONS = {3, 5, 8, 12, 20};
    /**
     * This default is the second entry of LEADERBOARD_CYCLE_OPTIONS.
     */
    public static final int LEADERBOARD_DEFAULT_CYCLE = 5;
    public static final int LEADERBOARD_THEMES = 5;
    public static final double LEADERBOARD_CONFIG_RANGE = 24.0;

    // ── Coin pusher ─────────────────────────────────────────────────────────

    public static final int PUSHER_COST = 1;
    public static final int PUSHER_COIN_TICKETS = 1;
    public static final int PUSHER_GOLD_TICKETS = 8;
    public static final int PUSHER_GOLD_ODDS = 16;
    public static final int PUSHER_CAPSULE_EVERY = 60;
    public static final int PUSHER_SHOWER_METER = 15;
    public static final int PUSHER_SHOWER_COINS = 6;
    public static final int PUSHER_AVALANCHE = 8;
    public static final int PUSHER_AVALANCHE_TICKS = 40;
    public static final int PUSHER_INSERT_COOLDOWN = 4;
    public static final int PUSHER_IDLE_TICKS = 300;
    public static final double PUSHER_WATCH_RANGE = 40.0;

    // ── Slots ───────────────────────────────────────────────────────────────

    public static final int SLOT_MAX_BET = 3;
    public static final int[] SLOT_LINES = {1, 3, 5};
    public static final int[] SLOT_PAYS = {0, 1, 3, 8, 10, 16, 30, 75, 200};
    public static final boolean SLOT_SEVENS_WIN_JACKPOT = true;
    /**
     * The stop times rise by 14 ticks from one entry to the next.
     */
    public static final int[] SLOT_STOP_TICKS = {26, 40, 54};
    public static final int SLOT_TEASE_TICKS = 24;
    public static final int SLOT_QUICK_STOP_TICKS = 5;
    public static final int SLOT_ANNOUNCE_TICKETS = 60;

    /**
     * Two coins plus one per three tickets, held between 2 and 18. For example, 30 tickets gives
     * 12 coins, while 60 tickets computes 22 and is cut to 18.
     */
    public static int slotCoins(int tickets) {
        return Math.max(2, Math.min(18, 2 + tickets / 3));
    }

    /**
     * Clamps the ticket count itself into a duration of 10 to 60 ticks: 5 tickets gives 10, 45
     * gives 45, and 200 gives 60.
     */
    public static int slotPayoutTicks(int tickets) {
        return Math.max(10, Math.min(60, tickets));
    }

    // ── Table games ─────────────────────────────────────────────────────────

    public static final int[] ROULETTE_CHIPS = {1, 2, 5};
    public static final int ROULETTE_MAX_PER_SPOT = 10;
    public static final int ROULETTE_MAX_PER_ROUND = 40;
    public static final int ROULETTE_PAYS_NUMBER = 36;
    public static final int ROULETTE_PAYS_DOZEN = 3;
    public static final int ROULETTE_PAYS_EVEN = 2;
    public static final int ROULETTE_BETTING_TICKS = 400;
    public static final int ROULETTE_HURRY_TICKS = 40;
    public static final int ROULETTE_SPIN_TICKS = 130;
    public static final int ROULETTE_RESULT_TICKS = 90;
    public static final int[] BLACKJACK_BETS = {2, 4, 10};
    public static final int BLACKJACK_DECKS = 6;
    public static final int BLACKJACK_DEALER_STANDS = 17;
    public static final int BLACKJACK_WIN_X2 = 4;
    public static final int BLACKJACK_NATURAL_X2 = 5;

    // ── Owners, spectators, bets ────────────────────────────────────────────

    public static final int OWNER_MAX_PRICE_MULT = 5;
    public static final int OWNER_SHARE_PERCENT = 100;
    public static final int OWNER_MAX_MACHINES = 64;
    public static final int OWNER_TILL_CAP = 9999;
    /**
     * Equals the literal price of 60 given to the spectator_tablet shelf entry, but the two are
     * written separately.
     */
    public static final int TABLET_PRICE = 60;
    public static final double TABLET_RANGE = 48.0;
    public static final int CHEER_BURST = 4;
    public static final long CHEER_WINDOW_MS = 3000L;
    public static final int CHEER_KINDS = 6;
    public static final int[] BET_STAKES = {5, 25, 100};
    public static final int BET_MAX_PER_RUN = 500;
    public static final long BET_WINDOW_MS = 15000L;

    // ── Plinko ──────────────────────────────────────────────────────────────

    public static final int PLINKO_COST = 1;
    public static final int PLINKO_BASE_TICKETS = 2;
    /**
     * Thirteen slots, symmetric around the middle one, which holds the top multiplier of 100.
     * Slots 0, 2, 10 and 12 have a multiplier of 0 and pay nothing.
     */
    public static final int[] PLINKO_MULTIPLIERS = {0, 5, 0, 20, 2, 1, 100, 1, 2, 20, 0, 5, 0};
    public static final int[] PLINKO_DROPS = {1, 5, 10};
    public static final double PLINKO_GOLDEN_CHANCE = 0.05;
    public static final long PLINKO_DROP_COOLDOWN_MS = 400L;
    public static final String PLINKO_ID = "plinko";

    // ── Daily bonus ─────────────────────────────────────────────────────────

    public static final int DAILY_BASE = 25;
    public static final int DAILY_STEP = 10;
    /**
     * Equal to DAILY_GRINDER_STREAK, so the bonus stops rising on the same day that streak is
     * reached.
     */
    public static final int DAILY_STREAK_CAP = 7;
    public static final int DAILY_GRINDER_STREAK = 7;

    // ── Hoop shot ───────────────────────────────────────────────────────────

    public static final int HOOP_COST = 2;
    public static final int HOOP_ROUND_TICKS = 600;
    public static final int HOOP_MOVING_TICKS = 200;
    public static final int HOOP_MOVING_MULTIPLIER = 2;
    public static final int HOOP_SWISH_POINTS = 3;
    public static final int HOOP_BANK_POINTS = 2;
    public static final int HOOP_BUZZER_BEATER_TICKS = 20;
    public static final int HOOP_ON_FIRE_STREAK = 5;
    public static final int HOOP_OVERTIME_TICKS = 60;
    public static final int HOOP_CHARGE_TICKS = 24;
    public static final int HOOP_MIN_CHARGE_TICKS = 3;
    public static final double HOOP_MIN_SPEED = 0.2;
    public static final double HOOP_MAX_SPEED = 0.58;
    public static final long HOOP_THROW_COOLDOWN_MS = 500L;
    public static final int HOOP_MAX_IN_FLIGHT = 3;
    public static final int HOOP_MAX_THROWS = 90;
    public static final double HOOP_THROW_RANGE = 4.0;
    public static final double HOOP_THROW_SIDE = 1.5;
    public static final double HOOP_SLIDE_AMPLITUDE = 0.2;
    public static final int HOOP_SLIDE_PERIOD_TICKS = 50;
    public static final String HOOP_ID = "hoop_shot";

    /** Tickets for a plinko slot; golden balls pay double, unknown slots pay nothing. */
    public static int plinkoTickets(int slot, boolean golden) {
        // Base tickets times the slot multiplier, doubled for a golden ball. Slot 6 with a golden
        // ball pays 2 × 100 × 2 = 400, and slot 3 pays 40 normally. A negative slot or one past
        // the end pays 0.
        if (slot >= 0 && slot < PLINKO_MULTIPLIERS.length) {
            return PLINKO_BASE_TICKETS * PLINKO_MULTIPLIERS[slot] * (golden ? 2 : 1);
        }
        return 0;
    }

    public static int dailyBonus(int streak) {
        // The streak is clamped to 1 through 7. A streak of 0 pays 25, a streak of 3 pays 25 + 10
        // × 2 = 45, and any streak from 7 up pays 85.
        int s = Math.max(1, Math.min(streak, DAILY_STREAK_CAP));
        return DAILY_BASE + DAILY_STEP * (s - 1);
    }

    public static final List<Tier> HOOP_TIERS = List.of(new Tier(20, 3, "NICE"), new Tier(40, 8, "GREAT"),
            new Tier(65, 18, "SUPER"), new Tier(100, 50, "JACKPOT"));

    // ── Bowling ─────────────────────────────────────────────────────────────

    public static final int BOWL_COST = 2;
    public static final String BOWL_ID = "bowling";
    public static final int BOWL_CHARGE_TICKS = 30;
    public static final int BOWL_MIN_CHARGE_TICKS = 4;
    public static final double BOWL_MIN_SPEED = 2.4;
    public static final double BOWL_MAX_SPEED = 5.6;
    public static final double BOWL_MAX_AIM_DEGREES = 9.0;
    public static final double BOWL_FULL_SPIN_DEGREES = 30.0;
    public static final double BOWL_THROW_BACK = 3.0;
    public static final double BOWL_THROW_SIDE = 0.9;
    public static final int BOWL_RESULT_TICKS = 26;
    public static final int BOWL_SWEEP_TICKS = 18;
    public static final int BOWL_IDLE_TICKS = 900;
    public static final int BOWL_NO_BALL_TICKS = 300;

    /**
     * Last rung met: a score of 70 passes 20, 40 and 65 and pays 18.
     */
    public static int hoopTickets(int score) {
        int pay = 0;
        for (Tier t : HOOP_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    /**
     * Reads the threshold from the last list entry, so adding a higher rung moves the jackpot test
     * with it. Here a score of 100 or more qualifies.
     */
    public static boolean hoopJackpotTier(int score) {
        return score >= HOOP_TIERS.get(HOOP_TIERS.size() - 1).minScore();
    }

    public static final List<Tier> BOWL_TIERS = List.of(new Tier(60, 2, "OK"), new Tier(90, 4, "NICE"),
            new Tier(120, 7, "GOOD"), new Tier(150, 11, "GREAT"), new Tier(180, 16, "SUPER"),
            new Tier(210, 22, "AMAZING"), new Tier(250, 30, "LEGEND"), new Tier(300, 60, "PERFECT"));
    /**
     * Equal to the PERFECT rung's threshold in BOWL_TIERS, though written as a separate literal.
     */
    public static final int BOWL_JACKPOT_SCORE = 300;

    // ── Dance game ──────────────────────────────────────────────────────────

    public static final int DDR_COST = 2;
    public static final String DDR_ID = "dance_dash";
    public static final int DDR_PERFECT_MS = 50;
    public static final int DDR_GREAT_MS = 100;
    public static final int DDR_GOOD_MS = 150;
    public static final int DDR_WEIGHT_PERFECT = 10;
    public static final int DDR_WEIGHT_GREAT = 7;
    public static final int DDR_WEIGHT_GOOD = 3;
    /**
     * The grade thresholds below are fractions of this maximum: 950000 is 95% and 650000 is 65%.
     */
    public static final int DDR_MAX_SCORE = 1000000;
    public static final int DDR_LIFE_MAX = 1000;
    public static final int DDR_LIFE_START = 500;
    public static final int DDR_LIFE_PERFECT = 15;
    public static final int DDR_LIFE_GREAT = 8;
    public static final int DDR_LIFE_GOOD = 0;

    /**
     * Last rung met: a score of 200 passes 180 but not 210, so it pays 16. Anything under 60 pays
     * 0.
     */
    public static int bowlTickets(int score) {
        int pay = 0;
        for (Tier t : BOWL_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    public static final int[] DDR_LIFE_MISS = {40, 70, 100};
    public static final int[] DDR_GRADE_SCORES = {950000, 880000, 780000, 650000};
    /**
     * Five labels for four thresholds in DDR_GRADE_SCORES, so the labels array has one more entry
     * than the thresholds.
     */
    public static final String[] DDR_GRADES = {"S", "A", "B", "C", "D"};
    /**
     * Rows are difficulties and columns are grade indices, with S first, as ddrTickets() indexes
     * them.
     */
    public static final int[][] DDR_TICKETS = {{10, 7, 5, 3, 2}, {20, 14, 9, 6, 3}, {40, 28, 18, 10, 5}};
    public static final int[] DDR_FULL_COMBO_BONUS = {3, 6, 12};
    public static final int DDR_FAIL_TICKETS = 0;
    public static final int DDR_JACKPOT_MIN_DIFFICULTY = 2;
    public static final int DDR_LEAD_IN_MS = 3000;
    public static final long DDR_TIMING_SLACK_MS = 1500L;
    public static final long DDR_MAX_LATE_MS = 120000L;
    public static final int DDR_MAX_STEPS_PER_SEC = 30;
    public static final double DDR_MIN_STEP_RATIO = 0.6;
    public static final int DDR_UNIFORM_CHECK_HITS = 24;
    public static final boolean DDR_DANCE_BOB = true;
    public static final int DDR_OFFSET_LIMIT = 400;
    public static final int GUMBALL_COST = 1;
    public static final int DECORATOR_TYPES = 10;
    public static final int GOLDEN_MULTIPLIER = 2;
    public static final int GOLDEN_VILLAGE_EMPTY_WEIGHT = 199;
    public static final int GOLDEN_ANCIENT_EMPTY_WEIGHT = 59;

    // ── Silverfish smash ────────────────────────────────────────────────────

    public static final String WHACK_SMASH_ID = "silverfish_smash";
    public static final int WHACK_SMASH_COST = 2;
    public static final int WHACK_SMASH_ROUND_TICKS = 600;
    public static final int WHACK_SMASH_READY_TICKS = 20;
    public static final int WHACK_SMASH_POINTS = 10;
    public static final int WHACK_SMASH_GOLDEN_POINTS = 30;
    public static final int WHACK_SMASH_DECOY_PENALTY = 15;
    public static final int WHACK_SMASH_COMBO_STEP = 5;
    public static final int WHACK_SMASH_MAX_MULTIPLIER = 4;
    public static final int WHACK_SMASH_SPAWN_START = 16;
    public static final int WHACK_SMASH_SPAWN_END = 6;
    public static final int WHACK_SMASH_UP_START = 24;
    public static final int WHACK_SMASH_UP_END = 11;
    public static final int WHACK_SMASH_MAX_UP_START = 2;
    public static final int WHACK_SMASH_MAX_UP_END = 4;
    public static final double WHACK_SMASH_GOLDEN_CHANCE = 0.08;
    public static final double WHACK_SMASH_DECOY_START = 0.12;
    public static final double WHACK_SMASH_DECOY_END = 0.18;
    public static final int WHACK_SMASH_HIT_COOLDOWN = 3;
    public static final int WHACK_SMASH_WHIFF_COOLDOWN = 6;
    public static final double WHACK_SMASH_HIT_RADIUS = 0.19;
    public static final int WHACK_SMASH_EXTERMINATOR_HITS = 25;
    public static final int WHACK_SMASH_GOLDEN_TOUCH = 3;

    /**
     * A failed run pays DDR_FAIL_TICKETS before any lookup. Otherwise difficulty and grade are
     * clamped to the table. Difficulty 1, grade 2 with a full combo pays 9 + 6 = 15, and
     * difficulty 5 is read as 2.
     */
    public static int ddrTickets(int difficulty, int gradeIndex, boolean fullCombo, boolean failed) {
        if (failed) return DDR_FAIL_TICKETS;
        int d = Math.max(0, Math.min(DDR_TICKETS.length - 1, difficulty));
        int g = Math.max(0, Math.min(DDR_TICKETS[d].length - 1, gradeIndex));
        return DDR_TICKETS[d][g] + (fullCombo ? DDR_FULL_COMBO_BONUS[d] : 0);
    }

    /**
     * Only a run that did not fail, played at difficulty 2 or higher, with grade index 0
     * qualifies. The difficulty is not clamped here, so 5 also counts.
     */
    public static boolean ddrJackpotTier(int difficulty, int gradeIndex, boolean failed) {
        return !failed && difficulty >= DDR_JACKPOT_MIN_DIFFICULTY && gradeIndex == 0;
    }

    public static final List<Tier> WHACK_SMASH_TIERS = List.of(new Tier(200, 3, "NICE"), new Tier(450, 8, "GREAT"),
            new Tier(800, 18, "SUPER"), new Tier(1200, 45, "JACKPOT"));

    // ── Pig rush ────────────────────────────────────────────────────────────

    public static final String RACE_ID = "pig_rush";
    public static final String RACE_LAVA_ID = "pig_rush_lava";
    public static final int RACE_COST = 2;
    public static final int RACE_COUNTDOWN_MS = 3000;
    public static final double RACE_MIN_TIME_FRACTION = 0.8;
    public static final boolean RACE_GHOSTS = true;

    /**
     * Last rung met: a score of 500 passes 200 and 450 and pays 8.
     */
    public static int whackSmashTickets(int score) {
        int pay = 0;
        for (Tier t : WHACK_SMASH_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    /**
     * Compares against the last entry's threshold, here 1200.
     */
    public static boolean whackSmashJackpotTier(int score) {
        return score >= WHACK_SMASH_TIERS.get(WHACK_SMASH_TIERS.size() - 1).minScore();
    }

    /**
     * Four places are listed and the fourth pays 0. raceTickets() pays nothing for places past the
     * end.
     */
    public static final int[] RACE_PLACE_TICKETS = {12, 6, 3, 0};
    public static final int[] RACE_PAR_CS = {5500, 5850};
    public static final int RACE_PAR_BONUS = 30;
    /**
     * Each entry is exactly 200 centiseconds below the matching RACE_PAR_CS entry: 5300 against
     * 5500, and 5650 against 5850.
     */
    public static final int[] RACE_BACON_BOLT_CS = {5300, 5650};
    public static final int RACE_LAP_SCORE_BASE = 100000;

    // ── Laser tag ───────────────────────────────────────────────────────────

    public static final String LASERTAG_ID = "laser_tag";
    public static final int LASERTAG_COST = 1;
    public static final int LASERTAG_LIVES = 5;
    public static final int LASERTAG_MIN_LIVES = 1;
    public static final int LASERTAG_MAX_LIVES = 10;
    public static final int LASERTAG_MATCH_SECONDS = 180;
    public static final int LASERTAG_MIN_SECONDS = 60;
    public static final int LASERTAG_MAX_SECONDS = 600;
    public static final int LASERTAG_SECONDS_STEP = 30;
    public static final int LASERTAG_RADIUS = 40;
    public static final int LASERTAG_MIN_RADIUS = 16;
    public static final int LASERTAG_MAX_RADIUS = 64;
    public static final int LASERTAG_RADIUS_STEP = 8;
    public static final int LASERTAG_LEAVE_SLACK = 8;
    public static final int LASERTAG_MAX_PLAYERS = 16;
    public static final int LASERTAG_COUNTDOWN_TICKS = 100;
    public static final double LASERTAG_RANGE = 48.0;
    public static final double LASERTAG_HIT_INFLATE = 0.3;
    public static final int LASERTAG_GUN_COOLDOWN_TICKS = 6;
    public static final float LASERTAG_HEAT_PER_SHOT = 28.0F;
    public static final float LASERTAG_HEAT_COOL_PER_TICK = 0.35F;
    public static final int LASERTAG_HEAT_COOL_DELAY_TICKS = 20;
    public static final int LASERTAG_OVERHEAT_TICKS = 55;
    public static final int LASERTAG_HEAT_PIPS = 4;
    public static final int LASERTAG_DISABLE_TICKS = 140;
    public static final int LASERTAG_GLOW_TICKS = 16;
    public static final int LASERTAG_SHIELD_TICKS = 30;
    public static final int LASERTAG_END_TICKS = 140;
    public static final int LASERTAG_PARTICIPATION_TICKETS = 4;
    public static final int LASERTAG_WIN_TICKETS = 12;
    public static final int LASERTAG_TAG_TICKETS = 1;
    public static final int LASERTAG_TAG_TICKET_CAP = 8;
    public static final double LASERTAG_SHARPSHOOTER_DIST = 30.0;
    public static final int LASERTAG_RED = -50373;
    public static final int LASERTAG_BLUE = -12874753;

    /** Tickets for a finishing place (1-based), plus the under-par bonus. */
    public static int raceTickets(int place, boolean underPar) {
        // Places are 1-based. First place under par pays 12 + 30 = 42, fourth place pays 0, and
        // place 0 or 5 pays only the par bonus, if any.
        int base = place >= 1 && place <= RACE_PLACE_TICKETS.length ? RACE_PLACE_TICKETS[place - 1] : 0;
        return base + (underPar ? RACE_PAR_BONUS : 0);
    }

    public static int raceParCs(int track) {
        // The track index is clamped to the two entries, so a negative index reads as track 0 and
        // anything above 1 reads as track 1.
        return RACE_PAR_CS[Math.max(0, Math.min(RACE_PAR_CS.length - 1, track))];
    }

    /** Lap time in centiseconds as a higher-is-better board score. */
    public static int raceLapScore(int lapCs) {
        // Subtracts the lap from the base, so shorter laps score higher: 5500 cs becomes 94500.
        // The result is at least 1, so laps of 100000 cs or longer all score 1.
        return Math.max(1, RACE_LAP_SCORE_BASE - lapCs);
    }

    /**
     * Matches either race id. Calling equals on the constant makes a null id return false instead
     * of throwing.
     */
    public static boolean isRaceBoard(String id) {
        return RACE_ID.equals(id) || RACE_LAVA_ID.equals(id);
    }

    /**
     * A negative input is treated as 0. For example, 7534 cs gives 1 minute, 75 % 60 = 15 seconds
     * and 34 hundredths, shown as "1:15.34", while 5500 cs has no minutes and shows "55.00".
     */
    public static String formatRaceTime(int cs) {
        cs = Math.max(0, cs);
        int min = cs / 6000;
        int sec = cs / 100 % 60;
        int c = cs % 100;
        return min > 0 ? String.format("%d:%02d.%02d", min, sec, c) : String.format("%d.%02d", sec, c);
    }

    public static String formatRaceScore(int score) {
        // Reverses raceLapScore(): a score of 94500 gives back 5500 cs and shows "55.00". A
        // floored score of 1 does not map back to the original lap.
        return formatRaceTime(RACE_LAP_SCORE_BASE - score);
    }

    /** Gun heat at {@code now}: cooling starts after a delay past the last shot. */
    public static float laserTagCool(float heat, long at, long lastShot, long now) {
        // Cooling starts at the later of the starting time and the last shot plus the delay. With
        // heat 84, at 100, lastShot 95 and now 130, cooling starts at 115, so the result is 84 −
        // 0.35 × 15 = 78.75. Heat never drops below 0.
        long from = Math.max(at, lastShot + LASERTAG_HEAT_COOL_DELAY_TICKS);
        return now > from ? Math.max(0.0F, heat - LASERTAG_HEAT_COOL_PER_TICK * (now - from)) : heat;
    }

    public static final int[] LASERTAG_FFA_COLORS = {-12845206, -10181, -4956929, -30165, -12848897, -41784, -4653253,
            -1};
    /**
     * The same value as LASERTAG_FFA_COLORS[4], which laserTeamColor() gives to team 7.
     */
    public static final int LASERTAG_IDLE = -12848897;

    /** Team 1 red, team 2 blue, 3+ free-for-all colors, otherwise idle. */
    public static int laserTeamColor(int team) {
        // Teams from 3 up take the free-for-all colors in turn and wrap after eight. Team 3 gets
        // entry 0, team 11 wraps back to entry 0, and team 0 or below gets the idle color.
        if (team == 1) return LASERTAG_RED;
        if (team == 2) return LASERTAG_BLUE;
        if (team >= 3) return LASERTAG_FFA_COLORS[(team - 3) % LASERTAG_FFA_COLORS.length];
        return LASERTAG_IDLE;
    }

    // ── Crash ───────────────────────────────────────────────────────────────

    public static final int[] CRASH_BETS = {1, 3, 5};
    public static final int CRASH_TICKETS_PER_TOKEN = 1;
    public static final double CRASH_EDGE = 0.96;
    public static final double CRASH_MAX = 50.0;
    public static final double CRASH_GROWTH = 0.09;
    public static final long CRASH_COUNTDOWN_MS = 2000L;
    public static final int[] CRASH_AUTO = {0, 150, 200, 300, 500};

    // ── Quiz ────────────────────────────────────────────────────────────────

    public static final String QUIZ_ID = "quiz_machine";
    public static final int QUIZ_COST = 1;
    public static final int QUIZ_QUESTIONS = 10;
    public static final long QUIZ_ANSWER_MS = 15000L;
    public static final long QUIZ_GRACE_MS = 1500L;
    public static final int QUIZ_POINTS = 100;
    public static final int QUIZ_SPEED_BONUS = 80;
    public static final int QUIZ_STREAK_BONUS = 10;
    public static final int QUIZ_STREAK_CAP = 5;

    /** Multiplier x100 after {@code flightMs} of exponential growth, capped at CRASH_MAX. */
    public static int crashMultiplier(long flightMs) {
        // Grows as exp(0.09 per second), floored to hundredths and capped at 5000. At 10000 ms,
        // exp(0.9) ≈ 2.4596 gives 245, and the cap is reached near 43.5 s, where the growth hits
        // 50.
        if (flightMs <= 0L) return 100;
        double m = Math.exp(CRASH_GROWTH * flightMs / 1000.0);
        return (int) Math.min(CRASH_MAX * 100.0, Math.floor(m * 100.0));
    }

    /** Inverse of crashMultiplier: flight time needed to reach a multiplier x100. */
    public static long crashFlightMs(int x100) {
        // Rounds up, so the returned time always reaches the target. For 200 it returns ceil(ln 2
        // / 0.09 × 1000) = 7702 ms, and crashMultiplier(7702) gives 200. Targets of 100 or less
        // need 0 ms.
        if (x100 <= 100) return 0L;
        return (long) Math.ceil(Math.log(x100 / 100.0) / CRASH_GROWTH * 1000.0);
    }

    public static int crashTickets(int bet, int x100) {
        // Integer division drops the remainder after scaling: a bet of 3 at 245 gives 735 / 100 =
        // 7 tickets.
        return bet * CRASH_TICKETS_PER_TOKEN * x100 / 100;
    }

    /**
     * Ten questions at most 230 points each give a ceiling of 2300, which is above the 1900
     * jackpot threshold.
     */
    public static final List<Tier> QUIZ_TIERS = List.of(new Tier(500, 2, "NICE"), new Tier(900, 5, "SMART"),
            new Tier(1400, 10, "GENIUS"), new Tier(1900, 25, "JACKPOT"));

    // ── Shooting gallery ────────────────────────────────────────────────────

    public static final String GALLERY_ID = "shooting_gallery";
    public static final int GALLERY_COST = 2;
    public static final int GALLERY_ROUND_TICKS = 600;
    public static final int GALLERY_READY_TICKS = 40;
    public static final int GALLERY_SHOTS = 30;
    public static final int GALLERY_SHOT_COOLDOWN = 4;
    public static final int GALLERY_DUCK_POINTS = 10;
    public static final int GALLERY_BULLSEYE_POINTS = 25;
    public static final int GALLERY_GOLDEN_POINTS = 50;
    public static final int GALLERY_DECOY_PENALTY = 25;
    public static final double GALLERY_HIT_RADIUS = 0.2;
    public static final double GALLERY_RANGE = 7.0;

    /**
     * Last rung met: a score of 1000 passes 500 and 900 and pays 5.
     */
    public static int quizTickets(int score) {
        int pay = 0;
        for (Tier t : QUIZ_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    public static boolean quizJackpotTier(int score) {
        return score >= QUIZ_TIERS.get(QUIZ_TIERS.size() - 1).minScore();
    }

    /** Base points, plus a bonus for time left and for the answer streak. */
    public static int quizPoints(long msLeft, int streak) {
        // Time left is clamped to the answer window. With 7500 ms left and a streak of 4, the
        // speed bonus is 80 × 7500 / 15000 = 40 and the streak adds 10 × 3 = 30, for 170 in all. A
        // first answer gets no streak bonus, and the streak part stops growing at 50.
        long left = Math.max(0L, Math.min(QUIZ_ANSWER_MS, msLeft));
        int speed = (int) (QUIZ_SPEED_BONUS * left / QUIZ_ANSWER_MS);
        return QUIZ_POINTS + speed + QUIZ_STREAK_BONUS * Math.min(QUIZ_STREAK_CAP, Math.max(0, streak - 1));
    }

    /**
     * Like the other hand-written ladders, the thresholds rise so that galleryTickets() can keep
     * the last one met.
     */
    public static final List<Tier> GALLERY_TIERS = List.of(new Tier(120, 3, "NICE"), new Tier(240, 8, "SHARP"),
            new Tier(360, 18, "DEADEYE"), new Tier(480, 45, "JACKPOT"));

    // ── Hook-a-duck ─────────────────────────────────────────────────────────

    public static final String DUCK_ID = "hook_a_duck";
    public static final int DUCK_COST = 2;
    public static final int DUCK_HOOKS = 3;
    public static final int DUCK_ROUND_TICKS = 800;
    public static final int DUCK_YELLOW_TICKETS = 1;
    public static final int DUCK_BLUE_TICKETS = 2;
    public static final int DUCK_PINK_TICKETS = 3;
    public static final int DUCK_GOLDEN_TICKETS = 8;
    public static final int DUCK_GOLDEN_CHANCE = 50;
    public static final double DUCK_BITE_RADIUS = 0.26;
    public static final int DUCK_BITE_GRACE = 4;
    public static final double DUCK_RANGE = 9.0;
    public static final int DUCK_JACKPOT_TICKETS = 14;

    // ── Bumper cars ─────────────────────────────────────────────────────────

    public static final int BUMPER_COST = 1;
    public static final int BUMPER_RIDE_TICKS = 1800;
    public static final double BUMPER_ACCEL = 0.025;
    public static final double BUMPER_MAX_SPEED = 0.3;
    public static final double BUMPER_DRAG = 0.93;
    public static final float BUMPER_TURN = 5.0F;
    public static final double BUMPER_BOUNCE = 0.32;
    public static final int BUMPER_DERBY_BUMPS = 25;

    // ── Mini golf ───────────────────────────────────────────────────────────

    public static final int GOLF_COST = 2;
    public static final int GOLF_MAX_STROKES = 8;
    public static final double GOLF_MIN_SPEED = 0.04;
    public static final double GOLF_MAX_SPEED = 0.9;
    public static final double GOLF_PUTT_REACH = 3.0;
    public static final double GOLF_FALL = 8.0;
    public static final int GOLF_MIN_HOLE_DIST = 4;
    public static final int GOLF_BLOCKS_PER_PAR = 6;
    public static final int GOLF_ROUND_CAP = 24;

    // ── Ball pit ────────────────────────────────────────────────────────────

    public static final int BALL_PIT_FIND_ODDS = 120;
    public static final int BALL_PIT_MIN_TICKETS = 1;
    public static final int BALL_PIT_MAX_TICKETS = 3;
    public static final int BALL_PIT_COOLDOWN_TICKS = 6000;

    /**
     * Last rung met: a score of 300 passes 120 and 240 and pays 8.
     */
    public static int galleryTickets(int score) {
        int pay = 0;
        for (Tier t : GALLERY_TIERS) {
            if (score >= t.minScore()) pay = t.tickets();
        }
        return pay;
    }

    /**
     * Compares against the last entry's threshold, here 480.
     */
    public static boolean galleryJackpotTier(int score) {
        return score >= GALLERY_TIERS.get(GALLERY_TIERS.size() - 1).minScore();
    }

    /** Par grows with hole distance, between 2 and the flag's own par. */
    public static int golfPar(int flagPar, double distance) {
        // Adds one stroke per 6 blocks to a base of 2, capped by the flag's par and never below 2.
        // With a flag par of 4, 15 blocks gives 4, 30 blocks stays at 4, and 3 blocks gives 2. A
        // flag par under 2 still yields 2.
        return Math.max(2, Math.min(flagPar, 2 + (int) (distance / GOLF_BLOCKS_PER_PAR)));
    }

    /** Holes shorter than the minimum pay nothing; a hole-in-one adds a bonus. */
    public static int golfHoleTickets(int strokes, int par, double distance) {
        // Holes shorter than GOLF_MIN_HOLE_DIST pay 0 before anything else is checked. Par 4 in 3
        // strokes pays 1 + 1 = 2, a hole-in-one on par 3 pays 1 + 2 + 2 = 5, and any score over
        // par pays 0 unless the hole took a single stroke, which still adds 2.
        if (distance < GOLF_MIN_HOLE_DIST) return 0;
        int under = par - strokes;
        int t = under >= 0 ? 1 + under : 0;
        if (strokes == 1) {
            t += 2;
        }
        return t;
    }
}
