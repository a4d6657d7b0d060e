/*
 * Shows a lobby snapshot received from the server and sends each button press back as an
 * ActionPayload carrying the lobby's block position, an action code and a value. When a new
 * snapshot arrives through update, rebuild recreates every widget so their enabled states follow
 * the new phase and roster. init fixes the panel origin before the first rebuild, and tick asks
 * for a fresh snapshot every 40 ticks while the screen is open. The render pass draws the cabinet,
 * the rules row, the rosters and the status line, then the widgets, then the CRT overlay and the
 * wallet panel. Phases 0, 1 and 4 count as lobby, 2 is the countdown and 3 is the running game.
 */
package com.example.client.lasertag;

import com.example.client.ArcadeFrame;
import com.example.client.ClientArcadeState;
import com.example.client.NeonButton;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.network.LaserTagNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The Laser Tag lobby — a compact, arcade-styled, non-pausing screen that reuses the arcade-machine
 * frame: a mode toggle and rule steppers, JOIN / LEAVE / START (or STOP) buttons, and a readout of the
 * live rules and the rosters.
 */
public class LaserTagScreen extends CompatScreen {

    /**
     * Width and height of the cabinet screen area, plus the height of the panel below it.
     */
    private static final int SCREEN_W = 300, SCREEN_H = 152, PANEL_H = 24;
    /**
     * Number of roster lines per column; the free-for-all pane can show two columns, 16 names in
     * all.
     */
    private static final int ROWS = 8;

    private LaserTagNetworking.LobbyPayload lobby;
    private int x0, y0;
    /**
     * Tick counter that drives the periodic snapshot request in tick.
     */
    private int refresh;

    public LaserTagScreen(LaserTagNetworking.LobbyPayload lobby) {
        super(Component.translatable("minigamesarcade.laser_tag.screen.title"));
        this.lobby = lobby;
    }

    public BlockPos pos() {
        return lobby.pos();
    }

    public void update(LaserTagNetworking.LobbyPayload payload) {
        this.lobby = payload;
        // Before init, minecraft is null and the widgets do not exist yet; init calls rebuild
        // itself, so only the payload is stored.
        if (this.minecraft != null) {
            rebuild();
        }
    }

    @Override
    protected void init() {
        // Total block height is the screen, the panel, a 6 px gap and 28 px for the title above.
        // For example, at height 240 this gives totalH 210 and 120 - 105 = 15, so y0 = 15 + 28 =
        // 43.
        int totalH = SCREEN_H + PANEL_H + 6 + 28;
        x0 = width / 2 - SCREEN_W / 2;
        y0 = Math.max(4, height / 2 - totalH / 2) + 22 + 6;
        rebuild();
    }

    private void send(int action, int value) {
        ClientPlayNetworking.send(new LaserTagNetworking.ActionPayload(lobby.pos(), action, value));
    }

    /**
     * Phase 4 (ended) counts as lobby, so settings can be changed and START pressed again after a
     * round.
     */
    private boolean inLobby() {
        return lobby.phase() == 1 || lobby.phase() == 4 || lobby.phase() == 0;
    }

