/*
 * Runs a server-side crash betting game for a rocket block. A player opens the machine and pays a
 * bet to start a two-second countdown. A multiplier then climbs until the player cashes out, an
 * auto target is reached, or a secretly drawn crash point arrives. Rounds are kept per player in
 * ROUNDS and crash histories per machine in HISTORY_BY_MACHINE. Network and disconnect hooks hand
 * their work to the server thread, where tick also runs. Client actions arrive as ActionPayload
 * and go through act, and state changes go back to the client through send as a StatePayload.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.block.CrashRocketBlock;
import com.example.compat.StreamCodecCompat;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public final class CrashNetworking {

	/**
	 * Action codes carried in ActionPayload.action; act ignores any other value.
	 */
	public static final int ACTION_LAUNCH = 0;
	public static final int ACTION_CASH = 1;
	public static final int ACTION_LEAVE = 2;

	/**
	 * Phase codes sent in StatePayload.phase; CRASHED and CASHED mark a finished round, the only
	 * phases in which send reveals the crash point.
	 */
	public static final int PHASE_IDLE = 0;
	public static final int PHASE_COUNTDOWN = 1;
	public static final int PHASE_FLYING = 2;
	public static final int PHASE_CRASHED = 3;
	public static final int PHASE_CASHED = 4;

	public static final int RESULT_NONE = 0;
	/** Der Start ist nicht möglich — der Einsatz konnte nicht abgebucht werden. */
	public static final int RESULT_NO_FUNDS = 1;

	/**
	 * All payload ids share the minigamesarcade namespace.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
	}

	/**
	 * Sent to the client to open the machine screen for the given block position.
	 */
	public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<OpenPayload> TYPE = new CustomPacketPayload.Type(id("crash_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Client request; for a launch, bet and auto must each equal one of the allowed values in
	 * ArcadeEconomy, otherwise nothing happens.
	 */
	public record ActionPayload(BlockPos pos, int action, int bet, int auto) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<ActionPayload> TYPE = new CustomPacketPayload.Type(id("crash_action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC, ActionPayload::pos,
				ByteBufCodecs.VAR_INT, ActionPayload::action,
				ByteBufCodecs.VAR_INT, ActionPayload::bet,
				ByteBufCodecs.VAR_INT, ActionPayload::auto,
				ActionPayload::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Snapshot of a round; launchInMs is positive during the countdown and negative once flying,
	 * and crashX100 stays 0 until the round is over.
	 */
	public record StatePayload(BlockPos pos, int phase, int bet, int launchInMs, int crashX100, int cashX100,
							   int paid, int result, List<Integer> history) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<StatePayload> TYPE = new CustomPacketPayload.Type(id("crash_state"));
		/**
		 * The history list codec is limited to HISTORY entries, matching the trimming in remember.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodecCompat.composite(
				BlockPos.STREAM_CODEC, StatePayload::pos,
				ByteBufCodecs.VAR_INT, StatePayload::phase,
				ByteBufCodecs.VAR_INT, StatePayload::bet,
				ByteBufCodecs.INT, StatePayload::launchInMs,
				ByteBufCodecs.VAR_INT, StatePayload::crashX100,
				ByteBufCodecs.VAR_INT, StatePayload::cashX100,
				ByteBufCodecs.VAR_INT, StatePayload::paid,
				ByteBufCodecs.VAR_INT, StatePayload::result,
				ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(HISTORY)), StatePayload::history,
				StatePayload::new);

		@Override
		public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Number of past crash points kept and sent per machine.
	 */
	private static final int HISTORY = 10;

	/**
	 * One player's session at one machine; it outlives single bets, so lastBetMs can throttle
	 * relaunches.
	 */
	private static final class Round {
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		/**
		 * True from a paid launch until cashOut, crash or leave ends the round.
		 */
		boolean live;
		/**
		 * Set for players with infinite materials, who pay nothing and add nothing to the jackpot.
		 */
		boolean free;
		int bet;
		int auto;
		int crashX100;
		/**
		 * Moment the flight starts, two seconds after the launch request; flight time is measured
		 * from here, so it is negative during the countdown.
		 */
		long launchMs;
		long lastBetMs;

		Round(ResourceKey<Level> dimension, BlockPos pos) {
			this.dimension = dimension;
			this.pos = pos;
		}
	}

	/**
	 * Keyed by player UUID, so a player has at most one round at a time.
	 */
	private static final Map<UUID, Round> ROUNDS = new HashMap<>();
	/** Letzte Crash-Multiplikatoren je Automat. */
	private static final Map<String, Deque<Integer>> HISTORY_BY_MACHINE = new HashMap<>();
	/**
	 * Shared by all rounds for drawing crash points.
	 */
	private static final Random RANDOM = new SecureRandom();

	private CrashNetworking() {
	}

	public static void register() {
		PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(StatePayload.TYPE, StatePayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ActionPayload.TYPE, ActionPayload.CODEC);

		// Handling is moved onto the server thread so act runs in step with tick and can use the
		// plain HashMaps.
		ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE,
				(p, ctx) -> ctx.server().execute(() -> act(ctx.player(), p)));

		ServerTickEvents.END_SERVER_TICK.register(CrashNetworking::tick);
		// Queued onto the server thread as well, so the removal cannot interleave with the tick
		// loop.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				server.execute(() -> ROUNDS.remove(handler.player.getUUID())));
	}

	/**
	 * Identifies a machine by dimension id plus packed block position, so equal positions in
	 * different dimensions keep separate histories.
	 */
	private static String key(ResourceKey<Level> dimension, BlockPos pos) {
		return dimension.location() + "|" + pos.asLong();
	}

	/**
	 * Crash-Punkt: P(Crash >= x) = 0,96 / x, als x100 auf 1× bis 50× begrenzt.
	 */
	static int drawCrash(Random random) {
		double u = random.nextDouble();
		// 1 - u lies in (0, 1], so x is at least 0.96; for example u = 0.5 gives x = 1.92 and x100
		// = 192, while u = 0 gives 96, which is raised to 100 below.
		double x = 0.96 / Math.max(1.0e-9, 1.0 - u);
		int x100 = (int) Math.floor(x * 100.0);
		// Every u below 0.04 ends at 100, an instant crash, and very large draws are capped at
		// 5000.
		return Math.max(100, Math.min(5000, x100));
	}

	public static void open(ServerPlayer player, BlockPos pos) {
		// A live round the player still has is settled first, then a fresh idle round replaces it.
		Round old = ROUNDS.get(player.getUUID());
		if (old != null && old.live) {
			leave(player, old);
		}
		Round round = new Round(player.level().dimension(), pos.immutable());
		// Carrying lastBetMs over keeps the 300 ms launch throttle in force when the player
		// reopens the machine.
		round.lastBetMs = old == null ? 0 : old.lastBetMs;
		ROUNDS.put(player.getUUID(), round);
		player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
				SoundSource.BLOCKS, 0.5F, 1.4F);
		ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
		send(player, round, PHASE_IDLE, 0, 0, RESULT_NONE);
	}

	/**
	 * Aktion nur für die Rakete, an der der Spieler wirklich steht: passende
	 * Dimension, geladener Chunk, die Position stammt aus dieser Session und
	 * liegt in Reichweite.
	 */
	private static boolean valid(ServerPlayer player, Round round, BlockPos pos) {
		ServerLevel level = (ServerLevel) player.level();
		return round.pos.equals(pos)
				&& round.dimension.equals(level.dimension())
				&& level.isLoaded(pos)
				&& level.getBlockState(pos).getBlock() instanceof CrashRocketBlock
				&& ArcadeNetworking.inReach(player, pos);
	}

	private static void act(ServerPlayer player, ActionPayload p) {
		Round round = ROUNDS.get(player.getUUID());
		// Actions for any position other than the open round's are dropped.
		if (round == null || !round.pos.equals(p.pos())) {
			return;
		}
		switch (p.action()) {
			case ACTION_LAUNCH -> {
				// Only a launch runs the full position check in valid.
				if (valid(player, round, p.pos())) {
					launch(player, round, p.bet(), p.auto());
				}
			}
			case ACTION_CASH -> {
				// Während des Countdowns wird nichts ausgezahlt.
				if (round.live) {
					long flight = System.currentTimeMillis() - round.launchMs;
					if (flight >= 0) {
						int now = ArcadeEconomy.crashMultiplier(flight);
						// Reaching the crash point before the tick has noticed still counts as a
						// crash; with crashX100 150, a flight that maps to 152 crashes instead of
						// paying.
						if (now >= round.crashX100) {
							crash(player, round);
						} else {
							cashOut(player, round, now);
						}
					}
				}
			}
			case ACTION_LEAVE -> {
				leave(player, round);
				// Leaving also ends the session, so further actions need a new open.
				ROUNDS.remove(player.getUUID());
			}
			default -> {
			}
		}
	}

	private static void launch(ServerPlayer player, Round round, int bet, int auto) {
		long now = System.currentTimeMillis();
		// Rejects while a round is live or within 300 ms of the last launch; with lastBetMs 1000
		// and now 1200 the request is ignored.
		if (round.live || now - round.lastBetMs < 300L) {
			return;
		}
		boolean betOk = false;
		// Both loops only test for an exact match against the allowed values.
		for (int b : ArcadeEconomy.CRASH_BETS) {
			betOk |= b == bet;
		}
		boolean autoOk = false;
		for (int a : ArcadeEconomy.CRASH_AUTO) {
			autoOk |= a == auto;
		}
		if (!betOk || !autoOk) {
			return;
		}
		round.free = player.hasInfiniteMaterials();
		// Players who are not free must hand over bet play items; on failure the round stays idle
		// and the client is told RESULT_NO_FUNDS.
		if (!round.free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), bet)) {
			// Einsatz konnte nicht abgebucht werden → kein Start.
			send(player, round, PHASE_IDLE, 0, 0, RESULT_NO_FUNDS);
			return;
		}
		round.live = true;
		round.bet = bet;
		round.auto = auto;
		// The crash point is drawn now and kept on the server; clients only receive it once the
		// round ends.
		round.crashX100 = drawCrash(RANDOM);
		round.lastBetMs = now;
		round.launchMs = now + 2000L;
		player.level().playSound(null, round.pos, SoundEvents.NOTE_BLOCK_PLING.value(),
				SoundSource.BLOCKS, 0.6F, 1.2F);
		send(player, round, PHASE_COUNTDOWN, 0, 0, RESULT_NONE);
	}

	private static void tick(MinecraftServer server) {
		if (ROUNDS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Iterates over a copy because entries are removed inside the loop.
		for (Map.Entry<UUID, Round> e : new ArrayList<>(ROUNDS.entrySet())) {
			Round round = e.getValue();
			// Skips idle rounds and rounds still in their countdown.
			if (!round.live || now < round.launchMs) {
				continue;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
			// The player is no longer online, so the round is discarded without settlement.
			if (player == null) {
				ROUNDS.remove(e.getKey());
				continue;
			}
			long flight = now - round.launchMs;
			long crashAt = ArcadeEconomy.crashFlightMs(round.crashX100);
			// Auto cash-out fires only if its target lies below the crash point; with auto 200 and
			// crash 300 it pays 2.00× once the flight reaches crashFlightMs(200), while auto 300
			// with crash 250 is ignored and the rocket crashes at 2.50×.
			if (round.auto > 0 && round.auto < round.crashX100
					&& flight >= ArcadeEconomy.crashFlightMs(round.auto)) {
				cashOut(player, round, round.auto);
			} else if (flight >= crashAt) {
				crash(player, round);
			}
		}
	}

	private static void cashOut(ServerPlayer player, Round round, int x100) {
		// Clearing live first means a later tick or action skips this round instead of settling it
		// twice.
		round.live = false;
		if (!round.free) {
			// Der doppelte Einsatz fließt in den gemeinsamen Jackpot.
			ArcadeJackpotSavedData.get(player.level().getServer()).add(round.bet * 2);
		}
		ArcadeProgress.onMachinePlayed(player, round.bet, round.free, "crash_rocket");
		boolean pays = true;
		// Tickets come from ArcadeEconomy.crashTickets for the bet and multiplier; a zero result
		// hands nothing out but is still reported to progress.
		int paid = pays ? ArcadeEconomy.crashTickets(round.bet, x100) : 0;
		if (paid > 0) {
			ArcadeNetworking.giveTickets(player, paid);
		}
		ArcadeProgress.onTicketsPaid(player, paid);
		// 1000 is 10.00× or more.
		if (x100 >= 1000) {
			ArcadeProgress.award(player, "moonshot", "cashed");
		}
		remember(round);
		ServerLevel level = player.serverLevel();
		// Multipliers of 5.00× and above get a higher chime and the level-up sound.
		level.playSound(null, round.pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7F,
				x100 >= 500 ? 1.6F : 1.2F);
		level.playSound(null, round.pos, x100 >= 500 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
				SoundSource.BLOCKS, 0.5F, 1.2F);
		// The client learns the multiplier it cashed at, the tickets paid and now also the crash
		// point.
		send(player, round, PHASE_CASHED, x100, paid, RESULT_NONE);
	}

	private static void crash(ServerPlayer player, Round round) {
		// Same bookkeeping as cashOut but with no payout.
		round.live = false;
		if (!round.free) {
			// Der doppelte Einsatz fließt in den gemeinsamen Jackpot.
			ArcadeJackpotSavedData.get(player.level().getServer()).add(round.bet * 2);
		}
		ArcadeProgress.onMachinePlayed(player, round.bet, round.free, "crash_rocket");
		remember(round);
		ServerLevel level = player.serverLevel();
		level.playSound(null, round.pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.35F, 1.4F);
		level.playSound(null, round.pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.5F, 0.6F);
		send(player, round, PHASE_CRASHED, 0, 0, RESULT_NONE);
	}

	/**
	 * Verlassen: läuft der Flug schon, zählt er wie ein Cash-out; im Countdown
	 * wird der Einsatz erstattet.
	 */
	private static void leave(ServerPlayer player, Round round) {
		if (!round.live) {
			return;
		}
		long flight = System.currentTimeMillis() - round.launchMs;
		// Negative flight means the countdown is still running: the bet is refunded, and nothing
		// is added to history or jackpot and no state is sent.
		if (flight < 0) {
			round.live = false;
			if (!round.free) {
				ArcadeNetworking.refundTokens(player, round.bet);
			}
			return;
		}
		// Once flying, leaving settles at the current multiplier, or as a crash if that is already
		// at or past the crash point.
		int now = ArcadeEconomy.crashMultiplier(flight);
		if (now >= round.crashX100) {
			crash(player, round);
		} else {
			cashOut(player, round, now);
		}
	}

	private static void remember(Round round) {
		Deque<Integer> history = HISTORY_BY_MACHINE.computeIfAbsent(key(round.dimension, round.pos), k -> new ArrayDeque<>());
		// Newest first, trimmed from the oldest end down to HISTORY entries.
		history.addFirst(round.crashX100);
		while (history.size() > HISTORY) {
			history.removeLast();
		}
	}

	private static void send(ServerPlayer player, Round round, int phase, int cashX100, int paid, int result) {
		// Skipped when the client cannot receive this payload type.
		if (!ServerPlayNetworking.canSend(player, StatePayload.TYPE)) {
			return;
		}
		boolean over = phase == PHASE_CRASHED || phase == PHASE_CASHED;
		// Clamped into int range below; after launch the value turns negative and keeps shrinking.
		long launchIn = round.launchMs - System.currentTimeMillis();
		Deque<Integer> history = HISTORY_BY_MACHINE.get(key(round.dimension, round.pos));
		// The history is copied into a list so the payload does not refer to the deque that later
		// rounds keep changing.
		ServerPlayNetworking.send(player, new StatePayload(round.pos, phase, round.bet,
				(int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, launchIn)),
				over ? round.crashX100 : 0,
				cashX100, paid, result,
				history == null ? List.of() : List.copyOf(history)));
	}
}
