/*
 * Tracks one bowling game on the client from server state messages, per-tick polling and the HUD.
 * onState stores the alley, the active flag and the score, and when a game ends it keeps the final
 * score, tickets, strikes and rank for a six-second end panel. tick locks the player's yaw when a
 * bowling-ball use begins and turns a changed callout tick on the lane's block entity into a timed
 * callout. hud and aim both measure from that locked yaw, so the meters show the same aim and hook
 * the throw is built from. reset drops the game, the end panel and any callout.
 */
package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.client.platform.HudRenderCallback;
import com.example.network.BowlingNetworking;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of Bowling Alley: score and frame state from the server, the HUD, the callouts
 * ("STRIKE!" and friends) read from the lane's synced callout tick, the charge meter, and the aim
 * the throw is launched with (the HUD reads the same numbers).
 *
 * <p>You aim by turning while you hold the ball: the yaw at the moment the charge starts is locked
 * in, and your turning since is the hook. Power is the charge.
 */
public final class ClientBowling {
    private ClientBowling() {}

    /** The alley we are currently playing. */
    private static @Nullable BlockPos machine;

    /**
     * True between the server messages that start and end a game; its change from true to false is
     * what makes onState record the end panel.
     */
    private static boolean active;
    /**
     * Last score from the server; the HUD uses the lane block entity's running total instead
     * whenever that entity is loaded.
     */
    private static int score;

    /**
     * Wall-clock time the end panel began; zero means none, and the HUD shows the panel for 6000
     * ms after it.
     */
    private static long endShownMs;
    private static int endScore;
    private static int endTickets;
    private static int endStrikes;
    /**
     * Rank from the final state message; the HUD adds the high-score line only for rank 0, so the
     * initial -1 adds nothing.
     */
    private static int endRank = -1;

    // Charge state.
    private static boolean charging;
    /**
     * Player yaw captured on the first tick of a charge; aim uses it as the launch direction and
     * measures the hook as turning away from it.
     */
    private static float chargeYaw;

    // Callout polling (the server changes calloutTick; we read it and show the callout).
    private static long seenCalloutTick = Long.MIN_VALUE;
    /**
     * Wall-clock start of the current callout; zero means none, and the HUD draws it for 1600 ms
     * after this.
     */
    private static long calloutMs;
    private static String calloutText = "";
    private static int calloutColor;

    /** The alley we are throwing at, or null when not playing. */
    public static @Nullable BlockPos playingAt() {
        // The position can outlive the game, so it is only returned while a game is active.
        return active ? machine : null;
    }

    /** Clears all bowling state. */
    public static void reset() {
        // Setting seenCalloutTick back to MIN_VALUE makes the next lane reading count as the first
        // one, so a callout already stored on a lane is not replayed.
        active = false;
        machine = null;
        charging = false;
        endShownMs = 0;
        calloutMs = 0;
        seenCalloutTick = Long.MIN_VALUE;
    }

    public static void register() {
        // onState is queued onto the client thread with execute, so it runs in order with tick and
        // hud, which read the same static fields.
        ClientPlayNetworking.registerGlobalReceiver(BowlingNetworking.StatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> onState(payload)));

        HudRenderCallback.EVENT.register((graphics, delta) -> {
            GuiGraphicsExtractor g = GuiGraphicsExtractor.of(graphics);
            hud(g, delta);
            g.flushFills();
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientBowling::tick);
    }

