package com.example.client;

import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.client.platform.HudRenderCallback;
import com.example.network.SessionNetworking;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One client-side guard for every minigame session (bowling lane, hoop machine, skee lane, air hockey,
 * whack-a-mole, photo mode).
 *
 * Quit paths:
 *  - sneak held for HOLD_TICKS (with a HUD meter) or Escape, configurable (ArcadeClientConfig)
 *  - the session's machine block disappears
 *  - the player strays too far from a block-anchored session
 *  - the dimension changes
 */
public final class ClientSessionGuard {
    /** Ticks of sustained sneak to quit, ~1.5s. */
    public static final int HOLD_TICKS = 30;
    /**
     * Ticks of held sneak before the HUD meter appears, so brief sneaks show nothing.
     */
    private static final int SHOW_AFTER = 5;

    private static int sneakTicks = 0;
    /**
     * Set after a sneak quit so the same still-held key cannot count toward another quit; it
     * clears only when the key comes up.
     */
    private static boolean sneakLatched = false;
    /**
     * Tracked even while idle, so a pause screen already open when a session starts is not read as
     * a fresh Escape.
     */
    private static boolean wasPaused = false;
    private static boolean wasActive = false;
    private static long activeSinceMs = 0L;
    /**
     * Accumulates in steps of 10 because the distance check runs every 10th player tick; 60 means
     * about 3 s spent out of range.
     */
    private static int farTicks = 0;
    @Nullable
    private static ResourceKey<Level> lastDim = null;
    /** Whack-a-mole machine this client is playing, found by throttled scanning. */
    @Nullable
    private static BlockPos whackPos = null;
    private static int whackScan = 0;

