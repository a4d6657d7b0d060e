/*
 * Runs the server side of a seated race cabinet: seating the player, opening a paid or free
 * session, and judging the uploaded steer inputs by replaying them. A start request checks the
 * cabinet, the seat, a cooldown and payment, then stores a Session keyed by the player's UUID,
 * holding a random nonzero token and a seed. A submit request looks that session up by token and
 * cabinet position and removes it. It then replays the inputs through RaceSim, rejects runs that
 * don't match, and pays out tickets, the jackpot, scores and the ghost record. The static SESSIONS
 * and LAST_START maps are shared by every call: disconnect clears both, and tick prunes old
 * sessions. A session is single-use, because submit, abort, quit and the timeout each remove it.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.RaceCabinetBlock;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.entity.SeatEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.RaceNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server authority for Pig Rush ({@link RaceSim} is the rules).  This class also owns the
 * {@link SeatEntity} the racer sits on at the cabinet.
 *
 * <p>Anti-cheat is upload + deterministic replay: the client uploads its per-tick steer values,
 * {@link #submit} replays them through {@link RaceSim} and trusts only the result.  A run that
 * finishes faster than its tick count allows is rejected outright.
 */
public final class RaceManager {

    /** An in-flight race. */
    private static final class Session {
        /**
         * The token is what the client must echo back in abort and submit. The seed and ghost are
         * stored here so the replay in submit uses exactly what the client was sent.
         */
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final int track;
        final long seed;
        /**
         * The cabinet's record input bytes for this track as read at start time, or empty if the
         * cabinet had none.
         */
        final byte[] ghost;
        final long token;
        /**
         * Wall-clock milliseconds at start, used both for the too-fast check in submit and for the
         * timeout in tick.
         */
        final long startMs;
        /**
         * Set for players with infinite materials; such sessions skip payment, add nothing to the
         * jackpot and cannot claim it.
         */
        final boolean free;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, int track, long seed,
                byte[] ghost, long token, long startMs, boolean free) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.track = track;
            this.seed = seed;
            this.ghost = ghost;
            this.token = token;
            this.startMs = startMs;
            this.free = free;
        }
    }

    /**
     * Source of both session tokens and track seeds.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one session per player, because start's put replaces any earlier entry and so
     * invalidates its token.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Last accepted start per player, to throttle restarts. */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
    /**
     * Counts end-of-tick callbacks so the session sweep in tick runs only every 100 ticks.
     */
    private static long serverTicks;

    private RaceManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(RaceManager::tick);
        // Dropping both entries on disconnect means a reconnecting player has no live session and
        // no start cooldown.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SESSIONS.remove(handler.player.getUUID());
            LAST_START.remove(handler.player.getUUID());
        });
    }

    /** Scoreboard id of a track's lap records. */
    public static String boardId(int track) {
        // Track 1 has its own board; any other index, including 0, uses the shared "pig_rush" id.
        return track == 1 ? "pig_rush_lava" : "pig_rush";
    }

    /**
     * Only the lower part of a cabinet counts as the master position used as the key for sessions,
     * scores and payloads.
     */
    private static boolean isMaster(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof RaceCabinetBlock
                && state.getValue(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.LOWER;
    }

    /**
     * Falls back to NORTH when the block is no longer a cabinet, so seatPos still yields a
     * position.
     */
    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof RaceCabinetBlock
                ? state.getValue(RaceCabinetBlock.FACING) : Direction.NORTH;
    }

    @Nullable
    private static RaceCabinetBlockEntity machine(ServerLevel level, BlockPos pos) {
        // Returns null for an unloaded position or a block without the cabinet entity; callers
        // then fall back to empty record data.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RaceCabinetBlockEntity be ? be : null;
    }

    private static BlockPos seatPos(Level level, BlockPos master) {
        return RaceCabinetBlock.partPos(master, facing(level, master), RaceCabinetBlock.Part.SEAT);
    }

    /** Is the player sitting in this cabinet's seat? */
    public static boolean seated(ServerPlayer player, BlockPos master) {
        // The seat belongs to this cabinet only if its position lies inside the seat block's box
        // grown by 0.1. A seat spawned by trySit at 0.4375 above the block base is inside that
        // box.
        return player.getVehicle() instanceof SeatEntity seat
                && new AABB(seatPos(player.level(), master)).inflate(0.1).contains(seat.position());
    }

    /** Is someone already sitting in this cabinet's seat? */
    private static boolean seatTaken(ServerLevel level, BlockPos master) {
        // Only seats with a passenger count as taken; empty leftovers are left for trySit to
        // discard.
        for (SeatEntity seat : level.getEntitiesOfClass(SeatEntity.class, new AABB(seatPos(level, master)))) {
            if (!seat.getPassengers().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Seat the player at the cabinet, replacing any empty leftover seat entity. */
    private static boolean trySit(ServerPlayer player, BlockPos master) {
        if (seated(player, master)) {
            return true;
        }
        ServerLevel level = player.serverLevel();
        BlockPos seatPos = seatPos(level, master);
        if (seatTaken(level, master)) {
            player.displayClientMessage(
                    Component.translatable("minigamesarcade.pig_rush.busy").withStyle(ChatFormatting.RED), true);
            return false;
        }
        // seatTaken was false just above, so every seat found here is empty and can be discarded
        // before a fresh one is spawned.
        for (SeatEntity stale : level.getEntitiesOfClass(SeatEntity.class, new AABB(seatPos))) {
            stale.discard();// empty leftover — whoever really sat there unmounted
        }
        if (player.isPassenger()) {
            player.stopRiding();// sitting at the cabinet ends any ride they had
        }
        SeatEntity seat = SeatEntity.create(level,
                seatPos.getX() + 0.5, seatPos.getY() + 0.4375, seatPos.getZ() + 0.5);
        // Face opposite the cabinet's facing.
        seat.setYRot(facing(level, master).getOpposite().toYRot());
        level.addFreshEntity(seat);
        // The forced mount can still fail; the new seat is then discarded so no empty seat is left
        // behind.
        if (!player.startRiding(seat, true)) {
            seat.discard();
            MiniGamesArcade.LOGGER.warn("Pig Rush: {} could not sit in the cabinet seat at {}",
                    player.getName().getString(), seatPos);
            return false;
        }
        level.playSound(null, seatPos, SoundEvents.PIG_SADDLE, SoundSource.BLOCKS, 0.6f, 1.0f);
        return true;
    }

    /** In reach: sit down, then show the cabinet screen.  Does nothing if someone else
     *  holds the seat. */
    public static void use(ServerPlayer player, BlockPos master) {
        ServerLevel level = player.serverLevel();
        if (!isMaster(level, master) || !ArcadeNetworking.inReach(player, master)) {
            return;
        }
        // A failed sit blocks only when the seat is occupied. If startRiding failed on a free
        // seat, seatTaken is false because that seat was discarded, and the screen still opens.
        if (!trySit(player, master) && seatTaken(level, master)) {
            return;
        }
        open(player, master);
    }

    /** Build and send the cabinet payload: per-track lap leaderboards and record holders. */
    public static void open(ServerPlayer player, BlockPos master) {
        ServerLevel level = player.serverLevel();
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<List<ScoreEntry>> laps = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int[] cs = new int[RaceSim.TRACKS.length];
        RaceCabinetBlockEntity be = machine(level, master);
        // For each track, sends the cabinet's top scores plus the record holder and recordCs,
        // defaulting to an empty name and 0 when the block entity is missing.
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            laps.add(data.top(master, boardId(t)));
            names.add(be != null ? be.recordName(t) : "");
            cs[t] = be != null ? be.recordCs(t) : 0;
        }
        level.playSound(null, master, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5f, 1.6f);
        ServerPlayNetworking.send(player,
                new RaceNetworking.OpenPayload(master.immutable(), 2, laps, names, cs));
    }

    /**
     * Rejections carry token 0, seed 0 and an empty ghost. Because start never issues token 0, a
     * client echoing this token can never match a live session.
     */
    private static void reply(ServerPlayer player, RaceNetworking.StartPayload p, int status) {
        ServerPlayNetworking.send(player,
                new RaceNetworking.StartedPayload(p.pos(), status, 0L, p.track(), 0L, new byte[0], ""));
    }

    public static void start(ServerPlayer player, RaceNetworking.StartPayload p) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = p.pos();
        // Status 3 covers an unloaded or non-master position and any track index outside
        // RaceSim.TRACKS.
        if (!level.isLoaded(pos) || !isMaster(level, pos)
                || p.track() < 0 || p.track() >= RaceSim.TRACKS.length) {
            reply(player, p, 3);
            return;
        }
        // Sitting is required to start — but an already-seated rider is not locked out
        // just for being out of reach of the cabinet.
        if (!seated(player, pos) && (!ArcadeNetworking.inReach(player, pos) || !trySit(player, pos))) {
            reply(player, p, 4);
            return;
        }
        long now = System.currentTimeMillis();
        // The cooldown counts from the last accepted start, since LAST_START is written only when
        // a session is created, so rejected requests don't extend it.
        Long last = LAST_START.get(player.getUUID());
        if (last != null && now - last < ArcadeEconomy.START_COOLDOWN_MS) {
            reply(player, p, RaceNetworking.START_INVALID);
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        // On failed payment no session is created, and any earlier session of this player stays
        // live.
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.RACE_COST)) {
            reply(player, p, RaceNetworking.START_NO_FUNDS);
        } else {
            long token;
            do {
                token = RANDOM.nextLong();
            } while (token == 0);
            long seed = RANDOM.nextLong();
            RaceCabinetBlockEntity be = machine(level, pos);
            // The ghost is fixed at start, so a record set mid-race by someone else doesn't change
            // this run's replay.
            byte[] ghost = be != null ? be.ghost(p.track()) : new byte[0];
            String ghostName = ghost.length > 0 && be != null ? be.recordName(p.track()) : "";
            Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(),
                    p.track(), seed, ghost, token, now, free);
            SESSIONS.put(player.getUUID(), s);
            LAST_START.put(player.getUUID(), now);
            if (!free) {
                // Only paid starts feed the jackpot, with 4 per start.
                ArcadeJackpotSavedData.get(level.getServer()).add(4);
            }
            ArcadeProgress.onRaceStarted(player, free);
            level.playSound(null, pos,
                    p.track() == 1 ? SoundEvents.STRIDER_HAPPY : SoundEvents.PIG_AMBIENT,
                    SoundSource.BLOCKS, 0.8f, 1.2f);
            // Status 1 marks a free start and 0 a paid one; the client also gets the token, seed
            // and ghost it must race against.
            ServerPlayNetworking.send(player, new RaceNetworking.StartedPayload(
                    pos, free ? 1 : 0, token, p.track(),
                    seed, ghost, ghostName));
        }
    }

    @Nullable
    private static Session live(ServerPlayer player, BlockPos pos, long token) {
        // Both the token and the cabinet position must match the stored session; otherwise the
        // caller gets null and the request is ignored.
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.token == token && s.pos.equals(pos) ? s : null;
    }

    /** Client-initiated cancel: drops the session with no result. */
    public static boolean quit(ServerPlayer player) {
        // Unlike abort, this needs no token and reports whether a session existed.
        return SESSIONS.remove(player.getUUID()) != null;
    }

    public static void abort(ServerPlayer player, RaceNetworking.AbortPayload p) {
        if (live(player, p.pos(), p.token()) != null) {
            SESSIONS.remove(player.getUUID());
        }
    }

    public static void submit(ServerPlayer player, RaceNetworking.SubmitPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s == null) {
            return;
        }
        // The session is removed before any check, so each token gets exactly one submit even when
        // the run is rejected.
        SESSIONS.remove(player.getUUID());
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(s.dimension);
        BlockPos pos = s.pos;
        long elapsed = System.currentTimeMillis() - s.startMs;

        // ── Anti-cheat: the run is judged by REPLAY, never by the uploaded numbers ─────────────
        RaceSim.Result r = RaceSim.replay(s.track, s.seed, s.ghost, p.inputs());
        String reason = null;
        // A squared distance over 144 means the player is more than 12 blocks from the cabinet's
        // centre.
        if (level == null || !player.level().dimension().equals(s.dimension)
                || !isMaster(level, pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 144) {
            reason = "left the cabinet";
        } else if (!r.finished()) {
            reason = "race not finished in the replay (" + p.inputs().length + " inputs)";
        } else if (r.ticks() != p.inputs().length) {
            reason = "inputs run past the finish (" + p.inputs().length + " for " + r.ticks() + " ticks)";
        } else if (elapsed < (r.ticks() * 50L + 3000L) * 0.8) {
            reason = "finished too quickly (" + elapsed + " ms for " + r.ticks() + " ticks)";
        }
        if (reason != null) {
            MiniGamesArcade.LOGGER.warn("Rejected Pig Rush race from {}: {}", player.getName().getString(), reason);
            // A rejected run gets place 0, zero times and payouts, and lap rank -1.
            ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(
                    pos, 0, 0, 0, 0, 0, -1, false, false));
            return;
        }

        boolean won = r.place() == 1;
        // Under par requires first place as well as a time at or below the track's par.
        boolean underPar = won && r.timeCs() <= ArcadeEconomy.raceParCs(s.track);

        // ── Payout: tickets by place; the jackpot needs an under-par win in a paid game ───
        if (s.free) {
            // Free play (creative) still earns the normal tickets.
        }
        // Tickets depend only on place and under par, so free sessions earn the same tickets as
        // paid ones.
        int tickets = ArcadeEconomy.raceTickets(r.place(), underPar);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        int jackpot = 0;
        if (underPar && !s.free) {// a jackpot seeded only by paid plays cannot be fed free ones
            jackpot = ArcadeNetworking.claimJackpot(player, "pig_rush", "minigamesarcade.game.pig_rush");
        }
        if (underPar) {
            // An under-par drive counts as the jackpot or top tier.
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    s.free, Component.translatable("minigamesarcade.game.pig_rush"));
        }

        String name = player.getName().getString();
        String board = boardId(s.track);
        // The best lap, not the total time, is converted to a score and submitted both to this
        // cabinet's board and to the global board.
        int lapScore = ArcadeEconomy.raceLapScore(r.bestLapCs());
        int lapRank = ArcadeScoresSavedData.get(level).submitBest(pos, board, name, lapScore);
        ArcadeGlobalScoresSavedData.get(server).submit(board, name, lapScore, level);

        // The shared ghost takes any drive that beats the record.
        boolean newRecord = false;
        RaceCabinetBlockEntity be = machine(level, pos);
        // A recordCs of 0 or less means no record yet. Otherwise the time must be strictly lower,
        // so a tie keeps the older record.
        if (be != null && (be.recordCs(s.track) <= 0 || r.timeCs() < be.recordCs(s.track))) {
            // The uploaded inputs become the new ghost, which later races at this cabinet replay
            // against.
            be.setRecord(s.track, name, r.timeCs(), p.inputs());
            newRecord = true;
        }

        // Sound and particles over the cabinet.
        Vec3 at = Vec3.atCenterOf(pos.above());
        if (won) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.4, at.z, 12, 0.4, 0.3, 0.4, 0.1);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS,
                    0.7f, r.place() == 4 ? 0.6f : 1.0f);// last place plunks lower ("womp")
        }
        player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.final",
                        Component.translatable("minigamesarcade.pig_rush.place." + r.place()),
                        ArcadeEconomy.formatRaceTime(r.timeCs()),
                        ArcadeEconomy.formatRaceTime(r.bestLapCs()), tickets)
                .withStyle(won ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        if (newRecord) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.new_record")
                    .withStyle(ChatFormatting.AQUA));
        }
        // Progress is told the combined tickets and jackpot won.
        ArcadeProgress.onRaceFinished(player, s.track, r.place(), r.timeCs(), tickets + jackpot);
        ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(
                pos, r.place(), r.timeCs(), r.bestLapCs(), tickets, jackpot, lapRank, newRecord, underPar));
    }

    private static void tick(MinecraftServer server) {
        serverTicks++;
        // The sweep runs every 100 ticks, and only when sessions exist.
        if (serverTicks % 100 != 0 || SESSIONS.isEmpty()) {
            return;
        }
        // Drop abandoned races so their tokens don't stay live forever.
        long now = System.currentTimeMillis();
        // Sessions whose start is more than 303000 ms old are removed, after which submit and
        // abort for them find nothing.
        long max = 303000L;
        SESSIONS.values().removeIf(s -> now - s.startMs > max);
    }
}
