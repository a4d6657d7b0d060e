/*
 * Runs a phase machine (MENU, WAIT, PLAY, OVER) that decides which widgets show, what the screen
 * draws and where keys and clicks go. Choosing a game moves to WAIT and sends a run request
 * through the base class; the server's grant moves to PLAY, and the server's refusal or a timeout
 * returns to MENU. During PLAY each tick advances the game, and when it reports over the score is
 * submitted once and the phase becomes OVER. refresh() re-derives button visibility and
 * affordability from the phase and wallet, so it runs after every phase change and on every tick.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.spectate.Streamable;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The classic arcade cabinet: a menu of its games, each played on the cabinet's screen as a
 * server-granted run. Picking a game asks for a run; once granted the game ({@link CabinetGame})
 * is ticked from {@link #tick} until it is over, and its score goes back with the run's token.
 * ESC during play forfeits the run; the server's scoreboard answer is shown after the game.
 * The dedicated cabinets (Block Slayer, Bear Snip, Beeline) are this screen with one game. Block
 * Stacker, last on the menu, opens its own screen in cabinet mode, its run paid and scored on the cabinet.
 */
public class ArcadeMenuScreen extends ArcadeRunScreen implements Streamable {
    /**
     * W and H are the game area in pixels; PANEL_H is the control panel's height handed to
     * drawCabinet.
     */
    private static final int W = CabinetGame.W, H = CabinetGame.H, PANEL_H = 24;
    /** How long to wait for the server's answer to a run request. */
    private static final long WAIT_MS = 4000L;
    /**
     * Button accents cycle by menu column (index modulo 3).
     */
    private static final int[] ACCENTS = {0xFF3EF0FF, 0xFFFF3EC8, 0xFF39FF6A};

    private enum Phase { MENU, WAIT, PLAY, OVER }

    /**
     * Menu buttons are built in this order, so menu.get(i) always belongs to games[i]; refresh and
     * drawMenu rely on that pairing.
     */
    private final ArcadeGame[] games;
    /**
     * Key codes currently held down; the same set is handed to each new round, cleared when a run
     * starts and emptied on release.
     */
    private final Set<Integer> held = new HashSet<>();
    private final List<NeonButton> menu = new ArrayList<>();
    private NeonButton again, back;
    private Phase phase = Phase.MENU;
    /**
     * The game last picked; the again button and the action key replay it.
     */
    private ArcadeGame chosen;
    @Nullable
    private CabinetGame game;
    @Nullable
    private ArcadeNetworking.ScoresPayload result;
    private long waitSince;
    /**
     * A short message such as a refusal reason, drawn for 2600 ms after noteAt.
     */
    private String note = "";
    private long noteAt;
    /** The one game's controls, shown on a dedicated cabinet's start screen. */
    private String help = "";
    /**
     * Top-left of the game area in screen pixels; every game coordinate is relative to it.
     */
    protected int x0, y0;

    public ArcadeMenuScreen(BlockPos pos) {
        this(Component.translatable("block.minigamesarcade.arcade_cabinet"), pos,
                Stream.concat(Stream.of(ArcadeGame.cabinetGames()), Stream.of(ArcadeGame.BLOCK_STACKER)).toArray(ArcadeGame[]::new));
    }

    protected ArcadeMenuScreen(Component title, BlockPos pos, ArcadeGame... games) {
        super(title, pos);
        this.games = games;
        // games must hold at least one entry, since games[0] is read here.
        this.chosen = games[0];
    }

