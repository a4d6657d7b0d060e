/*
 * Runs the server side of a block-stacking arcade game that is played on either an arcade cabinet
 * or a standalone stacker machine. A Start packet validates the block, charges the player and
 * creates a per-player Game keyed by UUID with a random token and seed. After the client's Ready
 * packet, each Stop packet is clamped to the server clock, and the row position is recomputed from
 * the seed and trimmed against the row below. Reaching the minor row pauses for a Decision packet,
 * and filling every row wins the major prize. end() is the single exit that removes the run, pays
 * rewards, resets the block and sends the End packet, while a once-a-second tick times out idle
 * runs.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.StackerRules;
import com.example.block.GoldenCabinetBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TallMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Server side of the block stacker: validates each stopped row, tracks the run and pays out the result.
 */
public final class StackerNetworking {
	/**
	 * Start verdicts sent in BeginPayload.status: OK means charged, FREE means no charge because
	 * the player has infinite materials, and the rest are refusals that carry token 0.
	 */
	public static final int OK = 0, FREE = 1, NO_FUNDS = 2, BUSY = 3, INVALID = 4, COOLDOWN = 5;

	/**
	 * Per-row verdicts sent in ResultPayload.status; R_REJECT answers a stop for the right token
	 * that arrives in the wrong state or for the wrong row.
	 */
	public static final int R_CONTINUE = 0, R_DECISION = 1, R_MAJOR = 2, R_LOST = 3, R_REJECT = 4;

	/**
	 * Decision choices; handleDecision treats any value other than TAKE_PLUSH or GO_MAJOR as
	 * taking the tickets.
	 */
	public static final int TAKE_TICKETS = 0, TAKE_PLUSH = 1, GO_MAJOR = 2;

	/**
	 * Outcomes passed to end() and echoed in EndPayload.outcome; the two minor outcomes are the
	 * only ones counted as a minor win.
	 */
	public static final int END_LOST = 0, END_MINOR_TICKETS = 1, END_MINOR_PLUSH = 2, END_MAJOR = 3, END_FORFEIT = 4;

	/**
	 * Internal run phases: WAIT_READY until the client reports its animation is running, PLAYING
	 * while rows are stopped, and DECISION while paused at the minor row.
	 */
	private static final int WAIT_READY = 0, PLAYING = 1, DECISION = 2;

