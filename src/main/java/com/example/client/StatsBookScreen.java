/*
 * A paged book screen built from one payload. The constructor groups the payload's rows by their
 * page number, sorts each group by its order, and cuts each group into chunks of PER_PAGE rows.
 * Screen page 0 shows the stats grid and the streak, and screen page k shows chunk k-1. init
 * places the panel and the two arrow buttons, and turn keeps the page in range and sets which
 * buttons are active. Each frame draws the cabinet frame, then the page body, then the page
 * counter, and last the widgets.
 */
package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.StatsBookNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The stats book: a first page with the player's arcade stats (in {@link StatsBookNetworking#STATS}
 * order) and daily streak, then the book's row pages (cabinet games, then the machines), each on as many pages
 * as its rows need; each row with the player's best, server-board place, games and wins ("-" where it does not apply).
 * A fresh book for the open screen arrives through {@link #withData}, which keeps the page.
 */
public class StatsBookScreen extends CompatScreen {
    /**
     * Panel width and height and row pitch in GUI pixels. Eleven rows of 11 px begin at y0+18 and
     * end at y0+139, which is above the buttons at y0+150.
     */
    private static final int SW = 260, SH = 170, ROW_H = 11, PER_PAGE = 11;

    /**
     * Page 0 reads the stats list and the streak from this field; the rows are only read once, in
     * the constructor.
     */
    private final StatsBookNetworking.BookPayload book;
    /** Row pages in page order, each sorted by the rows' order and split into pages of {@link #PER_PAGE}. */
    private final List<List<StatsBookNetworking.Row>> pages = new ArrayList<>();
    /**
     * Ranges from 0 to pageCount()-1. 0 is the stats page, and any k of 1 or more draws
     * pages.get(k-1).
     */
    private int page;
    /**
     * The panel's top-left corner, set again on every init.
     */
    private int x0, y0;
    /**
     * Created in init, and turn writes to them, so turn must not run before init.
     */
    private NeonButton prev, next;

    public StatsBookScreen(StatsBookNetworking.BookPayload book) {
        this(book, 0);
    }

    private StatsBookScreen(StatsBookNetworking.BookPayload book, int page) {
        super(Component.translatable("item.minigamesarcade.stats_book"));
        this.book = book;
        // TreeMap keys iterate in ascending order, so row pages follow their page numbers whatever
        // order the payload sends them in.
        TreeMap<Integer, List<StatsBookNetworking.Row>> byPage = new TreeMap<>();
        for (StatsBookNetworking.Row r : book.rows()) byPage.computeIfAbsent(r.page(), k -> new ArrayList<>()).add(r);
        for (List<StatsBookNetworking.Row> rows : byPage.values()) {
            // The sort is stable, so rows with equal order keep their payload order.
            rows.sort(Comparator.comparingInt(StatsBookNetworking.Row::order));
            // The chunks are subList views of the sorted group. For example, 25 rows give the
            // chunks 0-10, 11-21 and 22-24, which makes three screen pages.
            for (int i = 0; i < rows.size(); i += PER_PAGE) pages.add(rows.subList(i, Math.min(rows.size(), i + PER_PAGE)));
        }
        // A payload with no rows gives pageCount() of 1 and forces page 0. A newer book with fewer
        // pages opens on its last page.
        this.page = Math.max(0, Math.min(pageCount() - 1, page));
    }

    /** The same book with new data, open at the same page. */
    public Screen withData(StatsBookNetworking.BookPayload payload) {
        // The constructor clamps the kept page against the new page count.
        return new StatsBookScreen(payload, page);
    }

    private int pageCount() {
        // The extra 1 is the stats page.
        return 1 + pages.size();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        // Centres the panel vertically with 28 px reserved, keeps it at least 4 px from the top,
        // then moves it down by ArcadeFrame's marquee height and gap.
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        prev = addRenderableWidget(new NeonButton(x0 + 6, y0 + SH - 20, 40, 14, Component.literal("<"), 0xFF3EF0FF,
                () -> turn(-1)));
        next = addRenderableWidget(new NeonButton(x0 + SW - 46, y0 + SH - 20, 40, 14, Component.literal(">"), 0xFF3EF0FF,
                () -> turn(1)));
        // Leaves the page unchanged and only syncs the buttons' active flags with the page
        // restored by the constructor or kept across a re-init.
        turn(0);
    }

    private void turn(int by) {
        // Clicking past either end clamps, so the page stays put.
        page = Math.max(0, Math.min(pageCount() - 1, page + by));
        prev.active = page > 0;
        next.active = page < pageCount() - 1;
    }

    private static String num(int v) {
        // A negative value means the column does not apply and shows "-", while 0 shows as "0".
        return v < 0 ? "-" : String.valueOf(v);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        int y = y0 + 6;
        if (page == 0) {
            ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.stats_book.stats").getString(),
                    x0 + SW / 2, y, 0xFFFFD54F, 64);
            y += 14;
            List<ResourceLocation> names = StatsBookNetworking.STATS;
            // Bounded by both lists, so if they differ in size only the shorter count is drawn.
            for (int i = 0; i < names.size() && i < book.stats().size(); i++) {
                ResourceLocation id = names.get(i);
                // Stats fill two columns left to right, so index 5 goes to column 1, row 2.
                int col = i % 2, row = i / 2;
                int x = x0 + 8 + col * (SW / 2);
                int ry = y + row * ROW_H;
                String label = Component.translatable("stat." + id.getNamespace() + "." + id.getPath()).getString();
                String value = String.valueOf(book.stats().get(i));
                g.text(font, label, x, ry, 0xFF8A93A8, false);
                // The value is right-aligned 14 px short of its half-panel column's edge.
                g.text(font, value, x + SW / 2 - 14 - font.width(value), ry, 0xFFE6ECFF, false);
            }
            // Moves down by ceil(n/2) rows of the name list, so 5 names take 3 rows and 33+4 px.
            y += ((names.size() + 1) / 2) * ROW_H + 4;
            g.text(font, Component.translatable("minigamesarcade.stats_book.streak", book.streak()).getString(),
                    x0 + 8, y, 0xFF39FF6A, true);
        } else {
            // The -1 skips the stats page.
            List<StatsBookNetworking.Row> rows = pages.get(page - 1);
            int[] cols = {x0 + 132, x0 + 170, x0 + 204, x0 + 234};
            String[] heads = {"best", "rank", "games", "wins"};
            for (int i = 0; i < cols.length; i++) {
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.stats_book." + heads[i]).getString(),
                        cols[i], y, 0.7f, 0xFFFFD54F, false);
            }
            y += 12;
            for (StatsBookNetworking.Row r : rows) {
                g.text(font, Component.translatable(r.titleKey()).getString(), x0 + 8, y, 0xFFE6ECFF, false);
                // Rank is zero-based and shown one-based, so rank 0 shows "#1" and its rank cell
                // gets the highlight colour.
                String[] values = {num(r.best()), r.rank() < 0 ? "-" : "#" + (r.rank() + 1), num(r.games()), num(r.wins())};
                for (int i = 0; i < cols.length; i++) g.centeredText(font, values[i], cols[i], y, r.rank() == 0 && i == 1 ? 0xFFFFD54F : 0xFFB8C0D8);
                y += ROW_H;
            }
        }
        // The counter is one-based, for example "2 / 3".
        g.centeredText(font, (page + 1) + " / " + pageCount(), x0 + SW / 2, y0 + SH - 16, 0xFF8A93A8);
        // Runs last so the arrow buttons draw over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
