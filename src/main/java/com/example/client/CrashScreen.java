/*
 * Client screen for a rocket crash betting game at one block position, driven by server state
 * packets. Bet buttons and Space or Enter send action payloads to the server. Each reply reaches
 * onState, which updates the shared round fields: phase, bet, multipliers, payout and the local
 * launch and end times. drawContents rebuilds every frame from those fields and the client clock,
 * through shownFlightMs and exploded. refresh, called on every tick and after every state,
 * switches between the bet row and the cash-out button.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.spectate.Streamable;
import com.example.network.CrashNetworking;
import com.example.network.ShopNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** Rocket Crash: bet, watch the multiplier climb, and cash out before the rocket explodes. */
public class CrashScreen extends ArcadeShopScreen implements Streamable {

    /**
     * Used for the first bet button, a live curve, the live big number, and history chips from
     * x2.00 up to x9.99.
     */
    private static final int GREEN = 0xFF39FF6A;
    /**
     * Example: cash-out shown at 1000 ms of flight with the crash at 11000 ms leaves 10000 ms, so
     * the replay runs 4 times faster and takes 2500 ms.
     */
    private static final long REVEAL_MAX_MS = 2500L; // cap on the post-cashout replay

    /** 1 launching, 2 flying, 3 exploded, 4 cashed out. 0 before the first state arrives. */
    private int phase = 0;
    /**
     * Stake as reported by the server, used for the live payout preview.
     */
    private int bet;
    /**
     * Absolute client time of liftoff, so countdown and flight are timed on this client's clock.
     */
    private long launchAtMs;
    /**
     * Multipliers are stored times 100, so 250 means x2.50; zero means not yet known.
     */
    private int crashX100;
    private int cashX100;
    private int paid;
    /**
     * A value of -1 means no round end has been recorded, and shownFlightMs then returns 0.
     */
    private long overAtMs = -1L;
    private long overFlightMs;
    /**
     * Keeps the explosion effects to once per round; the phase 1 case of onState clears it.
     */
    private boolean boomShown;

    /**
     * Replaced wholesale by every state packet; only the first eight entries are drawn.
     */
    private List<Integer> history = new ArrayList<>();
    /**
     * Reused by Space and Enter to relaunch, and quoted in the not-enough-tokens message.
     */
    private int lastBet = ArcadeEconomy.CRASH_BETS[0];
    /**
     * Index into CRASH_AUTO, sent with each launch; an entry of 0 shows as off.
     */
    private int autoIndex;
    /**
     * -1 after a new round, the last countdown second once one has ticked, and 0 after the launch
     * sound has played.
     */
    private int lastCountdown = -1;
    private ItemStack token;

    private final NeonButton[] bets = new NeonButton[ArcadeEconomy.CRASH_BETS.length];
    private NeonButton cash;
    private NeonButton auto;

