/*
 * Builds and shows an in-game reference book for the arcade's machines: a paged list of chapter
 * buttons on the left, and the open chapter's icon, title and three translated sections on the
 * right. The chapter catalogue is built once in chapters() from fixed entries plus any registered
 * through addChapter. It is cached in a static field that addChapter clears. Each chapter carries
 * argument arrays, many read from ArcadeEconomy and other game constants, that fill the play,
 * prize and tip translation strings keyed by its id. Clicking a list button calls select and the
 * arrow buttons call turn; both rebuild the widgets, and each render pass draws the frame, the
 * open chapter and then the widgets. The last chapter chosen is kept in a static field, so a new
 * screen reopens on it.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.golf.ModGolf;
import com.example.hamster.HamsterRace;
import com.example.hamster.ModHamsters;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The Arcade Guide: a two-pane reference book. The left pane lists every
 * chapter in catalogue order across paged tabs; the right pane shows the open
 * chapter's play, prize and tip sections, filled in with values from
 * {@link ArcadeEconomy}.
 */
public class GuideScreen extends CompatScreen {

    /**
     * Outer panel size in GUI pixels; the list pane takes the first LIST_W of this width and the
     * reading pane gets the rest.
     */
    private static final int W = 330;
    private static final int H = 204;
    private static final int LIST_W = 108;
    /**
     * Chapter buttons per list page; pages() and the initial page both divide by this.
     */
    private static final int ROW_H = 15;
    private static final int ROWS = 10;
    /** The body text renders at 3/4 size. */
    private static final float TEXT_SCALE = 0.75F;

    /** {@code play}/{@code prize}/{@code tip} are the arguments each section
     *  formats — chapters with no rules of that kind pass {@link #NONE}. */
    private record Chapter(String id, String titleKey, Supplier<ItemStack> icon, Object[] play,
                           Object[] prize, Object[] tip) {}

    /** No rules of this kind — the body section renders empty. */
    private static final Object[] NONE = new Object[0];

    /**
     * Lazily built catalogue, null until chapters() first runs and reset to null by addChapter so
     * the next call rebuilds it with the new entry.
     */
    private static java.util.List<Chapter> chapters;

    /** A chapter added by another mod, spliced in after its catalogue sibling. */
    private record AddonChapter(String after, String id, String titleKey,
                                net.minecraft.world.level.ItemLike icon,
                                Object[] play, Object[] prize, Object[] tip) {}

    /**
     * Copy-on-write, so a chapter added while chapters() is iterating does not throw; that build
     * sees the list as it was when the loop began.
     */
    private static final java.util.List<AddonChapter> ADDON_CHAPTERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The last chapter opened, so the guide reopens on it. */
    private static int remembered;

    /** Register a chapter to appear in the Guide directly after the chapter
     *  with id {@code after}. {@code play}/{@code prize}/{@code tip} are the
     *  arguments folded into the standard {@code <id>.play/.prize/.tip}
     *  lines — pass {@code new Object[0]} for any section a chapter has no
     *  rules for. */
    public static void addChapter(String after, String id, String titleKey,
                                  net.minecraft.world.level.ItemLike icon,
                                  Object[] play, Object[] prize, Object[] tip) {
        ADDON_CHAPTERS.add(new AddonChapter(after, id, titleKey, icon, play, prize, tip));
        // Dropping the cache makes any open screen pick up the new chapter on its next render or
        // rebuild. The stored selected index is not adjusted, so it may then point at a different
        // chapter.
        chapters = null;
    }

    /** Shorthand: an item-icon chapter. */
    private static Chapter chapter(String id, String titleKey,
                                   net.minecraft.world.level.ItemLike icon,
                                   Object[] play, Object[] prize, Object[] tip) {
        // The supplier makes a fresh ItemStack on each call, and the render pass calls it every
        // frame for the open chapter.
        return new Chapter(id, titleKey, () -> new ItemStack(icon), play, prize, tip);
    }

    /**
     * Returns the varargs array itself, so args() with no values is an empty array like NONE.
     */
    private static Object[] args(Object... values) { return values; }

    /** A payout-tier table as numbered rule arguments: (min, tickets, min, tickets …). */
    private static Object[] tiers(java.util.List<ArcadeEconomy.Tier> tiers) {
        // Flattens tiers into alternating pairs: tiers (10, 1) and (50, 3) become [10, 1, 50, 3].
        // An empty list gives an empty array.
        Object[] out = new Object[tiers.size() * 2];
        for (int i = 0; i < tiers.size(); i++) {
            out[i * 2] = tiers.get(i).minScore();
            out[i * 2 + 1] = tiers.get(i).tickets();
        }
        return out;
    }

