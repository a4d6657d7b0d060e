/*
 * Runs timed hoop-shot rounds on the server. A player pays, or plays free with infinite materials,
 * and gets a ball tagged with the round's id. The player throws it from in front of the machine,
 * and the ball entity reports back through ballScored or ballMissed. Rounds live in static maps
 * keyed by player and by machine location. One end-of-tick handler runs delayed sound tasks, then
 * steps each round through countdown, ball refills, buzzer and overtime, and calls finish to pay
 * tickets and jackpot and submit scores. register must run once, or no round ever advances or
 * ends.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.entity.HoopBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.HoopNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Owns every live hoop-shot round and every thrown ball.
 *
 * <p>Balls carry their round's {@link Session} id, so a ball from an older
 * round cannot score or change a newer one.</p>
 */
public final class HoopManager {
	/** Session-bound basketball NBT key. */
	private static final String BALL_TAG = "hoop_session";

	/**
	 * Per-player round state, created in start and dropped by finish. id is random and never 0,
	 * and balls holds the UUIDs of ball entities thrown in this round that have not yet reported a
	 * result.
	 */
	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		final boolean free;
		final long id;
		/**
		 * endTime is in level game ticks, 600 after start, and moveStart is 200 ticks before it.
		 * For example, with endTime 1600 the hoop phase begins at 1400.
		 */
		final long endTime;
		final long moveStart;
		/**
		 * streak counts consecutive baskets and is reset to 0 by ballMissed. score, baskets,
		 * swishes and throwsMade only grow during a round.
		 */
		int score, streak, baskets, swishes, throwsMade;
		/**
		 * Wall-clock time of the last accepted throw, used for the 500 ms throttle in throwBall.
		 */
		long lastThrowMs;
		boolean movingAnnounced;

		/**
		 * buzzer is set once the timer runs out. From then on tick waits for in-flight balls until
		 * overtimeEnd, 60 game ticks later.
		 */
		boolean buzzer;
		long overtimeEnd;

