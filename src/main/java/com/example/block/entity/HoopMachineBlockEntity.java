/*
 * Tracks a hoop-shot run (player, score, streak, end time and move start) along with the last
 * run's score and tickets and a board of at most five top entries. Server code calls start, update
 * on each change, then finish. Each of these runs sync, which marks the entity dirty and sends a
 * block update, and the client loads the resulting tag. The public display fields (popups, flash,
 * swish and end hold) are neither saved nor synced, and nothing in this class sets them.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ScoreEntry;
import com.example.block.HoopShotBlock;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The hoop machine's run state and top scores, synced to clients through block updates,
 * plus client-side display state for the renderer.
 */
public class HoopMachineBlockEntity extends CompatBlockEntity {
	/** A timed text popup. */
	public record Popup(String text, int color, long startMs) {
	}
	private boolean active;
	private String player = "";
	private int score;
	private long endTime;
	private long moveStart;
	private int streak;
	private int lastScore;
	private int lastTickets;
	/**
	 * Final and refilled in place by setTop, so top() always returns this same list.
	 */
	private final List<ScoreEntry> top = new ArrayList<>();

	// --- Display state, not saved.
	public final List<Popup> popups = new ArrayList<>();
	/** Flash shown until this time, in ms. */
	public long flashUntilMs;
	public int flashColor = -1;
	public String flashText = "";
	/** Start time of the swish effect, in ms. */
	public long swishMs;
	/** End-of-run display held until this time, in ms. */
	public long endUntilMs;

	public HoopMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.HOOP_MACHINE, pos, state);
	}

	public boolean active() {
		return this.active;
	}

	public String player() {
		return this.player;
	}

	public int score() {
		return this.score;
	}

	public long endTime() {
		return this.endTime;
	}

	/** Render bounds covering the court in front of the block. */
	public AABB renderBox() {
		// If the state lacks FACING, NORTH is used. For NORTH (step z -1) the box spans z -2 to 1
		// and y 0 to 5, and widening x by 1 gives x -1 to 2. For EAST the box runs along x from 0
		// to 3 and is widened on z instead.
		BlockState state = this.getBlockState();
		Direction f = state.hasProperty(HoopShotBlock.FACING)
				? state.getValue(HoopShotBlock.FACING) : Direction.NORTH;
		return new AABB(this.worldPosition)
				.expandTowards(f.getStepX() * 2.0, 4.0, f.getStepZ() * 2.0)
				.inflate(Math.abs(f.getStepZ()) * 1.0, 0.0, Math.abs(f.getStepX()) * 1.0);
	}

	public long moveStart() {
		return this.moveStart;
	}

	public int streak() {
		return this.streak;
	}

	public int lastScore() {
		return this.lastScore;
	}

	public int lastTickets() {
		return this.lastTickets;
	}

	public List<ScoreEntry> top() {
		return this.top;
	}

	public int highScore() {
		// Returns 0 for an empty board. Otherwise it returns the first entry's score, which is the
		// highest only if callers pass the list best first.
		return this.top.isEmpty() ? 0 : this.top.get(0).score();
	}

	public void start(String player, long endTime, long moveStart, List<ScoreEntry> top) {
		// The score and streak restart at zero, while lastScore and lastTickets keep the previous
		// run's result.
		this.active = true; this.player = player; this.score = 0; this.streak = 0;
		this.endTime = endTime; this.moveStart = moveStart; this.setTop(top); this.sync();
	}

	public void update(int score, int streak) { this.score = score; this.streak = streak; this.sync(); }

	public void finish(int score, int tickets, List<ScoreEntry> top) {
		// The final score is written to both score and lastScore, so it stays shown after the run
		// ends and the streak is cleared.
		this.active = false; this.score = score; this.lastScore = score; this.lastTickets = tickets; this.streak = 0;
		this.setTop(top);
		this.sync();
	}

	private void setTop(List<ScoreEntry> top) {
		this.top.clear();
		// Keeps at most the first five entries in the order given; a shorter list is kept whole.
		for (int i = 0; i < Math.min(5, top.size()); i++) this.top.add(top.get(i));
	}

	private void sync() {
		this.setChanged();
		// The level is null before placement. Block updates are sent only from the server.
		if (this.level != null && !this.level.isClientSide())
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		this.score = input.getIntOr("score", 0);
		this.endTime = input.getLongOr("end", 0L);
		this.moveStart = input.getLongOr("move", 0L);
		this.streak = input.getIntOr("streak", 0);
		this.lastScore = input.getIntOr("last", 0);
		this.lastTickets = input.getIntOr("last_tickets", 0);
		// A missing "top" key gives an empty board, and a longer stored list is cut to five.
		this.setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", this.active);
		output.putString("player", this.player);
		output.putInt("score", this.score);
		output.putLong("end", this.endTime);
		output.putLong("move", this.moveStart);
		output.putInt("streak", this.streak);
		output.putInt("last", this.lastScore);
		output.putInt("last_tickets", this.lastTickets);
		// Stores an immutable snapshot of the board.
		output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(this.top));
	}

	@Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
	/**
	 * The client gets the same fields saveAdditional writes, so the display fields are never sent.
	 */
	@Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return this.saveCustomOnly(registries); }
}