    public CrashScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.crash_rocket"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        this.sw = 248;
        this.sh = 160;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        // The button row sits 22 px above the bottom of the screen area.
        int by = y0 + sh - 22;
        int n = bets.length;
        int bw = 52;
        int gap = 4;
        int autoW = 60;
        // Example with three bets: 3*52 + 2*4 + 4 + 60 = 228, so the row starts (248 - 228) / 2 =
        // 10 px in.
        int total = n * bw + (n - 1) * gap + gap + autoW;
        int left = x0 + (sw - total) / 2;
        // Colours repeat if there are more bets than colours.
        int[] colors = {GREEN, 0xFF3EF0FF, 0xFFFF3EC8};
        for (int i = 0; i < n; i++) {
            final int amount = ArcadeEconomy.CRASH_BETS[i];
            // Each button captures its own amount; its tag shows FREE while free play is on.
            bets[i] = addRenderableWidget(new NeonButton(left + i * (bw + gap), by, bw, 15,
                    Component.translatable("minigamesarcade.crash.bet"),
                    colors[i % colors.length], () -> launch(amount))
                    .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(amount)));
        }
        auto = addRenderableWidget(new NeonButton(left + n * (bw + gap), by, autoW, 15,
                autoLabel(), 0xFFFFB74D, this::cycleAuto));
        // The cash button overlaps the bet row, which refresh hides while it is visible.
        cash = addRenderableWidget(new NeonButton(x0 + sw / 2 - 60, by, 120, 15,
                Component.translatable("minigamesarcade.crash.cash"), 0xFFFFD54F, this::cashOut)
                .tag(() -> "SPACE"));
        // Sets the first visibility now, not at the next tick.
        refresh();
    }

    private Component autoLabel() {
        int a = ArcadeEconomy.CRASH_AUTO[autoIndex];
        if (a == 0) return Component.translatable("minigamesarcade.crash.auto_off");
        return Component.translatable("minigamesarcade.crash.auto", fmt(a));
    }

    private void cycleAuto() {
        // Wraps back to the first entry after the last.
        autoIndex = (autoIndex + 1) % ArcadeEconomy.CRASH_AUTO.length;
        auto.setMessage(autoLabel());
    }

    /**
     * Example: 105 becomes "x1.05" and 1230 becomes "x12.30".
     */
    private static String fmt(int x100) {
        return "x" + (x100 / 100) + "." + String.format("%02d", x100 % 100);
    }

    private boolean live() {
        return phase == 1 || phase == 2;
    }

    private boolean canPay(int tokens) {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= tokens;
    }

    private void refresh() {
        // A state packet can arrive before init has built the buttons.
        if (cash == null) return;
        long now = ArcadeFrame.now();
        boolean live = live();
        // The cash button stays inactive through the launch countdown.
        boolean flying = live && now >= launchAtMs;
        for (int i = 0; i < bets.length; i++) {
            bets[i].visible = !live;
            bets[i].active = !live && canPay(ArcadeEconomy.CRASH_BETS[i]);
        }
        auto.visible = !live;
        cash.visible = live;
        cash.active = flying;
    }

    private void launch(int amount) {
        lastBet = amount;
        // Action code 0 launches with the stake and the selected auto value.
        ClientPlayNetworking.send(new CrashNetworking.ActionPayload(pos, 0, amount,
                ArcadeEconomy.CRASH_AUTO[autoIndex]));
    }

    /** Cash out is disabled until the rocket is actually moving. */
    private void cashOut() {
        // Applies the same liftoff check as cash.active, because the key path skips the button.
        if (live() && ArcadeFrame.now() >= launchAtMs) {
            ClientPlayNetworking.send(new CrashNetworking.ActionPayload(pos, 1, 0, 0));
        }
    }

    public void onState(CrashNetworking.StatePayload state) {
        long now = ArcadeFrame.now();
        history = new ArrayList<>(state.history());
        // Result 1 is a rejection: phase and round fields are left alone, and the player only
        // hears a buzz and sees how much is needed.
        if (state.result() == 1) {
            buzz();
            status(Component.translatable("minigamesarcade.coin.need", lastBet).getString(), 0xFFFFB74D);
            refresh();
            return;
        }
        switch (state.phase()) {
            case 1 -> {
                phase = state.phase();
                bet = state.bet();
                launchAtMs = now + state.launchInMs();
                // Clears every result field from the previous round so the new curve starts clean.
                crashX100 = 0;
                cashX100 = 0;
                paid = 0;
                overAtMs = -1L;
                boomShown = false;
                lastCountdown = -1;
            }
            case 3, 4 -> {
                // The end is recorded only on leaving a live or initial phase, so a repeated end
                // packet cannot restart the replay. If the first packet is already an end,
                // launchAtMs is 0, so overFlightMs becomes the whole clock value and a cash-out
                // replay shows the crash point at once.
                if (live() || phase == 0) { // remember how far the shown flight got when the result arrived
                    overAtMs = now;
                    overFlightMs = Math.max(0L, now - launchAtMs);
                }
                phase = state.phase();
                bet = state.bet();
                crashX100 = state.crashX100();
                cashX100 = state.cashX100();
                paid = state.paid();
                if (phase == 4) {
                    // A cash-out of x5.00 or more gets 60 particles and the level-up sound instead
                    // of 24.
                    confetti(cashX100 >= 500 ? 60 : 24);
                    ui(cashX100 >= 500 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F, 0.6F);
                    status(Component.translatable("minigamesarcade.crash.won", paid).getString(), 0xFFFFD54F);
                }
            }
            // Other phases, such as 2, only store the number; the timing from phase 1 carries on.
            default -> phase = state.phase();
        }
        refresh();
    }

    /** The flight time to draw at. After a cash-out the curve keeps gliding on to the crash point,
     *  sped up so the replay takes at most REVEAL_MAX_MS. */
    private long shownFlightMs(long now) {
        // During the countdown now - launchAtMs is negative, so this clamps to 0.
        if (live()) return Math.max(0L, now - launchAtMs);
        if (overAtMs < 0L) return 0L;
        if (phase == 3) return ArcadeEconomy.crashFlightMs(crashX100);
        long crashAt = ArcadeEconomy.crashFlightMs(crashX100);
        long since = now - overAtMs;
        // The time still left between the shown cash-out point and the crash.
        long remaining = Math.max(0L, crashAt - overFlightMs);
        double speed = remaining > REVEAL_MAX_MS ? (double) remaining / REVEAL_MAX_MS : 1.0;
        // Capped, so the replay stops exactly at the crash point.
        return Math.min(crashAt, overFlightMs + (long) (since * speed));
    }

    private boolean exploded(long now) {
        if (phase == 3) return true;
        // After a cash-out, the rocket explodes only once the replay reaches the crash point.
        return phase == 4 && shownFlightMs(now) >= ArcadeEconomy.crashFlightMs(crashX100);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Both keys are consumed even when nothing can be sent.
        if (key == InputConstants.KEY_SPACE || key == InputConstants.KEY_RETURN) {
            if (live()) cashOut();
            else if (canPay(lastBet)) launch(lastBet);
            return true;
        }
        // A cycles auto only between rounds, matching the auto button being hidden during a live
        // round.
        if (key == InputConstants.KEY_A && !live()) {
            cycleAuto();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // No leave action is sent when the connection is already gone; action code 2 is sent
        // otherwise.
        if (minecraft != null && minecraft.getConnection() != null) {
            ClientPlayNetworking.send(new CrashNetworking.ActionPayload(pos, 2, 0, 0));
        }
        super.removed();
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing each tick enables the cash button when the countdown runs out, with no packet
        // needed.
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x1 = x0 + sw;
        // Deep space.
        g.fillGradient(x0, y0, x1, y0 + sh, 0xFF070A24, 0xFF1A0B2E);
        for (int i = 0; i < 40; i++) {
            // Star positions are fixed by index, so they stay put between frames.
            int sx = x0 + (int) (((i * 97L + 13L)) % sw);
            int sy = y0 + (int) (((i * 61L + 7L)) % (sh - 30));
            // tw ranges from 20 to 220, so the clamp keeps every star at alpha 40 or more.
            int tw = (int) (120.0 + 100.0 * Math.sin(now / 400.0 + i));
            g.fill(sx, sy, sx + 1, sy + 1, ArcadeFrame.withAlpha(0xFFFFFF, Math.max(40, Math.min(255, tw))));
        }

        // Plot area.
        int gx0 = x0 + 24;
        int gx1 = x1 - 10;
        int gy0 = y0 + 20;
        int gy1 = y0 + sh - 32;
        // Axes.
        g.fill(gx0, gy1, gx1, gy1 + 1, 0x80FFFFFF);
        g.fill(gx0, gy0, gx0 + 1, gy1, 0x80FFFFFF);

        long flight = shownFlightMs(now);
        int mult = ArcadeEconomy.crashMultiplier(flight);
        // The displayed value jumps to the exact crash multiplier, not the sampled curve value.
        if (phase == 3 || exploded(now)) mult = crashX100; // snap to the crash itself
        boolean started = phase != 0;

        // Scale: always show the current multiplier with headroom.
        double maxT = Math.max(8000.0, flight * 1.1);
        // Example: at x4.00 the top of the scale is 4.6; it never drops below 2.
        double maxM = Math.max(2.0, (mult / 100.0) * 1.15);
        // Y gridlines at nice values.
        for (double m : new double[]{1, 1.5, 2, 3, 5, 10, 20, 50}) {
            // The values rise, so the first one above the scale ends the loop.
            if (m > maxM) break;
            // Multiplier 1 maps to the axis at gy1 and maxM to the top at gy0.
            int y = gy1 - (int) ((m - 1) / (maxM - 1) * (gy1 - gy0));
            g.fill(gx0 - 2, y, gx1, y + 1, 0x18FFFFFF);
            // Whole values print as "2x", others as "1.5x".
            ArcadeFrame.scaledText(g, font, m == Math.floor(m) ? (int) m + "x" : (m + "x"), gx0 - 11, y - 2, 0.5F, 0xFF8A93A8, false);
        }

        boolean exploded = exploded(now);
        int curveColor = exploded ? 0xFFFF5252 : phase == 4 ? 0xFFFFD54F : GREEN;
        float tipX = gx0, tipY = gy1;
        if (started && (!live() || now >= launchAtMs) && flight > 0L) {
            // The curve, sampled in fixed steps.
            int steps = 80;
            for (int i = 0; i <= steps; i++) {
                // 81 samples from time 0 to the shown flight time.
                long t = flight * i / steps;
                // Clamped to mult so that after the crash snap the curve never rises past the
                // crash value.
                double m = Math.min(mult / 100.0, ArcadeEconomy.crashMultiplier(t) / 100.0);
                float px = gx0 + (float) (t / maxT * (gx1 - gx0));
                float py = gy1 - (float) ((m - 1) / (maxM - 1) * (gy1 - gy0));
                // A faint column under each sample fills the area below the curve.
                g.fill((int) px, (int) py, (int) px + 2, gy1, ArcadeFrame.withAlpha(curveColor & 0xFFFFFF, 0x22));
                g.fill((int) px, (int) py - 1, (int) px + 2, (int) py + 1, curveColor);
                tipX = px;
                tipY = py;
            }
            // Cash-out marker.
            if (cashX100 > 0) {
                // The marker sits at the flight time at which the cash-out multiplier was reached.
                long ct = ArcadeEconomy.crashFlightMs(cashX100);
                float cx = gx0 + (float) (ct / maxT * (gx1 - gx0));
                float cy = gy1 - (float) ((cashX100 / 100.0 - 1) / (maxM - 1) * (gy1 - gy0));
                ArcadeFrame.disc(g, cx, cy, 3.0F, 0xFFFFD54F);
            }
        }

        if (exploded) {
            if (!boomShown) {
                boomShown = true;
                burst(tipX, tipY, 40, 0xFFFF8A2B, 0.12F);
                burst(tipX, tipY, 20, 0xFFFFE04A, 0.08F);
                if (phase == 3) {
                    shake();
                    ui(SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 0.4F);
                } else {
                    ui(SoundEvents.FIREWORK_ROCKET_BLAST, 1.0F, 0.5F);
                }
            }
        } else {
            // The rocket draws on the curve tip, tilting steeper as the multiplier climbs.
            float angle = started && flight > 0L ? -0.6F - Math.min(0.5F, mult / 1000.0F) : -1.5708F;
            float rx = started ? tipX : gx0 + 6;
            float ry = started ? tipY : gy1 - 6;
            rocket(g, rx, ry, angle, now, live() && now >= launchAtMs);
        }

        int cx = x0 + sw / 2;
        if (phase == 1 && now < launchAtMs) {
            // Rounded up, so 2400 ms left shows 3.
            int secs = (int) Math.ceil((launchAtMs - now) / 1000.0);
            // The tick sound plays once per second change, not every frame.
            if (secs != lastCountdown) {
                lastCountdown = secs;
                ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4F, 0.6F);
            }
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.liftoff", secs).getString(), cx, y0 + 46, 1.6F, 0xFFFFB74D, true);
        } else if (lastCountdown > 0 && live()) {
            lastCountdown = 0;
            ui(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0F, 0.7F);
        }

        // The big number.
        if (started && (phase != 1 || now >= launchAtMs)) {
            int color = exploded ? 0xFFFF5252 : phase == 4 ? 0xFFFFD54F : GREEN;
            float pulse = live() ? 1F + 0.05F * (float) Math.sin(now / 90.0) : 1F;
            ArcadeFrame.scaledText(g, font, fmt(mult), cx, y0 + 40, 2.2F * pulse, color, true);
            if (phase == 3) {
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.crashed").getString(), cx, y0 + 64, 1.0F, 0xFFFF5252, true);
            } else if (phase == 4) {
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.cashed", fmt(cashX100), paid).getString(), cx, y0 + 64, 0.9F, 0xFFFFD54F, true);
                if (exploded) {
                    // Where the rocket would have crashed.
                    ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.would", fmt(crashX100)).getString(), cx, y0 + 76, 0.65F, 0xFF8A93A8, false);
                }
            } else if (live()) {
                // Preview of what cashing out at the current multiplier would pay for this stake.
                int pays = ArcadeEconomy.crashTickets(bet, mult);
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.pays", pays).getString(), cx, y0 + 64, 0.8F, 0xFFE6ECFF, false);
            }
        } else if (!started) {
            ArcadeFrame.neonTitle(g, font, Component.translatable("minigamesarcade.crash.title").getString(), cx, y0 + 46, 1.6F, now);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.pick").getString(), cx, y0 + 72, 0.7F, 0xFFE6ECFF, false);
        }

        // History strip along the top.
        int hx = x0 + 6;
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            int x100 = history.get(i);
            String s = fmt(x100);
            // Each chip is sized to its text at 0.6 scale plus 6 px padding.
            int w = (int) (font.width(s) * 0.6F) + 6;
            // Gold from x10.00, green from x2.00, red below.
            int col = x100 >= 1000 ? 0xFFFFD54F : x100 >= 200 ? GREEN : 0xFFFF5252;
            g.fill(hx, y0 + 5, hx + w, y0 + 14, 0xC0080810);
            g.outline(hx, y0 + 5, w, 9, ArcadeFrame.withAlpha(col, 0xC0));
            ArcadeFrame.scaledText(g, font, s, hx + w / 2.0F, y0 + 7, 0.6F, col, false);
            hx += w + 3;
        }
    }

    /** A rocket, drawn symmetric about +x so rotating by the curve angle aims it. */
    private void rocket(GuiGraphicsExtractor g, float x, float y, float angle, long now, boolean burning) {
        // Push and pop keep the rotation from reaching the rest of the frame.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(angle);
        if (burning) { // flame trailing the body (-x)
            // The flame length steps through 5 to 8 px, changing every 40 ms.
            int len = 5 + (int) ((now / 40) % 4);
            g.fill(-6 - len, -2, -6, 2, 0xFFFF8A2B);
            g.fill(-6 - len / 2, -1, -6, 1, 0xFFFFE04A);
        }
        g.fill(-6, -3, 4, 3, 0xFFE8ECF4); // body
        g.fill(-6, -3, -3, 3, 0xFFB8BEC8); // shade
        g.fill(4, -2, 7, 2, 0xFFE8283A); // nose
        g.fill(7, -1, 8, 1, 0xFFE8283A);
        g.fill(-1, -1, 1, 1, 0xFF3EB8FF); // window
        g.fill(-7, -5, -3, -3, 0xFFE8283A); // fins
        g.fill(-7, 3, -3, 5, 0xFFE8283A);
        g.pose().popMatrix();
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        // Shows the token count, or FREE in free play.
        chip(g, x0, panelTop + 2, 70, token, ClientArcadeState.freePlay() ? "FREE" : "x " + tokens, 0xFFFFD54F, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.crash.hint").getString(),
                x0 + sw / 2.0F + 36, panelTop + 9, 0.6F, 0xFF8A93A8, false);
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Crash returns nothing; the state packets carry everything.
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }

    @Override
    public int[] streamRect() {
        // The returned array holds x, y, width and height: the screen area plus margins above and
        // below, clipped to the window.
        int x = Math.max(0, x0 - 12);
        int y = Math.max(0, y0 - 22 - 10);
        return new int[]{x, y, Math.min(width - x, sw + 24), Math.min(height - y, sh + 22 + 28 + 24)};
    }
}