    /**
     * Resolves a key under the bowling prefix to plain text; tr("hud_title") looks up
     * minigamesarcade.bowling.hud_title with the given arguments filled in.
     */
    static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.bowling." + key, args).getString();
    }

    private static void onState(BowlingNetworking.StatePayload payload) {
        // The end snapshot is taken only on the active-to-inactive edge, so repeated inactive
        // messages do not restart the six-second panel.
        boolean was = active;
        machine = payload.pos();
        active = payload.active();
        score = payload.score();
        if (was && !active) {
            endShownMs = System.currentTimeMillis();
            endScore = payload.score();
            endTickets = payload.tickets();
            endStrikes = payload.strikes();
            endRank = payload.rank();
        }
    }

    private static void tick(Minecraft mc) {
        // Charging means the player is using the bowling ball item this tick; the yaw is stored
        // only on the tick where charging goes from false to true, so turning during the charge
        // leaves it fixed.
        boolean using = mc.player != null
                && mc.player.isUsingItem()
                && mc.player.getUseItem().is(ModItems.BOWLING_BALL);
        if (using && !charging) {
            chargeYaw = mc.player.getYRot();
        }
        charging = using;

        // A new callout tick from the server is a new callout to show.
        if (active && machine != null && mc.level != null
                && mc.level.getBlockEntity(machine) instanceof BowlingLaneBlockEntity be) {
            // Any change of the lane's callout tick, forward or back, counts as a new callout.
            if (be.calloutTick() != seenCalloutTick) {
                // The first reading after reset only records the tick, so joining a lane mid-game
                // does not show the callout it already holds.
                boolean first = seenCalloutTick == Long.MIN_VALUE;
                seenCalloutTick = be.calloutTick();
                // Code 0 is skipped, as is any callout 40 or more game ticks old; e.g. a callout
                // tick of 1000 read at game time 1050 is recorded but not shown.
                if (!first && be.callout() != 0
                        && mc.level.getGameTime() - be.calloutTick() < 40) {
                    calloutMs = System.currentTimeMillis();
                    calloutText = calloutText(be.callout(), be.calloutValue());
                    calloutColor = calloutColor(be.callout());
                }
            }
        }
    }

    /**
     * Code 5 uses value as the streak length: any value below 4 reads as turkey, 4 as hambone, and
     * 5 or more as in_a_row with the count. Code 8 picks the singular key for exactly one pin;
     * unknown codes give an empty string.
     */
    public static String calloutText(int call, int value) {
        return switch (call) {
            case 1 -> tr("call.gutter");
            case 2 -> tr("call.spare");
            case 3 -> tr("call.strike");
            case 4 -> tr("call.double");
            case 5 -> value >= 5 ? tr("call.in_a_row", value)
                    : value == 4 ? tr("call.hambone") : tr("call.turkey");
            case 6 -> tr("call.split");
            case 7 -> tr("call.miss");
            case 8 -> tr(value == 1 ? "call.pin" : "call.pins", value);
            default -> "";
        };
    }

    /**
     * Codes 3 to 5 share 0xFFFFD54F, which hud compares against to swap in a rainbow; codes with
     * no case fall back to 0xFF3EF0FF.
     */
    public static int calloutColor(int call) {
        return switch (call) {
            case 3, 4, 5 -> 0xFFFFD54F;
            case 2 -> 0xFF39FF6A;
            case 6 -> 0xFFFFB74D;
            case 1, 7 -> 0xFFFF5252;
            default -> 0xFF3EF0FF;
        };
    }

    /** The charge, 0..1, or -1 when not charging. */
    public static float charge() {
        // Charge is ticks of use over BOWL_CHARGE_TICKS, capped at 1; if that constant were 20, 10
        // ticks would give 0.5 and 30 would give 1. The -1 result means the ball is not in use,
        // which aim and hud both treat as not charging.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isUsingItem()
                || !mc.player.getUseItem().is(ModItems.BOWLING_BALL)) return -1.0f;

        return Math.min(1.0f, mc.player.getTicksUsingItem() / (float) ArcadeEconomy.BOWL_CHARGE_TICKS);
    }

    /**
     * The throw the player is making right now: turn off the aim, charge as power, turn-during-charge
     * as hook, computed relative to the approach facing. Null unless you are actively charging at a
     * lane you are playing at.
     */
    public static BowlingSim.@Nullable Throw aim(BlockPos pos, Direction face) {
        Minecraft mc = Minecraft.getInstance();
        float power = charge();
        if (power < 0.0f || mc.player == null) return null;
        // Only the alley stored from the server's state counts, so charging near any other alley
        // gives null.
        if (!pos.equals(machine) || !active) return null;

        // The player's offset from the block center is projected onto the clockwise side of face
        // to get across, positive to the right; e.g. facing north, clockwise is east, so a player
        // at x 10.8 over block x 10 has across 0.3.
        double rx = mc.player.getX() - (pos.getX() + 0.5);
        double rz = mc.player.getZ() - (pos.getZ() + 0.5);
        Direction right = face.getClockWise();
        double across = rx * right.getStepX() + rz * right.getStepZ();

        // Aim is the locked yaw relative to the lane facing, wrapped to -180..180 and then clamped
        // to the max aim; e.g. locked yaw 100 against a face yaw of 90 gives 10 degrees.
        double aimDeg = Mth.clamp(Mth.wrapDegrees(chargeYaw - face.toYRot()),
                -ArcadeEconomy.BOWL_MAX_AIM_DEGREES, ArcadeEconomy.BOWL_MAX_AIM_DEGREES);
        // Hook is the turn since the charge began as a fraction of BOWL_FULL_SPIN_DEGREES, clamped
        // to -1..1, so turning that far or farther gives full spin.
        double spin = Mth.clamp(Mth.wrapDegrees(mc.player.getYRot() - chargeYaw)
                / ArcadeEconomy.BOWL_FULL_SPIN_DEGREES, -1.0, 1.0);
        // Speed is a straight line from BOWL_MIN_SPEED at power 0 to BOWL_MAX_SPEED at power 1,
        // with power 0.5 at the midpoint.
        double speed = ArcadeEconomy.BOWL_MIN_SPEED
                + (ArcadeEconomy.BOWL_MAX_SPEED - ArcadeEconomy.BOWL_MIN_SPEED) * power;
        // Aim is passed in radians here; any further limits come from Throw.clamp.
        return new BowlingSim.Throw(across, Math.toRadians(aimDeg), speed, spin).clamp();
    }

    /**
     * Same spin formula as aim, minus the charge and lane checks, for the HUD meter; the two must
     * stay in step or the meter will not match the throw.
     */
    private static double spinNow(Minecraft mc) {
        if (mc.player == null) return 0;
        return Mth.clamp(Mth.wrapDegrees(mc.player.getYRot() - chargeYaw)
                / ArcadeEconomy.BOWL_FULL_SPIN_DEGREES, -1.0, 1.0);
    }

    // ------------------------------------------------------------------------------- HUD

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        long now = System.currentTimeMillis();
        Font font = mc.font;

        // The end panel shows only while no game is active and for 6000 ms after onState recorded
        // the end, so starting a new game hides it at once.
        boolean showEnd = !active && endShownMs > 0 && now - endShownMs < 6000;
        if (active || showEnd) {
            int w = 180, h = 30;
            int x0 = (g.guiWidth() - w) / 2;
            // The panel is placed with 59 plus 10 pixels left below it at the bottom of the
            // screen.
            int y0 = g.guiHeight() - 59 - h - 10;
            int accent = 0xFF9B5CFF;

            g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
            g.outline(x0, y0, w, h, accent);
            g.text(font, tr("hud_title"), x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0), true);

            if (showEnd) {
                String sc = String.valueOf(endScore);
                g.text(font, sc, x0 + w - 5 - font.width(sc), y0 + 4, 0xFFFFD54F, true);
                String t = tr("hud_end", endTickets, endStrikes);
                g.centeredText(font, t, x0 + w / 2, y0 + 17,
                        endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
                if (endRank == 0) {
                    ArcadeFrame.scaledText(g, font, tr("high_score"), g.guiWidth() / 2f, y0 - 14,
                            1.0f, ArcadeFrame.rainbow(now, 0.6f), true);
                }
                // Returning here skips the score line, the meters and the callout while the end
                // panel shows.
                return;
            }

            int sc = score;
            String status = tr("hud_hint");
            int statusColor = 0xFF8A93A8;
            // With the lane entity loaded, its running total replaces the message score and its
            // position array is shown one-based, with the first entry capped at 10; e.g. position
            // {10, 2} reads 10 and 3.
            if (machine != null && mc.level.getBlockEntity(machine) instanceof BowlingLaneBlockEntity be) {
                BowlingScore s = be.score();
                sc = s.runningTotal();
                int[] position = s.position();
                status = tr("hud_frame",
                        Math.min(10, position[0] + 1), position[1] + 1);
                // Any non-zero phase replaces the frame text with the wait message and keeps the
                // dim color; only phase 0 brightens the status.
                if (be.phase() != 0) {
                    status = tr("hud_wait");
                } else {
                    statusColor = 0xFFE6ECFF;
                }
            }
            String scs = String.valueOf(sc);
            g.text(font, scs, x0 + w - 5 - font.width(scs), y0 + 4, 0xFFFFD54F, true);
            g.text(font, status, x0 + 5, y0 + 17, statusColor, false);
            String hint = tr("hud_controls");
            g.text(font, hint, x0 + w - 5 - font.width(hint), y0 + 17, 0xFF8A93A8, false);

            float power = charge();
            // The meters draw only while charge returns a value other than -1.
            if (power >= 0) {
                int mw = 90, mh = 5;
                int mx = (g.guiWidth() - mw) / 2, my = g.guiHeight() / 2 + 12;
                g.fill(mx - 1, my - 1, mx + mw + 1, my + mh + 1, 0xC0000000);
                int fillW = Math.round(mw * power);
                // Bar color runs from 0xFF39FF6A to 0xFFFFD54F over the first half of power and on
                // to 0xFFFF5252 over the second; e.g. power 0.25 is halfway through the first
                // blend.
                int col = power < 0.5f
                        ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFD54F, power * 2)
                        : ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, (power - 0.5f) * 2);
                g.fill(mx, my, mx + fillW, my + mh, col);
                g.fill(mx, my, mx + fillW, my + 1, 0x60FFFFFF);

                // A spin meter under the power bar; the center tick is no spin.
                double spin = spinNow(mc);
                // Spin bar width is half the meter per unit of spin, grown right or left from the
                // center tick; e.g. spin 0.5 on the 90-wide meter gives 23 pixels to the right,
                // spin -0.4 gives 18 to the left.
                int sy = my + mh + 4, sw = (int) Math.round(spin * mw / 2.0);
                g.fill(mx - 1, sy - 1, mx + mw + 1, sy + 4, 0xC0000000);
                g.fill(mx + mw / 2, sy - 2, mx + mw / 2 + 1, sy + 5, 0xFFFFFFFF);
                int scol = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFF3EC8, (float) Math.abs(spin));
                if (sw > 0) g.fill(mx + mw / 2 + 1, sy, mx + mw / 2 + 1 + sw, sy + 3, scol);
                else if (sw < 0) g.fill(mx + mw / 2 + sw, sy, mx + mw / 2, sy + 3, scol);
                String label = tr("power_spin", Math.round(power * 100), spinLabel(spin));
                g.centeredText(font, label, g.guiWidth() / 2, sy + 7, 0xFFFFFFFF);
            }

            // The callout: pops in biggish, eases down, fades out.
            long age = now - calloutMs;
            // A callout lasts 1600 ms: scale starts at 2.5 and eases to 2.0 over the first 300 ms,
            // and alpha falls from 255 over the last 400 ms; e.g. at age 1400 alpha is 127, never
            // below 8.
            if (calloutMs > 0 && age < 1600) {
                float pulse = 2.0f + 0.5f * (float) Math.max(0, 1.0 - age / 300.0);
                int alpha = age > 1200 ? (int) (255f * (1 - (age - 1200) / 400f)) : 255;
                // Callouts in 0xFFFFD54F are drawn in the rainbow instead; the color's own alpha
                // bits are dropped and replaced by the fade.
                int color = calloutColor == 0xFFFFD54F ? ArcadeFrame.rainbow(now, 0) : calloutColor;
                ArcadeFrame.scaledText(g, font, calloutText, g.guiWidth() / 2f,
                        g.guiHeight() / 2f - 46, pulse, ArcadeFrame.withAlpha(color & 0x00FFFFFF,
                                Math.max(8, alpha)), true);
            }
        }
    }

    /**
     * Spin smaller than 0.08 either way reads as none; otherwise the side and percent are shown,
     * e.g. -0.42 reads as left 42.
     */
    private static String spinLabel(double spin) {
        if (Math.abs(spin) < 0.08) return tr("spin_none");
        return tr(spin > 0 ? "spin_right" : "spin_left", Math.round(Math.abs(spin) * 100));
    }

    /** Block facing, or north when the state has none. */
    static Direction facing(BlockState state) {
        return state.hasProperty(BowlingAlleyBlock.FACING)
                ? state.getValue(BowlingAlleyBlock.FACING) : Direction.NORTH;
    }
}
