package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The shared coin-op machine frame: a cabinet with the title on its marquee, a {@code sw x sh}
 * screen at (x0, y0) that the subclass fills in {@link #drawContents}, a control panel below it
 * ({@link #drawPanel}), a status ticker, particles (bursts and confetti), screen shake and UI sounds
 * with delayed chimes. {@link #onResult} receives the machine's {@code ShopResultPayload}.
 * Does not pause singleplayer: the machines run on the server.
 */
public abstract class ArcadeShopScreen extends CompatScreen {
    /** Room above the screen: the marquee, its gap and the cabinet edge. */
    protected static final int TOP_H = ArcadeFrame.MARQUEE_H + 10;
    /** The control panel's height, and its gap below the screen. */
    protected static final int PANEL_H = 28;
    protected static final int PANEL_GAP = 6;
    /** How long a status line stays up, the last part fading. */
    private static final long STATUS_MS = 2600L;

    protected final BlockPos pos;
    /** The screen rectangle: set sw/sh in {@link #layout}; x0/y0 are computed by init. */
    protected int x0, y0, sw = 200, sh = 120;
    protected final RandomSource random = RandomSource.create();

    private String statusText = "";
    private int statusColor;
    private long statusAtMs = -1;
    private long shakeUntilMs = -1;
    private final List<Particle> particles = new ArrayList<>();
    private final List<Chime> chimes = new ArrayList<>();

    /** One particle: start, velocity in px/ms, gravity in px/ms², life in ms. */
    private record Particle(float x, float y, float vx, float vy, float gravity, long startMs, long lifeMs, int argb) {}

    private record Chime(long atMs, int kind, float pitch) {}

    protected ArcadeShopScreen(Component title, BlockPos pos) {
        super(title);
        this.pos = pos.immutable();
    }

    /** Sets the screen size ({@code sw}, {@code sh}) for this window size; called first in init. */
    protected void layout(int width, int height) {
    }

    /** Lays out the screen, centring the whole cabinet (marquee, screen and panel) in the window. */
    @Override
    protected void init() {
        layout(width, height);
        // The whole cabinet height. For example, sh = 120 gives TOP_H + 162.
        int total = TOP_H + sh + PANEL_GAP + PANEL_H + 8;
        x0 = (width - sw) / 2;
        // Keeps the marquee at least 4 px below the window top; x0 may go negative when the window
        // is narrower than sw.
        y0 = Math.max(4, (height - total) / 2) + TOP_H;
    }

    /** The screen's contents, drawn over the black glass and under the widgets. */
    protected abstract void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY);

    /** The control panel below the screen; {@code panelTop} is its top edge. By default the wallet. */
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        ArcadeFrame.drawWallet(g, font, x0, panelTop + 2, 70, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
    }

    /** The machine's answer to a request (change, prize, munch). */
    public abstract void onResult(ShopNetworking.ShopResultPayload payload);

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        playChimes(now);
        // Read once per frame so the push and pop below always match, even if the shake ends
        // mid-frame.
        boolean shaking = now < shakeUntilMs;
        if (shaking) {
            // Shake fades over its 350 ms, up to 3 px either way.
            float k = (shakeUntilMs - now) / 350f;
            g.pose().pushMatrix();
            g.pose().translate((random.nextFloat() - 0.5f) * 6f * k, (random.nextFloat() - 0.5f) * 6f * k);
        }
        ArcadeFrame.drawCabinet(g, font, x0, y0, x0 + sw, y0 + sh, title.getString(), PANEL_H);
        drawContents(g, now, mouseX, mouseY);
        drawParticles(g, now);
        // Widgets go over the contents and particles; the status line and CRT go over the widgets.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        drawStatus(g, now);
        ArcadeFrame.drawCrt(g, x0, y0, x0 + sw, y0 + sh);
        drawPanel(g, now, y0 + sh + PANEL_GAP);
        if (shaking) {
            g.pose().popMatrix();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Also played from tick so chimes fire on time between frames. Each one is removed when
        // played, so it never sounds twice.
        playChimes(ArcadeFrame.now());
    }

    @Override
    public void removed() {
        // Nothing queued sounds after the screen closes.
        chimes.clear();
        particles.clear();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- helpers for subclasses ---------------------------------------------------------------

    /** Shows a status line across the screen for a few seconds, replacing the previous one. */
    protected void status(String text, int argb) {
        statusText = text == null ? "" : text;
        statusColor = argb;
        statusAtMs = ArcadeFrame.now();
    }

    /** The current status line, or "" when none is showing. */
    protected String status() {
        // statusAtMs is -1 until status() has been called once.
        return statusAtMs >= 0 && ArcadeFrame.now() - statusAtMs < STATUS_MS ? statusText : "";
    }

    /** A UI sound (not positional). */
    protected void ui(SoundEvent sound, float pitch, float volume) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }

    /** The refusal buzz. */
    protected void buzz() {
        ui(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.7f);
    }

    /** A chime played {@code delayMs} from now: kind 0 a coin chime, 1 a bell, others a chip blip. */
    protected void queueChime(long delayMs, int kind, float pitch) {
        // Stored as an absolute time and played once now reaches it.
        chimes.add(new Chime(ArcadeFrame.now() + delayMs, kind, pitch));
    }

    /** {@code count} sparks flying out of (x, y) at up to {@code speed} px/ms, falling and fading. */
    protected void burst(float x, float y, int count, int argb, float speed) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double angle = random.nextFloat() * Math.PI * 2;
            // The speed is 40 to 100 % of speed, and vy gets an upward bias of 0.3 * speed, since
            // screen y grows downward. Each particle lives 500 to 899 ms.
            float v = speed * (0.4f + 0.6f * random.nextFloat());
            particles.add(new Particle(x, y, (float) Math.cos(angle) * v, (float) Math.sin(angle) * v - speed * 0.3f,
                    0.0004f, now, 500 + random.nextInt(400), argb));
        }
    }

    /** {@code count} rainbow confetti pieces raining down over the screen. */
    protected void confetti(int count) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            float x = x0 + random.nextFloat() * sw;
            int col = ArcadeFrame.rainbow(now, random.nextFloat());
            // Staggered starts so the rain lasts about a second.
            particles.add(new Particle(x, y0 - 4, (random.nextFloat() - 0.5f) * 0.04f, 0.02f + random.nextFloat() * 0.05f,
                    0.00005f, now + random.nextInt(900), 1400 + random.nextInt(900), col));
        }
    }

    /** Shakes the cabinet for 350 ms. */
    protected void shake() {
        shakeUntilMs = ArcadeFrame.now() + 350L;
    }

    /** A panel chip: a framed box {@code w} wide with an item icon and a line of text. */
    protected void chip(GuiGraphicsExtractor g, int x, int y, int w, ItemStack icon, String text, int argb, long now) {
        int h = 20;
        g.fill(x, y, x + w, y + h, 0xE0080810);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(argb, 170));
        // A highlight that slides along the top edge every 2.4 s.
        int sweep = (int) (now % 2400L * (w + 20) / 2400L) - 10;
        // Clamped to stay inside the frame's side borders.
        g.fill(x + Math.max(1, sweep), y + 1, x + Math.min(w - 1, sweep + 10), y + 2, ArcadeFrame.withAlpha(0xFFFFFF, 60));
        ArcadeFrame.itemIcon(g, icon, x + 3, y + 2, 16);
        g.text(font, text, x + 22, y + 6, argb, true);
    }

    // --- internals ----------------------------------------------------------------------------

    private void playChimes(long now) {
        Iterator<Chime> it = chimes.iterator();
        while (it.hasNext()) {
            Chime c = it.next();
            if (c.atMs() <= now) {
                // Removed before playing, so each chime sounds once.
                it.remove();
                SoundEvent sound = switch (c.kind()) {
                    case 0 -> SoundEvents.NOTE_BLOCK_CHIME.value();
                    case 1 -> SoundEvents.NOTE_BLOCK_BELL.value();
                    default -> SoundEvents.NOTE_BLOCK_BIT.value();
                };
                ui(sound, c.pitch(), 0.35f);
            }
        }
    }

    private void drawParticles(GuiGraphicsExtractor g, long now) {
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            long t = now - p.startMs();
            // A delayed confetti start is kept but not drawn yet.
            if (t < 0) continue;
            if (t > p.lifeMs()) {
                it.remove();
                continue;
            }
            float x = p.x() + p.vx() * t;
            // Constant-acceleration motion. For example, burst gravity 0.0004 at t = 500 ms drops
            // an extra 0.5 * 0.0004 * 250000 = 50 px.
            float y = p.y() + p.vy() * t + 0.5f * p.gravity() * t * t;
            // Fully opaque for the first half of life, then linear. For example, at 75 % of life
            // the alpha is 255 * 0.5 = 127.
            int alpha = (int) (255 * Math.min(1f, 2f * (1f - t / (float) p.lifeMs())));
            g.fill((int) x, (int) y, (int) x + 2, (int) y + 2, ArcadeFrame.withAlpha(p.argb(), alpha));
        }
    }

    private void drawStatus(GuiGraphicsExtractor g, long now) {
        String text = status();
        if (text.isEmpty()) return;
        long age = now - statusAtMs;
        // Fully visible for 2 s, then fades over the rest.
        float fade = age < 2000 ? 1f : 1f - (age - 2000) / (float) (STATUS_MS - 2000);
        int w = Math.min(sw - 8, font.width(text) + 16);
        int cx = x0 + sw / 2;
        // Near the top of the screen, clear of the button rows and the big centre readouts.
        int y = y0 + 20;
        g.fill(cx - w / 2, y, cx + w / 2, y + 14, ArcadeFrame.withAlpha(0x000000, (int) (200 * fade)));
        g.outline(cx - w / 2, y, w, 14, ArcadeFrame.withAlpha(statusColor, (int) (220 * fade)));
        // Long text is scaled down to fit within sw - 16; Math.max avoids dividing by a zero
        // width.
        ArcadeFrame.scaledText(g, font, text, cx, y + 3, Math.min(1f, (sw - 16f) / Math.max(1, font.width(text))),
                ArcadeFrame.withAlpha(statusColor, (int) (255 * fade)), true);
    }
}
