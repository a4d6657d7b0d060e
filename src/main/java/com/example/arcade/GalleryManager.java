/*
 * Runs shooting gallery rounds on the server, one Session per player. insertToken or clicked
 * checks the machine and starts a round, which enters the Session in both SESSIONS and MACHINES.
 * shoot spends shots, tests the look ray, and pushes score and hits to the block entity. tick ends
 * rounds whose player, level or machine is gone, whose player walked off, or whose time ran out.
 * finish clears both maps, tells the client, and pays out and records the score when asked.
 * register must run once so that tick and the disconnect hook fire.
 */
package com.example.arcade;

import com.example.block.ShootingGalleryBlock;
import com.example.block.entity.ShootingGalleryBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.GalleryNetworking;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerTickEvents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side owner of shooting gallery rounds: one session per player and one player per machine. A round gives
 * 30 shots, and every shot is hitscan: the player's look ray is tested against each unhit target's position on the
 * rail, allowing a few ticks of lag.
 */
public final class GalleryManager {

	/** Height offset of a target's hit centre above its row. */
	private static final double TARGET_MID = 0.0;

	/** How many ticks back a shot may still match a target's earlier position, to allow for lag. */
	private static final int LAG_TICKS = 3;

	/**
	 * Mutable state of one running round, read and changed only by the static methods of this
	 * class.
	 */
	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		final boolean free;
		final long start;
		/**
		 * Not final, because running out of shots can pull the end closer.
		 */
		long end;
		final long seed;
		final List<GalleryRules.Target> plan;
		/**
		 * One entry per plan target: ticks since start when it was hit, or -1 while it is unhit.
		 */
		final int[] hitAt;
		int score;
		int shots = 30;
		int hits;
		int golden;
		/**
		 * Earliest game tick at which the next shot is accepted.
		 */
		long nextShot;

		Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long start, long seed) {
			this.player = player;
			this.dimension = dimension;
			this.pos = pos;
			this.free = free;
			this.start = start;
			// A round lasts 600 ticks, for example start 1000 gives end 1600.
			this.end = start + 600L;
			this.seed = seed;
			this.plan = GalleryRules.plan(seed);
			this.hitAt = new int[plan.size()];
			// shoot only tests entries still at -1, so an unfilled array would treat every target
			// as already hit.
			Arrays.fill(hitAt, -1);
		}
	}

	/**
	 * Keyed by player UUID and kept in step with MACHINES: start fills both and finish clears
	 * both.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Maps the machine key to the player using it, so each machine has at most one round.
	 */
	private static final Map<String, UUID> MACHINES = new HashMap<>();

	private static String key(ResourceKey<Level> dim, BlockPos pos) {
		// Dimension id plus packed position, so the same coordinates in two dimensions give
		// distinct keys.
		return dim.location() + "@" + pos.asLong();
	}
	private static final Random RANDOM = new Random();

	private GalleryManager() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(GalleryManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Session s = SESSIONS.get(handler.player.getUUID());
			// A disconnect ends the round with no payout and no player to notify.
			if (s != null) finish(server, null, s, false);
		});
	}

	public static boolean isToken(ItemStack stack) {
		return stack.is(ArcadeEconomy.playItem());
	}

	private static boolean isMaster(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Only the block part whose PART value is 1 is accepted as a machine position.
		return state.getBlock() instanceof ShootingGalleryBlock && state.getValue(ShootingGalleryBlock.PART) == 1;
	}

	private static Direction facing(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// NORTH is the fallback if the block is no longer a gallery block.
		return state.getBlock() instanceof ShootingGalleryBlock ? state.getValue(ShootingGalleryBlock.FACING) : Direction.NORTH;
	}

	/** No-op in unloaded chunks, so nothing gets loaded just to update the machine. */
	private static void machine(ServerLevel level, BlockPos pos, Consumer<ShootingGalleryBlockEntity> action) {
		// The isLoaded check comes first, so a block entity is fetched only from a loaded
		// position.
		if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ShootingGalleryBlockEntity be) {
			action.accept(be);
		}
	}

	private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
		level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
	}

	private static Vec3 boardPos(ServerLevel level, BlockPos master) {
		Direction f = facing(level, master);
		// Arguments follow the order used in shoot: across the rail, depth, then height.
		return ShootingGalleryBlock.toWorld(master, f, 1.5, 2.7, 1.85);
	}

	/**
	 * Checks run in order: valid machine in reach, no round of one's own, machine free, then
	 * payment. Coins are taken only once every other check has passed.
	 */
	public static void insertToken(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;

		Session current = SESSIONS.get(player.getUUID());
		if (current != null) {
			if (!current.pos.equals(pos)) {
				// Clicking your own running machine does nothing silently; only a different
				// machine gets the message.
				player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.finish_first").withStyle(ChatFormatting.YELLOW), true);
			}
			return;
		}
		if (MACHINES.containsKey(key(level.dimension(), pos))) {
			player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.busy").withStyle(ChatFormatting.RED), true);
			return;
		}
		// Players with infinite materials play without paying.
		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.GALLERY_COST)) {
			player.displayClientMessage(Component.translatable("minigamesarcade.coin.need",
					ArcadeEconomy.GALLERY_COST).withStyle(ChatFormatting.RED), true);
			return;
		}
		start(player, pos, free);
	}

	/**
	 * Clicking never starts a paid round; it starts a free one for players with infinite materials
	 * and otherwise shows the prompt to insert.
	 */
	public static void clicked(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.serverLevel();
		if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
		if (SESSIONS.containsKey(player.getUUID())) return;
		boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
		// If no session owns the machine but its block entity still shows a round, that display is
		// closed with payout -1.
		if (!busy) machine(level, pos, be -> { if (be.active()) be.finish(be.score(), -1, level.getGameTime(), be.top()); });
		if (busy) {
			player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.busy").withStyle(ChatFormatting.RED), true);
		} else if (player.hasInfiniteMaterials()) {
			start(player, pos, true);
		} else {
			player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.insert", 2, 30), true);
		}
	}

	private static void start(ServerPlayer player, BlockPos pos, boolean free) {
		ServerLevel level = player.serverLevel();
		// The position is stored as an immutable copy because it is kept in the session and used
		// again in later calls.
		Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, level.getGameTime(), RANDOM.nextLong());
		SESSIONS.put(player.getUUID(), s);
		MACHINES.put(key(level.dimension(), pos), player.getUUID());
		// Only paid rounds add 4 to the shared jackpot.
		if (!free) ArcadeJackpotSavedData.get(level.getServer()).add(4);
		ArcadeProgress.onMachinePlayed(player, 2, free, "shooting_gallery");

		List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "shooting_gallery");
		// The block entity gets the seed, so it can build the same target plan the server uses.
		machine(level, pos, be -> be.start(player.getName().getString(), s.start, s.end, s.seed, s.shots, top));
		Vec3 board = boardPos(level, pos);
		sound(level, board, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.4F);
		sound(level, board, SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.2F);

		// Clients that cannot receive the payload can still play; they just get no round-start
		// packet.
		if (ServerPlayNetworking.canSend(player, GalleryNetworking.RoundPayload.TYPE)) {
			ServerPlayNetworking.send(player, new GalleryNetworking.RoundPayload(s.pos, true));
		}
		player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.started", 30).withStyle(ChatFormatting.GREEN), true);
	}

	/**
	 * The shot counts only if this player's session is on this exact machine and in this
	 * dimension.
	 */
	public static void shoot(ServerPlayer player, BlockPos pos) {
		Session s = SESSIONS.get(player.getUUID());
		ServerLevel level = player.serverLevel();
		if (s == null || !s.pos.equals(pos) || !s.dimension.equals(level.dimension())) return;
		if (player.isSpectator()) return;

		long now = level.getGameTime();
		// The first 40 ticks are the countdown, so with start 1000 shots are accepted from tick
		// 1040 through 1599.
		if (now < s.start + 40L || now >= s.end) return;
		if (now < s.nextShot || s.shots <= 0) return;

		Direction f = facing(level, s.pos);
		// Reject shots from behind the cabinet or from too far away before a shot is used up.
		Vec3 aperturePos = ShootingGalleryBlock.toWorld(s.pos, f, 1.5, 0.0, 1.0);
		Vec3 toPlayer = player.getEyePosition().subtract(aperturePos);
		// The eye offset is projected onto the facing direction. Values above -0.4 mean the eye is
		// no more than 0.4 behind the aperture plane.
		boolean inFront = toPlayer.x * f.getStepX() + toPlayer.z * f.getStepZ() > -0.4;
		if (!inFront || toPlayer.length() > 7.0) {
			player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.too_far").withStyle(ChatFormatting.YELLOW), true);
			return;
		}

		// The cooldown and the spent shot are applied before the hit test, so misses cost a shot
		// too.
		s.nextShot = now + 4L;
		s.shots--;

		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1.0F);
		level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.5F, 1.7F + RANDOM.nextFloat() * 0.2F);

		// Test the look ray against every unhit target at its position now and up to LAG_TICKS ticks earlier,
		// keeping the nearest one along the ray.
		int best = -1;
		double bestT = Double.MAX_VALUE;
		Vec3 bestAt = null;
		for (int i = 0; i < s.plan.size(); i++) {
			if (s.hitAt[i] >= 0) continue;
			GalleryRules.Target t = s.plan.get(i);
			for (int lag = 0; lag <= LAG_TICKS; lag++) {
				// Steps back up to LAG_TICKS ticks, so positions from now-3 to now are all tested.
				double a = GalleryRules.across(t, now - lag - s.start);
				// Outside its travel window the position is NaN, and positions in the run-in
				// beyond 0..WIDTH cannot be hit.
				if (Double.isNaN(a) || a < 0 || a > GalleryRules.WIDTH) continue;
				Vec3 c = ShootingGalleryBlock.toWorld(s.pos, f, a, GalleryRules.RAIL_D, GalleryRules.ROW_Y[t.row()] + TARGET_MID);
				Vec3 v = c.subtract(eye);
				double along = v.dot(look);
				if (along <= 0) continue;
				// along is the target's distance along the ray; off is the centre's perpendicular
				// distance from the ray.
				double off = v.subtract(look.scale(along)).length();
				// The hit radius is 0.2, shrunk to 0.17 for golden targets.
				double radius = 0.2 * (t.kind() == GalleryRules.GOLDEN ? 0.85 : 1.0);
				// The smallest along over all targets and lags wins, so a nearer target shields
				// one behind it.
				if (off < radius && along < bestT) {
					bestT = along;
					best = i;
					bestAt = c;
				}
			}
		}

		if (best < 0) {
			// A miss puffs smoke where the ray meets the back wall behind the rail.
			double back = GalleryRules.RAIL_D + 0.15;
			Vec3 wallPoint = ShootingGalleryBlock.toWorld(s.pos, f, 1.5, back, 1.0);
			Vec3 n = new Vec3(f.getStepX(), 0, f.getStepZ());
			double denom = look.dot(n);
			// A ray nearly parallel to the wall plane never meets it, so no smoke is shown.
			if (Math.abs(denom) > 1e-4) {
				// Ray-plane intersection. With the wall 3 blocks ahead along n and look·n = 0.5, t
				// = 3 / 0.5 = 6.
				double t = wallPoint.subtract(eye).dot(n) / denom;
				if (t > 0 && t < 12.0) {
					Vec3 hit = eye.add(look.scale(t));
					level.sendParticles(ParticleTypes.SMOKE, hit.x, hit.y, hit.z, 3, 0.02, 0.02, 0.02, 0.0);
					sound(level, hit, SoundEvents.WOOD_HIT, 0.6F, 1.4F);
				}
			}
		} else {
			GalleryRules.Target t = s.plan.get(best);
			int points = GalleryRules.points(t.kind());
			// The decoy penalty is capped at the current score: score 10 loses 10 and ends at 0,
			// while score 40 loses 25 and ends at 15.
			if (points < 0) points = -Math.min(s.score, -points);
			s.score += points;
			// Recording the tick marks the target as hit, so later shots skip it.
			s.hitAt[best] = (int) (now - s.start);
			Vec3 at = bestAt;
			switch (t.kind()) {
				case GalleryRules.BULLSEYE -> {
					// Decoys leave hits unchanged; every other kind counts as a hit.
					s.hits++;
					sound(level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.9F, 1.9F);
					level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.06, 0.06, 0.06, 0.2);
				}
				case GalleryRules.GOLDEN -> {
					s.golden++;
					s.hits++;
					sound(level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 1.6F);
					sound(level, at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.3F);
					level.sendParticles(ParticleTypes.WAX_ON, at.x, at.y, at.z, 12, 0.12, 0.12, 0.12, 0.5);
				}
				case GalleryRules.DECOY -> {
					sound(level, at, SoundEvents.CREEPER_HURT, 0.8F, 1.3F);
					sound(level, at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 0.5F);
					level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 10, 0.08, 0.08, 0.08, 0.02);
					player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.decoy", 25).withStyle(ChatFormatting.RED), true);
				}
				default -> {
					s.hits++;
					sound(level, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9F, 1.3F);
					sound(level, at, SoundEvents.CHICKEN_HURT, 0.6F, 1.5F);
					level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.06, 0.06, 0.06, 0.2);
				}
			}
		}

		// Using the last shot ends the round at most 20 ticks later.
		if (s.shots <= 0) s.end = Math.min(s.end, now + 20L);

		// The status turns gold once 5 or fewer shots remain.
		ChatFormatting color = s.shots <= 5 ? ChatFormatting.GOLD : ChatFormatting.AQUA;
		player.displayClientMessage(Component.translatable("minigamesarcade.shooting_gallery.status", s.shots, s.score).withStyle(color), true);

		machine(level, s.pos, be -> be.update(s.score, s.shots, s.hitAt));
	}

	private static void tick(MinecraftServer server) {
		if (SESSIONS.isEmpty()) return;
		// Iterates over a copy, because finish removes entries from SESSIONS inside the loop.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			ServerPlayer player = server.getPlayerList().getPlayer(s.player);
			ServerLevel level = server.getLevel(s.dimension);
			// The player is offline, the level is missing or the machine is gone: end with no
			// payout.
			if (player == null || level == null || !isMaster(level, s.pos)) {
				finish(server, player, s, false);
				continue;
			}
			Vec3 front = ShootingGalleryBlock.toWorld(s.pos, facing(level, s.pos), 1.5, 0, 1.0);
			boolean away = !player.level().dimension().equals(s.dimension) || player.isSpectator()
					|| player.distanceToSqr(front) > 100.0;
			if (away) {
				player.sendSystemMessage(Component.translatable("minigamesarcade.shooting_gallery.walked_away").withStyle(ChatFormatting.YELLOW));
				finish(server, player, s, true);
				continue;
			}
			long now = level.getGameTime();
			if (now >= s.end) {
				finish(server, player, s, true);
				continue;
			}
			// Countdown ticks before the first shot, and higher ticks every second over the last five seconds.
			long sinceStart = now - s.start;
			// Ticks at offsets 0, 10, 20 and 30 give four countdown clicks.
			if (sinceStart < 40L && sinceStart % 10 == 0) {
				sound(level, boardPos(level, s.pos), SoundEvents.NOTE_BLOCK_HAT.value(), 0.8F, 1.2F);
			}
			long left = s.end - now;
			// Fires at 100, 80, 60, 40 and 20 ticks left, five clicks. At 0 the round has already
			// ended.
			if (left <= 100L && left % 20 == 0) {
				sound(level, boardPos(level, s.pos), SoundEvents.NOTE_BLOCK_HAT.value(), 0.8F, 1.6F);
			}
		}
	}

	/** Ends the player's running round, if any, with payout. */
	public static boolean quit(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) return false;
		finish(player.level().getServer(), player, s, true);
		return true;
	}

	private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
		// The maps are cleared before anything that can return early, so the machine is freed even
		// if its level is missing.
		SESSIONS.remove(s.player);
		MACHINES.remove(key(s.dimension, s.pos));
		if (player != null && ServerPlayNetworking.canSend(player, GalleryNetworking.RoundPayload.TYPE)) {
			ServerPlayNetworking.send(player, new GalleryNetworking.RoundPayload(s.pos, false));
		}

		ServerLevel level = server.getLevel(s.dimension);
		// With no level, the block entity cannot be updated and no payout is made.
		if (level == null) return;
		long now = level.getGameTime();

		if (player != null && payOut) {
			if (s.free) {
			}
			int tickets = ArcadeEconomy.galleryTickets(s.score);
			if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
			// A score of zero never reaches the top tier.
			boolean topTier = s.score > 0 && ArcadeEconomy.galleryJackpotTier(s.score);
			int jackpot = 0;
			// The jackpot is claimed only on paid rounds; a free top-tier round still gets the
			// award and bonus, with jackpot 0.
			if (topTier && !s.free) jackpot = ArcadeNetworking.claimJackpot(player, "shooting_gallery", "block.minigamesarcade.shooting_gallery");
			if (topTier) {
				ArcadeProgress.award(player, "deadeye", "top");
				GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
						s.free, Component.translatable("block.minigamesarcade.shooting_gallery"));
			}
			ArcadeProgress.onTicketsPaid(player, tickets + jackpot);

			String name = player.getName().getString();
			int rank = s.score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, "shooting_gallery", name, s.score) : -1;
			// Held in a local so the lambda below can capture it.
			int paid = tickets + jackpot;
			machine(level, s.pos, be -> be.finish(s.score, paid, now, ArcadeScoresSavedData.get(level).top(s.pos, "shooting_gallery")));
			Vec3 board = boardPos(level, s.pos);
			sound(level, board, paid > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, paid > 0 ? 1.2F : 0.7F);

			Component msg = paid > 0
					? Component.translatable("minigamesarcade.shooting_gallery.finished", s.score, s.hits, paid).withStyle(ChatFormatting.GOLD)
					: Component.translatable("minigamesarcade.shooting_gallery.finished_none", s.score, s.hits).withStyle(ChatFormatting.GRAY);
			player.sendSystemMessage(msg);
			if (rank == 0) player.sendSystemMessage(Component.translatable("minigamesarcade.shooting_gallery.best").withStyle(ChatFormatting.AQUA));
		} else {
			// Rounds without payout show -1 as the amount paid.
			machine(level, s.pos, be -> be.finish(s.score, -1, now, ArcadeScoresSavedData.get(level).top(s.pos, "shooting_gallery")));
		}
	}
}
