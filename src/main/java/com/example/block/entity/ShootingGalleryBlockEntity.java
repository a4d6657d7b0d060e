/*
 * Holds what a shooting gallery shows: the current player, start and end ticks, target seed,
 * score, shots, per-target hit values, the last result and a top-five board. Callers drive a game
 * through start, update and finish, each of which stores its values and syncs them to clients.
 * plan() derives the target list from the seed and caches it. The game fields are saved to disk
 * and the same data forms the update tag.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.GalleryRules;
import com.example.arcade.ScoreEntry;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ShootingGalleryBlockEntity extends CompatBlockEntity {
	private boolean active;
	private String player = "";
	private long startTick, endTick, seed;
	/**
	 * lastTickets starts at -1, and loads as -1 when absent, until finish stores a count.
	 */
	private int score, shots, lastScore, lastTickets = -1;
	/**
	 * One slot per planned target, filled with -1 by start; hitAt(i) also answers -1 past the end.
	 */
	private int[] hitAt = new int[0];
	private long finishTick = -10000L;
	private final List<ScoreEntry> top = new ArrayList<>();
	private List<GalleryRules.Target> plan = List.of();
	/**
	 * Long.MIN_VALUE makes the first plan() call build the list unless the seed is that same
	 * value.
	 */
	private long planSeed = Long.MIN_VALUE;

	public ShootingGalleryBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SHOOTING_GALLERY, pos, state);
	}

	public boolean active() { return active; }
	public String player() { return player; }
	public long startTick() { return startTick; }
	public long endTick() { return endTick; }
	public int score() { return score; }
	public int shots() { return shots; }
	public int hitAt(int i) { return i < hitAt.length ? hitAt[i] : -1; }
	public int lastScore() { return lastScore; }
	public int lastTickets() { return lastTickets; }
	public long finishTick() { return finishTick; }
	public List<ScoreEntry> top() { return top; }

	/**
	 * Rebuilds only when seed changed, after start or a load, so repeated calls reuse one list.
	 */
	public List<GalleryRules.Target> plan() {
		if (planSeed != seed) {
			planSeed = seed;
			plan = GalleryRules.plan(seed);
		}
		return plan;
	}

	public void start(String name, long start, long end, long seed, int shots, List<ScoreEntry> top) {
		this.active = true;
		this.player = name;
		this.startTick = start;
		this.endTick = end;
		this.seed = seed;
		this.score = 0;
		this.shots = shots;
		// Sized from a fresh plan for the new seed, independent of the cached one.
		this.hitAt = new int[GalleryRules.plan(seed).size()];
		Arrays.fill(hitAt, -1);
		setTop(top);
		sync();
	}

	public void update(int score, int shots, int[] hitAt) {
		this.score = score;
		this.shots = shots;
		// Copied so later changes to the caller's array do not touch stored hits.
		this.hitAt = hitAt.clone();
		sync();
	}

	/**
	 * Leaves player, seed, score and hits in place; only active, the last result, finish time and
	 * board change.
	 */
	public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
		this.active = false;
		this.lastScore = score;
		this.lastTickets = tickets;
		this.finishTick = now;
		setTop(top);
		sync();
	}

	private void setTop(List<ScoreEntry> top) {
		// Copies the first five before clearing, so passing this.top back in does not read a
		// cleared view.
		List<ScoreEntry> kept = new ArrayList<>(top.subList(0, Math.min(5, top.size())));
		this.top.clear();
		this.top.addAll(kept);
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	public AABB renderBox() {
		// A one-block box grows 3.5 blocks on each horizontal side and 3 upward, giving an 8×4×8
		// region.
		return new AABB(worldPosition).inflate(3.5D, 0.0D, 3.5D).expandTowards(0.0D, 3.0D, 0.0D);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		active = input.getBooleanOr("active", false);
		player = input.getStringOr("player", "");
		startTick = input.getLongOr("start", 0L);
		endTick = input.getLongOr("end", 0L);
		seed = input.getLongOr("seed", 0L);
		score = input.getIntOr("score", 0);
		shots = input.getIntOr("shots", 0);
		hitAt = input.getIntArray("hits").orElse(new int[0]);
		lastScore = input.getIntOr("last_score", 0);
		lastTickets = input.getIntOr("last_tickets", -1);
		finishTick = input.getLongOr("finish", -10000L);
		setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putLong("start", startTick);
		output.putLong("end", endTick);
		output.putLong("seed", seed);
		output.putInt("score", score);
		output.putInt("shots", shots);
		output.putIntArray("hits", hitAt.clone());
		output.putInt("last_score", lastScore);
		output.putInt("last_tickets", lastTickets);
		output.putLong("finish", finishTick);
		output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients receive the same fields as the save.
		return this.saveCustomOnly(registries);
	}
}
