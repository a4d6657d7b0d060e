/*
 * Runs air hockey matches on the server, one Table per table master block, keyed by dimension and
 * packed position, plus a player-to-table index so a player sits at only one table at a time. use
 * handles clicks: it pays for and seats a player, then starts a two-player match if the other seat
 * is taken, starts against the computer on a sneak-click, or starts the join wait. On each
 * end-of-server tick, tick drops tables whose block is gone, makes strayed players leave, advances
 * the phase machine and sends puck and mallet state to nearby players. leave and finish settle
 * refunds, tickets, jackpot and progress; none of this runs until register has hooked tick and
 * disconnects into the platform events.
 */
package com.example.arcade;

import com.example.block.AirHockeyBlock;
import com.example.network.AirHockeyNetworking;
import com.example.network.ArcadeNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Air hockey matches, one per table. A player pays to take a side; a second player taking the
 * other side makes a two-player match, otherwise the computer takes it (at once on a sneak-click,
 * or when nobody has joined within the wait). Each player's mallet follows the point on the table
 * they look at. First to {@link ArcadeEconomy#AIRHOCKEY_WIN_SCORE} wins.
 *
 * <p>Clicking while seated and waiting starts against the computer; a sneak-click while waiting
 * steps the computer's difficulty; a sneak-click during a match forfeits it.
 */
public final class AirHockeyManager {
    /**
     * WAITING lasts until a match starts; in COUNTDOWN and GOAL the mallets move but the puck is
     * not stepped; PLAY steps the sim; OVER holds until its timer runs out, then the table is
     * removed.
     */
    private enum Phase { WAITING, COUNTDOWN, PLAY, GOAL, OVER }

    /**
     * All arrays are indexed by side, 0 for the A end and 1 for the B end; one timer field serves
     * every phase.
     */
    private static final class Table {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final Direction facing;
        final UUID[] players = new UUID[2];
        /**
         * Marks a seat taken without paying: such a seat gets no refund, adds nothing to the
         * jackpot and claims none.
         */
        final boolean[] free = new boolean[2];
        final int[] score = new int[2];
        /** Computer difficulty, or -1 for a two-player match. */
        int cpu = -1;
        /**
         * Index into ArcadeEconomy.AIRHOCKEY_AI, stepped by sneak-clicks while seated and waiting.
         */
        int difficulty = ArcadeEconomy.AIRHOCKEY_DEFAULT_DIFFICULTY;
        @Nullable AirHockeySim.Cpu cpuMallet;
        /**
         * Replaced with a fresh sim by each startMatch.
         */
        AirHockeySim sim = new AirHockeySim(ArcadeEconomy.AIRHOCKEY_PHYSICS);
        Phase phase = Phase.WAITING;
        /**
         * Ticks left in the current phase: the join wait, the countdown, the goal pause or the end
         * display.
         */
        int timer;
        /**
         * Counts PLAY ticks only, for the match time limit.
         */
        int matchTicks;
        /**
         * Consecutive PLAY ticks in which the puck stayed below the stall speed.
         */
        int stall;
        int serve;

        Table(ResourceKey<Level> dimension, BlockPos pos, Direction facing) {
            this.dimension = dimension; this.pos = pos; this.facing = facing;
        }

        /**
         * Returns -1 for a player in neither seat; leave ignores that value.
         */
        int side(UUID id) { return id.equals(players[0]) ? 0 : id.equals(players[1]) ? 1 : -1; }
        boolean empty() { return players[0] == null && players[1] == null; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Table> TABLES = new HashMap<>();
    private static final Map<UUID, Table> BY_PLAYER = new HashMap<>();

    private AirHockeyManager() {}

    /**
     * The dimension id joined to the packed position, so the same coordinates in two dimensions
     * give two tables.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) { return dim.location() + "@" + pos.asLong(); }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(AirHockeyManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Table t = BY_PLAYER.get(handler.player.getUUID());
            // A disconnect is handled as a silent leave: a refund while waiting, a forfeit during
            // a match.
            if (t != null) leave(server, t, t.side(handler.player.getUUID()), null);
        });
    }

    private static boolean isTable(ServerLevel level, BlockPos master) {
        BlockState state = level.getBlockState(master);
        // Both use and tick run this check, so a table whose master block is broken or replaced is
        // treated as gone.
        return state.getBlock() instanceof AirHockeyBlock && state.getValue(AirHockeyBlock.PART) == AirHockeyBlock.Part.A_LEFT;
    }

    /**
     * The true flag shows the message on the action bar rather than in chat.
     */
    private static void bar(ServerPlayer p, Component msg) { p.displayClientMessage(msg, true); }

    public static void use(ServerPlayer player, BlockPos master, int side, boolean secondaryUse) {
        ServerLevel level = player.serverLevel();
        if (!isTable(level, master) || !ArcadeNetworking.inReach(player, master)) return;
        // A table is created on its first valid click, with its facing read once from the block
        // state.
        Table t = TABLES.computeIfAbsent(key(level.dimension(), master), k -> new Table(level.dimension(),
                master.immutable(), level.getBlockState(master).getValue(AirHockeyBlock.FACING)));
        Table mine = BY_PLAYER.get(player.getUUID());
        if (mine != null && mine != t) {
            bar(player, Component.translatable("minigamesarcade.air_hockey.finish_first").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Clicks on the player's own table never pay or change seat; they only control the match.
        if (mine == t) {
            int own = t.side(player.getUUID());
            if (t.phase == Phase.WAITING) {
                if (secondaryUse) {
                    // Cycles through the AI levels; with three levels, difficulty 2 wraps to 0.
                    t.difficulty = (t.difficulty + 1) % ArcadeEconomy.AIRHOCKEY_AI.length;
                    bar(player, Component.translatable("minigamesarcade.air_hockey.difficulty." + t.difficulty)
                            .withStyle(ChatFormatting.AQUA));
                } else {
                    startMatch(level, t, t.difficulty);
                }
            } else if (secondaryUse) {
                // A sneak-click during countdown, play or goal forfeits; in OVER, leave only
                // unseats.
                leave(level.getServer(), t, own, Component.translatable("minigamesarcade.air_hockey.forfeit"));
            }
            return;
        }
        // A seat can be taken only while waiting, and only if it is empty.
        if (t.phase != Phase.WAITING || t.players[side] != null) {
            bar(player, Component.translatable("minigamesarcade.air_hockey.busy").withStyle(ChatFormatting.RED));
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.AIRHOCKEY_COST)) {
            bar(player, Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.AIRHOCKEY_COST)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Read before this player is seated: true means the other seat is already filled, so the
        // match is two-player.
        boolean waiting = !t.empty();
        t.players[side] = player.getUUID();
        t.free[side] = free;
        BY_PLAYER.put(player.getUUID(), t);
        ArcadeProgress.onAirHockeyJoined(player, free);
        seat(player, t.pos, side);
        level.playSound(null, t.pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.7f, 1.5f);
        if (waiting) {
            startMatch(level, t, -1);
        } else if (secondaryUse) {
            startMatch(level, t, t.difficulty);
        } else {
            t.timer = ArcadeEconomy.AIRHOCKEY_JOIN_WAIT_TICKS;
            // Dividing by 20 turns the wait from ticks into seconds for the message.
            bar(player, Component.translatable("minigamesarcade.air_hockey.waiting", ArcadeEconomy.AIRHOCKEY_JOIN_WAIT_TICKS / 20)
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * A side of -1 tells the client it is no longer seated; nothing is sent to a client that
     * cannot take the payload.
     */
    private static void seat(ServerPlayer player, BlockPos pos, int side) {
        if (ServerPlayNetworking.canSend(player, AirHockeyNetworking.SeatPayload.TYPE))
            ServerPlayNetworking.send(player, new AirHockeyNetworking.SeatPayload(pos, side));
    }

    private static void startMatch(ServerLevel level, Table t, int cpu) {
        t.cpu = cpu;
        t.sim = new AirHockeySim(ArcadeEconomy.AIRHOCKEY_PHYSICS);
        t.cpuMallet = null;
        if (cpu >= 0) {
            // The computer takes whichever seat is empty; a cpu of -1 means both seats are filled
            // and no computer mallet is made.
            int cpuSide = t.players[0] == null ? 0 : 1;
            t.cpuMallet = new AirHockeySim.Cpu(ArcadeEconomy.AIRHOCKEY_AI[cpu], cpuSide, RANDOM.nextLong());
        }
        // Each paying seated player adds twice the play cost to the jackpot; one paying player
        // against the computer adds 2 × cost.
        for (int side = 0; side < 2; side++)
            if (t.players[side] != null && !t.free[side])
                ArcadeJackpotSavedData.get(level.getServer()).add(ArcadeEconomy.AIRHOCKEY_COST * 2);
        t.score[0] = t.score[1] = 0;
        t.matchTicks = 0;
        t.stall = 0;
        t.serve = RANDOM.nextInt(2);
        // A random side serves the first face-off; after that the side that conceded serves.
        t.sim.faceOff(t.serve);
        t.phase = Phase.COUNTDOWN;
        t.timer = ArcadeEconomy.AIRHOCKEY_COUNTDOWN_TICKS;
        level.playSound(null, t.pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.8f, 1.0f);
        announce(level.getServer(), t, Component.translatable("minigamesarcade.air_hockey.ready"));
    }

    /** A player leaves: before the match nothing is lost but the seat; during it the other side wins. */
    private static void leave(MinecraftServer server, Table t, int side, @Nullable Component why) {
        if (side < 0) return;
        ServerPlayer p = server.getPlayerList().getPlayer(t.players[side]);
        // Before or after a match there is no result to settle, so leaving only frees the seat.
        if (t.phase == Phase.WAITING || t.phase == Phase.OVER) {
            // A paid seat nobody played on comes back.
            if (t.phase == Phase.WAITING && p != null && !t.free[side]) ArcadeSessions.refund(p, ArcadeEconomy.AIRHOCKEY_COST);
            unseat(server, t, side);
            // In OVER the remaining player keeps the table alive until the OVER timer removes it.
            if (t.empty()) TABLES.remove(key(t.dimension, t.pos));
            return;
        }
        if (p != null && why != null) bar(p, why.copy().withStyle(ChatFormatting.YELLOW));
        // Any mid-match leave awards the match to the other side, 1 - side.
        finish(server, t, 1 - side, side);
    }

    private static void unseat(MinecraftServer server, Table t, int side) {
        UUID id = t.players[side];
        if (id == null) return;
        t.players[side] = null;
        // The two-argument remove drops the mapping only if it still points at this table.
        BY_PLAYER.remove(id, t);
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) seat(p, t.pos, -1);
    }

    /** Ends a match: {@code winner} wins (or -1, a draw), {@code forfeited} left early (or -1). */
    private static void finish(MinecraftServer server, Table t, int winner, int forfeited) {
        // The level may be null if the dimension is not loaded; sound is skipped then, but rewards
        // still go to online players.
        ServerLevel level = server.getLevel(t.dimension);
        boolean vsCpu = t.cpu >= 0;
        for (int side = 0; side < 2; side++) {
            ServerPlayer p = t.players[side] == null ? null : server.getPlayerList().getPlayer(t.players[side]);
            if (p == null) continue;
            int tickets = 0, jackpot = 0;
            // A shutout means the opponent scored nothing, so a forfeit at 0 goals also counts for
            // tickets.
            boolean shutout = t.score[1 - side] == 0;
            if (side == winner) {
                tickets = ArcadeEconomy.airHockeyTickets(vsCpu, t.cpu, shutout);
                ArcadeNetworking.giveTickets(p, tickets);
                // Hard means the highest AI index in the list.
                boolean hard = vsCpu && t.cpu >= ArcadeEconomy.AIRHOCKEY_AI.length - 1;
                // The jackpot needs a full win at 5-0-style zero conceded on the hardest computer,
                // not a forfeit; free players get the bonus but claim nothing.
                if (ArcadeEconomy.AIRHOCKEY_HARD_SHUTOUT_JACKPOT && hard && shutout && forfeited < 0) {
                    if (!t.free[side])
                        jackpot = ArcadeNetworking.claimJackpot(p, ArcadeEconomy.AIRHOCKEY_ID, "minigamesarcade.game.air_hockey");
                    GambaCompat.bonus(p, GambaCompat.Occasion.JACKPOT, t.free[side],
                            Component.translatable("minigamesarcade.game.air_hockey"));
                }
                ArcadeProgress.onAirHockeyWon(p, shutout, hard && shutout);
            } else if (side != forfeited) {
                // A loser who played on gets tickets per goal scored, such as 3 goals × the
                // per-goal rate; the forfeiter gets 0.
                tickets = t.score[side] * ArcadeEconomy.AIRHOCKEY_LOSER_TICKETS_PER_GOAL;
                if (tickets > 0) ArcadeNetworking.giveTickets(p, tickets);
            }
            ArcadeProgress.onAirHockeyFinished(p, tickets + jackpot);
            p.sendSystemMessage(Component.translatable(side == winner ? "minigamesarcade.air_hockey.won"
                    : winner < 0 ? "minigamesarcade.air_hockey.draw" : "minigamesarcade.air_hockey.lost",
                    t.score[side], t.score[1 - side], tickets)
                    .withStyle(side == winner ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        if (level != null) level.playSound(null, t.pos, winner >= 0 ? SoundEvents.PLAYER_LEVELUP
                : SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.8f, 1.0f);
        // Only the forfeiter is unseated here; the other player stays seated through the OVER
        // display.
        if (forfeited >= 0) unseat(server, t, forfeited);
        t.phase = Phase.OVER;
        t.timer = ArcadeEconomy.AIRHOCKEY_OVER_TICKS;
    }

    /** The session guard's quit: leaving the table, refunded before the match, forfeited in it. */
    public static boolean quit(ServerPlayer player) {
        Table t = BY_PLAYER.get(player.getUUID());
        if (t == null) return false;
        leave(player.getServer(), t, t.side(player.getUUID()), null);
        return true;
    }

    // --- tick ----------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // Iterates over a copy because leave, finish and the removal below change TABLES during
        // the loop.
        for (Table t : TABLES.values().toArray(new Table[0])) {
            ServerLevel level = server.getLevel(t.dimension);
            if (level == null || !level.isLoaded(t.pos) || !isTable(level, t.pos)) {
                // The table is gone: a waiting seat is refunded, a match just stops unpaid.
                for (int side = 0; side < 2; side++) {
                    ServerPlayer p = t.players[side] == null ? null : server.getPlayerList().getPlayer(t.players[side]);
                    if (p != null && t.phase == Phase.WAITING && !t.free[side])
                        ArcadeSessions.refund(p, ArcadeEconomy.AIRHOCKEY_COST);
                    unseat(server, t, side);
                }
                TABLES.remove(key(t.dimension, t.pos));
                continue;
            }
            // Players who walk off the table forfeit (or give up their seat before the match).
            Vec3 centre = AirHockeyBlock.centre(t.pos, t.facing);
            double leash = ArcadeEconomy.AIRHOCKEY_LEASH;
            for (int side = 0; side < 2; side++) {
                if (t.players[side] == null) continue;
                ServerPlayer p = server.getPlayerList().getPlayer(t.players[side]);
                // Compares squared distances, so a leash of 4 blocks becomes a limit of 16.
                if (p == null || p.level() != level || p.isSpectator() || p.distanceToSqr(centre) > leash * leash)
                    leave(server, t, side, Component.translatable("minigamesarcade.air_hockey.walked_away"));
            }
            // Skips the phase step if the leaves above removed the table, such as both waiting
            // players walking off.
            if (!TABLES.containsKey(key(t.dimension, t.pos))) continue;
            switch (t.phase) {
                case WAITING -> {
                    // The join wait counts down only while someone is seated; when it runs out,
                    // the computer plays at the chosen difficulty.
                    if (!t.empty() && --t.timer <= 0) startMatch(level, t, t.difficulty);
                }
                case COUNTDOWN -> {
                    moveMallets(server, t);
                    if (--t.timer <= 0) t.phase = Phase.PLAY;
                    else if (t.timer % 20 == 0)
                        level.playSound(null, t.pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.7f, 1.6f);
                }
                case PLAY -> play(server, level, t);
                case GOAL -> {
                    moveMallets(server, t);
                    if (--t.timer <= 0) {
                        // After the goal pause the conceding side serves from its own half.
                        t.sim.faceOff(t.serve);
                        t.phase = Phase.PLAY;
                    }
                }
                case OVER -> {
                    if (--t.timer <= 0) {
                        for (int side = 0; side < 2; side++) unseat(server, t, side);
                        TABLES.remove(key(t.dimension, t.pos));
                    }
                }
            }
            // Sent every tick, also while waiting or over, so clients can hide the puck when show
            // is false.
            sendState(level, t);
        }
    }

    private static void play(MinecraftServer server, ServerLevel level, Table t) {
        t.matchTicks++;
        moveMallets(server, t);
        // Returns the side that scored, or -1.
        int scored = t.sim.step();
        if (scored >= 0) {
            t.score[scored]++;
            // The side that conceded serves next.
            t.serve = 1 - scored;
            t.stall = 0;
            // Side 1 scoring means the puck entered the A-end goal, so the horn sounds at -1.5
            // along the table from the centre; side 0 scoring sounds at +1.5.
            Vec3 goal = AirHockeyBlock.toWorld(t.pos, t.facing, 0, 0.1, scored == 1 ? -1.5 : 1.5);
            level.playSound(null, goal.x, goal.y, goal.z, ArcadeEconomy.AIRHOCKEY_RAID_HORN
                    ? SoundEvents.NOTE_BLOCK_DIDGERIDOO.value() : SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 1.0f, 1.2f);
            announce(server, t, Component.translatable("minigamesarcade.air_hockey.score", t.score[0], t.score[1]));
            if (t.score[scored] >= ArcadeEconomy.AIRHOCKEY_WIN_SCORE) {
                finish(server, t, scored, -1);
            } else {
                t.phase = Phase.GOAL;
                t.timer = ArcadeEconomy.AIRHOCKEY_GOAL_PAUSE_TICKS;
            }
            return;
        }
        // A puck left sitting still is served again from the middle of a half.
        t.stall = t.sim.stalled() ? t.stall + 1 : 0;
        if (t.stall >= ArcadeEconomy.AIRHOCKEY_STALL_TICKS) {
            t.stall = 0;
            // The face-off goes to the half the puck sits in: pz below 1.5 gives it to side 0.
            t.sim.faceOff(t.sim.pz < AirHockeySim.LENGTH / 2 ? 0 : 1);
        }
        if (t.matchTicks >= ArcadeEconomy.AIRHOCKEY_MAX_MATCH_TICKS) {
            // At the time limit, equal scores give a draw (-1); otherwise the higher score wins.
            int winner = t.score[0] == t.score[1] ? -1 : t.score[0] > t.score[1] ? 0 : 1;
            finish(server, t, winner, -1);
        }
    }

    /** Each player's mallet heads for the point on the table they look at; the computer plays its own. */
    private static void moveMallets(MinecraftServer server, Table t) {
        Vec3 centre = AirHockeyBlock.centre(t.pos, t.facing);
        Direction f = t.facing;
        Direction r = f.getClockWise();
        for (int side = 0; side < 2; side++) {
            if (t.players[side] == null) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(t.players[side]);
            if (p == null) continue;
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            // Only a downward look can hit the table plane; a level or upward look leaves the
            // mallet where it is.
            if (look.y > -1e-3) continue;
            // k is the distance along the look ray to the plane at the table centre's height.
            double k = (centre.y - eye.y) / look.y;
            Vec3 at = eye.add(look.scale(k)).subtract(centre);
            // Projects the world offset onto the table's across (clockwise of facing) and along
            // (facing) axes, then shifts the origin to the corner; looking at the centre gives
            // (1.0, 1.5), which moveMallet then clamps into the player's half.
            double x = at.x * r.getStepX() + at.z * r.getStepZ() + AirHockeySim.WIDTH / 2;
            double z = at.x * f.getStepX() + at.z * f.getStepZ() + AirHockeySim.LENGTH / 2;
            t.sim.moveMallet(side, x, z, ArcadeEconomy.AIRHOCKEY_PLAYER_MALLET_SPEED);
        }
        // The computer mallet moves only in PLAY, so it stays put during countdown and goal
        // pauses.
        if (t.cpuMallet != null && t.phase == Phase.PLAY) t.cpuMallet.tick(t.sim);
    }

    private static void announce(MinecraftServer server, Table t, Component msg) {
        for (UUID id : t.players) {
            ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
            // Each player gets a styled copy, so the shared component is never changed.
            if (p != null) bar(p, msg.copy().withStyle(ChatFormatting.AQUA));
        }
    }

    private static void sendState(ServerLevel level, Table t) {
        // The puck and mallets are shown only while a match is running.
        boolean show = t.phase != Phase.WAITING && t.phase != Phase.OVER;
        var payload = new AirHockeyNetworking.StatePayload(t.pos, show, t.sim.puck(), t.sim.mallets());
        Vec3 c = Vec3.atCenterOf(t.pos);
        // Goes to every player in the level within 48 blocks, not only the seated ones.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(c) < 48.0 * 48.0 && ServerPlayNetworking.canSend(p, AirHockeyNetworking.StatePayload.TYPE))
                ServerPlayNetworking.send(p, payload);
    }
}
