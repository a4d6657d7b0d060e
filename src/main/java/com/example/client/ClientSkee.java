/*
 * Runs the client side of a skee-ball lane: it mirrors the server's session state, turns holding
 * and releasing the use key into charge and throw messages, and draws the HUD panel and throw
 * gauge. Server packets reach onState, onFx and the animation receiver, each rescheduled onto the
 * client thread, and they write the static fields that tick, hud and drawThrowHud read every tick
 * or frame. The meter spec is rebuilt from each state packet's ball seed, so the gauge always
 * follows the latest seed. reset clears a session so a new one starts clean.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SkeeMeter;
import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.HudElementRegistry;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.network.SkeeNetworking;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public final class ClientSkee {
    /**
     * Lane start position from the last state packet; kept after a session ends, but playingAt
     * only exposes it while active.
     */
    @Nullable private static BlockPos lane;
    private static boolean active;
    /**
     * Balls thrown so far; drives both the ready check in tick and the filled pips in hud.
     */
    private static int thrown;
    private static int resolved;
    private static int score;
    private static boolean inFlight;
    private static boolean charging;
    /**
     * Wall-clock start of the current charge; both the meter value and the held duration are
     * measured from it.
     */
    private static long chargeStartMs;
    private static long lastThrowMs;
    /**
     * Zero means no throw feedback yet, which hud checks so it shows no result line before the
     * first ball.
     */
    private static long lastFxMs;
    private static int lastPoints;
    private static String lastRing = "";
    /**
     * When the session ended locally; hud keeps the summary up for 5000 ms after this.
     */
    private static long endShownMs;
    private static int endScore;
    private static int endTickets;
    /**
     * Starts at -1 so the first half sweep index of every charge differs and plays a tick sound.
     */
    private static int lastHalfSweep = -1;

    /**
     * Seed 0 until the first state packet supplies the real ball seed.
     */
    private static SkeeMeter.Spec spec = SkeeMeter.spec(0L);

    // After a throw, keep showing the meter frozen at the released value so the player
    // can see where they launched.
    private static double releasedMeter = -1;
    /**
     * Release time; the frozen gauge fades out over the 900 ms after it.
     */
    private static long releasedMs;
    private static SkeeMeter.Spec releasedSpec = spec;
    private static double releasedAim;
    private static long releasedHold;

    private ClientSkee() {}

    @Nullable
    public static BlockPos playingAt() {
        return active ? lane : null;
    }

    public static void reset() {
        SkeeThrowAnim.clear();
        active = false;
        lane = null;
        charging = false;
        inFlight = false;
        endShownMs = 0L;
        releasedMeter = -1;
    }

    /**
     * Every receiver hands its work to the client thread with execute, so packet handlers never
     * touch the static fields while tick or hud is reading them.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.StatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> onState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.FxPayload.TYPE, (payload, context) ->
                context.client().execute(() -> onFx(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.AnimPayload.TYPE, (payload, context) ->
                context.client().execute(() -> SkeeThrowAnim.set(payload.entityId(), payload.phase())));
        ClientTickEvents.END_CLIENT_TICK.register(ClientSkee::tick);
        HudElementRegistry.addLast(
                ResourceLocation.fromNamespaceAndPath("minigamesarcade", "skee_hud"),
                ClientSkee::hud);
    }

    private static void onState(SkeeNetworking.StatePayload p) {
        // Read before active is overwritten so the active-to-inactive change is seen exactly once
        // and the summary is set up only on that transition.
        boolean wasActive = active;
        lane = p.lane();
        active = p.active();
        thrown = p.thrown();
        resolved = p.resolved();
        score = p.score();
        inFlight = p.inFlight();
        spec = SkeeMeter.spec(p.ballSeed());
        if (!active) {
            // Besides clearing the flag, this tells the server the charge ended, if a charge was
            // running when the session stopped.
            stopCharging();
            if (wasActive) {
                // Session just ended server-side: a summary lingers in the HUD.
                endShownMs = System.currentTimeMillis();
                endScore = score;
                // The ticket count is worked out locally from the final score rather than taken
                // from the packet.
                endTickets = com.example.arcade.ArcadeEconomy.skeeTickets(score);
            }
        }
    }

    /**
     * Feedback for one ball: every lane's block entity in the loaded level gets its score panel
     * updated, but only packets for this player's lane feed the HUD.
     */
    private static void onFx(SkeeNetworking.FxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = System.currentTimeMillis();
        boolean mine = p.lane().equals(lane);

        // Lane score panel readout (anyone can see it).
        if (mc.level.getBlockEntity(p.lane()) instanceof SkeeLaneBlockEntity be) {
            // A non-negative ticket count marks the end of a session; a negative one means this is
            // an ordinary ball result.
            if (p.tickets() >= 0) {
                // Session-over marker → the summary popup.
                be.endUntilMs = now + 4500;
                be.endTickets = p.tickets();
            } else {
                // Big results flash longer: 50 points gives 1600 ms, 40 points gives 900 ms.
                be.flashUntilMs = now + (p.points() >= 50 ? 1600 : 900);
                be.flashColor = ringColor(p.ring());
                // A scoring ball shows as "+40" and the like; zero points shows the translated
                // ring name instead.
                String text = p.points() > 0 ? "+" + p.points()
                        : Component.translatable("minigamesarcade.skee.ring." + p.ring()).getString();
                be.popups.add(new SkeeLaneBlockEntity.Popup(text, ringColor(p.ring()), p.x(), p.z(), now));
                // Keeps at most six popups by dropping the oldest first.
                if (be.popups.size() > 6) be.popups.remove(0);
            }
        }
        // The player's own HUD feedback.
        if (mine && p.tickets() < 0) {
            lastFxMs = now;
            lastPoints = p.points();
            lastRing = p.ring();
        }
    }

    public static int ringColor(String ring) {
        // Known ring names get their colour from SkeeMeter; any other value falls back to grey.
        return switch (ring) {
            case "pocket", "bullseye", "40", "30", "20", "10" -> com.example.arcade.SkeeMeter.ringColor(ring);
            default -> 0xFF8A93A8; // miss — grey
        };
    }

    /**
     * True only when the crosshair is on a SkeeBallBlock whose startPos maps to the current lane,
     * so looking at some other machine cannot start a charge.
     */
    private static boolean lookingAtLane(Minecraft mc) {
        if (lane == null || mc.level == null
                || !(mc.hitResult instanceof BlockHitResult bhr) || bhr.getType() != HitResult.Type.BLOCK) return false;
        BlockState state = mc.level.getBlockState(bhr.getBlockPos());
        return state.getBlock() instanceof SkeeBallBlock
                && SkeeBallBlock.startPos(state, bhr.getBlockPos()).equals(lane);
    }

    /** Current meter value 0..1 for the HUD (only meaningful while charging). */
    public static float power(long now) {
        return (float) SkeeMeter.meter(spec, now - chargeStartMs);
    }

    /** Player look vs throw-line direction, degrees, clamped to ±12°; returned as radians. */
    private static float aimRadians(Minecraft mc) {
        // With no lane, level or player, or if the lane block is gone, aim counts as straight
        // ahead.
        if (lane == null || mc.level == null || mc.player == null) return 0;
        BlockState state = mc.level.getBlockState(lane);
        if (!(state.getBlock() instanceof SkeeBallBlock)) return 0;
        Direction f = state.getValue(SkeeBallBlock.FACING);
        // Yaw relative to the lane's facing, wrapped into -180..180; a yaw of 350 against a facing
        // of 0 becomes -10 degrees before clamping.
        float deg = net.minecraft.util.Mth.wrapDegrees(mc.player.getYRot() - f.toYRot());
        deg = net.minecraft.util.Mth.clamp(deg, -ArcadeEconomy.SKEE_MAX_AIM_DEG, ArcadeEconomy.SKEE_MAX_AIM_DEG);
        return (float) Math.toRadians(deg);
    }

    private static void stopCharging() {
        // Does nothing when not charging, so tick can call it on every inactive tick without
        // sending repeated messages.
        if (!charging) return;
        charging = false;
        Minecraft mc = Minecraft.getInstance();
        // Animation phase 0 is idle; tick uses 1 while charging and 2 on the throw.
        if (mc.player != null) SkeeThrowAnim.set(mc.player.getId(), 0);
        if (lane != null && mc.getConnection() != null) {
            ClientPlayNetworking.send(new SkeeNetworking.ChargePayload(lane, false));
        }
    }

    private static void tick(Minecraft mc) {
        // Any loss of session, lane or player cancels a running charge before anything else
        // happens.
        if (!active || lane == null || mc.player == null) { stopCharging(); return; }
        long now = System.currentTimeMillis();
        boolean down = mc.options.keyUse.isDown();
        // A charge can only begin with no screen open, no ball rolling, balls left and the throw
        // cooldown over.
        boolean ready = mc.screen == null && !inFlight && thrown < ArcadeEconomy.SKEE_BALLS
                && now - lastThrowMs >= ArcadeEconomy.SKEE_THROW_COOLDOWN_MS;

        // Charging needs the key held while looking at the lane; holding the key first and then
        // turning to the lane also starts it.
        if (!charging && down && ready && lookingAtLane(mc)) {
            charging = true;
            chargeStartMs = now;
            lastHalfSweep = -1;
            SkeeThrowAnim.set(mc.player.getId(), 1);
            ClientPlayNetworking.send(new SkeeNetworking.ChargePayload(lane, true));
        }

        if (charging) {
            // Opening any screen mid-charge cancels it rather than throwing.
            if (mc.screen != null) { stopCharging(); return; }
            // The sound check compares half sweep indices, so exactly one tick plays each time the
            // index changes.
            int half = SkeeMeter.halfSweep(spec, now - chargeStartMs);
            if (half != lastHalfSweep) {
                lastHalfSweep = half;
                // One tick per half sweep, alternating pitch, so the swing can be followed by ear.
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(),
                        half % 2 == 0 ? 1.2f : 1.8f, 0.25f));
            }
            if (!down) {
                // Release: fire with the held duration (clamped to 60..20000 ms) at the current aim.
                long hold = Math.max(ArcadeEconomy.SKEE_MIN_HOLD_MS, Math.min(ArcadeEconomy.SKEE_MAX_HOLD_MS, now - chargeStartMs));
                // The tap test uses the raw elapsed time, not the clamped hold.
                if (now - chargeStartMs < ArcadeEconomy.SKEE_MIN_HOLD_MS) { stopCharging(); return; } // accidental tap
                charging = false;
                lastThrowMs = now;
                // The released values freeze the gauge that drawThrowHud keeps showing after the
                // throw.
                releasedMeter = SkeeMeter.meter(spec, hold);
                releasedMs = now;
                releasedSpec = spec;
                releasedAim = SkeeMeter.clampAim(aimRadians(mc));
                releasedHold = hold;
                // Blocks a new charge until the next state packet overwrites inFlight.
                inFlight = true; // optimistic lock until the server state arrives
                SkeeThrowAnim.set(mc.player.getId(), 2);
                mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // The hold is sent truncated to int milliseconds, together with the aim measured
                // at the moment of release.
                ClientPlayNetworking.send(new SkeeNetworking.ThrowPayload(lane, (int) hold, aimRadians(mc)));
            }
        }
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // The panel is visible during a session and for 5000 ms after it ends.
        boolean showEnd = !active && now - endShownMs < 5000;
        if (!active && !showEnd) return;
        if (mc.player == null) return;
        Font font = mc.font;

        int w = 168, h = 46;
        // Centred horizontally and anchored to the bottom of the screen.
        int x0 = (g.guiWidth() - w) / 2;
        int y0 = g.guiHeight() - 59 - h - 10;
        int accent = 0xFFFF3EC8;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, ArcadeFrame.withAlpha(accent, 0xFF));
        g.outline(x0 + 1, y0 + 1, w - 2, h - 2, ArcadeFrame.withAlpha(accent, 0x55));

        // Title in cycling rainbow colours, score on the right.
        String title = Component.translatable("minigamesarcade.skee.hud_title").getString();
        g.text(font, title, x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0), true);
        String sc = String.valueOf(showEnd ? endScore : score);
        g.text(font, sc, x0 + w - 5 - font.width(sc), y0 + 4, 0xFFFFD54F, true);

        // End-of-session summary, or the attempt pips.
        if (showEnd) {
            String t = Component.translatable("minigamesarcade.skee.hud_end", endTickets).getString();
            g.centeredText(font, t, x0 + w / 2, y0 + 19, endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
            g.centeredText(font, Component.translatable("minigamesarcade.skee.hud_again").getString(),
                    x0 + w / 2, y0 + 32, 0xFF8A93A8);
            return;
        }
        // Nine pips; those at or past the thrown count stay bright with a white highlight, so
        // after 3 throws the first 3 are dark and 6 are lit.
        for (int i = 0; i < 9; i++) {
            float cx = x0 + 9 + i * 9;
            boolean left = i >= thrown;
            ArcadeFrame.disc(g, cx, y0 + 18.5f, 3.5f, left ? 0xFFFFE082 : 0xFF3A3550);
            if (left) ArcadeFrame.disc(g, cx - 1, y0 + 17.5f, 1.2f, 0xFFFFFFFF);
        }
        String next = nextTier(score);
        g.text(font, next, x0 + w - 5 - font.width(next), y0 + 15, 0xFF8A93A8, true);

        // Status line, plus the power meter while holding or just after release.
        int my = y0 + 28;
        // The frozen gauge stays up for 900 ms after release, the same span over which
        // drawThrowHud fades it.
        boolean showRelease = !charging && releasedMeter >= 0 && now - releasedMs < 900;
        if (charging || showRelease) {
            drawThrowHud(g, mc, font, now);
        }
        if (charging) {
            String hint = Component.translatable("minigamesarcade.skee.hud_zones").getString();
            g.centeredText(font, hint, x0 + w / 2, my + 2, 0xFF8A93A8);
        } else if (now - lastFxMs < 1800 && lastFxMs > 0) {
            String r = Component.translatable("minigamesarcade.skee.ring." + lastRing).getString()
                    + (lastPoints > 0 ? "  +" + lastPoints : "");
            // The result text starts at 1.15 scale and shrinks linearly to 1 over 400 ms; 200 ms
            // after the result it is at 1.075.
            float pulse = 1f + 0.15f * (float) Math.max(0, 1 - (now - lastFxMs) / 400.0);
            ArcadeFrame.scaledText(g, font, r, x0 + w / 2f, my + 2, pulse, ringColor(lastRing), true);
        } else {
            String key = inFlight ? "minigamesarcade.skee.hud_rolling" : "minigamesarcade.skee.hud_hint";
            g.centeredText(font, Component.translatable(key).getString(), x0 + w / 2, my + 2,
                    inFlight ? 0xFF8A93A8 : ArcadeFrame.withAlpha(0xFF3EF0FF, 0xFF));
        }
    }

    /**
     * On-screen throw gauge right of the crosshair: a power column coloured by the ring each
     * meter value would land in, a needle at the current (or released) value, and the aim
     * angle printed below it.
     */
    private static void drawThrowHud(GuiGraphicsExtractor g, Minecraft mc, Font font, long now) {
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        // While charging the gauge uses live values; afterwards it uses the frozen released
        // values.
        SkeeMeter.Spec sp = charging ? spec : releasedSpec;
        long hold = charging ? (now - chargeStartMs) : releasedHold;
        double aim = charging ? SkeeMeter.clampAim(aimRadians(mc)) : releasedAim;
        float m = charging ? power(now) : (float) releasedMeter;
        // Fade runs from 1 down to 0 over 900 ms after release, and alpha is clamped so it never
        // goes negative.
        float fade = charging ? 1f : 1f - (now - releasedMs) / 900f;
        int alpha = (int) (255 * Math.max(0f, fade));

        int mx = cx + 34;
        int top = cy - 46;
        // Bottom is 46 px below the screen centre and top 46 px above it, so the scale is centred
        // vertically.
        int bottom = top + 92;
        final int METER_H = 92;
        final int METER_W = 10;

        // Dark backing behind the scale.
        g.fill(mx - 2, top - 2, mx + METER_W + 2, bottom + 2, ArcadeFrame.withAlpha(0, (int) (192 * fade)));
        // Paint the scale as runs of equal colour — far fewer fills than one per row.
        int runStart = 0, runColor = 0;
        int bandLo = -1, bandHi = -1, bandColor = 0;
        // Rows count upward from the bottom; the extra pass at row equal to METER_H has no colour
        // of its own and only flushes the last run.
        for (int row = 0; row <= METER_H; row++) {
            int color = 0;
            if (row < METER_H) {
                // Each row samples the meter at its midpoint and asks which ring that value would
                // reach with the current aim and hold; rings other than pocket and bullseye are
                // dimmed halfway toward near-black.
                double mv = (row + 0.5) / METER_H;
                String ring = SkeeMeter.ringFor(aim, SkeeMeter.curve(sp, mv, hold));
                color = ArcadeFrame.lerpColor(SkeeMeter.ringColor(ring), 0xFF101018,
                        "bullseye".equals(ring) || "pocket".equals(ring) ? 0f : 0.5f);
                // Once the band colour equals 0xFFFF4FD8, bullseye rows no longer extend it;
                // bandLo restarts when the colour changes, while bandHi follows the latest
                // matching row.
                if ("pocket".equals(ring) || ("bullseye".equals(ring) && bandColor != 0xFFFF4FD8)) {
                    if (bandLo < 0 || color != bandColor) { bandLo = row; bandColor = SkeeMeter.ringColor(ring); }
                    bandHi = row;
                }
            }
            if (row == METER_H || color != runColor) {
                // A colour of 0 means nothing to draw, which also keeps the starting run from
                // being painted.
                if (row > runStart && runColor != 0) {
                    g.fill(mx, bottom - row, mx + METER_W, bottom - runStart, ArcadeFrame.withAlpha(runColor & 0xFFFFFF, alpha));
                }
                runStart = row;
                runColor = color;
            }
        }
        if (bandLo >= 0) {
            // Pulsing brackets beside the pocket/bullseye band.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 150.0);
            int glow = ArcadeFrame.withAlpha(bandColor & 0xFFFFFF, (int) ((80 + 112 * pulse) * fade));
            g.fill(mx - 2, bottom - bandHi - 1, mx, bottom - bandLo + 1, glow);
            g.fill(mx + METER_W, bottom - bandHi - 1, mx + METER_W + 2, bottom - bandLo + 1, glow);
        }
        // Highlight strip along the left edge.
        g.fill(mx, top, mx + 2, bottom, ArcadeFrame.withAlpha(0xFFFFFF, (int) (48 * fade)));
        // Needle.
        int ny = bottom - Math.round(m * METER_H);
        int needle = ArcadeFrame.withAlpha(0xFFFFFF, alpha);
        g.fill(mx - 4, ny - 1, mx + METER_W + 4, ny + 1, needle);
        g.fill(mx - 6, ny - 2, mx - 4, ny + 2, needle);
        g.fill(mx + METER_W + 4, ny - 2, mx + METER_W + 6, ny + 2, needle);
        String pct = Math.round(m * 100) + "%";
        g.text(font, pct, mx + METER_W + 8, ny - 4, ArcadeFrame.withAlpha(0xFFFFFF, alpha), true);

        // Aim readout in degrees below the meter.
        String aimText = String.format("%s %+.0f°",
                Component.translatable("minigamesarcade.skee.aim").getString(), Math.toDegrees(aim));
        g.centeredText(font, aimText, mx + METER_W / 2, bottom + 5,
                ArcadeFrame.withAlpha(0xDDDDDD, alpha));
    }

    /** Teaser for the next ticket tier above the player's running score. */
    private static String nextTier(int s) {
        // Tiers are checked in list order, and the first whose minimum is above the score is
        // shown; a score equal to a tier's minimum skips on to the next tier.
        for (var t : com.example.arcade.ArcadeEconomy.SKEE_TIERS) {
            if (s < t.minScore()) {
                return Component.translatable("minigamesarcade.skee.hud_next", t.minScore(), t.tickets()).getString();
            }
        }
        return Component.translatable("minigamesarcade.skee.hud_max").getString();
    }
}