    /** A new round of {@code game}; a dedicated cabinet returns its own game. */
    protected CabinetGame create(ArcadeGame game) {
        // Block Stacker falls to the default and throws, so start() switches screens for it before
        // create is ever reached.
        return switch (game) {
            case SNAKE -> new CabinetGame.Snake();
            case BLOCK_DROP -> new CabinetGame.BlockDrop();
            case REACTION_RUSH -> new CabinetGame.ReactionRush();
            case MOB_WHACK -> new CabinetGame.MobWhack();
            case DUCK_HUNT -> new CabinetGame.DuckHunt();
            case CREEPER_DEFUSE -> new CabinetGame.CreeperDefuse();
            case MINECART_RUSH -> new CabinetGame.MinecartRush();
            case PEARL_PONG -> new CabinetGame.PearlPong();
            case FLAPPY_PHANTOM -> new CabinetGame.FlappyPhantom();
            default -> throw new IllegalArgumentException("not a classic cabinet game: " + game.id());
        };
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        // The area is centred, but its top is kept at least 36 px down (22 + 14) so the marquee
        // above it stays on screen.
        y0 = Math.max(ArcadeFrame.MARQUEE_H + 14, (height - H - PANEL_H) / 2 + 12);
        menu.clear();
        if (games.length > 1) {
            int bw = 74, bh = 18;
            // Three buttons per row: index 4 sits in column 1, row 1, at x0 + 83 and y0 + 50.
            for (int i = 0; i < games.length; i++) {
                ArcadeGame g = games[i];
                menu.add(addRenderableWidget(new NeonButton(x0 + 5 + (i % 3) * (bw + 4), y0 + 26 + (i / 3) * (bh + 6),
                        bw, bh, Component.translatable(g.titleKey()), ACCENTS[i % 3], () -> start(g)).tag(() -> price(g))));
            }
        } else {
            // A throwaway round is created only to read its controls text for the start screen.
            help = create(chosen).controls();
            menu.add(addRenderableWidget(new NeonButton(x0 + W / 2 - 50, y0 + H - 24, 100, 18,
                    Component.translatable("minigamesarcade.arcade.start"), ACCENTS[2], () -> start(chosen))
                    .tag(() -> price(chosen))));
        }
        // Again and back share one row; refresh shows them only in OVER.
        again = addRenderableWidget(new NeonButton(x0 + W / 2 - 84, y0 + H - 22, 80, 16,
                Component.translatable("minigamesarcade.arcade.again"), ACCENTS[2], () -> start(chosen))
                .tag(() -> price(chosen)));
        back = addRenderableWidget(new NeonButton(x0 + W / 2 + 4, y0 + H - 22, 80, 16,
                Component.translatable("minigamesarcade.arcade.menu"), ACCENTS[1], this::back));
        // The duel lobby, on the panel; clicks reach it only outside play.
        addRenderableWidget(new NeonButton(x0 + 70, y0 + H + ArcadeFrame.MARQUEE_GAP + 4, 44, 16,
                Component.translatable("minigamesarcade.duel.button"), ACCENTS[1], () -> {
                    // The duel button stays visible in every phase, so the phase is checked when
                    // it is clicked.
                    if (phase == Phase.MENU || phase == Phase.OVER) DuelLobbyScreen.open(pos);
                }));
        refresh();
    }

    private static boolean canPay(ArcadeGame g) {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= g.cost();
    }

    private static String price(ArcadeGame g) {
        return ClientArcadeState.freePlay() ? "FREE" : String.valueOf(g.cost());
    }

    private void refresh() {
        // Before init has built the buttons there is nothing to update.
        if (again == null) return;
        for (int i = 0; i < menu.size(); i++) {
            menu.get(i).visible = phase == Phase.MENU;
            // Affordability is rechecked each tick, so buttons light up or dim as the wallet
            // changes.
            menu.get(i).active = canPay(games[i]);
        }
        again.visible = back.visible = phase == Phase.OVER;
        again.active = canPay(chosen);
    }

    private void note(Component text) {
        note = text.getString();
        noteAt = ArcadeFrame.now();
    }

    private void start(ArcadeGame g) {
        // A second request while one is pending or playing is ignored.
        if (phase == Phase.PLAY || phase == Phase.WAIT) return;
        if (g == ArcadeGame.BLOCK_STACKER) {
            minecraft.setScreen(new StackerScreen(pos, true));
            return;
        }
        chosen = g;
        phase = Phase.WAIT;
        waitSince = ArcadeFrame.now();
        // Clearing the round makes the drawing fall back to drawMenu, which shows the waiting view
        // in WAIT.
        game = null;
        result = null;
        requestRun(g.id());
        refresh();
    }

    private void back() {
        phase = Phase.MENU;
        game = null;
        result = null;
        refresh();
    }

    @Override
    protected void runStarted(String id, boolean free) {
        // An unknown id keeps the game already chosen.
        ArcadeGame g = ArcadeGame.byId(id);
        chosen = g == null ? chosen : g;
        held.clear();
        game = create(chosen);
        // The round reads held keys straight from this screen's set.
        game.held = held;
        phase = Phase.PLAY;
        refresh();
    }

