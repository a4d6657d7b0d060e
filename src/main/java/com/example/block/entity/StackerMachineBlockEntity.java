/*
 * Holds the server-side state of one stacker game and mirrors it to clients. A game runs through
 * begin, then alternating row and place calls, then finish with one of the OUTCOME constants. Each
 * of these mutators ends in sync, so every change is saved and resent. The update tag is the full
 * saved data, so clients see the same fields that persist across restarts.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

public class StackerMachineBlockEntity extends CompatBlockEntity {
	public static final int OUTCOME_NONE = 0;
	public static final int OUTCOME_LOST = 1;
	public static final int OUTCOME_MINOR = 2;
	public static final int OUTCOME_MAJOR = 3;

	private boolean playing;
	private String player = "";
	private long seed;
	private int row;
	private int width;
	private long rowStartTick;
	/** Per placed row: left offset * 8 + width (0 = empty). */
	private final int[] tower = new int[15];
	private int outcome;
	private long outcomeTick;

	public StackerMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.STACKER_MACHINE, pos, state);
	}

	public boolean playing() { return playing; }
	public String player() { return player; }
	public long seed() { return seed; }
	public int row() { return row; }
	public int width() { return width; }
	public long rowStartTick() { return rowStartTick; }
	/**
	 * Decodes the packed tower cell, so a width must stay within 0..7 for left and width to come
	 * back apart; an empty row reads as left 0, width 0.
	 */
	public int towerLeft(int r) { return tower[r] / 8; }
	public int towerWidth(int r) { return tower[r] % 8; }
	public int outcome() { return outcome; }
	public long outcomeTick() { return outcomeTick; }

	public void begin(String player, long seed) {
		this.playing = true;
		this.player = player;
		this.seed = seed;
		this.row = 0;
		this.width = 0;
		// Far future until row() sets the real start tick.
		this.rowStartTick = Long.MAX_VALUE / 4;
		Arrays.fill(tower, 0);
		this.outcome = OUTCOME_NONE;
		sync();
	}

	/** Starts a row of the given width at startTick. */
	public void row(int row, int width, long startTick) {
		this.row = row;
		this.width = width;
		this.rowStartTick = startTick;
		sync();
	}

	/**
	 * A row index outside 0..14 records nothing, but the moving row is still cleared and synced.
	 */
	public void place(int row, int left, int width) {
		if (row >= 0 && row < tower.length) tower[row] = left * 8 + width;
		// No moving row until the next row() call.
		this.width = 0;
		sync();
	}

	public void finish(int outcome) {
		this.playing = false;
		this.width = 0;
		this.outcome = outcome;
		// With no level attached yet, the outcome tick falls back to 0.
		this.outcomeTick = level != null ? level.getGameTime() : 0;
		sync();
	}

	/**
	 * Block update flag 2 sends the change to clients without a neighbour update; the getUpdateTag
	 * payload carries the new state.
	 */
	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		playing = input.getBooleanOr("playing", false);
		player = input.getStringOr("player", "");
		seed = input.getLongOr("seed", 0);
		row = input.getIntOr("row", 0);
		width = input.getIntOr("width", 0);
		rowStartTick = input.getLongOr("row_start", 0);
		String t = input.getStringOr("tower", "");
		// Reverses the save encoding one character per row; missing trailing characters leave rows
		// empty, and characters below '0' clamp to 0.
		for (int i = 0; i < tower.length; i++) tower[i] = i < t.length() ? Math.max(0, t.charAt(i) - '0') : 0;
		outcome = input.getIntOr("outcome", 0);
		outcomeTick = input.getLongOr("outcome_tick", 0);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("playing", playing);
		output.putString("player", player);
		output.putLong("seed", seed);
		output.putInt("row", row);
		output.putInt("width", width);
		output.putLong("row_start", rowStartTick);
		// One char per tower row, offset from '0'.
		StringBuilder sb = new StringBuilder();
		// Example: left 3, width 4 packs to 28, which is stored as the character '0' + 28 = 'L'
		// and loads back as 28.
		for (int v : tower) sb.append((char) ('0' + v));
		output.putString("tower", sb.toString());
		output.putInt("outcome", outcome);
		output.putLong("outcome_tick", outcomeTick);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Sends every saved field, including the tower string, in the client update.
		return saveCustomOnly(registries);
	}
}
