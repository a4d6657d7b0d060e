/*
 * Holds one hook-a-duck round: the player, the tick window, the seed, the hooks left, the tickets,
 * a catch tick per duck slot and the current bite, plus the result of the last finished round.
 * Server code calls start, then update as the round changes, then finish. Each call writes fields
 * and runs sync, which sends a block update so clients load the same saved tag. ducks() builds the
 * duck layout from DuckRules on whichever side calls it. While a round is active it uses the
 * round's seed, otherwise seed 0, and it caches the layout until that effective seed changes.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.DuckRules;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * State of one hook-a-duck round, set by the server and synced to clients through block updates.
 */
public class HookADuckBlockEntity extends CompatBlockEntity {
	private boolean active;
	private String player = "";
	private long startTick;
	private long endTick;
	private long seed;
	private int hooks;
	private int tickets;
	/**
	 * This array is empty until start, so caughtAt(i) reports -1 for every index before the first
	 * round or after loading without a "caught" key.
	 */
	private int[] caughtAt = new int[0];
	/**
	 * -1 means no bite; both start and finish set it back to -1.
	 */
	private int bite = -1;
	private long biteTick;
	/**
	 * -1 until a round finishes, matching the load default.
	 */
	private int lastTickets = -1;
	private long finishTick = -10000L;
	/** Cached duck layout, rebuilt when the effective seed changes. */
	private List<DuckRules.Duck> ducks = List.of();
	/**
	 * Long.MIN_VALUE differs from 0, so the first ducks() call while idle (effective seed 0) still
	 * builds the layout.
	 */
	private long ducksSeed = Long.MIN_VALUE;

	public HookADuckBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.HOOK_A_DUCK, pos, state);
	}

	public boolean active() { return this.active; }
	public String player() { return this.player; }
	public long startTick() { return this.startTick; }
	public long endTick() { return this.endTick; }
	public int hooks() { return this.hooks; }
	public int tickets() { return this.tickets; }
	/**
	 * Indices past the array's end read as -1, the same value start uses for "not caught".
	 */
	public int caughtAt(int i) { return i < this.caughtAt.length ? this.caughtAt[i] : -1; }
	public int bite() { return this.bite; }
	public long biteTick() { return this.biteTick; }
	public int lastTickets() { return this.lastTickets; }
	public long finishTick() { return this.finishTick; }

	public List<DuckRules.Duck> ducks() {
		// For example, during a round with seed 42 the layout for 42 is built once. After finish
		// the effective seed becomes 0, so the next call rebuilds the idle layout.
		long s = this.active ? this.seed : 0L;
		if (this.ducksSeed != s) {
			this.ducksSeed = s;
			this.ducks = DuckRules.ducks(s);
		}
		return this.ducks;
	}

	public void start(String name, long start, long end, long seed, int hooks) {
		this.active = true;
		this.player = name;
		this.startTick = start;
		this.endTick = end;
		this.seed = seed;
		this.hooks = hooks;
		this.tickets = 0;
		// Twelve slots, all -1, meaning nothing caught yet. The tickets are reset to 0 but
		// lastTickets and finishTick keep the previous round's result.
		this.caughtAt = new int[12];
		Arrays.fill(this.caughtAt, -1);
		this.bite = -1;
		this.sync();
	}

	public void update(int hooks, int tickets, int[] caughtAt, int bite, long biteTick) {
		this.hooks = hooks;
		this.tickets = tickets;
		// The array is cloned so the caller can keep changing its own array without altering this
		// state between syncs.
		this.caughtAt = caughtAt.clone();
		this.bite = bite;
		this.biteTick = biteTick;
		this.sync();
	}

	/**
	 * The hooks, tickets, catch ticks and seed stay as they were. Only the round ends, the bite
	 * clears and the result is recorded, and ducks() then switches to seed 0.
	 */
	public void finish(int tickets, long now) {
		this.active = false;
		this.bite = -1;
		this.lastTickets = tickets;
		this.finishTick = now;
		this.sync();
	}

	private void sync() {
		this.setChanged();
		if (this.level != null && !this.level.isClientSide()) {
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
		}
	}

	/** Render bounds around the block, widened sideways and raised upward. */
	public AABB renderBox() {
		// The box starts as the unit cube of the block, is widened 2 on x and z, and is extended 4
		// upward. For a block at 0,0,0 this gives x -2 to 3, y 0 to 5 and z -2 to 3.
		return new AABB(this.worldPosition)
				.inflate(2.0, 0.0, 2.0)
				.expandTowards(0.0, 4.0, 0.0);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		this.startTick = input.getLongOr("start", 0L);
		this.endTick = input.getLongOr("end", 0L);
		this.seed = input.getLongOr("seed", 0L);
		this.hooks = input.getIntOr("hooks", 0);
		this.tickets = input.getIntOr("tickets", 0);
		// A missing key gives an empty array, so caughtAt(i) returns -1 for all slots.
		this.caughtAt = input.getIntArray("caught").orElse(new int[0]);
		this.bite = input.getIntOr("bite", -1);
		this.biteTick = input.getLongOr("bite_tick", 0L);
		this.lastTickets = input.getIntOr("last_tickets", -1);
		// Defaults mirror the field initialisers, so an unsaved block and a loaded one read the
		// same.
		this.finishTick = input.getLongOr("finish", -10000L);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", this.active);
		output.putString("player", this.player);
		output.putLong("start", this.startTick);
		output.putLong("end", this.endTick);
		output.putLong("seed", this.seed);
		output.putInt("hooks", this.hooks);
		output.putInt("tickets", this.tickets);
		// Stores a copy so the saved tag does not share the live array.
		output.putIntArray("caught", this.caughtAt.clone());
		output.putInt("bite", this.bite);
		output.putLong("bite_tick", this.biteTick);
		output.putInt("last_tickets", this.lastTickets);
		output.putLong("finish", this.finishTick);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return this.saveCustomOnly(registries);
	}
}
