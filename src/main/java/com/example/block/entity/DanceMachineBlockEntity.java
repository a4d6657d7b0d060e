/*
 * Keeps a rhythm cabinet's saved state: the song now running with its timing inputs, the previous
 * run's result, and a leaderboard of at most 32 entries. Server code drives it through start, idle
 * and finish. Each of these sets fields and then calls sync, which marks the entity dirty and, on
 * the server only, sends a block update. The client receives the fields written by saveAdditional
 * through getUpdateTag and reads them back with loadAdditional. When the client sees a run switch
 * from inactive to active, it resets the unsaved public live tallies.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rhythm arcade cabinet: holds the running song, the last result and the best scores,
 * and syncs them to clients through block updates.
 */
public class DanceMachineBlockEntity extends CompatBlockEntity {
	/** One leaderboard entry for a single song. */
	public record Best(String song, int difficulty, String name, int score) {
		/**
		 * These field names are the keys inside every saved entry of the "bests" list and of the
		 * update tag, so renaming one changes the stored format.
		 */
		public static final Codec<Best> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("song").forGetter(Best::song),
				Codec.INT.fieldOf("difficulty").forGetter(Best::difficulty),
				Codec.STRING.fieldOf("name").forGetter(Best::name),
				Codec.INT.fieldOf("score").forGetter(Best::score)
		).apply(i, Best::new));
	}
	private boolean active;
	private String player = "";
	private String song = "";
	private int difficulty;
	private long beatZeroTick;
	private long lengthMs;
	/** BPM of the running song. */
	private double bpm;
	private String lastPlayer = "";
	private String lastSong = "";
	private int lastDifficulty;
	private int lastScore;
	/**
	 * -2 matches the default loadAdditional uses when "last_grade" is absent, so a fresh block and
	 * one loaded without a result agree.
	 */
	private int lastGrade = -2;
	/**
	 * The list object is final and refilled in place by setBests, and bests() hands out this same
	 * list, so any caller that edits it edits the saved leaderboard.
	 */
	private final List<Best> bests = new ArrayList<>();

	// --- Live display state, not saved.
	/** Last ms each panel was hit. */
	public final long[] panelMs = new long[4];
	/** Running score, combo and life of the current song. */
	public int liveScore;
	public int liveCombo;
	/**
	 * 500 and -1 are also the values loadAdditional restores when a new run begins, so keep these
	 * defaults in step with that reset.
	 */
	public int liveLife = 500;
	public int liveJudge = -1;
	public long liveJudgeMs;

	public DanceMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.DANCE_MACHINE, pos, state);
	}

	public boolean active() {
		return this.active;
	}

	public String player() {
		return this.player;
	}

	public String song() {
		return this.song;
	}

	public int difficulty() {
		return this.difficulty;
	}

	public long beatZeroTick() {
		return this.beatZeroTick;
	}

	public long lengthMs() {
		return this.lengthMs;
	}

	public double bpm() {
		return this.bpm;
	}

	public String lastPlayer() {
		return this.lastPlayer;
	}

	public String lastSong() {
		return this.lastSong;
	}

	public int lastDifficulty() {
		return this.lastDifficulty;
	}

	public int lastScore() {
		return this.lastScore;
	}

	public int lastGrade() {
		return this.lastGrade;
	}

	public List<Best> bests() {
		return this.bests;
	}

	/**
	 * The last-result fields and the leaderboard are left untouched, so the previous result stays
	 * available to clients while the new song runs.
	 */
	public void start(String player, String song, int difficulty, long beatZeroTick, long lengthMs, double bpm) {
		this.active = true;
		this.player = player;
		this.song = song;
		this.difficulty = difficulty;
		this.beatZeroTick = beatZeroTick;
		this.lengthMs = lengthMs;
		this.bpm = bpm;
		this.sync();
	}

	/**
	 * Ends the run without recording a result: the last-result fields keep their values and only
	 * the leaderboard is replaced.
	 */
	public void idle(List<Best> bests) {
		this.active = false;
		this.setBests(bests);
		this.sync();
	}

	public void finish(String player, String song, int difficulty, int score, int grade, List<Best> bests) {
		this.active = false;
		this.lastPlayer = player;
		this.lastSong = song;
		this.lastDifficulty = difficulty;
		this.lastScore = score;
		this.lastGrade = grade;
		this.setBests(bests);
		this.sync();
	}

	private void setBests(List<Best> bests) {
		// The first 32 entries are copied out before the list is cleared, so passing this.bests
		// itself still works. For example, 40 entries keep indices 0 to 31 and 5 entries are all
		// kept. The order is kept as given and is not sorted here.
		List<Best> kept = new ArrayList<>(bests.subList(0, Math.min(bests.size(), 32)));
		this.bests.clear();
		this.bests.addAll(kept);
	}

	private void sync() {
		this.setChanged();
		// The level is null before the entity is placed. The client side is skipped because
		// updates only flow from server to client.
		if (this.level != null && !this.level.isClientSide()) {
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// The old flag is captured before it is overwritten, so the reset below fires only when
		// active goes from false to true. For example, a repeat update during the same run (true,
		// then true) keeps the running score.
		boolean wasActive = this.active;
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		this.song = input.getStringOr("song", "");
		this.difficulty = input.getIntOr("difficulty", 0);
		this.beatZeroTick = input.getLongOr("beat_zero", 0L);
		this.lengthMs = input.getLongOr("length", 0L);
		this.bpm = input.getDoubleOr("bpm", 0.0);
		this.lastPlayer = input.getStringOr("last_player", "");
		this.lastSong = input.getStringOr("last_song", "");
		this.lastDifficulty = input.getIntOr("last_difficulty", 0);
		this.lastScore = input.getIntOr("last_score", 0);
		this.lastGrade = input.getIntOr("last_grade", -2);
		// A stored list goes through setBests, so it is trimmed to 32 entries. A missing "bests"
		// key gives an empty leaderboard.
		this.setBests(input.read("bests", Best.CODEC.listOf()).orElse(List.of()));
		// A song just started: wipe the running tallies left over from the previous session.
		if (this.active && !wasActive) {
			this.liveScore = 0;
			this.liveCombo = 0;
			this.liveLife = 500;
			this.liveJudge = -1;
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", this.active);
		output.putString("player", this.player);
		output.putString("song", this.song);
		output.putInt("difficulty", this.difficulty);
		output.putLong("beat_zero", this.beatZeroTick);
		output.putLong("length", this.lengthMs);
		output.putDouble("bpm", this.bpm);
		output.putString("last_player", this.lastPlayer);
		output.putString("last_song", this.lastSong);
		output.putInt("last_difficulty", this.lastDifficulty);
		output.putInt("last_score", this.lastScore);
		output.putInt("last_grade", this.lastGrade);
		// Stores an immutable snapshot of the current leaderboard.
		output.store("bests", Best.CODEC.listOf(), List.copyOf(this.bests));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries the tag built by getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The client receives exactly the fields written by saveAdditional, so every saved field
		// is also synced and the live fields never are.
		return this.saveCustomOnly(registries);
	}
}
