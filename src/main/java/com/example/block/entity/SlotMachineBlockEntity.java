package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.MachineOwners;
import com.example.arcade.SlotReels;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.example.network.ArcadeNetworking;

import java.util.Random;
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
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for a three-reel slot machine; the server decides every outcome in use(), and
 * clients animate the reels from from/stops/spinStart/stopAt.
 */
public class SlotMachineBlockEntity extends CompatBlockEntity {
	private final Random random = new Random();
	/** 1..3 — how many paylines to play on the next pull. */
	private int bet = 1;
	/** The three reel stops (top symbol). */
	private final int[] stops = new int[3];
	/** Each reel's stop before the current spin began — the scroll start. */
	private final int[] from = new int[3];
	/** Game tick the current spin began; -100000 for the preview reels / load. */
	private long spinStart = -100000;
	/** Per-reel tick offset from spinStart at which it lands. */
	private final int[] stopAt = new int[3];
	private boolean spinning;
	/** Last resolved pull's payout, with the symbol kind. */
	private int lastWin;
	private int lastKind;
	/** Game tick the result was revealed; -100000 if never. */
	private long resultTick = -100000;
	/** Nibble i = line i's reward kind of the last pull (0 = that line lost). */
	private int lineWins;
	@Nullable
	private UUID operator;
	private boolean free;
	/** The lines riding the current spin. */
	private int spinBet = 1;

	/**
	 * Count of reels already locked, so reels lock left to right and stopAt[reelsStopped] is
	 * always the next reel due.
	 */
	private int reelsStopped;
	/** Remaining audible coin clinks of the current payout trickle. */
	private int clinksLeft;
	/**
	 * Total clinks of the current trickle and the tick spacing between them, both set in finish().
	 */
	private int clinks;
	private int clinkGap = 2;

