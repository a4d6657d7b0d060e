/*
 * Runs laser-tag matches, one Arena per console position in ARENAS; BY_PLAYER maps each joined
 * player to their arena, so a player is on at most one roster. An arena moves from lobby to
 * countdown, running, ended and back to lobby. Console actions edit settings and rosters; start
 * charges each player and assigns bases; tick counts down, runs per-player timers, ends decided
 * matches and clears the ended display. fire traces a shot against walls and opposing players'
 * boxes, and tag applies the hit; finish pays tickets. Clients learn the state through lobby,
 * per-player state and roster payloads.
 */
package com.example.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;
import com.example.network.LaserTagNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Laser tag: one arena per console. The console holds the lobby settings (free-for-all or red vs
 * blue, lives, time, radius); players join, the match is started from the console, and everyone in
 * it fires laser guns at each other. A tag costs the target a life and disables them for a while;
 * a player with no lives left is out. Base blocks within the radius are recharge points.
 */
public final class LaserTagManager {
    /** The first free-for-all team: each free-for-all player has its own, by place in the roster. */
    private static final int TEAM_FFA = 3;
    /**
     * Red and blue are fixed ids; free-for-all ids run from TEAM_FFA upward.
     */
    private static final int TEAM_RED = 1;
    private static final int TEAM_BLUE = 2;
    /**
     * Beam and tag-flash colour for every free-for-all shot.
     */
    private static final int FFA_COLOR = 0xFFFFC23B;
    /** Standing this close to one's base clears the gun's heat. */
    private static final double BASE_REACH = 2.5;

    /**
     * One roster entry; disabled, shield, glow, overheat and sinceShot count ticks and are stepped
     * in runTick, and heat runs 0..100.
     */
    private static final class Combatant {
        final UUID id;
        final String name;
        int team;
        int lives;
        int tags;
        boolean out;
        boolean free;
        /**
         * True only while this player's tokens have been taken and not given back; refund clears
         * it.
         */
        boolean paid;
        int disabled, shield, glow, overheat, sinceShot;
        float heat;
        /**
         * Set at match start; null when no base block was found.
         */
        @Nullable BlockPos base;

        Combatant(UUID id, String name, int team) {
            this.id = id; this.name = name; this.team = team;
        }

        /**
         * Keeps name, team and free; lives are 0 when sent back to the lobby and the console's
         * lives at start.
         */
        void reset(int lives) {
            this.lives = lives; tags = 0; out = false; paid = false;
            disabled = shield = glow = overheat = 0; sinceShot = 0; heat = 0; base = null;
        }
    }

    private static final class Arena {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Arenas start in the lobby.
         */
        int phase = LaserTagNetworking.P_LOBBY;
        /** Ticks left in the current countdown, match or ended display. */
        int timer;
        boolean ffa;
        /**
         * A match started by a lone player: it has no winner and ends once that player is out.
         */
        boolean practice;
        /**
         * maxLives and radius are copied from the console at start, so changes made mid-match do
         * not apply.
         */
        int maxLives;
        int radius;
        /**
         * Ticks of running play, used to broadcast every 5 ticks.
         */
        int ticks;
        /**
         * Join order is kept; free-for-all team numbers and the red/blue deal in A_MODE come from
         * it.
         */
        final Map<UUID, Combatant> players = new LinkedHashMap<>();
        final List<BlockPos> bases = new ArrayList<>();

        Arena(ResourceKey<Level> dimension, BlockPos pos) { this.dimension = dimension; this.pos = pos; }

        /**
         * The phases in which roster and settings may change.
         */
        boolean lobby() {
            return phase == LaserTagNetworking.P_LOBBY || phase == LaserTagNetworking.P_ENDED
                    || phase == LaserTagNetworking.P_NONE;
        }
    }

    private static final Map<String, Arena> ARENAS = new HashMap<>();
    private static final Map<UUID, Arena> BY_PLAYER = new HashMap<>();

    private LaserTagManager() {}

