/*
 * Runs duels from static server-side state. CHALLENGES holds each player's one outstanding
 * challenge, BY_PLAYER maps both players of a running duel to the same Match, and LAST_CHALLENGE
 * times the challenge cooldown. challenge() validates a request and either stores it or, when it
 * mirrors a challenge already aimed at the caller, calls start(), which takes both stakes and
 * sends the start and the first state. input() records the scores the clients report, and tick()
 * advances each duel and ends it when a player walks away or time runs out. Every way out goes
 * through end(), which removes the duel first, then frees the cabinet, settles the pot and reports
 * the result.
 */
package com.example.duel;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.network.ArcadeNetworking;
import com.example.network.DuelNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Versus duels: two players at one arcade cabinet play the same cabinet game on the same seed,
 * each on their own screen, and the higher score takes the pot.
 *
 * <p>A challenge ({@link DuelNetworking.ChallengePayload}) names a cabinet, a cabinet game and a
 * player standing near it; the duel starts when the other player challenges back with the same
 * cabinet and game. Each side pays {@link ArcadeEconomy#DUEL_COST} tokens; the winner gets the pot
 * as tickets ({@link ArcadeEconomy#DUEL_TICKETS_PER_TOKEN} per token) or as tokens.
 *
 * <p>Inputs: {@link #ACTION_SCORE} reports the running score, {@link #ACTION_DONE} the final one.
 * State data ({@link DuelNetworking.StatePayload#data()}): seed (long), score0, score1 (ints),
 * then a flags byte (bit 0: side 0 done, bit 1: side 1 done), big-endian.
 */
public final class DuelManager {
    /**
     * input() ignores any action value other than these two.
     */
    public static final int ACTION_SCORE = 0;
    public static final int ACTION_DONE = 1;

    /** End reasons sent in {@link DuelNetworking.EndPayload#reason()}. */
    public static final int END_FINISHED = 0;
    public static final int END_FORFEIT = 1;
    public static final int END_DISCONNECT = 2;
    public static final int END_TIMEOUT = 3;
    public static final int END_WALKED_AWAY = 4;

    /** Ticks of countdown before play, and the longest a duel may run after it. */
    private static final int COUNTDOWN_TICKS = 60;
    /**
     * 6000 ticks, five minutes at 20 ticks a second, counted after the countdown, so a duel times
     * out at tick 6060.
     */
    private static final int MAX_TICKS = 20 * 300;

    /**
     * Stored under its challenger, so a new challenge from the same player replaces the previous
     * one.
     */
    private record Challenge(UUID from, UUID to, ResourceKey<Level> dimension, BlockPos pos, String game, long atMs) {}

    /**
     * One instance per duel, shared by both players' entries in BY_PLAYER; the arrays are indexed
     * by side, with 0 for the player whose challenge was accepted.
     */
    private static final class Match {
        final int id;
        final ArcadeGame game;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final UUID[] players = new UUID[2];
        final String[] names = new String[2];
        /**
         * A side with infinite materials neither pays the stake nor gets it back.
         */
        final boolean[] free = new boolean[2];
        final int[] score = new int[2];
        final boolean[] done = new boolean[2];
        final long seed;
        long startMs;
        /**
         * Server ticks since the start; both the countdown and the timeout derive from it.
         */
        int ticks;

        Match(int id, ArcadeGame game, ResourceKey<Level> dimension, BlockPos pos, long seed) {
            this.id = id; this.game = game; this.dimension = dimension; this.pos = pos; this.seed = seed;
        }

        /**
         * Returns -1 when the player is in neither seat.
         */
        int side(UUID player) { return players[0].equals(player) ? 0 : players[1].equals(player) ? 1 : -1; }
        /**
         * ticks = 45 gives 15, and the value stays 0 once play has begun.
         */
        int countdown() { return Math.max(0, COUNTDOWN_TICKS - ticks); }
    }

    /**
     * Draws the shared game seed that both screens receive in the state data.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>();
    private static final Map<UUID, Match> BY_PLAYER = new HashMap<>();
    private static final Map<UUID, Long> LAST_CHALLENGE = new HashMap<>();
    /**
     * Match ids let input() and leave() ignore messages that name an earlier duel.
     */
    private static int nextId = 1;

    private DuelManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(DuelManager::tick);
        // A leaving player's own challenge, any challenge aimed at them and their cooldown are
        // dropped; if they were in a duel, the other side wins by disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.player.getUUID();
            CHALLENGES.remove(id);
            CHALLENGES.values().removeIf(c -> c.to().equals(id));
            LAST_CHALLENGE.remove(id);
            Match m = BY_PLAYER.get(id);
            if (m != null) end(server, m, 1 - m.side(id), END_DISCONNECT);
        });
    }

    public static void challenge(ServerPlayer player, BlockPos pos, String gameId, UUID target) {
        ServerLevel level = player.serverLevel();
        ArcadeGame game = ArcadeGame.byId(gameId);
        if (game == null || !level.isLoaded(pos) || !ArcadeNetworking.isCabinet(level, pos)
                || !ArcadeNetworking.playableAt(level, pos, game) || !ArcadeNetworking.inReach(player, pos)) {
            DuelNetworking.notice(player, "minigamesarcade.duel.invalid", "", true);
            return;
        }
        if (BY_PLAYER.containsKey(player.getUUID())) {
            DuelNetworking.notice(player, "minigamesarcade.duel.already", "", true);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_CHALLENGE.get(player.getUUID());
        // The cooldown counts from the last challenge that passed every check, since the time is
        // recorded only further down.
        if (last != null && now - last < ArcadeEconomy.DUEL_CHALLENGE_COOLDOWN_MS) {
            DuelNetworking.notice(player, "minigamesarcade.duel.cooldown", "", true);
            return;
        }
        ServerPlayer other = level.getServer().getPlayerList().getPlayer(target);
        double range = ArcadeEconomy.DUEL_RANGE;
        // Rejects challenging oneself, a player in another level or in spectator mode, and anyone
        // farther than DUEL_RANGE from the cabinet's centre, compared squared to avoid a square
        // root.
        if (other == null || other == player || other.level() != level || other.isSpectator()
                || other.distanceToSqr(Vec3.atCenterOf(pos)) > range * range) {
            DuelNetworking.notice(player, "minigamesarcade.duel.not_near", "", true);
            return;
        }
        String otherName = other.getName().getString();
        if (BY_PLAYER.containsKey(target)) {
            DuelNetworking.notice(player, "minigamesarcade.duel.busy", otherName, true);
            return;
        }
        LAST_CHALLENGE.put(player.getUUID(), now);

        // A matching challenge the other way round is an acceptance.
        Challenge theirs = CHALLENGES.get(target);
        // Acceptance needs the other player's challenge to name this caller, this cabinet, this
        // dimension and this game, and to be no older than the challenge timeout.
        if (theirs != null && theirs.to().equals(player.getUUID()) && theirs.pos().equals(pos)
                && theirs.dimension().equals(level.dimension()) && theirs.game().equals(game.id())
                && now - theirs.atMs() <= ArcadeEconomy.DUEL_CHALLENGE_TIMEOUT_MS) {
            CHALLENGES.remove(target);
            CHALLENGES.remove(player.getUUID());
            // The original challenger takes side 0 and the accepting player side 1.
            start(level, pos, game, other, player);
            return;
        }
        // The position is copied with immutable() so the stored value can't change before a later
        // comparison.
        CHALLENGES.put(player.getUUID(), new Challenge(player.getUUID(), target, level.dimension(), pos.immutable(),
                game.id(), now));
        DuelNetworking.notice(player, "minigamesarcade.duel.sent", otherName, false);
        DuelNetworking.notice(other, "minigamesarcade.duel.challenged", player.getName().getString(), false);
    }

    private static void start(ServerLevel level, BlockPos pos, ArcadeGame game, ServerPlayer p0, ServerPlayer p1) {
        ServerPlayer[] ps = {p0, p1};
        boolean[] free = {p0.hasInfiniteMaterials(), p1.hasInfiniteMaterials()};
        int cost = ArcadeEconomy.DUEL_COST;
        // Both pay or neither does: a side that cannot pay gets the other side's tokens returned.
        if (!free[0] && !ArcadeNetworking.payPlay(p0, cost)) {
            noFunds(p0, p1);
            return;
        }
        if (!free[1] && !ArcadeNetworking.payPlay(p1, cost)) {
            // Only a paid stake is refunded; a free first side was never charged.
            if (!free[0]) ArcadeNetworking.refundTokens(p0, cost);
            noFunds(p1, p0);
            return;
        }
        Match m = new Match(nextId++, game, level.dimension(), pos.immutable(), RANDOM.nextLong());
        // Start time in milliseconds, which input() uses to judge how long play has actually run.
        m.startMs = System.currentTimeMillis();
        for (int side = 0; side < 2; side++) {
            m.players[side] = ps[side].getUUID();
            m.names[side] = ps[side].getName().getString();
            m.free[side] = free[side];
            BY_PLAYER.put(m.players[side], m);
            ArcadeProgress.onDuelStarted(ps[side], free[side]);
        }
        // The cabinet stays busy with this game until end() clears it.
        ArcadeNetworking.withCabinet(level, pos, be -> be.setBusy(true, game));
        for (int side = 0; side < 2; side++) {
            if (ServerPlayNetworking.canSend(ps[side], DuelNetworking.StartPayload.TYPE))
                ServerPlayNetworking.send(ps[side], new DuelNetworking.StartPayload(m.id, game.id(), side,
                        m.names[0], m.names[1], m.pos));
        }
        // The first state carries the full 60-tick countdown and zero scores.
        sendState(level.getServer(), m);
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.8f, 1.2f);
    }

    private static void noFunds(ServerPlayer broke, ServerPlayer other) {
        DuelNetworking.notice(broke, "minigamesarcade.duel.no_funds", String.valueOf(ArcadeEconomy.DUEL_COST), true);
        DuelNetworking.notice(other, "minigamesarcade.duel.other_no_funds", broke.getName().getString(), true);
    }

    public static void input(ServerPlayer player, int matchId, int action, int value) {
        Match m = BY_PLAYER.get(player.getUUID());
        // Inputs that name another match id or arrive during the countdown are dropped.
        if (m == null || m.id != matchId || m.countdown() > 0) return;
        int side = m.side(player.getUUID());
        // A side that has reported done can no longer change its score.
        if (side < 0 || m.done[side]) return;
        int score = Math.max(0, value);
        // Play time excludes the countdown of 60 ticks at 50 ms each, 3000 ms. So 5000 ms after
        // the start counts as 2000 ms of play, and earlier times clamp to 0.
        long elapsed = System.currentTimeMillis() - m.startMs - COUNTDOWN_TICKS * 50L;
        // A score the game could not have reached in the time played counts as nothing.
        if (!m.game.plausible(score, Math.max(0L, elapsed))) score = 0;
        if (action == ACTION_SCORE) {
            // The latest report replaces the score, so a lower report lowers it.
            m.score[side] = score;
        } else if (action == ACTION_DONE) {
            m.score[side] = score;
            m.done[side] = true;
        } else {
            return;
        }
        MinecraftServer server = player.getServer();
        sendState(server, m);
        // The duel settles as soon as both sides are done, without waiting for the timeout.
        if (m.done[0] && m.done[1]) end(server, m, winner(m), END_FINISHED);
    }

    public static void leave(ServerPlayer player, int matchId) {
        Match m = BY_PLAYER.get(player.getUUID());
        if (m == null || m.id != matchId) return;
        // The leaver's opponent wins; 1 - side turns 0 into 1 and 1 into 0.
        end(player.getServer(), m, 1 - m.side(player.getUUID()), END_FORFEIT);
    }

    private static int winner(Match m) {
        // Equal scores are a draw, reported as -1.
        if (m.score[0] == m.score[1]) return -1;
        return m.score[0] > m.score[1] ? 0 : 1;
    }

    private static void tick(MinecraftServer server) {
        // Expired challenges are pruned every tick, whether or not any duel is running.
        CHALLENGES.values().removeIf(c -> System.currentTimeMillis() - c.atMs() > ArcadeEconomy.DUEL_CHALLENGE_TIMEOUT_MS);
        if (BY_PLAYER.isEmpty()) return;
        // Each match appears twice among the values, so distinct() visits it once; the list copy
        // lets end() remove entries while the loop runs.
        for (Match m : BY_PLAYER.values().stream().distinct().toList()) {
            m.ticks++;
            double leash = ArcadeEconomy.DUEL_LEASH;
            int away = -1;
            for (int side = 0; side < 2; side++) {
                ServerPlayer p = server.getPlayerList().getPlayer(m.players[side]);
                // A side is away when offline, in another dimension or beyond the leash from the
                // cabinet's centre. When both are away the later check wins, so side 0 is awarded
                // the duel.
                if (p == null || !p.level().dimension().equals(m.dimension)
                        || p.distanceToSqr(Vec3.atCenterOf(m.pos)) > leash * leash) away = side;
            }
            if (away >= 0) {
                end(server, m, 1 - away, END_WALKED_AWAY);
            } else if (m.ticks >= COUNTDOWN_TICKS + MAX_TICKS) {
                end(server, m, winner(m), END_TIMEOUT);
            } else if (m.ticks % 20 == 0) {
                // Once a second: the countdown, then the running scores.
                sendState(server, m);
            }
        }
    }

    private static byte[] data(Match m) {
        // An 8-byte seed, two 4-byte scores and one flags byte make 17 bytes; side 1 done alone
        // gives flags 2, and both done gives 3.
        ByteBuffer buf = ByteBuffer.allocate(17);
        buf.putLong(m.seed).putInt(m.score[0]).putInt(m.score[1]);
        buf.put((byte) ((m.done[0] ? 1 : 0) | (m.done[1] ? 2 : 0)));
        return buf.array();
    }

    private static void sendState(@Nullable MinecraftServer server, Match m) {
        // With no server there are no players to reach, so nothing is sent.
        if (server == null) return;
        var payload = new DuelNetworking.StatePayload(m.id, m.countdown(), data(m));
        for (UUID id : m.players) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && ServerPlayNetworking.canSend(p, DuelNetworking.StatePayload.TYPE))
                ServerPlayNetworking.send(p, payload);
        }
    }

    /** Ends the duel; {@code winner} is the winning side, or -1 for a draw. */
    private static void end(@Nullable MinecraftServer server, Match m, int winner, int reason) {
        // Out of the map first, so a second end for the same match finds nothing.
        if (BY_PLAYER.get(m.players[0]) != m && BY_PLAYER.get(m.players[1]) != m) return;
        BY_PLAYER.remove(m.players[0]);
        BY_PLAYER.remove(m.players[1]);
        // The duel is already out of BY_PLAYER here, so without a server it ends with no payout,
        // refund or message.
        if (server == null) return;
        ServerLevel level = server.getLevel(m.dimension);
        if (level != null) ArcadeNetworking.withCabinet(level, m.pos, be -> be.setBusy(false, null));

        int cost = ArcadeEconomy.DUEL_COST;
        boolean tokens = ArcadeEconomy.DUEL_PAYOUT_TOKENS;
        // The pot is both stakes, counted even when a side played free.
        int potTokens = cost * 2;
        int payout = 0;
        ServerPlayer[] ps = new ServerPlayer[2];
        // Either player may be offline by now and is then null; an offline player gets no sound,
        // message, payout or refund.
        for (int side = 0; side < 2; side++) ps[side] = server.getPlayerList().getPlayer(m.players[side]);

        for (int side = 0; side < 2; side++)
            if (winner >= 0 && !m.free[side]) ArcadeJackpotSavedData.get(server).add(cost * 2);
        if (winner < 0) {
            // A draw hands each paying side its own tokens back.
            for (int side = 0; side < 2; side++)
                if (ps[side] != null && !m.free[side]) ArcadeNetworking.refundTokens(ps[side], cost);
        } else if (ps[winner] != null) {
            // Reached only when the winner is online; an offline winner gets nothing, and payout
            // stays 0 in the result.
            ServerPlayer w = ps[winner];
            if (tokens) {
                payout = potTokens;
                ArcadeNetworking.giveItems(w, ArcadeEconomy.playItem(), payout);
            } else {
                // Tickets are the token pot times the rate: a stake of 5 and a rate of 10 would
                // pay 100 tickets.
                payout = potTokens * ArcadeEconomy.DUEL_TICKETS_PER_TOKEN;
                ArcadeNetworking.giveTickets(w, payout);
            }
            ArcadeProgress.onDuelWon(w, payout, tokens);
        }

        // Finished scores go on the cabinet's board and the global board like any run.
        if (reason == END_FINISHED && level != null) {
            for (int side = 0; side < 2; side++) {
                // Zero scores stay off both boards.
                if (m.score[side] <= 0) continue;
                ArcadeScoresSavedData.get(level).submit(m.pos, m.game.id(), m.names[side], m.score[side]);
                ArcadeGlobalScoresSavedData.get(server).submit(m.game.id(), m.names[side], m.score[side], level);
            }
        }
        // Both sides get the same result; payout is what the winner received, 0 on a draw.
        var payload = new DuelNetworking.EndPayload(m.id, winner, reason, payout, tokens, m.score[0], m.score[1]);
        for (int side = 0; side < 2; side++) {
            ServerPlayer p = ps[side];
            if (p == null) continue;
            if (ServerPlayNetworking.canSend(p, DuelNetworking.EndPayload.TYPE)) ServerPlayNetworking.send(p, payload);
            // The winner hears a level-up, and the loser and both sides of a draw hear a bass
            // note, since -1 matches no side.
            p.level().playSound(null, p.blockPosition(), winner == side ? SoundEvents.PLAYER_LEVELUP
                    : SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.7f, 1.0f);
        }
    }
}
