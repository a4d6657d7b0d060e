/*
 * Runs the client side of a quiz machine as a small state machine that the server drives. Player
 * input and timers send `QuizNetworking.ActionPayload` messages with action codes 0 to 3. The
 * server's replies arrive through `onQuestion`, `onReveal` and `onEnd`, which overwrite the local
 * state and switch `mode`. The mode then moves from ATTRACT through alternating QUESTION and
 * REVEAL to OVER. `tick` polls the reveal delay and the answer countdown, and calls `refresh` so
 * the start button's visibility and enabled state follow the mode, the wallet and the post-game
 * delay.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.network.QuizNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Quiz machine screen: attract mode with the score table, timed multiple-choice questions and a final result.
 */
public class QuizScreen extends ArcadeShopScreen implements Streamable {
    /**
     * ARGB tile colours, indexed by answer position modulo the array length, so a fifth answer
     * would reuse the first colour.
     */
    private static final int[] ANSWER_COLORS = {
        0xFFFF4A6A,
        0xFF3E9BFF,
        0xFFFFC23A,
        0xFF39D96A
    };
    private static final String[] LETTERS = {"A", "B", "C", "D"};
    /**
     * How long a revealed answer stays on screen, counted from the server's reveal, before the
     * client asks for the next question.
     */
    private static final long REVEAL_MS = 1700;
    
    /**
     * ATTRACT and OVER show the start button and score table, QUESTION accepts answers, and REVEAL
     * waits for the server or for the reveal delay.
     */
    private enum Mode {
        ATTRACT,
        QUESTION,
        REVEAL,
        OVER
    }
    
    private Mode mode = Mode.ATTRACT;
    private List<ScoreEntry> top;
    private int number;
    /**
     * Default shown until the first question or end payload supplies the real count.
     */
    private int total = 10;
    private String question = "";
    private List<String> answers = List.of();
    private long askedMs;
    private int score;
    private int streak;
    /**
     * Both hold -1 when no answer has been picked or revealed yet.
     */
    private int chosen = -1;
    private int correct = -1;
    private int points;
    /**
     * Set to -1 while an answer is sent but unconfirmed, which stops `tick` from requesting the
     * next question before the server's reveal arrives.
     */
    private long revealMs;
    /**
     * Guards the next-question request so it goes out once per reveal rather than on every tick.
     */
    private boolean nextSent;
    private int finalRight;
    private int finalTickets;
    /**
     * Rank of the finished run in the score table, -1 for none; rank 0 also triggers the
     * best-score banner.
     */
    private int finalRank = -1;
    /**
     * Time the result arrived; `refresh` keeps the restart button inactive until 800 ms after it.
     */
    private long overMs;
    private ItemStack token;
    private NeonButton start;

    public QuizScreen(BlockPos pos, List<ScoreEntry> top) {
        super(Component.translatable("block.minigamesarcade.quiz_machine"), pos);
        // Copied into a mutable list; `onEnd` later replaces it with the server's updated table.
        this.top = new ArrayList<>(top);
    }

    @Override
    protected void layout(int width, int height) {
        // The panel keeps a fixed 264 by 172 size whatever the window dimensions.
        this.sw = 264;
        this.sh = 172;
    }

