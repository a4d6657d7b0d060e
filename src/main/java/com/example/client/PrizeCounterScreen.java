/*
 * Shows the client's copy of the prize shelf, filtered by category and split into pages, and sends
 * buy or admin requests for the counter at pos. init builds every widget from
 * CustomPrizes.clientShelf() and keeps that list in builtFrom. tick compares the current shelf
 * with builtFrom by reference and rebuilds when a sync has replaced it. Before any rebuild,
 * saveEdits copies the edit-box text into the price, cat and stock strings, because init recreates
 * the boxes from those strings. Server answers come back through onResult and appear as status
 * lines with sounds.
 */
package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.item.TicketVoucherItem;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The prize counter: the shelf (built-in and custom prizes) by category and page, each prize a
 * button that buys it for tickets. Operators (the sync's admin flag) get an EDIT mode: add the held
 * stack as a custom prize with a price, category and stock, and remove or restock custom prizes.
 */
public class PrizeCounterScreen extends ArcadeShopScreen {
    /**
     * ROWS * COLS gives 10 prize buttons per shop page; edit mode pages by 4 rows instead.
     */
    private static final int ROWS = 5, COLS = 2;
    private static final int GOLD = 0xFFFFD54F;

    /**
     * Index 0 is always "all", followed by each distinct shelf category in the order it first
     * appears; the category field indexes into this list.
     */
    private final List<String> categories = new ArrayList<>();
    private int category;
    private int page;
    /**
     * Fields outlive rebuildWidgets, so the mode and page survive a rebuild; init leaves edit mode
     * when admin() turns false.
     */
    private boolean editing;
    /** The shelf the buttons were built from; a new sync list rebuilds them. */
    private List<ArcadeEconomy.Prize> builtFrom;
    /**
     * The prizes that pass the current mode and category filter; drawContents pages through this
     * same list, so its icons line up with the buttons built in init.
     */
    private final List<ArcadeEconomy.Prize> shown = new ArrayList<>();
    /**
     * Non-null only while edit mode has built them; saveEdits uses null to mean there is no typed
     * text to keep.
     */
    private EditBox priceBox, categoryBox, stockBox;
    /**
     * Text of the add row, kept across rebuilds and parsed only when an admin request is sent.
     */
    private String price = "50", cat = CustomPrizes.DEFAULT_CATEGORY, stock = "-1";
    private ItemStack ticket;

    public PrizeCounterScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.prize_counter"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        sw = 300;
        sh = 176;
    }

    /** Loose tickets plus the value of every voucher carried (what the counter can take). */
    static int tickets() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        Inventory inv = player.getInventory();
        // Sums in a long and clamps to Integer.MAX_VALUE on return, so a large voucher stack
        // cannot wrap to a negative count; with no local player the result is 0.
        long total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // A voucher counts as its amount times its stack size, so a stack of 3 vouchers worth
            // 100 each adds 300.
            if (s.is(ArcadeEconomy.prizeItem())) total += s.getCount();
            else if (s.is(ModItems.TICKET_VOUCHER)) total += (long) TicketVoucherItem.amount(s) * s.getCount();
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private boolean admin() {
        return CustomPrizes.clientAdmin();
    }

    @Override
    protected void init() {
        super.init();
        ticket = new ItemStack(ArcadeEconomy.prizeItem());
        if (editing && !admin()) editing = false;
        // The exact list object is kept so tick can spot a replacement by identity.
        builtFrom = CustomPrizes.clientShelf();
        categories.clear();
        categories.add("all");
        for (ArcadeEconomy.Prize p : builtFrom) {
            if (!categories.contains(p.category())) categories.add(p.category());
        }
        // Pulls the category index back into range when a sync shrinks the list: with 3 categories
        // left, a saved index of 4 becomes 2.
        category = Math.min(category, categories.size() - 1);
        shown.clear();
        String want = categories.get(category);
        for (ArcadeEconomy.Prize p : builtFrom) {
            // Edit mode ignores the category and lists only custom prizes whose client entry
            // carries the admin flag; shop mode lists everything under "all", otherwise only exact
            // category matches.
            if (editing ? p.custom() && isAdminEntry(p.id()) : want.equals("all") || want.equals(p.category())) shown.add(p);
        }
        int perPage = editing ? 4 : ROWS * COLS;
        // Rounds up and keeps at least one page: 11 prizes at 10 per page give (11 + 9) / 10 = 2
        // pages, and 0 prizes still give 1, so page is clamped into 0..pages-1.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        page = Math.max(0, Math.min(page, pages - 1));

        int top = y0 + 18;
        // Category and page steppers along the top of the screen.
        if (!editing) {
            // Adding size - 1 before the modulo keeps the left step from going negative: with 3
            // categories, index 0 steps to (0 + 2) % 3 = 2. Both steppers reset the page to 0.
            addRenderableWidget(new NeonButton(x0 + 4, y0 + 3, 14, 12, Component.literal("<"), 0xFF3EF0FF,
                    () -> { category = (category + categories.size() - 1) % categories.size(); page = 0; rebuild(); }));
            addRenderableWidget(new NeonButton(x0 + 104, y0 + 3, 14, 12, Component.literal(">"), 0xFF3EF0FF,
                    () -> { category = (category + 1) % categories.size(); page = 0; rebuild(); }));
        }
        // The page buttons go inactive at either end; the next init clamps page again whatever the
        // lambdas set.
        addRenderableWidget(new NeonButton(x0 + sw - 66, y0 + 3, 14, 12, Component.literal("<"), 0xFFFF3EC8,
                () -> { page = Math.max(0, page - 1); rebuild(); })).active = page > 0;
        addRenderableWidget(new NeonButton(x0 + sw - 18, y0 + 3, 14, 12, Component.literal(">"), 0xFFFF3EC8,
                () -> { page++; rebuild(); })).active = page < pages - 1;

        int from = page * perPage;
        if (!editing) {
            // (300 - 12) / 2 = 144 pixels per column.
            int colW = (sw - 12) / COLS;
            for (int i = from; i < Math.min(shown.size(), from + perPage); i++) {
                ArcadeEconomy.Prize p = shown.get(i);
                int slot = i - from;
                // Each column starts colW + 4 apart, and the extra 18 leaves room for the 16-pixel
                // icon that drawContents places at the column start; the buttons are therefore
                // colW - 20 = 124 wide.
                int bx = x0 + 4 + (slot % COLS) * (colW + 4) + 18;
                // Rows are 22 pixels apart; slot 3 falls in column 1 of row 1.
                int by = top + (slot / COLS) * 22;
                // The tag reads "SOLD", or the price with stock in brackets when stock is positive
                // (price 50 with stock 3 shows "50 (3)"), or the price alone otherwise.
                NeonButton b = addRenderableWidget(new NeonButton(bx, by, colW - 20, 18, p.displayName(),
                        p.soldOut() ? 0xFF4A4A5A : GOLD, () -> buy(p))
                        .tag(() -> p.soldOut() ? "SOLD" : p.stock() > 0 ? p.price() + " (" + p.stock() + ")" : String.valueOf(p.price())));
                // A sold-out prize keeps its button but cannot be pressed.
                b.active = !p.soldOut();
            }
        } else {
            for (int i = from; i < Math.min(shown.size(), from + perPage); i++) {
                ArcadeEconomy.Prize p = shown.get(i);
                // Edit rows are 20 pixels apart, four per page, to match drawContents.
                int by = top + (i - from) * 20;
                // Remove and restock go through the same admin send as add, so they also carry the
                // add row's current price, category and stock.
                addRenderableWidget(new NeonButton(x0 + sw - 128, by, 60, 16, Component.translatable("minigamesarcade.prize_admin.remove"),
                        0xFFFF5252, () -> admin(PrizeAdminNetworking.ACTION_REMOVE, p.id())));
                addRenderableWidget(new NeonButton(x0 + sw - 64, by, 60, 16, Component.translatable("minigamesarcade.prize_admin.restock"),
                        0xFF39FF6A, () -> admin(PrizeAdminNetworking.ACTION_RESTOCK, p.id())));
            }
            // The add row: the held stack, price, category and stock (-1 = unlimited).
            int ay = y0 + sh - 38;
            // The boxes are recreated from the saved strings on every build, with maximum lengths
            // of 7, 24 and 5 characters.
            priceBox = box(x0 + 60, ay, 50, price, 7);
            categoryBox = box(x0 + 114, ay, 80, cat, 24);
            stockBox = box(x0 + 198, ay, 36, stock, 5);
            // Add sends an empty id together with the parsed add-row values.
            addRenderableWidget(new NeonButton(x0 + 238, ay - 1, sw - 242, 16, Component.translatable("minigamesarcade.prize_admin.add"),
                    0xFF39FF6A, () -> admin(PrizeAdminNetworking.ACTION_ADD, "")));
        }
        if (admin()) {
            // Shown only to admins, in the gap below the panel; it saves typed text before
            // switching modes and resets the page.
            addRenderableWidget(new NeonButton(x0 + sw - 60, y0 + sh + PANEL_GAP + 5, 56, 16,
                    Component.translatable(editing ? "minigamesarcade.prize_admin.shop" : "minigamesarcade.prize_admin.edit"),
                    0xFFFFB74D, () -> { saveEdits(); editing = !editing; page = 0; rebuild(); }));
        }
    }

    private EditBox box(int x, int y, int w, String value, int max) {
        EditBox b = new EditBox(font, x, y, w, 14, Component.empty());
        b.setMaxLength(max);
        b.setValue(value);
        return addRenderableWidget(b);
    }

    /**
     * Returns the admin flag of the first client entry whose id matches, and false when there is
     * none.
     */
    private boolean isAdminEntry(String id) {
        for (CustomPrizes.Entry e : CustomPrizes.clientEntries()) {
            if (e.id().equals(id)) return e.admin();
        }
        return false;
    }

    /**
     * After copying, the boxes are set to null so a later call cannot read boxes from a widget set
     * that has already been replaced.
     */
    private void saveEdits() {
        if (priceBox != null) {
            price = priceBox.getValue();
            cat = categoryBox.getValue();
            stock = stockBox.getValue();
        }
        priceBox = categoryBox = stockBox = null;
    }

    /**
     * Saving must come before rebuildWidgets, because init builds new boxes from the stored
     * strings and text not yet saved would be lost.
     */
    private void rebuild() {
        saveEdits();
        rebuildWidgets();
    }

    private void buy(ArcadeEconomy.Prize p) {
        // Checked on the client before anything is sent: in free play the check is skipped, and
        // otherwise a player with fewer tickets than the price only gets a buzz and a status line.
        if (!ClientArcadeState.freePlay() && tickets() < p.price()) {
            buzz();
            status(Component.translatable("minigamesarcade.prize_counter.need", p.price()).getString(), 0xFFFFB74D);
            return;
        }
        ClientPlayNetworking.send(new ShopNetworking.BuyPrizePayload(pos, p.id()));
    }

    /**
     * Unparseable price falls back to 0 before clampPrice. Unparseable stock becomes -1, and stock
     * below -1 is raised to -1, so "-5" sends -1. The boxes are already saved, so rebuildWidgets
     * is called directly.
     */
    private void admin(int action, String id) {
        saveEdits();
        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(pos, action, id,
                CustomPrizes.clampPrice(parse(price, 0)), CustomPrizes.cleanCategory(cat), Math.max(-1, parse(stock, -1))));
        rebuildWidgets();
    }

    /**
     * Whitespace is trimmed first, so " 75 " gives 75, while "abc" or an empty string gives the
     * fallback.
     */
    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // A sync (after a purchase of a limited prize, or an admin edit) rebuilds the shelf.
        if (CustomPrizes.clientShelf() != builtFrom || (editing && !admin())) rebuild();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload p) {
        // For admin results, p.what() picks the status message key, which is green on success and
        // red otherwise.
        if (p.kind() == PrizeAdminNetworking.KIND_ADMIN) {
            if (p.result() == ShopNetworking.RESULT_OK) ui(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.6f);
            else buzz();
            status(Component.translatable("minigamesarcade.prize_admin." + p.what()).getString(),
                    p.result() == ShopNetworking.RESULT_OK ? 0xFF39FF6A : 0xFFFF5252);
            return;
        }
        // Results of any other kind are ignored.
        if (p.kind() != ShopNetworking.KIND_PRIZE) return;
        switch (p.result()) {
            case ShopNetworking.RESULT_OK -> {
                confetti(40);
                ui(SoundEvents.PLAYER_LEVELUP, 1.5f, 0.5f);
                // Looks the prize up again in the current shelf; if it is gone, the raw id is
                // shown in its place.
                ArcadeEconomy.Prize prize = find(p.what());
                status(Component.translatable("minigamesarcade.prize_counter.got",
                        prize == null ? Component.literal(p.what()) : prize.displayName()).getString(), GOLD);
            }
            case ShopNetworking.RESULT_NO_FUNDS -> {
                buzz();
                // The amount comes from the server's answer, not from the shelf.
                status(Component.translatable("minigamesarcade.prize_counter.need", p.amount()).getString(), 0xFFFFB74D);
            }
            case ShopNetworking.RESULT_SOLD_OUT -> {
                buzz();
                status(Component.translatable("minigamesarcade.prize_counter.sold_out").getString(), 0xFFFF5252);
            }
            // A slow-down answer only shows a status line, without the buzz.
            case ShopNetworking.RESULT_SLOW_DOWN -> status(Component.translatable("minigamesarcade.shop.slow").getString(), 0xFFFFB74D);
            default -> {
                buzz();
                status(Component.translatable("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
            }
        }
    }

    private static ArcadeEconomy.Prize find(String id) {
        for (ArcadeEconomy.Prize p : CustomPrizes.clientShelf()) {
            if (p.id().equals(id)) return p;
        }
        return null;
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int top = y0 + 18;
        if (!editing) {
            // Falls back to the raw category name when there is no translation for it.
            String name = Component.translatableWithFallback("minigamesarcade.prize_counter.cat." + categories.get(category),
                    categories.get(category)).getString();
            ArcadeFrame.scaledText(g, font, name, x0 + 61, y0 + 5, 0.75f, 0xFF3EF0FF, false);
            int perPage = ROWS * COLS;
            int colW = (sw - 12) / COLS;
            for (int i = page * perPage; i < Math.min(shown.size(), page * perPage + perPage); i++) {
                int slot = i - page * perPage;
                // Icons sit at the column start the buttons offset by 18, one pixel lower than the
                // button row.
                ArcadeFrame.itemIcon(g, shown.get(i).icon(), x0 + 4 + (slot % COLS) * (colW + 4), top + (slot / COLS) * 22 + 1, 16);
            }
            if (shown.isEmpty()) {
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.prize_counter.empty").getString(),
                        x0 + sw / 2f, y0 + sh / 2f, 0.8f, 0xFF8A93A8, false);
            }
        } else {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.prize_admin.title").getString(),
                    x0 + 80, y0 + 5, 0.75f, 0xFFFFB74D, false);
            // Pages by 4 to match edit-mode init.
            for (int i = page * 4; i < Math.min(shown.size(), page * 4 + 4); i++) {
                ArcadeEconomy.Prize p = shown.get(i);
                int y = top + (i - page * 4) * 20;
                ArcadeFrame.itemIcon(g, p.icon(), x0 + 4, y, 16);
                String line = p.displayName().getString() + "  " + p.price() + "  " + p.category()
                        + (p.stock() >= 0 ? "  [" + p.stock() + "]" : "");
                // The x shift is 0.35 of the unscaled width, which is half the width at the 0.7
                // scale.
                ArcadeFrame.scaledText(g, font, line, x0 + 24 + font.width(line) * 0.35f, y + 5, 0.7f, 0xFFE6ECFF, false);
            }
            int ay = y0 + sh - 38;
            LocalPlayer player = Minecraft.getInstance().player;
            // The add row previews the main-hand stack, showing "-" when it is empty or there is
            // no player.
            ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();
            ArcadeFrame.itemIcon(g, held, x0 + 6, ay - 1, 16);
            g.text(font, held.isEmpty() ? "-" : "x" + held.getCount(), x0 + 24, ay + 3, 0xFFE6ECFF, false);
            ArcadeFrame.scaledText(g, font, "price / category / stock", x0 + 146, ay - 10, 0.6f, 0xFF8A93A8, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // The ticket chip reads "FREE" in free play and the tickets() total otherwise.
        chip(g, x0, panelTop + 2, 90, ticket, ClientArcadeState.freePlay() ? "FREE" : "x " + tickets(), GOLD, now);
        String hint = Component.translatable("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f, panelTop + 9, 0.75f, 0xFF8A93A8, false);
    }
}