    private static java.util.List<Chapter> chapters() {
        // Returns the cached list when present, so fixed entries and addon splicing run only once
        // per invalidation.
        if (chapters != null) return chapters;
        var c = new java.util.ArrayList<Chapter>();
        // Slot-pay multipliers, passed from the highest index down.
        int[] pays = ArcadeEconomy.SLOT_PAYS;

        // ── Beginner first: the big-picture chapters appear before any cabinet.
        c.add(chapter("basics", "minigamesarcade.guide.basics.title", ModItems.ARCADE_TOKEN,
                args(4), NONE, args(2, 400)));
        c.add(chapter("arcade_cabinet", "block.minigamesarcade.arcade_cabinet", ModBlocks.ARCADE_CABINET,
                NONE, args(1, 5, 12, 30, 80), args(1)));
        c.add(chapter("golden_arcade_cabinet", "block.minigamesarcade.golden_arcade_cabinet", ModBlocks.GOLDEN_CABINET,
                NONE, args(2), NONE));
        // prepend puts a fixed value at argument 0, so the tier pairs start at argument 1: with
        // tiers (10, 1) and (50, 3) the array is [2, 10, 1, 50, 3].
        c.add(chapter("block_slayer", "block.minigamesarcade.block_slayer_cabinet", ModBlocks.BLOCK_SLAYER_CABINET,
                NONE, prepend(2, tiers(ArcadeEconomy.BLOCK_SLAYER_TIERS)), NONE));
        c.add(chapter("bear_snip", "block.minigamesarcade.bear_snip_machine", ModBlocks.BEAR_SNIP_MACHINE,
                NONE, args(3), NONE));
        c.add(chapter("beeline", "block.minigamesarcade.beeline_cabinet", ModBlocks.BEELINE_CABINET,
                NONE, prepend(1, tiers(ArcadeEconomy.BEELINE_TIERS)), NONE));
        c.add(chapter("claw_machine", "block.minigamesarcade.claw_machine", ModBlocks.CLAW_MACHINE,
                NONE, args(2, 8), NONE));
        // Shows only the first and the last skee tier's ticket counts, whatever the number of
        // tiers.
        c.add(chapter("skee_ball", "block.minigamesarcade.skee_ball", ModBlocks.SKEE_BALL,
                args(9), args(1, ArcadeEconomy.SKEE_TIERS.get(0).tickets(),
                        ArcadeEconomy.SKEE_TIERS.get(ArcadeEconomy.SKEE_TIERS.size() - 1).tickets()), NONE));
        c.add(chapter("hoop_shot", "block.minigamesarcade.hoop_shot", ModBlocks.HOOP_SHOT,
                args(30), args(2), NONE));
        c.add(chapter("bowling_alley", "block.minigamesarcade.bowling_alley", ModBlocks.BOWLING_ALLEY,
                NONE, args(2), NONE));
        c.add(chapter("dance_dash", "block.minigamesarcade.dance_dash", ModBlocks.DANCE_DASH,
                NONE, args(2), NONE));
        c.add(chapter("air_hockey", "block.minigamesarcade.air_hockey_table", ModBlocks.AIR_HOCKEY,
                args(7), args(2, ArcadeEconomy.AIRHOCKEY_WIN_TICKETS[0],
                        ArcadeEconomy.AIRHOCKEY_WIN_TICKETS[1], ArcadeEconomy.AIRHOCKEY_WIN_TICKETS[2], 14, 10), NONE));
        c.add(chapter("silverfish_smash", "block.minigamesarcade.silverfish_smash", ModBlocks.WHACK_MACHINE,
                args(30), args(2), NONE));
        c.add(chapter("pig_rush", "block.minigamesarcade.pig_rush", ModBlocks.RACE_CABINET,
                NONE, args(2, ArcadeEconomy.RACE_PLACE_TICKETS[0], ArcadeEconomy.RACE_PLACE_TICKETS[1],
                        ArcadeEconomy.RACE_PLACE_TICKETS[2]), NONE));
        c.add(chapter("laser_tag", "block.minigamesarcade.laser_tag_console", ModLaserTag.CONSOLE,
                NONE, args(1, 4, 12, 1, 8), NONE));
        c.add(chapter("pinball", "block.minigamesarcade.pinball_machine", ModBlocks.PINBALL_MACHINE,
                NONE, args(1), NONE));
        c.add(chapter("garden_defense", "block.minigamesarcade.garden_defense", ModBlocks.GARDEN_DEFENSE,
                NONE, args(1, 2, 6, ArcadeEconomy.GARDEN_WIN_TICKETS[0],
                        ArcadeEconomy.GARDEN_WIN_TICKETS[ArcadeEconomy.GARDEN_WIN_TICKETS.length - 1]), NONE));
        c.add(chapter("plinko", "block.minigamesarcade.plinko_machine", ModBlocks.PLINKO_MACHINE,
                NONE, args(1), NONE));
        c.add(chapter("coin_pusher", "block.minigamesarcade.coin_pusher", ModBlocks.COIN_PUSHER,
                NONE, args(1, 1, 8), args(15, 6)));
        // Payout multipliers go in from index 8 down to index 1; index 0 is not passed to the
        // text.
        c.add(chapter("slot_machine", "block.minigamesarcade.slot_machine", ModBlocks.SLOT_MACHINE,
                args(ArcadeEconomy.SLOT_LINES[0], ArcadeEconomy.SLOT_LINES[1], ArcadeEconomy.SLOT_LINES[2]),
                args(pays[8], pays[7], pays[6], pays[5], pays[4], pays[3], pays[2], pays[1]),
                args(ArcadeEconomy.SLOT_LINES[2])));
        c.add(chapter("roulette", "block.minigamesarcade.roulette_table", ModBlocks.ROULETTE_TABLE,
                NONE, args(36, 3, 2, 10, 40), NONE));
        c.add(chapter("blackjack", "block.minigamesarcade.blackjack_table", ModBlocks.BLACKJACK_TABLE,
                args(17), args(ArcadeEconomy.BLACKJACK_BETS[0], ArcadeEconomy.BLACKJACK_BETS[1],
                        ArcadeEconomy.BLACKJACK_BETS[2]), NONE));
        c.add(chapter("crash_rocket", "block.minigamesarcade.crash_rocket", ModBlocks.CRASH_ROCKET,
                args(ArcadeEconomy.CRASH_BETS[0], ArcadeEconomy.CRASH_BETS[1], ArcadeEconomy.CRASH_BETS[2]),
                args(1), NONE));
        c.add(chapter("quiz_machine", "block.minigamesarcade.quiz_machine", ModBlocks.QUIZ_MACHINE,
                args(10, 15L), args(1, 100,
                        ArcadeEconomy.QUIZ_TIERS.get(ArcadeEconomy.QUIZ_TIERS.size() - 1).minScore()), NONE));
        c.add(chapter("shooting_gallery", "block.minigamesarcade.shooting_gallery", ModBlocks.SHOOTING_GALLERY,
                args(2, 30, 30), args(10, 25, 50, 25,
                        ArcadeEconomy.GALLERY_TIERS.get(ArcadeEconomy.GALLERY_TIERS.size() - 1).minScore()), NONE));
        c.add(chapter("hook_a_duck", "block.minigamesarcade.hook_a_duck", ModBlocks.HOOK_A_DUCK,
                args(2, 3, 40), args(1, 2, 3, 8), NONE));
        c.add(chapter("bumper_cars", "item.minigamesarcade.bumper_car", ModItems.BUMPER_CAR,
                NONE, args(1, 90), NONE));
        c.add(chapter("ball_pit", "block.minigamesarcade.ball_pit", ModBlocks.BALL_PIT,
                NONE, args(1, 3), NONE));

        // ── Amusements & departments
        c.add(chapter("mini_golf", "minigamesarcade.guide.mini_golf.title", ModGolf.PUTTER,
                NONE, args(2, 24, 4), args(8)));
        c.add(chapter("holiday", "minigamesarcade.guide.holiday.title", ModDecor.CHRISTMAS_TREE,
                NONE, NONE, NONE));
        c.add(chapter("hamster_race", "block.minigamesarcade.hamster_race_track", ModHamsters.RACE_TRACK,
                args(4), args(HamsterRace.STAKES[0], HamsterRace.STAKES[1], HamsterRace.STAKES[2], 3, 1),
                args(80)));
        c.add(chapter("hamster", "item.minigamesarcade.hamster", ModHamsters.HAMSTER_ITEM,
                NONE, args(80, 5, 25), NONE));
        c.add(chapter("block_stacker", "block.minigamesarcade.block_stacker", ModBlocks.STACKER_MACHINE,
                args(10, 15), args(1, 40, 250), NONE));
        c.add(chapter("photo_booth", "block.minigamesarcade.photo_booth", ModBlocks.PHOTO_BOOTH,
                NONE, args(1, 3, 4), NONE));
        c.add(chapter("prize_wheel", "block.minigamesarcade.prize_wheel", ModBlocks.PRIZE_WHEEL,
                NONE, args(ArcadeEconomy.WHEEL_COSTS[0], ArcadeEconomy.WHEEL_COSTS[1], ArcadeEconomy.WHEEL_COSTS[2]), NONE));
        c.add(chapter("gumball_machine", "block.minigamesarcade.gumball_machine", ModDecor.GUMBALL_MACHINE,
                NONE, args(1), NONE));
        // Math.round on a float returns an int, so this argument is the whole number 15.
        c.add(chapter("mini_jukebox", "block.minigamesarcade.mini_jukebox", ModBlocks.MINI_JUKEBOX,
                NONE, args(12, Math.round(15.000001F)), NONE));

        // ── Extras & tools
        c.add(chapter("spectating", "minigamesarcade.guide.spectating.title", ModItems.SPECTATOR_TABLET,
                args(48), args(ArcadeEconomy.BET_STAKES[0], ArcadeEconomy.BET_STAKES[1], ArcadeEconomy.BET_STAKES[2]), NONE));
        c.add(chapter("owner_key", "item.minigamesarcade.owner_key", ModItems.OWNER_KEY,
                NONE, args(5), NONE));
        // Other mods' additions, spliced in after their hosting chapter.
        for (AddonChapter extra : ADDON_CHAPTERS) {
            // Addon chapters use the same item-icon shorthand, so their text keys follow the same
            // id-based pattern.
            Chapter ch = chapter(extra.id(), extra.titleKey(), extra.icon(),
                    extra.play(), extra.prize(), extra.tip());
            // Defaults to appending at the end, which is where an addon lands when no chapter has
            // the requested id.
            int at = c.size();
            // The loop keeps the last match, and addons already spliced in can act as hosts for
            // later ones. Two addons naming the same host end up in reverse registration order:
            // the second is inserted at host+1, ahead of the first.
            for (int i = 0; i < c.size(); i++) if (c.get(i).id().equals(extra.after())) at = i + 1;
            c.add(at, ch);
        }
        // Stores an unmodifiable copy so the cached catalogue cannot be altered through the
        // returned list.
        chapters = java.util.List.copyOf(c);
        return chapters;
    }

