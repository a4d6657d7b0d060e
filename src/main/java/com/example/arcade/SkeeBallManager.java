package com.example.arcade;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.SkeeNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side Skee-Ball: lane reservations, thrown balls, scoring, a tick scheduler for effects
 * and the ticket payout.
 */
public final class SkeeBallManager {
	/** Server-side secret source for per-session ball seeds. */
	private static final SecureRandom SEED_SOURCE = new SecureRandom();

	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final BlockPos lane;
		/** Free play (infinite materials): never refunded on quit. */
		final boolean free;
		int thrown;
		int resolved;
		int score;
		long lastThrowMs;
		long lastActivityMs;
		@Nullable UUID inFlight;
		long inFlightSinceMs;
		final long seed;
		/** When this ball was last handed to the player; the earliest a throw may have happened. */
		long readySinceMs;

		Session(UUID player, ResourceKey<Level> dimension, BlockPos lane, boolean free) {
			this.seed = SEED_SOURCE.nextLong();
			this.player = player;
			this.dimension = dimension;
			this.lane = lane;
			this.free = free;
			this.lastActivityMs = System.currentTimeMillis();
			this.readySinceMs = this.lastActivityMs;
		}

		/** Current ball's seed (see {@link SkeeMeter#ballSeed}). */
		long ballSeed() {
			return SkeeMeter.ballSeed(this.seed, this.thrown);
		}
	}

	/** Delayed action in server ticks, run in the given dimension (dropped if that level is missing). */
	private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {
	}

	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/** dimension@lane -> owner mapping for quick busy checks and disconnect cleanup. */
	private static final Map<String, UUID> LANES = new HashMap<>();
	private static final List<Task> TASKS = new ArrayList<>();
	private static long serverTicks;
	@Nullable private static MinecraftServer SERVER;
	/** Max ticket stacks popped out per payout. */
	private static final int MAX_POPS = 12;

	private SkeeBallManager() {
	}

	private static String laneKey(ResourceKey<Level> dim, BlockPos pos) {
		// The key joins the dimension and the packed position, so the same position in another
		// dimension is a separate lane.
		return dim + "@" + pos.asLong();
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(SkeeBallManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Disconnecting drops the round without payout or refund and only resets the lane
			// display.
			Session s = SESSIONS.remove(handler.player.getUUID());
			if (s != null) {
				LANES.remove(laneKey(s.dimension, s.lane));
				ServerLevel level = server.getLevel(s.dimension);
				if (level != null) {
					laneBe(level, s.lane, be -> be.setGame(false, "", s.score, 0));
				}
			}
		});
	}

	/** Whether the block at {@code pos} is the start part of a Skee-Ball lane. */
	public static boolean isStart(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof SkeeBallBlock
				&& state.getValue(SkeeBallBlock.PART) == SkeeBallBlock.Part.START;
	}

	public static boolean playing(ServerPlayer player, BlockPos lane) {
		Session s = SESSIONS.get(player.getUUID());
		// Also requires the player to be in the session's dimension, since positions repeat across
		// dimensions.
		return s != null && s.lane.equals(lane) && s.dimension.equals(player.serverLevel().dimension());
	}

	private static void laneBe(ServerLevel level, BlockPos lane, Consumer<SkeeLaneBlockEntity> action) {
		if (level.getBlockEntity(lane) instanceof SkeeLaneBlockEntity be) {
			action.accept(be);
		}
	}

	private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
		TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
	}

	private static void sendState(ServerPlayer player, Session s, boolean active) {
		ServerPlayNetworking.send(player, new SkeeNetworking.StatePayload(
				s.lane, active, s.thrown, s.resolved, s.score, s.inFlight != null, s.ballSeed()));
	}

	private static void sendFx(ServerLevel level, BlockPos lane, int points, String ring,
			double x, double z, int tickets) {
		SkeeNetworking.FxPayload fx = new SkeeNetworking.FxPayload(
				lane, points, ring, (float) x, (float) z, tickets);
		Vec3 c = Vec3.atCenterOf(lane);
		for (ServerPlayer p : level.players()) {
			// Only players within 64 blocks (4096 = 64 squared) receive the effects.
			if (p.distanceToSqr(c) < 4096.0) {
				ServerPlayNetworking.send(p, fx);
			}
		}
	}

	/**
	 * Takes one play item (free with infinite materials) and starts a round on the lane, unless the
	 * player already plays elsewhere or the lane is taken.
	 */
	public static void insertToken(ServerPlayer player, BlockPos lane, ItemStack held) {
		ServerLevel level = player.serverLevel();
		if (!isStart(level, lane) || !ArcadeNetworking.inReach(player, lane)) {
			return;
		}
		Session current = SESSIONS.get(player.getUUID());
		if (current != null) {
			if (!current.lane.equals(lane)) {
				player.displayClientMessage(Component.translatable("minigamesarcade.skee.finish_first")
						.withStyle(ChatFormatting.YELLOW), true);
			}
			return;
		}
		UUID owner = LANES.get(laneKey(level.dimension(), lane));
		// The lane owner can never be this player here, because that player would have returned
		// above with a session already.
		if (owner != null && !owner.equals(player.getUUID())) {
			player.displayClientMessage(Component.translatable("minigamesarcade.skee.lane_busy")
					.withStyle(ChatFormatting.RED), true);
			return;
		}
		// Players with infinite materials play free.
		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), ArcadeEconomy.SKEE_COST)) {
			player.displayClientMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.SKEE_COST)
					.withStyle(ChatFormatting.RED), true);
			return;
		}
		start(player, lane, free);
	}

	/** Bare-hand click: start free with infinite materials, else explain why the lane can't start. */
	public static void clicked(ServerPlayer player, BlockPos lane) {
		ServerLevel level = player.serverLevel();
		if (!isStart(level, lane) || playing(player, lane)) {
			return;
		}
		if (SESSIONS.containsKey(player.getUUID())) {
			player.displayClientMessage(Component.translatable("minigamesarcade.skee.wrong_lane")
					.withStyle(ChatFormatting.RED), true);
		} else if (player.hasInfiniteMaterials() && !LANES.containsKey(laneKey(level.dimension(), lane))) {
			start(player, lane, true);
		} else if (LANES.containsKey(laneKey(level.dimension(), lane))) {
			player.displayClientMessage(Component.translatable("minigamesarcade.skee.lane_busy")
					.withStyle(ChatFormatting.RED), true);
		} else {
			player.displayClientMessage(Component.translatable("minigamesarcade.skee.insert",
					1, 9), true);
		}
	}

	private static void start(ServerPlayer player, BlockPos lane, boolean free) {
		ServerLevel level = player.serverLevel();
		Session s = new Session(player.getUUID(), level.dimension(), lane.immutable(), free);
		SESSIONS.put(player.getUUID(), s);
		LANES.put(laneKey(level.dimension(), lane), player.getUUID());
		level.playSound(null, lane, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7f, 1.4f);
		for (int i = 0; i < 4; i++) {
			int n = i;
			schedule(level, 2 + i * 3, l -> l.playSound(null, lane, SoundEvents.WOOD_HIT,
					SoundSource.BLOCKS, 0.4f, 0.7f + n * 0.1f));
		}
		laneBe(level, lane, be -> be.setGame(true, player.getName().getString(), 0, 9));
		sendState(player, s, true);
		player.displayClientMessage(Component.translatable("minigamesarcade.skee.started", 9)
				.withStyle(ChatFormatting.GREEN), true);
	}

	/**
	 * Throw the ball the player charged: {@code holdMs} is how long they held the charge and
	 * {@code aim} their aim in radians. The launch power comes from {@link SkeeMeter#launchPower};
	 * client input is validated before a ball is spawned.
	 */
	public static void throwBall(ServerPlayer player, BlockPos lane, int holdMs, float aim) {
		ServerLevel level = player.serverLevel();
		if (!level.isLoaded(lane) || !isStart(level, lane) || !Float.isFinite(aim)) {
			return;
		}
		Session s = SESSIONS.get(player.getUUID());
		if (s == null || !s.lane.equals(lane) || !s.dimension.equals(level.dimension())) {
			return;
		}
		long now = System.currentTimeMillis();
		// One ball at a time, at least 600 ms between throws, and nine balls per round.
		if (s.inFlight != null || now - s.lastThrowMs < 600 || s.thrown >= 9) {
			return;
		}
		// Reject holds outside the accepted range and out-of-range aims.
		if (holdMs < 60 || holdMs > 20000
				|| Math.abs(aim) > SkeeBallSim.maxAim() * 1.01) {
			return;
		}
		// A ball can't be hoarded forever: the charge has to match roughly the time since the ball
		// was handed out.
		if (holdMs > now - s.readySinceMs + 1500L) {
			return;
		}
		Direction f = level.getBlockState(lane).getValue(SkeeBallBlock.FACING);
		// The aim is relative to the lane's facing (0 = straight). Gross disagreement between the
		// sent aim and the player's actual yaw rejects the throw.
		float lookDeg = Mth.wrapDegrees(player.getYRot() - f.toYRot());
		// The yaw check applies only while the player looks within 90 degrees of the lane, so the
		// lane-relative aim and look are only compared when facing down the lane.
		if (Math.abs(lookDeg - (float) Math.toDegrees(aim)) > 30f && Math.abs(lookDeg) < 90f) {
			return;
		}
		// The player has to stand behind the line, close to the start of the lane.
		Vec3 c = Vec3.atBottomCenterOf(lane);
		Vec3 rel = player.position().subtract(c);
		// Player offset projected onto the lane's facing (along) and its clockwise side (across);
		// the player must be within 0.55 ahead to 2.5 behind the start, and 1.2 to either side.
		double along = rel.x * f.getStepX() + rel.z * f.getStepZ();
		double across = rel.x * f.getClockWise().getStepX() + rel.z * f.getClockWise().getStepZ();
		if (along > 0.55 || along < -2.5 || Math.abs(across) > 1.2) {
			player.displayClientMessage(Component.translatable("minigamesarcade.skee.behind_line")
					.withStyle(ChatFormatting.YELLOW), true);
			return;
		}
		SkeeMeter.Spec spec = SkeeMeter.spec(s.ballSeed());
		float power = SkeeMeter.launchPower(spec, holdMs);
		float launchAim = SkeeMeter.launchAim(spec, aim);
		SkeeBallEntity ball = new SkeeBallEntity(level, player, lane, f, power, launchAim);
		level.addFreshEntity(ball);
		if (s.thrown == 0) {
			ArcadeProgress.onSkeeBallStarted(player, s.free);
		}
		// Incremented after the seed for this ball is read, so the next ball gets a new spec from
		// ballSeed.
		s.thrown++;
		s.inFlight = ball.getUUID();
		s.inFlightSinceMs = now;
		s.lastThrowMs = now;
		s.lastActivityMs = now;
		level.playSound(null, lane, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.6f,
				0.6f + power * 0.6f);
		SkeeNetworking.broadcastAnim(player, 2);
		sendState(player, s, true);
	}

	/**
	 * Called by {@link SkeeBallEntity} when its sim finished. Only the session's ball in flight on
	 * the same lane is scored, with the points clamped to 0..100.
	 */
	public static void ballLanded(SkeeBallEntity ball, SkeeBallSim sim) {
		if (!(ball.getOwner() instanceof ServerPlayer player)) {
			return;
		}
		Session s = SESSIONS.get(player.getUUID());
		// Only the ball currently in flight is scored; a late ball after a timeout or quit, or one
		// from another lane, is ignored.
		if (s == null || s.inFlight == null || !s.inFlight.equals(ball.getUUID())
				|| !s.lane.equals(ball.lane())) {
			return;
		}
		// Cleared before resolving so the next throw is allowed and a second landing of the same
		// ball cannot score twice.
		s.inFlight = null;
		resolve(player, s, Math.max(0, Math.min(100, sim.points)), sim.ring, sim.holeX, sim.holeZ);
	}

	private static void resolve(ServerPlayer player, Session s, int points, String ring, double hx, double hz) {
		s.resolved++;
		s.score += points;
		s.lastActivityMs = System.currentTimeMillis();
		// Resets the ball-ready time, which bounds the hold time of the next throw.
		s.readySinceMs = s.lastActivityMs;
		ServerLevel level = player.serverLevel();
		BlockState laneState = level.getBlockState(s.lane);
		Direction f = laneState.getBlock() instanceof SkeeBallBlock
				? laneState.getValue(SkeeBallBlock.FACING) : Direction.NORTH;
		// Effects are played two blocks down the lane from the start block; NORTH is used if the
		// block is no longer a lane.
		BlockPos target = s.lane.relative(f, 2);
		if (points > 0) {
			level.playSound(null, target, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.6f, 0.8f);
			// One bell per 10 points, then a chime and fireworks for 50 or more.
			int dings = points / 10;
			for (int i = 0; i < dings; i++) {
				// Bell pitch rises from 0.9 toward 2.0 across the dings; with 10 dings steps are
				// 0.11.
				float pitch = 0.9f + i * (1.1f / Math.max(1, dings));
				schedule(level, 4 + i * 2, l -> l.playSound(null, target, SoundEvents.NOTE_BLOCK_BELL.value(),
						SoundSource.BLOCKS, 0.7f, pitch));
			}
			if (points >= 50) {
				// The chime is scheduled right after the last bell.
				schedule(level, 4 + dings * 2, l -> {
					l.playSound(null, target, SoundEvents.NOTE_BLOCK_CHIME.value(),
							SoundSource.BLOCKS, 1.0f, 2.0f);
					Vec3 c = Vec3.atCenterOf(target);
					l.sendParticles(ParticleTypes.FIREWORK, c.x, c.y + 0.4, c.z,
							points >= 100 ? 24 : 10, 0.25, 0.2, 0.25, 0.05);
				});
			}
		} else {
			// A miss or a bounced-out ball: a dull thud rather than a silent disappearance.
			level.playSound(null, target, SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 0.6f, 0.7f);
		}
		// Tickets are -1 here: they are only known at the end of the round.
		sendFx(level, s.lane, points, ring, hx, hz, -1);
		if ("pocket".equals(ring)) {
			ArcadeProgress.onSkeePocket(player);
		}
		laneBe(level, s.lane, be -> be.setGame(true, player.getName().getString(), s.score, 9 - s.resolved));
		Component ringText = Component.translatable("minigamesarcade.skee.ring." + ring);
		player.displayClientMessage(Component.translatable("minigamesarcade.skee.hud",
				s.resolved, 9, ringText, points, s.score)
				.withStyle(points >= 50 ? ChatFormatting.GOLD : points > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY),
				true);
		// The ninth resolved ball ends the round; otherwise the client gets the updated state.
		if (s.resolved >= 9) {
			finish(player, s);
		} else {
			sendState(player, s, true);
		}
	}

	private static void finish(@Nullable ServerPlayer player, Session s) {
		// Removing the session and lane first frees the lane even if the player is offline.
		SESSIONS.remove(s.player);
		LANES.remove(laneKey(s.dimension, s.lane));
		// A null player means the owner went offline: only the lane display is reset, with no
		// payout or progress.
		if (player == null) {
			ServerLevel l = SERVER == null ? null : SERVER.getLevel(s.dimension);
			if (l != null) {
				laneBe(l, s.lane, be -> be.setGame(false, "", s.score, 0));
			}
			return;
		}
		ServerLevel level = player.serverLevel();
		ServerLevel laneLevel = level.getServer().getLevel(s.dimension);
		if (laneLevel != null) {
			laneBe(laneLevel, s.lane, be -> be.setGame(false, player.getName().getString(), s.score, 0));
		}
		sendState(player, s, false);
		if (s.thrown == 0) {
			ArcadeProgress.onSkeeBallStarted(player, s.free);
		}
		if (s.free) {
		}
		int tickets = ArcadeEconomy.skeeTickets(s.score);
		// Reaching the top ticket tier earns a bonus.
		if (s.score >= ArcadeEconomy.SKEE_TIERS.get(ArcadeEconomy.SKEE_TIERS.size() - 1).minScore()) {
			GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER, s.free,
					Component.translatable("minigamesarcade.gamba.source.skee_ball"));
		}
		// Tickets pop out only when the player is in the lane's level and within 8 blocks;
		// otherwise they are given directly with no hype bonus or jingle.
		boolean here = laneLevel == level
				&& player.distanceToSqr(Vec3.atCenterOf(s.lane)) < 64.0;
		if (tickets > 0) {
			if (here) {
				// Near the lane the tickets pop out of the machine, otherwise they go straight to the player.
				spitTickets(level, player, s.lane, tickets + ArcadeNetworking.hypeBonus(player, tickets));
			} else {
				ArcadeNetworking.giveTickets(player, tickets);
			}
		}
		if (here) {
			sendFx(level, s.lane, s.score, "end", 8, 8, tickets);
			jingle(level, s.lane, tickets);
		}
		player.sendSystemMessage(Component.translatable("minigamesarcade.skee.final", s.score, tickets)
				.withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		ArcadeGlobalScoresSavedData.get(level.getServer())
				.submit("skee_ball", player.getName().getString(), s.score, level);
		ArcadeProgress.onSkeeBallFinished(player, s.score, tickets, s.free);
	}

	/** Ends the player's round; a paid round with no ball thrown yet is cancelled and refunded. */
	public static boolean quit(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) {
			return false;
		}
		// A round with no ball thrown is cancelled with score 0; the play item is refunded only
		// for paid rounds.
		if (s.thrown == 0) {
			// No ball thrown yet: cancel the round and give the token back.
			SESSIONS.remove(s.player);
			LANES.remove(laneKey(s.dimension, s.lane));
			ServerLevel l = player.serverLevel().getServer().getLevel(s.dimension);
			if (l != null) {
				laneBe(l, s.lane, be -> be.setGame(false, "", 0, 0));
			}
			sendState(player, s, false);
			if (!s.free) {
				ArcadeSessions.refund(player, 1);
			}
			return true;
		}
		// A ball still flying is removed so it can't land later; its landing would be ignored
		// anyway since inFlight is cleared.
		if (s.inFlight != null && player.serverLevel().getEntity(s.inFlight) instanceof SkeeBallEntity ball) {
			ball.discard();
		}
		s.inFlight = null;
		finish(player, s);
		return true;
	}

	private static void jingle(ServerLevel level, BlockPos lane, int tickets) {
		float[] win = {1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 2.0f};
		float[] lose = {1.0f, 0.84f, 0.7f};
		float[] notes = tickets > 0 ? win : lose;
		for (int i = 0; i < notes.length; i++) {
			float p = notes[i];
			schedule(level, 6 + i * 3, l -> l.playSound(null, lane,
					tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
					SoundSource.BLOCKS, 0.8f, p));
		}
		// An extra level-up sound follows the jingle at 18 or more tickets.
		if (tickets >= 18) {
			schedule(level, 6 + notes.length * 3, l -> l.playSound(null, lane, SoundEvents.PLAYER_LEVELUP,
					SoundSource.BLOCKS, 0.8f, 1.2f));
		}
	}

	/**
	 * Pops the tickets out of the lane's slot in at most {@link #MAX_POPS} stacks, split evenly, one
	 * every 3 ticks. Each stack flies toward the player's current position; a player in another
	 * level or out of range gets it through {@link ArcadeNetworking#giveStack}, an offline player
	 * gets nothing.
	 */
	private static void spitTickets(ServerLevel level, ServerPlayer player, BlockPos lane, int tickets) {
		int pops = Math.min(MAX_POPS, tickets);
		// Up to MAX_POPS stacks; 30 tickets give 12 stacks of 2, with the first 6 getting one more
		// (6*3 + 6*2 = 30). Never zero here, as the caller only passes a positive count.
		int per = tickets / pops;
		int extra = tickets % pops;
		UUID who = player.getUUID();
		BlockState state = level.getBlockState(lane);
		Direction f = state.getBlock() instanceof SkeeBallBlock ? state.getValue(SkeeBallBlock.FACING)
				: Direction.NORTH;
		Vec3 slot = Vec3.atBottomCenterOf(lane).add(
				-f.getStepX() * 0.4, 0.7, -f.getStepZ() * 0.4);
		for (int i = 0; i < pops; i++) {
			int count = per + (i < extra ? 1 : 0);
			schedule(level, 10 + i * 3, l -> {
				// The player is looked up again when the task runs, since the stored player object
				// may be stale after a respawn or disconnect.
				ServerPlayer p = l.getServer().getPlayerList().getPlayer(who);
				ItemStack stack = new ItemStack(ArcadeEconomy.prizeItem(), count);
				if (p == null) {
					// The recipient went offline: this stack is not paid out.
					return;
				}
				// Someone who changed level or wandered more than 10 blocks from the slot since
				// the round ended gets the stack directly instead of a pop toward them.
				if (p.level() != l || p.distanceToSqr(slot) > 100.0) {
					ArcadeNetworking.giveStack(p, stack);
					return;
				}
				// Pop the stack out of the slot toward the player, with a little random spread.
				Vec3 to = p.position().add(0.0, 1.0, 0.0).subtract(slot);
				Vec3 v = to.normalize().scale(0.18)
						.add((l.getRandom().nextDouble() - 0.5) * 0.08,
								0.22,
								(l.getRandom().nextDouble() - 0.5) * 0.08);
				ItemEntity item = new ItemEntity(l, slot.x, slot.y, slot.z, stack, v.x, v.y, v.z);
				// The item entity gets a target, with a short pickup delay so the stack is seen
				// flying out first.
				item.setTarget(who);
				item.setPickUpDelay(8);
				l.addFreshEntity(item);
				l.playSound(null, slot.x, slot.y, slot.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.5f,
						1.6f + l.getRandom().nextFloat() * 0.3f);
				l.sendParticles(ParticleTypes.HAPPY_VILLAGER, slot.x, slot.y, slot.z,
						2, 0.1, 0.05, 0.1, 0.0);
			});
		}
	}

	private static void tick(MinecraftServer server) {
		serverTicks++;
		SERVER = server;
		// Due tasks are collected first and run afterward, so an action that schedules a new task
		// doesn't modify TASKS while it is being iterated.
		if (!TASKS.isEmpty()) {
			List<Task> due = new ArrayList<>();
			for (var it = TASKS.iterator(); it.hasNext();) {
				Task t = it.next();
				if (t.due() <= serverTicks) {
					due.add(t);
					it.remove();
				}
			}
			for (Task t : due) {
				ServerLevel level = server.getLevel(t.dimension());
				// Tasks for a level that no longer exists are dropped.
				if (level != null) {
					t.action().accept(level);
				}
			}
		}
		if (SESSIONS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Iterates over a copy because finish removes sessions from SESSIONS.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			ServerPlayer player = server.getPlayerList().getPlayer(s.player);
			if (player == null) {
				finish(null, s);
				continue;
			}
			ServerLevel level = server.getLevel(s.dimension);
			boolean laneGone = level == null || !isStart(level, s.lane);
			boolean away = !player.serverLevel().dimension().equals(s.dimension)
					|| player.isSpectator()
					|| player.distanceToSqr(Vec3.atCenterOf(s.lane)) > 64.0;
			// A round ends when the lane block is gone, the player leaves the level, turns
			// spectator or moves more than 8 blocks away, or after 60 s without activity.
			if (laneGone || away || now - s.lastActivityMs > 60_000L) {
				finish(player, s);
				continue;
			}
			// A ball that got lost (chunk unload, kill) must not stall the game forever.
			if (s.inFlight != null && now - s.inFlightSinceMs > 9000) {
				s.inFlight = null;
				resolve(player, s, 0, "miss", 8, 8);
			}
		}
	}
}
