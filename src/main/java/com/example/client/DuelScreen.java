/*
 * Runs a local copy of the chosen cabinet game inside a duel and keeps it in step with the
 * server's messages. The constructor builds the round through newGame and shares the held-key set
 * with it. tick counts the countdown down, then advances the game and reports score changes and
 * the finish through input. onState overwrites the countdown and both scores, and onEnd stops the
 * game and switches the view to the result, with refresh swapping LEAVE for CLOSE. While the game
 * runs, drawing reads the own score from the local game; after the result, it reads both from
 * scores.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.duel.DuelManager;
import com.example.network.DuelNetworking;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A versus duel: both players play the same cabinet game, each on their own screen, with the
 * rival's running score beside theirs. After the server's countdown the game runs here; the running
 * score goes to the server every half second ({@link DuelManager#ACTION_SCORE}) and the final one when
 * the game is over ({@link DuelManager#ACTION_DONE}). LEAVE, ESC or closing forfeits
 * ({@link DuelNetworking.LeavePayload}). The result arrives with {@link #onEnd}.
 */
public class DuelScreen extends CompatScreen implements Streamable {
    /**
     * W and H come from CabinetGame, so the translated drawing origin and the click offsets in
     * mouseClicked cover the same W×H field; PANEL_H is the score strip under it.
     */
    private static final int W = CabinetGame.W, H = CabinetGame.H, PANEL_H = 24;
    /**
     * Indexed by EndPayload.reason(); drawing clamps the index to 0..4, so a code of 7 shows
     * "walked_away" and a negative one shows "finished".
     */
    private static final String[] REASONS = {"finished", "forfeit", "disconnect", "timeout", "walked_away"};

    private final DuelNetworking.StartPayload start;
    private final ArcadeGame game;
    @Nullable
    private final CabinetGame play;
    /**
     * Shared by reference with the game through play.held; keyPressed adds keys only while
     * playing, but keyReleased always removes them, so no key stays stuck after play stops.
     */
    private final Set<Integer> held = new HashSet<>();
    /** Ticks left before play, counted down locally between the server's states. */
    private int countdown = 60;
    private final int[] scores = new int[2];
    private final boolean[] done = new boolean[2];
    /**
     * Starting at -1 makes even a score of 0 differ, so the first report goes out at game tick 10.
     */
    private int sentScore = -1;
    /**
     * Makes ACTION_DONE go out only once, however many ticks the game stays over.
     */
    private boolean sentDone;
    @Nullable
    private DuelNetworking.EndPayload end;
    private int x0, y0;
    private NeonButton leave, close;

    public DuelScreen(DuelNetworking.StartPayload start) {
        super(Component.translatable("minigamesarcade.duel.title"));
        this.start = start;
        ArcadeGame g = ArcadeGame.byId(start.game());
        // An unknown game id falls back to SNAKE so the title still resolves; play can still be
        // null if no cabinet screen makes the game.
        this.game = g == null ? ArcadeGame.SNAKE : g;
        this.play = newGame(start.pos(), game);
        if (play != null) play.held = held;
    }

