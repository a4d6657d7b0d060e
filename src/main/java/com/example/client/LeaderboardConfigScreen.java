/*
 * The screen's state is built from an OpenConfigPayload. The toggle list holds every ArcadeGame
 * id, followed by ten further score ids that are not already there. The selected set is parsed
 * from the payload's comma-separated games string, and scope is clamped to the three names. init
 * lays the toggles out in a four-column grid, then adds the four option buttons and SAVE. Each
 * toggle flips membership and rebuilds the widgets so its colour is read again. SAVE joins the set
 * back into a comma string, sends it with the other settings and closes the screen.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.LeaderboardNetworking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * The leaderboard wall's settings: which boards it shows (a toggle per board some game files scores to; ids the wall
 * already had that are not in the list are kept), the rows per board, the scope (server, world,
 * daily), the colour theme and the cycle time. SAVE sends a {@link LeaderboardNetworking.SaveConfigPayload}.
 */
public class LeaderboardConfigScreen extends CompatScreen {
    private static final int SW = 300, SH = 176, COLS = 4;
    private static final String[] SCOPES = {"server", "world", "daily"};

    private final LeaderboardNetworking.OpenConfigPayload config;
    private final List<String> known = new ArrayList<>();
    /**
     * A LinkedHashSet keeps the order ids were added in, so the saved string keeps the incoming
     * order with new toggles at the end, and duplicate ids in the incoming string collapse into
     * one.
     */
    private final Set<String> games = new LinkedHashSet<>();
    private int rows, scope, theme, cycle;
    private int x0, y0;

    public LeaderboardConfigScreen(LeaderboardNetworking.OpenConfigPayload config) {
        super(Component.translatable("minigamesarcade.leaderboard.config"));
        this.config = config;
        for (ArcadeGame g : ArcadeGame.values()) known.add(g.id());
        for (String id : new String[]{ArcadeEconomy.SKEE_BALL_ID, ArcadeEconomy.HOOP_ID, ArcadeEconomy.BOWL_ID,
                ArcadeEconomy.DDR_ID, ArcadeEconomy.WHACK_SMASH_ID, ArcadeEconomy.RACE_ID, ArcadeEconomy.RACE_LAVA_ID,
                ArcadeEconomy.PINBALL_ID, ArcadeEconomy.PLINKO_ID, ArcadeEconomy.LASERTAG_ID}) {
            if (!known.contains(id)) known.add(id);
        }
        // Blank parts are skipped, so an empty games string leaves nothing selected and ",a,,b"
        // yields {a, b}.
        for (String part : config.games().split(",")) {
            if (!part.isBlank()) games.add(part.trim());
        }
        rows = config.rows();
        // An out-of-range scope is clamped: 5 becomes 2 (daily) and -1 becomes 0 (server).
        scope = Math.max(0, Math.min(SCOPES.length - 1, config.scope()));
        theme = config.theme();
        cycle = config.cycle();
    }

    @Override
    protected void init() {
        x0 = (width - SW) / 2;
        y0 = Math.max(4, (height - SH - 28) / 2) + ArcadeFrame.MARQUEE_H + ArcadeFrame.MARQUEE_GAP;
        // Toggle width: (300 - 12 - 3 * 3) / 4 = 69 px, with 3 px gaps and a 6 px margin on each
        // side.
        int bw = (SW - 12 - (COLS - 1) * 3) / COLS;
        for (int i = 0; i < known.size(); i++) {
            String id = known.get(i);
            boolean on = games.contains(id);
            // i % COLS picks the column and i / COLS the row, with rows 13 px apart; the fifth id
            // starts the second row.
            addRenderableWidget(new NeonButton(x0 + 6 + (i % COLS) * (bw + 3), y0 + 18 + (i / COLS) * 13, bw, 12,
                    Component.translatable("minigamesarcade.game." + id), on ? 0xFF39FF6A : 0xFF4A4A6A, () -> {
                        // remove returns false when the id was absent, in which case it is added.
                        // rebuildWidgets re-runs init, so every toggle's colour is read again from
                        // games.
                        if (!games.remove(id)) games.add(id);
                        rebuildWidgets();
                    }));
        }
        int y = y0 + SH - 40;
        // The same arithmetic as the toggles, giving four 69 px option buttons.
        int w = (SW - 12 - 3 * 3) / 4;
        addRenderableWidget(new NeonButton(x0 + 6, y, w, 14, Component.translatable("minigamesarcade.leaderboard.rows"),
                0xFF3EF0FF, () -> {
                    rows = nextOption(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows);
                }).tag(() -> rows == 0 ? "AUTO" : String.valueOf(rows)));
        addRenderableWidget(new NeonButton(x0 + 6 + (w + 3), y, w, 14, Component.translatable("minigamesarcade.leaderboard.scope"),
                0xFF3EF0FF, () -> scope = (scope + 1) % SCOPES.length)
                .tag(() -> Component.translatable("minigamesarcade.leaderboard.scope." + SCOPES[scope]).getString()));
        addRenderableWidget(new NeonButton(x0 + 6 + 2 * (w + 3), y, w, 14, Component.translatable("minigamesarcade.leaderboard.theme"),
                0xFF3EF0FF, () -> theme = (theme + 1) % ArcadeEconomy.LEADERBOARD_THEMES).tag(() -> String.valueOf(theme + 1)));
        addRenderableWidget(new NeonButton(x0 + 6 + 3 * (w + 3), y, w, 14, Component.translatable("minigamesarcade.leaderboard.cycle"),
                0xFF3EF0FF, () -> cycle = nextOption(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle)).tag(() -> cycle + "s"));
        addRenderableWidget(new NeonButton(x0 + SW / 2 - 50, y0 + SH - 20, 100, 16, Component.translatable("minigamesarcade.leaderboard.save"),
                0xFFFFD54F, this::save));
    }

    /** The option after {@code current} (the first one when current is not an option). */
    private static int nextOption(int[] options, int current) {
        // For options {5, 10, 20}: current 10 gives 20, 20 wraps to 5, and 7 gives 5.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) return options[(i + 1) % options.length];
        }
        return options[0];
    }

    private void save() {
        // The set's iteration order becomes the saved order of the wall's games.
        ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(config.pos(), String.join(",", games),
                rows, scope, theme, cycle));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + SW, y0 + SH, title.getString(), 0);
        g.centeredText(font, Component.translatable("minigamesarcade.leaderboard.wall", config.wallW(), config.wallH(),
                games.size()).getString(), x0 + SW / 2, y0 + 5, 0xFF8A93A8);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while this screen is open.
        return false;
    }
}