	/** Open the stacker GUI on the client. */
	public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
		/**
		 * Channel id under the mod namespace; each payload type below is registered once in
		 * register() with its direction.
		 */
		public static final CustomPacketPayload.Type<OpenPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_open"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
				StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** C→S: I pressed Start — charge me. */
	public record StartPayload(BlockPos pos) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<StartPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_start"));
		public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC =
				StreamCodec.composite(BlockPos.STREAM_CODEC, StartPayload::pos, StartPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** S→C: Start verdict, run token/seed, and the current pot. */
	public record BeginPayload(BlockPos pos, int status, long token, long seed, int pot)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<BeginPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_begin"));
		/**
		 * Field order here must match the record constructor order, because composite decodes in
		 * the same sequence it encodes.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, BeginPayload> CODEC =
				StreamCodec.composite(BlockPos.STREAM_CODEC, BeginPayload::pos,
						ByteBufCodecs.VAR_INT, BeginPayload::status,
						ByteBufCodecs.VAR_LONG, BeginPayload::token,
						ByteBufCodecs.VAR_LONG, BeginPayload::seed,
						ByteBufCodecs.VAR_INT, BeginPayload::pot, BeginPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** C→S: row animation started; now send stops. */
	public record ReadyPayload(long token) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<ReadyPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_ready"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ReadyPayload> CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_LONG, ReadyPayload::token, ReadyPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** C→S: the run token, stopped row, claimed oscillator time in milliseconds and claimed left edge. */
	public record StopPayload(long token, int row, int t, int left) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<StopPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_stop"));
		public static final StreamCodec<RegistryFriendlyByteBuf, StopPayload> CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_LONG, StopPayload::token,
						ByteBufCodecs.VAR_INT, StopPayload::row,
						ByteBufCodecs.VAR_INT, StopPayload::t,
						ByteBufCodecs.VAR_INT, StopPayload::left, StopPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/**
	 * S→C: the server's verdict on one stopped row. {@code keptLeft}/{@code keptWidth} are the part of the
	 * row that stays; {@code status} is one of {@code R_CONTINUE}, {@code R_DECISION},
	 * {@code R_MAJOR}, {@code R_LOST}, or {@code R_REJECT}.
	 */
	public record ResultPayload(long token, int row, int left, int keptLeft, int keptWidth, int status,
			boolean perfect) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<ResultPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_result"));
		/**
		 * Hand-written codec; the writer and reader must keep the same field order and encodings,
		 * with the token as a fixed 8-byte long rather than a VarLong.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
				(buf, p) -> {
					buf.writeLong(p.token());
					buf.writeVarInt(p.row());
					buf.writeVarInt(p.left());
					buf.writeVarInt(p.keptLeft());
					buf.writeVarInt(p.keptWidth());
					buf.writeVarInt(p.status());
					buf.writeBoolean(p.perfect());
				},
				buf -> new ResultPayload(buf.readLong(), buf.readVarInt(), buf.readVarInt(),
						buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** C→S: take the tickets (0), take a plush (1) or keep stacking for the major prize (2). */
	public record DecisionPayload(long token, int choice) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<DecisionPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_decision"));
		public static final StreamCodec<RegistryFriendlyByteBuf, DecisionPayload> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_LONG, DecisionPayload::token,
				ByteBufCodecs.VAR_INT, DecisionPayload::choice, DecisionPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** C→S: the player closed the screen during a run; a pending decision banks the tickets. */
	public record ForfeitPayload(long token) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<ForfeitPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_forfeit"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitPayload> CODEC =
				StreamCodec.composite(ByteBufCodecs.VAR_LONG, ForfeitPayload::token, ForfeitPayload::new);
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** S→C: terminal verdict with score, rank and rewards. */
	public record EndPayload(long token, int outcome, int rows, int score, int rank, int tickets,
			ItemStack prize, int jackpot, int perfects) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<EndPayload> TYPE =
				new CustomPacketPayload.Type<>(id("stacker_end"));
		public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC = StreamCodec.of(
				(buf, p) -> {
					buf.writeLong(p.token());
					buf.writeVarInt(p.outcome());
					buf.writeVarInt(p.rows());
					buf.writeVarInt(p.score());
					// Rank is shifted up by one on the wire and back down on read, so a rank of -1
					// travels as 0 and is restored exactly.
					buf.writeVarInt(p.rank() + 1);
					buf.writeVarInt(p.tickets());
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.prize());
					buf.writeVarInt(p.jackpot());
					buf.writeVarInt(p.perfects());
				},
				buf -> new EndPayload(buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
						buf.readVarInt() - 1, buf.readVarInt(),
						ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt()));
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Server-side state of one run; row geometry comes from {@link StackerRules}. */
	private static final class Game {
		/**
		 * Random non-zero id of this run; every client packet must echo it, so packets from an
		 * earlier run of the same player are ignored.
		 */
		final long token;
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		/** True for an arcade cabinet; false for the standalone stacker machine. */
		final boolean cabinet;
		/**
		 * Set when the block is a golden cabinet; end() doubles tickets and prize counts for it.
		 */
		final boolean golden;
		/**
		 * Set when the start was not charged; a free major win skips the jackpot roll.
		 */
		final boolean free;
		/**
		 * Shared with the client and the machine; StackerRules.leftAt derives each row's position
		 * from it, so the server never has to trust the claimed left edge.
		 */
		final long seed;
		final long createdMs;
		/**
		 * Kept left edge and width of each placed row, indexed by row; the previous entry is the
		 * base that the next stop is overlapped against.
		 */
		final int[] lefts = new int[ArcadeEconomy.STACKER_ROWS];
		final int[] widths = new int[ArcadeEconomy.STACKER_ROWS];
		int state = WAIT_READY;
		int row;
		/**
		 * Placeholder only: handleReady overwrites it with the starting width before any stop is
		 * accepted.
		 */
		int width = 3;
		/**
		 * Wall-clock time at which the current row starts moving; the stop clamp and the idle
		 * timeout both measure from it.
		 */
		long rowStartMs;
		/**
		 * Time the first row started moving; end() uses it to compute the score duration.
		 */
		long startMs;
		long decisionSinceMs;
		/**
		 * perfects counts every row stopped with nothing trimmed, while bonusPerfects counts only
		 * those at or above the bonus row, and only bonusPerfects adds tickets.
		 */
		int perfects;
		int bonusPerfects;
		/**
		 * Cleared by the first trimmed row; end() reports a full all-perfect clear only if it is
		 * still set and every row was placed.
		 */
		boolean allPerfect = true;

