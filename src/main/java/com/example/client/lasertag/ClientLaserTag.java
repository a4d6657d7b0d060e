package com.example.client.lasertag;

import com.example.arcade.ArcadeEconomy;
import com.example.client.ArcadeFrame;
import com.example.client.platform.ClientPlayConnectionEvents;
import com.example.client.platform.ClientPlayNetworking;
import com.example.client.platform.ClientTickEvents;
import com.example.lasertag.LaserGunItem;
import com.example.network.LaserTagNetworking;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * The laser tag client: the local gun's heat (predicted from own shots, corrected by the server's
 * overheat and recharge events), hit flashes and every combatant's team and flags from the roster,
 * the match state of the local player, beams as dust trails, event messages on the action bar, and
 * the lobby screen opened (or updated) from the console's lobby payload.
 */
public final class ClientLaserTag {
    private ClientLaserTag() {
    }

    /** Client ticks since start; flashes and heat cooling count in these. */
    private static long ticks;

    // Local gun heat, 0..100, as the server computes it.
    private static float heat;
    private static int overheat;
    /**
     * Starts far in the past so the gun can cool from the first tick.
     */
    private static long lastShotTick = -1000;

    /** The local player's match state, or null outside a match. */
    private static LaserTagNetworking.StatePayload state;
    private static int disabledTicks;

    /** One roster per arena console; an entity's team and flags are looked up across them. */
    private static final Map<BlockPos, LaserTagNetworking.RosterPayload> ROSTERS = new HashMap<>();

    private record Flash(int color, long startTick, int ticks) {}

    private static final Map<Integer, Flash> FLASHES = new HashMap<>();

    /** When a lobby screen was last seen open, so a late refresh reply doesn't reopen it. */
    private static long lobbySeenTick = -1000;
    private static BlockPos lobbySeenPos;

