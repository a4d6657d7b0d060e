/*
 * Runs one roulette table on the server as a ticked phase machine: IDLE, BETTING, SPINNING,
 * RESULT, then IDLE again. commit checks a player's chips against the per-spot and per-round caps
 * and charges items unless the player has infinite materials. It then adds the chips to that
 * player's bet array and to the shared table, and the first bet opens a 400-tick betting window
 * that hurry can shorten. tick plays the countdown and spin sounds, draws the number when betting
 * ends, and calls land after the spin, which pays each bettor through RouletteRules and clears the
 * round. Clients get phase, times, pot and table through getUpdateTag, while disk saves keep only
 * the last number and the history.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.RouletteRules;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.example.network.ArcadeNetworking;
import com.example.network.RouletteNetworking;
import com.example.platform.ServerPlayNetworking;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Betting tray + wheel + phase plumbing for one roulette. Payout rules live in
 *  {@link RouletteRules}; the server is the only source of truth. */
public class RouletteBlockEntity extends CompatBlockEntity {
	/**
	 * commit moves IDLE to BETTING and tick does every other step; the phase reaches clients as a
	 * plain int.
	 */
	public static final int IDLE = 0, BETTING = 1, SPINNING = 2, RESULT = 3;

	private static final int HISTORY = 10;

	private final Random random = new Random();
	private int phase = IDLE;
	private long phaseStart, phaseEnd;
	/**
	 * Stays -1 until the first spin; random.nextInt(37) then gives 0 to 36.
	 */
	private int number = -1;
	private final List<Integer> history = new ArrayList<>();
	private int players, pot;
	/**
	 * Summed tokens of every bettor on each of the 49 spots; land treats spots below 37 as
	 * single-number bets.
	 */
	private final int[] table = new int[49];
	/**
	 * Each bettor's own 49-slot token array, keyed by UUID and cleared after every landing.
	 */
	private final Map<UUID, int[]> bets = new HashMap<>();
	/**
	 * Bettors whose latest commit this round was free.
	 */
	private final Set<UUID> free = new HashSet<>();