    private ClientSessionGuard() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientSessionGuard::tick);
        // Clearing on both disconnect and join keeps session state from one server out of the
        // next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetAll(client));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetAll(client));
        HudRenderCallback.EVENT.register((graphics, delta) -> {
            GuiGraphicsExtractor g = GuiGraphicsExtractor.of(graphics);
            hud(g, delta);
            // Fills queued during hud() are drawn only by this flush, so it must come after the
            // draw calls.
            g.flushFills();
        });
    }

    public static void resetAll(Minecraft mc) {
        ClientBowling.reset();
        ClientHoop.reset();
        ClientSkee.reset();
        ClientAirHockey.reset();
        PhotoSession.reset(mc);
        whackPos = null;
        sneakTicks = 0;
        sneakLatched = false;
        farTicks = 0;
        wasActive = false;
        lastDim = null;
    }

    /** The block-anchored session this client currently controls, if any. */
    @Nullable
    private static BlockPos sessionPos() {
        BlockPos p = ClientBowling.playingAt();
        if (p == null) p = ClientHoop.playingAt();
        if (p == null) p = ClientSkee.playingAt();
        if (p == null) p = ClientAirHockey.playingAt();
        if (p == null) p = whackPos;
        return p;
    }

    private static boolean sessionActive() {
        return sessionPos() != null || PhotoSession.active();
    }

    /**
     * Find the whack-a-mole machine *this client* is currently controlling, by scanning for a nearby
     * block entity whose active player is us. The tracked machine is kept as long as it stays ours;
     * only then is the area scanned again.
     */
    private static void scanWhack(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            whackPos = null;
            return;
        }
        String me = mc.player.getName().getString();
        // Keep tracking the machine we already own as long as it still exists and is still ours.
        if (whackPos != null) {
            // Keeps the tracked machine without rescanning while it is still active and its player
            // name equals ours.
            if (mc.level.getBlockEntity(whackPos) instanceof WhackMachineBlockEntity be && be.active() && me.equals(be.player())) {
                return;
            }
            whackPos = null;
        }
        BlockPos c = mc.player.blockPosition();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans 4 layers by 9 by 9 columns, 324 positions, stopping at the first machine that is
        // ours.
        for (int dy = -2; dy <= 1; dy++)
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) {
                    m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (mc.level.getBlockEntity(m) instanceof WhackMachineBlockEntity be && be.active() && me.equals(be.player())) {
                        // The mutable cursor keeps moving, so an immutable copy is stored.
                        whackPos = m.immutable();
                        return;
                    }
                }
    }

    private static void send(int reason) {
        // The quit is only sent when the server has registered the payload type; otherwise nothing
        // goes out.
        if (ClientPlayNetworking.canSend(SessionNetworking.QuitPayload.TYPE)) {
            ClientPlayNetworking.send(new SessionNetworking.QuitPayload(reason));
        }
    }

    /** Leave whatever session is active: tell the server about a block-anchored one, cancel photo
     *  mode, then drop every client session. */
    private static void leave(Minecraft mc, int reason) {
        // Read before anything is reset so photo mode's state at entry decides whether it is
        // cancelled.
        boolean photo = PhotoSession.active();
        // Only block-anchored sessions are reported to the server; photo mode alone sends nothing.
        if (sessionPos() != null) send(reason);
        if (photo) PhotoSession.cancel(mc, "cancelled");
        ClientBowling.reset();
        ClientHoop.reset();
        ClientSkee.reset();
        ClientAirHockey.reset();
        whackPos = null;
    }

    private static boolean machineMissing(Minecraft mc, BlockPos pos) {
        // An unloaded chunk yields no block entity, so it is not counted as a missing machine.
        if (mc.level == null || !mc.level.isLoaded(pos)) return false;
        BlockEntity be = mc.level.getBlockEntity(pos);
        if (pos.equals(ClientBowling.playingAt())) return !(be instanceof BowlingLaneBlockEntity);
        if (pos.equals(ClientHoop.playingAt())) return !(be instanceof HoopMachineBlockEntity);
        if (pos.equals(ClientSkee.playingAt())) return !(be instanceof SkeeLaneBlockEntity);
        if (pos.equals(ClientAirHockey.playingAt())) return !(be instanceof AirHockeyBlockEntity);
        return false; // whack-a-mole machines are not checked here
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;

        ResourceKey<Level> dim = mc.level.dimension();
        // The first tick after a reset only records the dimension, since lastDim is null.
        if (lastDim != null && !lastDim.equals(dim)) {
            // Changed dimension: quit the session.
            leave(mc, 2);
        }
        lastDim = dim;

        // Throttled whack-a-mole machine discovery.
        if (++whackScan % 10 == 0) scanWhack(mc);

        boolean active = sessionActive();
        // Stamps the start on the first active tick; the HUD shows its reminder for 5 s after
        // this.
        if (active && !wasActive) activeSinceMs = System.currentTimeMillis();
        wasActive = active;

        boolean paused = mc.screen instanceof PauseScreen;
        if (!active) {
            sneakTicks = 0;
            farTicks = 0;
            wasPaused = paused;
            // Keep a sneak latched until the key physically comes up.
            sneakLatched = sneakLatched && mc.options.keyShift.isDown();
            return;
        }

        // Opening the pause screen reads as an intentional quit.
        if (paused && !wasPaused && ArcadeClientConfig.escQuitsSessions && sessionPos() != null) {
            leave(mc, 1);
            // Marks the pause as seen so the same open pause screen does not fire again next tick.
            wasPaused = true;
            return;
        }
        wasPaused = paused;

        // Sustained sneak quits. Closed screens only; chat, inventories and menus keep their sneak free.
        boolean sneak = mc.screen == null && mc.options.keyShift.isDown()
                && !mc.player.isUsingItem();
        if (!sneak) {
            sneakLatched = false;
            sneakTicks = 0;
        } else if (!sneakLatched && ++sneakTicks >= HOLD_TICKS) {
            sneakLatched = true;
            // Resetting the count together with the latch keeps the meter hidden until the key is
            // released.
            sneakTicks = 0;
            leave(mc, 0);
            return;
        }

        // Block-anchored sessions only: straying away or a missing machine ends the session.
        BlockPos pos = sessionPos();
        if (pos != null && mc.player.tickCount % 10 == 0) {
            double max = 12.0;
            // Compares squared distance to the block centre against 12 squared, 144, avoiding a
            // square root.
            boolean away = mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > max * max;
            farTicks = away ? farTicks + 10 : 0;
            if (machineMissing(mc, pos) || farTicks >= 60) {
                leave(mc, 2);
            }
        }
    }

    /** Sneak-hold progress bar, drawn only with a closed screen. */
    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !wasActive || mc.screen != null) return;
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 34;
        if (sneakTicks >= SHOW_AFTER) {
            // Clamped to 1 so the bar never grows past its 80-pixel width; at 15 of 30 ticks it is
            // half full.
            float t = Math.min(1f, sneakTicks / (float) HOLD_TICKS);
            int w = 80;
            g.fill(cx - w / 2 - 1, y - 1, cx + w / 2 + 1, y + 4, 0xC0000000);
            g.fill(cx - w / 2, y, cx - w / 2 + Math.round(w * t), y + 3,
                    ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, t));
            g.centeredText(mc.font,
                    Component.translatable("minigamesarcade.session.leaving").getString(),
                    cx, y + 7, 0xFFFFFFFF);
        } else if (System.currentTimeMillis() - activeSinceMs < 5000L) {
            // Fresh session: a one-line reminder, then quiet.
            g.centeredText(mc.font,
                    Component.translatable("minigamesarcade.session.hold_sneak").getString(),
                    cx, y + 7, ArcadeFrame.withAlpha(0xFFFFFF, 176));
        }
    }
}