    /** A round of {@code game} as its cabinet's screen makes it, or null for a game no cabinet screen runs. */
    @Nullable
    static CabinetGame newGame(BlockPos pos, ArcadeGame game) {
        // The host screen serves only to call create; games without their own screen type go to
        // the plain menu screen.
        ArcadeMenuScreen host = switch (game) {
            case BLOCK_SLAYER -> new BlockSlayerScreen(pos);
            case BEAR_SNIP -> new BearSnipScreen(pos);
            case BEELINE -> new BeelineScreen(pos);
            default -> new ArcadeMenuScreen(pos);
        };
        // If create throws IllegalArgumentException, the result is null, and the duel then runs
        // with no local game: no input, no score reports, only the server's scores.
        try {
            return host.create(game);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int matchId() {
        return start.match();
    }

    private int side() {
        return start.side();
    }

    /** The countdown and both running scores. */
    public void onState(DuelNetworking.StatePayload payload) {
        countdown = payload.countdown();
        byte[] data = payload.data();
        // Expected layout: an 8-byte seed, score 0, score 1 (4 bytes each) and a flag byte, 17
        // bytes in all. Shorter data leaves scores and done flags as they were, while the
        // countdown still updates. Flag bit 0 marks side 0 as finished, bit 1 side 1.
        if (data.length >= 17) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            buf.getLong(); // the seed
            scores[0] = buf.getInt();
            scores[1] = buf.getInt();
            byte flags = buf.get();
            done[0] = (flags & 1) != 0;
            done[1] = (flags & 2) != 0;
        }
    }

    public void onEnd(DuelNetworking.EndPayload payload) {
        end = payload;
        // These final scores replace the running ones; drawing switches to scores[me] for the own
        // score once end is set.
        scores[0] = payload.score0();
        scores[1] = payload.score1();
        // Can run before init; refresh returns early then, and init calls it again.
        refresh();
    }

    @Override
    protected void init() {
        x0 = (width - W) / 2;
        // Centres the field plus its panel, shifted down 12, but never higher than 14 below the
        // marquee.
        y0 = Math.max(ArcadeFrame.MARQUEE_H + 14, (height - H - PANEL_H) / 2 + 12);
        // The same panel row is recomputed in extractRenderState; both must change together.
        int py = y0 + H + ArcadeFrame.MARQUEE_GAP + 4;
        // LEAVE and CLOSE share one spot; refresh makes exactly one of them visible.
        leave = addRenderableWidget(new NeonButton(x0 + W - 70, py, 66, 16, Component.translatable("minigamesarcade.duel.leave"),
                0xFFFF5252, this::leave));
        close = addRenderableWidget(new NeonButton(x0 + W - 70, py, 66, 16, Component.translatable("minigamesarcade.duel.close"),
                0xFF3EF0FF, this::onClose));
        refresh();
    }

    private void refresh() {
        // onEnd may arrive before init has created the buttons.
        if (leave == null) return;
        leave.visible = end == null;
        close.visible = end != null;
    }

    /** Closing sends the forfeit (see {@link #removed}). */
    private void leave() {
        // Sending the forfeit is left to removed, so LEAVE, ESC and any other close take the same
        // path.
        onClose();
    }

    private boolean playing() {
        // Keys and clicks reach the game only in this state, not during the countdown, after the
        // end, or once the local game is over.
        return end == null && countdown <= 0 && play != null && !play.over;
    }

    private void input(int action, int value) {
        ClientPlayNetworking.send(new DuelNetworking.InputPayload(start.match(), action, value));
    }

    @Override
    public void tick() {
        super.tick();
        // After the result, the game no longer advances and nothing more is sent.
        if (end != null) return;
        // The local count bridges the gaps between state packets; each onState overwrites it.
        if (countdown > 0) {
            countdown--;
            return;
        }
        if (play == null) return;
        if (!play.over) {
            // The screen advances play.ticks itself. Reports go out every 10 client ticks and only
            // on change: a score held at 120 from tick 40 to 60 sends nothing at 50 or 60.
            play.ticks++;
            play.tick();
            if (play.ticks % 10 == 0 && play.score != sentScore) {
                sentScore = play.score;
                input(DuelManager.ACTION_SCORE, play.score);
            }
        }
        // Checked in the same tick the game ends, so ACTION_DONE follows straight after the last
        // step.
        if (play.over && !sentDone) {
            sentDone = true;
            input(DuelManager.ACTION_DONE, play.score);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // ESC is taken before super.keyPressed and goes through leave, so it forfeits even during
        // the countdown.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            leave();
            return true;
        }
        if (playing()) {
            held.add(key);
            play.key(key);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        held.remove(keyCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (playing()) {
            // Converted to field coordinates; clicks outside the field fall through to the
            // buttons.
            double x = event.x() - x0, y = event.y() - y0;
            if (x >= 0 && y >= 0 && x < W && y < H) {
                play.click(x, y, event.button());
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        // Closing mid-duel forfeits it; not sent while disconnecting (the server ends it then).
        if (end == null && minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new DuelNetworking.LeavePayload(start.match()));
        }
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + W, y0 + H, Component.translatable(game.titleKey()).getString(), PANEL_H);
        // Sides are 0 and 1, so the rival is always the other index.
        int me = side(), rival = 1 - side();
        // While the game runs, the own score is read live from the game, not from the server's
        // slower copy.
        int myScore = play != null && end == null ? play.score : scores[me];
        // The scissor and translation let the game draw at 0..W, 0..H, clipped to the field.
        g.enableScissor(x0, y0, x0 + W, y0 + H);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        if (play != null) {
            // The mouse is handed to the game in field coordinates, matching the translated
            // drawing.
            play.mouseX = mouseX - x0;
            play.mouseY = mouseY - y0;
            play.draw(g, font, now);
            String hud = play.hud();
            g.text(font, hud, W - 4 - font.width(hud), 4, 0xFFE6ECFF, true);
        }
        if (countdown > 0 && end == null) {
            g.fill(0, 0, W, H, 0xA0000000);
            // Ticks shown as whole seconds, rounded up: 60 and 41 show 3, 40 shows 2, 1 shows 1.
            ArcadeFrame.neonTitle(g, font, String.valueOf((countdown + 19) / 20), W / 2f, H / 2f - 16, 3f, now);
            if (play != null) ArcadeFrame.scaledText(g, font, play.controls(), W / 2f, H - 14, 0.7f, 0xFFFFFFFF, true);
        } else if (end != null) {
            g.fill(0, 0, W, H, 0xC0000000);
            // A negative winner means a draw.
            String head = end.winner() < 0 ? "minigamesarcade.duel.draw"
                    : end.winner() == me ? "minigamesarcade.duel.won" : "minigamesarcade.duel.lost";
            ArcadeFrame.neonTitle(g, font, Component.translatable(head).getString(), W / 2f, 30, 1.8f, now);
            ArcadeFrame.scaledText(g, font, scores[me] + " : " + scores[rival], W / 2f, 60, 1.6f, 0xFFFFE04A, true);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.duel.reason."
                    + REASONS[Math.max(0, Math.min(REASONS.length - 1, end.reason()))]).getString(), W / 2f, 84, 0.8f, 0xFF8A93A8, true);
            // The payout line appears only to the winner, and only when the payout is positive.
            if (end.winner() == me && end.payout() > 0) {
                ArcadeFrame.scaledText(g, font, Component.translatable(end.tokens() ? "minigamesarcade.duel.payout_tokens"
                        : "minigamesarcade.duel.payout", end.payout()).getString(), W / 2f, 98, 1f, ArcadeFrame.rainbow(now, 0f), true);
            }
        } else if (play != null && play.over) {
            g.fill(0, 0, W, H, 0x90000000);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.duel.waiting").getString(), W / 2f, H / 2f, 1f,
                    0xFFE6ECFF, true);
        }
        g.pose().popMatrix();
        g.disableScissor();
        // Widgets draw after the clipped field and before the CRT overlay, so the overlay covers
        // both.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + W, y0 + H);
        // The panel: my score against the rival's, with their names.
        int py = y0 + H + ArcadeFrame.MARQUEE_GAP + 4;
        String[] names = {start.name0(), start.name1()};
        g.text(font, names[me] + " " + myScore, x0 + 6, py + 4, 0xFFFFE04A, true);
        // A check mark is shown once the rival's done flag from onState is set.
        String theirs = (done[rival] ? "\u2714 " : "") + scores[rival] + " " + names[rival];
        g.text(font, theirs, x0 + W - 76 - font.width(theirs), py + 4, 0xFFFF3EC8, true);
    }

    /** Streamed to watchers while playing. */
    @Nullable
    @Override
    public BlockPos streamPos() {
        // Returning null after the result stops the stream.
        return end == null ? start.pos() : null;
    }

    @Override
    public int[] streamRect() {
        // The field plus a 4-pixel margin, extended down over the panel; the left and top are
        // clamped at 0.
        return new int[]{Math.max(0, x0 - 4), Math.max(0, y0 - 4), W + 8, H + PANEL_H + 14};
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }
}