	public RouletteBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.ROULETTE, pos, state);
	}

	public int phase() { return phase; }
	public long phaseStart() { return phaseStart; }
	public long phaseEnd() { return phaseEnd; }
	public int number() { return number; }
	public List<Integer> history() { return history; }
	public int players() { return players; }
	public int pot() { return pot; }
	public int chips(int spot) { return table[spot]; }

	/** Places a player's chips. Each chip packs the spot in the upper bits and the
	 *  token count in the low byte. Most rejections send a status so the screen can say why. */
	public void commit(ServerPlayer player, List<Integer> chips) {
		if (!(level instanceof ServerLevel server)) return;
		if (phase == SPINNING || phase == RESULT) { sendMine(player, 2, -1, 0); return; }

		int[] mine = bets.get(player.getUUID());
		// Works on a copy so a batch rejected half-way leaves the stored bet untouched.
		int[] next = mine == null ? new int[49] : mine.clone();
		int have = 0;
		for (int v : next) have += v;
		int add = 0;
		for (int chip : chips) {
			// A chip of (40 << 8) | 5, that is 10245, puts 5 tokens on spot 40.
			int spot = chip >> 8;
			int tokens = chip & 0xFF;
			if (spot < 0 || spot >= 49 || tokens <= 0) return;
			next[spot] += tokens;
			add += tokens;
			// Caps each spot at 10 tokens per player, earlier commits included, since next started
			// from the stored bet.
			if (next[spot] > 10) { sendMine(player, 3, -1, 0); return; }
		}
		if (add == 0) return;
		// Caps a player's round at 40 tokens: with 35 placed, adding 6 gives 41 and the batch is
		// refused.
		if (have + add > 40) { sendMine(player, 3, -1, 0); return; }

		// Players with infinite materials bet without paying chips
		boolean free = player.hasInfiniteMaterials();
		// Items are taken only after every check passed; if the player lacks them, status 1 and
		// nothing changes.
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), add)) {
			sendMine(player, 1, -1, 0);
			return;
		}

		// Only the latest commit's mode is kept, so a paid commit after a free one removes the
		// player from the set.
		if (free) {
			this.free.add(player.getUUID());
		} else {
			this.free.remove(player.getUUID());
			// Only real, paid play nudges the jackpot; free play must never inflate it.
			ArcadeJackpotSavedData.get(server.getServer()).add(add * 2);
		}

		if (phase == IDLE) Arrays.fill(table, 0);
		// Adds only this batch, since earlier batches are already in the table.
		for (int chip : chips) table[chip >> 8] += chip & 0xFF;
		bets.put(player.getUUID(), next);
		pot += add;
		players = bets.size();

		long now = server.getGameTime();
		// Only the first bet opens the 400-tick window; later bets do not extend it.
		if (phase == IDLE) {
			phase = BETTING;
			phaseStart = now;
			phaseEnd = now + 400L;
		}
		ArcadeProgress.onRouletteBet(player, add, free);
		server.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(),
				SoundSource.BLOCKS, 0.5f, 1.5f + random.nextFloat() * 0.3f);
		sendMine(player, 0, -1, 0);
		sync();
	}

	/**
	 * Shortens the wait to 40 ticks from now, never lengthens it: with 300 left the end moves to
	 * now + 40, with 30 left nothing happens.
	 */
	public void hurry(ServerPlayer player) {
		if (!(level instanceof ServerLevel server)) return;
		if (phase != BETTING || !bets.containsKey(player.getUUID())) return;
		long soon = server.getGameTime() + 40L;
		if (soon < phaseEnd) {
			phaseEnd = soon;
			server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(),
					SoundSource.BLOCKS, 0.6f, 1.4f);
			sync();
		}
	}

	/**
	 * Sends this player their own 49 spot totals, zeros without a bet, with status, result and
	 * tickets paid.
	 */
	public void sendMine(ServerPlayer player, int status, int result, int paid) {
		if (!ServerPlayNetworking.canSend(player, RouletteNetworking.MinePayload.TYPE)) return;
		int[] mine = bets.get(player.getUUID());
		List<Integer> list = new ArrayList<>(49);
		for (int i = 0; i < 49; i++) list.add(mine == null ? 0 : mine[i]);
		ServerPlayNetworking.send(player, new RouletteNetworking.MinePayload(
				worldPosition, list, status, result, paid));
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, RouletteBlockEntity be) {
		if (level instanceof ServerLevel server) be.tick(server);
	}

	private void tick(ServerLevel server) {
		if (phase == IDLE) return;
		long now = server.getGameTime();
		if (phase == BETTING) {
			long left = phaseEnd - now;
			// Countdown tick once a second during the last three seconds
			if (left > 0 && left <= 60 && left % 20 == 0) {
				server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_HAT.value(),
						SoundSource.BLOCKS, 0.6f, 1.0f);
			}
			// The number is drawn as betting ends, so it is fixed for all 130 spin ticks.
			if (left <= 0) {
				phase = SPINNING;
				phaseStart = now;
				phaseEnd = now + 130L;
				number = random.nextInt(37);
				// Launch bell
				server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(),
						SoundSource.BLOCKS, 0.8f, 0.9f);
				sync();
			}
		} else if (phase == SPINNING) {
			// Deceleration: the clack interval grows as the ball loses speed
			long t = now - phaseStart;
			// gap = 2 + floor(9f²) gives 2 ticks at the start, 4 at t=65 and 11 at t=130, while
			// pitch falls from 1.9 to 1.2.
			float f = t / 130.0f;
			int gap = 2 + (int) (f * f * 9);
			if (t % gap == 0) {
				server.playSound(null, worldPosition, SoundEvents.BAMBOO_HIT, SoundSource.BLOCKS,
						0.35f, 1.9f - f * 0.7f);
			}
			if (now >= phaseEnd) land(server, now);
		} else {
			// After the 90-tick result display the table clears and the wheel returns to IDLE.
			if (now >= phaseEnd) {
				Arrays.fill(table, 0);
				phase = IDLE;
				phaseStart = now;
				sync();
			}
		}
	}

	private void land(ServerLevel server, long now) {
		phase = RESULT;
		phaseStart = now;
		phaseEnd = now + 90L;
		// Newest first; the trim keeps the 10 most recent.
		history.add(0, number);
		while (history.size() > HISTORY) history.remove(history.size() - 1);
		double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 0.95, z = worldPosition.getZ() + 0.5;
		server.playSound(null, worldPosition, SoundEvents.COPPER_HIT, SoundSource.BLOCKS, 0.7f, 1.4f);
		server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_CHIME.value(),
				SoundSource.BLOCKS, 0.7f, number == 0 ? 0.6f : 1.2f);

		boolean anyWin = false;
		Map<UUID, Integer> paid = new HashMap<>();
		// Tickets sum stake times RouletteRules.pays over every winning spot; straight marks any
		// winning spot below 37.
		for (var e : bets.entrySet()) {
			ServerPlayer player = server.getServer().getPlayerList().getPlayer(e.getKey());
			int[] mine = e.getValue();
			int tickets = 0;
			boolean straight = false;
			for (int spot = 0; spot < 49; spot++) {
				if (mine[spot] > 0 && RouletteRules.wins(spot, number)) {
					tickets += mine[spot] * RouletteRules.pays(spot);
					straight |= spot < 37;
				}
			}
			if (free.contains(e.getKey())) {}
			boolean pays = true;
			if (!pays) tickets = 0;
			paid.put(e.getKey(), tickets);
			// Players not online at landing get no message; their winnings wait for their next join.
			if (player == null) {
				ArcadeNetworking.owe(e.getKey(), tickets);
				continue;
			}
			if (tickets > 0) {
				anyWin = true;
				ArcadeNetworking.giveTickets(player, tickets);
				ArcadeProgress.onRoulettePaid(player, tickets, straight);
				player.displayClientMessage(Component.translatable(
						"minigamesarcade.roulette.won", number, tickets).withStyle(ChatFormatting.GOLD), true);
				if (straight) {
					Component msg = Component.translatable("minigamesarcade.roulette.straight_broadcast",
							Component.literal(player.getName().getString()).withStyle(ChatFormatting.AQUA),
							number, tickets).withStyle(ChatFormatting.YELLOW);
					// Players within 24 blocks of the wheel centre, distance squared under 576,
					// see the broadcast.
					for (ServerPlayer near : server.players()) {
						if (near.distanceToSqr(x, y, z) < 24 * 24) near.sendSystemMessage(msg);
					}
				}
			} else {
				player.displayClientMessage(Component.translatable(
						"minigamesarcade.roulette.lost", number).withStyle(ChatFormatting.GRAY), true);
			}
		}
		// Clearing first means each sendMine below carries an all-zero tray with the landed number
		// and that player's payout.
		bets.clear();
		free.clear();
		players = 0;
		pot = 0;
		for (var e : paid.entrySet()) {
			ServerPlayer player = server.getServer().getPlayerList().getPlayer(e.getKey());
			if (player != null) sendMine(player, 0, number, e.getValue());
		}
		if (anyWin) {
			server.playSound(null, worldPosition, SoundEvents.PLAYER_LEVELUP,
					SoundSource.BLOCKS, 0.5f, 1.3f);
			server.sendParticles(ParticleTypes.WAX_ON, x, y, z, 14, 0.3, 0.15, 0.3, 0.0);
		}
		sync();
	}

	/**
	 * setChanged marks the block for saving; sendBlockUpdated makes clients receive
	 * getUpdatePacket.
	 */
	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Clamps into -1..36, so a stored 99 loads as 36.
		number = Math.max(-1, Math.min(36, input.getIntOr("number", -1)));
		history.clear();
		input.read("history", Codec.INT.listOf()).ifPresent(history::addAll);
		// These keys are written only by getUpdateTag, so a disk load falls back to the defaults.
		phase = input.getIntOr("phase", IDLE);
		phaseStart = input.getLongOr("start", 0L);
		phaseEnd = input.getLongOr("end", 0L);
		players = input.getIntOr("players", 0);
		pot = input.getIntOr("pot", 0);
		Arrays.fill(table, 0);
		List<Integer> chips = input.read("table", Codec.INT.listOf()).orElse(List.of());
		for (int i = 0; i < Math.min(chips.size(), table.length); i++) table[i] = chips.get(i);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		// Only number and history go to disk; bets and round state are not written.
		super.saveAdditional(output);
		output.putInt("number", number);
		output.store("history", Codec.INT.listOf(), List.copyOf(history));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/**
	 * Adds live round state to the saved fields; clients get table totals, never another player's
	 * own bets.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = this.saveCustomOnly(registries);
		tag.putInt("phase", phase);
		tag.putLong("start", phaseStart);
		tag.putLong("end", phaseEnd);
		tag.putInt("players", players);
		tag.putInt("pot", pot);
		tag.putIntArray("table", table.clone());
		return tag;
	}
}