    private static String key(ResourceKey<Level> dim, BlockPos pos) { return dim.location() + "@" + pos.asLong(); }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(LaserTagManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Arena a = BY_PLAYER.get(handler.player.getUUID());
            // Leaving during a countdown refunds; leaving mid-match just tells the others.
            if (a != null) remove(server, a, handler.player.getUUID());
        });
    }

    private static @Nullable LaserTagConsoleBlockEntity console(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof LaserTagConsoleBlockEntity be ? be : null;
    }

    private static Arena arena(ServerLevel level, BlockPos pos) {
        // Created on first use and kept until the console is removed.
        return ARENAS.computeIfAbsent(key(level.dimension(), pos), k -> new Arena(level.dimension(), pos.immutable()));
    }

    // --- lobby -------------------------------------------------------------------

    public static void openLobby(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (console(level, pos) == null) return;
        Arena a = arena(level, pos);
        // The rescan keeps the lobby's base count current.
        scanBases(level, a, console(level, pos).radius());
        sendLobby(player, a);
    }

    public static void action(ServerPlayer player, BlockPos pos, int action, int value) {
        ServerLevel level = player.serverLevel();
        LaserTagConsoleBlockEntity be = console(level, pos);
        if (be == null) return;
        Arena a = arena(level, pos);
        // Join, mode, settings and start need reach; leave never does, and stop needs reach or a
        // roster place.
        boolean near = ArcadeNetworking.inReach(player, pos);
        UUID id = player.getUUID();
        switch (action) {
            case LaserTagNetworking.A_JOIN_RED, LaserTagNetworking.A_JOIN_BLUE, LaserTagNetworking.A_JOIN_FFA -> {
                if (!near || !a.lobby()) break;
                int team = action == LaserTagNetworking.A_JOIN_RED ? TEAM_RED
                        : action == LaserTagNetworking.A_JOIN_BLUE ? TEAM_BLUE : TEAM_FFA;
                // The join button must match the console's mode.
                if ((team == TEAM_FFA) != be.ffa()) break;
                Arena other = BY_PLAYER.get(id);
                // A player can switch arenas only while the old one is in a lobby-like phase;
                // otherwise they are denied.
                if (other != null && other != a) {
                    if (!other.lobby()) {
                        deny(player, "minigamesarcade.laser_tag.in_match");
                        break;
                    }
                    remove(player.getServer(), other, id);
                }
                backToLobby(a);
                Combatant c = a.players.get(id);
                if (c == null) {
                    // The cap applies only to newcomers, so a listed player can switch team on a
                    // full roster.
                    if (a.players.size() >= ArcadeEconomy.LASERTAG_MAX_PLAYERS) {
                        deny(player, "minigamesarcade.laser_tag.full");
                        break;
                    }
                    c = new Combatant(id, player.getName().getString(), team);
                    a.players.put(id, c);
                    BY_PLAYER.put(id, a);
                }
                // Free-for-all team is TEAM_FFA plus the player's join index: the third player
                // gets 3 + 2 = 5. Only this player's team is recomputed.
                c.team = team == TEAM_FFA ? TEAM_FFA + List.copyOf(a.players.keySet()).indexOf(id) : team;
            }
            case LaserTagNetworking.A_LEAVE -> {
                if (a.players.containsKey(id)) remove(player.getServer(), a, id);
            }
            case LaserTagNetworking.A_MODE -> {
                if (!near || !a.lobby()) break;
                // Any nonzero value selects free-for-all.
                boolean ffa = value != 0;
                be.set(ffa, be.lives(), be.seconds(), be.radius());
                backToLobby(a);
                // Teams are dealt out again: each their own in free-for-all, or alternately red and blue.
                int i = 0;
                // Four players in team mode come out red, blue, red, blue.
                for (Combatant c : a.players.values()) c.team = ffa ? TEAM_FFA + i++ : (i++ % 2 == 0 ? TEAM_RED : TEAM_BLUE);
            }
            case LaserTagNetworking.A_LIVES -> {
                // signum makes each press one step whatever the value's size.
                if (near && a.lobby()) be.set(be.ffa(), be.lives() + Integer.signum(value), be.seconds(), be.radius());
            }
            case LaserTagNetworking.A_TIME -> {
                if (near && a.lobby()) be.set(be.ffa(), be.lives(),
                        be.seconds() + Integer.signum(value) * ArcadeEconomy.LASERTAG_SECONDS_STEP, be.radius());
            }
            case LaserTagNetworking.A_RADIUS -> {
                if (near && a.lobby()) {
                    be.set(be.ffa(), be.lives(), be.seconds(),
                            be.radius() + Integer.signum(value) * ArcadeEconomy.LASERTAG_RADIUS_STEP);
                    // A new radius changes which bases count, so they are listed again.
                    scanBases(level, a, be.radius());
                }
            }
            case LaserTagNetworking.A_START -> {
                if (near && a.lobby()) start(player, level, a, be);
            }
            case LaserTagNetworking.A_STOP -> {
                if (!near && !a.players.containsKey(id)) break;
                // A countdown is cancelled with refunds; a running match is finished with payouts.
                if (a.phase == LaserTagNetworking.P_COUNTDOWN) cancel(player.getServer(), a);
                else if (a.phase == LaserTagNetworking.P_RUNNING) finish(player.getServer(), a);
            }
            default -> { }
        }
        sendLobby(player, a);
    }

    /** A finished match's roster goes back to the lobby with fresh lives. */
    private static void backToLobby(Arena a) {
        if (a.phase == LaserTagNetworking.P_ENDED || a.phase == LaserTagNetworking.P_NONE) {
            a.phase = LaserTagNetworking.P_LOBBY;
            for (Combatant c : a.players.values()) c.reset(0);
        }
    }

    private static void deny(ServerPlayer player, String key) {
        send(player, new LaserTagNetworking.EventPayload(LaserTagNetworking.E_DENIED, 0, 0, key));
    }

    /**
     * Works on a copy of the roster because remove changes it during the loop.
     */
    private static void start(ServerPlayer starter, ServerLevel level, Arena a, LaserTagConsoleBlockEntity be) {
        backToLobby(a);
        MinecraftServer server = level.getServer();
        a.ffa = be.ffa();
        a.maxLives = be.lives();
        a.radius = be.radius();
        // Everyone must still be here and able to pay; the rest are dropped from the roster.
        for (Combatant c : new ArrayList<>(a.players.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(c.id);
            // The player must be online, in this very level and inside radius plus slack.
            if (p == null || p.level() != level || !inArena(p, a)) {
                remove(server, a, c.id);
                continue;
            }
            c.reset(a.maxLives);
            c.free = p.hasInfiniteMaterials();
            // A player who cannot pay is told on the action bar and dropped; players already
            // charged stay charged.
            if (!c.free && !ArcadeNetworking.payPlay(p, ArcadeEconomy.LASERTAG_COST)) {
                p.displayClientMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.LASERTAG_COST)
                        .withStyle(ChatFormatting.RED), true);
                remove(server, a, c.id);
                continue;
            }
            c.paid = !c.free;
        }
        // With nobody left the arena stays in the lobby and nothing is broadcast.
        if (a.players.isEmpty()) return;
        long red = a.players.values().stream().filter(c -> c.team == TEAM_RED).count();
        a.practice = a.players.size() == 1;
        // Team mode needs at least one red and one blue; everyone paid in this call is refunded
        // and the arena stays in the lobby.
        if (!a.ffa && !a.practice && (red == 0 || red == a.players.size())) {
            // Two or more players on one team: nobody to tag. The tokens go back.
            for (Combatant c : a.players.values()) refund(server, c);
            deny(starter, "minigamesarcade.laser_tag.need_teams");
            return;
        }
        scanBases(level, a, a.radius);
        for (Combatant c : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(c.id);
            // A combatant whose player is offline is given base 0 in free-for-all (see baseFor).
            c.base = baseFor(a, c, p);
        }
        a.phase = LaserTagNetworking.P_COUNTDOWN;
        a.timer = ArcadeEconomy.LASERTAG_COUNTDOWN_TICKS;
        a.ticks = 0;
        broadcastState(server, a);
    }

    /**
     * paid is cleared even for an offline player, so no later call refunds twice.
     */
    private static void refund(MinecraftServer server, Combatant c) {
        ServerPlayer p = server.getPlayerList().getPlayer(c.id);
        if (p != null && c.paid) ArcadeNetworking.refundTokens(p, ArcadeEconomy.LASERTAG_COST);
        c.paid = false;
    }

    /** Countdown stopped: the match never ran, so everyone's tokens go back. */
    private static void cancel(MinecraftServer server, Arena a) {
        for (Combatant c : a.players.values()) refund(server, c);
        a.phase = LaserTagNetworking.P_LOBBY;
        broadcastState(server, a);
    }

    /**
     * The two-argument remove drops the BY_PLAYER entry only if it points at this arena.
     */
    private static void remove(@Nullable MinecraftServer server, Arena a, UUID id) {
        Combatant c = a.players.remove(id);
        BY_PLAYER.remove(id, a);
        if (c == null || server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        // A countdown leaver gets tokens back; a running leaver just leaves, earning nothing at
        // finish.
        if (a.phase == LaserTagNetworking.P_COUNTDOWN) refund(server, c);
        if (a.phase == LaserTagNetworking.P_RUNNING) {
            for (Combatant o : a.players.values())
                event(server, o, LaserTagNetworking.E_LEFT, 0, 0, c.name);
        }
        // The leaver gets a no-match state.
        if (p != null) sendState(p, a, null);
        // An emptied countdown or running arena drops straight back to the lobby.
        if (a.players.isEmpty() && !a.lobby()) a.phase = LaserTagNetworking.P_LOBBY;
    }

    /**
     * A running match is finished first, so its players are paid before the roster is cleared.
     */
    public static void consoleRemoved(ServerLevel level, BlockPos pos) {
        Arena a = ARENAS.remove(key(level.dimension(), pos));
        if (a == null) return;
        MinecraftServer server = level.getServer();
        if (a.phase == LaserTagNetworking.P_COUNTDOWN) cancel(server, a);
        else if (a.phase == LaserTagNetworking.P_RUNNING) finish(server, a);
        for (Combatant c : a.players.values()) {
            BY_PLAYER.remove(c.id, a);
            ServerPlayer p = server.getPlayerList().getPlayer(c.id);
            if (p != null) sendState(p, a, null);
        }
        a.players.clear();
    }

    // --- bases ---------------------------------------------------------------------

    /** Lists the base blocks in loaded chunks within the radius, nearest the console first. */
    private static void scanBases(ServerLevel level, Arena a, int radius) {
        a.bases.clear();
        int r = radius;
        for (int cx = (a.pos.getX() - r) >> 4; cx <= (a.pos.getX() + r) >> 4; cx++) {
            for (int cz = (a.pos.getZ() - r) >> 4; cz <= (a.pos.getZ() + r) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (be instanceof LaserTagBaseBlockEntity && be.getBlockPos().closerThan(a.pos, r))
                        a.bases.add(be.getBlockPos().immutable());
                }
            }
        }
        a.bases.sort(Comparator.comparingDouble(p -> p.distSqr(a.pos)));
    }

    /** Red takes the first base and blue the second; in free-for-all each player the nearest. */
    private static @Nullable BlockPos baseFor(Arena a, Combatant c, @Nullable ServerPlayer p) {
        if (a.bases.isEmpty()) return null;
        if (c.team == TEAM_RED) return a.bases.get(0);
        if (c.team == TEAM_BLUE) return a.bases.get(1 % a.bases.size());
        if (p == null) return a.bases.get(0);
        return a.bases.stream().min(Comparator.comparingDouble(b -> p.distanceToSqr(Vec3.atCenterOf(b))))
                .orElse(null);
    }

    // --- firing --------------------------------------------------------------------

    private static int color(Arena a, Combatant c) {
        return a.ffa ? FFA_COLOR : c.team == TEAM_RED ? ArcadeEconomy.LASERTAG_RED : ArcadeEconomy.LASERTAG_BLUE;
    }

    /** A shot from the player's gun; true when one was fired (the gun then cools down). */
    public static boolean fire(ServerPlayer player) {
        Arena a = BY_PLAYER.get(player.getUUID());
        if (a == null || a.phase != LaserTagNetworking.P_RUNNING) return false;
        Combatant c = a.players.get(player.getUUID());
        ServerLevel level = player.serverLevel();
        if (c == null || c.out || !level.dimension().equals(a.dimension)) return false;
        if (c.disabled > 0 || c.overheat > 0) {
            sound(level, player.position(), ModLaserTag.EMPTY, 0.6f);
            return false;
        }
        c.heat += ArcadeEconomy.LASERTAG_HEAT_PER_SHOT;
        c.sinceShot = 0;
        c.glow = ArcadeEconomy.LASERTAG_GLOW_TICKS;
        // Firing drops the spawn shield.
        c.shield = 0;
        // The shot that reaches 100 heat still fires, then the overheat timer locks the gun.
        if (c.heat >= 100f) {
            c.heat = 100f;
            c.overheat = ArcadeEconomy.LASERTAG_OVERHEAT_TICKS;
            event(player, LaserTagNetworking.E_OVERHEAT, c.overheat, 0, "");
            sound(level, player.position(), ModLaserTag.OVERHEAT, 0.8f);
        }

        Vec3 from = player.getEyePosition();
        Vec3 to = from.add(player.getLookAngle().scale(ArcadeEconomy.LASERTAG_RANGE));
        // The beam is cut at the first solid block collider; fluids do not stop it.
        HitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) to = wall.getLocation();

        MinecraftServer server = level.getServer();
        ServerPlayer target = null;
        Combatant hit = null;
        double best = Double.MAX_VALUE;
        // Finds the nearest opponent whose inflated box the beam crosses; team mates are skipped
        // in team mode, and everyone else counts in free-for-all.
        for (Combatant o : a.players.values()) {
            if (o == c || o.out || (!a.ffa && o.team == c.team)) continue;
            ServerPlayer op = server.getPlayerList().getPlayer(o.id);
            if (op == null || op.level() != level) continue;
            AABB box = op.getBoundingBox().inflate(ArcadeEconomy.LASERTAG_HIT_INFLATE);
            Optional<Vec3> at = box.clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < best) {
                best = from.distanceToSqr(at.get());
                target = op;
                hit = o;
            }
        }
        // A disabled or shielded target still stops the beam at its centre but loses no life.
        boolean tagged = hit != null && hit.disabled <= 0 && hit.shield <= 0;
        if (target != null) to = target.getBoundingBox().getCenter();
        var beam = new LaserTagNetworking.BeamPayload(player.getId(), (float) from.x, (float) from.y - 0.1f,
                (float) from.z, (float) to.x, (float) to.y, (float) to.z, color(a, c), tagged);
        // The beam is sent to players within the arena radius plus 32 blocks of the console.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(Vec3.atCenterOf(a.pos)) < (a.radius + 32.0) * (a.radius + 32.0)) send(p, beam);
        sound(level, from, ModLaserTag.SHOT, 0.7f);

        if (tagged) tag(server, a, player, c, target, hit, Math.sqrt(best));
        return true;
    }

    private static void tag(MinecraftServer server, Arena a, ServerPlayer shooter, Combatant c, ServerPlayer target,
            Combatant t, double distance) {
        // Lives never go below 0, and each tag disables the target for LASERTAG_DISABLE_TICKS.
        t.lives = Math.max(0, t.lives - 1);
        t.disabled = ArcadeEconomy.LASERTAG_DISABLE_TICKS;
        c.tags++;
        ArcadeProgress.onLaserTagTag(shooter, distance);
        var flash = new LaserTagNetworking.FlashPayload(target.getId(), color(a, c), 10);
        // The flash goes to players within 64 blocks of the target.
        for (ServerPlayer p : target.serverLevel().players())
            if (p.distanceToSqr(target) < 64.0 * 64.0) send(p, flash);
        sound(shooter.serverLevel(), shooter.position(), ModLaserTag.HIT, 0.8f);
        sound(target.serverLevel(), target.position(), ModLaserTag.TAGGED, 0.9f);
        event(shooter, LaserTagNetworking.E_HIT, t.lives, c.tags, t.name);
        event(target, LaserTagNetworking.E_TAG, t.lives, 0, c.name);
        if (t.lives <= 0) {
            t.out = true;
            // An out player's disable timer is cleared so runTick grants no shield or recharge
            // later.
            t.disabled = 0;
            sound(target.serverLevel(), target.position(), ModLaserTag.POWER_DOWN, 1.0f);
            for (Combatant o : a.players.values()) event(server, o, LaserTagNetworking.E_OUT, 0, 0, t.name);
        }
    }

    // --- tick ----------------------------------------------------------------------

    private static boolean inArena(ServerPlayer p, Arena a) {
        // Players may stray LASERTAG_LEAVE_SLACK beyond the radius before counting as outside.
        double r = a.radius + ArcadeEconomy.LASERTAG_LEAVE_SLACK;
        return p.level().dimension().equals(a.dimension) && p.distanceToSqr(Vec3.atCenterOf(a.pos)) <= r * r;
    }

    /**
     * Runs every tick, stepping each arena by its phase; the array copy guards against the map
     * changing.
     */
    private static void tick(MinecraftServer server) {
        for (Arena a : ARENAS.values().toArray(new Arena[0])) {
            if (a.phase == LaserTagNetworking.P_COUNTDOWN) {
                a.timer--;
                // Announces whole seconds left: a 100-tick countdown announces 4, 3, 2, 1 at ticks
                // 80, 60, 40, 20.
                if (a.timer > 0 && a.timer % 20 == 0) {
                    for (Combatant c : a.players.values()) {
                        event(server, c, LaserTagNetworking.E_COUNT, a.timer / 20, 0, "");
                        playTo(server, c, ModLaserTag.COUNTDOWN);
                    }
                }
                if (a.timer <= 0) {
                    a.phase = LaserTagNetworking.P_RUNNING;
                    ServerLevel level = server.getLevel(a.dimension);
                    LaserTagConsoleBlockEntity be = level == null ? null : console(level, a.pos);
                    // Match length comes from the console's seconds, or LASERTAG_MATCH_SECONDS if
                    // the console is gone, converted at 20 ticks per second.
                    a.timer = (be != null ? be.seconds() : ArcadeEconomy.LASERTAG_MATCH_SECONDS) * 20;
                    for (Combatant c : a.players.values()) {
                        // The jackpot gets twice the cost per paid player only once play begins; a
                        // cancelled countdown refunds instead.
                        if (c.paid) ArcadeJackpotSavedData.get(server).add(ArcadeEconomy.LASERTAG_COST * 2);
                        ServerPlayer p = server.getPlayerList().getPlayer(c.id);
                        if (p != null) ArcadeProgress.onLaserTagStarted(p, c.free);
                        // Everyone starts shielded, and firing drops the shield early.
                        c.shield = ArcadeEconomy.LASERTAG_SHIELD_TICKS;
                        event(server, c, LaserTagNetworking.E_GO, 0, 0, "");
                        playTo(server, c, ModLaserTag.GO);
                    }
                }
                if (a.timer % 5 == 0) broadcastState(server, a);
            } else if (a.phase == LaserTagNetworking.P_RUNNING) {
                a.timer--;
                a.ticks++;
                runTick(server, a);
                // Ends at the bell or once decided; otherwise state goes out every 5 running
                // ticks.
                if (a.phase == LaserTagNetworking.P_RUNNING && (a.timer <= 0 || decided(a))) finish(server, a);
                else if (a.ticks % 5 == 0) broadcastState(server, a);
            } else if (a.phase == LaserTagNetworking.P_ENDED) {
                // After LASERTAG_END_TICKS the roster returns to the lobby with lives reset to 0.
                if (--a.timer <= 0) {
                    backToLobby(a);
                    broadcastState(server, a);
                }
            }
        }
    }

    private static void runTick(MinecraftServer server, Arena a) {
        for (Combatant c : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(c.id);
            // Offline players' timers pause until they return.
            if (p == null) continue;
            // Stepping out of bounds puts a player out at once, with lives set to 0 and everyone
            // told.
            if (!c.out && !inArena(p, a)) {
                // Leaving the arena puts the player out of the match.
                c.out = true;
                c.lives = 0;
                for (Combatant o : a.players.values()) event(server, o, LaserTagNetworking.E_LEFT, 0, 0, c.name);
                continue;
            }
            // When the disable ends, the player gets a fresh shield and a recharge cue.
            if (c.disabled > 0 && --c.disabled == 0 && !c.out) {
                c.shield = ArcadeEconomy.LASERTAG_SHIELD_TICKS;
                event(p, LaserTagNetworking.E_RECHARGED, 0, 0, "");
                sound(p.serverLevel(), p.position(), ModLaserTag.RECHARGE, 0.7f);
            }
            if (c.shield > 0) c.shield--;
            if (c.glow > 0) c.glow--;
            // When overheat ends, heat resets to 0.
            if (c.overheat > 0 && --c.overheat == 0) c.heat = 0;
            c.sinceShot++;
            // Passive cooling starts only after LASERTAG_HEAT_COOL_DELAY_TICKS without a shot and
            // never during overheat.
            if (c.overheat == 0 && c.sinceShot > ArcadeEconomy.LASERTAG_HEAT_COOL_DELAY_TICKS)
                c.heat = Math.max(0f, c.heat - ArcadeEconomy.LASERTAG_HEAT_COOL_PER_TICK);
            // Standing within BASE_REACH of one's own base clears heat at once, except while
            // overheated.
            if (c.base != null && c.heat > 0 && c.overheat == 0
                    && p.distanceToSqr(Vec3.atCenterOf(c.base)) < BASE_REACH * BASE_REACH) c.heat = 0;
        }
    }

    private static int alive(Arena a, int team) {
        int n = 0;
        // A negative team counts every player still in.
        for (Combatant c : a.players.values()) if (!c.out && (team < 0 || c.team == team)) n++;
        return n;
    }

    private static boolean decided(Arena a) {
        if (a.practice) return alive(a, -1) == 0;
        // Free-for-all ends at one or none left; team play ends when either side is empty.
        if (a.ffa) return alive(a, -1) <= 1;
        return alive(a, TEAM_RED) == 0 || alive(a, TEAM_BLUE) == 0;
    }

    private static void finish(MinecraftServer server, Arena a) {
        // Winners: the last one standing (or, at the bell, the best of those left); in teams the
        // team with players left (or more of them, then more tags). A tie has no winner.
        List<Combatant> winners = new ArrayList<>();
        if (!a.practice) {
            if (a.ffa) {
                // Ranks by lives, then tags, among players not out. A later player beating the
                // leader clears the tie, so equal leaders A and B followed by a stronger C makes C
                // the winner.
                Comparator<Combatant> order = Comparator.comparingInt((Combatant c) -> c.lives).thenComparingInt(c -> c.tags);
                Combatant top = null;
                boolean tie = false;
                for (Combatant c : a.players.values()) {
                    if (c.out) continue;
                    if (top == null || order.compare(c, top) > 0) { top = c; tie = false; }
                    else if (order.compare(c, top) == 0) tie = true;
                }
                if (top != null && !tie) winners.add(top);
            } else {
                int red = alive(a, TEAM_RED), blue = alive(a, TEAM_BLUE);
                // Equal survivors fall back to total tags, out players included; equal tags too
                // give team -1, which matches nobody.
                if (red == blue) {
                    red = a.players.values().stream().filter(c -> c.team == TEAM_RED).mapToInt(c -> c.tags).sum();
                    blue = a.players.values().stream().filter(c -> c.team == TEAM_BLUE).mapToInt(c -> c.tags).sum();
                }
                int team = red > blue ? TEAM_RED : blue > red ? TEAM_BLUE : -1;
                for (Combatant c : a.players.values()) if (c.team == team) winners.add(c);
            }
        }
        // The winner text is a name in free-for-all and "red" or "blue" in team play.
        String winnerText = winners.isEmpty() ? "" : a.ffa ? winners.get(0).name
                : winners.get(0).team == TEAM_RED ? "red" : "blue";
        ServerLevel level = server.getLevel(a.dimension);
        for (Combatant c : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(c.id);
            if (p == null) continue;
            boolean won = winners.contains(c);
            // Tickets are participation, plus the win bonus, plus tags times LASERTAG_TAG_TICKETS
            // capped at LASERTAG_TAG_TICKET_CAP; offline players get none.
            int tickets = ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS + (won ? ArcadeEconomy.LASERTAG_WIN_TICKETS : 0)
                    + Math.min(ArcadeEconomy.LASERTAG_TAG_TICKET_CAP, c.tags * ArcadeEconomy.LASERTAG_TAG_TICKETS);
            ArcadeNetworking.giveTickets(p, tickets);
            ArcadeProgress.onLaserTagFinished(p, won, tickets);
            // The global board takes tag count as the score, and only when above 0.
            if (c.tags > 0 && level != null)
                ArcadeGlobalScoresSavedData.get(server).submit(ArcadeEconomy.LASERTAG_ID, c.name, c.tags, level);
            event(p, LaserTagNetworking.E_END, won ? 1 : 0, tickets, winnerText);
            p.sendSystemMessage(Component.translatable(won ? "minigamesarcade.laser_tag.won" : "minigamesarcade.laser_tag.over",
                    c.tags, tickets).withStyle(won ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        a.phase = LaserTagNetworking.P_ENDED;
        a.timer = ArcadeEconomy.LASERTAG_END_TICKS;
        broadcastState(server, a);
    }

    // --- payloads ------------------------------------------------------------------

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (ServerPlayNetworking.canSend(player, payload.type())) ServerPlayNetworking.send(player, payload);
    }

    private static void event(ServerPlayer player, int kind, int value, int value2, String text) {
        // Text is cut to 64 characters.
        if (ServerPlayNetworking.canSend(player, LaserTagNetworking.EventPayload.TYPE))
            LaserTagNetworking.event(player, kind, value, value2, text.length() > 64 ? text.substring(0, 64) : text);
    }

    private static void event(MinecraftServer server, Combatant c, int kind, int value, int value2, String text) {
        ServerPlayer p = server.getPlayerList().getPlayer(c.id);
        if (p != null) event(p, kind, value, value2, text);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, 1.0f);
    }

    private static void playTo(MinecraftServer server, Combatant c, SoundEvent sound) {
        ServerPlayer p = server.getPlayerList().getPlayer(c.id);
        if (p != null) sound(p.serverLevel(), p.position(), sound, 0.8f);
    }

    private static boolean ready(@Nullable ServerPlayer p) {
        if (p == null) return false;
        // Ready means a laser vest in the chest slot and at least one laser gun carried.
        return p.getItemBySlot(EquipmentSlot.CHEST).is(ModLaserTag.LASER_VEST)
                && ArcadeNetworking.countItems(p, ModLaserTag.LASER_GUN) > 0;
    }

    private static void sendLobby(ServerPlayer viewer, Arena a) {
        ServerLevel level = viewer.getServer().getLevel(a.dimension);
        LaserTagConsoleBlockEntity be = level == null ? null : console(level, a.pos);
        // Lobby-like arenas show the console's mode; a live match shows the mode it was started
        // with.
        boolean ffa = a.lobby() && be != null ? be.ffa() : a.ffa;
        int lives = be != null ? be.lives() : a.maxLives;
        int seconds = be != null ? be.seconds() : ArcadeEconomy.LASERTAG_MATCH_SECONDS;
        int radius = be != null ? be.radius() : a.radius;
        // A countdown rounds seconds up (21 ticks shows 2); a running match rounds down.
        int remaining = a.phase == LaserTagNetworking.P_COUNTDOWN ? (a.timer + 19) / 20
                : a.phase == LaserTagNetworking.P_RUNNING ? a.timer / 20 : 0;
        List<LaserTagNetworking.Entry> entries = new ArrayList<>();
        for (Combatant c : a.players.values()) {
            // Names longer than 40 characters are cut to 40.
            String name = c.name.length() > 40 ? c.name.substring(0, 40) : c.name;
            entries.add(new LaserTagNetworking.Entry(name, c.team,
                    ready(viewer.getServer().getPlayerList().getPlayer(c.id)), c.lives, c.tags, c.out));
        }
        send(viewer, new LaserTagNetworking.LobbyPayload(a.pos, a.lobby(), ffa, lives, seconds, radius, a.phase,
                remaining, a.bases.size(), entries));
    }

    /** The player's own match state; with no combatant (left or removed) it reads as no match. */
    private static void sendState(ServerPlayer p, Arena a, @Nullable Combatant c) {
        // No combatant reads as P_NONE with zeroed counters.
        int phase = c == null ? LaserTagNetworking.P_NONE : a.phase;
        boolean teams = !a.ffa;
        // In free-for-all the first count is everyone still in and the second is 0.
        int aliveA = teams ? alive(a, TEAM_RED) : alive(a, -1);
        int aliveB = teams ? alive(a, TEAM_BLUE) : 0;
        // Falls back to the console position; the last field tells the client whether a real base
        // was assigned.
        BlockPos base = c != null && c.base != null ? c.base : a.pos;
        send(p, new LaserTagNetworking.StatePayload(a.pos, phase, a.ffa, a.practice, c == null ? 0 : c.team,
                c == null ? 0 : c.lives, a.maxLives, c != null && c.out, c == null ? 0 : c.disabled,
                c == null ? 0 : c.shield, a.phase == LaserTagNetworking.P_RUNNING ? a.timer : 0,
                a.phase == LaserTagNetworking.P_COUNTDOWN ? a.timer : 0, c == null ? 0 : c.tags, aliveA, aliveB,
                base, c != null && c.base != null));
    }

    private static void broadcastState(MinecraftServer server, Arena a) {
        int n = a.players.size();
        // Arrays run parallel in roster order; an offline player's entity id is -1.
        int[] ids = new int[n], teams = new int[n], flags = new int[n];
        List<ServerPlayer> online = new ArrayList<>();
        int i = 0;
        for (Combatant c : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(c.id);
            ids[i] = p == null ? -1 : p.getId();
            teams[i] = c.team;
            // Status bits per player, set while the matching timer is above 0 or the player is
            // out.
            flags[i] = (c.disabled > 0 ? LaserTagNetworking.F_DISABLED : 0) | (c.out ? LaserTagNetworking.F_OUT : 0)
                    | (c.shield > 0 ? LaserTagNetworking.F_SHIELD : 0) | (c.glow > 0 ? LaserTagNetworking.F_GLOW : 0);
            i++;
            if (p != null) {
                online.add(p);
                sendState(p, a, c);
            }
        }
        var roster = new LaserTagNetworking.RosterPayload(a.pos, ids, teams, flags);
        ServerLevel level = server.getLevel(a.dimension);
        // Without a loaded level only roster members get their state; nobody gets the roster.
        if (level == null) return;
        // Everyone near the arena sees the vests' colours, not only the players in it.
        for (ServerPlayer p : level.players())
            if (online.contains(p) || p.distanceToSqr(Vec3.atCenterOf(a.pos)) < (a.radius + 32.0) * (a.radius + 32.0))
                send(p, roster);
    }
}
