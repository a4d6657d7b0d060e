package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.HudElementRegistry;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.network.PhotoNetworking;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * A running photo-booth session on the client. The booth screen starts it with {@link #begin} once
 * the server granted a {@link PhotoNetworking.BeginPayload}; the screen closes, the camera turns to
 * face the player ({@link ArcadeEconomy#PHOTO_SELFIE_CAMERA}), a countdown runs, and each shot is
 * taken by {@link PhotoCapture} with the HUD hidden, {@link ArcadeEconomy#PHOTO_STRIP_GAP_MS} apart.
 * The session ends when every shot has a {@link PhotoNetworking.PrintedPayload}, or on
 * {@link #cancel} (which tells the server) or {@link #reset} (which does not).
 */
public final class PhotoSession {
    /** Ticks the HUD is hidden before a shot, so the captured frame has no HUD in it. */
    private static final int HIDE_TICKS = 3;
    /** A session with no progress for this long is given up. */
    private static final long STALL_MS = 20_000L;

    /**
     * These hold one session's state, and only one session runs at a time.
     */
    private static boolean active;
    private static long token;
    /**
     * taken counts shots captured; printed counts every print that came back, rejected ones
     * included.
     */
    private static int shots, taken, printed, rejected;
    private static long nextShotMs, lastProgressMs;
    private static int hideTicks;
    @Nullable private static CameraType savedCamera;
    private static boolean savedHideGui;

    private PhotoSession() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PhotoSession::tick);
        HudElementRegistry.addLast(ResourceLocation.fromNamespaceAndPath("minigamesarcade", "photo_hud"), PhotoSession::hud);
    }

    public static boolean active() {
        return active;
    }

    /** Starts the session the server granted (status OK or FREE); other statuses are ignored. */
    public static void begin(Minecraft mc, BlockPos pos, PhotoNetworking.BeginPayload p) {
        if (p.status() != PhotoNetworking.OK && p.status() != PhotoNetworking.FREE) return;
        active = true;
        token = p.token();
        // Always at least one shot, so the session has a shot to print even if the payload asks
        // for zero or fewer.
        shots = Math.max(1, p.shots());
        taken = printed = rejected = 0;
        long now = System.currentTimeMillis();
        // The first shot waits for the whole countdown; each later one waits PHOTO_STRIP_GAP_MS.
        nextShotMs = now + ArcadeEconomy.PHOTO_COUNTDOWN_SECONDS * 1000L;
        lastProgressMs = now;
        hideTicks = 0;
        mc.setScreen(null);
        // Saved before anything is changed, so end() can put back the player's own HUD and camera
        // settings.
        savedHideGui = mc.options.hideGui;
        savedCamera = mc.options.getCameraType();
        if (ArcadeEconomy.PHOTO_SELFIE_CAMERA) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
    }

    /** A print came back for one of the shots. */
    public static void onPrinted(PhotoNetworking.PrintedPayload p) {
        // A print that carries another session's token is ignored.
        if (!active || p.token() != token) return;
        Minecraft mc = Minecraft.getInstance();
        printed++;
        lastProgressMs = System.currentTimeMillis();
        if (p.status() != PhotoNetworking.PRINT_OK) {
            rejected++;
            message(mc, p.status() == PhotoNetworking.PRINT_RATE_LIMITED ? "slow_down" : "rejected");
        }
        if (printed >= shots) {
            // The "printed" note is shown only if at least one shot was accepted.
            if (rejected < shots) message(mc, "printed");
            end(mc);
        }
    }

    /** Leaves the session and tells the server, with an action-bar note ({@code minigamesarcade.photo.<reason>}). */
    public static void cancel(Minecraft mc, String reason) {
        if (!active) return;
        if (mc.getConnection() != null) ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(token));
        message(mc, reason);
        end(mc);
    }

    /** Drops the session without telling the server (disconnects, world changes). */
    public static void reset(Minecraft mc) {
        if (active) end(mc);
    }

    private static void end(Minecraft mc) {
        active = false;
        mc.options.hideGui = savedHideGui;
        if (savedCamera != null) mc.options.setCameraType(savedCamera);
        // Cleared so a later end() does not reapply a camera saved in an earlier session.
        savedCamera = null;
    }

    private static void message(Minecraft mc, String key) {
        if (mc.player != null) mc.player.displayClientMessage(Component.translatable("minigamesarcade.photo." + key), true);
    }

    private static void tick(Minecraft mc) {
        if (!active) return;
        if (mc.player == null) {
            // The player has left the world: the session is dropped without a packet.
            reset(mc);
            return;
        }
        long now = System.currentTimeMillis();
        // Progress is the start, each shot and each print, so prints that stop coming back also
        // end in a timeout.
        if (now - lastProgressMs > STALL_MS) {
            cancel(mc, "timeout");
            return;
        }
        // Every shot is taken; only the prints, or the stall timeout, can end the session now.
        if (taken >= shots) return;
        if (hideTicks > 0) {
            // The HUD has been hidden for a few frames: the last frame is clean, take it.
            if (--hideTicks == 0) {
                PhotoCapture.shoot(mc, token, taken++);
                // The HUD goes back to the player's own setting, not simply back on.
                mc.options.hideGui = savedHideGui;
                lastProgressMs = now;
                nextShotMs = now + ArcadeEconomy.PHOTO_STRIP_GAP_MS;
            }
            return;
        }
        long left = nextShotMs - now;
        // Within HIDE_TICKS ticks (3 × 50 ms = 150 ms) of the shot, the HUD is hidden and the shot
        // waits for the tick count rather than the clock.
        if (left <= HIDE_TICKS * 50L) {
            mc.options.hideGui = true;
            hideTicks = HIDE_TICKS;
        } else if (left / 1000 != (left + 50) / 1000) {
            // One tick per countdown second.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.8F, 0.7F));
        }
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Nothing is drawn while the HUD is hidden for a shot, or once all shots are taken.
        if (!active || taken >= shots || hideTicks > 0) return;
        Minecraft mc = Minecraft.getInstance();
        long left = nextShotMs - System.currentTimeMillis();
        // Rounds up, so 2001 ms shows 3 and 1000 ms shows 1; zero or less still shows 1.
        int secs = (int) Math.max(1, (left + 999) / 1000);
        ArcadeFrame.scaledText(g, mc.font, String.valueOf(secs), g.guiWidth() / 2F, g.guiHeight() / 2F - 30, 4F,
                ArcadeFrame.rainbow(System.currentTimeMillis(), 0F), true);
        ArcadeFrame.scaledText(g, mc.font, (taken + 1) + " / " + shots, g.guiWidth() / 2F, g.guiHeight() / 2F + 10, 1F,
                0xFFE0E0F0, true);
    }
}