    @Override
    protected void runRefused(int status) {
        phase = Phase.MENU;
        note(switch (status) {
            case ArcadeNetworking.START_NO_FUNDS -> Component.translatable("minigamesarcade.coin.need", chosen.cost());
            case ArcadeNetworking.START_COOLDOWN -> Component.translatable("minigamesarcade.arcade.cooldown");
            default -> Component.translatable("minigamesarcade.arcade.invalid");
        });
        refresh();
    }

    @Override
    public void onServerScores(ArcadeNetworking.ScoresPayload payload) {
        // Only a board for this cabinet and this game, arriving after play has ended, is kept for
        // drawOver.
        if (phase == Phase.OVER && payload.pos().equals(pos) && payload.game().equals(chosen.id())) {
            result = payload;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // With no answer after 4 s the wait is dropped and the menu comes back.
        if (phase == Phase.WAIT && ArcadeFrame.now() - waitSince > WAIT_MS) {
            phase = Phase.MENU;
        }
        if (phase == Phase.PLAY && game != null) {
            // The counter goes up before the game ticks, so the first tick sees 1; drawing uses it
            // for the 80-tick controls hint.
            game.ticks++;
            game.tick();
            if (game.over) {
                // Leaving PLAY here means the score is submitted only once per round.
                phase = Phase.OVER;
                submitScore(game.score);
            }
        }
        refresh();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (phase == Phase.PLAY && game != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                forfeitRun();
                // Returning true keeps ESC from closing the screen; outside play ESC reaches
                // super, and closing forfeits through removed().
                back();
            } else {
                held.add(key);
                game.key(key);
            }
            return true;
        }
        // The action key replays after a game over, or starts the one game on a dedicated
        // cabinet's menu, but only if it can be paid for.
        if (CabinetGame.action(key) && (phase == Phase.OVER || (phase == Phase.MENU && games.length == 1))) {
            if (canPay(chosen)) start(chosen);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Removed in every phase, so a key released after a round ends does not stay held in the
        // next one.
        held.remove(keyCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (phase == Phase.PLAY && game != null) {
            double x = event.x() - x0, y = event.y() - y0;
            // Clicks outside the area are dropped but still consumed, so no widget reacts during
            // play.
            if (x >= 0 && y >= 0 && x < W && y < H) game.click(x, y, event.button());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Nullable
    @Override
    public BlockPos streamPos() {
        // Streaming is offered only while a round is being played.
        return phase == Phase.PLAY ? pos : null;
    }

    @Override
    public int[] streamRect() {
        // The streamed rectangle is x, y, width, height, with a 4 px margin around the area.
        return new int[]{x0 - 4, y0 - 4, W + 8, H + 8};
    }

    // --- drawing ---------------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + W, y0 + H, title.getString(), PANEL_H);
        // Clipping and translating together let a game draw in local 0..W, 0..H coordinates
        // without spilling onto the cabinet.
        g.enableScissor(x0, y0, x0 + W, y0 + H);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        if (game != null && (phase == Phase.PLAY || phase == Phase.OVER)) {
            game.mouseX = mouseX - x0;
            game.mouseY = mouseY - y0;
            game.draw(g, font, now);
            g.text(font, String.valueOf(game.score), 4, 4, 0xFFFFE04A, true);
            String hud = game.hud();
            g.text(font, hud, W - 4 - font.width(hud), 4, 0xFFE6ECFF, true);
            // The controls hint shows only for the first 80 ticks of a round.
            if (phase == Phase.PLAY && game.ticks < 80) {
                ArcadeFrame.scaledText(g, font, game.controls(), W / 2f, H - 12, 0.7f, 0xFFFFFFFF, true);
            }
            if (phase == Phase.OVER) drawOver(g, now);
        } else {
            drawMenu(g, now);
        }
        g.pose().popMatrix();
        g.disableScissor();
        // Widgets are drawn after the game area, and the CRT overlay goes on top of both.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + W, y0 + H);
        int py = y0 + H + ArcadeFrame.MARQUEE_GAP;
        ArcadeFrame.drawWallet(g, font, x0 + 3, py + 3, 64, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        String pot = Component.translatable("minigamesarcade.arcade.pot", ClientArcadeState.pot()).getString();
        g.text(font, pot, x0 + W - 4 - font.width(pot), py + 8, 0xFFFFD54F, true);
        if (!note.isEmpty() && now - noteAt < 2600L) {
            ArcadeFrame.scaledText(g, font, note, x0 + W / 2f + 20, py + 9, 0.7f, 0xFFFFB74D, true);
        }
    }

    /** The menu: the game buttons (or the one game's board), the daily challenge, or the wait. */
    private void drawMenu(GuiGraphicsExtractor g, long now) {
        if (phase == Phase.WAIT) {
            ArcadeFrame.scaledText(g, font, Component.translatable(chosen.titleKey()).getString(), W / 2f, H / 2f - 14, 1.4f,
                    0xFFFFFFFF, true);
            // Blinks every 300 ms by alternating between the text and an empty string.
            ArcadeFrame.scaledText(g, font, (now / 300) % 2 == 0 ? "INSERT COIN" : "", W / 2f, H / 2f + 6, 1f, 0xFFFFE04A, true);
            return;
        }
        if (games.length == 1) {
            ArcadeFrame.neonTitle(g, font, Component.translatable(chosen.titleKey()).getString(), W / 2f, 8, 1.5f, now);
            List<ScoreEntry> board = board(chosen);
            ArcadeFrame.drawScoreTable(g, font, board, W / 2, 32, -1);
            ArcadeFrame.scaledText(g, font, help, W / 2f, 100, 0.75f, 0xFFB0B8D0, true);
            return;
        }
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.arcade.select").getString(), W / 2f, 8, 1f,
                0xFFE6ECFF, true);
        for (int i = 0; i < games.length; i++) {
            // Only the hovered or focused game's best score is shown.
            if (!menu.get(i).isHoveredOrFocused()) continue;
            List<ScoreEntry> board = board(games[i]);
            String best = board.isEmpty() ? "" : Component.translatable("minigamesarcade.arcade.best",
                    board.get(0).name(), board.get(0).score()).getString();
            ArcadeFrame.scaledText(g, font, best, W / 2f, 124, 0.8f, 0xFFFFD54F, true);
        }
        ClientArcadeState.Daily daily = ClientArcadeState.daily();
        // The daily challenge line appears only when its game id resolves.
        ArcadeGame dg = daily == null ? null : ArcadeGame.byId(daily.game());
        if (dg != null) {
            String line = Component.translatable("minigamesarcade.arcade.daily",
                    Component.translatable(dg.titleKey()), daily.target()).getString() + (daily.done() ? " \u2714" : "");
            ArcadeFrame.scaledText(g, font, line, W / 2f, H - 20, 0.75f, daily.done() ? 0xFF39FF6A : 0xFF3EF0FF, true);
        }
    }

    /** Game over: the score, then the server's answer (rank, tickets, jackpot) and the board. */
    private void drawOver(GuiGraphicsExtractor g, long now) {
        g.fill(0, 0, W, H, 0xC0000000);
        ArcadeFrame.neonTitle(g, font, Component.translatable("minigamesarcade.arcade.game_over").getString(), W / 2f, 8,
                1.4f, now);
        ArcadeFrame.scaledText(g, font, String.valueOf(game.score), W / 2f, 24, 1.6f, 0xFFFFE04A, true);
        // Until the server's board arrives only the local score is shown.
        if (result == null) return;
        // A refusal takes precedence, then a jackpot greater than 0, otherwise the ticket payout.
        Component line = !result.accepted() ? Component.translatable("minigamesarcade.arcade.rejected")
                : result.jackpotWon() > 0 ? Component.translatable("minigamesarcade.arcade.jackpot", result.jackpotWon())
                : Component.translatable("minigamesarcade.arcade.payout", result.payout());
        ArcadeFrame.scaledText(g, font, line.getString(), W / 2f, 42, 0.9f,
                result.accepted() ? ArcadeFrame.rainbow(now, 0f) : 0xFFFF5050, true);
        ArcadeFrame.drawScoreTable(g, font, result.scores(), W / 2, 56, result.rank());
    }

    /** The cabinet's board for a game, as sent when it opened. */
    private List<ScoreEntry> board(ArcadeGame g) {
        List<List<ScoreEntry>> boards = ClientArcadeState.boards(pos);
        // Boards are indexed by game ordinal; a game beyond the list sent gets an empty board.
        return g.ordinal() < boards.size() ? boards.get(g.ordinal()) : List.of();
    }
}