		/**
		 * Keeps the on-fire award and effect to one time per round, even if the streak stays at 5
		 * or more.
		 */
		boolean onFireAwarded;
		/**
		 * Added to in throwBall and removed in sessionOf, so each ball reports once. Pruned after
		 * the buzzer, and its entities are discarded in finish.
		 */
		final Set<UUID> balls = new HashSet<>();

		Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long id, long endTime) {
			this.player = player; this.dimension = dimension; this.pos = pos;
			this.free = free; this.id = id; this.endTime = endTime;
			this.moveStart = endTime - 200L;
		}
	}

	/**
	 * due is measured in serverTicks, not level game time. The dimension is looked up only when
	 * the task runs, and the task is skipped if that level no longer exists.
	 */
	private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {}

	private static final SecureRandom IDS = new SecureRandom();
	/**
	 * SESSIONS maps player to round, and MACHINES maps a machine key to the player using it. start
	 * and finish update both together, so a machine has at most one round.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private static final Map<String, UUID> MACHINES = new HashMap<>();
	private static final List<Task> TASKS = new ArrayList<>();
	/**
	 * Counts server ticks seen by tick and is the clock for every scheduled task.
	 */
	private static long serverTicks;

	private HoopManager() {}

	/**
	 * The dimension plus the packed position gives one string per machine, so equal positions in
	 * different dimensions do not collide.
	 */
	private static String key(ResourceKey<Level> dim, BlockPos pos) { return dim.toString() + "@" + pos.asLong(); }

	/**
	 * Hooks the per-tick driver and ends a disconnecting player's round without payout. finish
	 * gets a null player then, so no inventory or client state is touched.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(HoopManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Session s = SESSIONS.get(handler.player.getUUID());
			if (s != null) finish(server, null, s, false);
		});
	}

	/**
	 * The machine spans several blocks, and only its START part is accepted as the machine's
	 * anchor.
	 */
	public static boolean isStart(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof HoopShotBlock
			&& state.getValue(HoopShotBlock.PART) == HoopShotBlock.Part.START;
	}

	/**
	 * Falls back to NORTH when the block is no longer a hoop block, so hoop and ball math still
	 * get a direction.
	 */
	private static Direction facing(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof HoopShotBlock
			? state.getValue(HoopShotBlock.FACING) : Direction.NORTH;
	}

	private static void machine(ServerLevel level, BlockPos pos, Consumer<HoopMachineBlockEntity> action) {
		// Unloaded positions are skipped, so the display is only updated when its chunk is loaded.
		if (!level.isLoaded(pos)) return;
		if (level.getBlockEntity(pos) instanceof HoopMachineBlockEntity be) action.accept(be);
	}

	private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
		// The delay is relative to the current counter. With serverTicks at 100 and a delay of 3,
		// due is 103, and the task runs in the tick that raises the counter to 103.
		TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
	}

	private static Vec3 hoopPos(ServerLevel level, BlockPos pos) {
		return HoopBallEntity.toWorld(pos, facing(level, pos), 2.0549999999999997, 1.9, 0);
	}

	private static void fx(ServerLevel level, BlockPos pos, int kind, int points, int extra) {
		var payload = new HoopNetworking.FxPayload(pos, kind, points, extra);
		Vec3 c = Vec3.atCenterOf(pos);
		// 2304 is 48 squared, so the effect goes to players within 48 blocks whose client has
		// registered the payload type.
		for (ServerPlayer p : level.players())
			if (p.distanceToSqr(c) < 2304.0 && ServerPlayNetworking.canSend(p, HoopNetworking.FxPayload.TYPE))
				ServerPlayNetworking.send(p, payload);
	}

	private static void sendState(ServerPlayer player, Session s, boolean active, int tickets, int rank) {
		if (ServerPlayNetworking.canSend(player, HoopNetworking.StatePayload.TYPE))
			ServerPlayNetworking.send(player, new HoopNetworking.StatePayload(s.pos, active, s.score, s.baskets,
				s.throwsMade, tickets, rank));
	}

	/**
	 * A missing key reads as 0 and round ids are never 0, so untagged balls and balls from an
	 * older round both fail.
	 */
	public static boolean validBall(ServerPlayer player, ItemStack stack) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) return false;
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data != null && data.copyTag().getLong(BALL_TAG) == s.id;
	}

	/**
	 * Any arcade basketball counts regardless of its tag, including the stack held on the cursor
	 * in an open menu.
	 */
	private static boolean hasBall(ServerPlayer player) {
		var inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++)
			if (inv.getItem(i).is(ModItems.ARCADE_BASKETBALL)) return true;
		return player.containerMenu.getCarried().is(ModItems.ARCADE_BASKETBALL);
	}

	/**
	 * The ball carries the round id so that validBall can tie it to this round. It goes straight
	 * into an empty main hand, otherwise through giveStack.
	 */
	private static void giveBall(ServerPlayer player, Session s) {
		ItemStack ball = new ItemStack(ModItems.ARCADE_BASKETBALL);
		CompoundTag nbt = new CompoundTag();
		nbt.putLong(BALL_TAG, s.id);
		ball.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
		if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, ball);
		else ArcadeNetworking.giveStack(player, ball);
	}

	/**
	 * Clears every arcade basketball, tagged or not, from the inventory and the cursor slot.
	 */
	private static void removeBalls(ServerPlayer player) {
		var inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(ModItems.ARCADE_BASKETBALL)) inv.setItem(i, ItemStack.EMPTY);
		}
		if (player.containerMenu.getCarried().is(ModItems.ARCADE_BASKETBALL))
			player.containerMenu.setCarried(ItemStack.EMPTY);
		player.stopUsingItem(); // reset the charged-throw animation
	}

	/**
	 * The order matters. A player already in a round at this machine is ignored quietly, another
	 * machine prompts them to finish first, and a busy machine is refused. Payment is taken only
	 * after these checks pass, so a refused start costs nothing.
	 */
	public static void insertToken(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;

		Session current = SESSIONS.get(player.getUUID());
		if (current != null) {
			if (!current.pos.equals(pos))
				player.displayClientMessage(Component.translatable("minigamesarcade.hoop.finish_first")
					.withStyle(ChatFormatting.YELLOW), true);
			return;
		}
		if (MACHINES.containsKey(key(level.dimension(), pos))) {
			player.displayClientMessage(Component.translatable("minigamesarcade.hoop.busy")
				.withStyle(ChatFormatting.RED), true);
			return;
		}

		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.HOOP_COST)) {
			player.displayClientMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.HOOP_COST)
				.withStyle(ChatFormatting.RED), true);
			return;
		}
		start(player, pos, free);
	}

	/**
	 * Interacting without a token: players with infinite materials start a free round, and others
	 * are told how to insert one.
	 */
	public static void clicked(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;

		Session own = SESSIONS.get(player.getUUID());
		boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
		if (own != null) {
			if (!own.pos.equals(pos))
				player.displayClientMessage(Component.translatable("minigamesarcade.hoop.finish_first")
					.withStyle(ChatFormatting.YELLOW), true);
			return;
		}
		// A display can show an active round with no entry in MACHINES. That state is closed here
		// by keeping its score and zero tickets.
		if (!busy) {
			// close a display left showing a round nobody owns
			machine(level, pos, be -> { if (be.active()) be.finish(be.score(), 0, be.top()); });
		}
		if (busy) {
			player.displayClientMessage(Component.translatable("minigamesarcade.hoop.busy")
				.withStyle(ChatFormatting.RED), true);
		} else if (player.hasInfiniteMaterials()) start(player, pos, true);
		else player.displayClientMessage(Component.translatable("minigamesarcade.hoop.insert",
			2, 30), true);
	}

	private static void start(ServerPlayer player, BlockPos pos, boolean free) {
		ServerLevel level = player.serverLevel();
		long id;
		// Zero is rejected because it is the value a ball without the tag reads as.
		do { id = IDS.nextLong(); } while (id == 0);
		// 600 ticks is the 30 seconds shown in the start message, at the standard 20 ticks per
		// second.
		long end = level.getGameTime() + 600L;
		Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, id, end);
		SESSIONS.put(player.getUUID(), s);
		MACHINES.put(key(level.dimension(), pos), player.getUUID());

		// The leaderboard is read before the display starts so the screen can show it during the
		// round.
		List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "hoop_shot");
		machine(level, pos, be -> be.start(player.getName().getString(), s.endTime, s.moveStart, top));

		giveBall(player, s);
		Vec3 hoop = hoopPos(level, pos);
		level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7f, 1.4f);
		// Two flute notes at delays 3 and 7 ticks after start.
		for (int i = 0; i < 2; i++)
			schedule(level, 3 + i * 4, l -> l.playSound(null, hoop.x, hoop.y, hoop.z,
				SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.BLOCKS, 1.0f, 2.0f));
		fx(level, pos, 3, 0, 0);
		// During play the state carries 0 tickets and rank -1. The real values are sent only by
		// finish.
		sendState(player, s, true, 0, -1);
		player.displayClientMessage(Component.translatable("minigamesarcade.hoop.started", 30)
			.withStyle(ChatFormatting.GREEN), true);
	}

	// --- throwing ----------------------------------------------------------------

	public static void throwBall(ServerPlayer player, int chargeTicks) {
		// Each rejection returns before any state changes, so a refused throw neither counts nor
		// resets the throttle.
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) {
			player.displayClientMessage(Component.translatable("minigamesarcade.hoop.no_round")
				.withStyle(ChatFormatting.GRAY), true);
			return;
		}
		ServerLevel level = player.serverLevel();
		// Silently ignored when the player is in another dimension, the machine is gone, or time
		// has run out.
		if (!level.dimension().equals(s.dimension) || !isStart(level, s.pos)
			|| s.buzzer || level.getGameTime() >= s.endTime) return;
		// Also ignored when the buzzer has sounded or when the charge is under 3 ticks.
		if (chargeTicks < 3) return; // a stray tap

		long now = System.currentTimeMillis();
		// Throttles to one throw per 500 ms, at most 3 balls in flight, and 90 throws per round.
		if (now - s.lastThrowMs < 500L || s.balls.size() >= 3
			|| s.throwsMade >= 90) return;

		Direction f = facing(level, s.pos);
		Direction right = f.getClockWise();
		Vec3 origin = Vec3.atBottomCenterOf(s.pos);
		Vec3 rel = player.position().subtract(origin);
		// Projects the player's offset onto the facing axis (along) and its clockwise side axis
		// (across). Facing north has stepZ -1, so a player 2 blocks toward +Z gets along -2, which
		// lies inside the allowed -4 to 0.45 range.
		double along = rel.x * f.getStepX() + rel.z * f.getStepZ();
		double across = rel.x * right.getStepX() + rel.z * right.getStepZ();
		if (along > 0.45 || along < -4.0
			|| Math.abs(across) > 1.5
			|| Math.abs(rel.y) > 1.6) {
			player.displayClientMessage(Component.translatable("minigamesarcade.hoop.stand_front")
				.withStyle(ChatFormatting.YELLOW), true);
			return;
		}

		// Charge is the fraction of HOOP_CHARGE_TICKS, capped at 1. Speed is linear between the
		// minimum and maximum, so half a charge gives the midpoint speed.
		double charge = Math.min(1.0, chargeTicks / (double) ArcadeEconomy.HOOP_CHARGE_TICKS);
		double speed = ArcadeEconomy.HOOP_MIN_SPEED
			+ charge * (ArcadeEconomy.HOOP_MAX_SPEED - ArcadeEconomy.HOOP_MIN_SPEED);
		Vec3 look = player.getLookAngle();

		// The ball launches 0.35 blocks along the view and 0.12 below the eyes, expressed relative
		// to the machine's bottom center.
		Vec3 from = player.getEyePosition().add(look.scale(0.35)).add(0, -0.12, 0).subtract(origin);
		Vec3 v = look.scale(speed);
		// start position and velocity in machine-local axes (along, up, across)
		var startPos = new Vector3f((float) (from.x * f.getStepX() + from.z * f.getStepZ()),
			(float) from.y, (float) (from.x * right.getStepX() + from.z * right.getStepZ()));
		var startVel = new Vector3f((float) (v.x * f.getStepX() + v.z * f.getStepZ()),
			(float) v.y, (float) (v.x * right.getStepX() + v.z * right.getStepZ()));

		// phase is ticks since the hoop began moving and is negative earlier in the round.
		// ticksLeft is the time still on the clock.
		long phase = level.getGameTime() - s.moveStart;
		int ticksLeft = (int) (s.endTime - level.getGameTime());
		// The final argument marks the ball as thrown on fire, which needs a streak of 5 or more.
		HoopBallEntity ball = new HoopBallEntity(level, player, s.pos, f, startPos, startVel, phase, s.streak >= 5);
		ball.sessionId = s.id;
		ball.thrownTicksLeft = ticksLeft;
		// Balls thrown in the last 200 ticks, the same window in which the hoop moves, score
		// double.
		ball.multiplier = ticksLeft <= 200 ? 2 : 1;
		level.addFreshEntity(ball);

		s.balls.add(ball.getUUID());
		// The first throw adds 4 to the jackpot for paid rounds and records the start. finish
		// repeats this for paid-out rounds with no throw, so each round is counted once.
		if (s.throwsMade == 0 && !s.free) ArcadeJackpotSavedData.get(level.getServer()).add(4);
		if (s.throwsMade == 0) ArcadeProgress.onHoopStarted(player, s.free);
		s.throwsMade++;
		s.lastThrowMs = now;
		level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), SoundEvents.SNOWBALL_THROW,
			SoundSource.PLAYERS, 0.5f, 0.6f + (float) charge * 0.4f);
	}

	// --- scoring -----------------------------------------------------------------

	private static @Nullable Session sessionOf(HoopBallEntity ball) {
		// Besides matching owner, round id and machine, this removes the ball from balls. A second
		// report from the same ball therefore finds nothing and is ignored.
		if (!(ball.getOwner() instanceof ServerPlayer player)) return null;
		Session s = SESSIONS.get(player.getUUID());
		if (s == null || s.id != ball.sessionId || !s.balls.remove(ball.getUUID())
			|| !s.pos.equals(ball.machine())) return null;
		return s;
	}

	public static void ballScored(HoopBallEntity ball, HoopSim sim) {
		Session s = sessionOf(ball);
		// Repeats the owner check only to bind player, since sessionOf has already validated it.
		if (s == null || !(ball.getOwner() instanceof ServerPlayer player)) return;
		ServerLevel level = player.serverLevel();

		// Effects go to the machine's level, which can differ from the player's if they moved
		// since the throw.
		ServerLevel machineLevel = level.getServer().getLevel(s.dimension);
		if (machineLevel == null) return;

		// A swish touches neither rim nor board. It earns 3 points against 2 for a basket, times
		// the multiplier, so a swish in the final 200 ticks gives 6.
		boolean swish = !sim.touchedRim && !sim.touchedBoard;
		int points = (swish ? 3 : 2)
			* Math.max(1, ball.multiplier);
		s.score += points;
		s.streak++;
		s.baskets++;
		if (swish) { s.swishes++; ArcadeProgress.onHoopSwish(player); }
		// The fifth basket in a row puts the player on fire. That fires the award and effect once,
		// and later baskets keep the flame particles.
		boolean onFire = s.streak >= 5;
		if (onFire && !s.onFireAwarded) {
			s.onFireAwarded = true;
			ArcadeProgress.onHoopOnFire(player);
			fx(machineLevel, s.pos, 7, 0, s.streak);
		}
		// thrown within the last second of the round
		if (ball.thrownTicksLeft > 0 && ball.thrownTicksLeft <= 20) {
			ArcadeProgress.onHoopBuzzerBeater(player);
			player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.buzzer_beater")
				.withStyle(ChatFormatting.GOLD));
		}

		Vec3 hoop = hoopPos(machineLevel, s.pos);
		machineLevel.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.9f, 1.7f);
		machineLevel.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.7f, 0.8f);
		float pitch = swish ? 2.0f : 1.5f;
		// The chime or bell follows 3 ticks after the net sounds, pitched higher for a swish.
		schedule(machineLevel, 3, l -> l.playSound(null, hoop.x, hoop.y, hoop.z,
			(swish ? SoundEvents.NOTE_BLOCK_CHIME : SoundEvents.NOTE_BLOCK_BELL).value(),
			SoundSource.BLOCKS, 0.9f, pitch));
		machineLevel.sendParticles(swish ? ParticleTypes.FIREWORK : ParticleTypes.CRIT,
			hoop.x, hoop.y - 0.2, hoop.z, swish ? 12 : 8, 0.15, 0.1, 0.15, 0.04);
		if (onFire)
			machineLevel.sendParticles(ParticleTypes.FLAME, hoop.x, hoop.y, hoop.z, 10, 0.2, 0.05, 0.2, 0.02);

		machine(machineLevel, s.pos, be -> be.update(s.score, s.streak));
		fx(machineLevel, s.pos, swish ? 0 : 1, points, s.streak);
		sendState(player, s, true, 0, -1);
		Component what = Component.translatable(swish ? "minigamesarcade.hoop.swish"
			: "minigamesarcade.hoop.basket");
		player.displayClientMessage(Component.translatable("minigamesarcade.hoop.hud",
			what, points, s.score).withStyle(swish ? ChatFormatting.GOLD : ChatFormatting.GREEN), true);
	}

	/**
	 * A miss breaks the streak and shows it as 0 on the display, but the score is kept.
	 */
	public static void ballMissed(HoopBallEntity ball) {
		Session s = sessionOf(ball);
		if (s == null || !(ball.getOwner() instanceof ServerPlayer player)) return;
		s.streak = 0;
		ServerLevel machineLevel = player.level().getServer().getLevel(s.dimension);
		if (machineLevel != null) {
			machine(machineLevel, s.pos, be -> be.update(s.score, 0));
			fx(machineLevel, s.pos, 2, 0, 0);
		}
	}

	// --- tick --------------------------------------------------------------------

	private static void tick(MinecraftServer server) {
		// Tasks run before sessions, so sounds scheduled by this tick's session logic wait at
		// least until the next tick.
		serverTicks++;

		if (!TASKS.isEmpty()) {
			// Due tasks are collected first and run after iteration, so an action that schedules
			// more work cannot alter TASKS mid-iteration.
			List<Task> due = new ArrayList<>();
			Iterator<Task> it = TASKS.iterator();
			while (it.hasNext()) {
				Task t = it.next();
				if (t.due() <= serverTicks) { due.add(t); it.remove(); }
			}
			for (Task t : due) {
				ServerLevel level = server.getLevel(t.dimension());
				if (level != null) t.action().accept(level);
			}
		}
		if (SESSIONS.isEmpty()) return;

		// The loop runs on a copy because finish removes entries from SESSIONS.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			ServerPlayer player = server.getPlayerList().getPlayer(s.player);
			ServerLevel level = server.getLevel(s.dimension);
			// An offline player, a missing level or a removed machine ends the round without
			// payout.
			if (player == null || level == null || !isStart(level, s.pos)) {
				finish(server, player, s, false);
				continue;
			}
			// 64 is 8 squared. A player in another dimension, in spectator mode or over 8 blocks
			// from the machine loses the round, but it is still scored and paid.
			boolean away = !player.level().dimension().equals(s.dimension)
				|| player.isSpectator()
				|| player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 64.0;
			if (away) {
				player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.walked_away")
					.withStyle(ChatFormatting.YELLOW));
				finish(server, player, s, true);
				continue;
			}

			long left = s.endTime - level.getGameTime();
			Vec3 hoop = hoopPos(level, s.pos);

			if (!s.buzzer) {
				// Fires once, when 200 ticks remain and the hoop starts moving.
				if (!s.movingAnnounced && left <= 200L) {
					s.movingAnnounced = true;
					fx(level, s.pos, 4, 0, 0);
					level.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.NOTE_BLOCK_PLING.value(),
						SoundSource.BLOCKS, 1.0f, 1.5f);
					player.displayClientMessage(Component.translatable("minigamesarcade.hoop.moving",
						2).withStyle(ChatFormatting.LIGHT_PURPLE), true);
				}
				// A tick sound each second over the last 5 seconds: at 100, 80, 60, 40 and 20
				// ticks left.
				if (left > 0 && left <= 100 && left % 20 == 0)
					level.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.NOTE_BLOCK_HAT.value(),
						SoundSource.BLOCKS, 0.8f, 1.6f);
				// Every 10 server ticks a new tagged ball is handed out if the player holds no
				// basketball at all.
				if (left > 0 && serverTicks % 10 == 0 && !hasBall(player)) giveBall(player, s);

				// Inventory balls are removed at the buzzer, but thrown ones stay in balls and can
				// still score during overtime.
				if (left <= 0) {
					s.buzzer = true;
					s.overtimeEnd = level.getGameTime() + 60L;
					removeBalls(player);
					level.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
						SoundSource.BLOCKS, 1.4f, 0.6f);
					schedule(level, 6, l -> l.playSound(null, hoop.x, hoop.y, hoop.z,
						SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.4f, 0.6f));
					fx(level, s.pos, 5, s.score, 0);
				}
			} else {
				// after the buzzer, wait for balls still in the air
				s.balls.removeIf(id -> {
					Entity found = level.getEntity(id);
					return !(found instanceof HoopBallEntity b) || b.isRemoved();
				});
				if (s.balls.isEmpty() || level.getGameTime() >= s.overtimeEnd)
					finish(server, player, s, true);
			}
		}
	}

	/**
	 * Both maps are cleared first, so the machine is free and the player has no round before any
	 * payout runs.
	 */
	private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
		SESSIONS.remove(s.player);
		MACHINES.remove(key(s.dimension, s.pos));
		ServerLevel level = server.getLevel(s.dimension);

		if (level != null) {
			for (UUID id : s.balls) {
				Entity e = level.getEntity(id);
				if (e != null) e.discard();
			}

			// Also discards dropped basketball items within 24 blocks of the machine, whatever
			// their tag.
			for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
				new AABB(s.pos).inflate(24), entity -> entity.getItem().is(ModItems.ARCADE_BASKETBALL)))
				item.discard();
		}
		s.balls.clear();
		if (player != null) removeBalls(player);

		if (player != null && payOut && level != null) {
			String name = player.getName().getString();
			if (s.throwsMade == 0 && !s.free) ArcadeJackpotSavedData.get(server).add(4);
			if (s.throwsMade == 0) ArcadeProgress.onHoopStarted(player, s.free);

			if (s.free) {}
			int tickets = ArcadeEconomy.hoopTickets(s.score);
			if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
			int jackpot = 0;
			// The jackpot is claimed only by paid rounds, but the compat bonus also fires for free
			// rounds that reach the tier.
			if (s.score > 0 && !s.free && ArcadeEconomy.hoopJackpotTier(s.score)) {
				jackpot = ArcadeNetworking.claimJackpot(player, "hoop_shot",
					"minigamesarcade.game.hoop_shot");
			}
			if (s.score > 0 && ArcadeEconomy.hoopJackpotTier(s.score))
				GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free,
					Component.translatable("minigamesarcade.game.hoop_shot"));
			// Rank is -1 for a zero score, which is never submitted. Rank 0 is the top spot and
			// triggers the high-score message.
			int rank = s.score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, "hoop_shot", name, s.score) : -1;
			if (s.score > 0) ArcadeGlobalScoresSavedData.get(server)
				.submit("hoop_shot", name, s.score, level);

			// Copied into a final local so the lambda can capture it.
			final int paid = tickets;
			machine(level, s.pos, be -> be.finish(s.score, paid,
				ArcadeScoresSavedData.get(level).top(s.pos, "hoop_shot")));
			fx(level, s.pos, 6, s.score, tickets);
			jingle(level, hoopPos(level, s.pos), tickets);
			sendState(player, s, false, tickets, rank);

			player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.final",
				s.score, s.baskets, s.throwsMade, s.swishes, tickets)
				.withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
			if (rank == 0)
				player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.high_score")
					.withStyle(ChatFormatting.AQUA));

			// Progress receives the total payout, tickets plus any jackpot claimed.
			ArcadeProgress.onHoopFinished(player, s.score, tickets + jackpot);
		} else {
			// The no-payout path still resets the display, showing zero tickets, and tells the
			// player's client the round is over.
			if (level != null) machine(level, s.pos, be -> be.finish(s.score, 0,
				ArcadeScoresSavedData.get(level).top(s.pos, "hoop_shot")));
			if (player != null) sendState(player, s, false, 0, -1);
		}
	}

	/**
	 * Returns false only when the player has no round. A paid round with no throws is refunded 2
	 * before finish runs without payout.
	 */
	public static boolean quit(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) return false;
		// A paid round with no throws yet is refunded; otherwise it is scored and paid out.
		boolean started = s.throwsMade > 0;
		if (!started && !s.free) ArcadeSessions.refund(player, 2);
		finish(player.level().getServer(), player, s, started);
		return true;
	}

	/**
	 * A win plays four rising notes and a loss three falling ones, 3 ticks apart from a 12-tick
	 * delay. Win notes land at delays 12, 15, 18 and 21.
	 */
	private static void jingle(ServerLevel level, Vec3 at, int tickets) {
		float[] win = {1.00f, 1.26f, 1.50f, 2.00f};
		float[] lose = {1.00f, 0.84f, 0.70f};
		float[] notes = tickets > 0 ? win : lose;
		for (int i = 0; i < notes.length; i++) {
			final float p = notes[i];
			schedule(level, 12 + i * 3, l -> l.playSound(null, at.x, at.y, at.z,
				tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
				SoundSource.BLOCKS, 0.8f, p));
		}
		// With 18 or more tickets a level-up sound follows the last note, at delay 24 for a win.
		if (tickets >= 18) {
			schedule(level, 12 + notes.length * 3, l -> l.playSound(null, at.x, at.y, at.z,
				SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f));
		}
	}
}