		Game(long token, ResourceKey<Level> dimension, BlockPos pos, boolean cabinet, boolean golden,
		     boolean free, long seed, long now) {
			this.token = token; this.dimension = dimension; this.pos = pos;
			this.cabinet = cabinet; this.golden = golden; this.free = free;
			this.seed = seed; this.createdMs = now;
		}
	}

	/**
	 * At most one run per player; all handlers and the tick run on the server thread, but the
	 * concurrent map also tolerates the disconnect callback.
	 */
	private static final Map<UUID, Game> GAMES = new ConcurrentHashMap<>();
	/** Per-player time of the last accepted start, used as a cooldown. */
	private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();
	/**
	 * Source of tokens, seeds, plush draws and prize or jackpot rolls.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private StackerNetworking() {}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
	}

	/**
	 * Must run before play begins so both directions know the payload codecs; every receiver hands
	 * the work to the server thread with execute().
	 */
	public static void register() {
		PayloadTypeRegistry.playS2C().register(OpenPayload.TYPE, OpenPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(BeginPayload.TYPE, BeginPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(ResultPayload.TYPE, ResultPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(EndPayload.TYPE, EndPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(StartPayload.TYPE, StartPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ReadyPayload.TYPE, ReadyPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(StopPayload.TYPE, StopPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(DecisionPayload.TYPE, DecisionPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ForfeitPayload.TYPE, ForfeitPayload.CODEC);

		ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (p, ctx) -> {
			ServerPlayer player = ctx.player();
			ctx.server().execute(() -> handleStart(player, p));
		});
		ServerPlayNetworking.registerGlobalReceiver(ReadyPayload.TYPE, (p, ctx) -> {
			// The arrival time is captured on the network thread before queueing, so the time the
			// server thread waits to run the task does not shift the stop window or row start.
			long now = System.currentTimeMillis();
			ServerPlayer player = ctx.player();
			ctx.server().execute(() -> handleReady(player, p, now));
		});
		ServerPlayNetworking.registerGlobalReceiver(StopPayload.TYPE, (p, ctx) -> {
			long now = System.currentTimeMillis();
			ServerPlayer player = ctx.player();
			ctx.server().execute(() -> handleStop(player, p, now));
		});
		ServerPlayNetworking.registerGlobalReceiver(DecisionPayload.TYPE, (p, ctx) -> {
			long now = System.currentTimeMillis();
			ServerPlayer player = ctx.player();
			ctx.server().execute(() -> handleDecision(player, p, now));
		});
		ServerPlayNetworking.registerGlobalReceiver(ForfeitPayload.TYPE, (p, ctx) -> {
			ServerPlayer player = ctx.player();
			ctx.server().execute(() -> {
				Game g = GAMES.get(player.getUUID());
				// Closing the screen during a pending decision banks the minor tickets instead of
				// forfeiting; any stale token is ignored.
				if (g != null && g.token == p.token()) end(player, g, g.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, true);
			});
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Game g = GAMES.get(handler.player.getUUID());
			// Clears the cooldown entry so the map does not grow with departed players;
			// online=false makes end() skip sending the End packet to the closed connection.
			LAST_START.remove(handler.player.getUUID());
			if (g != null) end(handler.player, g, g.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, false);
		});
		// Drives the timeout sweep in tick().
		ServerTickEvents.END_SERVER_TICK.register(StackerNetworking::tick);
	}

	/** Right-click actuated this GUI open. */
	public static void openMachine(ServerPlayer player, BlockPos lowerPos) {
		player.level().playSound(null, lowerPos, SoundEvents.NOTE_BLOCK_BIT.value(),
				SoundSource.BLOCKS, 0.6f, 1.4f);
		// Sends the daily data alongside the screen-open packet.
		ArcadeNetworking.sendDaily(player, false);
		ServerPlayNetworking.send(player, new OpenPayload(lowerPos.immutable()));
	}

	/** True only for the lower half of a stacker machine. */
	private static boolean isMachine(ServerLevel level, BlockPos pos) {
		BlockState st = level.getBlockState(pos);
		// A click on the upper half therefore fails validation, so runs are always keyed to the
		// lower block position.
		return st.getBlock() instanceof StackerMachineBlock
				&& st.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
	}

	// ── Lifecycle ────────────────────────────────────────────────────────────────

	private static void handleStart(ServerPlayer player, StartPayload payload) {
		ServerLevel level = player.serverLevel();
		// immutable() makes the stored position independent of any mutable BlockPos decoded from
		// the packet.
		BlockPos pos = payload.pos().immutable();
		// Read before charging so that even refusal replies can show the current pot.
		int pot = ArcadeNetworking.currentPot(player);
		// isLoaded is checked first so validation never reads block state in an unloaded chunk.
		boolean cabinet = level.isLoaded(pos) && ArcadeNetworking.isCabinet(level, pos);
		boolean machine = level.isLoaded(pos) && isMachine(level, pos);
		if (!(cabinet || machine) || !ArcadeNetworking.inReach(player, pos)) {
			ServerPlayNetworking.send(player, new BeginPayload(pos, INVALID, 0, 0, pot));
			return;
		}
		long now = System.currentTimeMillis();
		Long last = LAST_START.get(player.getUUID());
		// 750 ms cooldown since the last accepted start; the timestamp is recorded only after
		// payment succeeds, so refused starts do not extend it.
		if (last != null && now - last < 750L) {
			ServerPlayNetworking.send(player, new BeginPayload(pos, COOLDOWN, 0, 0, pot));
			return;
		}
		// Only one player at a time may run a game on the same block.
		for (java.util.Map.Entry<UUID, Game> e : GAMES.entrySet()) {
			Game other = e.getValue();
			if (!e.getKey().equals(player.getUUID()) && other.pos.equals(pos)
					&& other.dimension.equals(level.dimension())) {
				ServerPlayNetworking.send(player, new BeginPayload(pos, BUSY, 0, 0, pot));
				return;
			}
		}
		Game previous = GAMES.get(player.getUUID());
		// Starting again replaces the player's own run: a pending decision banks its tickets, and
		// any other phase is forfeited, before the new charge.
		if (previous != null) end(player, previous, previous.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, true);
		boolean free = player.hasInfiniteMaterials();
		// payPlay is only attempted when not free; on failure no run is created and no cooldown is
		// recorded.
		if (!free && !ArcadeNetworking.payPlay(player, 1)) {
			ServerPlayNetworking.send(player, new BeginPayload(pos, NO_FUNDS, 0, 0, pot));
			return;
		}
		LAST_START.put(player.getUUID(), now);
		ArcadeNetworking.recordPaidRun(player, ArcadeGame.BLOCK_STACKER, free);

		long token;
		// Zero is excluded because refusal replies carry token 0, so a real run can never match
		// them.
		do { token = RANDOM.nextLong(); } while (token == 0L);
		boolean golden = level.getBlockState(pos).getBlock() instanceof GoldenCabinetBlock;
		Game g = new Game(token, level.dimension(), pos, cabinet, golden, free,
				RANDOM.nextLong(), now);
		GAMES.put(player.getUUID(), g);
		if (cabinet) {
			ArcadeNetworking.withCabinet(level, pos, c -> c.setBusy(true, ArcadeGame.BLOCK_STACKER));
		} else if (level.getBlockEntity(pos) instanceof StackerMachineBlockEntity be) {
			// Let the machine show this player's run.
			be.begin(player.getName().getString(), g.seed);
		}
		level.playSound(player, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.7f);
		// The pot is read again after paying and recording the run rather than reusing the earlier
		// value.
		ServerPlayNetworking.send(player, new BeginPayload(pos, free ? FREE : OK,
				token, g.seed, ArcadeNetworking.currentPot(player)));
	}

	private static void handleReady(ServerPlayer player, ReadyPayload payload, long now) {
		Game g = GAMES.get(player.getUUID());
		// Only the first Ready for the current token counts, so a duplicate cannot restart the
		// clock once rows are stopping.
		if (g == null || g.token != payload.token() || g.state != WAIT_READY) return;
		g.state = PLAYING;
		g.row = 0;
		// Row 0 width comes from StackerRules using the configured starting width.
		g.width = StackerRules.width(0, ArcadeEconomy.STACKER_START_WIDTH);
		// The first row starts moving after a short lead-in.
		g.rowStartMs = now + ArcadeEconomy.STACKER_START_DELAY_MS;
		g.startMs = g.rowStartMs;
		machineRow(player, g, ArcadeEconomy.STACKER_START_DELAY_MS);
	}

	/** Tells a standalone machine which row is moving now and when it starts. */
	private static void machineRow(ServerPlayer player, Game g, int delayMs) {
		if (g.cabinet || !player.level().dimension().equals(g.dimension)) return;
		if (player.level().getBlockEntity(g.pos) instanceof StackerMachineBlockEntity be) {
			// Converts the millisecond delay to game ticks at 50 ms per tick, so a 1000 ms delay
			// gives a start 20 ticks from now.
			be.row(g.row, g.width, player.level().getGameTime() + delayMs / 50L);
		}
	}

	private static void handleStop(ServerPlayer player, StopPayload payload, long now) {
		Game g = GAMES.get(player.getUUID());
		// A stop must match the token, be in the PLAYING phase and target the current row.
		if (g == null || g.token != payload.token() || g.state != PLAYING || payload.row() != g.row) {
			// The rejection is sent only when the token belongs to the player's current run, so
			// packets from older runs are silently dropped.
			if (g != null && g.token == payload.token()) {
				ServerPlayNetworking.send(player, new ResultPayload(payload.token(), payload.row(), 0, 0, 0, R_REJECT, false));
			}
			return;
		}
		// Clamp the claimed stop time to a window around the server's own clock.
		long serverT = now - g.rowStartMs;
		// The accepted window runs from 110 ms before to 40 ms after the server's elapsed time,
		// and it is floored at zero. For example, with serverT=1000 a claim of 1200 becomes 1040,
		// a claim of 500 becomes 890, and a claim of 950 is kept.
		long lo = serverT - 110L;
		long hi = serverT + 40L;
		long t = Math.max(0L, Math.max(lo, Math.min(hi, payload.t())));
		// The left edge is recomputed from the seed at the clamped time; the claimed left is used
		// only to decide whether to log the correction.
		int left = StackerRules.leftAt(g.seed, g.row, g.width, t);
		if (left != payload.left() || t != payload.t()) {
			MiniGamesArcade.LOGGER.debug("Stacker stop corrected for {}: claimed t={} left={}, "
					+ "server window [{}, {}] -> t={} left={}", player.getName().getString(), payload.t(),
					payload.left(), lo, hi, t, left);
		}
		int keptLeft = left;
		int keptWidth = g.width;
		boolean perfect = false;
		// Row 0 has no base, so it keeps its full width and is never perfect; later rows keep only
		// the overlap with the row below, returned as {left, width}.
		if (g.row > 0) {
			int[] o = StackerRules.overlap(left, g.width, g.lefts[g.row - 1], g.widths[g.row - 1]);
			keptLeft = o[0]; keptWidth = o[1];
			// Perfect means nothing was trimmed, so the kept width equals the moving width.
			perfect = keptWidth == g.width;
			if (perfect) {
				g.perfects++;
				// row is zero-based, so row + 1 compares the 1-based row number with the bonus
				// threshold.
				if (g.row + 1 >= ArcadeEconomy.STACKER_PERFECT_BONUS_FROM_ROW) g.bonusPerfects++;
			} else {
				g.allPerfect = false;
			}
		}
		ServerLevel level = player.serverLevel();
		// No overlap loses the run: the row is reported with width 0 and R_LOST, and end() pays no
		// base prize.
		if (keptWidth <= 0) {
			ServerPlayNetworking.send(player, new ResultPayload(g.token, g.row, left, keptLeft,
					0, R_LOST, false));
			end(player, g, END_LOST, true);
			return;
		}
		g.lefts[g.row] = keptLeft;
		g.widths[g.row] = keptWidth;
		if (!g.cabinet && level.getBlockEntity(g.pos) instanceof StackerMachineBlockEntity be) {
			// Record the kept part of the row on the machine.
			be.place(g.row, keptLeft, keptWidth);
		}
		level.playSound(player, g.pos,
				keptWidth < g.width ? SoundEvents.STONE_BREAK : SoundEvents.STONE_PLACE,
				SoundSource.BLOCKS, 0.6f, 0.8f + g.row * 0.05f);
		// From here on, row is the number of rows placed, so the reply below reports row - 1 as
		// the row just stopped.
		g.row++;
		int status;
		if (g.row >= ArcadeEconomy.STACKER_ROWS) {
			status = R_MAJOR;
		} else if (g.row == ArcadeEconomy.STACKER_MINOR_ROW) {
			status = R_DECISION;
			g.state = DECISION;
			g.decisionSinceMs = now;
		} else {
			status = R_CONTINUE;
			// The next row's width is derived from the row index and the width just kept, so
			// trimming carries upward.
			g.width = StackerRules.width(g.row, keptWidth);
			g.rowStartMs = now + ArcadeEconomy.STACKER_ROW_GAP_MS;
			machineRow(player, g, ArcadeEconomy.STACKER_ROW_GAP_MS);
		}
		ServerPlayNetworking.send(player, new ResultPayload(g.token, g.row - 1, left,
				keptLeft, keptWidth, status, perfect));
		// The R_MAJOR result is sent before end(), so the client sees the last row before the End
		// packet.
		if (status == R_MAJOR) end(player, g, END_MAJOR, true);
	}

	private static void handleDecision(ServerPlayer player, DecisionPayload payload, long now) {
		Game g = GAMES.get(player.getUUID());
		if (g == null || g.token != payload.token() || g.state != DECISION) return;
		switch (payload.choice()) {
			case GO_MAJOR -> {
				g.state = PLAYING;
				// Resumes from the minor row, deriving the width from the last kept row just as a
				// normal continue would.
				g.width = StackerRules.width(g.row, g.widths[g.row - 1]);
				g.rowStartMs = now + ArcadeEconomy.STACKER_ROW_GAP_MS;
				machineRow(player, g, ArcadeEconomy.STACKER_ROW_GAP_MS);
				player.level().playSound(player, g.pos, SoundEvents.NOTE_BLOCK_PLING.value(),
						SoundSource.BLOCKS, 0.7f, 1.6f);
			}
			case TAKE_PLUSH -> end(player, g, END_MINOR_PLUSH, true);
			default -> end(player, g, END_MINOR_TICKETS, true);
		}
	}

	private static void tick(MinecraftServer server) {
		// Runs once every 20 server ticks and returns at once when no runs exist.
		if (server.getTickCount() % 20 != 0 || GAMES.isEmpty()) return;
		long now = System.currentTimeMillis();
		// Iterates over a copied list of entries, so the removals made by end() do not touch the
		// list being walked.
		for (var it = new java.util.ArrayList<>(GAMES.entrySet()).iterator(); it.hasNext(); ) {
			var e = it.next();
			Game g = e.getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
			// A run whose player is no longer in the player list is dropped without a payout;
			// remove(key, g) leaves a newer run under the same UUID untouched.
			if (player == null) { GAMES.remove(e.getKey(), g); continue; }
			// Idle runs time out: an open decision banks the tickets, anything else is forfeited.
			if (g.state == DECISION && now - g.decisionSinceMs > ArcadeEconomy.STACKER_DECISION_TIMEOUT_MS) end(player, g, END_MINOR_TICKETS, true);
			else if (g.state == PLAYING && now - g.rowStartMs > ArcadeEconomy.STACKER_IDLE_TIMEOUT_MS) end(player, g, END_FORFEIT, true);
			else if (g.state == WAIT_READY && now - g.createdMs > 15_000L) end(player, g, END_FORFEIT, true);
		}
	}

	/** Draw a plush from the rare or common price tier; falls back to any plush, then to diamonds. */
	private static ItemStack plush(boolean rare, int count) {
		// The rare pool takes plushies priced at or above the rare minimum, and the common pool
		// takes those at or below the common maximum; a price between the two fits neither pool.
		List<Block> pool = new ArrayList<>();
		for (Block b : ModBlocks.PLUSHIES) {
			int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
			if (rare ? price >= ArcadeEconomy.STACKER_RARE_PLUSH_MIN_PRICE
					: price <= ArcadeEconomy.STACKER_COMMON_PLUSH_MAX_PRICE) pool.add(b);
		}
		if (pool.isEmpty()) pool.addAll(ModBlocks.PLUSHIES);
		if (pool.isEmpty()) return new ItemStack(Items.DIAMOND, count);
		// count is the golden multiplier, so a golden cabinet gives two of the drawn plush.
		return new ItemStack(pool.get(RANDOM.nextInt(pool.size())), count);
	}

	private static void end(ServerPlayer player, Game g, int outcome, boolean online) {
		// Conditional removal makes end() run at most once per run, even if a forfeit, the tick
		// and a disconnect all race for the same run or a newer run has replaced it.
		if (!GAMES.remove(player.getUUID(), g)) return;
		long now = System.currentTimeMillis();
		int rows = g.row;
		boolean major = outcome == END_MAJOR;
		boolean minor = outcome == END_MINOR_TICKETS || outcome == END_MINOR_PLUSH;
		// A run ended before Ready has no valid start time and scores 0.
		int score = g.state == WAIT_READY ? 0 : StackerRules.score(rows, major, now - g.startMs);
		boolean pays = true;
		int mult = g.golden ? 2 : 1;
		int tickets = 0;
		ItemStack prize = ItemStack.EMPTY;
		int jackpot = 0;
		if (pays) {
			// Perfect-row bonus tickets are added for every outcome, including a loss or forfeit,
			// before the multiplier applies.
			tickets += g.bonusPerfects * 1;
			if (outcome == END_MINOR_TICKETS) tickets += ArcadeEconomy.STACKER_MINOR_TICKETS;
			else if (outcome == END_MINOR_PLUSH) prize = plush(false, mult);
			else if (major) {
				tickets += ArcadeEconomy.STACKER_MAJOR_TICKETS;
				// A major win adds the major tickets and then an even chance of a rare plush or
				// two diamonds, both scaled by mult. For example, a golden major with 3 bonus
				// perfects pays (3 + major tickets) × 2 tickets.
				prize = RANDOM.nextDouble() < 0.5
						? plush(true, mult) : new ItemStack(Items.DIAMOND, 2 * mult);
			}
			tickets *= mult;
			if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
			// A copy is handed over so the stack kept for the End packet is not changed by the
			// give call.
			if (!prize.isEmpty()) ArcadeNetworking.giveStack(player, prize.copy());
			// Paid major wins have a chance at the jackpot.
			if (major && !g.free && RANDOM.nextDouble() < ArcadeEconomy.STACKER_MAJOR_JACKPOT_CHANCE)
				jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.BLOCK_STACKER);
		}
		if (major || minor) GambaCompat.bonus(player,
				major ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER, g.free,
				Component.translatable(ArcadeGame.BLOCK_STACKER.titleKey()));
		if (g.golden) ArcadeProgress.award(player, "midas_touch", "played");

		int rank;
		// The final tickets and any jackpot are passed along, and the returned rank goes into the
		// End packet.
		rank = ArcadeNetworking.finishExternalRun(player, g.pos, ArcadeGame.BLOCK_STACKER, score, tickets,
				jackpot, g.free);
		ArcadeProgress.onStackerFinished(player, rows, major, g.allPerfect && rows >= ArcadeEconomy.STACKER_ROWS);

		MinecraftServer server = player.level().getServer();
		// The level is looked up by the run's stored dimension, because the player may have moved
		// to another dimension.
		ServerLevel level = server.getLevel(g.dimension);
		if (level != null) {
			if (g.cabinet) {
				ArcadeNetworking.withCabinet(level, g.pos, c -> c.setBusy(false, null));
			} else if (level.isLoaded(g.pos)
					&& level.getBlockEntity(g.pos) instanceof StackerMachineBlockEntity be) {
				// Machine finish codes: 3 for a major win, 2 for a minor win, and 1 for any other
				// ending.
				be.finish(major ? 3 : minor ? 2 : 1);
			}
			// Effects are centred on the block and raised 1.6 blocks above its lower position.
			double x = g.pos.getX() + 0.5, y = g.pos.getY() + 1.6, z = g.pos.getZ() + 0.5;
			if (major) {
				level.sendParticles(ParticleTypes.FIREWORK, x, y + 0.6, z, 60, 0.3, 0.4, 0.3, 0.15);
				level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 50, 0.4, 0.6, 0.4, 0.35);
				level.playSound(null, g.pos, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.BLOCKS, 1.2f, 1.0f);
				level.playSound(null, g.pos, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 1.0f, 1.0f);
				server.getPlayerList().broadcastSystemMessage(Component.translatable(
						"minigamesarcade.stacker.major_broadcast",
						Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA))
						.withStyle(ChatFormatting.GOLD), false);
			} else if (minor) {
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 16, 0.4, 0.4, 0.4, 0.0);
				level.playSound(null, g.pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.7f, 1.3f);
			} else if (outcome == END_LOST) {
				level.playSound(null, g.pos, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
						SoundSource.BLOCKS, 0.6f, 0.7f);
			}
		}
		// Sent only when the player is online and the client accepts the End payload type.
		if (online && ServerPlayNetworking.canSend(player, EndPayload.TYPE)) {
			ServerPlayNetworking.send(player, new EndPayload(g.token, outcome, rows, score, rank,
					tickets, prize, jackpot, g.perfects));
		}
	}
}