    @Override
    protected void init() {
        super.init();
        this.token = new ItemStack(ArcadeEconomy.playItem());
        // Centred under the panel: x0 + 132 - 60 for a 120-wide button. Its tag shows FREE or the
        // quiz cost.
        this.start = addRenderableWidget(new NeonButton(this.x0 + this.sw / 2 - 60, this.y0 + this.sh - 22, 120, 15,
            Component.translatable("minigamesarcade.quiz.start"), 0xFF39FF6A, this::begin)
            .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.QUIZ_COST)));
        refresh();
    }

    private void refresh() {
        // Server handlers and `tick` can call this before `init` has created the button.
        if (this.start == null) return;
        boolean idle = this.mode == Mode.ATTRACT || this.mode == Mode.OVER;
        this.start.visible = idle;
        // Needs free play or at least one unit in the wallet. After a game it also needs 800 ms
        // since the result.
        this.start.active = idle &&
            (ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 1) &&
            (this.mode != Mode.OVER || ArcadeFrame.now() - overMs > 800);
        this.start.setMessage(Component.translatable(
            this.mode == Mode.OVER ? "minigamesarcade.quiz.again" : "minigamesarcade.quiz.start"));
    }

    private void begin() {
        // Does not change mode itself; the screen waits for `onQuestion`, or for `onEnd` with a
        // failure status.
        ClientPlayNetworking.send(new QuizNetworking.ActionPayload(this.pos, 0, 0, 0));
    }

    private void answer(int i) {
        // Only the first pick per question counts, because the mode leaves QUESTION immediately.
        if (this.mode != Mode.QUESTION || i < 0 || i >= this.answers.size()) return;
        this.chosen = i;
        this.mode = Mode.REVEAL;
        // Switches to REVEAL at once so the chosen tile is highlighted, while -1 holds back the
        // next-question timer until `onReveal` stamps a real time.
        this.revealMs = -1;
        // Sends the question number with the choice so the server and `onReveal` can match the
        // answer to the right question.
        ClientPlayNetworking.send(new QuizNetworking.ActionPayload(this.pos, 1, this.number, i));
    }

    public void onQuestion(QuizNetworking.QuestionPayload payload) {
        this.mode = Mode.QUESTION;
        this.number = payload.number();
        this.total = payload.total();
        this.question = payload.text();
        this.answers = List.copyOf(payload.answers());
        this.score = payload.score();
        this.streak = payload.streak();
        this.chosen = -1;
        this.correct = -1;
        this.points = 0;
        this.nextSent = false;
        // The countdown bar and warning ticks measure from this local arrival time, not from any
        // server time.
        this.askedMs = ArcadeFrame.now();
        // Pitch rises with question number, e.g. question 4 plays at 1.2 + 0.2 = 1.4.
        ui(SoundEvents.NOTE_BLOCK_BIT.value(), 1.2f + 0.05f * this.number, 0.6f);
        refresh();
    }

    public void onReveal(QuizNetworking.RevealPayload payload) {
        // Reveals for any question other than the current one are dropped.
        if (payload.number() != this.number) return;
        this.mode = Mode.REVEAL;
        this.chosen = payload.chosen();
        this.correct = payload.correct();
        this.points = payload.points();
        this.score = payload.score();
        this.streak = payload.streak();
        this.revealMs = ArcadeFrame.now();
        this.nextSent = false;
        if (payload.points() > 0) {
            // Pitch climbs 0.08 per streak step and is capped at streak 8: streak 3 gives 1.24,
            // and any streak of 8 or more gives 1.64.
            ui(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f + 0.08f * Math.min(8, this.streak), 0.7f);
            burst(answerCenterX(this.correct), answerCenterY(this.correct), 16, ANSWER_COLORS[this.correct % ANSWER_COLORS.length], 0.07f);
            if (this.streak >= 3) {
                status(Component.translatable("minigamesarcade.quiz.streak", this.streak).getString(), 0xFFFFB74D);
            }
        } else {
            buzz();
            // A negative chosen index from the server means no answer was given in time.
            if (payload.chosen() < 0) {
                status(Component.translatable("minigamesarcade.quiz.timeout").getString(), 0xFFFF5252);
            }
        }
    }

    public void onEnd(QuizNetworking.EndPayload payload) {
        // Status 1 and status 2 are start failures: the current mode is kept and only a message is
        // shown.
        if (payload.status() == 1) {
            buzz();
            status(Component.translatable("minigamesarcade.coin.need", 1).getString(), 0xFFFFB74D);
            return;
        }
        if (payload.status() == 2) {
            buzz();
            status(Component.translatable("minigamesarcade.quiz.empty").getString(), 0xFFFF5252);
            return;
        }
        // Any other status ends the run and takes the final figures and score table from the
        // payload.
        this.mode = Mode.OVER;
        this.score = payload.score();
        this.finalRight = payload.right();
        this.total = payload.total();
        this.finalTickets = payload.tickets();
        this.finalRank = payload.rank();
        this.top = new ArrayList<>(payload.top());
        this.overMs = ArcadeFrame.now();
        if (payload.tickets() > 0) {
            // Confetti only when tickets were won: 80 particles for a perfect run, 30 otherwise.
            confetti(payload.right() == payload.total() ? 80 : 30);
            ui(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.6f);
        }
        refresh();
    }

    private int answerX(int i) {
        // Two-column grid: with sw 264 each tile is 120 wide, columns start at x0 + 8 and x0 +
        // 136, and rows at y0 + 86 and y0 + 118.
        int w = (this.sw - 24) / 2;
        return this.x0 + 8 + (i % 2) * (w + 8);
    }

    private int answerY(int i) {
        return this.y0 + 86 + (i / 2) * 32;
    }

    private int answerW() {
        return (this.sw - 24) / 2;
    }

    private float answerCenterX(int i) {
        return answerX(i) + answerW() / 2f;
    }

    private float answerCenterY(int i) {
        return answerY(i) + 13;
    }

    /**
     * Uses the same geometry as the drawing code, with 26-pixel-high tiles, so clicks match what
     * is shown; returns -1 over the gaps.
     */
    private int answerAt(double mx, double my) {
        for (int i = 0; i < this.answers.size(); i++) {
            int x = answerX(i);
            int y = answerY(i);
            if (mx >= x && mx < x + answerW() && my >= y && my < y + 26) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button picks an answer; other clicks go to the base screen.
        if (this.mode == Mode.QUESTION && event.button() == 0) {
            int i = answerAt(event.x(), event.y());
            if (i >= 0) {
                ui(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f);
                answer(i);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (this.mode == Mode.QUESTION) {
            // Keys 1 to 4 or A to D map to positions. The size check below makes keys beyond the
            // offered answers fall through.
            int i = switch (key) {
                case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_A -> 0;
                case GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_B -> 1;
                case GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_C -> 2;
                case GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_D -> 3;
                default -> -1;
            };
            if (i >= 0 && i < this.answers.size()) {
                answer(i);
                return true;
            }
        } else if ((key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) && this.start != null && this.start.visible && this.start.active) {
            begin();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();
        long now = ArcadeFrame.now();
        // Fires once the server's reveal is REVEAL_MS old; the mode stays REVEAL until the next
        // question or end payload arrives.
        if (this.mode == Mode.REVEAL && this.revealMs >= 0 && !this.nextSent && now - this.revealMs >= REVEAL_MS) {
            this.nextSent = true;
            ClientPlayNetworking.send(new QuizNetworking.ActionPayload(this.pos, 2, 0, 0));
        }
        if (this.mode == Mode.QUESTION) {
            // Tick sound once per second during the last three seconds.
            long left = ArcadeEconomy.QUIZ_ANSWER_MS - (now - this.askedMs);
            // The test holds while the remaining time sits in the first 50 ms of a whole second,
            // e.g. 2000 to 2049 ms gives 40 % 20 = 0.
            if (left > 0 && left <= 3000 && left / 50 % 20 == 0) ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.4f);
        }
        // Re-run every tick so the button reacts to wallet changes and to the post-game delay
        // running out.
        refresh();
    }

    @Override
    public void removed() {
        // Leaving during a question or reveal sends action 3 to the server, but only while a
        // connection exists.
        if (this.minecraft != null && this.minecraft.getConnection() != null &&
            this.mode != Mode.ATTRACT && this.mode != Mode.OVER) {
            ClientPlayNetworking.send(new QuizNetworking.ActionPayload(this.pos, 3, 0, 0));
        }
        super.removed();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x1 = this.x0 + this.sw;
        g.fillGradient(this.x0, this.y0, x1, this.y0 + this.sh, 0xFF1A0B3A, 0xFF0A0620);
        int cx = this.x0 + this.sw / 2;
        if (this.mode == Mode.ATTRACT || this.mode == Mode.OVER) {
            drawAttract(g, now, cx);
            return;
        }
        ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.number", this.number + 1, this.total).getString(),
            this.x0 + 34, this.y0 + 5, 0.75f, 0xFF3EF0FF, false);
        ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.score", this.score).getString(),
            x1 - 40, this.y0 + 5, 0.75f, 0xFFFFD54F, false);
        if (this.streak >= 2) {
            ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.streak_short", this.streak).getString(),
                cx, this.y0 + 5, 0.7f, ArcadeFrame.rainbow(now, 0), false);
        }
        // Outside QUESTION the bar is empty, so a reveal shows no remaining time.
        long left = this.mode == Mode.QUESTION ? Math.max(0, ArcadeEconomy.QUIZ_ANSWER_MS - (now - this.askedMs)) : 0;
        float frac = this.mode == Mode.QUESTION ? left / (float) ArcadeEconomy.QUIZ_ANSWER_MS : 0f;
        int barX0 = this.x0 + 8;
        int barX1 = x1 - 8;
        g.fill(barX0, this.y0 + 16, barX1, this.y0 + 20, 0xFF20203A);
        // Green above half the time, amber above a fifth, red below that.
        int barCol = frac > 0.5f ? 0xFF39FF6A : frac > 0.2f ? 0xFFFFB74D : 0xFFFF5252;
        g.fill(barX0, this.y0 + 16, barX0 + (int) ((barX1 - barX0) * frac), this.y0 + 20, barCol);
        // Wraps to the width that fits 244 screen pixels at scale 0.9. If that needs more than
        // four lines, it re-wraps for scale 0.75.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(this.question), (int) ((this.sw - 20) / 0.9f));
        float scale = lines.size() > 4 ? 0.75f : 0.9f;
        if (lines.size() > 4) {
            lines = this.font.split(Component.literal(this.question), (int) ((this.sw - 20) / scale));
        }
        // Short questions move down 5 pixels per line below four, e.g. two lines start at y0 + 38.
        // At most five lines are drawn.
        int qy = this.y0 + 28 + Math.max(0, 4 - lines.size()) * 5;
        for (FormattedCharSequence line : lines.subList(0, Math.min(5, lines.size()))) {
            int w = this.font.width(line);
            g.pose().pushMatrix();
            g.pose().translate(cx - w * scale / 2f, qy);
            g.pose().scale(scale, scale);
            g.text(this.font, line, 0, 0, 0xFFE6ECFF, true);
            g.pose().popMatrix();
            qy += 11 * scale + 1;
        }
        int hover = this.mode == Mode.QUESTION ? answerAt(mouseX, mouseY) : -1;
        for (int i = 0; i < this.answers.size(); i++) {
            int ax = answerX(i);
            int ay = answerY(i);
            int aw = answerW();
            int col = ANSWER_COLORS[i % ANSWER_COLORS.length];
            // Hovered tiles brighten from alpha 48 to 112.
            int fill = ArcadeFrame.withAlpha(col & 0xFFFFFF, i == hover ? 112 : 48);
            int edge = col;
            // Correct and wrong colouring waits for the server's correct index; until then only
            // the chosen tile is tinted, at alpha 144.
            boolean revealed = this.mode == Mode.REVEAL && this.correct >= 0;
            if (revealed) {
                if (i == this.correct) {
                    // The correct tile alternates between two alphas every 150 ms.
                    fill = (now / 150) % 2 == 0 ? 0xC039FF6A : 0x9039FF6A;
                    edge = 0xFF39FF6A;
                } else if (i == this.chosen) {
                    fill = 0xA0FF3030;
                    edge = 0xFFFF3030;
                } else {
                    fill = 0x40202030;
                    edge = 0xFF404050;
                }
            } else if (this.mode == Mode.REVEAL && i == this.chosen) {
                fill = ArcadeFrame.withAlpha(col & 0xFFFFFF, 144);
            }
            g.fill(ax, ay, ax + aw, ay + 26, fill);
            g.outline(ax, ay, aw, 26, edge);
            g.fill(ax + 2, ay + 2, ax + 14, ay + 24, ArcadeFrame.withAlpha(col & 0xFFFFFF, 192));
            ArcadeFrame.scaledText(g, this.font, LETTERS[i], ax + 8, ay + 9, 1.0f, 0xFFFFFFFF, false);
            String text = this.answers.get(i);
            float maxW = aw - 20;
            // Text scale is at most 0.85 and shrinks to fit aw - 20 = 100 pixels, e.g. 200-pixel
            // text draws at 0.5. The max of 1 keeps empty text from dividing by zero.
            float s = Math.min(0.85f, maxW / Math.max(1, this.font.width(text)));
            ArcadeFrame.scaledText(g, this.font, text, ax + 16 + (aw - 18) / 2f, ay + 13 - 4f * s, s, 0xFFFFFFFF, false);
        }
        if (this.mode == Mode.REVEAL && this.revealMs >= 0 && this.points > 0) {
            // Over 600 ms the points label rises 10 pixels and grows from scale 1.0 to 1.3.
            float t = Math.min(1f, (now - this.revealMs) / 600f);
            int c = this.correct;
            ArcadeFrame.scaledText(g, this.font, "+" + this.points, answerCenterX(c), answerY(c) - 4 - 10 * t, 1.0f + 0.3f * t, 0xFFFFD54F, true);
        }
    }

    private void drawAttract(GuiGraphicsExtractor g, long now, int cx) {
        if (this.mode == Mode.OVER) {
            ArcadeFrame.neonTitle(g, this.font, Component.translatable("minigamesarcade.quiz.over").getString(), cx, this.y0 + 18, 1.3f, now);
            ArcadeFrame.scaledText(g, this.font, String.valueOf(this.score), cx, this.y0 + 34, 2.0f, 0xFFFFD54F, true);
            ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.right", this.finalRight, this.total).getString(),
                cx, this.y0 + 54, 0.8f, 0xFFE6ECFF, false);
            String prize = this.finalTickets > 0
                ? Component.translatable("minigamesarcade.quiz.tickets", this.finalTickets).getString()
                : Component.translatable("minigamesarcade.quiz.no_tickets").getString();
            ArcadeFrame.scaledText(g, this.font, prize, cx, this.y0 + 65, 0.8f, this.finalTickets > 0 ? 0xFF39FF6A : 0xFF8A93A8, false);
            if (this.finalRank == 0) {
                ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.best").getString(), cx, this.y0 + 76, 0.8f, ArcadeFrame.rainbow(now, 0), true);
            }
        } else {
            ArcadeFrame.neonTitle(g, this.font, Component.translatable("minigamesarcade.quiz.title").getString(), cx, this.y0 + 22, 1.6f, now);
            ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.blurb", 10, 15L).getString(),
                cx, this.y0 + 42, 0.65f, 0xFFE6ECFF, false);
            StringBuilder tiers = new StringBuilder();
            // Builds entries like "minScore = tickets", separated by three spaces.
            for (ArcadeEconomy.Tier t : ArcadeEconomy.QUIZ_TIERS) {
                if (!tiers.isEmpty()) tiers.append("   ");
                tiers.append(t.minScore()).append(" = ").append(t.tickets());
            }
            ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.tiers", tiers.toString()).getString(),
                cx, this.y0 + 54, 0.55f, 0xFFFFB74D, false);
        }
        if (!this.top.isEmpty()) {
            // Only a finished run highlights its own row.
            ArcadeFrame.drawScoreTable(g, this.font, this.top, cx, this.y0 + 88, this.mode == Mode.OVER ? this.finalRank : -1);
        } else {
            ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.no_scores").getString(), cx, this.y0 + 104, 0.7f, 0xFF8A93A8, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        chip(g, this.x0, panelTop + 2, 70, this.token, ClientArcadeState.freePlay() ? "FREE" : "x " + tokens, 0xFFFFD54F, now);
        ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.quiz.hint").getString(),
            this.x0 + this.sw / 2f + 36, panelTop + 9, 0.6f, 0xFF8A93A8, false);
    }

    /**
     * Shop results are deliberately ignored on this screen.
     */
    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {}

    @Override
    public BlockPos streamPos() {
        return this.pos;
    }

    @Override
    public int[] streamRect() {
        int x = Math.max(0, this.x0 - 12);
        // The streamed rectangle is the panel plus margins: 12 pixels on each side, 32 above, and
        // 52 below, clamped to the screen. It is returned as x, y, width, height.
        int y = Math.max(0, this.y0 - 22 - 10);
        return new int[] {x, y, Math.min(this.width - x, this.sw + 24), Math.min(this.height - y, this.sh + 22 + 28 + 24)};
    }
}