    /**
     * Finds the local player's roster entry by comparing display names. Returns null when there is
     * no player or the player is not listed.
     */
    private LaserTagNetworking.Entry me() {
        if (minecraft == null || minecraft.player == null) {
            return null;
        }
        String name = minecraft.player.getName().getString();
        for (LaserTagNetworking.Entry e : lobby.entries()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Called on init and on every update. It clears all widgets first, so no buttons from an
     * earlier snapshot remain.
     */
    private void rebuild() {
        clearWidgets();
        boolean lobbyPhase = inLobby();
        int y = y0 + 17;
        // Mode toggle + the three ± steppers.
        NeonButton mode = addRenderableWidget(new NeonButton(x0 + 6, y, 78, 14,
                Component.translatable(lobby.ffa() ? "minigamesarcade.laser_tag.screen.mode_ffa"
                        : "minigamesarcade.laser_tag.screen.mode_teams"),
                lobby.ffa() ? 0xFFFFC23B : 0xFFFF3EC8, () -> send(5, lobby.ffa() ? 0 : 1)));
        // The mode toggle sends 0 while in free-for-all and 1 otherwise, so it flips the current
        // mode. It and the steppers only work in lobby phases.
        mode.active = lobbyPhase;
        int[] actions = {6, 7, 8};
        for (int i = 0; i < 3; i++) {
            // Columns sit at x0+92, x0+162 and x0+232, the same gx that extractRenderState uses.
            // Actions 6, 7 and 8 therefore step the lives, time and radius shown there.
            int gx = x0 + 6 + 86 + i * 70;
            final int act = actions[i];
            MiniButton minus = addRenderableWidget(new MiniButton(gx + 30, y, 12, 14, "-", () -> send(act, -1)));
            MiniButton plus = addRenderableWidget(new MiniButton(gx + 56, y, 12, 14, "+", () -> send(act, 1)));
            minus.active = lobbyPhase;
            plus.active = lobbyPhase;
        }
        // The button row sits 32 px above the bottom of the screen area.
        int by = y0 + SCREEN_H - 32;
        LaserTagNetworking.Entry me = me();
        List<NeonButton> row = new ArrayList<>();
        if (lobby.ffa()) {
            row.add(new NeonButton(0, by, 0, 16, Component.translatable("minigamesarcade.laser_tag.screen.join"),
                    0xFFFFC23B, () -> send(3, 0)));
        } else {
            row.add(new NeonButton(0, by, 0, 16, Component.translatable("minigamesarcade.laser_tag.screen.join_red"),
                    0xFFFF3B3B, () -> send(1, 0)));
            row.add(new NeonButton(0, by, 0, 16, Component.translatable("minigamesarcade.laser_tag.screen.join_blue"),
                    0xFF3B8BFF, () -> send(2, 0)));
        }
        NeonButton leave = new NeonButton(0, by, 0, 16, Component.translatable("minigamesarcade.laser_tag.screen.leave"),
                0xFF8A93A8, () -> send(4, 0));
        // LEAVE stays usable in any phase as long as the player is on the roster; the join buttons
        // below are locked outside lobby phases.
        leave.active = me != null;
        for (NeonButton b : row) {
            b.active = lobbyPhase;
        }
        row.add(leave);
        NeonButton go;
        // START only appears in lobby phases and is disabled with an empty roster. STOP replaces
        // it in the other phases and is always enabled.
        if (lobbyPhase) {
            go = new NeonButton(0, by, 0, 16, Component.translatable("minigamesarcade.laser_tag.screen.start"),
                    0xFF39FF6A, () -> send(9, 0));
            go.active = !lobby.entries().isEmpty();
        } else {
            go = new NeonButton(0, by, 0, 16, Component.translatable("minigamesarcade.laser_tag.screen.stop"),
                    0xFFFF5252, () -> send(10, 0));
        }
        row.add(go);
        // Lay them out evenly across the panel.
        int gap = 6;
        // The buttons share the width left after the side margins and gaps. Free-for-all has 3
        // buttons: (300 - 12 - 12) / 3 = 92. Teams has 4 buttons: (288 - 18) / 4 = 67 after
        // integer division.
        int bw = (SCREEN_W - 12 - gap * (row.size() - 1)) / row.size();
        for (int i = 0; i < row.size(); i++) {
            NeonButton b = row.get(i);
            b.setX(x0 + 6 + i * (bw + gap));
            b.setWidth(bw);
            addRenderableWidget(b);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The pre-increment makes the first request go out on the 40th tick, not on the first.
        if (++refresh % 40 == 0) {
            send(11, 0); // request a fresh lobby snapshot while open
        }
    }

    /**
     * Formats seconds as minutes:seconds with two-digit seconds; for example, 125 gives "2:05".
     */
    private static String time(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Clock value used only to time the blinking colours below.
        long now = ArcadeFrame.now();
        int x1 = x0 + SCREEN_W, y1 = y0 + SCREEN_H;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1,
                Component.translatable("minigamesarcade.laser_tag.screen.marquee").getString(), PANEL_H);

        int cx = x0 + SCREEN_W / 2;
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.laser_tag.screen.title").getString(), cx, y0 + 5, 0xFF3BF0FF, 64);

        // Live rules + timer row.
        String[] labels = {"minigamesarcade.laser_tag.screen.lives", "minigamesarcade.laser_tag.screen.time", "minigamesarcade.laser_tag.screen.radius"};
        String[] values = {String.valueOf(lobby.lives()), time(lobby.seconds()), lobby.radius() + "m"};
        for (int i = 0; i < 3; i++) {
            int gx = x0 + 6 + 86 + i * 70;
            small(g, Component.translatable(labels[i]).getString(), gx, y0 + 21, 0xFF8A93A8);
            String v = values[i];
            // Each value is centred at gx+49, between the minus button (gx+30..42) and the plus
            // button (gx+56..68) placed in rebuild.
            g.centeredText(font, v, gx + 49, y0 + 20, 0xFFE6ECFF);
        }

        // Roster panes (two across in teams mode, one wide free-for-all pane otherwise): ready glyph +
        // name, marking you, with lives and tags on the right.
        int ry = y0 + 36, rh = 80;
        LaserTagNetworking.Entry me = me();
        if (lobby.ffa()) {
            List<LaserTagNetworking.Entry> all = new ArrayList<>(lobby.entries());
            box(g, x0 + 6, ry, x1 - 6, ry + rh, 0xFFFFC23B);
            small(g, Component.translatable("minigamesarcade.laser_tag.screen.ffa_players", all.size()).getString(),
                    x0 + 10, ry + 3, 0xFFFFC23B);
            int colW = 144;
            // Entries 0-7 fill column 0 and entries 8-15 fill column 1, 144 px to the right.
            // Entries after the 16th are not drawn in this pane.
            for (int i = 0; i < Math.min(all.size(), ROWS * 2); i++) {
                int col = i / ROWS, line = i % ROWS;
                entry(g, all.get(i), x0 + 10 + col * colW, ry + 13 + line * 9, colW - 8, me);
            }
            if (all.isEmpty()) {
                g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.screen.empty").getString(), cx, ry + rh / 2 - 4, 0xFF8A93A8);
            }
        } else {
            // Two 141 px panes with a 6 px gap: red spans x0+6..x0+147 and blue spans
            // x0+153..x0+294, which is x1-6.
            int colW = 141;
            for (int team = 1; team <= 2; team++) {
                int bx = x0 + 6 + (team - 1) * (colW + 6);
                int color = team == 1 ? 0xFFFF3B3B : 0xFF3B8BFF;
                List<LaserTagNetworking.Entry> list = new ArrayList<>();
                for (LaserTagNetworking.Entry e : lobby.entries()) {
                    if (e.team() == team) {
                        list.add(e);
                    }
                }
                box(g, bx, ry, bx + colW, ry + rh, color);
                small(g, Component.translatable(team == 1 ? "minigamesarcade.laser_tag.screen.red_team" : "minigamesarcade.laser_tag.screen.blue_team", list.size()).getString(), bx + 4, ry + 3, color);
                int shown = Math.min(list.size(), ROWS);
                for (int i = 0; i < shown; i++) {
                    entry(g, list.get(i), bx + 4, ry + 13 + i * 9, colW - 8, me);
                }
                // When a team has more than ROWS members, the header notes how many were left out.
                if (list.size() > ROWS) {
                    small(g, Component.translatable("minigamesarcade.laser_tag.screen.more", list.size() - ROWS).getString(), bx + colW - 34, ry + 3, 0xFF8A93A8);
                }
                if (list.isEmpty()) {
                    g.centeredText(font, Component.translatable("minigamesarcade.laser_tag.screen.empty").getString(), bx + colW / 2, ry + rh / 2 - 4, 0xFF8A93A8);
                }
            }
        }

        // Status block.
        String status;
        int statusColor;
        // Phase 2 shows the remaining value as a plain count and phase 3 formats it as a clock.
        // Any phase other than 2, 3 or 4, including 0 and 1, shows the lobby text.
        switch (lobby.phase()) {
            case 2 -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_countdown", lobby.remaining()).getString();
                statusColor = 0xFFFFB74D;
            }
            case 3 -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_running", time(lobby.remaining())).getString();
                // The running status switches between two greens each time now / 400 changes
                // parity.
                statusColor = now / 400L % 2L == 0L ? 0xFF39FF6A : 0xFF20A040;
            }
            case 4 -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_ended").getString();
                statusColor = 0xFFFFD54F;
            }
            default -> {
                status = Component.translatable("minigamesarcade.laser_tag.screen.phase_lobby").getString();
                statusColor = 0xFF3EF0FF;
            }
        }
        int sy = y1 - 12;
        small(g, status, x0 + 8, sy, statusColor);
        // Base count right-aligned on the status row; blinks while no bases are set.
        String bases = lobby.bases() > 0
                ? Component.translatable("minigamesarcade.laser_tag.screen.bases", lobby.bases()).getString()
                : Component.translatable("minigamesarcade.laser_tag.screen.no_bases").getString();
        // With no bases set, the text switches between two ambers each time now / 500 changes
        // parity.
        int bc = lobby.bases() > 0 ? 0xFF8A93A8 : now / 500L % 2L == 0L ? 0xFFFFB74D : 0xFFB07A30;
        // small draws at 0.75 scale, so the measured width is scaled the same way to right-align
        // the text 8 px inside x1.
        small(g, bases, x1 - 8 - (int) (font.width(bases) * 0.75F), sy, bc);
        // Widgets, then the CRT overlay and the wallet panel below the screen.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, font, x0, pTop + 2, 58, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        String hint = Component.translatable("minigamesarcade.laser_tag.screen.hint").getString();
        small(g, hint, x0 + 66, pTop + 4, 0xFF8A93A8);
        String cost = Component.translatable("minigamesarcade.laser_tag.screen.cost",
                1, 4, 12).getString();
        small(g, cost, x0 + 66, pTop + 13, 0xFFFFD54F);
    }

    /** One roster row: ready glyph, name, then (outside the lobby, or once ended) lives + tags. */
    private void entry(GuiGraphicsExtractor g, LaserTagNetworking.Entry e, int x, int y, int w, LaserTagNetworking.Entry me) {
        // Entries are matched by name, the same way me() finds them.
        boolean mine = me != null && me.name().equals(e.name());
        String gear = e.ready() ? "\u2714" : "\u2718"; // ✔ ready / ✘ not ready
        g.text(font, gear, x, y, e.ready() ? 0xFF39FF6A : 0xFFFF5252, false);
        int nameColor = e.out() ? 0xFF6A6A7A : mine ? 0xFFFFD54F : 0xFFE6ECFF;
        String name = e.name();
        // The name is shortened one character at a time until it fits, but never below 3
        // characters. In the free-for-all pane w is 136, so names must fit in 84 px.
        int maxName = w - 52; // leave room for the right-hand stats
        while (font.width(name) > maxName && name.length() > 3) {
            name = name.substring(0, name.length() - 1);
        }
        g.text(font, name, x + 9, y, nameColor, false);
        String right = "";
        // Stats only show in phases 2, 3 and 4; phases 0 and 1 show just the ready mark and the
        // name.
        if (!(inLobby() && lobby.phase() != 4)) {
            String life = e.out() ? Component.translatable("minigamesarcade.laser_tag.hud.out_short").getString()
                    : "\u2665" + e.lives();
            right = life + " \u2316" + e.tags();
        }
        if (!right.isEmpty()) {
            // Right-aligned against x + w using the 0.75-scaled width.
            small(g, right, x + w - (int) (font.width(right) * 0.75F), y + 1, e.out() ? 0xFF6A6A7A : 0xFF8A93A8);
        }
    }

    /**
     * Draws at 75 % scale with a shadow. Translating before scaling keeps x and y in unscaled
     * screen pixels, and push/pop keeps the scale from affecting later drawing.
     */
    private void small(GuiGraphicsExtractor g, String s, int x, int y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.75F, 0.75F);
        g.text(font, s, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /** A faint team-tinted box with a header strip. */
    private static void box(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // Faint fill over the whole box, a stronger header strip 11 px tall where the header text
        // sits, and a mostly opaque outline.
        g.fill(x0, y0, x1, y1, ArcadeFrame.withAlpha(color, 20));
        g.fill(x0, y0, x1, y0 + 11, ArcadeFrame.withAlpha(color, 38));
        g.outline(x0, y0, x1 - x0, y1 - y0, ArcadeFrame.withAlpha(color, 176));
    }

    @Override
    public boolean isPauseScreen() {
        return false; // never pause singleplayer from this screen
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /** A compact tech-styled stepper button ( - / + for the rule tuning). */
    private static final class MiniButton extends AbstractButton {
        private final Runnable action;

        /**
         * Label text for the stepper; the action runs when the button is pressed.
         */
        MiniButton(int x, int y, int w, int h, String label, Runnable action) {
            super(x, y, w, h, Component.literal(label));
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            // Replaces the default click sound with a short high-pitched note-block sound.
            soundManager.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 1.8F, 0.6F));
        }

        @Override
        protected void renderWidget(GuiGraphics compatGraphics, int mouseX, int mouseY, float partialTick) {
            GuiGraphicsExtractor g = GuiGraphicsExtractor.of(compatGraphics);
            // The hover highlight only shows on enabled buttons; disabled ones are drawn grey with
            // a dark fill.
            boolean hot = active && isHoveredOrFocused();
            int col = active ? 0xFF3BF0FF : 0xFF4A4A5A;
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            g.fill(x, y, x + w, y + h, hot ? ArcadeFrame.withAlpha(col, 80) : 0xFF0C0C14);
            g.outline(x, y, w, h, col);
            // (h - 8) / 2 centres the 8 px font vertically; a 14 px button puts the text 3 px
            // down.
            g.centeredText(Minecraft.getInstance().font, getMessage().getString(), x + w / 2, y + (h - 8) / 2, hot ? 0xFFFFFFFF : col);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }
}