	public SlotMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SLOT_MACHINE, pos, state);
		// Idle reels show an offset line.
		for (int i = 0; i < 3; i++) stops[i] = from[i] = i * 5 + 3;
		for (int i = 0; i < 3; i++) stopAt[i] = ArcadeEconomy.SLOT_STOP_TICKS[i];
	}

	public int bet() { return bet; }
	public int stop(int reel) { return stops[reel]; }
	public int from(int reel) { return from[reel]; }
	public long spinStart() { return spinStart; }
	public int stopAt(int reel) { return stopAt[reel]; }
	public boolean spinning() { return spinning; }
	public int lastWin() { return lastWin; }
	public int lastKind() { return lastKind; }
	public long resultTick() { return resultTick; }
	/** Line i's reward kind of the last pull; 0 means the line lost. */
	public int lineWin(int line) { return (lineWins >> (line * 4)) & 0xF; }

	/**
	 * Handles a click on the machine; with base set it cycles the bet, otherwise it pulls the
	 * lever. A click during a spin only quick-stops, and only for the operator.
	 */
	public void use(ServerPlayer player, boolean base) {
		if (!(level instanceof ServerLevel server) || !ArcadeNetworking.inReach(player, worldPosition)) return;
		long now = server.getGameTime();

		if (spinning) {
			if (player.getUUID().equals(operator)) quickStop(server, now);
			return;
		}
		if (base) {
			// Cycles the bet 1 -> 2 -> 3 -> 1.
			bet = bet % 3 + 1;
			server.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.5f, 0.9f + bet * 0.2f);
			player.displayClientMessage(Component.translatable("minigamesarcade.slot.bet." + bet, SlotReels.lines(bet))
					.withStyle(ChatFormatting.GOLD), true);
			sync();
			return;
		}
		// Short cooldown after a result.
		if (now - resultTick < 8) return;

		// Players with infinite materials spin without paying, add nothing to the jackpot pool and
		// cannot claim the jackpot.
		free = player.hasInfiniteMaterials();
		int cost = SlotReels.lines(bet);
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), cost)) {
			player.displayClientMessage(Component.translatable("minigamesarcade.coin.need",
					MachineOwners.price(player, cost)).withStyle(ChatFormatting.RED), true);
			server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.4f, 0.6f);
			return;
		}

		operator = player.getUUID();
		// The bet is frozen for this spin, so cycling the bet mid-spin cannot change which lines
		// are scored.
		spinBet = bet;
		for (int i = 0; i < 3; i++) {
			// The old stop becomes the scroll start, so the client scrolls from what was showing
			// to the new result.
			from[i] = stops[i];
			stops[i] = random.nextInt(24);
			stopAt[i] = ArcadeEconomy.SLOT_STOP_TICKS[i];
		}
		// Suspense: hold the third reel longer when the first two tease a win.
		if (SlotReels.tease(stops[0], stops[1])) stopAt[2] += 24;
		spinning = true;
		spinStart = now;
		reelsStopped = 0;
		lastWin = 0;
		lastKind = 0;
		lineWins = 0;
		clinksLeft = 0;
		// The shared jackpot pool grows by twice the paid cost, for example 6 for a three-line bet
		// of cost 3.
		if (!free) ArcadeJackpotSavedData.get(server.getServer()).add(cost * 2);
		ArcadeProgress.onSlotSpin(player, cost, free);
		server.playSound(null, worldPosition.above(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.7f, 0.7f);
		server.playSound(null, worldPosition.above(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5f, 0.8f);
		sync();
	}

	/** Snap the next reel to lock almost immediately — keeps the outcome, not the suspense. */
	private void quickStop(ServerLevel server, long now) {
		// Nothing to speed up once all three reels have locked.
		if (reelsStopped >= 3) return;
		// The next reel lands 5 ticks from now; later reels move up by the same amount.
		int soon = (int) (now - spinStart) + 5;
		int r = reelsStopped;
		// Never pushes a reel later; a reel already due within 5 ticks is left alone.
		if (stopAt[r] <= soon) return;
		int saved = stopAt[r] - soon;
		// Every remaining reel moves earlier by the same amount, so their gaps and the tease delay
		// on the third reel stay intact. For example, at t = 10 with stopAt[r] = 30, soon is 15
		// and saved is 15.
		for (int i = r; i < 3; i++) stopAt[i] -= saved;
		server.playSound(null, worldPosition.above(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.4f, 1.6f);
		sync();
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, SlotMachineBlockEntity be) {
		if (level instanceof ServerLevel server) be.tick(server);
	}

	/**
	 * Server-only; while idle it plays the payout trickle, while spinning it locks due reels and
	 * resolves the pull after the third.
	 */
	private void tick(ServerLevel server) {
		if (!spinning) {
			// Payout trickle: coin clinks spread evenly, rising in pitch.
			if (clinksLeft > 0 && (server.getGameTime() - resultTick) % clinkGap == 0) {
				int done = clinks - clinksLeft;
				// Pitch climbs from 0.9 towards 2.0 over the trickle and is capped at 2.0.
				float pitch = Math.min(2.0f, 0.9f + done * (1.1f / Math.max(1, clinks)));
				server.playSound(null, worldPosition, SoundEvents.CHAIN_FALL, SoundSource.BLOCKS, 0.45f, pitch);
				server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.3f, pitch);
				clinksLeft--;
			}
			return;
		}
		long t = server.getGameTime() - spinStart;
		BlockPos at = worldPosition.above();

		// Rolling tick — every 3 ticks while any reel spins; the suspense reel's
		// pitch rises the longer it runs.
		if (t % 3 == 0) {
			boolean tease = reelsStopped == 2 && SlotReels.tease(stops[0], stops[1]);
			// During a tease the pitch grows 0.03 per tick after the second reel locked, capped at
			// +0.8.
			float pitch = tease ? 1.2f + Math.min(0.8f, (t - stopAt[1]) * 0.03f) : 1.0f + reelsStopped * 0.15f;
			server.playSound(null, at, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.25f, pitch);
		}
		// A loop, not an if, so several reels due on the same tick, for example after a quick
		// stop, all lock at once.
		while (reelsStopped < 3 && t >= stopAt[reelsStopped]) {
			// Reel locks, pitched up for each reel.
			server.playSound(null, at, SoundEvents.COPPER_HIT, SoundSource.BLOCKS, 0.7f, 0.7f + reelsStopped * 0.12f);
			server.playSound(null, at, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.5f, 0.8f + reelsStopped * 0.2f);
			reelsStopped++;
		}
		if (reelsStopped < 3) return;
		finish(server);
	}

	/**
	 * Scores the pull, pays the operator if online, starts the coin trickle and plays the result
	 * effects.
	 */
	private void finish(ServerLevel server) {
		spinning = false;
		resultTick = server.getGameTime();

		// Score every riding line; the headline kind is the best winning line.
		int kind = 0;
		int tickets = 0;
		lineWins = 0;
		for (int line = 0; line < SlotReels.lines(spinBet); line++) {
			int won = SlotReels.winOnLine(stops[0], stops[1], stops[2], line);
			// Each line gets its own 4-bit slot, so line kinds must fit 0..15.
			lineWins |= won << (line * 4);
			tickets += SlotReels.pays(won);
			kind = Math.max(kind, won);
		}
		// An operator who logged out is not paid; the result is still shown and synced.
		ServerPlayer op = operator == null ? null : server.getServer().getPlayerList().getPlayer(operator);
		if (free) {}
		boolean pays = true;
		BlockPos at = worldPosition.above();
		double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1.3, z = worldPosition.getZ() + 0.5;
		int jackpot = 0;
		if (op != null && tickets > 0 && pays) {
			ArcadeNetworking.giveTickets(op, tickets);
			if (kind == 8) {
				// The jackpot needs all three lines riding and a paid spin; the bonus call below
				// still runs either way.
				if (spinBet >= 3 && !free)
					jackpot = ArcadeNetworking.claimJackpot(op, "slot_machine", "block.minigamesarcade.slot_machine");
				GambaCompat.bonus(op, GambaCompat.Occasion.JACKPOT, free,
						Component.translatable("block.minigamesarcade.slot_machine"));
			}
			ArcadeProgress.onSlotPaid(op, tickets + jackpot, kind);
		}
		lastKind = kind;
		lastWin = pays ? tickets + jackpot : 0;

		// The coin trickle; clinks play out in tick().
		clinks = lastWin > 0 ? ArcadeEconomy.slotCoins(lastWin) : 0;
		clinksLeft = clinks;
		// Spreads the clinks over the payout duration, never less than one tick apart.
		clinkGap = Math.max(1, ArcadeEconomy.slotPayoutTicks(lastWin) / Math.max(1, clinks));

		// Result sound, bigger for better kinds.
		if (kind == 0) {
			server.playSound(null, at, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.3f, 0.5f);
		} else if (kind <= 2) {
			server.playSound(null, at, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
			server.playSound(null, at, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.4f, 1.3f);
		} else {
			// Three to five rising plings by kind, then the level-up sound.
			int notes = kind >= 7 ? 5 : kind >= 6 ? 4 : 3;
			for (int i = 0; i < notes; i++) {
				server.playSound(null, at, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.7f, 0.8f + i * 0.2f);
			}
			server.playSound(null, at, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.6f, kind >= 6 ? 1.0f : 1.4f);
			server.sendParticles(ParticleTypes.WAX_ON,
					x, y, z, 10 + kind * 4, 0.35, 0.3, 0.35, 0);
			if (kind >= 7) {
				server.playSound(null, at, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.9f, 1.0f);
				server.sendParticles(ParticleTypes.END_ROD,
						x, y + 0.4, z, 30, 0.4, 0.4, 0.4, 0.05);
			}
			if (kind == 8) {
				server.playSound(null, at, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.BLOCKS, 1.0f, 1.0f);
			}
		}

		if (op != null && lastWin > 0) {
			op.displayClientMessage(Component.translatable("minigamesarcade.slot.won", lastWin)
					.withStyle(ChatFormatting.GOLD), true);
			if (kind == 8) {
				server.getServer().getPlayerList().broadcastSystemMessage(
						Component.translatable("minigamesarcade.slot.sevens_broadcast",
								Component.literal(op.getName().getString()).withStyle(ChatFormatting.AQUA), lastWin)
								.withStyle(ChatFormatting.GOLD), false);
			} else if (tickets >= 60) {
				Component msg = Component.translatable("minigamesarcade.slot.big_win",
						Component.literal(op.getName().getString()).withStyle(ChatFormatting.AQUA), tickets)
						.withStyle(ChatFormatting.YELLOW);
				for (ServerPlayer near : server.players()) {
					// Only players within 24 blocks of the machine hear of a big non-jackpot win.
					if (near.distanceToSqr(x, y, z) < 24 * 24) near.sendSystemMessage(msg);
				}
			}
		}
		sync();
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		bet = Math.max(1, Math.min(3, input.getIntOr("bet", 1)));
		for (int i = 0; i < 3; i++) {
			stops[i] = Math.floorMod(input.getIntOr("stop" + i, i * 5 + 3), 24);
			from[i] = Math.floorMod(input.getIntOr("from" + i, stops[i]), 24);
			stopAt[i] = Math.max(1, input.getIntOr("at" + i, ArcadeEconomy.SLOT_STOP_TICKS[i]));
		}
		spinStart = input.getLongOr("start", -100000);
		spinning = input.getBooleanOr("spinning", false);
		lastWin = input.getIntOr("win", 0);
		lastKind = input.getIntOr("kind", 0);
		lineWins = input.getIntOr("lines", 0);
		resultTick = input.getLongOr("result", -100000);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// Only the state that must survive a restart — spin animation is update-packet state.
		output.putInt("bet", bet);
		for (int i = 0; i < 3; i++) output.putInt("stop" + i, stops[i]);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = saveCustomOnly(registries);
		for (int i = 0; i < 3; i++) {
			tag.putInt("from" + i, from[i]);
			tag.putInt("at" + i, stopAt[i]);
		}
		tag.putLong("start", spinStart);
		tag.putBoolean("spinning", spinning);
		tag.putInt("win", lastWin);
		tag.putInt("kind", lastKind);
		tag.putInt("lines", lineWins);
		tag.putLong("result", resultTick);
		return tag;
	}
}