    public static void register() {
        LaserHeatProperty.register();
        LaserTagHitLayer.register();

        LaserGunItem.CLIENT_CAN_FIRE = ClientLaserTag::canFire;
        LaserGunItem.CLIENT_FIRE = ClientLaserTag::fired;

        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.LobbyPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> onLobby(ctx.client(), payload)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.StatePayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> onState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.RosterPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> ROSTERS.put(payload.pos(), payload)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.FlashPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() ->
                        FLASHES.put(payload.entityId(), new Flash(payload.color(), ticks, Math.max(1, payload.ticks())))));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.BeamPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> onBeam(ctx.client(), payload)));
        ClientPlayNetworking.registerGlobalReceiver(LaserTagNetworking.EventPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> onEvent(ctx.client(), payload)));

        ClientTickEvents.END_CLIENT_TICK.register(ClientLaserTag::tick);
        // Rosters, flashes and match state from one server do not carry over to the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientLaserTag::reset));
    }

    // --- read by the renderers and the item property -------------------------------------------

    /** The local gun's heat, 0 (cold) to 1 (overheated). */
    public static float heatFraction() {
        // Clamped, so any value outside 0 to 100 still maps into 0 to 1.
        return Math.max(0f, Math.min(1f, heat / 100f));
    }

    /** The ARGB tint of a running hit flash on the entity (alpha fading out), or 0 for none. */
    public static int hitFlashTint(int entityId) {
        Flash f = FLASHES.get(entityId);
        if (f == null) return 0;
        long age = ticks - f.startTick();
        if (age >= f.ticks()) return 0;
        // Fades linearly: a 10-tick flash at age 5 has alpha 127. It never drops below 1, so a
        // running flash is never confused with 0, meaning none.
        int alpha = Math.max(1, (int) (255 * (1f - age / (float) f.ticks())));
        return ArcadeFrame.withAlpha(f.color(), alpha);
    }

    /** The entity's team in a roster (1 red, 2 blue, 3+ free-for-all colours), or 0 when in none. */
    public static int teamOf(int entityId) {
        // The first roster that holds the entity answers; with the entity in several rosters, the
        // HashMap's order decides which one.
        for (LaserTagNetworking.RosterPayload r : ROSTERS.values()) {
            for (int i = 0; i < r.entityIds().length; i++) {
                if (r.entityIds()[i] == entityId) return r.teams()[i];
            }
        }
        return 0;
    }

    /** The entity's roster flags ({@code LaserTagNetworking.F_*} bits), or 0 when in none. */
    public static int flagsOf(int entityId) {
        for (LaserTagNetworking.RosterPayload r : ROSTERS.values()) {
            for (int i = 0; i < r.entityIds().length; i++) {
                if (r.entityIds()[i] == entityId) return r.flags()[i];
            }
        }
        return 0;
    }

    // --- internals ------------------------------------------------------------------------------

    private static boolean running() {
        return state != null && state.phase() == LaserTagNetworking.P_RUNNING;
    }

    /** In a running match the gun fires only while in, not disabled and not overheated. */
    private static boolean canFire(Player player) {
        // Outside a running match, firing is never held back.
        if (!running()) return true;
        return !state.out() && disabledTicks <= 0 && overheat <= 0;
    }

    /** A local shot heats the gun as the server's does. */
    private static void fired(Player player) {
        if (!running()) return;
        // A local prediction; the server's overheat event later sets the real overheat length.
        heat += ArcadeEconomy.LASERTAG_HEAT_PER_SHOT;
        lastShotTick = ticks;
        if (heat >= 100f) {
            heat = 100f;
            overheat = ArcadeEconomy.LASERTAG_OVERHEAT_TICKS;
        }
    }

    private static void onLobby(Minecraft mc, LaserTagNetworking.LobbyPayload payload) {
        if (mc.screen instanceof LaserTagScreen screen && screen.pos().equals(payload.pos())) {
            screen.update(payload);
            return;
        }
        // A reply to the screen's own refresh can arrive just after it closed; that must not reopen it.
        boolean justClosed = payload.pos().equals(lobbySeenPos) && ticks - lobbySeenTick < 20;
        // Never replaces a screen that is already open.
        if (mc.screen == null && !justClosed) {
            mc.setScreen(new LaserTagScreen(payload));
        }
    }

    private static void onState(LaserTagNetworking.StatePayload payload) {
        if (payload.phase() == LaserTagNetworking.P_NONE) {
            state = null;
            heat = 0;
            overheat = 0;
            disabledTicks = 0;
            return;
        }
        // A new match starts with a cold gun.
        if (payload.phase() != LaserTagNetworking.P_RUNNING) {
            // Any phase other than running cools the gun at once.
            heat = 0;
            overheat = 0;
        }
        state = payload;
        // Every state payload overwrites the local disabled countdown.
        disabledTicks = payload.disabledTicks();
    }

    private static void onBeam(Minecraft mc, LaserTagNetworking.BeamPayload b) {
        if (mc.level == null) return;
        int c = b.color();
        // The alpha byte of the colour is ignored.
        Vector3f rgb = new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
        DustParticleOptions dust = new DustParticleOptions(rgb, b.hit() ? 1.0f : 0.6f);
        double dx = b.tx() - b.fx(), dy = b.ty() - b.fy(), dz = b.tz() - b.fz();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // One mote every half block, at most 96.
        int n = Math.min(96, Math.max(1, (int) (len * 2)));
        // For example, a 10-block beam gets 20 motes. i starts at 1, so no mote sits at the muzzle
        // and the last one lands on the target; a zero-length beam still gets one.
        for (int i = 1; i <= n; i++) {
            double t = i / (double) n;
            mc.level.addParticle(dust, b.fx() + dx * t, b.fy() + dy * t, b.fz() + dz * t, 0, 0, 0);
        }
    }

    private static void onEvent(Minecraft mc, LaserTagNetworking.EventPayload e) {
        String key = null;
        ChatFormatting style = ChatFormatting.AQUA;
        switch (e.kind()) {
            case LaserTagNetworking.E_OVERHEAT -> {
                // The server's overheat length replaces the local prediction.
                overheat = e.value();
                heat = 100f;
                key = "overheat";
                style = ChatFormatting.GOLD;
            }
            case LaserTagNetworking.E_RECHARGED -> {
                disabledTicks = 0;
                key = "recharged";
            }
            case LaserTagNetworking.E_HIT -> key = "hit";
            case LaserTagNetworking.E_TAG -> {
                disabledTicks = ArcadeEconomy.LASERTAG_DISABLE_TICKS;
                key = "tagged";
                style = ChatFormatting.RED;
            }
            case LaserTagNetworking.E_OUT -> {
                key = "out";
                style = ChatFormatting.GRAY;
            }
            case LaserTagNetworking.E_DENIED -> {
                key = "denied";
                style = ChatFormatting.GRAY;
            }
            case LaserTagNetworking.E_END -> {
                heat = 0;
                overheat = 0;
                // A value of 1 means the local player's side won.
                key = e.value() == 1 ? "end_won" : "end";
                style = ChatFormatting.GOLD;
            }
            case LaserTagNetworking.E_COUNT -> key = "count";
            case LaserTagNetworking.E_GO -> {
                key = "go";
                style = ChatFormatting.GREEN;
            }
            case LaserTagNetworking.E_LEFT -> {
                key = "left";
                style = ChatFormatting.GRAY;
            }
            // Unknown event kinds show nothing.
            default -> { }
        }
        if (key != null && mc.player != null) {
            // Shown on the action bar; the translation gets text, value and value2 as arguments,
            // whatever the kind.
            mc.player.displayClientMessage(Component.translatable("minigamesarcade.laser_tag.event." + key,
                    e.text(), e.value(), e.value2()).withStyle(style), true);
        }
    }

    private static void tick(Minecraft mc) {
        ticks++;
        if (mc.screen instanceof LaserTagScreen screen) {
            // Recorded every tick the lobby is open, so the window in onLobby counts from the
            // moment it closed.
            lobbySeenTick = ticks;
            lobbySeenPos = screen.pos();
        }
        if (disabledTicks > 0) disabledTicks--;
        // Cooling as the server does it: after an overheat the gun is reset; otherwise it cools once
        // the delay after the last shot has passed.
        if (overheat > 0) {
            // Heat holds at 100 for the whole overheat, then drops to 0 at once.
            if (--overheat == 0) heat = 0;
        } else if (ticks - lastShotTick > ArcadeEconomy.LASERTAG_HEAT_COOL_DELAY_TICKS) {
            // Strictly after the delay: with a 20-tick delay and a shot at tick 100, cooling
            // begins at tick 121.
            heat = Math.max(0f, heat - ArcadeEconomy.LASERTAG_HEAT_COOL_PER_TICK);
        }
        // Expired flashes are dropped so the map does not grow with every entity ever hit.
        FLASHES.values().removeIf(f -> ticks - f.startTick() >= f.ticks());
    }

    private static void reset() {
        state = null;
        heat = 0;
        overheat = 0;
        disabledTicks = 0;
        // ticks and the lobby-seen markers are kept; only match data is cleared.
        ROSTERS.clear();
        FLASHES.clear();
    }
}