    /**
     * Returns a new array one longer than rest with first at index 0; an empty rest gives a
     * one-element array.
     */
    private static Object[] prepend(Object first, Object[] rest) {
        Object[] out = new Object[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    /**
     * Field initializers run on each construction, so every new screen starts on the remembered
     * chapter.
     */
    private int selected = remembered; // reopens on the last chapter read

    /**
     * Declared after selected because it reads it; a remembered index of 23 opens page 2.
     */
    private int page = selected / ROWS;

    public GuideScreen() {
        super(Component.translatable("item.minigamesarcade.arcade_guide"));
    }

    private int left() { return width / 2 - W / 2; }
    /**
     * Centred vertically but never higher than 4 pixels from the top, so the panel's top edge
     * stays on screen in short windows.
     */
    private int top() { return Math.max(4, height / 2 - H / 2); }

    /**
     * Ceiling division: 37 chapters with 10 rows gives (37 + 9) / 10 = 4 pages.
     */
    private int pages() { return (chapters().size() + ROWS - 1) / ROWS; }

    @Override
    protected void init() { rebuild(); }

    private void rebuild() {
        // Runs from init on every open or resize and after each select or turn, so the old buttons
        // must be removed before this page's set is added.
        clearWidgets();
        var all = chapters();
        int x = left() + 6;
        int y = top() + 24;
        // Covers only this page's slice; the last page stops at the list end and may show fewer
        // than ROWS buttons.
        for (int i = page * ROWS; i < Math.min(all.size(), (page + 1) * ROWS); i++) {
            // Copy of the loop counter, so each button's click lambda captures its own chapter
            // index.
            int index = i;
            var ch = all.get(i);
            addRenderableWidget(new NeonButton(x, y, LIST_W - 8, ROW_H - 1,
                    Component.translatable(ch.titleKey()),
                    i == selected ? 0xFFFFD54F : 0xFF3EF0FF, () -> select(index)));
            y += ROW_H;
        }
        // Prev / next page
        int by = top() + H - 20;
        NeonButton prev = addRenderableWidget(new NeonButton(x, by, 30, 13,
                Component.literal("<"), 0xFFFF3EC8, () -> turn(-1)));
        NeonButton next = addRenderableWidget(new NeonButton(x + LIST_W - 8 - 30, by, 30, 13,
                Component.literal(">"), 0xFFFF3EC8, () -> turn(1)));
        // The arrows are disabled at either end, so turn's clamp is a second guard rather than the
        // only one.
        prev.active = page > 0;
        next.active = page < pages() - 1;
    }

    private void select(int index) {
        // Writes the static as well, so closing and reopening the guide returns to this chapter.
        selected = index; remembered = index; rebuild();
    }

    private void turn(int by) {
        // Clamps to the valid range: turning back from page 0 stays on 0.
        page = Math.max(0, Math.min(pages() - 1, page + by));
        rebuild();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // One timestamp drives both the rainbow outline and the icon bob, keeping them in step
        // within a frame.
        long now = ArcadeFrame.now();
        int x0 = left();
        int y0 = top();
        g.fill(x0 - 4, y0 - 4, x0 + W + 4, y0 + H + 4, 0xFF16121E);
        g.outline(x0 - 4, y0 - 4, W + 8, H + 8, ArcadeFrame.rainbow(now, 0.0f));

        int split = x0 + LIST_W;
        // Chapter list pane
        g.fillGradient(x0, y0, split, y0 + H, 0xF0181430, 0xF00C0A18);
        // Reading pane
        g.fillGradient(split + 2, y0, x0 + W, y0 + H, 0xF0141428, 0xF0080810);

        ArcadeFrame.scaledText(g, font, title.getString(), x0 + LIST_W / 2f, y0 + 7, 0.9f, 0xFFFFD54F, true);
        ArcadeFrame.scaledText(g, font, ((page + 1) + " / " + pages()),
                x0 + LIST_W / 2f, y0 + H - 16, 0.7f, 0xFF8A93A8, false);

        // Open chapter
        var all = chapters();
        // Clamps the stored index into the list, so a remembered index past the end shows the last
        // chapter instead of throwing.
        Chapter ch = all.get(Math.max(0, Math.min(all.size() - 1, selected)));
        int px = split + 10;
        // With the current sizes this is 330 - 108 - 20 = 202 pixels of reading width.
        int pw = W - LIST_W - 20;
        // Amplitude 1.2 pixels, and one full cycle takes about 2 × π × 320 ≈ 2011 ms.
        float bob = (float) Math.sin(now / 320.0) * 1.2f; // gentle idle motion on the big icon
        ArcadeFrame.itemIcon(g, ch.icon().get(), px, y0 + 6 + bob, 20);
        ArcadeFrame.glowText(g, font, Component.translatable(ch.titleKey()).getString(), px + 26, y0 + 12, 0xFF3EF0FF, 64);
        g.fill(px, y0 + 30, px + pw, y0 + 31, ArcadeFrame.withAlpha(0xFFFF3EC8, 0x90));

        int y = y0 + 36;
        // Each section returns the y below itself, so the three are stacked without fixed offsets
        // and a longer play text pushes prize and tip down.
        y = section(g, "minigamesarcade.guide.heading.play", "minigamesarcade.guide." + ch.id() + ".play", ch.play(), px, y, pw, 0xFF39FF6A);
        y = section(g, "minigamesarcade.guide.heading.prize", "minigamesarcade.guide." + ch.id() + ".prize", ch.prize(), px, y, pw, 0xFFFFD54F);
        section(g, "minigamesarcade.guide.heading.tip",  "minigamesarcade.guide." + ch.id() + ".tip",  ch.tip(),  px, y, pw, 0xFFFF3EC8);

        // Called last so the list and page buttons draw over the panel background filled above.
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    /** One reading-pane section, word-wrapped to the pane, returning the next y. */
    private int section(GuiGraphicsExtractor g, String headingKey, String bodyKey, Object[] bodyArgs, int x, int y, int width, int color) {
        ArcadeFrame.glowText(g, font, Component.translatable(headingKey).getString(), x, y, color, 48);
        y += 11;
        // The body is drawn scaled to 0.75, so it wraps at the unscaled width: 202 pixels of pane
        // become 269 units of text.
        int wrapWidth = (int) (width / TEXT_SCALE);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                font.split(Component.translatable(bodyKey, bodyArgs), wrapWidth);
        // Push and pop bracket the translate and scale, so later drawing, including the widgets,
        // is not shrunk or shifted.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(TEXT_SCALE, TEXT_SCALE);
        for (int i = 0; i < lines.size(); i++) {
            // Lines sit 10 units apart before scaling, which is 7.5 screen pixels each.
            g.text(font, lines.get(i), 0, i * 10, 0xFFE6ECFF, false);
        }
        g.pose().popMatrix();
        // Adds the scaled body height plus a 6-pixel gap: 3 lines give round(22.5) = 23, so the
        // next section starts 29 pixels below the body top. An empty body adds only the gap.
        return y + Math.round(lines.size() * 10 * TEXT_SCALE) + 6;
    }
}
